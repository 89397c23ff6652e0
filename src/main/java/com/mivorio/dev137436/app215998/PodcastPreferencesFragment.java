package com.mivorio.dev137436.app215998;

import android.content.SharedPreferences;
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
    // Shows the current choice as the summary when the screen returns.
    playModePreference.a((CharSequence) playModePreference.f().toString());

    android.content.SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (sharedPreferences != null) {
      // Listens only while resumed; onPause unregisters, so the two must stay paired.
      sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public final void a() {
    // The preference manager exists only after super.onCreate has run.
    if (a_4 == null) {
      throw new RuntimeException("This should be called after super.onCreate.");
    }
    // Inflate the preferences and install them as the current screen
    final PreferenceScreen preferenceScreen = a_4.a(d_3, a_4.c_3);
    android.support.v7.preference.PreferenceManager preferenceManager = a_4;
    boolean screenChanged;
    // Replacing the screen detaches the old one before the new one is installed.
    if (preferenceScreen != preferenceManager.c_3) {
      if (preferenceManager.c_3 != null) {
        preferenceManager.c_3.l();
      }
      preferenceManager.c_3 = preferenceScreen;
      screenChanged = true;
    } else {
      screenChanged = false;
    }
    if (screenChanged && preferenceScreen != null) {
      b = true;
      // Queues a single message 1 to bind the screen, skipping it if one is already pending.
      if (c_3 && !e.hasMessages(1)) {
        e.obtainMessage(1).sendToTarget();
      }
    }

    // Needs the screen above to contain the DEFAULT_PLAY_MODE list; onResume dereferences this
    // field.
    playModePreference = (ListPreference) a_4.c_3.b("DEFAULT_PLAY_MODE");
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
    Preference preference = a(key);

    // Updates the summary of changed list preferences to their new value.
    if (preference instanceof ListPreference) {
      ListPreference listPref = (ListPreference) preference;
      preference.a(listPref.f());
    }
  }

}
