package com.app.photo.eraser;

import android.app.Activity;

/** The activities' common superclass. */
public class BaseActivity extends Activity{
}
