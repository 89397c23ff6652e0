package com.mivorio.dev137436.app215998;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map of each intent to the app's private file FILENAME and broadcasts
 * SAVED, CANCELLED (nothing to write) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev137436.app215998.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev137436.app215998.extra.AUDIO_CACHE");
		if (fileName == null || fileName.length() == 0 || cache == null) {
			broadcast("com.mivorio.dev137436.app215998.AudioCacheSaver.broadcast.CANCELLED", fileName);
			return;
		}
		// Written through a temporary file, so a failed save leaves the previous file whole.
		AtomicFile file = new AtomicFile(getFileStreamPath(fileName));
		FileOutputStream stream = null;
		try {
			stream = file.startWrite();
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
			cache.write(out);
			out.flush();
			file.finishWrite(stream);
			broadcast("com.mivorio.dev137436.app215998.AudioCacheSaver.broadcast.SAVED", fileName);
		} catch (IOException e) {
			e.printStackTrace();
			if (stream != null) {
				file.failWrite(stream);
			}
			broadcast("com.mivorio.dev137436.app215998.AudioCacheSaver.broadcast.ERROR", fileName);
		}
	}

	private void broadcast(String action, String fileName) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app215998.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}
}
