package com.mivorio.dev137436.app215998;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the UI thread and reports on the UI thread whether all were deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	public interface Callback {
		void onResult(boolean deleted);
	}

	private final Callback callback;

	public DeleteFileTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = paths.length > 0;
		for (String path : paths) {
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (callback != null) {
			callback.onResult(deleted);
		}
	}
}
