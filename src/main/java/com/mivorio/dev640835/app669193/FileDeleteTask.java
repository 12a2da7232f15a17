/*
 * One-shot AsyncTask: doInBackground deletes the first path passed to execute, and onPostExecute
 * hands the result of File.delete to the callback.
 */
package com.mivorio.dev640835.app669193;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and tells its callback, on the main
 * thread, whether the file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean deleted);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; File.delete gives false when the file is missing or could
        // not be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteFinished(deleted);
    }
}
