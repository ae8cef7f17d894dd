/*
 * Asks for the phone-state and external-storage permissions when the button is pressed. Once both
 * are actually granted, it starts SplashScreen and finishes itself.
 */
package com.dorvevex.free.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.dorvevex.free.R;

public class PermissionSettings extends Activity {

    /**
     * The same array drives both the request and the check after the answer, so a permission added
     * here must be granted before the screen moves on.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_settings);
        findViewById(R.id.AllowPermissions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(PermissionSettings.this, PERMISSIONS, 1);
            }
        });
    }

    /**
     * The request code and result arrays are ignored; the live grant state of every permission is
     * read again, so a partial or denied answer just leaves the user here to try again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        startActivity(new Intent(PermissionSettings.this, SplashScreen.class));
        // Finishing removes this screen, so Back from the splash does not return here.
        finish();
    }
}
