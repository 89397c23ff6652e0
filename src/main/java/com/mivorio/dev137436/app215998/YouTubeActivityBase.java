/*
 * Base activity for a screen that lists the videos of one YouTube feed, loaded from a content
 * provider into a RecyclerView. On create and on resume it makes sure a channel row exists for the
 * feed URL. If the last update is missing, more than five minutes old, or the user forces it, it
 * starts YouTubeService and listens for its broadcasts. The response receiver is registered only
 * while a refresh is in flight: on completion it stops the animation, unregisters itself and
 * stamps the channel's last_update. Entries are loaded by a cursor loader filtered on channelId,
 * and subclasses supply the feed URL, the adapter and the progress hooks.
 */
package com.mivorio.dev137436.app215998;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends MivorioActivity implements LoaderManager.LoaderCallbacks
{
    public class YouTubeStartReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String url = intent.getStringExtra("URL");

            // Broadcasts are ignored unless their URL extra matches this screen's feed.
            if (url != null && url.equals(feedUrl))
            {
                startRefreshAnimation();
            }
        }
    }

    public class YouTubeResponseReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);

            // A FEED_STARTING action starts the animation whatever its URL; any other action must
            // carry this screen's feed URL to have an effect.
            if (intent.getAction().equals("com.mivorio.dev137436.app215998.intent.action.FEED_STARTING"))
            {
                startRefreshAnimation();
            }
            else if (url != null && url.equals(feedUrl))
            {
                // A STARTING extra of true means the service is still working, so only the
                // animation starts; false, or a missing extra, is treated as completion.
                if (starting)
                {
                    startRefreshAnimation();
                }
                else
                {
                    stopRefreshAnimation();

                    // Unregistering clears responseReceiver, which lets the next refreshFeed call
                    // start a new refresh.
                    unregisterResponseReceiver();

                    String now = DateUtils.formatNow();

                    ContentResolver resolver = getContentResolver();
                    final ContentValues values = new ContentValues();
                    values.put("last_update", now);
                    // Stamps the channel found by the last refreshFeed, which marks the refresh as
                    // finished for the five-minute check.
                    resolver.update(YouTubeFeedContract.ChannelUris.CONTENT_URI, values, "_id=?", new String[]{"" + channelId });
                }
            }
        }
    }

    int theme = -1;
    /**
     * Each screen's own feed URL, set in onCreate.
     */
    private String feedUrl;
    private YouTubeStartReceiver startReceiver;
    private YouTubeResponseReceiver responseReceiver;
    /**
     * Set when the animation is requested before the menu exists, so that onCreateOptionsMenu can
     * start it later.
     */
    private boolean refreshPending;
    private MenuItem refreshItem;

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    protected AspectRatioConfig adapter;
    /**
     * Stays -1 until refreshFeed finds the channel row.
     */
    private long channelId = -1;
    private int retryCount = 0;
    private int errorCount = 0;
    private int loadingState = 0;
    private int scrollState = 0;

    /**
     * Read in onCreate; a null or empty result turns off both refreshing and loading.
     */
    protected abstract String getFeedUrl();

    protected abstract void showProgress();

    protected abstract void stopRefreshing();

    protected abstract AspectRatioConfig createAdapter();

    private void registerStartReceiver()
    {
        // The guard means repeated onCreate and onResume calls register only one start receiver;
        // onPause clears it again.
        if (startReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app215998.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            startReceiver = new YouTubeStartReceiver();
            registerReceiver(startReceiver, filter);
        }
    }

    public final void refreshFeed(boolean force)
    {
        // Nothing happens while a refresh is in flight, which is when responseReceiver is
        // non-null, so overlapping calls cannot start the service twice.
        if (responseReceiver == null)
        {
            if (feedUrl != null && !feedUrl.equals(""))
            {
                ContentResolver resolver = getContentResolver();
                ContentValues values = new ContentValues();

                boolean updateNeeded = false;

                String lastUpdate = null;

                values.put("title", feedUrl);
                values.put("link", feedUrl);

                // The returned row URI is queried next, and its id becomes channelId.
                Uri uri = resolver.insert(YouTubeFeedContract.ChannelUris.CONTENT_URI, values);

                final String now = DateUtils.formatNow();

                Cursor cursor = resolver.query(uri, null, null, null, null);
                // If the query finds no row, updateNeeded stays false and nothing is fetched.
                if (cursor != null && cursor.moveToFirst())
                {
                    channelId = ContentUris.parseId(uri);

                    if (force)
                    {
                        updateNeeded = true;
                    }
                    else
                    {
                        int nLastUpdate = cursor.getColumnIndexOrThrow("last_update");
                        lastUpdate = cursor.getString(nLastUpdate);
                        // last_update is blanked when a refresh starts and stamped when it
                        // finishes, so an empty value means no refresh has completed and one is
                        // needed.
                        if (lastUpdate == null || lastUpdate.equals(""))
                        {
                            updateNeeded = true;
                        }
                        else
                        {
                            Date lastRefresh = DateUtils.parse(lastUpdate);
                            if (lastRefresh != null)
                            {
                                // refresh at most every five minutes
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(lastRefresh);
                                // Example: a last refresh at 10:00 gives 10:05. At 10:04 the
                                // comparison is positive and no refresh runs; at 10:06 it is
                                // negative and a refresh runs.
                                calendar.add(Calendar.MINUTE, 5);

                                Date nextRefresh = calendar.getTime();

                                Date nowDate = DateUtils.parse(now);

                                // Starting at -1 means that if either date is null, the data
                                // counts as stale and is refreshed.
                                int compare = -1;
                                if (nextRefresh != null && nowDate != null)
                                    compare = nextRefresh.compareTo(nowDate);
                                if (compare < 0)
                                    updateNeeded = true;
                            }
                            else
                                updateNeeded = true;
                        }
                    }
                }
                if (cursor != null)
                    cursor.close();

                if (updateNeeded)
                {
                    // Only automatic refreshes call showProgress; forced ones from the refresh
                    // menu item do not.
                    if (!force)
                        showProgress();

                    IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app215998.intent.action.FEED_PROCESSED");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);

                    // The receiver is registered before the service starts, so a completion
                    // broadcast cannot arrive before anyone is listening.
                    responseReceiver = new YouTubeResponseReceiver();
                    registerReceiver(responseReceiver, filter);

                    ContentValues lastUpdateValue = new ContentValues();
                    lastUpdateValue.put("last_update", "");
                    // Blanking last_update marks the refresh as in progress until the response
                    // receiver stamps a new time.
                    resolver.update(YouTubeFeedContract.ChannelUris.CONTENT_URI, lastUpdateValue, "_id=?", new String[]{Long.toString(channelId)});

                    Intent intent = new Intent(this, YouTubeService.class);
                    intent.putExtra("URL", feedUrl);
                    intent.putExtra("CHANNEL_ID", channelId);
                    // Besides the URL and channel id, this flag asks the service to drop entries
                    // that are no longer in the feed.
                    intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
                    startService(intent);
                }
                else
                {
                    unregisterResponseReceiver();
                }
            }
        }
    }

    protected final void unregisterResponseReceiver()
    {
        if (responseReceiver != null)
        {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    protected final void startRefreshAnimation()
    {
        // Before the menu is inflated, the request is kept in refreshPending and replayed from
        // onCreateOptionsMenu.
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    protected final void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // stopRefreshing always runs, so the subclass can end its own progress display even when
        // there is no menu item.
        stopRefreshing();
        refreshPending = false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before refreshFeed and the loader check, because both read feedUrl.
        feedUrl = getFeedUrl();
        // The theme is resolved only while it still holds the -1 marker.
        if (theme == -1)
            theme = ThemeResolver.getThemeId(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = createAdapter();
        if (adapter != null)
            recyclerView.setAdapter(adapter);

        registerStartReceiver();

        // Runs before the loader starts so that channelId is already set for onCreateLoader's
        // query.
        refreshFeed(false);

        if (feedUrl != null && !feedUrl.equals(""))
        {
            // Loader id 1 matches the case handled in onLoadFinished.
            getSupportLoaderManager().initLoader(1, null, this);
        }

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        ActivityHelper.loadContentAd(this, contentAdLayout);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data)
    {
        String[] projection = new String[]{ "_id", "title", "video_id",
                "description", "pubdate", "thumb" };

        String clause = "channel_id = ?";
        String channelIdString = Long.toString(channelId);
        String[] params = new String[] { channelIdString };

        // If a refresh date is stored under this channel's id, only entries whose last_update is
        // at or after it are loaded; otherwise every entry for the channel is loaded.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app215998.YouTubeRefreshDates", MODE_PRIVATE);
        String lastUpdate = null;
        if (prefs != null)
        {
            lastUpdate = prefs.getString(channelIdString, null);
        }

        if (lastUpdate != null)
        {
            clause += " AND last_update >= ?";
            params = new String[] { channelIdString, lastUpdate };
        }

        return new CursorLoader(this, YouTubeFeedContract.EntryUris.CONTENT_URI, projection, clause, params, null);
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu)
    {
        getMenuInflater();

        refreshItem = menu.findItem(R.id.refresh);
        // Replays an animation request that arrived before the menu existed.
        if (refreshPending)
            startRefreshAnimation();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader loader, Object result)
    {
        Cursor cursor = (Cursor)result;

        switch (loader.getId())
        {
            case 1:
            {
                // Relies on adapter being set; createAdapter must not return null when a feed URL
                // is present.
                adapter.changeCursor(cursor);
            }
            break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
        // Drops the adapter's cursor reference so the loader can release it.
        adapter.changeCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch(item.getItemId())
        {
            case R.id.refresh:
            {
                // force=true skips the five-minute check, but nothing happens if a refresh is
                // already running.
                refreshFeed(true);
            }
            break;

            default:
            {
                handled = super.onOptionsItemSelected(item);
            }
            break;
        }

        return handled;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Both receivers are dropped and the service is stopped while paused, so any refresh in
        // progress is abandoned. onResume then finds last_update blank and starts a new one.
        if (startReceiver != null)
        {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        unregisterResponseReceiver();

        stopRefreshAnimation();

        Intent intent = new Intent(YouTubeActivityBase.this, YouTubeService.class);
        stopService(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        registerStartReceiver();

        refreshFeed(false);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }
}
