/*
 * Deletes the given paths on a worker thread and reports on the main thread whether every one of
 * them is gone.
 */
package com.WelvoMex;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports on it whether all of them are gone. */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final FileDeleteCallback callback;

    public AsyncFileDeleter(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A missing file counts as success, and the non-short-circuit &= still deletes later
            // files after a failure; for example a (absent) and b (delete fails) give true & false
            // = false.
            success &= !file.exists() || file.delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback is allowed; the result is then dropped.
        if (callback != null) callback.onDeleteFinished(success);
    }
}
