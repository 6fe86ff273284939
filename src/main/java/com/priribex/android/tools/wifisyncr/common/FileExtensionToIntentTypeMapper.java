package com.priribex.android.tools.wifisyncr.common;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public final class FileExtensionToIntentTypeMapper {

    private FileExtensionToIntentTypeMapper() {
        // do not instantiate this class
    }

    public static String getMimeType(String fileName) {
        String type = null;
        final String extension = parseExtension(fileName);

        if (extension.length() > 0) {
            // Locale.US keeps lowercasing independent of the device locale, so "PNG" always
            // becomes "png".
            final String webkitType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
            if (webkitType != null) {
                type = webkitType;
            }
        }
        if (type == null) {
            type = "*/*";
        }
        return type;
    }

    private static String parseExtension(String filename) {
        String ret = null;

        if (filename == null) {
            ret = null;
        } else {
            final int dotPos = filename.lastIndexOf(".");

            if (dotPos >= 0) {
                ret = filename.substring(dotPos + 1);
            } else {
                ret = "";
            }
        }

        return ret;
    }
}
