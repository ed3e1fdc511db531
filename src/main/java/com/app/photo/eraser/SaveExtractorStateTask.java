package com.app.photo.eraser;

import android.graphics.Bitmap;

/** Writes a new extractor state's file; the new state empties the extractor's redo history. */
class SaveExtractorStateTask extends SaveEraserStateTask{
    SaveExtractorStateTask(EraserActivity activity, Bitmap bitmap, String key){
        super(activity, bitmap, key);
    }

    @Override
    protected void onPostExecute(Void result){
        // The same discard, on the extractor's redo list and buttons instead of the eraser's.
        discard(activity.extractorRedoStack);
        EraserActivity.refreshExtractorUndoRedoButtons(activity);
    }
}
