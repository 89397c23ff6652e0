/*
 * Shows a radio playlist screen whose rows play through a bound AudioService and offer per-track
 * menus for ringtones, sharing, caching and track details. On start the activity binds the
 * playback service and registers three broadcast receivers, and on stop it unbinds and unregisters
 * them. The playlist comes from Radio10444_PlaylistManager: a saved JSON file is loaded, or the
 * resource arrays are expanded, and the results arrive as PLAYLIST_LOADED or PLAYLIST_EXPANDED
 * broadcasts, which also push the playlist to the service. Playback commands go to the service as
 * intents, and its state broadcasts drive the play/pause buttons, the blinking time display and
 * the list redraws. Ringtone actions hold the chosen menu group and row in pendingRequestCode and
 * pendingItemPosition across the write-settings and storage-permission round trips.
 */
package com.mivorio.dev137436.app215998;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Button taps arrive through onClick, row taps through onItemClick, which plays that row, and row
 * long-presses through onCreateItemMenu, whose entries come back in onContextItemSelected.
 */
public class Radio10444 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemMenuCallback
{
	private static boolean initialized = true;

	/**
	 * Shared by all instances; isParentReachable asks it about this activity using the mode string
	 * "material".
	 */
	private final static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Background color of the music controls, taken from the vibrant swatch in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * -1 means not resolved yet; onCreate fills it from ThemeResolver, and the share actions use
	 * it for their fallback text.
	 */
	int themeId = -1;
	/**
	 * Last text passed to setTrackTitle, even when no title view existed; it is saved with the
	 * instance state and compared with the no_track placeholder before the title is blanked.
	 */
	private String statusText;

	private AudioService audioService;
	/**
	 * Registered in onStart and unregistered and nulled in onStop, so a null value means it is not
	 * registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private boolean cacheServiceBound;
	/**
	 * Null until cacheServiceConnection connects; the download and delete menu actions fall back
	 * to intents for AudioCacheService while it is null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Both pending fields hold -1 when no ringtone action is waiting on a permission;
	 * onActivityResult resumes only when both are set.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemPosition = -1;

	/**
	 * Reloaded from PodcastPreferences each time the activity starts.
	 */
	private PlayMode streamingMode = PlayMode.STREAM;

