package com.mivorio.dev483435.app1047550;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast statistics from the status page at the root of its server.
 * On failure the listener first hears onError with the stream's address, then onShoutcastInfo
 * with ShoutcastInfo.empty().
 */
public class StreamInfoTask extends BackgroundTask<String, ShoutcastInfo>
{
	/** The page could not be fetched. */
	public static final int ERROR_FETCH = -1;
	/** The page held no statistics. */
	public static final int ERROR_BAD_HTML = -3;

	public interface PlayerListener
	{
		void onShoutcastInfo(ShoutcastInfo info);

		/** code is ERROR_FETCH or ERROR_BAD_HTML; url is the stream's address. */
		void onError(String url, int code);
	}

	private final PlayerListener listener;
	private String url;
	private int error;

	public StreamInfoTask(PlayerListener listener) { this.listener = listener; }

	@Override
	protected ShoutcastInfo doInBackground(String... urls)
	{
		url = urls[0];
		try
		{
			URL stream = new URL(url);
			// Shoutcast answers its status page only to browsers.
			HttpURLConnection connection = HttpUtils.openConnection(new URL(stream, "/7.html").toString(), "text/html", "Mozilla/5.0", 15000, 15000);
			StringBuilder page = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")))
			{
				String line;
				while ((line = reader.readLine()) != null) page.append(line);
			}
			finally
			{
				connection.disconnect();
			}
			ShoutcastInfo info = ShoutcastInfo.parse(page.toString());
			if (info == null) error = ERROR_BAD_HTML;
			return info;
		}
		catch (IOException e)
		{
			error = ERROR_FETCH;
			return null;
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info)
	{
		if (info == null) listener.onError(url, error);
		listener.onShoutcastInfo(info != null ? info : ShoutcastInfo.empty());
	}
}
