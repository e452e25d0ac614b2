package com.calrirex.best_phone_ringtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread. The callback gets true only when every file is
 * gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onComplete(boolean result);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            deleted &= file.delete() || !file.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onComplete(result);
        }
    }
}
