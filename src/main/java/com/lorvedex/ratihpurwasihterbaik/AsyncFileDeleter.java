/*
 * Deletes the given paths on AsyncTask's background thread and reports one combined result to the
 * Callback in onPostExecute, which runs on the main thread; with no paths the result stays true.
 */
package com.lorvedex.ratihpurwasihterbaik;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback, on the main thread, whether every
 * file is gone.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onDeleted(boolean deleted);
    }

    private final Callback callback;

    public AsyncFileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A path counts as done when it was deleted or was already missing, and the
            // non-short-circuit &= still tries every later path after one fails.
            deleted &= file.delete() || !file.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
