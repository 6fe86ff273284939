package com.priribex.android.tools.wifisyncr.common;

import com.priribex.android.tools.wifisyncr.network.RemoteFile;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compares two remote file objects by comparing their paths.
 */
public class RemoteFileComparator implements Comparator<RemoteFile>, Serializable {

    private static final long serialVersionUID = -369834565693568526L;

/**
 * Compares file paths for sorting purpose.
 * 
 * Case of file path is ignored.
 */
@Override
public int compare(RemoteFile file1, RemoteFile file2) {
	// Case is ignored, so "A/x" and "a/X" compare as 0 and collapse into one entry in a sorted
	// set.
	return file1.getPath().toLowerCase().compareToIgnoreCase(file2.getPath().toLowerCase());
} 

  
}
