package com.mivorio.dev483435.app1047550;

/**
 * A Shoutcast station's statistics, from its status page /7.html, whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public class ShoutcastInfo
{
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	/** status is 1 while the station's source is on air, 0 otherwise. */
	public int currentListeners, status, peakListeners, maxListeners, uniqueListeners, bitrate;
	private String songTitle = "";

	/** The shared "no statistics" instance, compared by reference. */
	public static ShoutcastInfo empty() { return EMPTY; }

	public String getSongTitle() { return songTitle; }

	/** The statistics in a status page, or null when the page holds none. */
	public static ShoutcastInfo parse(String html)
	{
		String body = html.replaceAll("(?s)<[^>]*>", "").trim();
		String[] fields = body.split(",", 7);
		if (fields.length < 7) return null;
		try
		{
			ShoutcastInfo info = new ShoutcastInfo();
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			info.songTitle = fields[6].trim();
			return info;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
