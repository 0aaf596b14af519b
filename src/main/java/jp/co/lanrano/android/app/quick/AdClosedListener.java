/*
 * Ad listener that, when an ad closes, asks AEdit to load again and opens the save screen without
 * a rating prompt.
 */
package jp.co.lanrano.android.app.quick;

import com.google.android.gms.ads.AdListener;

class AdClosedListener extends AdListener {
        final AEdit edit;
        AdClosedListener(AEdit iedit) {
            edit = iedit;
        }
        @Override public void onAdClosed() {
            edit.loadAdRequest();
            edit.startSaveActivity(false);
        }
	
}
