// Stand-in for the Facebook Audience Network SDK's AdView (an ad service, not rebuilt here): no network and no
// ad; loadAd() only reserves the banner's height, and destroy() gives it back.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View{
    private final AdSize size;

    public AdView(Context context, String placementId, AdSize size){
        super(context);
        this.size = size;
    }

    public void loadAd(){
        setMinimumHeight((int) (size.heightDip * getResources().getDisplayMetrics().density));
    }

    public void destroy(){
        setMinimumHeight(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }
}
