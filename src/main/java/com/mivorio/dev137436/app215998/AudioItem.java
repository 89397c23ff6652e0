/*
 * Holds one track's fields, which are fixed once it is built. Items can match in two ways. equals
 * compares every field, and hashCode uses only the URI, so equal items share a hash. isSame is
 * looser: it matches two items by normalized URI without regard to case. Builder makes items that
 * carry only a file, title, description and type. Parcels hold the fields in a fixed order, with
 * the type stored by its name.
 */
package com.mivorio.dev137436.app215998;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, a file at a URI (remote or local), or an asset of the
 * app.
 */
public class AudioItem implements Parcelable {

	public enum Type {
		STREAM,
		FILE,
		ASSET;

		/**
		 * Only STREAM counts.
		 */
		public boolean isStream() {
			return this == STREAM;
		}
	}

	public final String uri;
	public final String title;
	public final String description;
	public final String artist;
	public final String album;
	public final String year;
	public final Type source;

	AudioItem(String uri, String title, String description, String artist, String album, String year, Type source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.source = source;
	}

	public static class Builder {
		public String file;
		public String title;
		public String description;
		/**
		 * Items are FILE unless the type is changed, and build always leaves artist, album and
		 * year null.
		 */
		public Type type = Type.FILE;

		public AudioItem build() {
			return new AudioItem(file, title, description, null, null, null, type);
		}
	}

	/** An item with no URI, which matches no track. */
	public static AudioItem empty() {
		return new AudioItem(null, null, null, null, null, null, Type.FILE);
	}

	/** Trims the URI and drops trailing slashes, so that "http://host/stream/" and "http://host/stream" compare alike. */
	public static String normalize(String uri) {
		String result = uri.trim();
		while (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/** Two items are the same track when their normalized URIs match without case. */
	public static boolean isSame(AudioItem a, AudioItem b) {
		// The identity check comes first, so the same instance matches itself even with a null
		// URI.
		return a != null && b != null && (a == b
			|| (a.uri != null && b.uri != null && normalize(a.uri).equalsIgnoreCase(normalize(b.uri))));
	}

	public boolean isFileBased() {
		return source == Type.FILE;
	}

	public boolean isRemote() {
		// Decided by the URI's scheme alone, without regard to case and independent of the item's
		// type.
		String lower = uri != null ? uri.toLowerCase() : "";
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	public boolean isAsset() {
		return source == Type.ASSET;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem)o;
		// Every field must match, so two items with the same URI and different titles are not
		// equal, though isSame matches them.
		return ObjectUtil.equal(uri, other.uri) && ObjectUtil.equal(title, other.title)
			&& ObjectUtil.equal(description, other.description) && ObjectUtil.equal(artist, other.artist)
			&& ObjectUtil.equal(album, other.album) && ObjectUtil.equal(year, other.year)
			&& source == other.source;
	}

	@Override
	public int hashCode() {
		// Only the URI is hashed, which stays consistent with equals; a null URI hashes to 0.
		return uri != null ? uri.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// The type goes in by constant name, which Type.valueOf looks up when the parcel is read.
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Arguments follow the write order: uri, title, description, artist, album, year, then
			// the type.
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
				in.readString(), in.readString(), Type.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
