/*
 * Keeps a per-install identifier in a file under the app's data directory. The first load creates
 * the file from a random UUID, and each load caches the file's contents in a static field.
 * getUniqueId returns null until loadUniqueId has run.
 */
package com.beltalia.emissentry.app.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

public final class UniqueIdStore {
    private static String uniqueId;

    public synchronized static void loadUniqueId(final Context context) {
        final File idFile = new File(context.getApplicationInfo().dataDir, "UNIQUE_ID");
        try {
            if (!idFile.exists()) {
                final FileOutputStream outputStream = new FileOutputStream(idFile);
                outputStream.write(UUID.randomUUID().toString().getBytes());
                outputStream.close();
            }
            // The file is read back even right after it is written, so the cached value is always
            // whatever the file holds. Any I/O failure is rethrown as an unchecked exception.
            final RandomAccessFile randomAccessFile = new RandomAccessFile(idFile, "r");
            byte[] bytes = new byte[(int) randomAccessFile.length()];
            randomAccessFile.readFully(bytes);
            randomAccessFile.close();
            uniqueId = new String(bytes);
            return;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String getUniqueId() {
        return uniqueId;
    }
}
