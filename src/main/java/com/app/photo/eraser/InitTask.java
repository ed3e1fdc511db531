/*
 * Decodes the photo named by the launching Intent's data Uri on a background thread. On the main
 * thread it then builds the bitmaps and canvases the editor works on and hands them to the image
 * view. If the histories are empty it saves first eraser and extractor states; otherwise it draws
 * the existing current states back. Only after that are back and done made clickable and the tool
 * and undo/redo buttons set.
 */
package com.app.photo.eraser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/** Loads the photo from the launching Intent's data Uri and sets up the bitmaps, the view and the history. */
class InitTask extends AsyncTask<Void, Void, Bitmap>{
    private final EraserActivity activity;

    InitTask(EraserActivity activity){
        this.activity = activity;
    }

    @Override
    protected Bitmap doInBackground(Void... params){
        try(InputStream in = activity.getContentResolver().openInputStream(activity.getIntent().getData())){
            // Uses the same mutable ARGB_8888 options as the history files.
            return BitmapFactory.decodeStream(in, null, BitmapFiles.mutableArgb());
        }catch(IOException e){
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap){
        activity.baseBitmap = bitmap;
        activity.imageWidth = bitmap.getWidth();
        activity.imageHeight = bitmap.getHeight();
        // The copy is the one that gets edited; the decoded bitmap stays as it was and is shown
        // faded while restoring.
        activity.workBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        activity.eraserCanvas = new Canvas(activity.workBitmap);
        activity.overlayBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        activity.overlayCanvas = new Canvas(activity.overlayBitmap);
        // The marker bitmap starts fully transparent, at the photo's size, with its own canvas for
        // drawing marks.
        activity.extractorSourceBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        activity.extractorCanvas = new Canvas(activity.extractorSourceBitmap);

        activity.imageView.setOriginalBitmap(bitmap);
        activity.imageView.setBitmaps(activity.workBitmap, activity.extractorSourceBitmap);

        // A non-empty undo stack, as after recreation, means states already exist, so they are
        // drawn back instead of being saved again.
        if(activity.undoStack.isEmpty()){
            activity.saveEraserState();
            activity.saveExtractorState();
        }else{
            activity.restoreEraserState();
            activity.restoreExtractorState();
        }

        // These become clickable only here, once workBitmap exists for done to write.
        activity.titleBackButton.setClickable(true);
        activity.doneButton.setClickable(true);
        activity.selectTool(activity.selectedEraserButtonId, activity.selectedExtractorButtonId);
        EraserActivity.refreshUndoRedoButtons(activity);
        EraserActivity.refreshExtractorUndoRedoButtons(activity);
    }
}
