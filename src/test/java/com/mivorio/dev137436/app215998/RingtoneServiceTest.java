/*
 * Checks SetRingtoneService. A file-backed AudioItem is copied into the public Ringtones
 * directory, inserted through a content provider under the "media" authority and made the default
 * ringtone. A missing file, a stream item and a null item each produce an ERROR broadcast. A
 * receiver registered for the service's RINGTONE_SET and ERROR actions records the suffix of each
 * action in arrival order. Each request is an intent whose extras carry the item, an empty folder
 * and the ringtone type, and the AndroidHost runs after every start so the service has finished
 * before the assertions.
 */
package com.mivorio.dev137436.app215998;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneServiceTest {
	/**
	 * Shared prefix of the service's extra keys and broadcast actions; the receiver strips it, so
	 * recorded entries read RINGTONE_SET or ERROR.
	 */
	private static final String P = "com.mivorio.dev137436.app215998.SetRingtoneService.";

	/** Plays the media provider: takes rows and tells their type. */
	public static class MediaProvider extends ContentProvider {
		final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override public boolean onCreate() { return true; }
		/**
		 * Every inserted row is kept in order, and the returned URI appends the row count, so the
		 * first insert into .../media gives .../media/1, the value later asserted as the default
		 * ringtone.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return Uri.withAppendedPath(uri, String.valueOf(rows.size())); }
		/**
		 * Answers audio/mpeg for any URI.
		 */
		@Override public String getType(Uri uri) { return "audio/mpeg"; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> received = new ArrayList<String>();

	private static AudioItem item(String uri, String title, AudioItem.Type type) {
		AudioItem.Builder builder = new AudioItem.Builder();
		builder.file = uri;
		builder.title = title;
		builder.type = type;
		return builder.build();
	}

	private void setAs(AudioItem item, int type, AndroidHost host) {
		app.startService(new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item).putExtra(P + "AUDIO_FOLDER", "").putExtra(P + "RINGTONE_TYPE", type));
		host.run();
	}

	@Test
	public void fileTrackBecomesTheRingtoneAndBadItemsAnswerError() throws Exception {
		MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		// An intent that carries categories matches a filter only if the filter lists all of them,
		// so this lets broadcasts sent with CATEGORY_DEFAULT reach the receiver.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getAction().substring(P.length()));
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		AndroidHost host = new AndroidHost();
		File track = new File(app.getFilesDir(), "tone.mp3");
		// The sample mp3 from the project's stubs folder is copied into the app's files directory
		// to serve as the source track.
		Files.copy(new File("stubs/files/track.mp3").toPath(), track.toPath());

		setAs(item(track.getPath(), "Tone", AudioItem.Type.FILE), RingtoneManager.TYPE_RINGTONE, host);
		assertEquals("[RINGTONE_SET]", received.toString());
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone.mp3");
		assertArrayEquals(Files.readAllBytes(track.toPath()), Files.readAllBytes(copy.toPath()));
		// The _data column must hold the path of the copy in the Ringtones directory, not the
		// source path.
		assertEquals(copy.getPath(), media.rows.get(0).getAsString("_data"));
		assertEquals(true, media.rows.get(0).getAsBoolean("is_ringtone"));
		assertEquals(Uri.parse("content://media/external/audio/media/1"), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

		received.clear();
		setAs(item(new File(app.getFilesDir(), "missing.mp3").getPath(), "Gone", AudioItem.Type.FILE), RingtoneManager.TYPE_ALARM, host);
		setAs(item("http://localhost:8089/stream", "Live", AudioItem.Type.STREAM), RingtoneManager.TYPE_NOTIFICATION, host);
		// Each of the three failing requests sends one ERROR, recorded in the order the requests
		// were made.
		setAs(null, RingtoneManager.TYPE_RINGTONE, host);
		assertEquals("[ERROR, ERROR, ERROR]", received.toString());
	}
}
