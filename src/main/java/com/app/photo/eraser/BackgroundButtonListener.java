package com.app.photo.eraser;

import android.view.View;

/** Flips the frame behind the photo between bright and dark. */
class BackgroundButtonListener implements View.OnClickListener{
    private final EraserActivity activity;

    BackgroundButtonListener(EraserActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v){
        // Flipped before updateBackground so the redraw uses the new value.
        activity.brightBackground = !activity.brightBackground;
        activity.updateBackground();
    }
}
