package com.dev.app.georg.alrassi;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and tells its callback whether the file is gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onDeleted(result);
        }
    }
}
