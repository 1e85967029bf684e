package com.mivorio.dev483435.app1047550;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, a file on a server or a file in the app's assets.
 */
public class AudioItem implements Parcelable
{
	/** The kinds of entry a playlist's track-types array names. */
	public enum TrackType
	{
		STREAM, FILE, ASSET, PLAYLIST;

		public boolean isLiveStream() { return this == STREAM; }

		/** "stream", "file", "asset" or "playlist", in any case; anything else is a file. */
		public static TrackType fromString(String name)
		{
			for (TrackType type : values()) if (type.name().equalsIgnoreCase(name)) return type;
			return FILE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public String title, uri, description, artist, album, year;
	public final TrackType type;

	public AudioItem(String title, String uri, String description, TrackType type)
	{
		this.title = title;
		this.uri = uri;
		this.description = description;
		this.type = type;
	}

	/** The shared "no item" instance; it is the same as no real item. */
	public static AudioItem empty() { return EMPTY; }

	public boolean isAsset() { return type == TrackType.ASSET; }

	/** True for a web address, which a share adds after the text. */
	public boolean isUrl() { return uri != null && (uri.startsWith("http://") || uri.startsWith("https://")); }

	/** Files on a server can be downloaded for offline play; streams and assets can't. */
	public boolean isDownloadable() { return type == TrackType.FILE && isUrl(); }

	public boolean isSameAs(AudioItem other)
	{
		return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b) { return a == b || (a != null && a.isSameAs(b)); }

	private static boolean equal(String a, String b) { return a == null ? b == null : a.equals(b); }

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(title);
		out.writeString(uri);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) { return new AudioItem[size]; }
	};
}
