/*
 * Runs a photo background-eraser screen whose touch handler turns finger gestures into strokes on
 * bitmaps, through a set of mutually exclusive tools. The tools are an automatic picker, a manual
 * eraser, a repair brush that paints base-image pixels back, a zoom mode, and an extractor mode
 * with its own keep/remove/unselect/zoom sub-tools. Every finished stroke snapshots a bitmap under
 * a generated string key. The keys live in separate undo and redo lists for the eraser and the
 * extractor. Their bitmaps sit in an LruCache and are decoded back from files through BitmapFiles
 * when evicted. The key lists, sizes and tool choices survive recreation through the
 * instance-state bundle, and work too slow for the UI thread is handed to task classes that
 * receive this activity.
 */
package com.app.photo.eraser;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.LruCache;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.applovin.N;
import com.eraserapp.photo.master.R;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.util.ArrayList;

public class EraserActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener{
    static {
        // Runs once, when the class is initialized, so that the two native methods below can be
        // bound; if the library cannot be found, loading the class fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("eraser");
    }

    /**
     * Bundle keys for the four history lists; each list is stored with putStringArrayList and read
     * back in onCreate.
     */
    private final String	undoKeyEraser		= "KEY_OF_UNDO_ARRAY_LIST_ERASER";
    private final String	redoKeyEraser		= "KEY_OF_REDO_ARRAY_LIST_ERASER";
    private final String	undoKeyExtractor	= "KEY_OF_UNDO_ARRAY_LIST_EXTRACTOR";
    private final String	redoKeyExtractor	= "KEY_OF_REDO_ARRAY_LIST_EXTRACTOR";
    /**
     * Despite its name, this key stores markerSize, the value the seek bar shows for the manual,
     * repair and extractor tools.
     */
    private final String	widthKey			= "KEY_OF_ERASER_WIDTH_DIP";
    private final String	thresholdKey		= "KEY_OF_AUTO_THRESHOLD";

    /**
     * These keys hold the main tool and extractor sub-tool that were selected when the state was
     * saved; onCreate reads them back into the matching fields.
     */
    private final String	selectedEraserKey	= "KEY_OF_SELECTED_ERASER_BUTTON_ID";
    private final String	selectedExtractorKey	= "KEY_OF_SELECTED_EXTRACTOR_BUTTON_ID";

    /**
     * Not part of the saved bundle, so a recreated activity starts false again and onResume runs
     * InitTask once more.
     */
    private boolean			initialized			= false;

    EraserImageView			imageView;
    LinearLayout extractorPanel;
    Button extractorKeepButton;
    Button extractorRemoveButton;
    Button extractorUnselectButton;
    Button extractorZoomButton;
    Button extractorUndoButton;
    Button extractorRedoButton;
    TextView seekBarTitle;
    SeekBar	seekBar;
    TextView seekBarValue;
    Button undoButton;
    Button redoButton;
    Button extractorButton;
    Button autoButton;
    Button manualButton;
    Button repairButton;
    Button zoomButton;
    FrameLayout backgroundFrame;
    Button backgroundColorButton;
    /**
     * Becomes true when a second finger lands during a non-zoom gesture, and stays true until
     * ACTION_UP; while set, onTouch passes events to the view's zoom handling instead of drawing.
     */
    Boolean multiTouchActive = false;
    /**
     * Counts ACTION_MOVE events since the last ACTION_DOWN; onTouch compares it with 5 to decide
     * whether a stroke that turns into a pinch is kept or reverted.
     */
    int moveCount = 0;
    /**
     * Chooses between the bright and dark checkerboard backgrounds; it is saved under
     * "KEY_OF_IS_BRIGHT" and applied by updateBackground.
     */
    boolean brightBackground = true;

    /**
     * Maps history keys to snapshot bitmaps. On a miss, the restore methods decode the file from
     * BitmapFiles.fileFor, and the click handlers start a load task instead.
     */
    LruCache				bitmapCache;
    /**
     * Holds history keys newest first. Index 0 is the state now shown, so one step of undo needs
     * at least two entries, and the undo button shows size minus one.
     */
    ArrayList				undoStack;
    /**
     * Holds undone keys, newest first; redo takes index 0 and pushes it back onto the front of
     * undoStack.
     */
    ArrayList				redoStack;
    ArrayList				extractorUndoStack;
    ArrayList				extractorRedoStack;

    /**
     * The last cursor position in image coordinates. Each ACTION_MOVE draws a segment from here to
     * the new point and then overwrites it, so strokes stay connected.
     */
    double					lastPointX;
    double					lastPointY;
    /**
     * The stroke diameter in image pixels, set on ACTION_DOWN to twice the cursor radius; for
     * example, a radius of 7.5 gives a width of 15.
     */
    double					brushWidth;
    int selectedEraserButtonId;
    int selectedExtractorButtonId;

    Paint	eraserPaint;
    Paint	clearPaint;
    Paint	srcPaint;
    Paint	maskPaint;
    Paint srcInPaint;
    Paint repairPaint;
    /**
     * Reused by the repair brush to limit its compositing to the bounding box of the current
     * segment.
     */
    Rect dirtyRect;

    Bitmap baseBitmap;
    Bitmap workBitmap;
    /**
     * Created lazily from workBitmap the first time extractor mode is entered, then kept for later
     * entries and read by runWaterShed.
     */
    Bitmap markerBitmap = null;
    Bitmap extractorSourceBitmap;
    Bitmap overlayBitmap;

    Canvas eraserCanvas;
    Canvas extractorCanvas;

    Canvas overlayCanvas;

    long frameDelay = 10;

    boolean autoButtonPressed = false;
    boolean extractorMode = false;
    boolean needsWaterShed = false;
    /**
     * Seek-bar value for the brush tools, 15 by default; the seek bar's maximum is 50.
     */
    double markerSize;
    /**
     * Seek-bar value for the auto tool, 25 by default, restored from the bundle in
     * onRestoreInstanceState.
     */
    double autoThreshold;

    Button titleBackButton;
    TextView offsetSeekBarTitle;
    SeekBar	offsetSeekBar;
    Button doneButton;

    /**
     * Used as the upper clamps for the repair dirty rectangle, so that its right and bottom edges
     * never pass the image edge.
     */
    double imageWidth;
    double imageHeight;
    private AdView fbAdView;

