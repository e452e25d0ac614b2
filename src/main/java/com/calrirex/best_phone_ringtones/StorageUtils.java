package com.calrirex.best_phone_ringtones;

import android.os.Environment;

final class StorageUtils {
    private StorageUtils() {
    }

    /**
     * True when external storage is mounted for reading and writing.
     */
    static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
