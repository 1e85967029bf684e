package com.mivorio.dev483435.app1047550;

import android.os.AsyncTask;

/**
 * A track-info fetch that runs off the main thread; a screen keeps the one in flight to cancel it.
 */
public abstract class BackgroundTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
