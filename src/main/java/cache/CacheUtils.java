package cache;

import java.io.File;

public class CacheUtils {
    /**
     * Deletes everything inside dir, sub-directories included; dir itself stays.
     */
    public static void clearCache(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                clearCache(file);
            }
            file.delete();
        }
    }
}
