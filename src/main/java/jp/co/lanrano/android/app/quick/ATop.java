package jp.co.lanrano.android.app.quick;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.blurry.thxhev.image.R;

/**
 * Top screen: picks an image and hands it to the editing screen through preferences.
 */
public class ATop extends Activity implements View.OnClickListener {
    private final int requestPickContent = 112;

    /**
     * Stores the display width in pixels, which AEdit.sizeViews reads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_atop);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putInt(getString(R.string.set_disp_width), getResources().getDisplayMetrics().widthPixels).apply();
        findViewById(R.id.top_pick).setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, requestPickContent);
    }
    /**
     * A picked image is stored under set_img_uri, which AEdit.onCreate reads. A cancelled pick
     * stays here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == requestPickContent && resultCode == RESULT_OK && data != null && data.getData() != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().putString(getString(R.string.set_img_uri), data.getData().toString()).apply();
            startActivity(new Intent(this, AEdit.class));
            finish();
        }
    }
}
