/*
 * Drives the "Track info" entry of the Radio10444 row context menu against an HTTP server on local
 * port 8089: first a separate java process running stubs/StubServer.java, then no server, then an
 * in-process HttpServer that returns an unreadable page. Before each test the AsyncTask executor
 * is replaced by one that only queues runnables in lookups, so a lookup runs only when
 * finishLookup drains the queue; this lets the test see the wait dialog first and cancel it before
 * a result arrives. After each check the info dialog is closed and removed, and after the test the
 * stub process is destroyed and awaited.
 */
package com.mivorio.dev137436.app215998;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/** Track info from a station row's context menu, with the Shoutcast stand-in up and down. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Runnables handed to the AsyncTask executor, kept in submission order until finishLookup runs
	 * them.
	 */
	private final List<Runnable> lookups = new ArrayList<Runnable>();
	private Process stub;

	@Before
	public void holdLookups() {
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable runnable) {
				lookups.add(runnable);
			}
		});
	}

	@After
	public void stopStub() throws Exception {
		if (stub != null) {
			stub.destroy();
			stub.waitFor();
		}
	}

	@Test
	public void trackInfoFromTheContextMenu() throws Exception {
		// Waiting until the port is closed first means a server left over from another run is not
		// taken for the new one.
		waitForStub(false);
		// Runs the stub with the test JVM's own java binary in single-file source mode, passing
		// the port as its argument; stderr is merged into stdout.
		stub = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
			"stubs/StubServer.java", "8089").redirectErrorStream(true).start();
		waitForStub(true);
		AndroidHost host = new AndroidHost(AudioService.class);
		ActivityController<Radio10444> controller = Robolectric.buildActivity(Radio10444.class).setup();
		settle(host);

		// A station: the wait dialog, then the stand-in's stats.
		assertTrue(chooseTrackInfo(controller.get(), 0) instanceof ProgressDialog);
		Dialog info = finishLookup();
		String title = text(info, R.id.title_text);
		// The title text is the track name, a blank line, then a line starting with a non-space
		// character; in the stats only the max listeners of 32 and the bitrate of 128 are fixed,
		// and the other counts may be any number.
		assertTrue(title, title.matches("Mivorio Radio One\n\n\\S.*"));
		String stats = text(info, R.id.shoutcast_text);
		assertTrue(stats, stats.matches("Stream online\nListeners: \\d+ \\(\\d+ unique\\)\nPeak listeners: \\d+\nMax listeners: 32\nBitrate: 128 kbps"));
		assertEquals("The first station, live.", text(info, R.id.description_text));

		// A rotation keeps the dialog and its texts.
		controller.recreate();
		settle(host);
		info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(title, text(info, R.id.title_text));
		assertEquals(stats, text(info, R.id.shoutcast_text));
		close(controller.get(), info);

		// Cancelling the wait dialog cancels the lookup: no info dialog follows.
		Dialog wait = chooseTrackInfo(controller.get(), 0);
		wait.cancel();
		// A cancelled lookup opens no new dialog, so the latest dialog is still the wait dialog,
		// now closed.
		assertSame(wait, finishLookup());
		assertFalse(wait.isShowing());

		// Stand-in stopped: title and description only.
		stub.destroy();
		stub.waitFor();
		waitForStub(false);
		chooseTrackInfo(controller.get(), 1);
		info = finishLookup();
		assertEquals("Mivorio Radio Two", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
		assertEquals("The second station, live.", text(info, R.id.description_text));
		close(controller.get(), info);

		// A page that can't be read is remembered: the next track info shows at once, unasked.
		final int[] asked = { 0 };
		HttpServer bad = HttpServer.create(new InetSocketAddress(8089), 0);
		bad.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				asked[0]++;
				byte[] body = "<html><body>Not Found</body></html>".getBytes("UTF-8");
				// Status 200 with a body that has too few fields: the request succeeds, but the
				// page can't be parsed.
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		bad.start();
		for (int i = 0; i < 2; i++) {
			chooseTrackInfo(controller.get(), 0);
			info = finishLookup();
			assertEquals("Mivorio Radio One", text(info, R.id.title_text));
			assertEquals("The first station, live.", text(info, R.id.description_text));
			close(controller.get(), info);
		}
		bad.stop(0);
		// Two track-info requests but one request at the server: the second lookup used the
		// remembered failure.
		assertEquals(1, asked[0]);

		// A file track: its title, its tags and description; untagged, its title and description only.
		String file = "http://localhost:8089/files/track.mp3";
		// The shadow retriever serves these tags for this data source; reset clears them, so the
		// next lookup sees an untagged file.
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Bells");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Morning Peals");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		chooseTrackInfo(controller.get(), 2);
		info = finishLookup();
		assertEquals("Sample Track", text(info, R.id.title_text));
		assertEquals("Mivorio Bells", text(info, R.id.artist_text));
		assertEquals("Morning Peals", text(info, R.id.album_text));
		assertEquals("2019", text(info, R.id.year_text));
		assertEquals("A short sample file.", text(info, R.id.description_text));
		close(controller.get(), info);
		ShadowMediaMetadataRetriever.reset();
		chooseTrackInfo(controller.get(), 2);
		info = finishLookup();
		assertEquals("Sample Track", text(info, R.id.title_text));
		assertNull(text(info, R.id.artist_text));
		assertNull(text(info, R.id.album_text));
		assertNull(text(info, R.id.year_text));
		assertEquals("A short sample file.", text(info, R.id.description_text));
	}

	private static void settle(AndroidHost host) {
		// Five rounds of host work and 100 ms of looper time, enough for the activity and service
		// to settle after setup or recreate.
		for (int i = 0; i < 5; i++) {
			host.run();
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	/** Long-presses a row, checks its context menu and chooses "Track info"; returns the dialog shown next. */
	private Dialog chooseTrackInfo(Radio10444 radio, int position) {
		RecyclerView recycler = (RecyclerView)radio.findViewById(R.id.recycler);
		View row = recycler.findViewHolderForAdapterPosition(position).itemView;
		assertTrue(row.performLongClick());
		AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
		Adapter items = shadowOf(menu).getAdapter();
		// Searches from the last menu entry down for the title "Track info"; if none matches,
		// index ends at -1 and the assertion fails.
		int index = items.getCount() - 1;
		while (index >= 0 && !"Track info".equals(((MenuItem)items.getItem(index)).getTitle().toString())) {
			index--;
		}
		assertTrue(index >= 0);
		shadowOf(menu).clickOnItem(index);
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog();
	}

	/** Presses OK. Robolectric's showDialog prepares a dialog only when it creates it, so the info dialog is removed. */
	private static void close(Radio10444 radio, Dialog info) {
		((android.support.v7.app.AlertDialog)info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(info.isShowing());
		radio.removeDialog(2);
	}

	/** Runs the held lookups and the main looper; returns the latest dialog. */
	private Dialog finishLookup() {
		// Copying and clearing before running means lookups queued while these run wait for the
		// next call instead of being run now.
		List<Runnable> held = new ArrayList<Runnable>(lookups);
		lookups.clear();
		for (Runnable runnable : held) {
			runnable.run();
		}
		ShadowLooper.idleMainLooper();
		// A second idle also processes work that was posted while the first pass ran.
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView)dialog.findViewById(id);
		// A view that is not VISIBLE, whether gone or invisible, reads as null, which is how the
		// tests assert that a section is hidden.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private static void waitForStub(boolean up) throws Exception {
		// Polls up to 300 times at 100 ms, about 30 seconds, by opening and closing a socket: a
		// connection means up and an IOException means down.
		for (int i = 0; i < 300; i++) {
			try {
				new Socket("localhost", 8089).close();
				if (up) {
					return;
				}
			} catch (java.io.IOException e) {
				if (!up) {
					return;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("stand-in on port 8089 not " + (up ? "up" : "down"));
	}
}
