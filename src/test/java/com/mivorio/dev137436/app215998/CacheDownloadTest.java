/*
 * Runs AudioCacheService end to end against a real HTTP server on the loopback interface,
 * recording every cache, saver and downloader broadcast the app sends. Commands go through
 * startService and AndroidHost.run, which finishes each IntentService's queued work before
 * returning, so most checks read the record right after a send. Work that ends later on its own
 * thread, such as a delete or a slow transfer, is awaited with waitFor, which polls the record
 * while running the main looper. Each test builds its own AndroidHost, so service instances never
 * carry over between tests.
 */
package com.mivorio.dev137436.app215998;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class CacheDownloadTest {
	/**
	 * Prefix shared by every action and extra name the app uses.
	 */
	private static final String P = "com.mivorio.dev137436.app215998.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Matching broadcasts in arrival order; the receiver runs on the main looper, so entries
	 * appear only when that looper is run.
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	private HttpServer server;
	private String base;
	/**
	 * The reference audio file, served as the download body and compared byte for byte with the
	 * cached copy.
	 */
	private byte[] mp3;

	@Before
	public void setUp() throws IOException {
		mp3 = Files.readAllBytes(new File("stubs/files/track.mp3").toPath());
		// Port 0 lets the system pick a free port, read back below to build base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread pool lets a slow response keep streaming while other requests are served.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				boolean html = path.endsWith(".html");
				exchange.getResponseHeaders().add("Content-Type", html ? "text/html" : "audio/mpeg");
				// A declared length of 0 means a chunked body of unknown length, used for the slow
				// stream; audio responses declare the exact file size.
				exchange.sendResponseHeaders(200, path.startsWith("/slow") ? 0 : html ? 5 : mp3.length);
				OutputStream out = exchange.getResponseBody();
				try {
					if (path.startsWith("/slow")) {
						// Trickles bytes until the client hangs up.
						for (int i = 0; i < 500; ++i) {
							out.write(mp3, 0, 1000);
							out.flush();
							Thread.sleep(20);
						}
					} else {
						out.write(html ? "<p>x".getBytes() : mp3);
					}
				} catch (InterruptedException e) {
					// done
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
		// The handler looks only at the .html ending and the /slow prefix, so any name under base
		// serves the file.
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADED",
				"AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR",
				"AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "AudioCacheSaver.broadcast.SAVED", "FileDownloader.broadcast.PROGRESS",
				"FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR" }) {
			filter.addAction(P + action);
		}
		// Lets broadcasts that carry the default category match as well.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Not exported, so only this app's broadcasts reach the list.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Sends one AudioCache action with a single string extra and runs it to completion.
	 */
	private void send(AndroidHost host, String action, String extra, String value) {
		app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra." + extra, value));
		host.run();
	}

	private List<Intent> take(String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : received) {
			if ((P + action).equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	private List<String> statuses() {
		List<String> statuses = new ArrayList<String>();
		for (Intent intent : take("AudioCache.broadcast.STATUS_CHANGE")) {
			statuses.add(intent.getStringExtra(P + "extra.STATUS"));
		}
		return statuses;
	}

	/**
	 * Polls for up to 250 rounds of 20 ms, five seconds, running the main looper each round so
	 * broadcasts posted from worker threads arrive, and fails naming the action if none came.
	 */
	private void waitFor(String action) throws InterruptedException {
		for (int i = 0; i < 250 && take(action).isEmpty(); ++i) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertFalse(action, take(action).isEmpty());
	}

	@Test
	public void downloadThenAlreadyInCacheThenDelete() throws Exception {
		AndroidHost host = new AndroidHost();
		String url = base + "track.mp3";
		send(host, "DOWNLOAD", "FROM_URI", url);
		// A first download passes through the three statuses in this order.
		assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses().toString());
		String path = take("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH");
		assertArrayEquals(mp3, Files.readAllBytes(new File(path).toPath()));

		// A second request for the same URL reports the existing path instead of downloading.
		send(host, "DOWNLOAD", "FROM_URI", url);
		assertEquals(path, take("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(P + "extra.TO_PATH"));
		Files.write(new File(path).toPath(), "changed".getBytes());
		// OVERWRITE is a boolean extra, which send cannot add; with it the altered file is
		// replaced by a fresh copy.
		app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.OVERWRITE", true));
		host.run();
		assertArrayEquals(mp3, Files.readAllBytes(new File(path).toPath()));

		send(host, "DELETE", "FROM_URI", url);
		// Deletion finishes after run returns, so the test waits for its broadcast.
		waitFor("AudioCache.broadcast.DELETED");
		assertFalse(new File(path).exists());
		assertFalse(host.service(AudioCacheService.class).isCached(url));
	}

	@Test
	public void htmlInsteadOfAudioEndsInError() {
		AndroidHost host = new AndroidHost();
		String url = base + "page.html";
		send(host, "DOWNLOAD", "FROM_URI", url);
		// An HTML content type is rejected: the item ends in ERROR and the downloader gives the
		// reason.
		assertEquals(CacheItem.Status.ERROR, host.service(AudioCacheService.class).getItemStatus(url));
		assertEquals("Unacceptable content-type.", take("FileDownloader.broadcast.ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
		// An address that is not http or https gives no connection and ends in error too.
		send(host, "DOWNLOAD", "FROM_URI", "file:///no/such/track.mp3");
		assertEquals(CacheItem.Status.ERROR, host.service(AudioCacheService.class).getItemStatus("file:///no/such/track.mp3"));
		assertTrue(take("FileDownloader.broadcast.DOWNLOADED").isEmpty());
	}

	@Test
	public void cancelStopsARunningTransfer() throws Exception {
		AndroidHost host = new AndroidHost();
		// Turns base into the server's /slow.mp3 address.
		String url = base.replace("/files/", "/slow.mp3");
		AudioCacheService cache = host.service(AudioCacheService.class);
		// Queues the download directly; the destination path is known before any bytes arrive.
		cache.downloadFile(url, false, false);
		File dest = new File(cache.getItemPath(url));
		// Delivered rather than run, so the test does not wait out the whole transfer; a progress
		// broadcast shows bytes are flowing.
		host.deliver(shadowOf(app).getNextStartedService());
		waitFor("FileDownloader.broadcast.PROGRESS");
		// The cancel reaches the same downloader instance, since the host keeps one per class, and
		// idling its worker looper runs what the cancel queued.
		FileDownloader downloader = (FileDownloader)host.deliver(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url));
		shadowOf((Looper)ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
		ShadowLooper.idleMainLooper();
		assertFalse(take("FileDownloader.broadcast.CANCELLED").isEmpty());
		assertTrue(take("FileDownloader.broadcast.DOWNLOADED").isEmpty());
		// A cancelled transfer leaves no partial file and sends no error.
		assertFalse(dest.exists());
		assertTrue(take("FileDownloader.broadcast.ERROR").isEmpty());
		assertEquals(CacheItem.Status.CANCELLED, cache.getItemStatus(url));
	}

	@Test
	public void saveThenLoadInAFreshService() {
		AndroidHost host = new AndroidHost();
		String url = base + "track.mp3";
		send(host, "DOWNLOAD", "FROM_URI", url);
		AudioCacheService service = host.service(AudioCacheService.class);
		String path = service.getItemPath(url);
		send(host, "SAVE_CACHE", "FILENAME", "test_cache.dat");
		assertEquals(1, take("AudioCache.broadcast.SAVED").size());
		// Destroys the first service so the load below cannot reuse its in-memory state.
		service.onDestroy();

		// A second host has its own instance map, so LOAD_CACHE builds a new AudioCacheService
		// that must restore path and status from the file alone.
		AndroidHost fresh = new AndroidHost();
		send(fresh, "LOAD_CACHE", "FILENAME", "test_cache.dat");
		AudioCacheService loaded = fresh.service(AudioCacheService.class);
		assertNotSame(service, loaded);
		assertEquals("test_cache.dat", loaded.loadedFile);
		assertTrue(loaded.isCached(url));
		assertEquals(path, loaded.getItemPath(url));
		assertEquals(CacheItem.Status.DOWNLOADED, loaded.getItemStatus(url));
	}

	@Test
	public void missingCachedFileIsDownloadedAgain() {
		AndroidHost host = new AndroidHost();
		String url = base + "track.mp3";
		send(host, "DOWNLOAD", "FROM_URI", url);
		String path = host.service(AudioCacheService.class).getItemPath(url);
		// With the cached file gone, the next request must download again rather than report a
		// cache hit.
		assertTrue(new File(path).delete());
		send(host, "DOWNLOAD", "FROM_URI", url);
		assertTrue(take("AudioCache.broadcast.ALREADY_IN_CACHE").isEmpty());
		assertEquals(2, take("AudioCache.broadcast.DOWNLOADED").size());
		assertTrue(new File(path).exists());
	}

	@Test
	public void duplicateSaveIsSkippedAndPendingLoadFollowsTheSave() {
		AndroidHost host = new AndroidHost();
		String url = base + "track.mp3";
		send(host, "DOWNLOAD", "FROM_URI", url);
		AudioCacheService service = host.service(AudioCacheService.class);
		CacheStore before = service.cache;
		// The load waits for the save of the same file, then replaces the cache with what was written.
		service.saveCache("a.dat");
		service.saveCache("a.dat");
		service.loadCache("a.dat");
		// Both saves and the load are queued before run, and the load is held until the save of
		// the same name is done.
		assertEquals("a.dat", service.pendingLoadFile);
		host.run();
		// One saver broadcast and one cache broadcast show the repeated save was skipped.
		assertEquals(1, take("AudioCacheSaver.broadcast.SAVED").size());
		assertEquals(1, take("AudioCache.broadcast.SAVED").size());
		assertEquals(1, take("AudioCache.broadcast.LOADED").size());
		// After the load the pending name is cleared and the cache is a new object that still
		// holds the entry.
		assertEquals("", service.pendingLoadFile);
		assertNotSame(before, service.cache);
		assertTrue(service.isCached(url));
	}
}
