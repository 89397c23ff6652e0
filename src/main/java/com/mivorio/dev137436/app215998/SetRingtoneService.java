/*
 * Runs on the IntentService worker thread, one intent at a time: onHandleIntent reads the extras,
 * skips items without a uri and stream items, and calls setRingtone, whose returned MediaStore uri
 * picks the broadcast. setRingtone maps the type to a public directory, copies the track there by
 * download, asset or file read, replaces any MediaStore row for that path with a new one and makes
 * it the default. A null uri from any step, or a caught exception, ends in ERROR.
 */
package com.mivorio.dev137436.app215998;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Sets the AUDIO_ITEM track (an asset under AUDIO_FOLDER, a local file or a remote file) as the
 * default sound of RINGTONE_TYPE (RingtoneManager's 1 ringtone, 2 notification, 4 alarm): the
 * track is copied to that type's public folder on external storage, added to the MediaStore
 * and made the default. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.mivorio.dev137436.app215998.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mivorio.dev137436.app215998.SetRingtoneService.AUDIO_FOLDER");
		// A missing type reads as -1, which setRingtone's default case turns into null and so an
		// ERROR broadcast.
		int type = intent.getIntExtra("com.mivorio.dev137436.app215998.SetRingtoneService.RINGTONE_TYPE", -1);
		Uri ringtoneUri = null;
		if (item != null && item.uri != null && item.uri.length() > 0 && !item.source.isStream()) {
			try {
				ringtoneUri = setRingtone(item, folder, type);
			} catch (IOException | SecurityException e) {
				e.printStackTrace();
			}
		}
		Intent result = new Intent();
		result.setAction(ringtoneUri != null ? "com.mivorio.dev137436.app215998.SetRingtoneService.RINGTONE_SET" : "com.mivorio.dev137436.app215998.SetRingtoneService.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The type is echoed so receivers know which sound the result is for.
		result.putExtra("com.mivorio.dev137436.app215998.SetRingtoneService.RINGTONE_TYPE", type);
		sendBroadcast(result);
	}

	private Uri setRingtone(AudioItem item, String folder, int type) throws IOException {
		String directory;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			directory = Environment.DIRECTORY_RINGTONES;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			break;
		case RingtoneManager.TYPE_ALARM:
			directory = Environment.DIRECTORY_ALARMS;
			break;
		default:
			return null;
		}
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		// The file is named by the uri's last path segment, so tracks sharing that name overwrite
		// the same file.
		File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

		if (item.isRemote()) {
			HttpURLConnection connection = HttpUtils.openConnection(item.uri, "audio/*", null, 30000, 60000);
			if (connection == null) {
				return null;
			}
			HttpUtils.downloadToFile(connection, file, null);
		} else if (item.isAsset()) {
			// Asset paths are relative to the playlist folder when one is set.
			String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
			copy(getAssets().open(path), file);
		} else {
			// A file: uri is turned into its path; any other uri is used as a path as it stands.
			String path = item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri;
			copy(new FileInputStream(path), file);
		}

		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The MIME type comes from the extension, for example bell.mp3 gives mp3 and so
		// audio/mpeg; an unknown extension gives null.
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
		// Exactly one of the three flags is true, matching the type the switch accepted.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		// A row left by an earlier copy of the same file is replaced.
		getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		Uri ringtoneUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (ringtoneUri != null) {
			RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
		}
		return ringtoneUri;
	}

	/**
	 * Both streams are closed even when reading or writing fails: the output first, then the
	 * input.
	 */
	private static void copy(InputStream in, File file) throws IOException {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
