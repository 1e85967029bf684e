package com.mivorio.dev483435.app1047550;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP for downloads and track info.
 */
public final class HttpUtils
{
	/** Hears how a download goes; reportProgress returns true to stop it. */
	public interface ProgressListener
	{
		int getChunkSize();

		void setTotalBytes(long totalBytes);

		boolean reportProgress(long bytes);
	}

	private HttpUtils() { }

	/** A GET request, redirects followed; an answer other than 2xx throws. */
	public static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setInstanceFollowRedirects(true);
		if (accept != null) connection.setRequestProperty("Accept", accept);
		if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
		int code = connection.getResponseCode();
		if (code / 100 != 2)
		{
			connection.disconnect();
			if (code == HttpURLConnection.HTTP_NOT_FOUND) throw new FileNotFoundException(url);
			throw new IOException("HTTP " + code + " for " + url);
		}
		return connection;
	}

	/** True when the answer's content type is one of the given ones (parameters left aside). */
	public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types)
	{
		String type = connection.getContentType();
		if (type == null) return false;
		type = type.split(";")[0].trim();
		for (String t : types) if (t.equalsIgnoreCase(type)) return true;
		return false;
	}

	/**
	 * Writes the answer to the file, reporting the bytes written after each chunk. A stop leaves
	 * no partial file.
	 */
	public static void saveToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException
	{
		listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
		long written = 0, reported = 0;
		byte[] buffer = new byte[8192];
		boolean stopped = false;
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
		{
			int n;
			while ((n = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, n);
				written += n;
				if (written - reported >= listener.getChunkSize())
				{
					reported = written;
					if (stopped = listener.reportProgress(written)) break;
				}
			}
			if (!stopped && written != reported) stopped = listener.reportProgress(written);
		}
		finally
		{
			connection.disconnect();
		}
		if (stopped) file.delete();
	}
}
