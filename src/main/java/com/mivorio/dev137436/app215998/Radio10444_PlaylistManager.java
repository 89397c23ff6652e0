/*
 * Runs playlist jobs in the background, one queued intent at a time, for three actions: LOAD reads
 * a saved playlist file, EXPAND builds a fuller playlist from the current one plus string-array
 * resources, and SAVE writes the current playlist to a file. The working playlist lives in a
 * static field shared across service instances, so EXPAND and SAVE act on whatever LOAD, EXPAND or
 * setCurrentPlaylist last stored there. Each step records a status in private SharedPreferences,
 * which the static query methods read back. Outcomes are announced by broadcasts carrying
 * filename, status or playlist-id extras. A CANCEL intent is acted on in onStartCommand, so it can
 * interrupt a job already running.
 */
package com.mivorio.dev137436.app215998;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev137436.app215998.Playlist.PlaylistExpander;
import com.mivorio.dev137436.app215998.Playlist.PlaylistExpander.ExpandState;
import com.mivorio.dev137436.app215998.Playlist.PlaylistLoader;
import com.mivorio.dev137436.app215998.Playlist.PlaylistLoader.LoadState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio10444_PlaylistManager extends IntentService {
	/**
	 * Outlives each service instance. It is replaced only after a successful load or expand, just
	 * before the success broadcast.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 * setStatus keeps it equal to the persisted copy.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set on the main thread by a CANCEL intent and polled by the worker between steps.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader of the latest load or save, kept so cancellation and onDestroy can reach it from the
	 * main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	public Radio10444_PlaylistManager() {
		// IntentService uses this string as the name of its worker thread.
		super("Radio10444_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist, or null with the reason in status: STALE, NOT_FOUND or ERROR_LOADING.
	 * A cancelled load also returns null but leaves status as it was, and the caller deals with
	 * that case.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before the load, so the time spent reading does not count toward the
				// playlist's age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() == false && (loader.state == LoadState.ERROR) == false) {
					// a non-positive max age means the saved playlist never goes stale
					long actualAge = currentTime - loader.timestamp;
					// With the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms ago
					// is stale. So is one stamped in the future, whose age is negative.
					if(maxAgeMillisecs > 0 && (actualAge < 0 || actualAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if(loader.state == LoadState.ERROR) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gives UNKNOWN when nothing has been saved yet. Stored values come only from setStatus via
	 * name(), so valueOf gets a valid constant back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must use the same preferences name and key as setStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev137436.app215998.Radio10444.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio10444_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Writes to an app-private file, replacing any earlier one. A null playlist or a null or empty
	 * filename gives ERROR_SAVING and an error broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			try {
				if(loader != null) {
					// Status is already SAVING, and onDestroy skips marking the loader cancelled
					// in that state, so a save is left to finish.
					loader.state = LoadState.RUNNING;
					DataOutputStream dos = null;
					try {
						dos = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
						loader.write(dos);
						loader.state = LoadState.DONE;
					} catch (IOException e) {
						loader.state = LoadState.ERROR;
						// Rethrown so the outer handler records ERROR_SAVING and broadcasts the
						// error.
						throw e;
					} finally {
						try {
							if(dos != null) {
								try {
									dos.flush();
								} finally {
									// Close runs even if flush throws. A failure in either one
									// reaches the outer handler and skips the SAVED broadcast.
									dos.close();
								}
							}
						} catch (IOException e) {
							throw e;
						}
					}
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev137436.app215998.Radio10444.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev137436.app215998.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				}
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so the new status is visible to readStatus as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app215998.Radio10444.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the current status field, so every caller sets the failure status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app215998.Radio10444.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app215998.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			intent.putExtra("com.mivorio.dev137436.app215998.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			intent.putExtra("com.mivorio.dev137436.app215998.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// An expansion counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// An expansion counts as saving too, since it may end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy() {
		// Runs on the main thread and only flags the work. The worker thread sees the flag through
		// the loader's or expander's own checks.
		if(this.status != PlaylistStatus.SAVING && loader != null && (loader.state == LoadState.PENDING || loader.state == LoadState.RUNNING)) {
			loader.state = LoadState.CANCELLED;
		}
		if(expander != null && (expander.expandState == ExpandState.PENDING || expander.expandState == ExpandState.RUNNING)) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread. Intents are handled one after another in the order they were
		// queued.
		if(intent != null) {
			final String action = intent.getAction();
			if("com.mivorio.dev137436.app215998.Radio10444.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev137436.app215998.PlaylistManager.extra.FILENAME");
				// The default of 24*60*60*1000 is 86,400,000 ms, one day. A value of zero or less
				// disables the age check.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev137436.app215998.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel seen here drops the loaded playlist, even a fresh one. It is never
					// made current.
					if(cancelled == true || (loader != null && loader.isCancelled() == true) || (expander != null && expander.isCancelled() == true)) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist != null) {
						if(playlist != null) {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev137436.app215998.Radio10444.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so receivers that call
							// getCurrentPlaylist get the new playlist.
							Radio10444_PlaylistManager.setCurrentPlaylist(playlist);
							i.putExtra("com.mivorio.dev137436.app215998.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction("com.mivorio.dev137436.app215998.Radio10444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist left, for example STALE or NOT_FOUND.
						i.putExtra("com.mivorio.dev137436.app215998.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.mivorio.dev137436.app215998.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(i);
					}
				}
			} else if("com.mivorio.dev137436.app215998.Radio10444.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist = Radio10444_PlaylistManager.getCurrentPlaylist();
				if(basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Taken from the base playlist so the cancel and error broadcasts name it even
					// when expansion fails.
					String playlistId = basePlaylist.id;
					// All four array ids must be real resources. A missing one defaults to 0, and
					// getStringArray throws Resources.NotFoundException for an id that does not
					// exist.
					int filesResId = intent.getIntExtra("com.mivorio.dev137436.app215998.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app215998.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app215998.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app215998.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev137436.app215998.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename passes this test. If saving is requested anyway,
					// savePlaylist rejects the name with ERROR_SAVING.
					if(!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev137436.app215998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					Playlist playlist = null;
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					} else if(basePlaylist != null) {
						Resources res = getResources();
						if(res != null) {
							expander = new PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if(expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackType = res.getStringArray(trackTypesResId);
								// The new playlist inherits the base playlist's metadata, since
								// the expander takes only the id and title in its constructor.
								expander.description = basePlaylist.description;
								expander.artwork = basePlaylist.artwork;
								expander.author = basePlaylist.author;
								expander.link = basePlaylist.link;
								// The four arrays are passed side by side, presumably one entry
								// per track across all of them.
								playlist = expander.expand(files, titles, descriptions, trackType).getPlaylist();
							}
						}
					}
					// Cancellation during expansion wins over a result, so a partly built playlist
					// is never published.
					if(expander != null && expander.isCancelled() == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if(playlist != null) {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev137436.app215998.Radio10444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							Radio10444_PlaylistManager.setCurrentPlaylist(playlist);
							i.putExtra("com.mivorio.dev137436.app215998.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(i);
						}
						// The save runs after the EXPANDED broadcast, so listeners then see the
						// status move on to SAVING and then SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if("com.mivorio.dev137436.app215998.Radio10444.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Radio10444_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev137436.app215998.PlaylistManager.extra.FILENAME"));
			} else if("com.mivorio.dev137436.app215998.Radio10444.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while the worker is busy. The CANCEL intent itself is still queued and does
		// nothing in onHandleIntent.
		if(intent != null && "com.mivorio.dev137436.app215998.Radio10444.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = LoadState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
