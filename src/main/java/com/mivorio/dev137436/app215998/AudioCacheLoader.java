package com.mivorio.dev137436.app215998;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the app's private file FILENAME and broadcasts LOADED with FILENAME
 * and AUDIO_CACHE, CANCELLED (no file name) or ERROR with FILENAME. A file not written yet
 * loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev137436.app215998.extra.FILENAME");
		if (fileName == null || fileName.length() == 0) {
			broadcast("com.mivorio.dev137436.app215998.AudioCacheLoader.broadcast.CANCELLED", fileName, null);
			return;
		}
		AudioCacheMap cache;
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(new AtomicFile(getFileStreamPath(fileName)).openRead()));
			try {
				cache = AudioCacheMap.read(in);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			cache = new AudioCacheMap();
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
			broadcast("com.mivorio.dev137436.app215998.AudioCacheLoader.broadcast.ERROR", fileName, null);
			return;
		}
		broadcast("com.mivorio.dev137436.app215998.AudioCacheLoader.broadcast.LOADED", fileName, cache);
	}

	private void broadcast(String action, String fileName, AudioCacheMap cache) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app215998.extra.FILENAME", fileName);
		if (cache != null) {
			intent.putExtra("com.mivorio.dev137436.app215998.extra.AUDIO_CACHE", cache);
		}
		sendBroadcast(intent);
	}
}
