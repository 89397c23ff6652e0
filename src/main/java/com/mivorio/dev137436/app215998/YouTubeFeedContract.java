/*
 * Keeps the content URIs of the feed provider's two tables, channels and entries, as parsed
 * constants that share one authority, each in its own nested class.
 */
package com.mivorio.dev137436.app215998;

import android.net.Uri;

/**
 * Content URIs of YouTubeFeedProvider.
 */
public final class YouTubeFeedContract {

    public static final class ChannelUris {
        public static final Uri CONTENT_URI = Uri.parse("content://com.mivorio.dev137436.app215998.provider.YouTubeFeed/channels");
    }

    public static final class EntryUris {
        public static final Uri CONTENT_URI = Uri.parse("content://com.mivorio.dev137436.app215998.provider.YouTubeFeed/entries");
    }
}
