/*
 * Keeps bitmaps in a process-wide, access-ordered map and keeps a running byte total so the map
 * can be shrunk toward a heap-based limit. All storage is static, so every instance shares one
 * cache, and an instance only carries the key mapper applied to incoming keys. putBitmap stores an
 * entry, records its key in a tracking list held in memoryMap, adds its size and then trims least
 * recently used entries while the total exceeds getMemoryLimit(). clear() and evictToLimit() walk
 * the tracking lists instead of the LRU order, and the instance methods that change contents
 * update the total while holding the memoryMap lock.
 */
package app.storage;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import app.mapping.KeyMapper;
import app.util2.StringUtils;

public class MemoryCache  implements Cache {
    /**
     * Maps the mapped form of the fixed tracking name to the list of cache keys stored under it,
     * so with the identity mapper every key lands in one list. The ArrayLists themselves are not
     * synchronized and are only changed inside synchronized (memoryMap) blocks.
     */
    private static final Map<Object, List> memoryMap = Collections.synchronizedMap(new HashMap<Object, List>());
    /**
     * The third constructor argument true orders iteration from least to most recently accessed,
     * and get() on this map counts as an access, so trimToLimit can evict from the front.
     */
    private static final Map<String, Bitmap> lruCache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
    /**
     * Running sum of getBitmapSize over cached bitmaps, in bytes; each put adds and each removal
     * path subtracts the same measure, and clearAll resets it to 0.
     */
    private static long cacheSize = 0;

    static final Callable<Long> defaultLimit = new Callable<Long>() {
        //Half of the memory not in use (max memory - total memory + free memory)
        public Long call() {
            // Recomputed on each call, so the limit moves as the heap grows. Example: max 256MB,
            // total 64MB, free 16MB gives 104MB.
            return (Runtime.getRuntime().maxMemory() -
                    Runtime.getRuntime().totalMemory() +
                    Runtime.getRuntime().freeMemory()) / 2;
        }
    };

    /**
     * getMemoryLimit wraps this in a fallback, but evictToLimit calls it directly, so a failure
     * there ends eviction with whatever count was reached.
     */
    private static Callable<Long> limitSource = defaultLimit;

    static final KeyMapper identityKeyMapper = new KeyMapper() {
        public String map(String key) {
            return key == null? null:key;
        }
    };

    KeyMapper keyMapper = identityKeyMapper;

    /**
     * Adds the key to the tracking list, creating the list on first use; callers hold the
     * memoryMap lock.
     */
    private void trackKey(String key) {

        String entryKey = keyMapper.mapKey("memory-map-entry");//track everything

        List list = memoryMap.get(entryKey);
        if (list == null) {
            list = new ArrayList();
            memoryMap.put(entryKey, list);
        }
        // Replacement puts of an existing key add no duplicate, so clear() counts each key once.
        if (!list.contains(key)) {
            list.add(key);
        }

    }

