package com.app.photo.eraser;

import android.view.View;

/** Decodes a state that has left the cache, then takes the extractor's redo step again with it cached. */
class LoadExtractorRedoTask extends LoadEraserUndoTask{
    LoadExtractorRedoTask(EraserActivity activity, String key){
        super(activity, key);
    }

    @Override
    View button(){
        return activity.extractorRedoButton;
    }
}
