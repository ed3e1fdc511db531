// Stand-in for the AppLovin SDK's start-up call (an ad service, not rebuilt here): no network; it only notes
// that the SDK was started.
package com.applovin;

import android.app.Activity;

public final class e{
    static boolean started;

    private e(){
    }

    public static void d(Activity activity){
        started = true;
    }
}
