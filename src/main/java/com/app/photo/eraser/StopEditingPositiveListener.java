/*
 * Finishes the activity from the dialog's positive button; unlike done, it writes no image file.
 */
package com.app.photo.eraser;

import android.content.DialogInterface;

/** Stop editing: closes the screen. */
class StopEditingPositiveListener implements DialogInterface.OnClickListener{
    private final EraserActivity activity;

    StopEditingPositiveListener(EraserActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which){
        activity.finish();
    }
}
