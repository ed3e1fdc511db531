package com.app.photo.eraser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EraserActivityTest{
    ActivityController<EraserActivity> controller;
    EraserActivity activity;

    @Before
    public void open(){
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 40, 40));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        BitmapFiles.write(photo, file);
        controller = Robolectric.buildActivity(EraserActivity.class, new Intent(Intent.ACTION_EDIT, Uri.fromFile(file))).setup();
        activity = controller.get();
        idle();
    }

    void idle(){
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensOnThePhotoAndSavesTheFirstState(){
        assertEquals(Color.rgb(200, 40, 40), activity.workBitmap.getPixel(20, 20));
        assertEquals(1, activity.undoStack.size());
        assertTrue(BitmapFiles.fileFor(activity, (String) activity.undoStack.get(0)).exists());
        assertTrue(activity.manualButton.isSelected());
        assertEquals(15, activity.seekBar.getProgress());
    }
}
