package com.app.photo.eraser;

import android.view.View;

/** Decodes a state that has left the cache, then takes the redo step again with it cached. */
class LoadEraserRedoTask extends LoadEraserUndoTask{
    LoadEraserRedoTask(EraserActivity activity, String key){
        super(activity, key);
    }

    @Override
    View button(){
        return activity.redoButton;
    }
}