    /**
     * Applies one extractor sub-tool. It marks just that button as selected, switches the image
     * view to the matching mode number, and sets up eraserPaint: blue with SRC for keep, red with
     * SRC for remove, CLEAR for unselect. The zoom sub-tool leaves the paint unchanged and
     * disables the seek bars, because it draws nothing. An id that matches none of the four
     * buttons changes nothing.
     */
    private void selectExtractorTool(int buttonId){
        if(buttonId == extractorKeepButton.getId()){
            selectedExtractorButtonId = buttonId;

            extractorKeepButton.setSelected(true);
            extractorRemoveButton.setSelected(false);
            extractorUnselectButton.setSelected(false);
            extractorZoomButton.setSelected(false);

            imageView.setMode(5);
            eraserPaint.setColor(Color.BLUE);
            eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            imageView.setRestoring(true);
            setSeekBarsEnabled(true);
        }else if(buttonId == extractorRemoveButton.getId()){
            selectedExtractorButtonId = buttonId;

            extractorKeepButton.setSelected(false);
            extractorRemoveButton.setSelected(true);
            extractorUnselectButton.setSelected(false);
            extractorZoomButton.setSelected(false);

            imageView.setMode(6);
            eraserPaint.setColor(Color.RED);
            eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            imageView.setRestoring(false);
            setSeekBarsEnabled(true);
        }else if(buttonId == extractorUnselectButton.getId()){
            selectedExtractorButtonId = buttonId;

            extractorKeepButton.setSelected(false);
            extractorRemoveButton.setSelected(false);
            extractorUnselectButton.setSelected(true);
            extractorZoomButton.setSelected(false);

            imageView.setMode(7);
            // CLEAR makes the paint color irrelevant, so the color is left as the previous
            // sub-tool set it.
            eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            setSeekBarsEnabled(true);
        }else if(buttonId == extractorZoomButton.getId()){
            selectedExtractorButtonId = buttonId;

            extractorKeepButton.setSelected(false);
            extractorRemoveButton.setSelected(false);
            extractorUnselectButton.setSelected(false);
            extractorZoomButton.setSelected(true);

            imageView.setMode(8);

            setSeekBarsEnabled(false);
        }
    }

    /**
     * Toggles the brush-size bar, its title and value label, and the cursor-offset bar together,
     * so zoom modes cannot leave one of them active.
     */
    private void setSeekBarsEnabled(Boolean enable){
        seekBarTitle.setEnabled(enable);
        seekBarValue.setEnabled(enable);
        seekBar.setEnabled(enable);

        offsetSeekBarTitle.setEnabled(enable);
        offsetSeekBar.setEnabled(enable);
    }

    /**
     * Passing false disables both buttons, for example while a snapshot is being saved or loaded.
     * Passing true enables undo only when undoStack has more than one entry and extractor mode is
     * off. For example, three entries show the label "2", and an empty redoStack shows the plain
     * redo text.
     */
    private void updateUndoRedoButtons(boolean enabled){
        if(!enabled){
            undoButton.setEnabled(false);
            redoButton.setEnabled(false);
        }else{
            if(undoStack.size() > 1 && !extractorMode){
                undoButton.setEnabled(true);
                undoButton.setText("" + (undoStack.size() - 1));
            }else{
                undoButton.setEnabled(false);
                undoButton.setText(getText(R.string.undo));
            }

            if(redoStack.size() > 0 && !extractorMode){
                redoButton.setEnabled(true);
                redoButton.setText("" + (redoStack.size()));
            }else{
                redoButton.setEnabled(false);
                redoButton.setText(getText(R.string.redo));
            }
        }
    }

    private void setExtractorPanelVisible(Boolean visible){
        if(visible){
            extractorPanel.setVisibility(LinearLayout.VISIBLE);
        }else{
            extractorPanel.setVisibility(LinearLayout.INVISIBLE);
        }
    }

    /**
     * Works like updateUndoRedoButtons for the extractor lists, except that extractor mode is not
     * checked, because these buttons are only used in that mode.
     */
    private void updateExtractorUndoRedoButtons(boolean enabled){
        if(!enabled){
            extractorUndoButton.setEnabled(false);
            extractorRedoButton.setEnabled(false);
        }else{
            if(extractorUndoStack.size() > 1){
                extractorUndoButton.setEnabled(true);
                extractorUndoButton.setText(extractorUndoStack.size() - 1 + "");
            }else{
                extractorUndoButton.setEnabled(false);
                extractorUndoButton.setText(getText(R.string.undo));
            }

            if(extractorRedoStack.size() > 0){
                extractorRedoButton.setEnabled(true);
                extractorRedoButton.setText(extractorRedoStack.size() + "");
            }else{
                extractorRedoButton.setEnabled(false);
                extractorRedoButton.setText(getText(R.string.redo));
            }
        }
    }

    // Shows the previous eraser state and drops the newest one from the undo history.
    static void discardNewestEraserState(EraserActivity activity){
        // Needs a previous state at index 1 to fall back to; with one entry or none, the method
        // does nothing.
        if(activity.undoStack.size() > 1){
            String key = (String) activity.undoStack.get(1);
            Bitmap bitmap = (Bitmap) activity.bitmapCache.get(key);

            if(bitmap == null){
                // Decodes synchronously on a cache miss and caches the result, so the next lookup
                // for this key is a hit.
                bitmap = BitmapFiles.decode(BitmapFiles.fileFor(activity, key));
                activity.bitmapCache.put(key, bitmap);
            }

            // The canvas is cleared first, because drawing a bitmap with transparent areas over
            // the old content would otherwise blend with it.
            activity.eraserCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
            activity.eraserCanvas.drawBitmap(bitmap, 0, 0, null);

            // Removing index 0 leaves the key just drawn as the current state; the removed key
            // goes to DiscardStateTask, and redoStack is not touched.
            String removedKey = (String) activity.undoStack.remove(0);
            new DiscardStateTask(activity, removedKey).execute();
        }
    }

    /**
     * Static hooks that let other classes re-enable the history buttons once their asynchronous
     * work ends.
     */
    static void refreshUndoRedoButtons(EraserActivity activity){
        activity.updateUndoRedoButtons(true);
    }

    static void refreshExtractorUndoRedoButtons(EraserActivity activity){
        activity.updateExtractorUndoRedoButtons(true);
    }

