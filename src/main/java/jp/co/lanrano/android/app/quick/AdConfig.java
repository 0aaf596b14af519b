package jp.co.lanrano.android.app.quick;

import android.content.Context;
import android.preference.PreferenceManager;

import com.blurry.thxhev.image.R;

/**
 * The saved ad choice: 10 personalised ads, -10 no ads, anything else non-personalised.
 */
public class AdConfig {
    /**
     * 0 while no choice is saved, so ads stay on and non-personalised.
     */
    public static int getAdMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.set_ad_mode), 0);
    }
}
