/*
 * Shows a one-button dialog in the app's alert style, whose message describes the tools.
 */
package com.app.photo.eraser;

import android.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.eraserapp.photo.master.R;

/** Tells what each tool does. */
class HelpButtonListener implements View.OnClickListener{
    private final EraserActivity activity;

    HelpButtonListener(EraserActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v){
        // A null listener on OK leaves only the default behaviour, so the dialog just dismisses
        // itself.
        new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppAlertDialog)).setTitle(R.string.help).setMessage(R.string.help_message).setPositiveButton(android.R.string.ok, null).show();
    }
}