    /**
     * Disables the buttons, snapshots workBitmap, and makes the snapshot the new current state.
     * The copy keeps the snapshot unchanged when later strokes alter workBitmap. The key goes to
     * the front of undoStack and into the cache before SaveEraserStateTask starts, so undo can
     * find the bitmap in memory right away.
     */
    final void saveEraserState(){
        updateUndoRedoButtons(false);
        Bitmap bitmap = workBitmap.copy(Bitmap.Config.ARGB_8888, true);
        String key = BitmapFiles.newKey();
        undoStack.add(0, key);

        bitmapCache.put(key, bitmap);

        new SaveEraserStateTask(this, bitmap, key).execute();
    }

    /**
     * Redraws the current state, at index 0, over whatever has been drawn since. onTouch uses it
     * to throw away a short stroke that turned into a pinch gesture. With an empty undoStack it
     * does nothing.
     */
    void restoreEraserState(){
        if(undoStack.size() > 0){
            String key = (String) undoStack.get(0);

            Bitmap bitmap = (Bitmap) bitmapCache.get(key);

            if(bitmap == null){
                bitmap = BitmapFiles.decode(BitmapFiles.fileFor(this, key));
                bitmapCache.put(key, bitmap);
            }

            eraserCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
            eraserCanvas.drawBitmap(bitmap, 0, 0, null);

            imageView.invalidate();
        }
    }

    /**
     * Extractor counterpart of saveEraserState. It snapshots extractorSourceBitmap instead, and it
     * puts the bitmap in the cache before pushing the key.
     */
    void saveExtractorState(){
        updateExtractorUndoRedoButtons(false);
        Bitmap bitmap = extractorSourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        String key = BitmapFiles.newKey();
        bitmapCache.put(key, bitmap);
        extractorUndoStack.add(0, key);
        new SaveExtractorStateTask(this, bitmap, key).execute();
    }

    /**
     * Discards uncommitted extractor drawing by repainting the snapshot at index 0; the history
     * lists are not changed.
     */
    void restoreExtractorState(){
        if(extractorUndoStack.size() > 0){

            String key = (String) extractorUndoStack.get(0);
            Bitmap bitmap = (Bitmap) bitmapCache.get(key);

            if(bitmap == null){
                bitmap = BitmapFiles.decode(BitmapFiles.fileFor(this, key));
                bitmapCache.put(key, bitmap);
            }

            extractorCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
            extractorCanvas.drawBitmap(bitmap, 0, 0, null);

            imageView.invalidate();
        }

    }

    /**
     * Started after each extractor undo, redo or finished stroke; the eraser history has no such
     * call in this class.
     */
    private void persistExtractorHistory(){
        new PersistExtractorTask(this).execute();
    }

