/*
 * Runs file downloads on the IntentService worker thread, one request at a time. onHandleIntent
 * reads the source URI, destination path, accept header, rejected MIME types and overwrite flag
 * from the intent, calls downloadFile, then broadcasts CANCELLED or DOWNLOADED with the final
 * path. downloadFile resolves a directory destination to a guessed file name, holds a Wi-Fi lock
 * for the transfer, and hands the connection to HttpUtils with a ProgressListener that broadcasts
 * byte counts. Cancellation comes through onStartCommand or onDestroy on the main thread, which
 * set the volatile cancelled flags on the service and on the current listener; the listener's
 * return value then asks the transfer to stop.
 */
package com.mivorio.dev137436.app215998;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	
	/**
	 * Written on the main thread and read on the worker thread after downloadFile returns. It is
	 * only ever set to true, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * URI of the request being handled, which onStartCommand compares against a CANCEL intent's
	 * FROM_URI.
	 */
	private volatile String sourceUri;
	/**
	 * Replaced on each downloadFile call; the cancel paths set its flag so the running transfer
	 * sees it.
	 */
	ProgressListener progressListener;

	
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the written file, or the existing file when overwrite is false and it exists.
	 * Returns null on null arguments, or on any IOException after an ERROR broadcast. An
	 * IllegalArgumentException for an unguessable file name is not caught here.
	 */
	private File downloadFile(final String uri, final String destPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite) {
		if (uri == null || destPath == null)
			return null;
		
		File destFile = new File(destPath);
		// A directory destination gets the guessed name appended: a directory /d with the guessed
		// name track.mp3 becomes /d/track.mp3.
		if (destFile.isDirectory()) {
			final String fileName = URLUtil.guessFileName(uri, null, null);
			if (fileName == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			destFile = new File(destFile, fileName);
		}
		// An existing target with overwrite off skips the network and sends no DOWNLOADING
		// broadcast.
		if (!overwrite && destFile.exists())
			return destFile;

		final WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			try {
				if (wifiLock != null) {
					// With reference counting off, one release undoes the acquire. An unsupported
					// acquire is only logged, and the download goes on without the lock.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}
				
				final String destPathString = destFile.getAbsolutePath();
				final Intent startIntent = new Intent();
				// Carries the resolved absolute path, which differs from destPath when a directory
				// was given.
				startIntent.setAction("com.mivorio.dev137436.app215998.FileDownloader.broadcast.DOWNLOADING");
				startIntent.addCategory(Intent.CATEGORY_DEFAULT);
				startIntent.putExtra("com.mivorio.dev137436.app215998.extra.FROM_URI", uri);
				startIntent.putExtra("com.mivorio.dev137436.app215998.extra.TO_PATH", destPathString);
				sendBroadcast(startIntent);

				// The field lets the cancel paths reach this listener, while the local keeps the
				// transfer bound to it.
				progressListener = new ProgressListener(uri);
				final ProgressListener listener = progressListener;
				if (uri == null)
					throw new IllegalArgumentException("spec cannot be null");
				final HttpURLConnection connection = HttpUtils.openConnection(uri, acceptHeader, null, 30000, 60000);
				// A URI that gives no connection writes nothing and is reported as an error.
				if (connection != null) {
					// Checked before downloadToFile, so a rejected response writes nothing and
					// ends in an ERROR broadcast with this message.
					if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
						connection.disconnect();
						throw new FileNotFoundException("Unacceptable content-type.");
					}
					HttpUtils.downloadToFile(connection, destFile, listener);
				} else
					throw new FileNotFoundException("Not an http or https address.");
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(uri, e.getMessage());
				return null;
			}
		} finally {
			// Runs on every exit from the try, including the early return from the catch.
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
		// A non-null result alone does not mean success, because onHandleIntent checks the
		// cancelled flag first.
		return destFile;
	}

	private void broadcastCancelled(final String sourceUri) {
		final Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.mivorio.dev137436.app215998.FileDownloader.broadcast.CANCELLED");
		cancelledIntent.putExtra("com.mivorio.dev137436.app215998.extra.FROM_URI", sourceUri);
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(cancelledIntent);
	}

	private void broadcastError(final String sourceUri, final String errorMessage) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev137436.app215998.FileDownloader.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev137436.app215998.extra.FROM_URI", sourceUri);
		errorIntent.putExtra("com.mivorio.dev137436.app215998.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(errorIntent);
	}

	@Override
	public void onDestroy() {
		// Setting both flags lets a transfer on the worker thread stop at its next progress
		// callback.
		this.cancelled = true;
		if (this.progressListener != null)
			this.progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// CANCEL intents were already handled in onStartCommand and only reach this method because
		// they are queued like any other.
		if ("com.mivorio.dev137436.app215998.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		sourceUri = intent.getStringExtra("com.mivorio.dev137436.app215998.extra.FROM_URI");
		final String destPath = intent.getStringExtra("com.mivorio.dev137436.app215998.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.mivorio.dev137436.app215998.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev137436.app215998.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true when the extra is absent.
		final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app215998.extra.OVERWRITE", true);
		// A missing source or destination is reported with a possibly null URI, before any network
		// work.
		if (sourceUri == null || destPath == null) {
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
			return;
		}		

		final File result = downloadFile(sourceUri, destPath, acceptHeader, unacceptableMimeTypes, overwrite);
		// Cancellation takes precedence over a result. When the result is null and nothing was
		// cancelled, downloadFile has already broadcast the error.
		if (this.cancelled)
			broadcastCancelled(sourceUri);
		else if (result != null) {
			// AUTOPLAY is echoed from the request into the DOWNLOADED broadcast and defaults to
			// false.
			final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app215998.extra.AUTOPLAY", false);
			final String resultPath = result.getAbsolutePath();
			final Intent completedIntent = new Intent();
			completedIntent.setAction("com.mivorio.dev137436.app215998.FileDownloader.broadcast.DOWNLOADED");
			completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			completedIntent.putExtra("com.mivorio.dev137436.app215998.extra.FROM_URI", sourceUri);
			completedIntent.putExtra("com.mivorio.dev137436.app215998.extra.TO_PATH", resultPath);
			completedIntent.putExtra("com.mivorio.dev137436.app215998.extra.AUTOPLAY", autoplay);
			sendBroadcast(completedIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev137436.app215998.FileDownloader.action.CANCEL")) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app215998.extra.FROM_URI");
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.sourceUri))) {
					this.cancelled = true;
					if (this.progressListener != null)
						this.progressListener.cancelled = true;
					// The broadcast carries the current sourceUri rather than the requested
					// fromUri.
					broadcastCancelled(sourceUri);
					stopSelf();
				}
			}
		}
		// The CANCEL intent is still passed on, so the service stops once its queue is done;
		// onHandleIntent skips it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sends the running sum of all addBytes calls with each progress value. For example,
	 * addBytes(4096) and then addBytes(2048) give a TOTAL_BYTES of 6144.
	 */
	private final class ProgressListener implements HttpUtils.TransferCallback {

		private String fromUri;
		private long totalBytes;
		/**
		 * Set by the service's cancel paths on the main thread and read in onProgress on the
		 * worker thread.
		 */
		volatile boolean cancelled;

		ProgressListener(final String fromUri) {
			this.fromUri = fromUri;
		}
		
		@Override
		public final boolean onProgress(final long currentBytes) {
			// Once cancelled, no more PROGRESS broadcasts are sent.
			if (!this.cancelled) {
				final Intent intent = new Intent();
				intent.setAction("com.mivorio.dev137436.app215998.FileDownloader.broadcast.PROGRESS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev137436.app215998.extra.FROM_URI", this.fromUri);
				intent.putExtra("com.mivorio.dev137436.app215998.extra.PROGRESS_BYTES", currentBytes);
				intent.putExtra("com.mivorio.dev137436.app215998.extra.TOTAL_BYTES", this.totalBytes);
				sendBroadcast(intent);
			}
			// returning true tells the transfer to stop
			return this.cancelled;
		}

		@Override
		public final void addBytes(long bytes) {
			this.totalBytes += bytes;
		}
	}
}
