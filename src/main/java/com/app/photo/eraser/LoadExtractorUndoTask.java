package com.app.photo.eraser;

import android.view.View;

/** Decodes a state that has left the cache, then takes the extractor's undo step again with it cached. */
class LoadExtractorUndoTask extends LoadEraserUndoTask{
    LoadExtractorUndoTask(EraserActivity activity, String key){
        super(activity, key);
    }

    @Override
    View button(){
        return activity.extractorUndoButton;
    }
}
