/*
 * Dismisses the dialog and changes nothing else; the extractor's exit dialog reuses this
 * behaviour.
 */
package com.app.photo.eraser;

import android.content.DialogInterface;

/** Closes the dialog; editing goes on. */
class StopEditingNegativeListener implements DialogInterface.OnClickListener{
    StopEditingNegativeListener(EraserActivity activity){
    }

    @Override
    public void onClick(DialogInterface dialog, int which){
        dialog.dismiss();
    }
}