    /**
     * Sets the checkerboard drawable for the current setting. The button shows the opposite
     * variant as its icon, so a bright background pairs with the dark icon.
     */
    final void updateBackground(){
        Resources r = getResources();

        if(brightBackground){
            backgroundFrame.setBackgroundDrawable(r.getDrawable(R.drawable.transparent_repeat_bright));
            backgroundColorButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.transparent_2x2_r_dark, 0, 0);
        }else{
            backgroundFrame.setBackgroundDrawable(r.getDrawable(R.drawable.transparent_repeat_dark));
            backgroundColorButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.transparent_2x2_r_bright, 0, 0);
        }
    }

    final native void nativeFloodFill(int[] pixels, int width, int height, int x, int y);

    private native boolean nativeWaterShed(int[] pixels, int[] markerPixels, int width, int height);

    /**
     * Switches the main tool. The extractor branch also takes selectedButtonId to pick its
     * sub-tool, while the other branches ignore it. The auto tool puts autoThreshold on the seek
     * bar, and manual and repair put markerSize there. Repair turns restoring on and auto and
     * manual turn it off, so the view's own drawing may differ between these tools. An unknown
     * toolId only invalidates the view.
     */
    final void selectTool(int toolId, int selectedButtonId){
        if(toolId == extractorButton.getId()){
            extractorButton.setSelected(true);
            autoButton.setSelected(false);
            manualButton.setSelected(false);
            repairButton.setSelected(false);
            zoomButton.setSelected(false);

            // Set-up runs only on entry into extractor mode, so picking the extractor button again
            // just reselects the sub-tool.
            if(!extractorMode){
                extractorMode = true;
                seekBarTitle.setText(getResources().getString(R.string.marker_size));
                seekBar.setProgress((int) markerSize);
                updateSeekBarValue();

                // Eraser undo and redo stay disabled for as long as extractor mode is on.
                updateUndoRedoButtons(false);

                // markerBitmap is copied once, from the eraser result of that moment; later
                // entries reuse the same copy.
                if(markerBitmap == null){
                    markerBitmap = workBitmap.copy(Bitmap.Config.ARGB_8888, true);
                }

                imageView.setOriginalBitmap(markerBitmap);
            }

            setExtractorPanelVisible(true);
            selectExtractorTool(selectedButtonId);
        }else if(toolId == autoButton.getId()){
            extractorButton.setSelected(false);
            autoButton.setSelected(true);
            manualButton.setSelected(false);
            repairButton.setSelected(false);
            zoomButton.setSelected(false);

            seekBarTitle.setText(getResources().getString(R.string.auto_threshold));
            seekBar.setProgress((int) autoThreshold);
            updateSeekBarValue();
            imageView.setMode(1);
            imageView.setRestoring(false);

            setSeekBarsEnabled(true);
            setExtractorPanelVisible(false);
        }else if(toolId == manualButton.getId()){
            extractorButton.setSelected(false);
            autoButton.setSelected(false);
            manualButton.setSelected(true);
            repairButton.setSelected(false);
            zoomButton.setSelected(false);

            seekBarTitle.setText(getResources().getString(R.string.manual_size));
            seekBar.setProgress((int) markerSize);
            updateSeekBarValue();
            imageView.setMode(2);
            imageView.setRestoring(false);

            setSeekBarsEnabled(true);
            setExtractorPanelVisible(false);
        }else if(toolId == repairButton.getId()){
            extractorButton.setSelected(false);
            autoButton.setSelected(false);
            manualButton.setSelected(false);
            repairButton.setSelected(true);
            zoomButton.setSelected(false);

            seekBarTitle.setText(getResources().getString(R.string.repair_size));
            seekBar.setProgress((int) markerSize);
            updateSeekBarValue();
            imageView.setMode(3);
            imageView.setRestoring(true);

            setSeekBarsEnabled(true);
            setExtractorPanelVisible(false);
        }else if(toolId == zoomButton.getId()){
            extractorButton.setSelected(false);
            autoButton.setSelected(false);
            manualButton.setSelected(false);
            repairButton.setSelected(false);
            zoomButton.setSelected(true);

            imageView.setMode(4);

            setSeekBarsEnabled(false);
            setExtractorPanelVisible(false);
        }

        imageView.invalidate();
    }

    /**
     * Pads values below 10 with a leading space so the label keeps two characters; for example, 7
     * shows as " 7" and 12 as "12".
     */
    final void updateSeekBarValue(){
        int progress = seekBar.getProgress();

        if(progress < 10){
            seekBarValue.setText(" " + progress);
        }else{
            seekBarValue.setText(String.valueOf(progress));
        }
    }

    /**
     * Leaves extractor mode. When the last runWaterShed call succeeded, it first snapshots the
     * result so it becomes an undoable eraser step. It then puts baseBitmap back as the view's
     * original image and starts ResetEraserTask.
     */
    final void exitExtractorMode(){
        extractorMode = false;

        if(needsWaterShed){
            needsWaterShed = false;
            saveEraserState();
        }

        updateUndoRedoButtons(true);
        imageView.setOriginalBitmap(baseBitmap);
        new ResetEraserTask(this).execute();
    }

    /**
     * Reads markerBitmap into pixels and extractorSourceBitmap into markerPixels, and passes both
     * to the native routine. It then writes pixels into workBitmap whatever the result is. All
     * three bitmaps must have the same width and height, or the pixel copies go out of bounds. The
     * result is also kept in needsWaterShed for exitExtractorMode.
     */
    final boolean runWaterShed(){
        int width = markerBitmap.getWidth();
        int height = markerBitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] markerPixels = new int[width * height];
        markerBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        extractorSourceBitmap.getPixels(markerPixels, 0, width, 0, 0, width, height);
        boolean extracted = nativeWaterShed(pixels, markerPixels, width, height);

        workBitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        needsWaterShed = extracted;

        return extracted;
    }

    /**
     * Starts an automatic selection at the cursor, and returns early if the cursor is not usable.
     * It needs a non-null visible rectangle of non-zero size. The cursor must lie at least one
     * pixel inside it: with a visible area of (0,0)-(100,80), x=0 and x=100 are rejected, while
     * x=1 and x=99 are accepted.
     */
    final void autoSelectAtCursor(){
        int x = (int) imageView.getCursorPointXOnImage();
        int y = (int) imageView.getCursorPointYOnImage();

        Rect roi = imageView.getVisibleRectOnImage();
        if(roi == null){
            return;
        }

        int left = roi.left;
        int top = roi.top;
        int right = roi.right;
        int bottom = roi.bottom;

        int roiWidth = right - left;
        int roiHeight = bottom - top;

        if(roiWidth == 0 || roiHeight == 0){
            return;
        }

        if(x < left + 1 || y < top + 1 || x > right - 1 || y > bottom - 1){
            return;
        }

        // Returns early if the pixel under the cursor is already fully transparent.
        if(Color.alpha(workBitmap.getPixel(x, y)) == 0){
            return;
        }

        // The arguments are passed in the order the AutoSelectTask constructor takes them, not
        // grouped by axis, so changing either side needs care.
        new AutoSelectTask(this, roiWidth, y, top, x, left, roiHeight).execute();
    }

    /**
     * Asks for confirmation before leaving the editor; the back key and other callers open it, and
     * the two listener classes handle the answers.
     */
    public final void showStopEditingDialog(){
        ContextThemeWrapper ctw = new ContextThemeWrapper(EraserActivity.this, R.style.AppAlertDialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw).setTitle(getResources().getText(R.string.dialog_title_stop_editing)).setMessage(getResources().getText(R.string.dialog_message_stop_editing)).setPositiveButton(getResources().getText(R.string.stop_editing), new StopEditingPositiveListener(this)).setNegativeButton(getResources().getText(android.R.string.cancel), new StopEditingNegativeListener(this));
        builder.show();
    }

    @Override
    public void onClick(View v){
        // Any click other than the auto button clears autoButtonPressed, so the flag only lasts
        // until the next interaction with another control.
        if(v.getId() != R.id.eraserAutoButton){
            autoButtonPressed = false;
        }

        switch(v.getId()){
            case R.id.eraserExtractorKeepButton:
            case R.id.eraserExtractorRemoveButton:
            case R.id.eraserExtractorUnselectButton:
            case R.id.eraserExtractorZoomButton: {
                selectExtractorTool(v.getId());
                imageView.invalidate();
                break;
            }
            // Extractor undo moves one step back. It draws the state at index 1, moves the current
            // key from the front of the undo list to the front of the redo list, and saves the
            // history. If that bitmap has been evicted, LoadExtractorUndoTask does the work
            // instead, and the buttons stay disabled meanwhile.
            case R.id.eraserExtractorUndoButton:
                if(extractorUndoStack.size() > 1){
                    updateExtractorUndoRedoButtons(false);

                    String key = (String) extractorUndoStack.get(1);
                    Bitmap bitmap = (Bitmap) bitmapCache.get(key);

                    if(bitmap == null){
                        new LoadExtractorUndoTask(this, key).execute();
                        break;
                    }else{
                        extractorCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
                        extractorCanvas.drawBitmap(bitmap, 0, 0, null);

                        imageView.invalidate();

                        key = (String) extractorUndoStack.get(0);

                        extractorRedoStack.add(0, key);
                        extractorUndoStack.remove(key);

                        updateExtractorUndoRedoButtons(true);

                        persistExtractorHistory();

                        break;
                    }

                }else{
                    break;
                }

            // Extractor redo brings back the most recently undone state. It draws redo index 0 and
            // moves that key onto the front of the undo list, so it becomes the current state
            // again.
            case R.id.eraserExtractorRedoButton:
                if(extractorRedoStack.size() > 0){
                    updateExtractorUndoRedoButtons(false);

                    String key = (String) extractorRedoStack.get(0);
                    Bitmap bitmap = (Bitmap) bitmapCache.get(key);

                    if(bitmap == null){
                        new LoadExtractorRedoTask(this, key).execute();
                        break;
                    }else{
                        extractorCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
                        extractorCanvas.drawBitmap(bitmap, 0, 0, null);

                        imageView.invalidate();

                        extractorUndoStack.add(0, key);
                        extractorRedoStack.remove(key);

                        updateExtractorUndoRedoButtons(true);

                        persistExtractorHistory();

                        break;
                    }

                }else{
                    break;
                }
            // Works like extractor undo for the eraser history, but nothing is persisted
            // afterward. With fewer than two entries, the click does nothing.
            case R.id.eraserUndoButton:

                if(undoStack.size() > 1){
                    updateUndoRedoButtons(false);

                    String key = (String) undoStack.get(1);
                    Bitmap bitmap = (Bitmap) bitmapCache.get(key);

                    if(bitmap == null){
                        new LoadEraserUndoTask(this, key).execute();

                        break;
                    }else{
                        eraserCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
                        eraserCanvas.drawBitmap(bitmap, 0, 0, null);

                        imageView.invalidate();

                        key = (String) undoStack.get(0);

                        redoStack.add(0, key);
                        undoStack.remove(key);

                        updateUndoRedoButtons(true);

                        break;
                    }

                }else{
                    break;
                }

            // Redraws the newest undone eraser state and moves its key back to the front of
            // undoStack; LoadEraserRedoTask handles a cache miss.
            case R.id.eraserRedoButton:

                if(redoStack.size() > 0){
                    updateUndoRedoButtons(false);
                    String key = (String) redoStack.get(0);
                    Bitmap bitmap = (Bitmap) bitmapCache.get(key);

                    if(bitmap == null){
                        new LoadEraserRedoTask(this, key).execute();
                        break;
                    }else{
                        eraserCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
                        eraserCanvas.drawBitmap(bitmap, 0, 0, null);

                        imageView.invalidate();
                        undoStack.add(0, key);
                        redoStack.remove(key);

                        updateUndoRedoButtons(true);

                        break;
                    }

                }else{
                    break;
                }
            // The extractor button brings back the sub-tool last stored in
            // selectedExtractorButtonId.
            case R.id.eraserExtractorButton:{
                selectTool(v.getId(), selectedExtractorButtonId);
                break;
            }
            case R.id.eraserAutoButton:
            case R.id.eraserManualButton:
            case R.id.eraserRepairButton:
            case R.id.eraserZoomButton:{
                // Leaving extractor mode without asking is allowed only when there is nothing to
                // lose: at most the initial undo entry and no redo entries. Otherwise a dialog
                // asks first, and the clicked view goes to the positive listener.
                if(extractorMode){
                    if(extractorUndoStack.size() < 2 && extractorRedoStack.size() == 0){
                        exitExtractorMode();
                        selectTool(v.getId(), selectedExtractorButtonId);
                    }else{
                        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.AppAlertDialog);
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctw).setTitle(getResources().getText(R.string.dialog_title_exit_extractor)).setMessage(getResources().getText(R.string.dialog_message_exit_extractor)).setPositiveButton(getResources().getText(R.string.exit_extractor), new ExitExtractorPositiveListener(this, v)).setNegativeButton(getResources().getText(android.R.string.cancel), new ExitExtractorNegativeListener(this));
                        builder.show();
                    }
                }else{
                    selectTool(v.getId(), selectedExtractorButtonId);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_eraser);
        com.applovin.e.d(this);
       N.a().b(this);

        // Creates a banner ad view and adds it to the fb_banner container; onDestroy destroys it.
        fbAdView = new AdView(this, "YOUR_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = findViewById(R.id.fb_banner);
        adContainer.addView(fbAdView);

        fbAdView.loadAd();

            titleBackButton = findViewById(R.id.eraserTitleAndBackButton);
            offsetSeekBar = findViewById(R.id.eraserOffsetSeekBar);
            offsetSeekBarTitle = findViewById(R.id.eraserOffsetSeekBarTitleTextView);
            Button helpButton = findViewById(R.id.eraserHelpButton);
            doneButton = findViewById(R.id.eraserDoneButton);

            titleBackButton.setOnClickListener(new BackButtonListener(this));
            // The back and done buttons start out non-clickable; nothing else in this class turns
            // them on.
            titleBackButton.setClickable(false);
            helpButton.setOnClickListener(new HelpButtonListener(this));
            doneButton.setOnClickListener(new DoneButtonListener(this));
            doneButton.setClickable(false);

            backgroundFrame = findViewById(R.id.eraserFrameLayout);
            backgroundColorButton = findViewById(R.id.eraserBackgroundColorButton);
            backgroundColorButton.setOnClickListener(new BackgroundButtonListener(this));

            // The background defaults to bright and is overridden by the saved flag, then applied
            // right away so the first frame uses the right checkerboard.
            brightBackground = true;
            if(savedInstanceState != null){
                brightBackground = savedInstanceState.getBoolean("KEY_OF_IS_BRIGHT");
            }
            updateBackground();

            imageView = findViewById(R.id.eraserImageView);
            imageView.setOnTouchListener(this);

            extractorPanel = findViewById(R.id.eraserExtractorPanel);
            extractorKeepButton = findViewById(R.id.eraserExtractorKeepButton);
            extractorRemoveButton = findViewById(R.id.eraserExtractorRemoveButton);
            extractorUnselectButton = findViewById(R.id.eraserExtractorUnselectButton);
            extractorZoomButton = findViewById(R.id.eraserExtractorZoomButton);
            extractorUndoButton = findViewById(R.id.eraserExtractorUndoButton);
            extractorRedoButton = findViewById(R.id.eraserExtractorRedoButton);

            extractorKeepButton.setOnClickListener(this);
            extractorRemoveButton.setOnClickListener(this);
            extractorUnselectButton.setOnClickListener(this);
            extractorZoomButton.setOnClickListener(this);
            extractorUndoButton.setOnClickListener(this);
            extractorRedoButton.setOnClickListener(this);

            extractorKeepButton.setSelected(false);
            extractorRemoveButton.setSelected(false);
            extractorUnselectButton.setSelected(false);
            extractorZoomButton.setSelected(false);

            seekBarTitle = findViewById(R.id.eraserSeekBarTitleTextView);
            seekBar = findViewById(R.id.eraserSeekBar);
            seekBarValue = findViewById(R.id.eraserSeekBarValueTextView);
            undoButton = findViewById(R.id.eraserUndoButton);
            redoButton = findViewById(R.id.eraserRedoButton);

            undoButton.setOnClickListener(this);
            redoButton.setOnClickListener(this);

            extractorButton = findViewById(R.id.eraserExtractorButton);
            autoButton = findViewById(R.id.eraserAutoButton);
            manualButton = findViewById(R.id.eraserManualButton);
            repairButton = findViewById(R.id.eraserRepairButton);
            zoomButton = findViewById(R.id.eraserZoomButton);

            extractorButton.setOnClickListener(this);
            autoButton.setOnClickListener(this);
            manualButton.setOnClickListener(this);
            repairButton.setOnClickListener(this);
            zoomButton.setOnClickListener(this);

            extractorButton.setSelected(false);
            autoButton.setSelected(false);
            manualButton.setSelected(false);
            repairButton.setSelected(false);
            zoomButton.setSelected(false);

            // The extractor stroke paint. Its defaults of SRC and blue match the keep sub-tool,
            // and selectExtractorTool changes them when the sub-tool changes.
            eraserPaint = new Paint();
            eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            eraserPaint.setStrokeCap(Paint.Cap.ROUND);
            eraserPaint.setStrokeJoin(Paint.Join.ROUND);
            eraserPaint.setAntiAlias(false);
            eraserPaint.setColor(Color.BLUE);

            // The manual eraser paint. CLEAR makes every stroke fully transparent, and round caps
            // and joins keep segment ends free of gaps.
            clearPaint = new Paint();
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            clearPaint.setStrokeCap(Paint.Cap.ROUND);
            clearPaint.setStrokeJoin(Paint.Join.ROUND);
            clearPaint.setAntiAlias(true);

            // Copies the alpha channel into every channel, turning visible pixels into an opaque mask.
            maskPaint = new Paint();
            ColorMatrix colorMatrix = new ColorMatrix(
                    new float[]{0,0,0,255,0,
                            0,0,0,255,0,
                            0,0,0,255,0,
                            0,0,0,255,0});
            maskPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

            // The repair stroke is opaque white. Only its coverage matters, because the SRC_IN
            // step that follows keeps base pixels where the overlay is opaque.
            repairPaint = new Paint();
            repairPaint.setColor(Color.WHITE);
            repairPaint.setStrokeCap(Paint.Cap.ROUND);
            repairPaint.setStrokeJoin(Paint.Join.ROUND);
            repairPaint.setAntiAlias(true);

            // srcInPaint keeps source pixels only where the overlay already has alpha. srcPaint
            // replaces the destination pixels outright, including their alpha.
            srcInPaint = new Paint();
            srcInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            srcPaint = new Paint();
            srcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

            dirtyRect = new Rect();

            // The cursor offset runs from 0 to 90 dip and starts at the maximum; the view receives
            // the starting value before the listener is attached.
            offsetSeekBar.setMax(90);
            offsetSeekBar.setProgress(90);

            imageView.setCursorOffsetDip(offsetSeekBar.getProgress());

            offsetSeekBar.setOnSeekBarChangeListener(new OffsetSeekListener(this));

            seekBar.setMax(50);
            seekBar.setOnSeekBarChangeListener(new MarkerSeekListener(this));

            // The bitmap cache may use a quarter of the heap that is still free.
            long memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
            int memoryLimit = (int) ((Runtime.getRuntime().maxMemory() - memoryUsed) / 4L);

            // For example, with a 256 MB heap limit and 56 MB in use, the cache limit is (256 −
            // 56) / 4 = 50 MB, given in bytes. The cast to int assumes the value fits.
            bitmapCache = new BitmapLruCache(this, memoryLimit);

            // On recreation, the history key lists come back from the bundle; otherwise both start
            // empty. The buttons stay disabled until the history is reloaded.
            if(savedInstanceState != null){
                undoStack = savedInstanceState.getStringArrayList(undoKeyEraser);
                redoStack = savedInstanceState.getStringArrayList(redoKeyEraser);
            }else{
                undoStack = new ArrayList();
                redoStack = new ArrayList();
            }

            updateUndoRedoButtons(false);

            if(savedInstanceState != null){
                extractorUndoStack = savedInstanceState.getStringArrayList(undoKeyExtractor);
                extractorRedoStack = savedInstanceState.getStringArrayList(redoKeyExtractor);
            }else{
                extractorUndoStack = new ArrayList();
                extractorRedoStack = new ArrayList();
            }

            updateExtractorUndoRedoButtons(false);

            // These defaults come before onRestoreInstanceState, which runs after onStart and
            // replaces them with the saved values.
            markerSize = 15;
            autoThreshold = 25;

            if(savedInstanceState != null){
                selectedEraserButtonId = savedInstanceState.getInt(selectedEraserKey);
                selectedExtractorButtonId = savedInstanceState.getInt(selectedExtractorKey);
            }else{
                selectedEraserButtonId = manualButton.getId();
                selectedExtractorButtonId = extractorKeepButton.getId();
            }

            // Both seek bars stay disabled until a tool that uses them is selected.
            setSeekBarsEnabled(false);
        }

    @Override
    protected void onDestroy(){
        // Releases the ad view before the activity is torn down.
        fbAdView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        boolean result;
        // The back key is always consumed and opens the stop-editing dialog instead of closing the
        // screen; other keys go to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            showStopEditingDialog();
            result = true;
        }else{
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);

        // Any exception while reading the two sizes is ignored, which keeps the defaults set in
        // onCreate.
        try{
            markerSize = savedInstanceState.getDouble(widthKey);
            autoThreshold = savedInstanceState.getDouble(thresholdKey);
        }catch(Exception e){
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        // The flag makes InitTask start only on the first resume of this instance, not on every
        // return to the foreground.
        if(!initialized){
            initialized = true;

            new InitTask(this).execute();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){


            // Stores the four key lists themselves; the bitmaps stay in their files, and a
            // restored instance reaches them through the keys.
            outState.putStringArrayList(undoKeyEraser, undoStack);
            outState.putStringArrayList(redoKeyEraser, redoStack);
            outState.putStringArrayList(undoKeyExtractor, extractorUndoStack);
            outState.putStringArrayList(redoKeyExtractor, extractorRedoStack);
            outState.putDouble(widthKey, markerSize);
            outState.putDouble(thresholdKey, autoThreshold);
            outState.putBoolean("KEY_OF_IS_BRIGHT", brightBackground);

            // Works out the active tool from the buttons' selected state, falling back to the
            // manual button when none matches.
            int selectedButtonId = manualButton.getId();
            if(extractorButton.isSelected()){
                selectedButtonId = extractorButton.getId();
            }else if(autoButton.isSelected()){
                selectedButtonId = autoButton.getId();
            }else if(repairButton.isSelected()){
                selectedButtonId = repairButton.getId();
            }else if(zoomButton.isSelected()){
                selectedButtonId = zoomButton.getId();
            }

            outState.putInt(selectedEraserKey, selectedButtonId);

            // This local variable, not the field of the same name, is what is saved; the keep
            // button is the fallback.
            int selectedExtractorButtonId = extractorKeepButton.getId();
            if(extractorRemoveButton.isSelected()){
                selectedExtractorButtonId = extractorRemoveButton.getId();
            }else if(extractorUnselectButton.isSelected()){
                selectedExtractorButtonId = extractorUnselectButton.getId();
            }else if(extractorZoomButton.isSelected()){
                selectedExtractorButtonId = extractorZoomButton.getId();
            }

            outState.putInt(selectedExtractorKey, selectedExtractorButtonId);
            super.onSaveInstanceState(outState);

    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event){
        boolean result = false;
        // Touches on any other view fall through and return false.
        if(v.getId() == R.id.eraserImageView){
            autoButtonPressed = false;

            // Zoom tools skip the multi-touch logic, because the view already handles every event
            // for them.
            if(!zoomButton.isSelected() && !extractorZoomButton.isSelected()){

                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    moveCount = 0;
                }else if(event.getAction() == MotionEvent.ACTION_MOVE){
                    ++moveCount;
                }

                // A second finger turns the gesture into zoom/pan; a stroke that barely moved before it is reverted.
                if(event.getPointerCount() > 1){
                    // When a second finger arrives, the single-finger stroke already drawn has to
                    // be settled before zooming.
                    if(!multiTouchActive){

                        multiTouchActive = true;

                        // Fewer than 5 moves counts as an accidental start of a pinch, so the
                        // stroke is wiped by redrawing the last snapshot. With 5 or more, the
                        // stroke is kept and saved as a new history entry. The auto tool draws
                        // nothing, so neither branch applies to it.
                        if(moveCount < 5){
                            if(extractorButton.isSelected()){
                                restoreExtractorState();
                            }else if(manualButton.isSelected()){
                                restoreEraserState();
                            }else if(repairButton.isSelected()){
                                restoreEraserState();
                            }
                        }else{
                            if(extractorButton.isSelected()){
                                saveExtractorState();
                            }else if(manualButton.isSelected()){
                                saveEraserState();
                            }else if(repairButton.isSelected()){
                                saveEraserState();
                            }
                        }
                    }

                    return imageView.handleZoomTouch(event);
                }

                // Once a pinch has started, events are swallowed until ACTION_UP. This keeps the
                // remaining finger from drawing after the other lifts, and the final UP goes to
                // the view so it can end the zoom.
                if(multiTouchActive){
                    if(event.getAction() == MotionEvent.ACTION_UP){
                        multiTouchActive = false;
                        result = imageView.handleZoomTouch(event);
                    }else{
                        result = true;
                    }

                    return result;
                }
            }

            // Goes into the eraser-tool branches when extractor mode is off, and also for the
            // extractor zoom sub-tool, which ends up in the zoom case at the bottom. All other
            // extractor sub-tools draw in the last branch.
            if(!extractorButton.isSelected() || extractorZoomButton.isSelected()){
                if(autoButton.isSelected()){
                    // The auto tool only moves the cursor while the finger is down or moving.
                    // Selection runs once, on lift, at the final cursor position, and actions
                    // other than DOWN, MOVE and UP return false.
                    if(event.getAction() != MotionEvent.ACTION_DOWN){
                        if(event.getAction() == MotionEvent.ACTION_MOVE){
                            double x = event.getX();
                            double y = event.getY();
                            imageView.moveCursor(x, y);

                            imageView.invalidate();
                            return true;
                        }else{
                            if(event.getAction() == MotionEvent.ACTION_UP){
                                double x = event.getX();
                                double y = event.getY();
                                imageView.moveCursor(x, y);

                                imageView.invalidate();
                                autoSelectAtCursor();
                                return true;
                            }

                            return result;
                        }
                    }else{
                        double x = event.getX();
                        double y = event.getY();
                        imageView.moveCursor(x, y);

                        imageView.invalidate();
                    }

                    return true;
                }else if(manualButton.isSelected()){
                    if(event.getAction() == MotionEvent.ACTION_DOWN){
                        // The cursor radius, doubled, sets the stroke width, so the erased area
                        // matches the cursor drawn on screen.
                        brushWidth = imageView.getCursorRadiusOnImage() * 2;
                        clearPaint.setStrokeWidth((float) brushWidth);
                        double x = event.getX();
                        double y = event.getY();
                        imageView.moveCursor(x, y);

                        double pointX = imageView.getCursorPointXOnImage();
                        double pointY = imageView.getCursorPointYOnImage();
                        lastPointX = pointX;
                        lastPointY = pointY;

                        // Erases a dot at the first touch point, so that a tap with no movement
                        // still removes pixels.
                        eraserCanvas.drawCircle((float) pointX, (float) pointY, (float) brushWidth / 2, clearPaint);

                        imageView.invalidate();
                        return true;
                    }else{
                        if(event.getAction() == MotionEvent.ACTION_MOVE){
                            double x = event.getX();
                            double y = event.getY();
                            imageView.moveCursor(x, y);

                            double pointX = imageView.getCursorPointXOnImage();
                            double pointY = imageView.getCursorPointYOnImage();

                            // Each move erases the segment from the previous point, so fast drags
                            // leave no gaps between events.
                            eraserCanvas.drawLine((float) lastPointX, (float) lastPointY, (float) pointX, (float) pointY, clearPaint);
                            imageView.invalidate();

                            lastPointX = pointX;
                            lastPointY = pointY;

                            return true;
                        }
                        if(event.getAction() == MotionEvent.ACTION_UP){
                            // Lifting the finger records the whole stroke as a single undo step.
                            saveEraserState();
                            return true;
                        }
                    }

                }else if(repairButton.isSelected()){
                    if(event.getAction() == MotionEvent.ACTION_DOWN){
                        brushWidth = imageView.getCursorRadiusOnImage() * 2;
                        repairPaint.setStrokeWidth((float) brushWidth);
                        double x = event.getX();
                        double y = event.getY();
                        imageView.moveCursor(x, y);

                        double pointX = imageView.getCursorPointXOnImage();
                        double pointY = imageView.getCursorPointYOnImage();
                        lastPointX = pointX;
                        lastPointY = pointY;

                        // Bounds the segment, widened by half the brush on each side and clamped
                        // to the image. On ACTION_DOWN, both ends are the same point, so the box
                        // is a square around it. For example, a point at (30,20) with a width of 8
                        // gives (26,16)-(34,24).
                        dirtyRect.set(
                                (int) Math.max(0, Math.min(pointX, lastPointX) - brushWidth / 2),
                                (int) Math.max(0, Math.min(pointY, lastPointY) - brushWidth / 2),
                                (int) Math.min(imageWidth, Math.max(pointX, lastPointX) + brushWidth / 2),
                                (int) Math.min(imageHeight, Math.max(pointY, lastPointY) + brushWidth / 2));

                        // Composites the repair inside the dirty rectangle. First, the alpha mask
                        // of workBitmap marks what is still visible. The brush adds its own area
                        // to that mask, and base pixels are then kept only inside the mask. The
                        // patch finally replaces that rectangle through eraserCanvas, so visible
                        // pixels keep their base values and pixels under the brush come back.
                        overlayCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
                        overlayCanvas.drawBitmap(workBitmap, dirtyRect, dirtyRect, maskPaint);
                        overlayCanvas.drawCircle((float) pointX, (float) pointY, (float) brushWidth / 2, repairPaint);
                        overlayCanvas.drawBitmap(baseBitmap, dirtyRect, dirtyRect, srcInPaint);
                        eraserCanvas.drawBitmap(overlayBitmap, dirtyRect, dirtyRect, srcPaint);

                        imageView.invalidate();
                        return true;
                    }else{
                        if(event.getAction() == MotionEvent.ACTION_MOVE){
                            double x = event.getX();
                            double y = event.getY();
                            imageView.moveCursor(x, y);

                            double pointX = imageView.getCursorPointXOnImage();
                            double pointY = imageView.getCursorPointYOnImage();

                            // For example, with the last point at (10,10), the new point at
                            // (30,20) and a width of 8, the rectangle is (6,6)-(34,24). This box
                            // covers the whole segment and its round caps.
                            dirtyRect.set(
                                    (int) Math.max(0, Math.min(pointX, lastPointX) - brushWidth / 2),
                                    (int) Math.max(0, Math.min(pointY, lastPointY) - brushWidth / 2),
                                    (int) Math.min(imageWidth, Math.max(pointX, lastPointX) + brushWidth / 2),
                                    (int) Math.min(imageHeight, Math.max(pointY, lastPointY) + brushWidth / 2));
                            overlayCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
                            overlayCanvas.drawBitmap(workBitmap, dirtyRect, dirtyRect, maskPaint);
                            // The segment is added to the mask exactly as the dot was on
                            // ACTION_DOWN, and the same four steps follow.
                            overlayCanvas.drawLine((float) lastPointX, (float) lastPointY, (float) pointX, (float) pointY, repairPaint);
                            overlayCanvas.drawBitmap(baseBitmap, dirtyRect, dirtyRect, srcInPaint);
                            eraserCanvas.drawBitmap(overlayBitmap, dirtyRect, dirtyRect, srcPaint);
                            imageView.invalidate();

                            lastPointX = pointX;
                            lastPointY = pointY;

                            return true;
                        }

                        if(event.getAction() == MotionEvent.ACTION_UP){
                            saveEraserState();
                            return true;
                        }
                    }
                }else{
                    // The extractor zoom sub-tool also arrives here, since the branch condition
                    // above lets it through.
                    if(zoomButton.isSelected() || extractorZoomButton.isSelected()){
                        return imageView.handleZoomTouch(event);
                    }
                }
            }else if(event.getAction() != MotionEvent.ACTION_DOWN){
                if(event.getAction() == MotionEvent.ACTION_MOVE){
                    double x = event.getX();
                    double y = event.getY();
                    imageView.moveCursor(x, y);

                    double pointX = imageView.getCursorPointXOnImage();
                    double pointY = imageView.getCursorPointYOnImage();

                    // Draws with eraserPaint, so the color and blend mode of the current sub-tool
                    // apply: blue or red marks for keep and remove, cleared marks for unselect.
                    extractorCanvas.drawLine((float) lastPointX, (float) lastPointY, (float) pointX, (float) pointY, eraserPaint);
                    imageView.invalidate();

                    lastPointX = pointX;
                    lastPointY = pointY;

                    return true;
                }

                // A finished extractor stroke becomes a history entry and the history is saved at
                // once. No save happens on ACTION_CANCEL.
                if(event.getAction() == MotionEvent.ACTION_UP){
                    saveExtractorState();
                    persistExtractorHistory();
                    return true;
                }
            }else{
                // ACTION_DOWN in extractor drawing mode sets the stroke width from the cursor and
                // marks a dot, so a tap alone leaves a mark.
                brushWidth = imageView.getCursorRadiusOnImage() * 2;
                eraserPaint.setStrokeWidth((float) brushWidth);
                double x = event.getX();
                double y = event.getY();
                imageView.moveCursor(x, y);

                double pointX = imageView.getCursorPointXOnImage();
                double pointY = imageView.getCursorPointYOnImage();
                lastPointX = pointX;
                lastPointY = pointY;

                extractorCanvas.drawCircle((float) pointX, (float) pointY, (float) brushWidth / 2, eraserPaint);

                imageView.invalidate();

                return true;
            }
        }
        return result;
    }

}
