/*
 * Deletes matching files in one directory without recursing into subdirectories. A null path, or a
 * path that cannot be listed such as a missing directory, does nothing.
 */
package com.lorlevo.app.util;

import java.io.File;

public class FileUtil {

    /**
     * Deletes the files directly in dirPath whose names contain keyword.
     */
    public static void delFilesByPath(String dirPath, String keyword) {
        if (dirPath == null) {
            return;
        }
        File[] files = new File(dirPath).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().contains(keyword)) {
                file.delete();
            }
        }
    }
}
