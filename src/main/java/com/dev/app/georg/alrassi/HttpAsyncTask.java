package com.dev.app.georg.alrassi;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks (stream status page, asset and file tags), so that a screen keeps the one
 * running in one field and cancels it from there.
 */
public abstract class HttpAsyncTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
