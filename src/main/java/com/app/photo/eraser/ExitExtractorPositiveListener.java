package com.app.photo.eraser;

import android.content.DialogInterface;
import android.view.View;

/** Leaves the extractor, keeping the extraction, and selects the tool that was pressed. */
class ExitExtractorPositiveListener implements DialogInterface.OnClickListener{
    private final EraserActivity activity;
    private final View view;

    ExitExtractorPositiveListener(EraserActivity activity, View view){
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which){
        // The extractor is left first; the pressed button's id then becomes the eraser tool, with
        // the extractor's choice passed unchanged.
        activity.exitExtractorMode();
        activity.selectTool(view.getId(), activity.selectedExtractorButtonId);
    }
}
