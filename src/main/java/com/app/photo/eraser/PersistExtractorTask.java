package com.app.photo.eraser;

import android.os.AsyncTask;

/** Runs the extraction of the current markers into workBitmap off the main thread, then redraws. */
class PersistExtractorTask extends AsyncTask<Void, Void, Boolean>{
    private final EraserActivity activity;

    PersistExtractorTask(EraserActivity activity){
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params){
        // The result is not used; onPostExecute redraws whether or not extraction succeeded.
        return activity.runWaterShed();
    }

    @Override
    protected void onPostExecute(Boolean result){
        activity.imageView.invalidate();
    }
}
