/*
 * Builds a settings screen whose controls all read and write the private "DB" preferences file.
 * Two check boxes mirror stored booleans and save each change at once. The clear-data button and
 * the ad personalization box are wired only when a publisher id is known, and the consent
 * library's answer then decides whether they are shown. Clearing data asks the server first; on
 * "ok" it wipes local preferences except the push token, resets consent to unknown and restarts
 * the app at SleepMode in a fresh task. One editor field is shared by the main-thread listeners
 * and the clear-data worker thread.
 */
package com.dorvevex.free.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.dorvevex.free.R;
import com.dorvevex.free.util.AppUtils;
import com.dorvevex.free.util.ConsentDialog;
import com.dorvevex.free.util.HttpRequest;
import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.util.HashMap;
import java.util.List;

public class Settings extends AppCompatActivity {

    private Button clearDataButton;
    private CheckBox personalizeAdsCheckBox;
    private CheckBox playerFixedCheckBox;
    private CheckBox useExternalStorageCheckBox;
    /**
     * Kept as a field so the clear-data thread can reset consent. It stays null when no publisher
     * id is found, which is why that thread checks it before use.
     */
    private ConsentInformation consentInformation;

    /**
     * Identity values read once in onCreate and sent with the clear-data request. deviceNo is 0
     * and the strings are empty when nothing was stored yet.
     */
    private long deviceNo;
    private String deviceHash, fcmToken;

