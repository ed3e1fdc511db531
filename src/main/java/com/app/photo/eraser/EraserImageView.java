/*
 * Draws the work bitmap under a translate-then-scale mapping, together with a cursor circle. The
 * original is drawn faded underneath while restoring, and the marker bitmap is drawn on top in
 * modes 5 and up. The activity passes it touches: moveCursor places the cursor, the getters map
 * the cursor into image pixels, and handleZoomTouch changes the mapping. fit resets the mapping
 * whenever the bitmaps or the view size change, so that the image is shown whole and centred.
 */
package com.app.photo.eraser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the work bitmap fitted and centred; zoom and pan change the mapping
 * view = translate + image * scale. Modes: 1 auto, 2 manual, 3 repair, 4 zoom, 5 keep, 6 remove,
 * 7 unselect, 8 extractor zoom.
 */
public class EraserImageView extends View{
    private final float density = getResources().getDisplayMetrics().density;
    private final Paint originalPaint = new Paint();
    private final Paint markerPaint = new Paint();
    private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Bitmap originalBitmap;
    private Bitmap workBitmap;
    private Bitmap markerBitmap;
    private int mode;
    private boolean restoring;

    float scale = 1;
    float translateX;
    float translateY;
    private double cursorX;
    private double cursorY;
    private double cursorRadiusDip;
    private int cursorOffsetDip;

    private int lastPointerCount;
    private float lastX;
    private float lastY;
    private float lastDistance;

    public EraserImageView(Context context, AttributeSet attrs){
        super(context, attrs);
        // An alpha of 80 out of 255 shows the original only faintly under the work bitmap.
        originalPaint.setAlpha(80);
        // A half-transparent marker layer lets the photo show through the marks.
        markerPaint.setAlpha(128);
        cursorPaint.setStyle(Paint.Style.STROKE);
        // The stroke width is given in dip, so it keeps the same screen size on every density.
        cursorPaint.setStrokeWidth(2 * density);
        cursorPaint.setColor(Color.MAGENTA);
    }

    /** The bitmap that the eraser draws on and the extractor's marker bitmap, both of the photo's size. */
    void setBitmaps(Bitmap work, Bitmap markers){
        workBitmap = work;
        markerBitmap = markers;
        fit();
    }

    public void setOriginalBitmap(Bitmap bitmap){
        originalBitmap = bitmap;
        invalidate();
    }

    public void setMode(int mode){
        this.mode = mode;
    }

    public void setRestoring(boolean restoring){
        this.restoring = restoring;
    }

    void setCursorRadiusDip(double radius){
        cursorRadiusDip = radius;
        invalidate();
    }

    public void setCursorOffsetDip(int offset){
        cursorOffsetDip = offset;
    }

    /** Takes the finger in view pixels; the cursor stands the cursor offset above it. */
    public void moveCursor(double x, double y){
        cursorX = x;
        // The offset is in dip: at density 2, an offset of 30 puts the cursor 60 view pixels above
        // the finger.
        cursorY = y - cursorOffsetDip * density;
    }

    public double getCursorPointXOnImage(){
        // Inverts view = translate + image * scale: with translate 40 and scale 2, view x 100 is
        // image x 30.
        return (cursorX - translateX) / scale;
    }

    public double getCursorPointYOnImage(){
        return (cursorY - translateY) / scale;
    }

    public double getCursorRadiusOnImage(){
        // The radius is kept in dip, so its screen size stays fixed while zooming in makes it
        // cover fewer image pixels.
        return cursorRadiusDip * density / scale;
    }

    /** The part of the image in view, in image pixels and clamped to the image; null without an image. */
    public Rect getVisibleRectOnImage(){
        if(workBitmap == null){
            return null;
        }
        // floor and ceil widen the rect to whole pixels that are only partly visible. The clamps
        // keep it inside the image when the image is panned past an edge or is smaller than the
        // view.
        return new Rect(
                (int) Math.max(0, Math.floor(-translateX / scale)),
                (int) Math.max(0, Math.floor(-translateY / scale)),
                (int) Math.min(workBitmap.getWidth(), Math.ceil((getWidth() - translateX) / scale)),
                (int) Math.min(workBitmap.getHeight(), Math.ceil((getHeight() - translateY) / scale)));
    }

    /** One finger pans; two fingers zoom about their midpoint. */
    public boolean handleZoomTouch(MotionEvent event){
        int count = event.getPointerCount();
        float x = 0;
        float y = 0;
        for(int i = 0; i < count; i++){
            x += event.getX(i) / count;
            y += event.getY(i) / count;
        }
        // With a single finger the distance stays 0, which the factor check below reads as no
        // pinch.
        float distance = count > 1 ? (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1)) : 0;

        // A new finger count starts the gesture again from the current mapping.
        if(event.getActionMasked() == MotionEvent.ACTION_MOVE && count == lastPointerCount){
            float factor = count > 1 && lastDistance > 0 ? distance / lastDistance : 1;
            // Keeps the image point that was under the old midpoint under the new one. With
            // translate 0, scale 1, lastX 100, x 100 and factor 2, translateX becomes -100, and
            // view x 100 then maps to image (100 + 100) / 2 = 100.
            translateX = x - (lastX - translateX) * factor;
            translateY = y - (lastY - translateY) * factor;
            scale *= factor;
            invalidate();
        }
        // These are also stored on down, up and pointer events, so the first move after any of
        // them has a baseline to compare with.
        lastPointerCount = count;
        lastX = x;
        lastY = y;
        lastDistance = distance;
        return true;
    }

    private void fit(){
        // Before layout the view has size 0, so fit waits until onSizeChanged calls it again.
        if(workBitmap != null && getWidth() > 0 && getHeight() > 0){
            // The smaller ratio fits both sides: a 40 x 40 image in a 400 x 800 view gets scale 10
            // and translateY (800 - 400) / 2 = 200.
            scale = Math.min((float) getWidth() / workBitmap.getWidth(), (float) getHeight() / workBitmap.getHeight());
            translateX = (getWidth() - workBitmap.getWidth() * scale) / 2;
            translateY = (getHeight() - workBitmap.getHeight() * scale) / 2;
            // The cursor starts at the view's centre, which lies over the centred image.
            cursorX = getWidth() / 2.0;
            cursorY = getHeight() / 2.0;
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        fit();
    }

    @Override
    protected void onDraw(Canvas canvas){
        if(workBitmap == null){
            return;
        }
        canvas.save();
        canvas.translate(translateX, translateY);
        canvas.scale(scale, scale);
        // The faded original is drawn under the work bitmap, so it shows wherever pixels have been
        // erased to transparent.
        if(restoring && originalBitmap != null){
            canvas.drawBitmap(originalBitmap, 0, 0, originalPaint);
        }
        canvas.drawBitmap(workBitmap, 0, 0, null);
        // Per the class comment, modes 5 to 8 are the extractor's, so markers are drawn only
        // there.
        if(mode >= 5){
            canvas.drawBitmap(markerBitmap, 0, 0, markerPaint);
        }
        // The cursor is drawn after restore, in view pixels, so neither its stroke nor its radius
        // scales with zoom.
        canvas.restore();
        // Modes 4 and 8 are the two zoom modes, which do without a cursor.
        if(mode != 4 && mode != 8){
            canvas.drawCircle((float) cursorX, (float) cursorY, (float) (cursorRadiusDip * density), cursorPaint);
        }
    }
}
