package com.mivorio.dev137436.app215998;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class YouTubeFeedProviderTest {
	private static final Uri CHANNELS = YouTubeFeedContract.ChannelUris.CONTENT_URI;
	private static final Uri ENTRIES = YouTubeFeedContract.EntryUris.CONTENT_URI;

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	private static ContentValues values(Object... keysAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			Object value = keysAndValues[i + 1];
			if (value instanceof Long) {
				values.put((String)keysAndValues[i], (Long)value);
			} else {
				values.put((String)keysAndValues[i], (String)value);
			}
		}
		return values;
	}

	private int count(Uri uri, String where, String... args) {
		Cursor cursor = resolver.query(uri, null, where, args, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	private boolean notified(Uri uri) {
		for (ShadowContentResolver.NotifiedUri notifiedUri : shadowOf(resolver).getNotifiedUris()) {
			if (notifiedUri.uri.equals(uri)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void channelsAndEntriesAreUpsertedUpdatedAndDeletedById() {
		Uri channel = resolver.insert(CHANNELS, values("title", "feed", "link", "http://localhost:8089/feed"));
		assertEquals(channel, resolver.insert(CHANNELS, values("title", "feed", "link", "http://localhost:8089/feed")));
		assertEquals(1, count(CHANNELS, null));
		long channelId = ContentUris.parseId(channel);

		ContentValues video = values("channel_id", channelId, "title", "First", "video_id", "v1", "pubdate", DateUtils.formatNow());
		Uri entry = resolver.insert(ENTRIES, video);
		assertEquals(entry, resolver.insert(ENTRIES, video));
		assertEquals(1, count(ENTRIES, "channel_id=?", "" + channelId));

		assertEquals(1, resolver.update(entry, values("title", "Renamed"), null, null));
		Cursor cursor = resolver.query(entry, new String[] { "title" }, null, null, null);
		assertTrue(cursor.moveToFirst());
		assertEquals("Renamed", cursor.getString(0));
		cursor.close();
		assertEquals(1, resolver.delete(entry, null, null));
		assertEquals(0, count(ENTRIES, null));
		assertEquals(1, resolver.delete(channel, null, null));

		assertEquals("vnd.android.cursor.dir/vnd.mivorio.youtubefeed.channel", resolver.getType(CHANNELS));
		assertEquals("vnd.android.cursor.item/vnd.mivorio.youtubefeed.entry", resolver.getType(entry));
		try {
			resolver.query(Uri.withAppendedPath(CHANNELS, "1/icon"), null, null, null, null);
			fail("an unknown URI must throw");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void entryUpsertNotifiesOnlyWhenAShownFieldChanges() {
		ContentValues video = values("channel_id", 7L, "title", "Clip", "video_id", "v1", "pubdate", "2026-12-01 10:00:00.000",
				"description", "old", "last_update", "2026-12-01 10:00:00.000");
		Uri entry = resolver.insert(ENTRIES, video);
		shadowOf(resolver).getNotifiedUris().clear();

		video.put("description", "new");
		video.put("last_update", "2026-12-02 10:00:00.000");
		resolver.insert(ENTRIES, video);
		assertFalse(notified(entry));
		Cursor cursor = resolver.query(entry, new String[] { "description" }, null, null, null);
		assertTrue(cursor.moveToFirst());
		assertEquals("new", cursor.getString(0));
		cursor.close();

		video.put("thumb", "http://localhost:8089/files/thumb1.png");
		resolver.insert(ENTRIES, video);
		assertTrue(notified(entry));

		// the same video in another channel is another row
		video.put("channel_id", 8L);
		assertFalse(entry.equals(resolver.insert(ENTRIES, video)));
	}

	@Test
	public void openingTheHelperTrimsAChannelOverTwoHundredToItsNewestHundred() {
		long busy = ContentUris.parseId(resolver.insert(CHANNELS, values("title", "busy", "link", "busy")));
		long quiet = ContentUris.parseId(resolver.insert(CHANNELS, values("title", "quiet", "link", "quiet")));
		long start = new Date().getTime();
		for (int i = 0; i < 201; i++) {
			String pubdate = DateUtils.format(new Date(start - i * 60000L));
			resolver.insert(ENTRIES, values("channel_id", busy, "video_id", "b" + i, "pubdate", pubdate));
			if (i < 150) {
				resolver.insert(ENTRIES, values("channel_id", quiet, "video_id", "q" + i, "pubdate", pubdate));
			}
		}
		Robolectric.buildContentProvider(YouTubeFeedProvider.class).create();

		assertEquals(100, count(ENTRIES, "channel_id=?", "" + busy));
		assertEquals(1, count(ENTRIES, "video_id=?", "b99"));
		assertEquals(0, count(ENTRIES, "video_id=?", "b100"));
		assertEquals(150, count(ENTRIES, "channel_id=?", "" + quiet));
	}
}
