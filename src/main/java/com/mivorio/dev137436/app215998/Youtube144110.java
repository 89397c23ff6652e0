/*
 * Configures a YouTube feed list screen on top of YouTubeActivityBase. It supplies the feed URL
 * and title from string resources, a 16:9 AspectRatioConfig, the youtube_main layout and an
 * options menu. showProgress and stopRefreshing turn a SwipeRefreshLayout spinner on and off.
 * onCreate finds that layout and wires pull-to-refresh to refreshFeed(true). The binding utilities
 * and parent checker are static, so one of each serves every instance.
 */
package com.mivorio.dev137436.app215998;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuInflater;

public class Youtube144110 extends YouTubeActivityBase {

    /**
     * Created lazily on the first getItemBindingUtils call and shared by every instance of this
     * activity.
     */
    private static DefaultItemBindingUtils itemBindingUtils;

    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();

    /**
     * Null until onCreate finds it, and stays null if the layout lacks swipe_container.
     */
    private SwipeRefreshLayout swipeRefresh;

    @Override
    protected final String getFeedUrl() {
        return getString(com.mivorio.dev137436.app215998.R.string.Youtube144110_youtube_feed_url);
    }

    @Override
    protected final AspectRatioConfig createAdapter() {
        return new AspectRatioConfig(this, "16:9");
    }

    @Override
    protected final void stopRefreshing() {
        // The null check makes calls before onCreate, or with no swipe container, do nothing.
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
        return getString(com.mivorio.dev137436.app215998.R.string.Youtube144110_activity_title);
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
        // Parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(com.mivorio.dev137436.app215998.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
        setContentView(com.mivorio.dev137436.app215998.R.layout.youtube_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev137436.app215998.R.menu.youtube_list_options_menu, menu);
        // Inflates this screen's items first, then returns the superclass result so the base class
        // can still add items or decide whether the menu shows.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the same string as getActivityTitleForAnalytics, so the toolbar and analytics
        // titles match.
        setToolbarTitle(com.mivorio.dev137436.app215998.R.string.Youtube144110_activity_title);

        // The cast requires swipe_container to be a SwipeRefreshLayout. A missing id leaves
        // swipeRefresh null, and pull-to-refresh is then not set up.
        swipeRefresh = (SwipeRefreshLayout) findViewById(com.mivorio.dev137436.app215998.R.id.swipe_container);
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Each pull gesture asks the base class to reload the feed.
                    refreshFeed(true);
                }
            });
        }
    }

}
