/*
 * Drives the eraser screen under Robolectric with AsyncTask background work run inline, so each
 * click or touch finishes before the next assertion. open writes a two-colour photo, launches the
 * activity on its file Uri and waits for loading. The helpers send touches given in image pixels
 * by mapping them through the view's current translate and scale. The tests cover the eraser
 * tools, zoom gestures, undo and redo with evicted cache entries, the extractor and its watershed,
 * the dialogs, the result file, and state across recreation.
 */
package com.app.photo.eraser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

/** The screen on a 40 x 40 photo, red on the left half and blue on the right, through its own handlers. */
@RunWith(RobolectricTestRunner.class)
public class EraserActivityTest{
    /**
     * Opaque colours that differ from Color.RED and Color.BLUE, so photo pixels can be told apart
     * from the extractor's marker colours.
     */
    static final int RED = Color.rgb(200, 40, 40);
    static final int BLUE = Color.rgb(40, 40, 200);

    ActivityController<EraserActivity> controller;
    EraserActivity activity;

    @Before
    public void open(){
        // Runs background parts on the calling thread; onPostExecute is still posted to the main
        // looper, which idle drains.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(RED);
        // With offset 0, stride 20, x 20 and width 20, this fills columns 20 to 39 of all 40 rows,
        // 800 values in all.
        photo.setPixels(filled(20 * 40, BLUE), 0, 20, 20, 0, 20, 40);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        BitmapFiles.write(photo, file);
        // setup() takes the activity through create, start and resume; the Intent's data Uri is
        // the stream InitTask opens.
        controller = Robolectric.buildActivity(EraserActivity.class, new Intent(Intent.ACTION_EDIT, Uri.fromFile(file))).setup();
        activity = controller.get();
        // Drains InitTask's onPostExecute so the bitmaps and first states exist before any test
        // runs.
        idle();
        // Offset 0 keeps the cursor on the finger, so touches land on the image pixels named.
        activity.offsetSeekBar.setProgress(0);
    }

    static int[] filled(int length, int color){
        int[] pixels = new int[length];
        java.util.Arrays.fill(pixels, color);
        return pixels;
    }