    /**
     * Evicts from the least recently accessed end until the total is at or below the limit,
     * re-reading the limit after each removal because the default depends on current heap figures.
     * Evicted keys stay in the tracking list, and later passes over that list get null for them,
     * which getBitmapSize counts as 0 bytes.
     */
    private void trimToLimit() {
        long cacheSize = MemoryCache.cacheSize;
        Map<String, Bitmap> cache = lruCache;

        Log.i("MemoryCache", "cache size=" + cacheSize + " length="
                + cache.size());
        if (MemoryCache.cacheSize > getMemoryLimit()) {
            // Iterating a view of a synchronized map needs a manual lock on the map itself, as
            // Collections.synchronizedMap requires.
            synchronized (cache) {
                Iterator<Map.Entry<String, Bitmap>> iter = cache.entrySet().iterator();//least recently accessed item will be the first one iterated
                while (iter.hasNext()) {
                    Map.Entry<String, Bitmap> entry = iter.next();
                    MemoryCache.cacheSize -= getBitmapSize(entry.getValue());
                    iter.remove();
                    if (MemoryCache.cacheSize <= getMemoryLimit()) {
                        break;
                    }
                }
            }
            Log.i("MemoryCache", "Clean cache. New size " + cache.size());
        }
    }
    /**
     * Empties both maps and zeroes the total without taking the memoryMap lock, returning how many
     * bitmaps were cached before.
     */
    public static int clearAll(){

        try{
            Map<String, Bitmap> cache = lruCache;
            int size=cache.size();
            cache.clear();
            memoryMap.clear();
            cacheSize=0;
            return size;
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        return 0;

    }

    /**
     * Falls back to 1500000 bytes when the limit source throws.
     */
    public static long getMemoryLimit() {
        long size = 1500000;
        try {
            long maxMem = limitSource.call();
            // Logged in megabytes, so 104857600 bytes shows as 100.
            Log.i("MemoryCache","limit= "+(maxMem / 1024 / 1024));
            return maxMem;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return size;
    }
    /**
     * A 100x50 ARGB_8888 bitmap has 400 row bytes, giving 400 * 50 = 20000; the product is
     * computed as int before widening to long.
     */
    static long getBitmapSize(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        }

        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * False when no tracking list exists yet or the key was not in it.
     */
    private boolean removeKey(String key) {

        String entryKey = keyMapper.mapKey("memory-map-entry");//track everything
        List list = memoryMap.get(entryKey);
        if (list != null) {
            return list.remove(key);
        } else {
            return false;
        }
    }
    /**
     * Removes tracked bitmaps in tracking-list order, not LRU order, until the total drops
     * strictly below the raw limit source value, and does nothing when it is already below. The
     * returned count includes keys already gone from lruCache.
     */
    public static int evictToLimit() {
        int count = 0;

        try {
            synchronized (memoryMap) {
                if (memoryMap.isEmpty()) {//nothing tracked
                    return 0;
                } else {
                    long max = limitSource.call();
                    if (cacheSize < max) {
                        return 0;
                    }

                    Set keys = memoryMap.entrySet();

                    Iterator entryIter = keys.iterator();
                    while (entryIter.hasNext()) {
                        Map.Entry me = (Map.Entry) entryIter.next();
                        List keyList = memoryMap.get(me.getKey());
                        if (keyList != null && !keyList.isEmpty()) {
                            Iterator keyIter = keyList.iterator();

                            while (keyIter.hasNext()) {
                                String key = (String) keyIter.next();
                                Bitmap dob = lruCache.remove(key);
                                long newSize = (cacheSize -= getBitmapSize(dob));
                                ++count;

                                if (newSize < max) {
                                    break;
                                }
                            }
                            keyList.clear();
                            if (cacheSize < max) {
                                break;
                            }
                        }
                    }
                }
            }

            return count;
        } catch (Exception ex) {
            ex.printStackTrace();
            return count;
        }
    }
    /**
     * The unchecked cast means a non-Bitmap value throws ClassCastException here, outside
     * putBitmap's catch.
     */
    @Override
    public Object put(String key, Object value) {

        return putBitmap(key, (Bitmap) value);
    }

    /**
     * Removes only bitmaps whose keys are in the tracking list for the current mapper, subtracting
     * their sizes; keys already evicted by trimToLimit still count toward the result but subtract
     * 0.
     */
    @Override
    public int clear() {
        int count = 0;
        try {
            synchronized (memoryMap) {
                if (memoryMap.isEmpty()) {
                    return 0;
                } else {

                    List keyList = memoryMap.get(keyMapper.mapKey("memory-map-entry"));//get everything
                    if (keyList == null || keyList.isEmpty()) {
                        return 0;
                    }
                    Iterator iter = keyList.iterator();
                    while (iter.hasNext()) {
                        String key = (String) iter.next();
                        Bitmap dob = lruCache.remove(key);
                        cacheSize -= getBitmapSize(dob);
                        ++count;
                    }

                    keyList.clear();

                }
                return count;
            }

        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

        return count;
    }

    @Override
    public boolean containsKey(String key) {
        key = keyMapper.mapKey(key);
        if (StringUtils.isEmpty(key)) {
            return false;
        }
        return lruCache.containsKey(key);
    }

    @Override
    public Bitmap get(String key) {
        key = keyMapper.mapKey(key);
        if (StringUtils.isEmpty(key)) {
            return null;
        }
        try {
            Map<String, Bitmap> cache = lruCache;
            // A missing key returns null here; for a present key the get call also moves the entry
            // to the most recently used end.
            if (cache.containsKey(key)) {
                return cache.get(key);
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    @Override
    public boolean isEmpty() {
        return lruCache.isEmpty();
    }

    @Override
    public int size() {
        return lruCache.size();
    }

    @Override
    public Collection values() {
        return null;
    }

    /**
     * Subtracts the old bitmap's size before replacing it so the total is not counted twice:
     * replacing a 20000-byte bitmap with a 30000-byte one raises the total by 10000. Trimming runs
     * after the put, when the new entry is most recently used and so evicted last; any Throwable,
     * errors included, yields null.
     */
    public Bitmap putBitmap(String key, Bitmap bitmap) {
        key = keyMapper.mapKey(key);
        if (StringUtils.isEmpty(key)) {
            return null;
        }

        try {
            synchronized (memoryMap) {
                Map<String, Bitmap> cache = lruCache;
                if (cache.containsKey(key)) {
                    cacheSize -= getBitmapSize(cache.get(key));
                }

                Bitmap previous = cache.put(key, bitmap);
                trackKey(key);
                cacheSize = cacheSize + getBitmapSize(bitmap);
                trimToLimit();
                return previous;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Bitmap remove(String key) {

        // A missing key makes lruCache.remove return null, which subtracts 0, and the key is still
        // dropped from tracking.
        key = keyMapper.mapKey(key);

        if (StringUtils.isEmpty(key)) {

            return null;
        }
        synchronized (memoryMap) {
            Bitmap bmp = lruCache.remove(key);
            cacheSize -= getBitmapSize(bmp);
            removeKey(key);
            return bmp;
        }
    }


    public void setKeyMapper(KeyMapper keyMapper) {
        // Null restores the identity mapper, so keyMapper itself is never null.
        this.keyMapper = keyMapper==null?MemoryCache.identityKeyMapper:keyMapper;
    }
}
