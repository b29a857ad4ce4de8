/*
 * Runs the image loader against real files in the Robolectric cache directory. A PNG written from
 * a bitmap is loaded into a view, copied to the disk cache and then served from memory. A missing
 * file instead fails over to a fallback drawable. Loads may finish later, so the tests wait by
 * polling the listener events they record.
 */
package app.events2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageView;

import com.android.quasatro.core.memories.FileCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageLoaderTest {

    /**
     * Polls up to 300 times, sleeping 10 ms and then idling the main looper so posted callbacks
     * run, which gives roughly three seconds for the expected number of events. On timeout it
     * returns silently and leaves the failure to the assertions.
     */
    static void idleUntil(List<?> events, int size) throws InterruptedException {
        for (int i = 0; i < 300 && events.size() < size; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void pictureFileIsShownCachedOnDiskAndThenServedFromMemory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File picture = new File(app.getCacheDir(), "p.png");
        // An 8 by 8 red bitmap compressed to PNG gives a small but decodable file.
        Bitmap source = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageLoader loader = new ImageLoader(app);
        // The file mapper acts as the disk cache; the test later checks that the picture was
        // copied there under its path key.
        loader.setFileMapper(FileCache.fromName(app, "pictures"));
        ImageView view = new ImageView(app);
        List<String> events = new ArrayList<>();
        ImageLoader.ImageLoadListener listener = new ImageLoader.ImageLoadListener() {
            @Override
            public boolean onLoaded(ImageLoader.ImageLoadTarget target, Bitmap bitmap) {
                events.add("loaded " + (bitmap != null));
                return false;
            }

            @Override
            public void onLoadCompleted(ImageLoader.ImageLoadTarget target, boolean fromMemoryCache) {
                events.add("memory " + fromMemoryCache);
            }
        };

        loader.load(picture.getAbsolutePath(), view, listener);
        idleUntil(events, 2);
        assertEquals("loaded true", events.get(0));
        // The first load reports a decoded bitmap, then completion with fromMemoryCache false.
        assertEquals("memory false", events.get(1));
        assertNotNull(view.getDrawable());
        assertTrue(loader.getFileMapper().resolveFile(picture.getAbsolutePath()).exists());

        // The second load is checked without idling, so a memory hit must report synchronously.
        // Index 3 expects this load to add two events, as the first load did.
        loader.load(picture.getAbsolutePath(), view, listener);
        assertEquals("memory true", events.get(3));
        assertSame(loader.getMemoryCache().get(picture.getAbsolutePath()), loader.getBitmap(picture.getAbsolutePath()));
    }

    @Test
    public void missingPictureFailsToTheFallbackAndTellsTheListener() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ImageLoader loader = new ImageLoader(app);
        // The fallback resource is what the view shows after a failed load.
        loader.setFallback(android.R.drawable.ic_delete);
        ImageView view = new ImageView(app);
        List<Object> events = new ArrayList<>();
        loader.load(new File(app.getCacheDir(), "none.png").getAbsolutePath(), view, new ImageLoader.ImageLoadListener() {
            @Override
            public boolean onLoadFailed(ImageLoader.ImageLoadTarget target, Throwable error) {
                events.add(error);
                return false;
            }

            @Override
            public void onComplete(ImageLoader.ImageLoadTarget target, boolean success) {
                events.add(success);
            }
        });
        idleUntil(events, 2);
        // A missing file surfaces as an IOException passed to onLoadFailed, followed by onComplete
        // with false.
        assertTrue(events.get(0) instanceof java.io.IOException);
        assertEquals(false, events.get(1));
        assertEquals(android.R.drawable.ic_delete, shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
