// Stand-in for the Facebook Audience Network banner view: an empty View that shows and fetches nothing.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }
    public void loadAd() {
    }
}
