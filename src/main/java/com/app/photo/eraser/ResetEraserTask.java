/*
 * Makes sure the eraser history's state at index 0 is cached, decoding its file off the main
 * thread if it was evicted. Then, on the main thread, it restores the eraser state and refreshes
 * undo and redo.
 */
package com.app.photo.eraser;

import android.os.AsyncTask;

/** After the extractor is left, draws the eraser history's current state back into workBitmap. */
class ResetEraserTask extends AsyncTask<Void, Void, Void>{
    private final EraserActivity activity;

    ResetEraserTask(EraserActivity activity){
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params){
        // The undo stack must hold at least one key here, or get(0) throws.
        String key = (String) activity.undoStack.get(0);
        if(activity.bitmapCache.get(key) == null){
            activity.bitmapCache.put(key, BitmapFiles.decode(BitmapFiles.fileFor(activity, key)));
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result){
        activity.restoreEraserState();
        EraserActivity.refreshUndoRedoButtons(activity);
    }
}
