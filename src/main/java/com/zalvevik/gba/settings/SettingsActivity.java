/*
 * A preference screen whose only content is inflated in onCreate from the settings XML resource.
 */
package com.zalvevik.gba.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import gba.app.R;

/**
 * The app's settings, from res/xml/settings.xml.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
