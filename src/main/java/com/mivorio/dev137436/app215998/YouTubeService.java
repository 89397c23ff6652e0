/*
 * Refreshes one feed per intent on the IntentService worker thread. It reads the channel id and
 * feed URL from the extras, broadcasts a starting intent, and picks a FeedFetcher call from the
 * URL's last path segment; the fetcher writes through the content resolver. After a successful
 * fetch it saves the start time for the channel in shared preferences and, if asked, deletes that
 * channel's entries the fetch did not rewrite. Failures are shown as toasts on the main thread,
 * and a processed broadcast is sent once the static run count is back at zero.
 */
package com.mivorio.dev137436.app215998;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

public class YouTubeService extends IntentService {

    /**
     * Static count of runs in progress, raised and lowered inside onHandleIntent. The processed
     * broadcast is sent only when it returns to 0. Intents without extras never change it.
     */
    private static int runningCount = 0;
    private long channelId = -1;
    private String feedUrl = "";
    /**
     * Created in onCreate on the main thread, so toasts posted through it run there and not on the
     * worker thread that calls onHandleIntent.
     */
    private Handler handler = null;

    public YouTubeService() {
        super("YouTubeService");
    }

    private void showToast(String message) {
        if (handler != null) {
            handler.post(new ToastRunnable(message, getApplicationContext()));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent without extras does nothing and sends neither broadcast. getLong gives 0 when
        // CHANNEL_ID is absent. feedUrl is null when URL is absent, and the URL check below then
        // counts the run as failed.
        Bundle extras = intent.getExtras();
        this.feedUrl = "";
        if (extras != null) {
            channelId = extras.getLong("CHANNEL_ID");
            this.feedUrl = extras.getString("URL");
            {
                Intent startingMsg = new Intent();
                startingMsg.setAction("com.mivorio.dev137436.app215998.intent.action.FEED_STARTING");
                startingMsg.addCategory(Intent.CATEGORY_DEFAULT);
                startingMsg.putExtra("URL", feedUrl);
                startingMsg.putExtra("STARTING", true);
                sendBroadcast(startingMsg);
            }
            runningCount++;
            // The start time is the cutoff for removing entries the fetch did not touch; after a
            // successful fetch it is saved in preferences under the channel id.
            String startDate = DateUtils.formatNow();
            boolean refreshSuccessful = false;
            ContentResolver cr = getContentResolver();
            String url = feedUrl;
            boolean connected;
            // The run counts as connected when the YouTube host is reachable. Otherwise it needs
            // the network-state permission and an available network. The permission result is kept
            // in NetworkChecker's static flags and looked up only while permissionChecked is
            // false; without the permission the service counts as offline.
            if (!NetworkChecker.isReachable("http://www.youtube.com/")) {
                if (!NetworkChecker.permissionChecked && this != null) {
                    NetworkChecker.hasNetworkStatePermission = getApplicationContext()
                            .checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED;
                    NetworkChecker.permissionChecked = true;
                }
                connected = NetworkChecker.hasNetworkStatePermission && NetworkChecker.isNetworkAvailable(this);
            } else {
                connected = true;
            }
            if (connected) {
                FeedFetcher fetcher = new FeedFetcher(this);
                // A fetch needs a non-empty URL and an API key from the fetcher. Otherwise
                // refreshSuccessful stays false and the fetcher's error message is shown as a
                // toast.
                if (url != null && !url.equals("") && fetcher.apiKey != null) {
                    Uri uri = Uri.parse(url);
                    if (uri != null) {
                        String lastPathSegment = null;
                        int pathType = -1;
                        if (uri != null) {
                            lastPathSegment = uri.getLastPathSegment();
                            // The API endpoint is chosen by the last path segment: channels,
                            // playlistItems or search; any other value records ERROR_UNSUPPORTED_URL.
                            if (lastPathSegment != null && !lastPathSegment.equals("")) {
                                if (lastPathSegment.equals("channels")) {
                                    pathType = 0;
                                } else if (lastPathSegment.equals("playlistItems")) {
                                    pathType = 1;
                                } else if (lastPathSegment.equals("search")) {
                                    pathType = 2;
                                }
                            }
                        }
                        switch (pathType) {
                            case 0:
                                refreshSuccessful = fetcher.fetchChannel(uri, channelId, cr);
                                break;

                            case 1:
                                refreshSuccessful = fetcher.fetchPlaylistItems(uri, channelId, cr);
                                break;

                            case 2:
                                refreshSuccessful = fetcher.fetchSearch(uri, channelId, cr);
                                break;

                            default:
                                fetcher.setError(FeedFetcher.ERROR_UNSUPPORTED_URL);
                                refreshSuccessful = false;
                                break;
                        }
                    } else {
                        refreshSuccessful = false;
                    }
                } else {
                    refreshSuccessful = false;
                }
                if (!refreshSuccessful) {
                    // Failed for some reason, so show a Toast
                    showToast(fetcher.errorMessage);
                }
            } else {
                // No Internet connection, so show a Toast
                showToast(getString(R.string.no_data_connection));
            }
            // The start time is saved only after a successful fetch, keyed by the channel id as
            // text, for example "42". commit writes synchronously, which runs on the worker thread
            // here.
            String channelIdStr = String.valueOf(channelId);
            SharedPreferences sp = getSharedPreferences("com.mivorio.dev137436.app215998.YouTubeRefreshDates", Context.MODE_PRIVATE);
            if (null != sp && refreshSuccessful) {
                SharedPreferences.Editor ed = sp.edit();
                if (null != ed) {
                    ed.putString(channelIdStr, startDate);
                    ed.commit();
                }
            }
            runningCount--;
            // Deletes this channel's entries whose last_update is older than startDate, meaning
            // the fetch did not rewrite them.
            boolean removeAbsentItems = extras.getBoolean("REMOVE_ITEMS_NOT_IN_FEED", false);
            if (removeAbsentItems && refreshSuccessful) {
                String where = "channel_id= ? AND last_update < ?";
                String[] whereArgs = {
                        String.valueOf(channelId), startDate
                };
                cr.delete(YouTubeFeedContract.EntryUris.CONTENT_URI, where, whereArgs);
            }
            if (0 == runningCount) {
                Intent doneMsg = new Intent();
                doneMsg.setAction("com.mivorio.dev137436.app215998.intent.action.FEED_PROCESSED");
                doneMsg.addCategory(Intent.CATEGORY_DEFAULT);
                doneMsg.putExtra("URL", feedUrl);
                doneMsg.putExtra("STARTING", false);
                sendBroadcast(doneMsg);
            }
        }
    }

    /**
     * Keeps the message and the application context, so a queued toast holds no reference to the
     * service itself.
     */
    private static final class ToastRunnable
            implements Runnable {
        private final String message;
        private final Context context;

        public ToastRunnable(String message, Context context) {
            this.message = message;
            this.context = context.getApplicationContext();
        }

        @Override
        public final void run() {
            if (context != null) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
