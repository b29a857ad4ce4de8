package app.util2;

/**
 * File name helpers.
 */
public abstract class FileUtils {

    /**
     * The text after the last dot of the last path segment, without the dot; null for a null
     * path and "" when the name has no dot.
     */
    public static String getExtension(String path) {
        if (path == null)
            return null;
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : "";
    }
}
