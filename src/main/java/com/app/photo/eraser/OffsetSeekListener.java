package com.app.photo.eraser;

import android.widget.SeekBar;

/** The cursor offset bar: how far, in dip, the cursor stands above the finger. */
class OffsetSeekListener implements SeekBar.OnSeekBarChangeListener{
    private final EraserActivity activity;

    OffsetSeekListener(EraserActivity activity){
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
        // Progress is taken as dip; the view multiplies by density, so 60 at density 2 lifts the
        // cursor 120 px.
        activity.imageView.setCursorOffsetDip(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar){
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar){
    }
}
