/*
 * Maps each history key to a PNG in the cache dir and reads and writes those files. Keys are
 * random UUID strings, so each new state gets its own file name.
 */
package com.app.photo.eraser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;

/** The history states' files: one PNG per key in the app's cache dir. */
final class BitmapFiles{
    private BitmapFiles(){
    }

    static String newKey(){
        return UUID.randomUUID().toString();
    }

    static File fileFor(Context context, String key){
        return new File(context.getCacheDir(), key + ".png");
    }

    /** Decoding options that give a mutable ARGB_8888 bitmap. */
    static BitmapFactory.Options mutableArgb(){
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Without inMutable, decodeFile returns an immutable bitmap whose pixels could not be set
        // or drawn on.
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return options;
    }

    static Bitmap decode(File file){
        return BitmapFactory.decodeFile(file.getPath(), mutableArgb());
    }

    static void write(Bitmap bitmap, File file){
        try(FileOutputStream out = new FileOutputStream(file)){
            // PNG keeps the alpha channel, so erased pixels stay transparent; the quality 100 has
            // no effect on this lossless format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }catch(IOException e){
            // Callers run in AsyncTask bodies and listeners, which cannot throw IOException, so
            // the failure surfaces unchecked.
            throw new UncheckedIOException(e);
        }
    }
}
