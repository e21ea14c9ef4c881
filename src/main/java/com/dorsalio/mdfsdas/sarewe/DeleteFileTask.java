/*
 * Calls File.delete on each given path on a background thread, then reports one combined result on
 * the UI thread.
 */
package com.dorsalio.mdfsdas.sarewe;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background and tells its callback whether every one was deleted. */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The non-short-circuit &= keeps deleting the remaining paths after a failure. One
            // false makes the whole result false, and an empty path list yields true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
