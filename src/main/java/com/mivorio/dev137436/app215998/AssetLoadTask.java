package com.mivorio.dev137436.app215998;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The track info lookup of an asset track: closes the asset's open descriptor in the background
 * and hands a FileInfo to the target on the main thread, unless cancelled first.
 */
public class AssetLoadTask extends AsyncTask<AssetFileDescriptor, Void, FileInfo> implements Cancelable {

	private final FileInfo.FileInfoCallbackTarget target;

	public AssetLoadTask(FileInfo.FileInfoCallbackTarget target) {
		this.target = target;
	}

	@Override
	protected FileInfo doInBackground(AssetFileDescriptor... descriptors) {
		for (AssetFileDescriptor descriptor : descriptors) {
			try {
				descriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return new FileInfo();
	}

	@Override
	protected void onPostExecute(FileInfo info) {
		target.onFileInfoResult(info);
	}
}
