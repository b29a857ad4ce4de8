/*
 * Re-exports two drawable resource ids of the app's R class under upper-case names.
 */
package config;

public abstract class DialogType {
    public static final int IMAGE_DISK_CACHE_SIZE = com.solrozo.qcm.R.drawable.image_disk_cache_size;
    public static final int IMAGE_MEMORY_CACHE_SIZE = com.solrozo.qcm.R.drawable.image_memory_cache_size;
}
