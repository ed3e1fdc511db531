/*
 * Deletes the dropped state's PNG off the main thread. Then, on the main thread, it drops the key
 * from the bitmap cache and refreshes the undo and redo buttons.
 */
package com.app.photo.eraser;

import android.os.AsyncTask;

/** Deletes a dropped state's file and cache entry. */
class DiscardStateTask extends AsyncTask<Void, Void, Void>{
    private final EraserActivity activity;
    private final String key;

    DiscardStateTask(EraserActivity activity, String key){
        this.activity = activity;
        this.key = key;
    }

    @Override
    protected Void doInBackground(Void... params){
        // The boolean result of delete is ignored; a file that is already gone is not treated as
        // an error.
        BitmapFiles.fileFor(activity, key).delete();
        return null;
    }

    @Override
    protected void onPostExecute(Void result){
        activity.bitmapCache.remove(key);
        EraserActivity.refreshUndoRedoButtons(activity);
    }
}
