package com.app.photo.eraser;

import android.graphics.Bitmap;
import android.util.LruCache;

/** The history states' bitmaps by key, sized in bytes. */
class BitmapLruCache extends LruCache<String, Bitmap>{
    BitmapLruCache(EraserActivity activity, int maxBytes){
        super(maxBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap){
        // Counted in bytes, so maxBytes caps memory, not entries: a 40 x 40 ARGB_8888 bitmap
        // counts 6400.
        return bitmap.getByteCount();
    }
}
