package com.mivorio.dev137436.app215998;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The track info lookup of a file or URL track: reads its tags in the background and hands them
 * to the callback on the main thread (null when the track can't be read), unless cancelled first.
 */
public class FileInfoTask extends AsyncTask<String, Void, TrackDetails> implements Cancelable {

	private final LoadCallback callback;

	public FileInfoTask(LoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackDetails doInBackground(String... paths) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(paths[0]);
			return TrackDetails.read(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			TrackDetails.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details) {
		callback.onLoaded(details);
	}
}