    void idle(){
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(View view){
        view.performClick();
        idle();
    }

    /** Touches the image view with one finger per (x, y) pair of image pixels. */
    void touch(int action, float... points){
        EraserImageView view = activity.imageView;
        // Each x, y pair makes one pointer; an odd trailing value is ignored.
        int count = points.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for(int i = 0; i < count; i++){
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // The view's forward mapping: image (10, 10) at scale 10 and translate (0, 200)
            // becomes view (100, 300).
            coords[i].x = view.translateX + points[2 * i] * view.scale;
            coords[i].y = view.translateY + points[2 * i + 1] * view.scale;
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Draining after each event lets any task a touch starts run to its end.
        idle();
    }

    /**
     * A down, one move and an up make the smallest gesture that the tests count as one stroke and
     * one history step.
     */
    void stroke(float x0, float y0, float x1, float y1){
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        touch(MotionEvent.ACTION_MOVE, x1, y1);
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    int alpha(int x, int y){
        return Color.alpha(activity.workBitmap.getPixel(x, y));
    }

    AlertDialog dialog(){
        // The last alert shown, or null when this test has shown none.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // Build, host and start

    @Test
    public void opensOnThePhotoAndSavesTheFirstState(){
        assertEquals(RED, activity.workBitmap.getPixel(5, 5));
        assertEquals(BLUE, activity.workBitmap.getPixel(35, 5));
        // Each history starts with one state, whose PNG is already on disk; undo stays disabled
        // with nothing to go back to.
        assertEquals(1, activity.undoStack.size());
        assertTrue(BitmapFiles.fileFor(activity, (String) activity.undoStack.get(0)).exists());
        assertEquals(1, activity.extractorUndoStack.size());
        assertTrue(activity.manualButton.isSelected());
        // Manual is the default tool, and the label shows the default size 15.
        assertEquals("15", activity.seekBarValue.getText().toString());
        assertFalse(activity.undoButton.isEnabled());
    }

    // Eraser tools

    @Test
    public void manualStrokeErasesUnderTheBrushAndSavesAStep(){
        // A stroke along row 10 from x 4 to 14 clears that row but not row 20, ten pixels below.
        stroke(4, 10, 14, 10);
        assertEquals(0, alpha(4, 10));
        assertEquals(0, alpha(10, 10));
        assertEquals(255, alpha(10, 20));
        assertEquals(2, activity.undoStack.size());
        assertTrue(activity.undoButton.isEnabled());
        // The undo button's text counts the available steps back.
        assertEquals("1", activity.undoButton.getText().toString());
    }

    @Test
    public void autoErasesTheSimilarAreaUnderTheCursorButNotFromATransparentPixel(){
        // Auto acts only on lifting: moving onto red changes nothing. The up at (10, 20) then
        // clears the red half from (1, 1) to (19, 38), while blue at column 20 stays.
        click(activity.autoButton);
        touch(MotionEvent.ACTION_DOWN, 30, 30);
        touch(MotionEvent.ACTION_MOVE, 10, 20);
        assertEquals(255, alpha(10, 20));
        touch(MotionEvent.ACTION_UP, 10, 20);
        assertEquals(0, alpha(1, 1));
        assertEquals(0, alpha(19, 38));
        assertEquals(BLUE, activity.workBitmap.getPixel(20, 20));
        assertEquals(2, activity.undoStack.size());

        // A tap on the now transparent (10, 20) adds no history step.
        touch(MotionEvent.ACTION_DOWN, 10, 20);
        touch(MotionEvent.ACTION_UP, 10, 20);
        assertEquals(2, activity.undoStack.size());
    }

    @Test
    public void floodFillStopsAtTheThresholdTransparencyAndTheRegionsEdge(){
        int r = RED;
        // A 3 x 3 array, row by row, seeded at (0, 0) with threshold 25. (1, 0) differs from the
        // seed's red 200 by 20 and is cleared. (2, 0) differs by 30 and stays, so the comparison
        // is against the seed, not the neighbour 10 away. Transparent (0, 1) and the blue pixels
        // cut off the remaining reds.
        int[] pixels = {
                r, Color.rgb(220, 40, 40), Color.rgb(230, 40, 40),
                r & 0x00FFFFFF, BLUE, r,
                r, BLUE, r};
        activity.autoThreshold = 25;
        activity.nativeFloodFill(pixels, 3, 3, 0, 0);
        assertArrayEquals(new int[]{
                0, 0, Color.rgb(230, 40, 40),
                r & 0x00FFFFFF, BLUE, r,
                r, BLUE, r}, pixels);
    }

    @Test
    public void repairBringsTheOriginalBackUnderTheBrush(){
        // Erasing, then repairing along the same stroke, brings back the photo's red and makes a
        // third state.
        stroke(4, 10, 14, 10);
        click(activity.repairButton);
        stroke(4, 10, 14, 10);
        assertEquals(RED, activity.workBitmap.getPixel(10, 10));
        assertEquals(3, activity.undoStack.size());
    }

    @Test
    public void zoomToolPansAndPinches(){
        // Fingers at image x 10 and 30 move to 0 and 40, so their distance goes from 20 to 40 and
        // the scale doubles.
        click(activity.zoomButton);
        float scale = activity.imageView.scale;
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        // The pointer index in the action's upper bits marks this as the second finger going down.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 20);
        touch(MotionEvent.ACTION_MOVE, 0, 20, 40, 20);
        assertEquals(2 * scale, activity.imageView.scale, 0.01);
        // After one finger is lifted, a 5 image-pixel drag moves translateX by 5 * scale, and
        // zooming saves no state.
        float x = activity.imageView.translateX;
        touch(MotionEvent.ACTION_UP, 0, 20);
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        touch(MotionEvent.ACTION_MOVE, 25, 20);
        assertEquals(x + 5 * activity.imageView.scale, activity.imageView.translateX, 0.01);
        assertEquals(1, activity.undoStack.size());
    }

    @Test
    public void aSecondFingerTakesBackAShortStrokeAndZooms(){
        // Erasing begins on the first move. The second finger puts row 10 back and starts a pinch
        // from 10 to 20 pixels apart, which doubles the scale and adds no state.
        float scale = activity.imageView.scale;
        touch(MotionEvent.ACTION_DOWN, 4, 10);
        touch(MotionEvent.ACTION_MOVE, 14, 10);
        assertEquals(0, alpha(10, 10));
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 14, 10, 24, 10);
        assertEquals(255, alpha(10, 10));
        touch(MotionEvent.ACTION_MOVE, 9, 10, 29, 10);
        touch(MotionEvent.ACTION_UP, 9, 10);
        assertEquals(2 * scale, activity.imageView.scale, 0.01);
        assertEquals(1, activity.undoStack.size());
    }

    @Test
    public void theBarsSetTheCursorOffsetTheSizeAndTheThreshold(){
        // The finger goes 60 / scale image pixels below row 10. At density 1, the 60-dip offset
        // lifts the cursor back onto row 10, which erases.
        activity.offsetSeekBar.setProgress(60);
        touch(MotionEvent.ACTION_DOWN, 10, 10 + 60 / activity.imageView.scale);
        assertEquals(0, alpha(10, 10));
        assertEquals(255, alpha(10, 20));

        activity.seekBar.setProgress(7);
        // Single-digit sizes get a leading space in the label.
        assertEquals(" 7", activity.seekBarValue.getText().toString());
        assertEquals(7 / activity.imageView.scale, activity.imageView.getCursorRadiusOnImage(), 0.01);

        // Auto shows its own value, 25. Moving the bar then sets the threshold to 30 and leaves
        // markerSize at 7.
        click(activity.autoButton);
        assertEquals("25", activity.seekBarValue.getText().toString());
        activity.seekBar.setProgress(30);
        assertEquals(30, activity.autoThreshold, 0);
        assertEquals(7, activity.markerSize, 0);
    }

    @Test
    public void undoAndRedoStepThroughTheCacheAndTheFiles(){
        stroke(4, 10, 14, 10);
        click(activity.undoButton);
        assertEquals(255, alpha(10, 10));
        assertEquals("1", activity.redoButton.getText().toString());

        // Evicting the cache before each step makes redo and undo decode the state's file first
        // and then repeat their click.
        activity.bitmapCache.evictAll();
        click(activity.redoButton);
        assertEquals(0, alpha(10, 10));
        activity.bitmapCache.evictAll();
        click(activity.undoButton);
        assertEquals(255, alpha(10, 10));
        assertEquals(1, activity.undoStack.size());

        // The file is taken before the stroke, because the stroke removes its key from the redo
        // stack.
        File redone = BitmapFiles.fileFor(activity, (String) activity.redoStack.get(0));
        // A new stroke after undo empties the redo stack and deletes the dropped state's file.
        stroke(4, 30, 14, 30);
        assertTrue(activity.redoStack.isEmpty());
        assertFalse(redone.exists());
        assertFalse(activity.redoButton.isEnabled());
    }

    // Extractor

    @Test
    public void enteringTheExtractorShowsItsPanelWithKeep(){
        // Entering the extractor selects Keep and retitles the bar; eraser undo is disabled even
        // after a stroke.
        stroke(4, 10, 14, 10);
        click(activity.extractorButton);
        assertEquals(View.VISIBLE, activity.extractorPanel.getVisibility());
        assertTrue(activity.extractorKeepButton.isSelected());
        assertEquals("Marker size", activity.seekBarTitle.getText().toString());
        assertFalse(activity.undoButton.isEnabled());
    }

    /**
     * Keep marks go down column 5 of the red half and Remove marks down column 35 of the blue
     * half, each over almost the full height.
     */
    void markBothHalves(){
        click(activity.extractorButton);
        stroke(5, 5, 5, 35);
        click(activity.extractorRemoveButton);
        stroke(35, 5, 35, 35);
    }

    @Test
    public void markersExtractAndUnselectErasesThem(){
        markBothHalves();
        // Keep marks are Color.BLUE and remove marks Color.RED. The extraction keeps red up to
        // column 19 and clears column 20. The history holds three states: the first plus one per
        // stroke.
        assertEquals(Color.BLUE, activity.extractorSourceBitmap.getPixel(5, 20));
        assertEquals(Color.RED, activity.extractorSourceBitmap.getPixel(35, 20));
        assertEquals(RED, activity.workBitmap.getPixel(19, 20));
        assertEquals(0, alpha(20, 20));
        assertEquals(3, activity.extractorUndoStack.size());

        // Unselect wipes the remove marks. With only keep marks left, workBitmap shows blue at
        // column 20 again, as the watershed test's false case leaves it.
        click(activity.extractorUnselectButton);
        stroke(35, 3, 35, 37);
        assertEquals(0, Color.alpha(activity.extractorSourceBitmap.getPixel(35, 20)));
        assertEquals(BLUE, activity.workBitmap.getPixel(20, 20));

        // Dragging with extractor zoom pans the view just as the eraser's zoom does.
        click(activity.extractorZoomButton);
        float x = activity.imageView.translateX;
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        touch(MotionEvent.ACTION_MOVE, 25, 20);
        assertNotEquals(x, activity.imageView.translateX, 0.01);
    }

    @Test
    public void extractorUndoAndRedoStepThroughTheCacheAndTheFiles(){
        markBothHalves();
        // Undo returns to keep-only marks; with evicted caches, redo and undo still reach the
        // right states through their files.
        click(activity.extractorUndoButton);
        assertEquals(BLUE, activity.workBitmap.getPixel(20, 20));
        activity.bitmapCache.evictAll();
        click(activity.extractorRedoButton);
        assertEquals(0, alpha(20, 20));
        activity.bitmapCache.evictAll();
        click(activity.extractorUndoButton);
        assertEquals(0, Color.alpha(activity.extractorSourceBitmap.getPixel(35, 20)));
        assertEquals("1", activity.extractorRedoButton.getText().toString());
    }

    @Test
    public void leavingTheExtractorAsksOnlyAfterAChangeAndKeepsTheExtraction(){
        // Switching tools before any extractor change asks nothing.
        click(activity.extractorButton);
        click(activity.autoButton);
        assertTrue(activity.autoButton.isSelected());
        assertNull(dialog());

        markBothHalves();
        // After the marks are made, a tool change asks first. Cancel keeps extractor mode; OK
        // leaves it, selects Manual and saves the extraction as a second eraser state.
        click(activity.manualButton);
        click(dialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(activity.extractorMode);

        click(activity.manualButton);
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(activity.extractorMode);
        assertTrue(activity.manualButton.isSelected());
        assertEquals(View.INVISIBLE, activity.extractorPanel.getVisibility());
        assertEquals(2, activity.undoStack.size());
        assertEquals(0, alpha(20, 20));
        assertEquals(RED, activity.workBitmap.getPixel(19, 20));
    }

    static Bitmap row(int... pixels){
        // A one-pixel-high bitmap whose pixels are given left to right.
        Bitmap bitmap = Bitmap.createBitmap(pixels.length, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, pixels.length, 0, 0, pixels.length, 1);
        return bitmap;
    }

    int[] workRow(){
        int[] pixels = new int[activity.workBitmap.getWidth()];
        activity.workBitmap.getPixels(pixels, 0, pixels.length, 0, 0, pixels.length, 1);
        return pixels;
    }

    @Test
    public void watershedFollowsTheColourEdgeAndNeedsBothMarkerKinds(){
        // markerBitmap holds the picture and extractorSourceBitmap the marks, keep at the left end
        // and remove at the right. The split falls on the red to blue step, so the red part is
        // kept and the rest cleared.
        activity.markerBitmap = row(RED, RED, RED, RED, BLUE, BLUE);
        activity.workBitmap = row(0, 0, 0, 0, 0, 0);
        activity.extractorSourceBitmap = row(Color.BLUE, 0, 0, 0, 0, Color.RED);
        assertTrue(activity.runWaterShed());
        assertArrayEquals(new int[]{RED, RED, RED, RED, 0, 0}, workRow());

        // Without a remove mark the run returns false, and workBitmap becomes a full copy of
        // markerBitmap.
        activity.extractorSourceBitmap = row(Color.BLUE, 0, 0, 0, 0, 0);
        assertFalse(activity.runWaterShed());
        assertArrayEquals(new int[]{RED, RED, RED, RED, BLUE, BLUE}, workRow());
    }

    // Title bar, dialogs, background and saved state

    @Test
    public void backAsksBeforeClosing(){
        click(activity.titleBackButton);
        assertEquals("Stop editing?", shadowOf(dialog()).getTitle().toString());
        assertEquals("Cancel", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(dialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(activity.isFinishing());

        // The hardware back key opens the same dialog, and its positive button finishes the
        // activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Stop editing", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpTellsWhatEachToolDoes(){
        click(activity.findViewById(com.eraserapp.photo.master.R.id.eraserHelpButton));
        String message = shadowOf(dialog()).getMessage().toString();
        for(String tool : new String[]{"Manual", "Auto", "Repair", "Zoom", "Keep", "Remove", "Unselect"}){
            assertTrue(tool, message.contains(tool));
        }
    }

    @Test
    public void doneReturnsTheEditedImageAsAPng(){
        // The returned Uri points at a PNG in which the stroke is transparent and the blue half is
        // untouched.
        stroke(4, 10, 14, 10);
        click(activity.doneButton);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap result = BitmapFiles.decode(new File(shadowOf(activity).getResultIntent().getData().getPath()));
        assertEquals(0, Color.alpha(result.getPixel(10, 10)));
        assertEquals(BLUE, result.getPixel(30, 30));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backgroundFlipsBetweenBrightAndDark(){
        // The first click goes dark: the frame becomes 0xFF333333 and the button's top icon white.
        // A second click brings back 0xFFEEEEEE.
        click(activity.backgroundColorButton);
        assertEquals(0xFF333333, ((BitmapDrawable) activity.backgroundFrame.getBackground()).getBitmap().getPixel(0, 0));
        assertEquals(Color.WHITE, ((BitmapDrawable) activity.backgroundColorButton.getCompoundDrawables()[1]).getBitmap().getPixel(0, 0));
        click(activity.backgroundColorButton);
        assertEquals(0xFFEEEEEE, ((BitmapDrawable) activity.backgroundFrame.getBackground()).getBitmap().getPixel(0, 0));
    }

    @Test
    public void recreationBringsBackTheHistoriesToolsAndBackground(){
        // Two strokes, one undo, Auto with threshold 30 and a dark background. markerSize keeps 15
        // because the bar moved the threshold instead.
        stroke(4, 10, 14, 10);
        stroke(4, 30, 14, 30);
        click(activity.undoButton);
        click(activity.autoButton);
        activity.seekBar.setProgress(30);
        click(activity.backgroundColorButton);

        controller.recreate();
        activity = controller.get();
        // Drains the new InitTask, which restores instead of saving because the undo stack is not
        // empty. The current state is the first stroke, so row 10 is clear and row 30 is not.
        idle();
        assertEquals(2, activity.undoStack.size());
        assertEquals(1, activity.redoStack.size());
        assertEquals(1, activity.extractorUndoStack.size());
        assertTrue(activity.autoButton.isSelected());
        assertEquals(30, activity.autoThreshold, 0);
        assertEquals(15, activity.markerSize, 0);
        assertFalse(activity.brightBackground);
        assertEquals(0, alpha(10, 10));
        assertEquals(255, alpha(10, 30));
    }
}
