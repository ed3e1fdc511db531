package com.app.photo.eraser;

/** Closes the dialog; the extractor stays. */
class ExitExtractorNegativeListener extends StopEditingNegativeListener{
    ExitExtractorNegativeListener(EraserActivity activity){
        // The same dismiss-only behaviour as the stop-editing dialog's Cancel.
        super(activity);
    }
}