    /**
     * Created once in onCreate from the "DB" file. Every write on this screen goes through this
     * one editor, so changes one listener has put but not yet saved are written along with the
     * next commit or apply from any other.
     */
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences preferences = getSharedPreferences("DB",MODE_PRIVATE);
        editor = preferences.edit();
        setContentView(R.layout.activity_settings);
        AppUtils.setStatusBarTranslucent(true, getWindow());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        deviceNo = preferences.getLong("DeviceNo", 0);
        deviceHash = preferences.getString("DeviceHash", "");
        fcmToken = preferences.getString("fcmToken", "");
        // A stored id takes priority and the string resource is only the default. An empty result
        // skips the whole block below, so neither the clear-data button nor the personalization
        // box gets a listener, and both keep the visibility the layout gives them.
        String AdMobPublisherId = preferences.getString("AdMobPublisherId",getString(R.string.admob_publisherid));
        if (!AdMobPublisherId.equals("")){
            // The consent library takes an array of publisher ids; here it holds the single id.
            final String[] pubIds = {AdMobPublisherId};
            clearDataButton = findViewById(R.id.ClearUserData);
            clearDataButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The server call blocks, so it runs off the main thread after the
                            // confirm dialog has closed.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    HashMap<String, String> params = new HashMap<>();
                                    params.put("DeviceNo",String.valueOf(deviceNo));
                                    params.put("DeviceHash",deviceHash);
                                    params.put("FcmToken",fcmToken);
                                    // Sends the device identity so the server can drop its data. A
                                    // reply of "error" triggers exactly one retry, and any other
                                    // reply is used as it is.
                                    String response = new HttpRequest().post(getString(R.string.app_server_ssl) + getString(R.string.app_version) + "/cleardata.php", params, null, null);
                                    if (response.equals("error")){
                                        response = new HttpRequest().post(getString(R.string.app_server_ssl) + getString(R.string.app_version) + "/cleardata.php", params, null, null);
                                    }
                                    // Local data is removed only after the server answers "ok".
                                    // Any other reply, including a second "error", leaves
                                    // preferences untouched and shows the user nothing.
                                    if (response.equals("ok")){
                                        // clear() wipes every key in "DB", including the push
                                        // token, so the token read in onCreate is written back
                                        // with a second commit. commit is used rather than apply
                                        // so each step's success can gate the next.
                                        if (editor.clear().commit()){
                                            editor.putString("fcmToken",fcmToken);
                                            if (editor.commit()){
                                                // Without a publisher id this field was never set,
                                                // so there is no consent status to reset.
                                                if(consentInformation != null){
                                                    consentInformation.setConsentStatus(ConsentStatus.UNKNOWN);
                                                }
                                                Intent intent = new Intent(Settings.this, SleepMode.class);
                                                // NEW_TASK with CLEAR_TASK removes this screen and
                                                // everything under it, so the app restarts from
                                                // SleepMode on the wiped preferences.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(intent);
                                            }
                                        }
                                    }
                                }
                            }).start();
                        }
                    };
                    AppUtils.showConfirmDialog(Settings.this, getString(R.string.app_name), getString(R.string.settings_ClearUserData_Message), getString(android.R.string.yes), onClickListener, getString(android.R.string.no), null);
                }
            });

            personalizeAdsCheckBox = findViewById(R.id.PersonalizeAds);
            consentInformation = ConsentInformation.getInstance(Settings.this);
            consentInformation.requestConsentInfoUpdate(pubIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    // Both controls are shown only when the library places the request in the EEA
                    // or cannot tell, and a consent choice already exists; otherwise both are
                    // hidden. Because UNKNOWN is excluded here, the switch only ever sees the two
                    // stored choices.
                    if (consentInformation.isRequestLocationInEeaOrUnknown() && consentStatus != ConsentStatus.UNKNOWN){
                        switch (consentStatus){
                            case PERSONALIZED:
                                personalizeAdsCheckBox.setChecked(true);
                                break;
                            case NON_PERSONALIZED:
                                personalizeAdsCheckBox.setChecked(false);
                                break;
                        }
                        clearDataButton.setVisibility(View.VISIBLE);
                        personalizeAdsCheckBox.setVisibility(View.VISIBLE);

                        // A click toggles the box before this listener runs. When ConsentDialog
                        // calls back, the handler sets the box again from the stored status, so it
                        // shows the saved consent rather than the tap.
                        personalizeAdsCheckBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The provider list comes from getInstance here, while the dialog
                                // and its callback read the field set in onCreate.
                                ConsentInformation consentInformation = ConsentInformation.getInstance(Settings.this);
                                List<AdProvider> providers = consentInformation.getAdProviders();
                                ConsentDialog.show(Settings.this, providers, Settings.this.consentInformation, new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message msg) {
                                        switch (Settings.this.consentInformation.getConsentStatus()){
                                            case PERSONALIZED:
                                                personalizeAdsCheckBox.setChecked(true);
                                                break;
                                            case NON_PERSONALIZED:
                                                personalizeAdsCheckBox.setChecked(false);
                                                break;
                                        }
                                        return false;
                                    }
                                });

                            }
                        });
                    }else{
                        clearDataButton.setVisibility(View.GONE);
                        personalizeAdsCheckBox.setVisibility(View.GONE);
                    }
                }
                @Override
                public void onFailedToUpdateConsentInfo(String s) {}
            });
        }

        playerFixedCheckBox = findViewById(R.id.PlayerFixed);
        // setChecked runs before the listener is attached, so loading the stored value does not
        // trigger a save or a toast.
        playerFixedCheckBox.setChecked(preferences.getBoolean("SENSOR_LANDSCAPE",false));
        playerFixedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Saves the box's current state, which equals the b argument here. apply writes in
                // the background, so the toast does not wait for the disk write.
                editor.putBoolean("SENSOR_LANDSCAPE", playerFixedCheckBox.isChecked());
                editor.apply();
                Toast.makeText(Settings.this, getString(R.string.settings_save_Successful), Toast.LENGTH_SHORT).show();
            }
        });

        useExternalStorageCheckBox = findViewById(R.id.UseExternalStorage);
        // Same pattern as the player box: load the value with a default of false, then attach the
        // listener that saves it.
        useExternalStorageCheckBox.setChecked(preferences.getBoolean("UseExternalStorage",false));
        useExternalStorageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                editor.putBoolean("UseExternalStorage", useExternalStorageCheckBox.isChecked());
                editor.apply();
                Toast.makeText(Settings.this, getString(R.string.settings_save_Successful), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow takes the same exit as the back key, including its slide animation;
        // super is still called for every item.
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // finish() is used instead of super so the custom slide animation replaces the default
        // transition.
        finish();
        overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
    }
}
