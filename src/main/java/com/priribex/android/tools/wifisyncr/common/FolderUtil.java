/*
 * Walks a folder tree once, in the constructor, and keeps the number of regular files and their
 * total byte size for the getters.
 */
package com.priribex.android.tools.wifisyncr.common;

import java.io.File;

/**
 * Counts the files below a folder, sub-folders included, and sums their size.
 */
public class FolderUtil {

    private static final long BYTES_PER_MEGABYTE = 1024 * 1024;

    /**
     * Both totals are filled in once during construction and never change afterwards.
     */
    private long fileCount;
    private long fileSize;

    public FolderUtil(File folder) {
        add(folder);
    }

    private void add(File file) {
        // listFiles returns null when the path is not a directory or cannot be read, so a missing
        // folder yields 0 files and 0 bytes.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    add(child);
                } else {
                    fileCount++;
                    fileSize += child.length();
                }
            }
        }
    }

    public long getFileCount() {
        return fileCount;
    }

    /**
     * The size in whole megabytes, rounded down.
     */
    public long getFileSizeMegabyte() {
        // Integer division truncates, so 3,145,727 bytes, just under 3 MiB, gives 2.
        return fileSize / BYTES_PER_MEGABYTE;
    }
}
