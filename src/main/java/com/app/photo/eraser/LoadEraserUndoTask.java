package com.app.photo.eraser;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

/** Decodes a state that has left the cache, then takes the undo step again with it cached. */
class LoadEraserUndoTask extends AsyncTask<Void, Void, Bitmap>{
    /**
     * Package-visible so subclasses can reach their buttons.
     */
    final EraserActivity activity;
    private final String key;

    LoadEraserUndoTask(EraserActivity activity, String key){
        this.activity = activity;
        this.key = key;
    }

    @Override
    protected Bitmap doInBackground(Void... params){
        // Decoded from the state's file off the main thread.
        return BitmapFiles.decode(BitmapFiles.fileFor(activity, key));
    }

    @Override
    protected void onPostExecute(Bitmap bitmap){
        // Cached before the click is replayed, so the click finds the state and does not start
        // another load.
        activity.bitmapCache.put(key, bitmap);
        activity.onClick(button());
    }

    View button(){
        return activity.undoButton;
    }
}
