package com.mivorio.dev137436.app215998;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The track info lookup of an asset track: reads the tags from the asset's open descriptor and
 * closes it in the background, then hands them to the callback on the main thread (null when the
 * asset can't be read), unless cancelled first.
 */
public class AssetLoadTask extends AsyncTask<AssetFileDescriptor, Void, TrackDetails> implements Cancelable {

	private final LoadCallback callback;

	public AssetLoadTask(LoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackDetails doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return TrackDetails.read(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			TrackDetails.release(retriever);
			try {
				descriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details) {
		callback.onLoaded(details);
	}
}
