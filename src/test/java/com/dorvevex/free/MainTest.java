/*
 * Checks that PermissionSettings moves on to the splash only after both permissions are really
 * granted. Also checks that Main shows the consent dialog for a stored publisher id, stores the
 * choice and opens Settings from its menu.
 */
package com.dorvevex.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.dorvevex.free.activity.Main;
import com.dorvevex.free.activity.PermissionSettings;
import com.dorvevex.free.activity.Settings;
import com.dorvevex.free.activity.SplashScreen;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class MainTest extends AppTest {

    @Test
    public void permissionSettingsReturnsToTheSplashOnceBothAreGranted() {
        PermissionSettings activity = Robolectric.setupActivity(PermissionSettings.class);
        activity.findViewById(R.id.AllowPermissions).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Exactly the two permissions in PermissionSettings' list are requested.
        assertEquals(2, request.requestedPermissions.length);
        // The activity ignores this array and reads the real grant state; nothing is granted yet,
        // so it keeps running.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(activity.isFinishing());

        // Granting through the shadow is what lets the second answer succeed; the GRANTED array
        // alone would not.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
        assertEquals(SplashScreen.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void mainAsksForConsentAndItsMenuOpensSettings() {
        // A stored publisher id makes Main run the consent update; the test expects the dialog to
        // appear and presses Yes.
        preferences.edit().putString("AdMobPublisherId", "pub-1").commit();
        Main main = Robolectric.setupActivity(Main.class);
        click(DialogInterface.BUTTON_POSITIVE);
        // Yes is expected to store PERSONALIZED through ConsentDialog's listener.
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());

        shadowOf(main).clickMenuItem(R.id.Settings);
        assertEquals(Settings.class.getName(), started().getComponent().getClassName());
    }
}
