package com.WelvoMex;

import android.os.AsyncTask;

/** A background fetch of a track's details; the screens keep the running one to cancel it. */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
