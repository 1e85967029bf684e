/*
 * Stand-in for the radio stations' servers, which can't be reached from here: a small Shoutcast-
 * like station on this machine that the screens' track arrays point at (http://localhost:8765).
 * It serves
 *   /stream/<name>          an endless MP3 stream (silent frames, in real time), counting listeners,
 *   /7.html                 the Shoutcast status page: current listeners, on air, peak, max,
 *                           unique listeners, bitrate and the song on air,
 *   /files/<name>.mp3       MP3 files with ID3 tags, to download and to read tags from,
 *   /playlists/<name>.m3u   M3U playlists of the streams and files here, to expand.
 * Tests and the README's start run it with start(); it also runs alone: java station.StationServer.
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class StationServer
{
	public static final int PORT = 8765;
	static final int BITRATE = 128, MAX_LISTENERS = 100;
	/** One MPEG-1 layer III frame, 128 kbit/s, 44.1 kHz, mono: 417 bytes, 26 ms of sound. */
	static final int FRAME_BYTES = 417, FRAME_MILLIS = 26;
	/** The songs on air, each for SONG_MILLIS. */
	static final String[] SONGS = { "Mivorio Band - Morning Light", "The Relays - Long Wave", "Static Choir - Night Shift" };
	static final long SONG_MILLIS = 180000L;
	/** Files: name, title, artist, album, year, seconds. */
	public static final String[][] FILES = {
		{ "morning", "Morning Light", "Mivorio Band", "First Hours", "2019", "2" },
		{ "longwave", "Long Wave", "The Relays", "Carrier", "2021", "3" },
		{ "jingle", "Station Jingle", "Mivorio Radio", "Idents", "2024", "1" },
	};

	private final HttpServer server;
	private final long started = System.currentTimeMillis();
	private final Set<String> uniqueListeners = new HashSet<>();
	private int listeners, peakListeners;
	private volatile boolean onAir = true;

	private StationServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "station");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
	}

	public static StationServer start(int port) throws IOException
	{
		StationServer station = new StationServer(port);
		station.server.start();
		return station;
	}

	public void stop() { server.stop(0); }

	/** Takes the station's source off the air, or back on. */
	public void setOnAir(boolean onAir) { this.onAir = onAir; }

	public static void main(String[] args) throws IOException
	{
		start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("Station on http://localhost:" + (args.length > 0 ? args[0] : PORT));
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		try
		{
			if (path.equals("/7.html")) send(exchange, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
			else if (path.startsWith("/stream/")) stream(exchange);
			else if (path.startsWith("/files/") && path.endsWith(".mp3") && file(path.substring(7, path.length() - 4)) != null)
				send(exchange, "audio/mpeg", mp3(file(path.substring(7, path.length() - 4))));
			else if (path.startsWith("/playlists/") && path.endsWith(".m3u")) send(exchange, "audio/x-mpegurl", playlist(exchange).getBytes(StandardCharsets.UTF_8));
			else send404(exchange);
		}
		finally
		{
			exchange.close();
		}
	}

	/** "current,status,peak,max,unique,bitrate,song" in a page, as Shoutcast 1 writes it. */
	synchronized String statusPage()
	{
		String song = SONGS[(int) ((System.currentTimeMillis() - started) / SONG_MILLIS % SONGS.length)];
		return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + listeners + "," + (onAir ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
			+ uniqueListeners.size() + "," + BITRATE + "," + song + "</body></html>";
	}

	private void stream(HttpExchange exchange) throws IOException
	{
		if (!onAir)
		{
			send404(exchange);
			return;
		}
		synchronized (this)
		{
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-name", "Mivorio Station");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			byte[] frame = frame();
			while (onAir)
			{
				out.write(frame);
				out.flush();
				Thread.sleep(FRAME_MILLIS);
			}
		}
		catch (IOException | InterruptedException e)
		{
			// The listener went away.
		}
		finally
		{
			synchronized (this)
			{
				listeners--;
			}
		}
	}

	private String playlist(HttpExchange exchange)
	{
		String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
		StringBuilder m3u = new StringBuilder("#EXTM3U\n#EXTINF:-1,Mivorio Station Live\n" + host + "/stream/live\n");
		for (String[] file : FILES) m3u.append("#EXTINF:").append(file[5]).append(',').append(file[2]).append(" - ").append(file[1]).append('\n').append(host).append("/files/").append(file[0]).append(".mp3\n");
		return m3u.toString();
	}

	private static String[] file(String name)
	{
		for (String[] file : FILES) if (file[0].equals(name)) return file;
		return null;
	}

	/** An ID3v2.3 tag with title, artist, album and year, then silent frames for the length. */
	static byte[] mp3(String[] file)
	{
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		frames.writeBytes(textFrame("TIT2", file[1]));
		frames.writeBytes(textFrame("TPE1", file[2]));
		frames.writeBytes(textFrame("TALB", file[3]));
		frames.writeBytes(textFrame("TYER", file[4]));
		int size = frames.size();
		ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
		mp3.writeBytes(new byte[] { 'I', 'D', '3', 3, 0, 0, (byte) (size >> 21 & 0x7F), (byte) (size >> 14 & 0x7F), (byte) (size >> 7 & 0x7F), (byte) (size & 0x7F) });
		mp3.writeBytes(frames.toByteArray());
		byte[] frame = frame();
		for (int i = 0; i < Integer.parseInt(file[5]) * 1000 / FRAME_MILLIS; i++) mp3.writeBytes(frame);
		return mp3.toByteArray();
	}

	private static byte[] textFrame(String id, String text)
	{
		byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
		int size = value.length + 1;
		frame.writeBytes(new byte[] { (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0 });
		frame.writeBytes(value);
		return frame.toByteArray();
	}

	/** A silent frame: the header, then zeroed side information and data. */
	static byte[] frame()
	{
		byte[] frame = new byte[FRAME_BYTES];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		frame[3] = (byte) 0xC0;
		return frame;
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}

	private static void send404(HttpExchange exchange) throws IOException
	{
		exchange.sendResponseHeaders(404, -1);
	}
}
