/*
 * Checks the file cache and the file mapper. Entries are stored and read back by key, a custom key
 * resolver names files or refuses a key, and the default mapper turns keys into stable names.
 */
package app.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.quasatro.core.memories.FileCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileMapperTest {

    @Test
    public void storedEntryReadsBackUnderItsKeyAndIsRemoved() throws Exception {
        FileCache cache = FileCache.fromName(RuntimeEnvironment.getApplication(), "pictures");
        byte[] data = "picture bytes".getBytes(StandardCharsets.UTF_8);
        String key = "https://host.example/a.png";

        cache.put(key, new ByteArrayInputStream(data));
        assertTrue(cache.contains(key));
        try (InputStream in = cache.open(key)) {
            assertArrayEquals(data, in.readAllBytes());
        }
        // Entry files sit directly in the cache directory, not in subfolders.
        assertTrue(cache.resolveFile(key).getParentFile().equals(cache.getDirectory()));

        assertTrue(cache.remove(key));
        assertFalse(cache.contains(key));
    }

    @Test
    public void keyMapperNamesTheFilesAndMayRefuseAKey() {
        FileMapper mapper = FileCache.forDirectory(RuntimeEnvironment.getApplication(), "merges");
        mapper.setKeyResolver(key -> key.startsWith("http") ? "web-" + key.length() : null);

        File file = mapper.resolveFile("http://x");
        assertEquals("web-8", file.getName());
        assertNull(mapper.resolveFile("file:/local"));
    }

    @Test
    public void defaultMapperIsAStableDigest() {
        // The default name is 32 characters long, the same for equal keys and different for these
        // two keys. DEFAULT and defaultMapper map alike.
        String name = FileMapper.DEFAULT.map("content://a/b");
        assertEquals(name, FileMapper.defaultMapper.map("content://a/b"));
        assertEquals(32, name.length());
        assertFalse(name.equals(FileMapper.DEFAULT.map("content://a/c")));
    }
}
