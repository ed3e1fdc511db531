/*
 * Writes the given bitmap to the key's cache file off the main thread. Then, on the main thread,
 * it drops every redo key and refreshes the buttons. discard is shared with the extractor's
 * subclass, which passes its own redo stack.
 */
package com.app.photo.eraser;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.util.ArrayList;

/** Writes a new eraser state's file; the new state empties the redo history. */
class SaveEraserStateTask extends AsyncTask<Void, Void, Void>{
    final EraserActivity activity;
    private final Bitmap bitmap;
    private final String key;

    SaveEraserStateTask(EraserActivity activity, Bitmap bitmap, String key){
        this.activity = activity;
        this.bitmap = bitmap;
        this.key = key;
    }

    @Override
    protected Void doInBackground(Void... params){
        BitmapFiles.write(bitmap, BitmapFiles.fileFor(activity, key));
        return null;
    }

    @Override
    protected void onPostExecute(Void result){
        discard(activity.redoStack);
        EraserActivity.refreshUndoRedoButtons(activity);
    }

    /**
     * Each dropped key gets its own task, which deletes its file and cache entry. The list is
     * cleared at once, so the stack is empty before those tasks finish.
     */
    final void discard(ArrayList redoStack){
        for(Object redoKey : redoStack){
            new DiscardStateTask(activity, (String) redoKey).execute();
        }
        redoStack.clear();
    }
}
