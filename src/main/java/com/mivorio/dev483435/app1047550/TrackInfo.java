package com.mivorio.dev483435.app1047550;

/**
 * The tags of an audio file.
 */
public class TrackInfo
{
	public String title, artist, album, year;
	/** A description beside the tags (Radio264564 adds it to the item's); the metadata tasks read none. */
	public String description;
}
