/*
 * Shows only its fixed layout; SettingsTest expects clearing user data to open it as a fresh task.
 */
package com.dorvevex.free.activity;

import android.app.Activity;
import android.os.Bundle;

import com.dorvevex.free.R;

public class SleepMode extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_mode);
    }
}
