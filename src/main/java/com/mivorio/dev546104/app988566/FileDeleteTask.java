/*
 * Calls File.delete on each given path on AsyncTask's background thread and reports on the main
 * thread; ok stays false once any delete fails, yet the remaining paths are still tried.
 */
package com.mivorio.dev546104.app988566;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background, then tells its callback whether every one was deleted. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean ok);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        for (String path : paths)
            ok &= new File(path).delete();
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        callback.onComplete(ok);
    }
}