	/**
	 * Yields "radio_event": "Radio" is lower-cased and "_event" appended.
	 */
	private final static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types have a label; any other value throws
	 * IllegalArgumentException, so callers must pass one of those three.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);		
		}
	}

	private Toast toast = null;
	/**
	 * A single Toast is created lazily and reused, so a new message replaces the one on screen
	 * instead of queueing behind it; null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Tint for the control icons and text as an ARGB int, kept until the theme or a swatch
	 * supplies another.
	 */
	private int textColor = 0xdfffffff;
	/**
	 * A value of -1 selects the color of the theme's toolbar_theme attribute; any other value is
	 * used as the color itself. An opaque white swatch is the int -1, so it also takes the theme
	 * path. After that, toolbarTextColor is taken from the same theme, with textColor as its
	 * fallback, and the icons and text of the controls are recolored.
	 */
	private void applyToolbarColor(int colorOrRandomResId) {
		if (colorOrRandomResId == -1) {
			int resId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
				textColor = ThemeAttrs.colorOf(ThemeAttrs.resolveTheme(this, resId));
			}
		} else {
			textColor = colorOrRandomResId;
		}

		toolbarTextColor = textColor;
		int resId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
		if (resId != 0) {
			toolbarTextColor = ThemeAttrs.colorOf(ThemeAttrs.resolveTheme(this, resId), textColor);
		}

		// Each control may be absent from the inflated controls layout, so every lookup is
		// null-checked before tinting.
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			// SRC_IN keeps the icon's shape and replaces its pixels with the tint color.
			playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(textColor);
		}

		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(textColor);
		}

		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A vibrant color of -1 leaves the controls background as it was. The muted color always goes
	 * to applyToolbarColor, where -1 falls back to the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;

			LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(mutedColor);
	}

	/**
	 * Builds "title (artist, album, year)" and skips empty parts, so title "Song", no artist,
	 * album "A" and year "1999" gives "Song (A, 1999)". File-based items also get their uri
	 * appended after a space. An item with no title uses its uri alone, and with neither the text
	 * is empty. The result is always wrapped in the listening_to string, so even an empty title
	 * yields that string's text.
	 */
	private String getNowPlayingText(AudioItem item) {
		String itemTitle = "";
		if (item != null
			&& (itemTitle = item.title) != null
			&& itemTitle.length() > 0)
		{
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean haveArtist = artist != null && artist.length() > 0;
			boolean haveAlbum = album != null && album.length() > 0;
			boolean haveYear = year != null && year.length() > 0;
			// The parentheses appear only when at least one of artist, album or year is present;
			// each branch starts with the first present part so no leading comma is written.
			if (haveArtist || haveAlbum || haveYear) {
				itemTitle += " (";
				if (haveArtist) {
					itemTitle += artist;
					if (haveAlbum) {
						itemTitle += ", " + album;
					}
					if (haveYear) {
						itemTitle += ", " + year;
					}
				} else if (haveAlbum) {
					itemTitle += album;
					if (haveYear) {
						itemTitle += ", " + year;
					}
				} else if (haveYear) {
					itemTitle += year;
				}
				itemTitle += ")";
			}
			
			if (item.isFileBased()) {
				if (itemTitle.length() > 0) itemTitle += " ";
				itemTitle += item.uri;
			}
		} else if (item != null && (itemTitle = item.uri) != null && itemTitle.length() > 0) {
			itemTitle = item.uri;
		} else {
			itemTitle = "";
		}
		itemTitle = getString(R.string.listening_to, itemTitle);
		return itemTitle;
	}

	/**
	 * A missing TelephonyManager counts as having phone service, so only a device that reports
	 * PHONE_TYPE_NONE loses the ringtone option.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The group and row are stored first so onActivityResult can resume the action after the
	 * system settings screen returns. Negative, other buttons and cancel all clear both fields.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int contextItemId) {
		pendingRequestCode = requestCode;
		pendingItemPosition = contextItemId;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
					{
						// The system screen that grants WRITE_SETTINGS to this package; it is only
						// reached when canWriteSettings returned false, which happens on API 23
						// and later.
						@SuppressWarnings("InlinedApi") Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + "com.mivorio.dev137436.app215998"));
						// The result returns to onActivityResult under
						// REQUEST_WRITE_SETTINGS_PERMISSION_CHECK, where the permission is checked
						// again.
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION_CHECK);
						break;
					}
					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemPosition = -1;
			}
		});
	}

	/**
	 * The same listener serves both buttons, so each listener passed in must branch on the button
	 * value it receives.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okButtonListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okButtonListener).setNegativeButton(android.R.string.cancel, okButtonListener).setOnCancelListener(cancelListener).create().show();
	}

	@SuppressWarnings("MissingPermission")
	private void setRingtone(int contextItemId, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				// An out-of-range row leaves item null, which leads to the
				// could-not-get-selected-item toast instead of a lookup.
				if (playlist != null && playlist.isValidIndex(contextItemId)) {
					item = playlist.getItem(contextItemId);
				}
				if (item != null) {
					boolean canContinue = false;
					// Live streams have no file to copy, so every ringtone type is refused for
					// them.
					if (item.source.isStream()) {
						String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType));
						Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
						toast.show();
						canContinue = false;
					} else {
						// The phone ringtone is refused when the device reports no phone radio.
						if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast
								.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
							canContinue = false;
						} else {
							canContinue = true;
						}
					}
					if (canContinue) {
						// SetRingtoneService reports back through the RINGTONE_SET and ERROR
						// broadcasts that SetRingtoneReceiver listens for.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev137436.app215998.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev137436.app215998.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev137436.app215998.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType));
			Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Value 50 keeps this activity-result code apart from the 1-3 codes used for permission
	 * requests.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION_CHECK = 50;

	/**
	 * requestCode is the context menu group (1 ringtone, 2 notification, 3 alarm) and doubles as
	 * the permission request code. contextItemId is the playlist position. Both are stored so that
	 * onRequestPermissionsResult and onActivityResult can resume the action after the system
	 * round-trip.
	 */
	private void setRingtoneWithPermission(int requestCode, int contextItemId) {
		// Stored before any check so the rationale dialog's OK button and
		// onRequestPermissionsResult can both read the pending values.
		pendingRequestCode = requestCode;
		pendingItemPosition = contextItemId;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, a dialog explains the request first, and
			// the permission is requested only after OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:							
							// The stored group is reused as the request code, which lets
							// onRequestPermissionsResult pick the ringtone type from it.
							ActivityCompat.requestPermissions(Radio10444.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemPosition = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemPosition = -1;
					}
				});
			} else {
				// No rationale is needed, so the system prompt is shown at once with the group as
				// request code.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Group 3 maps to TYPE_ALARM (4), so groups and types are not the same numbers.
			switch (requestCode) {
				case 1:
				setRingtone(contextItemId, RingtoneManager.TYPE_RINGTONE);
				break;
				case 2:
				setRingtone(contextItemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
				case 3:
				setRingtone(contextItemId, RingtoneManager.TYPE_ALARM);
				break;
			}
			// Cleared here because the ringtone was set in the same call, and nothing is left to
			// resume.
			pendingRequestCode = -1;
			pendingItemPosition = -1;
		}
	}

	/**
	 * Request codes 1, 2 and 3 are the context menu group ids and map to ringtone types 1, 2 and
	 * 4. pendingItemPosition holds the playlist position stored by setRingtoneWithPermission.
	 * Both pending fields are cleared after every result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// The results array is empty when the request is interrupted, so the length check
				// guards the index.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			// Any other code belongs to the base activity.
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingItemPosition = -1;
	}

	/**
	 * Before API 23 the write-settings permission is granted at install, so only newer releases
	 * ask the system.
	 */
	private boolean canWriteSettings() {		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * True when the bound service holds a playlist that matches this screen's, whether or not
	 * audio is sounding; most UI updates and the service receiver are gated on it.
	 */
	private boolean isServicePlaying() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Created with the activity on the main thread; track-info work is posted here so results from
	 * background listeners reach the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * True while the track-info dialog is open; saved and restored across recreation so the dialog
	 * is refilled.
	 */
	boolean showingTrackInfo;
	/**
	 * A stream uri compared in differsFromLastBad; when a stream's uri equals it, the track-info
	 * fetch is skipped and empty stream info is shown.
	 */
	volatile String lastBadHtml;
	/**
	 * The running track-info fetch, cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	Cancelable trackInfoTask;
	/**
	 * The item whose details are being fetched; saved as a Parcelable so recreation restarts the
	 * fetch.
	 */
	AudioItem pendingTrackItem;
	/**
	 * When true, the next refreshList or service connection starts track 0 and then clears it.
	 */
	private boolean refreshPending;
	/**
	 * True when a saved playlist exists; it drives saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the refresh item stays in the options menu.
	 */
	private boolean needRefresh;
	/**
	 * Set when a refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean progressWhenReady;
	/**
	 * Contents of the track-info dialog, filled by showTrackInfo and kept across recreation
	 * through the instance state.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
		trackInfoShoutcast, trackInfoDescription;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog, read in onSaveInstanceState and re-applied after
	 * layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private MenuItem refreshMenuItem;

	/**
	 * False for a null uri or one equal to lastBadHtml.
	 */
	private boolean differsFromLastBad(String currentUri) {
		return currentUri != null && !currentUri.equals(lastBadHtml);
	}

	/**
	 * Dropped when the cache service disconnects.
	 */
	private PendingAdapter pendingAdapter;

	private final static String mode = "material";

	/**
	 * The manager loads the playlist file in its own service. The max age is how old the saved
	 * copy may be in milliseconds, and the answer comes back as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long oldPlaylistMaxAgeInMilliSeconds) {
		Intent intent = new Intent("com.mivorio.dev137436.app215998.Radio10444.PlaylistManager.action.LOAD", null, this, Radio10444_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app215998.PlaylistManager.extra.FILENAME", "Radio10444_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app215998.PlaylistManager.extra.MAX_AGE_MILLISECS", oldPlaylistMaxAgeInMilliSeconds);
		startService(intent);
	}

	private Playlist playlist;
	private SeekBar progressBar;

	private ImageButton playButton, pauseButton, stopButton;
	private TextView timeCurrentView, trackTitleView;

	/**
	 * Reconciles the cache entries for every playlist item off the main thread and returns Boolean
	 * true when any entry changed; onPostExecute then redraws the list. owner must be set before
	 * execute, since doInBackground reads it with no null check. Each loop also checks
	 * isCancelled, so cancelling stops between items.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio10444 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean mounted = false;
				String cacheState = Environment.getExternalStorageState();
				// A read-only mount still lets the existence check run; any other state makes
				// every downloaded entry count as missing.
				if (Environment.MEDIA_MOUNTED.equals(cacheState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(cacheState)) {
					mounted = true;
				}
				boolean autoDownload = CachePrefs.isAutoDownload();
				if (owner.audioService != null) {
					// Here isPlaying means the service holds this playlist, not that audio is
					// sounding.
					boolean isPlaying = owner.playlist.matches(owner.audioService.getPlaylist());
					// When the service holds another playlist, a placeholder item stands in, and
					// match then depends only on the uri comparison below.
					AudioItem currentItem = isPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
					boolean match;

					AudioItem audioItem;
					for (int i = 0, count = owner.playlist.size(); i < count && !isCancelled(); ++i) {
						audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							final String key = audioItem.uri;
							// Uris are normalized and compared ignoring case; a null uri on either
							// side means no match.
							match = (currentItem != null && audioItem.uri != null && currentItem.uri != null)
								&& AudioItem.normalize(audioItem.uri).equalsIgnoreCase(AudioItem.normalize(currentItem.uri));

							if (owner.audioCacheService.hasItem(key)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(key);
								// A downloaded entry whose file is gone, whose key is empty or
								// whose storage is unmounted has its downloaded flag cleared.
								if (cacheItem.downloaded) {
									boolean itemExists = mounted && owner.audioCacheService != null
										&& key != null && key.length() > 0
										&& new File(owner.audioCacheService.getItemPath(key)).exists();

									if (!itemExists) {
										owner.audioCacheService.setItemDownloaded(key, false);
										changed = true;
									}
								}

								final CacheItem.Status status = cacheItem.status;
								// With auto-download on, queued entries start downloading, but
								// only for remote, non-stream items.
								if (autoDownload && status == CacheItem.Status.QUEUED) {
									if (audioItem.isRemote() && !audioItem.source.isStream()) {
										owner.audioCacheService.downloadFile(audioItem.uri, false, false);
									}
								} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isPlaying || !match)) {
									owner.audioCacheService.setItemStatus(key, CacheItem.Status.STOPPED);
									changed = true;
								}
							}

							// The current item's status follows the live service state; each of
							// these sets marks changed, so every pass while audio is active
							// redraws the list.
							if (isPlaying && match) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemStatus(key, CacheItem.Status.STREAMING);
										changed = true;
									} else {
										owner.audioCacheService.setItemStatus(key, CacheItem.Status.PLAYING);
										changed = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setItemStatus(key, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a playback service only the file-existence pass runs; play statuses
					// are left as they were.
					AudioItem audioItem;
					for (int i = 0, count = owner.playlist.size(); i < count && !isCancelled(); ++i) {
						audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							final String key = audioItem.uri;
							if (owner.audioCacheService.hasItem(key)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(key);
								if (cacheItem.downloaded) {
									boolean itemExists = mounted && owner.audioCacheService != null
										&& key != null && key.length() > 0
										&& new File(owner.audioCacheService.getItemPath(key)).exists();
									if (!itemExists) {
										owner.audioCacheService.setItemDownloaded(key, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		/**
		 * Runs on the UI thread and redraws the list only when the task was not cancelled and
		 * something changed.
		 */
		@Override protected final void onPostExecute(Object result) {
			boolean changed = (Boolean)result;
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override protected final void onCancelled() {
		}

	}

	/**
	 * statusText is recorded even when no title view exists yet; the view is looked up once and
	 * cached, and onStop and playTrack clear the cache.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private boolean serviceBound = false;
	/**
	 * Set while a bind is outstanding, so onStart does not bind twice before onServiceConnected
	 * sets serviceBound.
	 */
	private boolean serviceBinding = false;
	/**
	 * Toolbar text color, rederived in applyToolbarColor from the toolbar theme with textColor as
	 * fallback.
	 */
	private int toolbarTextColor = 0xdfffffff;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries in onCreateItemMenu and
	 * the matching actions in onContextItemSelected; they start false.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareMenuEnabled = false;

	/**
	 * The caller's flag counts only when the service serves this playlist. Play and pause then
	 * swap visibility, so exactly one of them is shown whenever both views exist.
	 */
	private void updateControls(boolean active) {
		active = active && isServicePlaying();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (active) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (active) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean blinkOn = false;

	/**
	 * Each tick flips the time view between visible and invisible, which makes the time blink
	 * while playback is paused.
	 */
	private PeriodicTask blinkTimer = new PeriodicTask(new Runnable() {
		@Override public final void run() {
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	// Starts blinking the time display unless it is already blinking
	private void startBlinking() {
		if (blinkTimer != null) {
			PeriodicTask timer = blinkTimer;
			// The running flag keeps a second call from posting the repeater again while it is
			// already scheduled.
			if (!timer.running) {
				// The first toggle happens one interval after the call.
				timer.handler.postDelayed(timer.repeater, timer.mIntervalMs);
				timer.running = true;
			}
		}
	}

	// Stops blinking and leaves the time display visible
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			PeriodicTask timer = blinkTimer;
			// Removing the pending callback stops the toggling, and the view is made visible so
			// the time is not left hidden.
			timer.handler.removeCallbacks(timer.repeater);
			timer.running = false;
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Broadcasts are ignored unless the service is serving this screen's playlist, so another
	 * screen's playback does not disturb these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isServicePlaying()) {
				if ("com.mivorio.dev137436.app215998.broadcast.STATE_CHANGED".equals(action)) {
					final String stateName = intent.getStringExtra("com.mivorio.dev137436.app215998.extra.STATE");
					int playerType = intent.getIntExtra("com.mivorio.dev137436.app215998.extra.PLAYER_TYPE", 0);

					// A missing or unknown state name is ignored.
					final AudioService.PlaybackState state = AudioService.stateNamed(stateName);
					if (state == null) {
						return;
					}
					switch (state) {
						// Playing refreshes title and time, shows pause and ends any blinking.
						case Playing:
							updatePlaybackUi();
							updateControls(true);
							stopBlinking();
							break;

						// Preparing takes the new title from the service and resets the seek bar
						// and time to zero ahead of the track's start.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingTitle());
							}
							updateControls(true);
							stopBlinking();
							if (progressBar != null) {
								progressBar.setProgress(0);
							}
							setTimeText("0:00");
							break;

						// Paused shows play and blinks the time display.
						case Paused:
							updateControls(false);
							startBlinking();
							break;

						// Stopped resets progress and time, shows play and clears the title unless
						// it is the no_track placeholder.
						case Stopped:
							if (progressBar == null) {
								progressBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (progressBar != null) {
								progressBar.setProgress(0);
							}
							setTimeText("0:00");
							updateControls(false);
							stopBlinking();
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									setTrackTitle("");
								}
							}
							break;
					}

					// The list is redrawn after every state change so row indicators follow
					// playback.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev137436.app215998.broadcast.POSITION_CHANGED".equals(action)) {
					if (progressBar != null) {
						// The seek position goes straight to the seek bar and through TimeFormat
						// to the time text, so both use the same units.
						int seekPos = intent.getIntExtra("com.mivorio.dev137436.app215998.extra.SEEK_POSITION", 0);
						progressBar.setProgress(seekPos);
						setTimeText(TimeFormat.format(seekPos));
					} else {
						int seekPos = intent.getIntExtra("com.mivorio.dev137436.app215998.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormat.format(seekPos));
					}
				} else if ("com.mivorio.dev137436.app215998.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.mivorio.dev137436.app215998.extra.NOW_PLAYING_TEXT");
					// Empty text shows the no_track placeholder. While stopped, a real title is
					// blanked unless the placeholder is already shown.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
								if (statusText != null) {
									if (!statusText.equals(getString(R.string.no_track))) {
										nowPlaying = "";
									}
								}
							}
						}
					}
					setTrackTitle(nowPlaying);

				} else if ("com.mivorio.dev137436.app215998.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.mivorio.dev137436.app215998.broadcast.ERROR".equals(action)) {
					// Playback errors replace the title text; a missing message leaves the title
					// as it was.
					String message = intent.getStringExtra("com.mivorio.dev137436.app215998.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}

				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app215998.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev137436.app215998.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Brings the service's playlist in line with the given playlist, keeping the current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service already has a playlist that is neither this screen's object nor
		// field-for-field equal to it, the new one is applied only if it matches the service's;
		// otherwise the method returns without replacing anything. A service with no playlist gets
		// the new one directly.
		if (audioService != null && newPlaylist != null) {
			Playlist existingServicePlaylist = audioService.getPlaylist();
			if (existingServicePlaylist != null) {
				Playlist.reset();
				Playlist current = playlist;
				boolean same;
				// The same object skips the field-by-field comparison.
				if (current == existingServicePlaylist) {
					same = true;
				} else if (current != null) {
					same = ObjectUtil.equal(existingServicePlaylist.title, current.title)
						&& ObjectUtil.equal(existingServicePlaylist.className, current.className)
						&& ObjectUtil.equal(existingServicePlaylist.trigger, current.trigger)
						&& ObjectUtil.equal(existingServicePlaylist.folder, current.folder)
						&& ObjectUtil.equal(existingServicePlaylist.order, current.order)
						&& ObjectUtil.equal(existingServicePlaylist.initialOrder, current.initialOrder)
						&& ObjectUtil.equal(existingServicePlaylist.repeatMode, current.repeatMode)
						&& ObjectUtil.equal(existingServicePlaylist.timestamp, current.timestamp)
						&& ObjectUtil.equal(existingServicePlaylist.items, current.items)
						&& ObjectUtil.equal(existingServicePlaylist.id, current.id);
				} else {
					same = false;
				}
				if (!same) {
					// A service playlist that does not match the new one belongs to another
					// screen, so it is left alone.
					if (!existingServicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = existingServicePlaylist.getCurrentIndex();
					// The service's index is kept when its item is the service's current item.
					// Otherwise the new list is searched first for an equal item, then for a
					// case-insensitive uri match, and -1 means none was found.
					search: {
						if (index == -1 || !AudioItem.isSame(existingServicePlaylist.getItem(index), audioService.getCurrentItem())) {
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								if (newPlaylist.items != null) {
									for (int i = 0, count = newPlaylist.items.size(); i < count; ++i) {
										if (currentItem.equals(newPlaylist.items.get(i))) {
											index = i;
											break search;
										}
									}
								}
								String uri = currentItem.uri;
								if (newPlaylist.items != null && uri != null) {
									for (int i = 0, count = newPlaylist.items.size(); i < count; ++i) {
										if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
											index = i;
											break search;
										}
									}
								}
								index = -1;
							} else {
								index = -1;
							}
						}
					}
					// -1 or any out-of-range index leaves the new playlist's own index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's state so the UI keeps reporting the
				// live state after the swap.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			// Every hand-off of a playlist in this activity sets playerType to 3.
			audioService.playerType = 3;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app215998.Radio10444.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced: true when the service has no playlist or
				// holds one matching this screen's current list.
				boolean wasPlaying = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist()
						.matches(playlist));

				// Resolved before the swap, so the order in use on screen carries over to the
				// loaded list.
				Playlist.PlaybackOrder playbackOrder = resolvePlaylistMode();
				Playlist existingPlaylist = Radio10444_PlaylistManager.getCurrentPlaylist();
				if (existingPlaylist != null) {
					playlist = existingPlaylist;
					playlist.order = playbackOrder;

					syncServicePlaylist(playlist);

					refreshList();
					// The loaded list is written back through the manager under the same file
					// name.
					savePlaylist();
					// The service gets the new object only when it was serving this screen's list.
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// A paused service resumes the blinking time display after the reload.
					if (audioService != null && isServicePlaying()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.mivorio.dev137436.app215998.Radio10444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so a fresh list is built from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev137436.app215998.Radio10444.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist()
						.matches(playlist));

				// Repeat mode and order are read from the old list before the swap and copied onto
				// the expanded one, so a refresh keeps the user's settings.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder playbackOrder = resolvePlaylistMode();
				Playlist existingPlaylist = Radio10444_PlaylistManager.getCurrentPlaylist();
				if (existingPlaylist != null) {
					playlist = existingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = playbackOrder;

					syncServicePlaylist(playlist);

					refreshList();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

				}
				// The spinner stops whether or not a playlist arrived.
				stopRefreshProgress();
			} else if ("com.mivorio.dev137436.app215998.Radio10444.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev137436.app215998.Radio10444.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev137436.app215998.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException on a name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
					}
				}
			}
		}
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The adapter is created on the first call and given the new playlist afterwards. The list
	 * then scrolls to the row saved under listIndex. With refreshPending set, track 0 starts when
	 * the service is stopped, or paused on a different playlist.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// getPreferences is this activity's own preferences file, the one saveListState writes
			// to.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if (refreshPending && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean matches = playlist.matches(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Expanding the refresh action view shows progress. Without the menu item the request is
	 * remembered and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Acts only when the service serves this playlist. The title is fetched only when no title
	 * view is cached, and a position of -1 shows 0:00. While audio plays, progressUpdater is
	 * scheduled one second later, and it keeps itself going.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isServicePlaying()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingTitle());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormat.format(position));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * The manager is first given an empty playlist carrying the id, trigger, order, repeat mode
	 * and class name, then asked to fill it from the four resource arrays and save it. Its answer
	 * arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app215998.Radio10444.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio10444_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// This id is built the same way in onCreate's fresh-list path, so both paths produce
		// playlists with the same id.
		expander.id = "Radio10444" + "/" + "radio_playlist_" + "215998" + "_" + "137436" + "_" + "10444";
		expander.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
		expander.initialOrder = resolvePlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();
		Radio10444_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev137436.app215998.PlaylistManager.extra.FILES_RES_ID", R.array.Radio10444_track_files);
		intent.putExtra("com.mivorio.dev137436.app215998.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio10444_track_titles);
		intent.putExtra("com.mivorio.dev137436.app215998.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio10444_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app215998.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio10444_track_types);
		intent.putExtra("com.mivorio.dev137436.app215998.PlaylistManager.extra.FILENAME", "Radio10444_playlist.json");
		// Saving after expansion writes the same JSON file that loadPlaylist reads.
		intent.putExtra("com.mivorio.dev137436.app215998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);		
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * The current playlist is handed to the manager through its static holder before the save
	 * request, so the service writes this object.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app215998.Radio10444.PlaylistManager.action.SAVE", null, this, Radio10444_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app215998.PlaylistManager.extra.FILENAME", "Radio10444_playlist.json");
		Radio10444_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void setTimeText(String timeCode) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeCode);
		}
	}

	/**
	 * The row is looked up through the adapter's playlist, so the adapter must already exist. The
	 * service receives this playlist and a play intent for the row. If not bound, the same intent
	 * is used to bind, and updatePlaybackUi runs on connect; otherwise the UI refreshes at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem audioItem;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		audioItem = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent;
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev137436.app215998.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view makes updatePlaybackUi fetch the new track's title.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Polls the service position once a second and reschedules only while audio is playing, so it
	 * stops by itself on pause or stop. A -1 position goes to the seek bar as-is while the text
	 * shows 0:00.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override public final void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int curTime = audioService.getPosition();
					if (curTime != -1) {
						progressBar.setProgress(curTime);
						setTimeText(TimeFormat.format(curTime));
					} else {
						progressBar.setProgress(curTime);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(this, 1000);
					}
				} else {
					int curTime = audioService.getPosition();
					if (curTime != -1) {
						setTimeText(TimeFormat.format(curTime));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {			
			case REQUEST_WRITE_SETTINGS_PERMISSION_CHECK: {
				// The permission is read again instead of trusting resultCode; when granted, the
				// stored action continues, and that call may still ask for the storage permission.
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingItemPosition != -1) {
						setRingtoneWithPermission(pendingRequestCode, pendingItemPosition);
					}
				} else {					
					// Denied, so the pending action is dropped.
					pendingRequestCode = -1;
					pendingItemPosition = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev137436.app215998.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev137436.app215998.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);					
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isServicePlaying()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isServicePlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// SEQUENTIAL turns into SHUFFLE, and any other order turns into SEQUENTIAL.
				if (resolvePlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a
				// playlist the cycle starts from OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName component, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;
			AudioCacheService service = audioCacheService;
			String filename = "Radio10444_cache.dat";
			if (filename.length() > 0) {
				if (service.loadedFile != null && service.loadedFile.length() != 0) {
					if (!filename.equals(service.loadedFile)) {
						service.pendingLoadFile = filename;
						service.saveCache(service.loadedFile);
					} else {
						service.pendingLoadFile = "";
					}
				} else {
					service.loadCache(filename);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName component) {
			cacheServiceBound = false;
			pendingAdapter = null;
		}
	};

	private CacheSyncTask cacheSyncTask;

	private ServiceConnection playbackServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName component, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null) {
				if (isServicePlaying()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				if (playlist != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					} else {
						if (playlist.matches(servicePlaylist)) {
							// From here on the screen and the service share one Playlist object.
							playlist = servicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					if (refreshPending) {						
						playTrack(0);
						refreshPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName component) {
			// Only the flag is cleared here; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * The mode goes to the service and the screen playlist, then is stored by enum name under
	 * REPEAT_MODE; commit writes synchronously. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app215998.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both playlists are updated separately because they may be different objects; the order is
	 * stored by enum name under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.PlaybackOrder mode, String message) {
		if (playlist != null) {
			playlist.order = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.order = mode;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app215998.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;

		final int contextItemId = item.getItemId();
		if (contextItemId != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, contextItemId);
					} else {
						requestWriteSettingsPermission(1, contextItemId);
					}
				}
				result = true;
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, contextItemId);
					} else {
						requestWriteSettingsPermission(2, contextItemId);
					}
				}
				result = true;
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, contextItemId);
					} else {
						requestWriteSettingsPermission(3, contextItemId);
					}
				}
				result = true;
				break;
			// Shares the row's text; an empty text falls back to listening_to with the theme name.
			case 4:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(contextItemId);
						if (audioItem != null) {
							String title = getNowPlayingText(audioItem);

							if (title.length() == 0) {
								title = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				result = true;
				break;
			// Remembers the row and shows the progress dialog; onPrepareDialog starts the actual
			// fetch.
			case 6:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(contextItemId);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				result = true;
				break;
			// Downloads a remote non-stream item and asks for autoplay, through the bound cache
			// service or by intent when it is not connected.
			case 11:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(contextItemId);
					if (audioItem != null && audioItem.isRemote() && !audioItem.source.isStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri, false, true);
						} else {
							Intent intent = new Intent("com.mivorio.dev137436.app215998.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev137436.app215998.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev137436.app215998.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				result = true;
				break;
			// Same as group 11 but downloads without autoplay.
			case 12:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(contextItemId);
					if (audioItem != null && audioItem.isRemote() && !audioItem.source.isStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri, false, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev137436.app215998.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev137436.app215998.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev137436.app215998.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				result = true;
				break;
			case 13:
				if (playlist != null) {
					if (audioCacheService != null) {
						final AudioItem audioItem = playlist.getItem(contextItemId);
						if (audioItem != null) {
							AudioCacheService service = audioCacheService;
							String uri = audioItem.uri;
							if (service.cache != null && uri != null && uri.length() > 0) {
								CacheItem.Status status = service.cache.getItemStatus(uri);
								// A cancel intent goes to FileDownloader only for an item that is
								// currently downloading.
								if (status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING) {
									Intent intent = new Intent("com.mivorio.dev137436.app215998.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
									intent.putExtra("com.mivorio.dev137436.app215998.extra.FROM_URI", uri);
									service.startService(intent);
								}
							}
						}
					}
				}
				result = true;
				break;
			// Groups 14 and 15 both play the chosen row.
			case 14:
				playTrack(contextItemId);
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case 15:
				playTrack(contextItemId);
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			// Pauses only when the service serves this playlist and the row is playable.
			case 16:
			{
				if (audioService != null && playlist != null) {
					boolean canPlay = playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlayAt(contextItemId);
					if (canPlay) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				result = true;
			}
			break;
			case 17:
			{
				if (audioService != null && playlist != null) {
					boolean canPlay = playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlayAt(contextItemId);
					if (canPlay) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				result = true;
			}
			break;
			// When the row is playable in the serving playlist the queue is cleared too; in both
			// cases the item's cache count is set to 0 and the list redrawn.
			case 18:
			{
				if (audioService != null && playlist != null) {
					boolean canPlay = playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlayAt(contextItemId);
					boolean handled = false;
					if (canPlay) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.clearQueue();
						if (audioCacheService != null) {
							audioCacheService.setItemCount(playlist.getItemUri(contextItemId), 0);
						}
						handled = true;						
					} else if (audioCacheService != null) {
						audioCacheService.setItemCount(playlist.getItemUri(contextItemId), 0);
						handled = true;
					}
					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				result = true;
			}
			break;
			// Deletes the item's cached file, through the service or by intent when not connected.
			case 19:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(contextItemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev137436.app215998.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev137436.app215998.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				result = true;
				break;
			}
		}
		return !result ? super.onContextItemSelected(item) : true;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateItemMenu(ContextMenu contextMenu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				final AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					contextMenu.setHeaderTitle(audioItem.title);
					contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneAllowed) {
					if (hasPhoneService()) {
						contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationAllowed) {
					contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		// The key names must match those read back in onCreate.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				outState.putInt("TrackInfoScrollY", trackInfoScrollY = view.getScrollY());
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override protected void onDestroy() {
		// The fetch is cancelled so a late result does not post a dialog for a destroyed activity.
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
	}

	private int lastRotation = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio10444_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root's own id in place.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = ThemeResolver.getThemeId(this);
		}
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		refreshPending = false;
		if (!Radio10444_PlaylistManager.isLoading(this)) {				
			playlistExpandable = Playlist.hasSavedPlaylist(this);
			if (playlistExpandable) {
				needRefresh = true;
				// 60 * 60 * 1000 * 24 is 86,400,000 ms, one day, which fits in an int.
				long maxMilliSeconds = 60 * 60 * 1000 * 24;
				// Max age 0 is passed while track info is shown or being fetched; otherwise a
				// saved copy up to one day old is accepted.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? maxMilliSeconds : 0);
			} else {
				// expand into a fresh list
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Radio10444" + "/" + "radio_playlist_" + "215998" + "_" + "137436" + "_" + "10444";
				expander.expandState = Playlist.PlaylistExpander.ExpandState.RUNNING;
				String[] files = getResources().getStringArray(R.array.Radio10444_track_files);
				String[] titles = getResources().getStringArray(R.array.Radio10444_track_titles);
				String[] descriptions = getResources().getStringArray(R.array.Radio10444_track_descriptions);
				String[] typeStrings = getResources().getStringArray(R.array.Radio10444_track_types);
				expander.items = null;
				expander.expandState = Playlist.PlaylistExpander.ExpandState.RUNNING;
				// Items are built only when all four arrays exist and have the same length;
				// otherwise items stays null but the timestamp and DONE state are still set.
				// Leaving through the CANCELLED branch skips both.
				expand: {
					if (files != null && titles != null && descriptions != null && typeStrings != null
						&& files.length == titles.length && files.length == descriptions.length && files.length == typeStrings.length)
					{
						expander.items = new ArrayList<AudioItem>(files.length);
						AudioItem.Builder builder;
						AudioItem audioItem;
						String file;
						AudioItem.Type type;
						for (int i = 0, count = files.length; i < count; ++i) {
							if (expander.expandState != Playlist.PlaylistExpander.ExpandState.CANCELLED) {
								file = files[i];
								// valueOf throws IllegalArgumentException when a type string is
								// not an AudioItem.Type constant.
								type = AudioItem.Type.valueOf(typeStrings[i]);
								builder = new AudioItem.Builder();
								builder.file = file;
								builder.title = titles[i];
								builder.description = descriptions[i];
								builder.type = type;
								audioItem = builder.build();
								expander.items.add(audioItem);
							} else {
								break expand;
							}
						}
					}
					expander.timestamp = System.currentTimeMillis();
					expander.expandState = Playlist.PlaylistExpander.ExpandState.DONE;
				}
				expander.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
				expander.initialOrder = resolvePlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// A fresh start while the manager is busy takes the flags from the saved-playlist
			// check; a recreated one keeps its restored flags.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasSavedPlaylist(this);
				needRefresh = playlistExpandable;
			}
			if (Radio10444_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// The volume keys adjust music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		ActivityHelper.setupAd(this, contentAdLayout);
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 applies the theme's toolbar color until a swatch arrives.
		applyToolbarColor(-1);
	}

	/**
	 * An active service supplies the title, which is blanked when empty or the placeholder, plus
	 * the uri of a file-based item when asked. Otherwise the screen's current row is described by
	 * getNowPlayingText, and with neither the result is empty.
	 */
	private String nowPlayingToShare(boolean includeUri) {
		AudioItem audioItem = null;
		String nowPlaying = "";
		if (audioService != null && audioService.isActive()) {
			nowPlaying = audioService.getNowPlayingTitle();
			if ((nowPlaying == null) || (nowPlaying.length() == 0) || nowPlaying.equals(getString(R.string.no_track))) {
				nowPlaying = "";
			} else {
				nowPlaying = getString(R.string.listening_to, nowPlaying);
			}
			if (includeUri) {
				audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isFileBased()) {
					if (nowPlaying.length() > 0) nowPlaying += " ";
					nowPlaying += audioItem.uri;
				}
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			nowPlaying = getNowPlayingText(playlist.getCurrentItem());
		}
		return nowPlaying;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio10444_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, mode);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;		
	}

	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * The progress dialog id is one above the info dialog, 3 against 2.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = DIALOG_TRACK_INFO + 1;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// With no running task the cancel leaves pendingTrackItem and the dialog as
					// they are.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = progress;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistRule = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistRule != null) artistRule.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistRule != null) artistRule.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumRule = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumRule != null) albumRule.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumRule != null) albumRule.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearRule = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearRule != null) yearRule.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearRule != null) yearRule.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastRule != null) shoutcastRule.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastRule != null) shoutcastRule.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionRule = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionRule != null) descriptionRule.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll is applied after the dialog lays out its
								// text.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionRule != null) descriptionRule.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			if (pendingTrackItem != null) {
				final AudioItem audioItem = pendingTrackItem;
				// Streams are queried by uri unless it equals lastBadHtml, in which case empty
				// stream info is shown at once.
				if (audioItem.source.isStream()) {					
					if (differsFromLastBad(audioItem.uri)) {
						pendingTrackItem = audioItem;
						PlaybackCallback callback = new PlaybackCallback(new TrackInfoStreamListener(this, audioItem));
						trackInfoTask = callback;
						callback.execute(new String[] { audioItem.uri } );
					} else {						
						showTrackInfo(audioItem, StreamInfo.empty());
					}
				} else {	
					pendingTrackItem = audioItem;
					LoadCallback callbackTarget = new TrackInfoDetailsListener(this, audioItem);
					if (audioItem.isAsset()) {
						AssetLoadTask task = new AssetLoadTask(callbackTarget);
						trackInfoTask = task;							
						try {							
							String file = audioItem.uri;
							String folder = playlist.folder;					
							// The playlist folder is prefixed, so folder "music" and uri "a.mp3"
							// open "music/a.mp3".
							if (folder != null && !"".equals(folder)) {
								file = folder + "/" + file;
							}
							AssetFileDescriptor afd = getAssets().openFd(file);		
							task.execute(new AssetFileDescriptor[] { afd } );
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask  = null;
							pendingTrackItem = null;
							if (mainHandler != null) {
								mainHandler.post(new TrackInfoWithoutDetails(this, audioItem));
							}
						}
					} else {
						// Items that are neither streams nor assets are read by path from their
						// uri.
						FileInfoTask task = new FileInfoTask(callbackTarget);
						trackInfoTask = task;				
						task.execute(new String[] { audioItem.uri });						
					}
				}
			} else {
				if (mainHandler != null) {
					mainHandler.post(new TrackInfoUnavailable(this));
				}
			}
		}
	}

	/**
	 * May be called from a background listener, so the state is cleared here and the UI work is
	 * posted to the main thread. StreamInfo.empty() is compared by identity to mean no stream
	 * data.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					if (info != null && info != StreamInfo.empty()) {
						String newline = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// Two line separators put a blank line between the item title and the
							// stream's song title.
							trackInfoTitle = item.title + newline + newline + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Five lines: online or offline, current and unique listeners, peak
						// listeners, max listeners, bitrate.
						trackInfoShoutcast = (info.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newline + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newline + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newline + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are blanked so onPrepareDialog hides their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBad(item.uri);
				}
			});
		}
	}

	/** Handle menu and toolbar refresh button */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share stays only when shareMenuEnabled. Refresh stays only when needRefresh, and its
		// item is kept for the spinner, replaying a spinner requested earlier. The base class
		// receives the inflater with false.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {					
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private boolean retainingConfig;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained for a configuration change; onPause clears it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, under listIndex, which refreshList
	 * scrolls back to; the playback state name and current index are stored too.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override protected void onPause() {
		super.onPause();
		saveListState();
		retainingConfig = false;
	}

	/**
	 * When a saved playlist exists, the manager's last status picks the reload: EXPANDED expands
	 * again, and SAVED loads a copy up to one day old.
	 */
	@Override protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityHelper.resume();

			PlaylistStatus status = Radio10444_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long oneDay = 60 * 60 * 1000 * 24;
				loadPlaylist(oneDay);
			}
		}
	}

	@Override protected void onResume() {
		super.onResume();
	}

	protected void onStop() {
		// Undoes onStart in reverse: the playlist is saved unless a save is running, the cache
		// task cancelled, the service unbound, the receivers unregistered and the cached views
		// dropped, so the next start looks them up again.
		super.onStop();

		if (playlistExpandable && !Radio10444_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playbackServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		progressBar = null;
		stopRefreshProgress();
	}

	protected void onStart() {
		// The flags and null checks make each bind and registration happen once per start, pairing
		// with the teardown in onStop. Receivers are registered here rather than in onCreate, so
		// broadcasts reach this screen only while it is visible.
		super.onStart();
		streamingMode = PodcastPreferences.getDefaultPlayMode(this);
		progressBar = (SeekBar)findViewById(R.id.seekbar);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev137436.app215998.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app215998.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates the service if it is not running, and
			// playbackServiceConnection receives it.
			bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app215998.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app215998.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app215998.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app215998.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app215998.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app215998.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev137436.app215998.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}

		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app215998.Radio10444.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app215998.Radio10444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app215998.Radio10444.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app215998.Radio10444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app215998.Radio10444.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();
		if (id == R.id.share) {
			String nowPlaying = nowPlayingToShare(true);

			// An empty text falls back to listening_to with the theme name.
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);
			result = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			result = true;
		}else if (id == R.id.refresh) {
			saveListState();
			// The scroll position is saved first so refreshList can restore it after the
			// expansion.
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			result = true;
		} else if (id == R.id.shuffle_mode_on) {
			setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
			result = false;
		} else if (id == R.id.shuffle_mode_off) {
			setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
			result = false;
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
		} else if (id == R.id.goto_current_track) {
			if (isServicePlaying() && audioService.getPlaybackState() != AudioService.PlaybackState.Stopped) {
				layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			result = true;
		}
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * The order of the screen's playlist, else the one saved under PLAYLIST_MODE, else SEQUENTIAL.
	 */
	private Playlist.PlaybackOrder resolvePlaylistMode() {
		Playlist.PlaybackOrder mode = null;
		if (mode == null) {
			// last ditch attempt to use previous mode
			if (playlist != null) {
				mode = playlist.order;
			} else if (audioService != null) {
				// Without a screen playlist the bound service's default order is used, and
				// SEQUENTIAL only when neither exists.
				mode = audioService.getDefaultOrder();
			} else {
				mode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

}
