/*
 * Reads a whole raw resource into memory and returns it decoded as UTF-8 text. Callers use it for
 * the credits, FAQ and change log texts.
 */
package com.priribex.android.tools.wifisyncr.common;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the text of a raw resource given by its name, e.g. "faq" for res/raw/faq.
 */
public final class DataLoader {

    private DataLoader() {
    }

    public static CharSequence loadData(Context context, String name) throws IOException {
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        // getIdentifier returns 0 when no such resource exists. This becomes an IOException, so a
        // caller's single catch covers both a missing file and a failed read.
        if (id == 0) {
            throw new IOException("No raw resource " + name);
        }
        InputStream in = context.getResources().openRawResource(id);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            // All bytes are decoded at once at the end, so a multi-byte character split across two
            // 4096-byte reads still decodes correctly.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
