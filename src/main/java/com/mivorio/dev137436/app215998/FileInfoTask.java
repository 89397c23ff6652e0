package com.mivorio.dev137436.app215998;

import android.os.AsyncTask;

/**
 * The track info lookup of a file or URL track: hands a FileInfo to the target on the main thread,
 * unless cancelled first.
 */
public class FileInfoTask extends AsyncTask<String, Void, FileInfo> implements Cancelable {

	private final FileInfo.FileInfoCallbackTarget target;

	public FileInfoTask(FileInfo.FileInfoCallbackTarget target) {
		this.target = target;
	}

	@Override
	protected FileInfo doInBackground(String... paths) {
		return new FileInfo();
	}

	@Override
	protected void onPostExecute(FileInfo info) {
		target.onFileInfoResult(info);
	}
}
