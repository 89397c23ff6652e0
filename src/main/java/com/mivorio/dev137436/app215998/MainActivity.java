/*
 * Launcher screen that shows the app's screens by title in a plain list and starts the tapped one;
 * the title array and SCREENS are matched purely by position.
 */
package com.mivorio.dev137436.app215998;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: a plain list of the app's screens; a tap opens one.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	/**
	 * Order must match the titles array in onCreate: position 0 opens Radio10444 and position 3
	 * opens PodcastPreferences.
	 */
	private static final Class<?>[] SCREENS = {
		Radio10444.class, Youtube144109.class, Youtube144110.class, PodcastPreferences.class
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
		String[] titles = {
			getString(R.string.Radio10444_activity_title),
			getString(R.string.Youtube144109_activity_title),
			getString(R.string.Youtube144110_activity_title),
			getString(R.string.options_menu_preferences)
		};
		ListView list = (ListView)findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list position indexes SCREENS directly, so each title needs a class at the same
		// index or this lookup throws ArrayIndexOutOfBoundsException.
		startActivity(new Intent(this, SCREENS[position]));
	}
}
