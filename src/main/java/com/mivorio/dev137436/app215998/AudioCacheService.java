/*
 * Runs an Android service that keeps a map of audio URIs to local cache files and exposes it
 * through CacheStore, answering each query from that map or with a neutral default once the map is
 * gone. Commands arrive as start intents in onStartCommand and go to downloadFile,
 * deleteCachedFile, saveCache or loadCache, which hand the slow work to separate downloader, saver
 * and loader services. Those services report back by broadcast to three receivers registered in
 * onCreate, which update item states and, for most results, send a broadcast under this service's
 * own action names. The savingFile and loadingFile fields match each result to the request in
 * flight, and pendingLoadFile holds a load of a file still being saved until that save ends.
 */
package com.mivorio.dev137436.app215998;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev137436.app215998.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	
    /**
     * Name of the cache file last loaded successfully; onDestroy saves the map back to it, and
     * while it stays empty that final save does nothing.
     */
    String loadedFile = "";
    /**
     * A load requested while a save of the same file was running; it is started once the saver
     * reports back and is cleared as soon as that load starts.
     */
    String pendingLoadFile = "";
    /**
     * Holds the live map that the CacheStore methods below delegate to. It is replaced wholesale
     * when a load finishes and set to null in onDestroy, after which the delegates return empty,
     * false or NONE defaults.
     */
    CacheStore cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Together with savingFile, records the save in flight; saveCache sets both and the saver
     * receiver clears them on SAVED, CANCELLED or ERROR, but only for the matching file name.
     */
    private boolean saving;
    private String savingFile; 
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * loading and loadingFile mirror the save pair for the loader service; loadingFile is what the
     * loader receiver compares incoming file names with.
     */
    private boolean loading;
    private String loadingFile;
    
	/**
	 * Like the other CacheStore methods here, passes the call to the map and, once onDestroy has
	 * set it to null, returns an empty item instead.
	 */
	@Override
	public CacheItem getItem(String path) {
		return cache != null ? cache.getItem(path) : CacheItem.empty();
	}
	
    @Override
	public String getCachePath() {
		return cache != null ? cache.getCachePath() : "";
	}

    /**
     * Stores an outside listener; the listener placed on the map in onCreate or after a load calls
     * it after broadcasting each status change, so it may be set before or after the map is
     * replaced.
     */
    @Override
	public void setListener(Listener listener) {
    	this.listener = listener;
	}

	private Listener listener;
	
	/**
	 * Like the setters below, does nothing once the map is gone.
	 */
	@Override
	public void setItemCount(String path, int count) {
		if (cache != null) {
		    cache.setItemCount(path, count);
		}
	}
	
	@Override
	public void setItemStatusAt(String path, int index, Status status) {
		if (cache != null) {
		    cache.setItemStatusAt(path, index, status);
		}
	}
	
    @Override
    public void setItemStatus(String path, Status status) {
    	if (cache != null) {
		    cache.setItemStatus(path, status);
		}
    }
    
    @Override
    public void setItemPath(String path, String cachedPath) {
    	if (cache != null) {
		    cache.setItemPath(path, cachedPath);
		}
    }

    @Override
    public void setItemDownloaded(String path, boolean downloaded) {
    	if (cache != null) {
		    cache.setItemDownloaded(path, downloaded);
		}
    }
    
    /**
     * Starts a download of the audio at path into the cache, or reports it as already present.
     * Returns true when either a broadcast was sent or the downloader service was started, not
     * when the file has arrived; returns false for a null or empty path, a missing map, or no
     * network. Example: a cached item whose local file was deleted passes the isCached test but
     * fails exists(), so it falls through to a fresh download.
     */
    public boolean downloadFile(final String path, boolean overwrite, boolean autoPlay) {
    	if (cache != null && path != null && path.length() > 0) {
        	if (!overwrite && cache.isCached(path)) {
        		// file is already downloaded
        		String rpath = cache.getItemPath(path);
        		// The map can still mark an item cached after its file was removed from disk, so
        		// the file itself is checked before it is reported as ready.
        		File f = new File(rpath);
        		if (f.exists()) {
        			setItemStatus(path, Status.READY);
            		Intent intent = new Intent();
        		    intent.setAction("com.mivorio.dev137436.app215998.AudioCache.broadcast.ALREADY_IN_CACHE");
        		    intent.addCategory(Intent.CATEGORY_DEFAULT);
        		    intent.putExtra("com.mivorio.dev137436.app215998.extra.FROM_URI", path);
        		    intent.putExtra("com.mivorio.dev137436.app215998.extra.TO_PATH", rpath);
        		    intent.putExtra("com.mivorio.dev137436.app215998.extra.AUTOPLAY", autoPlay);
        		    // Receivers get the source URI, the local path and the caller's autoplay
        		    // choice, so playback can begin without any download.
        		    sendBroadcast(intent);
            		return true;
        		}
        	}
        	// Without a network connection nothing is queued and false is returned, even for a
        	// cached item whose file is missing.
        	if (NetworkChecker.isNetworkAvailable(this)) {
        		// QUEUED is set before the downloader starts; the downloader's DOWNLOADING
        		// broadcast later moves the item on through the receiver below.
        		setItemStatus(path, Status.QUEUED);
                File f = new File(cache.getCachePath());
                // Creates the cache directory and any parents if absent; the result is not
                // checked.
                f.mkdirs();
                // A fresh local file name is created and stored on the item before the intent is
                // built, so the TO_PATH extra read back just below is that new name.
                String filename = cache.createItemPath(path);
                setItemPath(path, filename);
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.mivorio.dev137436.app215998.extra.FROM_URI", path);
                i.putExtra("com.mivorio.dev137436.app215998.extra.TO_PATH", cache.getItemPath(path));
                i.putExtra("com.mivorio.dev137436.app215998.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.mivorio.dev137436.app215998.extra.AUTOPLAY", autoPlay);
                i.putExtra("com.mivorio.dev137436.app215998.extra.OVERWRITE", overwrite); 
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                i.putStringArrayListExtra("com.mivorio.dev137436.app215998.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(i);
                return true;
        	}	
        }
    	return false;
    }

    /**
     * Sends the generic ERROR action with an empty FILE extra, so receivers cannot tell which item
     * failed; used when the saver, loader or downloader gives no detail.
     */
    final void broadcastError() {
		Intent intent = new Intent();
	    intent.setAction("com.mivorio.dev137436.app215998.AudioCache.broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.mivorio.dev137436.app215998.extra.FILE", "");
	    sendBroadcast(intent);    	
    }

    /**
     * Called from the map's listener for each reported status change; the status is sent as its
     * enum constant name, a String rather than the enum itself.
     */
    final void broadcastStatusChange(String path, Status status) {
		Intent intent = new Intent();
	    intent.setAction("com.mivorio.dev137436.app215998.AudioCache.broadcast.STATUS_CHANGE");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.mivorio.dev137436.app215998.extra.STATUS", status.name());
	    intent.putExtra("com.mivorio.dev137436.app215998.extra.FILE", path);
	    sendBroadcast(intent);    	
    }

	@Override
	public boolean hasItem(String path) {
		return cache != null ? cache.hasItem(path) : false;
	}

	@Override
	public boolean isCached(String path) {
		return cache != null ? cache.isCached(path) : false;
	}

	@Override
	public Status getItemStatus(String path) {
	    return cache != null ? cache.getItemStatus(path) : Status.NONE;
	}
	
	@Override
	public String getItemPath(String path) {
	    return cache != null ? cache.getItemPath(path) : "";
	}
	
	@Override
	public String getItemName(String path) {
	    return cache != null ? cache.getItemName(path) : "";
	}
	
	@Override
	public String createItemPath(String path) {
	    return cache != null ? cache.createItemPath(path) : "";
	}

	/**
	 * Passes the whole map to the saver service as a Parcelable extra. A null or empty name, a
	 * missing map or a save of the same name already running is ignored. A save under another name
	 * while one runs replaces savingFile, so the earlier save's result no longer matches and the
	 * saver receiver drops it.
	 */
	void saveCache(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (cache != null) {
				if (fileName.equals(savingFile)) {
					return;
				}
				Intent i = new Intent(this, AudioCacheSaver.class);
				// The cast holds for every map this class assigns: the field initializer, onCreate
				// and the loader receiver each store an AudioCacheMap.
				AudioCacheMap cacheMap = (AudioCacheMap)cache;
				i.putExtra("com.mivorio.dev137436.app215998.extra.AUDIO_CACHE", cacheMap);
				i.putExtra("com.mivorio.dev137436.app215998.extra.FILENAME", fileName);
				saving = true;
				savingFile = fileName;
				startService(i);
			}
		}
	}
	
	/**
	 * Asks the loader service to read the named file; its result replaces the map in the loader
	 * receiver. Skips a null or empty name, a missing map, or the same name already loading.
	 * Example: with a.dat being saved, a load of a.dat only sets pendingLoadFile, and the SAVED
	 * broadcast for a.dat later calls this again with saving false, so the load starts.
	 */
	void loadCache(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (cache != null) {
				if (fileName.equals(loadingFile)) {
					return;
				}
				// While a save of this file runs, the load is queued and started when the save ends.
				if (saving && fileName.equals(savingFile)) {
					pendingLoadFile = fileName;
					return;
				}
				Intent i = new Intent(this, AudioCacheLoader.class);
				i.putExtra("com.mivorio.dev137436.app215998.extra.FILENAME", fileName);
				loading = true;
				loadingFile = fileName;
				startService(i);
				// Clears the queue entry when this call is the deferred load, so it is not started
				// a second time.
				if (fileName.equals(pendingLoadFile)) {
					pendingLoadFile = "";
				}
			}
		}
	}
	
	/**
	 * Removes the local copy of uri while keeping its entry, which is reset to READY and marked
	 * not downloaded. Returns false without a network connection, for an item not marked cached,
	 * or for a null or empty uri; otherwise true, even when the item has no stored path and
	 * nothing is changed.
	 */
	public boolean deleteCachedFile(final String uri) {
	    if (cache != null && uri != null && uri.length() > 0) {
	        if (!NetworkChecker.isNetworkAvailable(this) || !cache.isCached(uri)) {
	            return false;
	        }
	        String p = cache.getItemPath(uri);
	        if (p != null && p.length() > 0) {
	            File f = new File(p);
	            if (f.exists()) {
	                final String path = p;
                    // DeleteFileTask performs the delete, and its callback updates the map and
                    // broadcasts DELETED on success, or an ERROR whose message names the path on
                    // failure.
                    new DeleteFileTask(new DeleteFileTask.Callback() {
                        public final void onResult(boolean deleted) {
                            if (deleted) {
                                cache.setItemDownloaded(uri, false);
                                cache.setItemStatus(uri, CacheItem.Status.READY);
                                broadcastFileDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(new String [] { path });
	            } else {
                    // A file already gone from disk counts as deleted: the entry is reset the same
                    // way, but no DELETED broadcast is sent.
                    cache.setItemDownloaded(uri, false);
                    cache.setItemStatus(uri, CacheItem.Status.READY);
	            }
	        }
            return true;
	    }
	    return false;
	}	
	
    /**
     * Sent after a successful delete with the source URI and the removed local path.
     */
    final void broadcastFileDeleted(String path, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app215998.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app215998.extra.FROM_URI", path);
        intent.putExtra("com.mivorio.dev137436.app215998.extra.TO_PATH", filename);
        sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError but adds a readable message and the item's URI.
     */
    final void broadcastErrorMessage(String path, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app215998.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app215998.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev137436.app215998.extra.FILE", path);
        sendBroadcast(intent);    	
    }

	/**
	 * Returns a new ServiceBinder holding this service on every bind.
	 */
	@Override
    public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Ensures a usable map, wires its status changes to broadcasts and the outside listener, and
	 * registers the three receivers that carry results back from the worker services. Each
	 * receiver is created only if absent, and its matching flags are reset so no save or load
	 * counts as running at start.
	 */
	@Override
	public void onCreate() {
		// The field initializer already supplies a map; this check also replaces the EMPTY
		// sentinel with a real one.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
        // Each status change the map reports becomes a STATUS_CHANGE broadcast and then a call to
        // the outside listener, if one is set.
        cache.setListener(new Listener() {
            @Override
            public void onStatusChanged(String path, Status status) {
            	broadcastStatusChange(path, status);
            	if (listener != null) {
            		listener.onStatusChanged(path, status);
            	}
            }});
                if (downloaderReceiver == null) {
                    IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app215998.FileDownloader.broadcast.DOWNLOADED");
                    intentFilter.addAction("com.mivorio.dev137436.app215998.FileDownloader.broadcast.DOWNLOADING");
                    intentFilter.addAction("com.mivorio.dev137436.app215998.FileDownloader.broadcast.CANCELLED");
                    intentFilter.addAction("com.mivorio.dev137436.app215998.FileDownloader.broadcast.ERROR");
                    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                    downloaderReceiver = new FileDownloaderReceiver();
                    if (downloaderReceiver != null) {
                        registerAppReceiver(downloaderReceiver, intentFilter); 
                    }
                }
                if (saverReceiver == null) {
                    IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app215998.AudioCacheSaver.broadcast.SAVED");
                    intentFilter.addAction("com.mivorio.dev137436.app215998.AudioCacheSaver.broadcast.CANCELLED");
                    intentFilter.addAction("com.mivorio.dev137436.app215998.AudioCacheSaver.broadcast.ERROR");
                    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                    saverReceiver = new AudioCacheSaverReceiver();
                    if (saverReceiver != null) {
                        registerAppReceiver(saverReceiver, intentFilter);
                        saving = false;
                        savingFile = "";
                    }                
                }
                if (loaderReceiver == null) {
                    IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app215998.AudioCacheLoader.broadcast.LOADED");
                    intentFilter.addAction("com.mivorio.dev137436.app215998.AudioCacheLoader.broadcast.CANCELLED");
                    intentFilter.addAction("com.mivorio.dev137436.app215998.AudioCacheLoader.broadcast.ERROR");
                    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                    loaderReceiver = new AudioCacheLoaderReceiver();
                    if (loaderReceiver != null) {
                        registerAppReceiver(loaderReceiver, intentFilter);
                        loading = false;
                        loadingFile = "";
                    }                
                }
	}

	/**
	 * From Android 13 (TIRAMISU) the RECEIVER_NOT_EXPORTED flag keeps broadcasts from other apps
	 * out of these receivers; older releases have no such flag and use the plain call.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Receivers are unregistered first and their flags reset, then the map is saved to the last
	 * loaded file and dropped. Resetting savingFile is what lets the final saveCache pass its
	 * duplicate check; that save's result arrives with no saver receiver registered here.
	 */
	@Override
    public void onDestroy() {
	    if (downloaderReceiver != null) {
	        unregisterReceiver(downloaderReceiver);
	        downloaderReceiver = null;
	    }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // When no load ever succeeded, loadedFile is empty and saveCache returns without saving.
        saveCache(loadedFile);
        if (cache != null) {
        	// Detaching the listener leaves the map with no callback into this destroyed service.
        	cache.setListener(null);
        }
        cache = null;
	}

	/**
	 * Dispatches one command per start intent by its action; START and SET_ITEM do nothing beyond
	 * the service being created. Both cache actions fall back to the same default file name when
	 * FILENAME is missing or empty. START_NOT_STICKY means the system does not recreate the
	 * service with a null intent after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
	    if (action.equals("com.mivorio.dev137436.app215998.AudioCache.action.START")) {
	    	// this is just to create the service
	    } else if (action.equals("com.mivorio.dev137436.app215998.AudioCache.action.SAVE_CACHE")) { 
	    	String fileName = intent.getStringExtra("com.mivorio.dev137436.app215998.extra.FILENAME");
	    	if (fileName == null || fileName.length() == 0) {
	    		fileName = "com.mivorio.dev137436.app215998_cache.dat";
	    	}
	    	saveCache(fileName);
	    } else if (action.equals("com.mivorio.dev137436.app215998.AudioCache.action.LOAD_CACHE")) {
	    	String fileName = intent.getStringExtra("com.mivorio.dev137436.app215998.extra.FILENAME");
	    	if (fileName == null || fileName.length() == 0) {
	    		fileName = "com.mivorio.dev137436.app215998_cache.dat";
	    	}
	    	loadCache(fileName);
	    } else if (action.equals("com.mivorio.dev137436.app215998.AudioCache.action.SET_ITEM")) {
	    	
	    } else if (action.equals("com.mivorio.dev137436.app215998.AudioCache.action.DOWNLOAD")) {
	    	boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app215998.extra.OVERWRITE", false);
	    	boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app215998.extra.AUTOPLAY", false);
	    	// A missing FROM_URI extra arrives as null, which downloadFile rejects by returning
	    	// false.
	    	downloadFile(intent.getStringExtra("com.mivorio.dev137436.app215998.extra.FROM_URI"), overwrite, autoplay);
	    } else if (action.equals("com.mivorio.dev137436.app215998.AudioCache.action.DELETE")) {
	    	// deleteCachedFile likewise returns false for a null URI.
	    	deleteCachedFile(intent.getStringExtra("com.mivorio.dev137436.app215998.extra.FROM_URI"));
        }
		return Service.START_NOT_STICKY;
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again after all have
	 * unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

    /**
     * Turns the downloader service's broadcasts into item state changes. Each branch acts only
     * when the broadcast names a non-empty URI the map already holds, so reports for unknown URIs
     * are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
    	
        @Override   public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app215998.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            	String from = intent.getStringExtra("com.mivorio.dev137436.app215998.extra.FROM_URI");
            	if (from != null && from.length() > 0) {
            		String to = intent.getStringExtra("com.mivorio.dev137436.app215998.extra.TO_PATH");
					if (cache.hasItem(from)) {
						// only for items this cache already knows about
						cache.setItemStatus(from, Status.DOWNLOADING);
				    	broadcastDownloading(from, to);
					}
            	}
            }
            // This test starts a new if rather than an else-if; the actions differ, so at most one
            // branch runs for a broadcast.
            if ("com.mivorio.dev137436.app215998.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            	String from = intent.getStringExtra("com.mivorio.dev137436.app215998.extra.FROM_URI");
            	if (from != null && from.length() > 0) {
            		String to = intent.getStringExtra("com.mivorio.dev137436.app215998.extra.TO_PATH");
				    if (cache.hasItem(from)) {
						cache.setItemDownloaded(from, true);
						cache.setItemStatus(from, Status.DOWNLOADED);
		                // The autoplay value is read from this broadcast rather than stored here,
		                // so it is whatever the downloader's broadcast carries.
		                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app215998.extra.AUTOPLAY", false);
				    	broadcastAudioDownloaded(from, to, autoplay);
				    }
            	}
            } else if ("com.mivorio.dev137436.app215998.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	String from = intent.getStringExtra("com.mivorio.dev137436.app215998.extra.FROM_URI");
            	if (from != null && from.length() > 0) {
				    if (cache.hasItem(from)) {
						// A cancelled download only changes the status; no broadcast of its own is
						// sent from here.
						cache.setItemStatus(from, Status.CANCELLED);
				    }
            	}
            } else if ("com.mivorio.dev137436.app215998.FileDownloader.broadcast.ERROR".equals(action)) {
            	String from = intent.getStringExtra("com.mivorio.dev137436.app215998.extra.FROM_URI");
            	if (from != null && from.length() > 0) {
				    if (cache.hasItem(from)) {
						cache.setItemStatus(from, Status.ERROR);
	                    String message = intent.getStringExtra("com.mivorio.dev137436.app215998.extra.ERROR_MESSAGE");
	                    // The downloader's message is passed on with the URI when present, otherwise
	                    // an error with an empty file name is sent.
	                    if (message != null && message.length() > 0) {
	                        broadcastErrorMessage(from, message);
	                    } else {
	                        broadcastError();
	                    }
				    }
            	}
            }
        }
    }

    /**
     * Ends the save in flight on SAVED, CANCELLED or ERROR. A broadcast whose file name differs
     * from savingFile, such as one from a save that a later saveCache replaced, is ignored. All
     * three outcomes then start a load that was waiting on this save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override   public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app215998.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app215998.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                	 broadcastCacheSaved(filename);
                	 saving = false;
                	 savingFile = "";
                	 // if we have a pending load start it now
                	 if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                		 // saving is already false here, so loadCache no longer defers; it clears
                		 // pendingLoadFile itself when it starts, and the next line clears it also
                		 // when loadCache skipped the call.
                		 loadCache(pendingLoadFile);
                		 pendingLoadFile = "";
                	 }
                }
            } else if ("com.mivorio.dev137436.app215998.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app215998.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                	broadcastCancelled(filename);
                	saving = false;
                	savingFile = "";
                	// if we have a pending load start it now
                	if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
               		    loadCache(pendingLoadFile);
               		    pendingLoadFile = "";
                	}
                }
            } else if ("com.mivorio.dev137436.app215998.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app215998.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                	// The generic error carries no file name, so listeners learn only that the
                	// save failed.
                	broadcastError();
                	saving = false;
                	savingFile = "";
                	// if we have a pending load start it now
                	if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
               		    loadCache(pendingLoadFile);
               		    pendingLoadFile = "";
                	}
                }
            }
        }
    }

    /**
     * Sent while a known item is being fetched, with its URI and target path.
     */
    final void broadcastDownloading(String path, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app215998.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app215998.extra.FROM_URI", path);
        intent.putExtra("com.mivorio.dev137436.app215998.extra.TO_PATH", filename);
        sendBroadcast(intent);    	
    }

    /**
     * Passes the autoplay flag on together with the URI and the local path of the finished file.
     */
    final void broadcastAudioDownloaded(String path, String filename, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app215998.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app215998.extra.FROM_URI", path);
        intent.putExtra("com.mivorio.dev137436.app215998.extra.TO_PATH", filename);
        intent.putExtra("com.mivorio.dev137436.app215998.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);    	
    }

    /**
     * Variant of the generic error that names a file in the FILE extra.
     */
    final void broadcastError(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app215998.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app215998.extra.FILE", filename);
        sendBroadcast(intent);    	
    }
    
    /**
     * Sent after a loaded map has replaced the old one and been given its listener.
     */
    final void broadcastCacheLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app215998.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app215998.extra.FILENAME", filename);
        sendBroadcast(intent);    	
    }

    final void broadcastCacheSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app215998.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app215998.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads; the action is the same, so only the
     * FILENAME extra differs.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app215998.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app215998.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

	
    /**
     * Finishes the load in flight, matching on loadingFile as the saver receiver does with
     * savingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override   public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app215998.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app215998.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                	loadedFile = filename;
                	// The map read by the loader replaces the current one entirely rather than
                	// merging into it; loadedFile records the file onDestroy will save it back to.
                	cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev137436.app215998.extra.AUDIO_CACHE");
                	if (filename.equals(pendingLoadFile)) {
                		pendingLoadFile = "";
                	}
                	// The new map is given the same forwarding listener that onCreate set on the
                	// first one, so its status changes reach broadcasts and the outside listener.
                	cache.setListener(new Listener() {
                        @Override
                        public void onStatusChanged(String path, Status status) {
                        	broadcastStatusChange(path, status);
                        	if (listener != null) {
                        		listener.onStatusChanged(path, status);
                        	}
                        }});
                    // The LOADED broadcast goes out only after the new map and its listener are in
                    // place.
                    broadcastCacheLoaded(filename);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev137436.app215998.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app215998.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                	broadcastCancelled(filename);
                	loading = false;
                	loadingFile = "";
                }
            } else if ("com.mivorio.dev137436.app215998.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app215998.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                	broadcastError();
                	loading = false;
                	loadingFile = "";
                }
            }
        }
    }
}
