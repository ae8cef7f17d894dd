/*
 * Drives SplashScreen through its start-up branches: the licence dialog, missing permissions, the
 * start-up post and the settings it stores, the update prompt, and two failure paths, an
 * unreachable server and an unreadable answer. Tests set preconditions with accept and register
 * and start the server they need. They then call start, which waits until the splash either
 * finishes or shows a new dialog before any assertion runs.
 */
package com.dorvevex.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.dorvevex.free.activity.Main;
import com.dorvevex.free.activity.PermissionSettings;
import com.dorvevex.free.activity.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SplashScreenTest extends AppTest {
    /**
     * Answer template with single-quoted keys; %s takes true or false for updateStatus, and the
     * other values, such as DeviceNo 7 and AdsCount 3, are the ones the storage assertions check.
     */
    private static final String ANSWER = "{'DeviceNo':7,'DeviceHash':'h7','updateStatus':%s,'updateServer':'http://localhost:8080/new','updateMessage':'Version 2 is out',"
            + "'AdsCount':3,'AdMobPublisherId':'pub-1','AdMobBannerAds':true,'AdMobBannerAdUnitId':'b','AdMobInterstitialAds':true,"
            + "'AdMobInterstitialAdUnitId':'i','MediaServerUrl':'http://media','ReportServerUrl':'http://report'}";

    private void accept() {
        // Acceptance is stored as true under a key read from a string resource, and both
        // permissions are granted, so the splash goes straight on to the server call.
        preferences.edit().putBoolean(app.getString(R.string.license_agreement_LastUpdate), true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void register() {
        // A stored device number and hash make the device count as registered, which decides where
        // the failure paths lead.
        preferences.edit().putLong("DeviceNo", 5).putString("DeviceHash", "h5").putString("MediaServerUrl", "http://media").commit();
    }

    private SplashScreen start() throws InterruptedException {
        // The dialog that was latest before setup is remembered, so only a dialog shown by this
        // splash ends the wait.
        Dialog before = ShadowDialog.getLatestDialog();
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        // The start-up work runs on other threads, hence waitFor rather than a single idle.
        waitFor(() -> splash.isFinishing() || ShadowDialog.getLatestDialog() != before);
        return splash;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void licenceLinksThenContinueStoresAcceptanceAndExitCloses() throws Exception {
        SplashScreen splash = start();
        // The licence message is expected to carry two links, the privacy policy first and the
        // terms second.
        URLSpan[] links = ((TextView) dialog().findViewById(R.id.message)).getUrls();
        assertEquals("http://localhost:8080/privacy_policy.html", links[0].getURL());
        assertEquals("http://localhost:8080/terms_and_conditions.html", links[1].getURL());
        // Continuing is expected to store acceptance and start SplashScreen again rather than move
        // on.
        click(DialogInterface.BUTTON_POSITIVE);
        waitFor(splash::isFinishing);
        assertTrue(preferences.getBoolean(app.getString(R.string.license_agreement_LastUpdate), false));
        assertEquals(SplashScreen.class.getName(), started().getComponent().getClassName());

        // Clearing the preferences brings the licence dialog back for the exit case.
        preferences.edit().clear().commit();
        splash = start();
        // Exit is expected to finish the splash without starting anything.
        click(DialogInterface.BUTTON_NEGATIVE);
        waitFor(splash::isFinishing);
        assertTrue(splash.isFinishing());
        assertNull(started());
    }

    @Test
    public void missingPermissionsOpenPermissionSettings() throws Exception {
        // The licence is accepted but no permission is granted, so the splash hands off to
        // PermissionSettings and finishes.
        preferences.edit().putBoolean(app.getString(R.string.license_agreement_LastUpdate), true).commit();
        assertTrue(start().isFinishing());
        assertEquals(PermissionSettings.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void startUpCallPostsDeviceAndStoresServerSettings() throws Exception {
        accept();
        // updateStatus false means no update prompt, so the splash goes on to Main.
        serve(String.format(ANSWER, false));
        assertTrue(start().isFinishing());
        assertEquals("/1.0/baslat.php", postedPath);
        // A new device posts DeviceNo 0; the answer's 7 is then stored and sent on the next start,
        // as checked below.
        assertEquals("0", posted.get("DeviceNo"));
        assertEquals(Main.class.getName(), started().getComponent().getClassName());
        assertEquals(7, preferences.getLong("DeviceNo", 0));
        assertEquals("h7", preferences.getString("DeviceHash", ""));
        assertEquals(3, preferences.getInt("AdsCount", 0));
        assertTrue(preferences.getBoolean("AdMobBannerAds", false));
        assertEquals("http://media", preferences.getString("MediaServerUrl", ""));
        assertEquals("http://report", preferences.getString("ReportServerUrl", ""));

        // With isRemoveAds set, the ad settings are expected to be zeroed and switched off,
        // although the server still answers AdsCount 3 and both ad types on.
        preferences.edit().putBoolean("isRemoveAds", true).commit();
        start();
        assertEquals("7", posted.get("DeviceNo"));
        // Defaults opposite to the expected values prove that the keys were written, not merely
        // absent.
        assertEquals(0, preferences.getInt("AdsCount", 3));
        assertFalse(preferences.getBoolean("AdMobBannerAds", true));
        assertFalse(preferences.getBoolean("AdMobInterstitialAds", true));
    }

    @Test
    public void updatePromptOpensTheUpdateAddress() throws Exception {
        accept();
        // updateStatus true replaces the move to Main with a dialog holding updateMessage.
        serve(String.format(ANSWER, true));
        SplashScreen splash = start();
        assertEquals("Version 2 is out", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        waitFor(splash::isFinishing);
        Intent intent = started();
        // Confirming is expected to open the update address as a VIEW intent, which leaves the
        // app.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://localhost:8080/new", intent.getDataString());
    }

    @Test
    public void unreachableServerOpensMainOnlyForARegisteredDevice() throws Exception {
        accept();
        // Only plain HTTP is served, so the start-up post is expected not to arrive, and the
        // splash treats the server as unreachable.
        servePlain(String.format(ANSWER, false));
        SplashScreen splash = start();
        // A new device with no server stays on the splash with the server-error dialog and starts
        // nothing.
        assertFalse(splash.isFinishing());
        assertNull(postedPath);
        assertEquals(app.getString(R.string.servererror_Message), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(started());

        // Once registered, the same failure lets the splash proceed to Main.
        register();
        assertTrue(start().isFinishing());
        assertEquals(Main.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void badAnswerShowsErrorToNewDeviceAndMainToRegisteredOne() throws Exception {
        accept();
        // An answer that cannot be parsed ends the splash with an error toast for a new device,
        // and nothing is started.
        serve("<html>");
        assertTrue(start().isFinishing());
        assertEquals(app.getString(R.string.main_ErrorOccurred), ShadowToast.getTextOfLatestToast());
        assertNull(started());

        // A registered device instead proceeds to Main despite the bad answer.
        register();
        assertTrue(start().isFinishing());
        assertEquals(Main.class.getName(), started().getComponent().getClassName());
    }
}
