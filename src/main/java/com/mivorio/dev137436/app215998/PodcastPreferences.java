/*
 * Hosts the podcast preference screen. onCreate sets the layout, places a
 * PodcastPreferencesFragment in podcast_pref_content, installs the toolbar as action bar, and
 * shows a titled bar with an up arrow that finishes the activity. The static getDefaultPlayMode
 * reads the value stored under DEFAULT_PLAY_MODE, the key the fragment's list preference edits.
 * AdHelper is notified each time the activity stops.
 */
package com.mivorio.dev137436.app215998;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

  protected Toolbar toolbar;

  /**
   * Returns STREAM when nothing is stored. Otherwise the stored string must equal a PlayMode
   * constant name, because valueOf is used to convert it.
   */
  public static PlayMode getDefaultPlayMode(Context context) {
    PlayMode mode = PlayMode.STREAM;
    android.content.SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
    if (sharedPreferences != null) {
      String playMode = sharedPreferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
      return PlayMode.valueOf(playMode);
    }
    return mode;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.podcast_preferences_layout);
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

    toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }

    ActionBar actionBar = getSupportActionBar();

    if (actionBar != null) {
      actionBar.show();
      actionBar.setDisplayShowCustomEnabled(false);
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setTitle(R.string.options_menu_preferences);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int id = item.getItemId();
    // After finishing, the item still goes to the superclass, and its result is returned.
    if (id == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
    AdHelper.onActivityStopped(this);
  }
}
