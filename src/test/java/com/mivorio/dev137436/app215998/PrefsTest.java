/*
 * Drives the preferences screen end to end under Robolectric. It opens the launcher, clicks one of
 * its list items to reach the preferences activity, and follows the play-mode ListPreference from
 * its first value "Stream" through the choice dialog to "Download". The main looper is idled after
 * each action so that posted work, such as fragment setup, showing the dialog and the click
 * handling, has run before the next assertion.
 */
package com.mivorio.dev137436.app215998;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

	@Test
	public void pickingAPlayModeStoresItAndShowsItAsSummary() {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Position 3 is zero-based, so this is the fourth launcher entry; the test relies on it
		// starting the preferences activity, whose intent is read back on the next line.
		shadowOf((ListView) launcher.findViewById(R.id.list)).performItemClick(3);
		Intent started = shadowOf(launcher).getNextStartedActivity();
		PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class, started).setup().get();
		// Idling lets the preference fragment attach and its RecyclerView bind rows before the
		// title and the first row are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Preferences", screen.getSupportActionBar().getTitle());
		assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

		PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) screen.getSupportFragmentManager()
				.findFragmentById(R.id.podcast_pref_content);
		RecyclerView rows = fragment.getListView();
		View row = rows.getChildAt(0);
		assertEquals("Stream", ((TextView) row.findViewById(android.R.id.summary)).getText().toString());

		// The user taps the row and picks "Download" in the list dialog.
		row.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Item 1 of the dialog list is its second entry, which must map to the stored value
		// "DOWNLOAD".
		shadowOf(((AlertDialog) dialog).getListView()).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();

		ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		// The stored string, the enum read through getDefaultPlayMode, the preference summary and
		// the row text are each checked, so a change that updates only some of them fails.
		assertEquals("DOWNLOAD", mode.getSharedPreferences().getString("DEFAULT_PLAY_MODE", null));
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
		assertEquals("Download", mode.getSummary().toString());
		assertEquals("Download", ((TextView) rows.getChildAt(0).findViewById(android.R.id.summary)).getText().toString());
	}
}
