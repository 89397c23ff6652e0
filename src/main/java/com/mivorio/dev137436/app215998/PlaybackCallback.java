package com.mivorio.dev137436.app215998;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the /7.html page of the Shoutcast v1 server of a stream URL in the background and hands
 * the result to the listener on the main thread: StreamInfo.empty() when the page can't be had.
 * A page that can't be parsed is first reported to onFailure, from the background.
 */
public class PlaybackCallback extends AsyncTask<String, Void, StreamInfo> implements Cancelable {

	public interface Listener {
		void onStreamInfo(StreamInfo streamInfo);

		/**
		 * Codes: -1 the body has too few fields, -3 a number field is not a number. The error is
		 * the stream URL.
		 */
		void onFailure(String error, int code);
	}

	private final Listener listener;

	public PlaybackCallback(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		final StreamInfo[] result = { StreamInfo.empty() };
		try {
			parse(urls[0], read7Html(urls[0]), new Listener() {
				@Override
				public void onStreamInfo(StreamInfo streamInfo) {
					result[0] = streamInfo;
				}

				@Override
				public void onFailure(String error, int code) {
					listener.onFailure(error, code);
				}
			});
		} catch (IOException e) {
			// No server or no page: the result stays empty.
		}
		return result[0];
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		listener.onStreamInfo(info);
	}

	private static String read7Html(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(new URL(url), "/7.html").openConnection();
		try {
			// Classic Shoutcast servers answer /7.html only to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			return HttpUtils.readString(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
	 * BITRATE,SONGTITLE inside html and body tags; the song title may itself hold commas.
	 */
	static void parse(String url, String html, Listener listener) {
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			listener.onFailure(url, -1);
			return;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < numbers.length; i++) {
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			listener.onFailure(url, -3);
			return;
		}
		listener.onStreamInfo(new StreamInfo(numbers[0], numbers[1], numbers[2], numbers[3],
			numbers[4], numbers[5], fields[6]));
	}
}
