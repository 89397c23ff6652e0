/*
 * Sets up one YouTube list screen on top of YouTubeActivityBase. It supplies the feed URL, the
 * title strings, an AspectRatioConfig built with "16:9", the layout and the options menu. It also
 * links the base class's progress callbacks to a SwipeRefreshLayout, where a pull asks the base
 * class to refresh the feed. The remaining lifecycle overrides only call super.
 */
package com.mivorio.dev137436.app215998;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuInflater;

public class Youtube144109 extends YouTubeActivityBase {

    /**
     * Static and created on first request, so every instance of this screen shares one
     * DefaultItemBindingUtils.
     */
    private static DefaultItemBindingUtils itemBindingUtils;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private SwipeRefreshLayout swipeRefresh;

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Youtube144109_youtube_feed_url);
    }

    @Override
    protected final AspectRatioConfig createAdapter() {
        return new AspectRatioConfig(this, "16:9");
    }

    @Override
    protected final void stopRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    protected final void showProgress() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Youtube144109_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "YouTube";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (itemBindingUtils == null) {
            itemBindingUtils = new DefaultItemBindingUtils();
        }
        return itemBindingUtils;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared static ParentChecker, queried
        // with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Youtube144109_activity_title);
        // swipe_container is looked up after super.onCreate. If it is absent, pull-to-refresh is
        // never wired.
        swipeRefresh = (android.support.v4.widget.SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    // SwipeRefreshLayout shows its spinner on a pull, and the spinner stays on
                    // until the base class calls stopRefreshing.
                    refreshFeed(true);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.youtube_list_options_menu, menu);
        // The return value comes from the base class, which decides whether the inflated menu is
        // shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.youtube_main);
    }
}
