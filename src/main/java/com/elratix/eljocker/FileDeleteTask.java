package com.elratix.eljocker;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the UI thread and reports the result on the UI thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface OnDeleteListener {
        void onDeleted(boolean deleted);
    }

    private final OnDeleteListener listener;

    public FileDeleteTask(OnDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleted(deleted);
    }
}
