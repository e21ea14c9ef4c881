package com.dorsalio.mdfsdas.sarewe;

import android.os.AsyncTask;

/**
 * A one-shot lookup run off the UI thread: load() does the work in the background, and the result
 * or the failure is handed on on the UI thread. A cancelled task hands on nothing.
 */
public abstract class AsyncLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Set in the background and read in onPostExecute; non-null means load threw.
     */
    private Exception failure;

    /** Does the lookup for the first parameter; it runs in the background. */
    protected abstract Result load(Params param) throws Exception;

    protected abstract void onLoaded(Result result);

    protected abstract void onFailed(Exception failure);

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... params) {
        try {
            // Only the first parameter is used; execute() with none throws here and ends in
            // onFailed.
            return load(params[0]);
        } catch (Exception e) {
            failure = e;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Result result) {
        // A failure is reported even if a result exists; a null result without failure still goes
        // to onLoaded.
        if (failure != null) {
            onFailed(failure);
        } else {
            onLoaded(result);
        }
    }
}
