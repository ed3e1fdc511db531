// Stand-in for the AppLovin SDK's ad manager (an ad service, not rebuilt here): no network, and no ad is shown.
package com.applovin;

import android.app.Activity;

public final class N{
    private static final N INSTANCE = new N();

    private N(){
    }

    public static N a(){
        return INSTANCE;
    }

    public void b(Activity activity){
        if(!e.started){
            throw new IllegalStateException("e.d(Activity) starts the SDK first");
        }
    }
}
