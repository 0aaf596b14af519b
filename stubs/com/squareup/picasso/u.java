// Stand-in for the ad set-up entry that the editing screen calls once in onCreate: it sets up nothing.
package com.squareup.picasso;

import android.content.Context;

public class u {
    private static final u instance = new u();
    public static u a() {
        return instance;
    }
    public void a(Context context, String placementId) {
    }
}
