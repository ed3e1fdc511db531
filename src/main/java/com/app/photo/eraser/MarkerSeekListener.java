package com.app.photo.eraser;

import android.widget.SeekBar;

/** The size bar: the auto threshold while Auto is selected, else the marker size and the brush radius. */
class MarkerSeekListener implements SeekBar.OnSeekBarChangeListener{
    private final EraserActivity activity;

    MarkerSeekListener(EraserActivity activity){
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
        // One bar serves two values; the selected tool decides which, so Auto's threshold leaves
        // the marker size untouched.
        if(activity.autoButton.isSelected()){
            activity.autoThreshold = progress;
        }else{
            activity.markerSize = progress;
            // Progress is taken as dip, the cursor's on-screen radius.
            activity.imageView.setCursorRadiusDip(progress);
        }
        // Refreshes the label for either value.
        activity.updateSeekBarValue();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar){
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar){
    }
}
