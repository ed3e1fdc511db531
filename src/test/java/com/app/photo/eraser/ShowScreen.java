package com.app.photo.eraser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * The start command (see README): opens the screen on the photo that -Dphoto names, lets it load and writes
 * what the screen shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowScreen{
    @Test
    public void show() throws Exception{
        // Without -Dphoto the property is null and new File(null) throws NullPointerException, so
        // the run stops here.
        Uri photo = Uri.fromFile(new File(System.getProperty("photo")).getAbsoluteFile());
        // setup() takes the activity through resume and makes it visible, so the decor view is
        // laid out and has a size to draw.
        EraserActivity activity = Robolectric.buildActivity(EraserActivity.class, new Intent(Intent.ACTION_EDIT, photo)).setup().get();
        // The tasks run on background threads; the main looper takes their results.
        for(int i = 0; i < 600 && !activity.doneButton.isClickable(); i++){
            // The wait is at most 600 × 50 ms = 30 s, and after that the screen is drawn anyway.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This gives results posted after the button turned clickable a last chance to reach the
        // screen.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // Under w360dp-h640dp-xhdpi (density 2.0) this is 720 × 1280 px.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File out = new File("target/screen.png").getAbsoluteFile();
        BitmapFiles.write(bitmap, out);
        System.out.println("Screen written to " + out);
    }
}
