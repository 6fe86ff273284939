package com.priribex.android.tools.wifisyncr.common;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

/**
 * Compares two Java File objects by comparing their path.
 */
public class FolderNameComparator implements Comparator<File>, Serializable {

    private static final long serialVersionUID = 1053788110056562021L;

/**
 * Compares folder paths for sorting purpose.
 * 
 * Case of folder path is ignored.
 * 
 * @see java.io.File
 */
@Override
public int compare(File file1, File file2)
{
    // Paths that differ only in letter case compare as 0, so a sorted set keeps just one of them.
    return file1.getPath().toLowerCase().compareToIgnoreCase(file2.getPath().toLowerCase());
}

}
