/*
 * Shows the podcast preferences from XML and keeps each list preference's summary set to its
 * selected entry. onCreatePreferences must run before onResume, which reads the DEFAULT_PLAY_MODE
 * preference found there. While resumed, the fragment listens to the default shared preferences,
 * registering in onResume and unregistering in onPause.
 */
package com.mivorio.dev137436.app215998;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
    SharedPreferences.OnSharedPreferenceChangeListener {

  private ListPreference playModePreference;

  @Override
  public void onResume() {
    super.onResume();
    // The summary is set here because the change listener only reports later edits.
    playModePreference.setSummary(playModePreference.getEntry().toString());

    android.content.SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (sharedPreferences != null) {
      sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // Inflate the preferences and install them as the current screen
    addPreferencesFromResource(R.xml.podcast_preferences);

    playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
  }

  @Override
  public void onPause() {
    super.onPause();
    android.content.SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (sharedPreferences != null) {
      sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onSharedPreferenceChanged(android.content.SharedPreferences sharedPreferences, String key) {
    // A key with no preference on this screen gives null, which fails the instanceof check and is
    // ignored.
    Preference preference = findPreference(key);

    if (preference instanceof ListPreference) {
      ListPreference listPref = (ListPreference) preference;
      preference.setSummary(listPref.getEntry());
    }
  }

}
