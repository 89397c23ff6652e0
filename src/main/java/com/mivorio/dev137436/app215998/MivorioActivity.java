package com.mivorio.dev137436.app215998;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: sets the screen's layout, makes its toolbar the action bar and
 * offers Up to the first parent screen that the manifest declares.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	protected Toolbar toolbar;

	protected abstract void setContentView();

	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	protected abstract boolean getHandleCustomWindowColor();

	public ItemBindingUtils getItemBindingUtils() {
		return null;
	}

	protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = (Toolbar)findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isParentReachable()) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/**
	 * The shared step of every screen's options menu, run after the screen has inflated and
	 * adjusted its own items.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			String parent = ParentChecker.findParent(this);
			if (parent != null) {
				Intent intent = new Intent();
				intent.setClassName(this, parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tells whether one of the screen's parent classes is a declared activity of this app. The
	 * answer is kept per mode.
	 */
	public static class ParentChecker {
		private final Map<String, Boolean> reachable = new HashMap<String, Boolean>();

		public boolean isReachable(MivorioActivity activity, String mode) {
			Boolean result = reachable.get(mode);
			if (result == null) {
				result = Boolean.valueOf(findParent(activity) != null);
				reachable.put(mode, result);
			}
			return result.booleanValue();
		}

		static String findParent(MivorioActivity activity) {
			String[] names = activity.getParentClassNamesArray();
			if (names != null) {
				for (String name : names) {
					try {
						activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
						return name;
					} catch (PackageManager.NameNotFoundException e) {
						// not a screen of this app; try the next name
					}
				}
			}
			return null;
		}
	}
}
