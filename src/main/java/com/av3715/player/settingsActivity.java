/*
 * Shows the preferences screen from R.xml.settings and fills the autostop choice list from the
 * intervals of a new Autostop.
 */
package com.av3715.player;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.av3715.player.navigation.Autostop;

public class settingsActivity extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);

        ListPreference autostopPrefSetting = (ListPreference) findPreference("prefDefaultAutostop");
        if (autostopPrefSetting != null) {
            Autostop autostop = new Autostop(null, false);
            String[] entries = new String[autostop.intervals.size()];
            String[] values = new String[autostop.intervals.size()];
            for (int i = 0; i < autostop.intervals.size(); i++) {
                // Index 0 gets a fixed label instead of its interval name; the values are the
                // indexes as text, so the saved preference is a position in intervals.
                entries[i] = (i == 0 ? "Отключен" : autostop.intervals.get(i).name);
                values[i] = String.valueOf(i);
            }
            autostopPrefSetting.setEntries(entries);
            autostopPrefSetting.setEntryValues(values);
        }

    }
}
