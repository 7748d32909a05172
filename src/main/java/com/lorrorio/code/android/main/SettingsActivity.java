/*
 * Shows the preference screen from the settings XML resource, stored in a shared-preferences file
 * named by SHARED_SETTINGS_NAME.
 */
package com.lorrorio.code.android.main;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;

import com.lorrorio.code.android.R;

public class SettingsActivity extends PreferenceActivity {

    /**
     * Other code can open the same preferences by this name.
     */
    public final static String SHARED_SETTINGS_NAME = "SettingsActivity";

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before addPreferencesFromResource, so the preferences are read and written in
        // this named file rather than the default one.
        getPreferenceManager().setSharedPreferencesName(SHARED_SETTINGS_NAME);
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Preparing the options menu closes the activity, so opening the menu leaves the settings.
        finish();
        return true;
    }

}
