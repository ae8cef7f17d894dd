/*
 * Checks ad consent when the screen opens and opens Settings from the options menu. The publisher
 * id is read from the "DB" preferences, falling back to a string resource, so a stored id
 * overrides the built-in one. With a non-empty id, the consent status is updated for that id. The
 * consent dialog is shown only when the request location is in the EEA or unknown and the status
 * is still UNKNOWN.
 */
package com.dorvevex.free.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.dorvevex.free.R;
import com.dorvevex.free.util.ConsentDialog;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

public class Main extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty id, whether stored or taken from the resource, skips the whole consent check.
        String AdMobPublisherId = getSharedPreferences("DB", MODE_PRIVATE).getString("AdMobPublisherId", getString(R.string.admob_publisherid));
        if (!AdMobPublisherId.equals("")) {
            final ConsentInformation consentInformation = ConsentInformation.getInstance(Main.this);
            consentInformation.requestConsentInfoUpdate(new String[]{AdMobPublisherId}, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    // A status already set to PERSONALIZED or NON_PERSONALIZED, or a location
                    // outside the EEA, leaves the screen without a dialog.
                    if (consentInformation.isRequestLocationInEeaOrUnknown() && consentStatus == ConsentStatus.UNKNOWN) {
                        ConsentDialog.show(Main.this, consentInformation.getAdProviders(), consentInformation, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                // ConsentDialog has already stored the choice before calling this,
                                // so nothing more happens here; returning false just reports the
                                // message as unhandled.
                                return false;
                            }
                        });
                    }
                }

                // A failed update is ignored, so the screen simply shows no consent prompt.
                @Override
                public void onFailedToUpdateConsentInfo(String s) {}
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true is what makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.Settings) {
            startActivity(new Intent(Main.this, Settings.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
