/*
 * Runs the auto tool's fill off the main thread. It copies the visible rect of workBitmap into an
 * array, lets the activity's nativeFloodFill change that array from the cursor point, and writes
 * it back. Then, on the main thread, it saves an eraser state and redraws the view.
 */
package com.app.photo.eraser;

import android.os.AsyncTask;

/** Clears the area of similar colour around the cursor, inside the visible rect, and saves an eraser state. */
class AutoSelectTask extends AsyncTask<Void, Void, Void>{
    private final EraserActivity activity;
    private final int roiWidth;
    private final int y;
    private final int top;
    private final int x;
    private final int left;
    private final int roiHeight;

    AutoSelectTask(EraserActivity activity, int roiWidth, int y, int top, int x, int left, int roiHeight){
        this.activity = activity;
        this.roiWidth = roiWidth;
        this.y = y;
        this.top = top;
        this.x = x;
        this.left = left;
        this.roiHeight = roiHeight;
    }

    @Override
    protected Void doInBackground(Void... params){
        int[] pixels = new int[roiWidth * roiHeight];
        // The array's stride is the rect width, so row r of the rect starts at index r * roiWidth.
        activity.workBitmap.getPixels(pixels, 0, roiWidth, left, top, roiWidth, roiHeight);
        // The seed is passed relative to the rect: with x = 30 and left = 10 it is column 20 of
        // the array.
        activity.nativeFloodFill(pixels, roiWidth, roiHeight, x - left, y - top);
        activity.workBitmap.setPixels(pixels, 0, roiWidth, left, top, roiWidth, roiHeight);
        return null;
    }

    @Override
    protected void onPostExecute(Void result){
        activity.saveEraserState();
        activity.imageView.invalidate();
    }
}
