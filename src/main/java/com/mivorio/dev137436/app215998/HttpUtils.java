package com.mivorio.dev137436.app215998;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

public final class HttpUtils {

	/**
	 * Told of a transfer's progress. addBytes adds to the expected total (the content length when
	 * the server sends one); onProgress gets the bytes written so far and returns true to stop.
	 */
	public interface TransferCallback {
		boolean onProgress(long currentBytes);

		void addBytes(long bytes);
	}

	private HttpUtils() {
	}

	/**
	 * Returns an unconnected HTTP connection with the given headers (null ones are not sent) and
	 * timeouts in milliseconds, or null when the URI is not an http or https address.
	 */
	public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
		URLConnection connection = new URL(uri).openConnection();
		if (!(connection instanceof HttpURLConnection)) {
			return null;
		}
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		return (HttpURLConnection)connection;
	}

	/**
	 * True when the response's content type, without its parameters, is one of the given types.
	 */
	public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) {
		String contentType = connection.getContentType();
		if (contentType == null) {
			return false;
		}
		int semicolon = contentType.indexOf(';');
		if (semicolon != -1) {
			contentType = contentType.substring(0, semicolon);
		}
		contentType = contentType.trim();
		for (String type : unacceptableMimeTypes) {
			if (contentType.equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the response body to destFile. A transfer stopped by the callback or failing leaves
	 * no partial file behind.
	 */
	public static void downloadToFile(HttpURLConnection connection, File destFile, TransferCallback callback) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		boolean complete = false;
		try {
			in = connection.getInputStream();
			int length = connection.getContentLength();
			if (callback != null && length > 0) {
				callback.addBytes(length);
			}
			out = new FileOutputStream(destFile);
			byte[] buffer = new byte[8192];
			long currentBytes = 0;
			boolean stopped = false;
			int count;
			while (!stopped && (count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				currentBytes += count;
				stopped = callback != null && callback.onProgress(currentBytes);
			}
			out.close();
			complete = !stopped;
		} finally {
			close(out);
			close(in);
			connection.disconnect();
			if (!complete) {
				destFile.delete();
			}
		}
	}

	/** Reads the stream to its end as UTF-8 text and closes it. */
	public static String readString(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	private static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
