package com.mivorio.dev640835.app669193;

import android.os.AsyncTask;

/**
 * The common base of the tasks that fetch a track's details for the info dialog, so that a screen
 * keeps whichever one runs in a single field and can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
