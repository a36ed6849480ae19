package com.zentenia.ui;

import android.preference.PreferenceActivity;

/**
 * The app's settings screen.
 */
public class SettingsActivity extends PreferenceActivity {
}
