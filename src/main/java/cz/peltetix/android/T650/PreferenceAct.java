package cz.peltetix.android.T650;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen; the keys are read elsewhere through the default shared preferences.
 */
public class PreferenceAct extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
