package com.fennovan;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

/**
 * The settings screen, a fragment that WelcomeActivity lays over its content. It writes the
 * history, network, gallery and attach-snapshot settings (res/xml/preferences.xml) to the default
 * shared preferences, where NVContext reads them. The action bar is hidden while it is shown;
 * WelcomeActivity.onBackPressed shows it again.
 */
public class PrefsActivity extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Opaque and clickable, so the project list underneath neither shows nor takes touches.
        TypedValue background = new TypedValue();
        requireContext().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        view.setBackgroundColor(background.data);
        view.setClickable(true);
        ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();
    }
}
