// Stand-in for the Google Mobile Ads (AdMob) banner view: an empty View, inflated from XML, that shows
// and fetches nothing and takes no room.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }
    public void loadAd(AdRequest request) {
    }
}
