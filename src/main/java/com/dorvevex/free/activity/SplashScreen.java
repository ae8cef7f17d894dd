/*
 * Gates app start-up in three steps: the license must be accepted, two runtime permissions
 * granted, then a background registration call decides where to go. The worker thread posts device
 * identity and environment to the server, retrying once on "error", and hands the reply to a
 * Handler on the main thread. A JSON reply is copied into the "DB" preferences and leads to Main
 * or an update prompt. A failed or unreadable reply still reaches Main when an earlier run left
 * identity and a media URL stored. The active flag keeps that late callback from opening screens
 * for a destroyed activity.
 */
package com.dorvevex.free.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.util.Linkify;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvevex.free.R;
import com.dorvevex.free.util.AppUtils;
import com.dorvevex.free.util.HttpRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SplashScreen extends Activity {

    /**
     * Created in onCreate on the main thread, so runnables posted from the worker thread run on
     * the main thread, where dialogs and activities may be started.
     */
    private Handler handler;
    private String deviceModel, osLanguage, osVersion, mediaServerUrl, fcmToken, deviceHash;
    private long deviceNo;
    /**
     * True from onCreate until onDestroy. The reply may arrive after the user has left, and this
     * flag stops the callback from starting activities or showing dialogs then.
     */
    private boolean active = false;

    private SharedPreferences preferences;
    /**
     * Copied from the server reply and read later by the update dialog's buttons.
     */
    private boolean updateStatus;
    private String updateServer, updateMessage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.active = true;
        this.preferences = this.getSharedPreferences("DB",MODE_PRIVATE);

        // The flag is stored under the text of a string resource, not a fixed key. Giving that
        // resource a new value means the stored flag is not found, getBoolean returns false, and
        // the license dialog shows again.
        if (this.preferences.getBoolean(this.getString(R.string.license_agreement_LastUpdate), false)){
            // Both permissions are required. If either is missing, the user is sent to
            // PermissionSettings and the server is never contacted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){

                // Values from an earlier run. The defaults of 0 and "" mean the device has not
                // been registered yet, which the fallback branches below test for.
                this.deviceNo = this.preferences.getLong("DeviceNo", 0);
                this.deviceHash = this.preferences.getString("DeviceHash", "");
                this.deviceModel = android.os.Build.MODEL;
                this.fcmToken = this.preferences.getString("fcmToken","");
                this.osLanguage = Locale.getDefault().toString();
                this.osVersion = android.os.Build.VERSION.RELEASE;
                this.mediaServerUrl = this.preferences.getString("MediaServerUrl", "");
                this.handler = new Handler();
                new Thread(new Runnable() {
                    @Override
                    public void run()
                    {
                        HashMap<String,String> params = new HashMap<>();
                        params.put("DeviceNo",String.valueOf(SplashScreen.this.deviceNo));
                        params.put("DeviceHash",SplashScreen.this.deviceHash);
                        params.put("fcmToken",SplashScreen.this.fcmToken);
                        params.put("type","0");
                        // Optional fields are added only when non-null, so the server may get a
                        // request without model, oslanguage or osversion.
                        if (SplashScreen.this.deviceModel != null){
                            params.put("model",SplashScreen.this.deviceModel);
                        }
                        if (SplashScreen.this.osLanguage != null){
                            params.put("oslanguage",SplashScreen.this.osLanguage);
                        }
                        if (SplashScreen.this.osVersion != null){
                            params.put("osversion",SplashScreen.this.osVersion);
                        }
                        params.put("applanguage", SplashScreen.this.getString(R.string.app_language));
                        params.put("appversion", SplashScreen.this.getString(R.string.app_version));
                        params.put("timezone", AppUtils.getTimeZoneId());

                        // Blocking call on the worker thread. A reply of "error" is retried
                        // exactly once, and whatever the second attempt returns is used.
                        String response = new HttpRequest().post(SplashScreen.this.getString(R.string.app_server_ssl) + SplashScreen.this.getString(R.string.app_version) + "/baslat.php", params, null, null);
                        if (response.equals("error")){
                            response = new HttpRequest().post(SplashScreen.this.getString(R.string.app_server_ssl) + SplashScreen.this.getString(R.string.app_version) + "/baslat.php", params, null, null);
                        }
                        // Copied to a final local so the posted runnable can capture it.
                        final String finalResponse = response;
                        SplashScreen.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // An empty reply is treated like "error". With identity and a
                                // media URL from an earlier run, the app continues offline into
                                // Main; a device that was never registered gets a retry dialog
                                // instead.
                                if (finalResponse.equals("") || finalResponse.equals("error")){
                                    if (SplashScreen.this.active){
                                        if (SplashScreen.this.deviceNo > 0 && !SplashScreen.this.deviceHash.equals("") && !SplashScreen.this.mediaServerUrl.equals("")){
                                            SplashScreen.this.startActivity(new Intent(SplashScreen.this, Main.class));
                                            SplashScreen.this.finish();
                                        }else{
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SplashScreen.this);

                                            alertDialogBuilder.setTitle(R.string.servererror_Title);
                                            alertDialogBuilder
                                                    .setMessage(R.string.servererror_Message)
                                                    .setCancelable(true)
                                                    .setPositiveButton(R.string.servererror_TryAgain, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            // Retry restarts this activity so the whole check,
                                                            // including the license and permission tests, runs
                                                            // again from onCreate.
                                                            SplashScreen.this.startActivity(new Intent(SplashScreen.this, SplashScreen.class));
                                                            SplashScreen.this.finish();
                                                        }
                                                    })
                                                    .setNegativeButton(R.string.servererror_Cancel, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            // Cancel, like dismissing the dialog, closes the
                                                            // splash without entering Main.
                                                            SplashScreen.this.finish();
                                                        }
                                                    })
                                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                        public void onCancel(DialogInterface dialog) {
                                                            SplashScreen.this.finish();
                                                        }
                                                    });

                                            alertDialogBuilder.show();
                                        }
                                    }
                                }else{
                                    try{
                                        // Each get call throws if its key is missing or has the
                                        // wrong type, and control then jumps to the catch before
                                        // apply. A partial reply therefore saves none of its
                                        // values; for example, a reply lacking only
                                        // ReportServerUrl leaves every stored setting as it was.
                                        JSONObject responseObject = new JSONObject(finalResponse);
                                        // These three are read first and kept in fields for the
                                        // update dialog built further down.
                                        SplashScreen.this.updateStatus = responseObject.getBoolean("updateStatus");
                                        SplashScreen.this.updateServer = responseObject.getString("updateServer");
                                        SplashScreen.this.updateMessage = responseObject.getString("updateMessage");

                                        SharedPreferences.Editor preferencesEditor = SplashScreen.this.preferences.edit();
                                        preferencesEditor.putLong("DeviceNo",responseObject.getLong("DeviceNo"));
                                        preferencesEditor.putString("DeviceHash",responseObject.getString("DeviceHash"));

                                        // With the isRemoveAds flag set, AdsCount is forced to 0
                                        // and both ad switches to false, while the publisher and
                                        // unit ids are still copied. Otherwise all six values come
                                        // from the reply.
                                        if (SplashScreen.this.preferences.getBoolean("isRemoveAds", false)){
                                            preferencesEditor.putInt("AdsCount", 0);
                                            preferencesEditor.putString("AdMobPublisherId", responseObject.getString("AdMobPublisherId"));

                                            preferencesEditor.putBoolean("AdMobBannerAds",false);
                                            preferencesEditor.putString("AdMobBannerAdUnitId",responseObject.getString("AdMobBannerAdUnitId"));

                                            preferencesEditor.putBoolean("AdMobInterstitialAds",false);
                                            preferencesEditor.putString("AdMobInterstitialAdUnitId",responseObject.getString("AdMobInterstitialAdUnitId"));
                                        }else{
                                            preferencesEditor.putInt("AdsCount",responseObject.getInt("AdsCount"));
                                            preferencesEditor.putString("AdMobPublisherId", responseObject.getString("AdMobPublisherId"));

                                            preferencesEditor.putBoolean("AdMobBannerAds",responseObject.getBoolean("AdMobBannerAds"));
                                            preferencesEditor.putString("AdMobBannerAdUnitId",responseObject.getString("AdMobBannerAdUnitId"));

                                            preferencesEditor.putBoolean("AdMobInterstitialAds",responseObject.getBoolean("AdMobInterstitialAds"));
                                            preferencesEditor.putString("AdMobInterstitialAdUnitId",responseObject.getString("AdMobInterstitialAdUnitId"));
                                        }

                                        preferencesEditor.putString("MediaServerUrl", responseObject.getString("MediaServerUrl"));

                                        preferencesEditor.putString("ReportServerUrl", responseObject.getString("ReportServerUrl"));

                                        // Preferences are saved even if the activity is already
                                        // gone; only the navigation below depends on active.
                                        preferencesEditor.apply();

                                        if (SplashScreen.this.active){
                                            // An update prompt replaces the normal start. Only its
                                            // positive button can lead to Main, and only when the
                                            // reply sent no update URL.
                                            if (SplashScreen.this.updateStatus == true){
                                                AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this);
                                                builder.setTitle(R.string.app_name);
                                                builder.setMessage(SplashScreen.this.updateMessage);
                                                builder.setCancelable(true);

                                                builder.setPositiveButton(SplashScreen.this.getString(R.string.main_Update),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                // A non-empty updateServer is opened as a URI with
                                                                // ACTION_VIEW; an empty one falls through to Main.
                                                                // The splash closes in both cases.
                                                                if (!SplashScreen.this.updateServer.equals("")){
                                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                                    intent.setData(Uri.parse(SplashScreen.this.updateServer));
                                                                    SplashScreen.this.startActivity(intent);
                                                                }else{
                                                                    SplashScreen.this.startActivity(new Intent(SplashScreen.this, Main.class));
                                                                }
                                                                SplashScreen.this.finish();
                                                            }
                                                        });

                                                // Not now, like dismissing the dialog, closes the
                                                // splash, so the app does not go on to Main while an
                                                // update is offered.
                                                builder.setNegativeButton(SplashScreen.this.getString(R.string.main_NotNow),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                SplashScreen.this.finish();
                                                            }
                                                        });

                                                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                    public void onCancel(DialogInterface dialog) {
                                                        SplashScreen.this.finish();
                                                    }
                                                });
                                                builder.show();
                                            }else{
                                                SplashScreen.this.startActivity(new Intent(SplashScreen.this, Main.class));
                                                SplashScreen.this.finish();
                                            }
                                        }
                                    }catch(Exception ex){
                                        // The fallback tests the identity read in onCreate,
                                        // because the unparsed reply's values were never applied.
                                        // finish runs whether or not the activity is still active.
                                        if (SplashScreen.this.active){
                                            if (SplashScreen.this.deviceNo > 0 && !SplashScreen.this.deviceHash.equals("") && !SplashScreen.this.mediaServerUrl.equals("")){
                                                SplashScreen.this.startActivity(new Intent(SplashScreen.this, Main.class));
                                            }else{
                                                Toast.makeText(SplashScreen.this, SplashScreen.this.getString(R.string.main_ErrorOccurred), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        SplashScreen.this.finish();
                                    }
                                }
                            }
                        });
                    }
                }).start();
            }else{
                // Permission requests are handled by PermissionSettings. The splash finishes so
                // that back does not return to it.
                this.startActivity(new Intent(SplashScreen.this, PermissionSettings.class));
                SplashScreen.this.finish();
            }
        }else{
            showLicenseDialog();
        }
    }

    /**
     * Saves the acceptance flag and restarts this activity, so the next onCreate takes the
     * accepted branch and moves on to the permission check. apply writes to disk later, but
     * SharedPreferences serves the new value from memory at once, so the restarted screen already
     * sees it.
     */
    private void acceptLicense() {
        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean(this.getString(R.string.license_agreement_LastUpdate), true);
        e.apply();
        this.startActivity(new Intent(SplashScreen.this, SplashScreen.class));
        this.finish();
    }

    /**
     * Shows the license agreement in a dialog that cannot be cancelled, so the user must pick
     * Continue, which accepts and restarts, or Exit, which closes the splash.
     */
    private void showLicenseDialog() {
        DialogInterface.OnClickListener onClickListenerContinue = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                acceptLicense();
            }
        };

        DialogInterface.OnClickListener onClickListenerExit = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SplashScreen.this.finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(false);
        builder.setTitle(getString(R.string.license_agreement_Title));
        builder.setView(R.layout.dialog_license_agreement);

        builder.setPositiveButton(getString(R.string.license_agreement_Continue), onClickListenerContinue);
        builder.setNegativeButton(getString(R.string.license_agreement_Exit),onClickListenerExit);

        AlertDialog dialog = builder.create();
        dialog.show();

        // The dialog's custom layout is inflated once the dialog is shown, so the message view is
        // looked up after show(). If the layout has no view with this id, the message and links
        // are simply not set.
        TextView textView = dialog.findViewById(R.id.message);
        if (textView != null){
            textView.setText(getString(R.string.license_agreement_Message));
            // Each call turns the matching phrase in the message into a link to a page under the
            // app website.
            addLink(textView, getString(R.string.license_agreement_PrivacyPolicy), getString(R.string.app_website) + "/privacy_policy.html");
            addLink(textView, getString(R.string.license_agreement_TermsOfUse), getString(R.string.app_website) + "/terms_and_conditions.html");
        }
    }

    /**
     * Compiles template as a regular expression and adds a link span to every match in the text
     * view. The transform filter ignores the matched text and returns url, so every match points
     * at the same address. Regex characters in the template act as pattern syntax, not as literal
     * text.
     */
    private void addLink(TextView textView, String template, final String url) {
        Linkify.TransformFilter transformFilter = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher match, String matchedText) {
                return url;
            }
        };
        Pattern pattern = Pattern.compile(template);
        Linkify.addLinks(textView, pattern, null, null, transformFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any reply that arrives after this point still updates preferences but opens no screen or
        // dialog.
        this.active = false;
    }
}
