package com.app.photo.eraser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;

/** Writes the edited image as a PNG into the app's files and returns its Uri to the caller. */
class DoneButtonListener implements View.OnClickListener{
    private final EraserActivity activity;

    DoneButtonListener(EraserActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v){
        // A fixed name, so each Done overwrites the previous result file.
        File file = new File(activity.getFilesDir(), "erased.png");
        // Written on the main thread before finish, so the file is complete when the caller reads
        // it.
        BitmapFiles.write(activity.workBitmap, file);
        activity.setResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        activity.finish();
    }
}
