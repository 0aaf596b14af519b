/*
 * Shows the image at the URI passed as SEND_IMAGE_URI, adds one to the saved count in default
 * preferences, and asks for a rating only when the SEND_AKE_RATING extra is true. Either button
 * ends the screen, and the result code it sets depends only on which view was clicked.
 */
package jp.co.lanrano.android.app.quick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.blurry.thxhev.image.R;

/**
 * Save screen: shows the saved image and counts the save. RESULT_OK sends AEdit to the top
 * screen, RESULT_CANCELED goes on editing.
 */
public class ASave extends Activity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asave);
        ((ImageView)findViewById(R.id.save_image)).setImageURI(Uri.parse(getIntent().getStringExtra("SEND_IMAGE_URI")));
        findViewById(R.id.save_back).setOnClickListener(this);
        findViewById(R.id.save_top).setOnClickListener(this);
        // AEdit rereads the count when this screen returns.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing count reads as 0, so the first save stores 1.
        prefs.edit().putInt(getString(R.string.set_saved_count), prefs.getInt(getString(R.string.set_saved_count), 0) + 1).apply();
        // The extra defaults to false, so an intent without it never asks.
        if (getIntent().getBooleanExtra("SEND_AKE_RATING", false)) askRating();
    }
    @Override
    public void onClick(View v) {
        // Any clicked view other than save_top, which here means save_back, gives RESULT_CANCELED.
        setResult(v.getId() == R.id.save_top ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
    /**
     * "Yes" opens the store page and stops the asking. "No" only closes the question.
     */
    private void askRating() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setMessage(getString(R.string.ask_rating));
        ad.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ASave.this);
                prefs.edit().putBoolean(getString(R.string.set_ask_ratings), false).apply();
                // Builds a market: URI from this app's own package name, so it opens the app's
                // store listing.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            }
        });
        ad.setNegativeButton(getString(R.string.no), null);
        ad.show();
    }
}
