package com.mivorio.dev137436.app215998;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class YouTubeScreensTest {
	private static Process standIn;

	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();
	private AndroidHost host;

	private static boolean listening(int port) {
		try {
			new Socket("localhost", port).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Runs stubs/StubServer.java as a child process and waits for its port. */
	private static Process startStandIn(int port, String... dataFile) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("java", "stubs/StubServer.java", "" + port));
		command.addAll(Arrays.asList(dataFile));
		Process process = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/stub-server.log"))).start();
		for (int i = 0; i < 300 && !listening(port); i++) {
			Thread.sleep(100);
		}
		return process;
	}

	@BeforeClass
	public static void standInRunning() throws Exception {
		if (!listening(8089)) {
			standIn = startStandIn(8089);
		}
	}

	@AfterClass
	public static void stopStandIn() {
		if (standIn != null) {
			standIn.destroy();
		}
	}

	@Before
	public void setUp() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		host = new AndroidHost();
	}

	/** Lets the service and the loader finish, then lays the list out and reads "title|date" of each row. */
	private List<String> rows(Activity activity, int expected) throws Exception {
		RecyclerView recycler = (RecyclerView)activity.findViewById(R.id.recycler);
		for (int i = 0; i < 200 && recycler.getAdapter().getItemCount() != expected; i++) {
			host.run();
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 720, 2000);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < recycler.getChildCount(); i++) {
			ViewGroup row = (ViewGroup)recycler.getChildAt(i);
			rows.add(((TextView)row.findViewById(R.id.youtube_item_title)).getText() + "|" + ((TextView)row.findViewById(R.id.youtube_item_date)).getText());
		}
		return rows;
	}

	private String shownDate(String publishedAt) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return android.text.format.DateFormat.getDateFormat(app).format(format.parse(publishedAt));
	}

	private void stampChannels(long minutesAgo) {
		ContentValues values = new ContentValues();
		values.put("last_update", DateUtils.format(new Date(System.currentTimeMillis() - minutesAgo * 60000)));
		resolver.update(YouTubeFeedContract.ChannelUris.CONTENT_URI, values, null, null);
	}

	private Intent nextYouTubeService() {
		Intent intent = shadowOf(app).peekNextStartedService();
		host.run();
		return intent;
	}

	@Test
	public void screensListTheirFeedsVideosAndATapOpensTheVideo() throws Exception {
		Youtube144109 channel = Robolectric.buildActivity(Youtube144109.class).setup().get();
		assertEquals(Arrays.asList("Morning show highlights|" + shownDate("2026-12-14T08:00:00Z"),
				"Live session: acoustic set|" + shownDate("2026-12-12T18:30:00Z"),
				"Interview with the night DJ|" + shownDate("2026-12-10T22:15:00Z")), rows(channel, 3));
		// A failed refresh keeps the stored videos on screen.
		refresh("http://localhost:8089/youtube/v3/videos?id=vid0000001", ReflectionHelpers.<Long>getField(channel, "channelId"));
		assertEquals(3, rows(Robolectric.buildActivity(Youtube144109.class).setup().get(), 3).size());
		((RecyclerView)channel.findViewById(R.id.recycler)).getChildAt(1).performClick();
		Intent view = shadowOf(channel).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("vid0000002", view.getData().getQueryParameter("v"));

		Youtube144110 playlist = Robolectric.buildActivity(Youtube144110.class).setup().get();
		assertEquals(Arrays.asList("Weekly countdown #51|" + shownDate("2026-12-13T12:00:00Z"),
				"Weekly countdown #50|" + shownDate("2026-12-06T12:00:00Z")), rows(playlist, 2));
	}

	@Test
	public void feedIsFetchedAgainAfterFiveMinutesOrWhenTheUserAsks() throws Exception {
		ActivityController<Youtube144110> first = Robolectric.buildActivity(Youtube144110.class).setup();
		rows(first.get(), 2);
		first.pause().stop().destroy();

		ActivityController<Youtube144110> again = Robolectric.buildActivity(Youtube144110.class).setup();
		assertNull(nextYouTubeService());
		stampChannels(4);
		again.pause().resume();
		assertNull(nextYouTubeService());
		stampChannels(6);
		again.pause().resume();
		assertNotNull(nextYouTubeService());

		again.get().onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		assertEquals(app.getString(R.string.Youtube144110_youtube_feed_url), nextYouTubeService().getStringExtra("URL"));
		SwipeRefreshLayout swipe = (SwipeRefreshLayout)again.get().findViewById(R.id.swipe_container);
		((SwipeRefreshLayout.OnRefreshListener)ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
		assertNotNull(nextYouTubeService());
		assertEquals(2, rows(again.get(), 2).size());

		// Back from another feed's screen, this screen refreshes its own feed.
		again.pause();
		Robolectric.buildActivity(Youtube144109.class).setup().pause();
		host.run();
		stampChannels(6);
		again.resume();
		assertEquals(app.getString(R.string.Youtube144110_youtube_feed_url), nextYouTubeService().getStringExtra("URL"));
	}

	private void refresh(String url, long channelId) {
		app.startService(new Intent(app, YouTubeService.class).putExtra("URL", url).putExtra("CHANNEL_ID", channelId)
				.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true));
		host.run();
	}

	private List<String> entries(long channelId) {
		Cursor cursor = resolver.query(YouTubeFeedContract.EntryUris.CONTENT_URI, new String[] { "title" }, "channel_id=?", new String[] { "" + channelId }, null);
		List<String> titles = new ArrayList<String>();
		while (cursor.moveToNext()) {
			titles.add(cursor.getString(0));
		}
		cursor.close();
		return titles;
	}

	@Test
	public void videosGoneFromTheFeedAreRemovedAndFailuresShowTheirErrorAndKeepTheList() throws Exception {
		File data = File.createTempFile("youtube-videos", ".json");
		data.deleteOnExit();
		JSONObject videos = new JSONObject(new String(Files.readAllBytes(new File("stubs/youtube-videos.json").toPath()), "UTF-8"));
		Files.write(data.toPath(), videos.toString().getBytes("UTF-8"));
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		Process server = startStandIn(port, data.getPath());
		String api = "http://localhost:" + port + "/youtube/v3/";
		String feed = api + "playlistItems?playlistId=PLmivorioCountdown";
		ContentValues values = new ContentValues();
		values.put("title", feed);
		values.put("link", feed);
		long channelId = ContentUris.parseId(resolver.insert(YouTubeFeedContract.ChannelUris.CONTENT_URI, values));
		try {
			refresh(feed, channelId);
			assertEquals(Arrays.asList("Weekly countdown #51", "Weekly countdown #50"), entries(channelId));
			JSONArray list = videos.getJSONArray("videos");
			for (int i = list.length() - 1; i >= 0; i--) {
				if (list.getJSONObject(i).getString("id").equals("vid0000005")) {
					list.remove(i);
				}
			}
			FileOutputStream out = new FileOutputStream(data);
			out.write(videos.toString().getBytes("UTF-8"));
			out.close();
			refresh(feed, channelId);
			assertEquals(Arrays.asList("Weekly countdown #51"), entries(channelId));

			refresh(api + "channels?id=UCnone", channelId);
			assertEquals(app.getString(R.string.youtube_error_not_found), ShadowToast.getTextOfLatestToast());
			refresh(api + "playlistItems?playlistId=PLnone", channelId);
			assertEquals(app.getString(R.string.youtube_error_not_found), ShadowToast.getTextOfLatestToast());
			refresh(api + "videos?id=vid0000004", channelId);
			assertEquals(app.getString(R.string.youtube_error_unsupported_url), ShadowToast.getTextOfLatestToast());
		} finally {
			server.destroy();
		}
		server.waitFor();
		refresh(feed, channelId);
		assertEquals(app.getString(R.string.youtube_error_connection), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Weekly countdown #51"), entries(channelId));
	}
}
