/*
 * Exercises the Settings screen. Check boxes save their preferences and show a success toast. The
 * personalised-ads box and the clear-data button appear only once consent has been chosen.
 * Clearing data posts to the app server and resets the app, and the up arrow closes the screen.
 * Each test opens Settings through open, which seeds a registered device and a consent status
 * first.
 */
package com.dorvevex.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.dorvevex.free.activity.Settings;
import com.dorvevex.free.activity.SleepMode;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

    private Settings open(ConsentStatus consentStatus) {
        // Seeds device number 7, its hash and a messaging token, the values the clear-data request
        // is expected to post.
        preferences.edit().putString("AdMobPublisherId", "pub-1").putLong("DeviceNo", 7).putString("DeviceHash", "h7").putString("fcmToken", "t").commit();
        // The status is set before setupActivity, since the visibility checks expect the screen to
        // reflect it right after creation.
        ConsentInformation.getInstance(app).setConsentStatus(consentStatus);
        return Robolectric.setupActivity(Settings.class);
    }

    @Test
    public void checkBoxesStoreTheirSettings() {
        Settings settings = open(ConsentStatus.UNKNOWN);
        // One click turns the unchecked box on, which is expected to store true under
        // SENSOR_LANDSCAPE.
        settings.findViewById(R.id.PlayerFixed).performClick();
        assertTrue(preferences.getBoolean("SENSOR_LANDSCAPE", false));
        assertEquals(app.getString(R.string.settings_save_Successful), ShadowToast.getTextOfLatestToast());
        // Resetting the toasts makes the next assertion prove that a new toast appeared rather
        // than reading the first one.
        ShadowToast.reset();
        settings.findViewById(R.id.UseExternalStorage).performClick();
        assertTrue(preferences.getBoolean("UseExternalStorage", false));
        assertEquals(app.getString(R.string.settings_save_Successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void personalisedAdsFollowTheConsent() {
        Settings settings = open(ConsentStatus.UNKNOWN);
        // With UNKNOWN consent, both consent controls are expected to be hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.PersonalizeAds).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.ClearUserData).getVisibility());

        // A second activity is opened with the new status; the first one is left as it is and not
        // inspected again.
        settings = open(ConsentStatus.PERSONALIZED);
        CheckBox personalizeAds = settings.findViewById(R.id.PersonalizeAds);
        assertEquals(View.VISIBLE, personalizeAds.getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ClearUserData).getVisibility());
        assertTrue(personalizeAds.isChecked());
        // Unchecking asks for confirmation, and the negative button is expected to switch consent
        // to NON_PERSONALIZED and leave the box unchecked.
        personalizeAds.performClick();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
        assertFalse(personalizeAds.isChecked());
    }

    @Test
    public void clearUserDataKeepsOnlyTheTokenWhenTheServerAgrees() throws Exception {
        // Only the plain server on port 8080 runs in this first round; the test expects no request
        // to reach it, the stored data to survive and nothing to start.
        servePlain("ok");
        Settings settings = open(ConsentStatus.PERSONALIZED);
        settings.findViewById(R.id.ClearUserData).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        // A fixed half-second wait gives any background request time to arrive before checking
        // that none did.
        Thread.sleep(500);
        assertNull(postedPath);
        assertEquals("pub-1", preferences.getString("AdMobPublisherId", ""));
        assertNull(started());

        // The second round serves HTTPS on port 8443, where the clear-data request is expected to
        // arrive.
        stopServer();
        serve("ok");
        settings.findViewById(R.id.ClearUserData).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        // Waits until a start is recorded, peeking so that started() below can still consume it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("/1.0/cleardata.php", postedPath);
        assertEquals("7", posted.get("DeviceNo"));
        assertEquals("h7", posted.get("DeviceHash"));
        // The stored fcmToken goes out under the field name FcmToken.
        assertEquals("t", posted.get("FcmToken"));
        Intent intent = started();
        assertEquals(SleepMode.class.getName(), intent.getComponent().getClassName());
        // NEW_TASK plus CLEAR_TASK drops Settings and everything below it, leaving SleepMode
        // alone.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        // Of the four seeded preferences only the token survives; the publisher id, device number
        // and hash are gone, and consent is back to UNKNOWN.
        assertEquals(1, preferences.getAll().size());
        assertEquals("t", preferences.getString("fcmToken", ""));
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(app).getConsentStatus());
    }

    @Test
    public void upArrowClosesWithTheSlideAnimations() {
        Settings settings = open(ConsentStatus.UNKNOWN);
        // android.R.id.home is the item id the action bar's up arrow reports.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        // The screen is expected to close with left_slide_in as its enter animation.
        assertEquals(R.anim.left_slide_in, shadowOf(settings).getPendingTransitionEnterAnimationResourceId());
    }
}
