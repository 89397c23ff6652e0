package com.mivorio.dev137436.app215998;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a file, URL or asset track, as FileInfoTask and AssetLoadTask read them.
 */
public class TrackDetails {
	String artist;
	String album;
	String year;

	/** The tags of the retriever's track; a tag the track lacks is null. */
	static TrackDetails read(MediaMetadataRetriever retriever) {
		TrackDetails details = new TrackDetails();
		details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return details;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
