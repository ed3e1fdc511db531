package com.app.photo.eraser;

import android.view.View;

/** The title's back button asks before the screen closes. */
class BackButtonListener implements View.OnClickListener{
    private final EraserActivity activity;

    BackButtonListener(EraserActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v){
        // Does not finish here; only the dialog's answer can close the screen.
        activity.showStopEditingDialog();
    }
}
