package com.mivorio.dev483435.app1047550;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import station.StationServer;

/**
 * Plays the device's part for the app under Robolectric: runs the services the app starts and
 * binds (IntentServices on their own worker threads, as on a device), tells the media player how
 * long each source plays and what tags each station file has, keeps the station server running,
 * and turns the main looper.
 */
final class Host
{
	static final String STATION = "http://localhost:" + StationServer.PORT;
	/** A live stream plays for an hour here; a file for its length on the station. */
	static final int STREAM_MILLIS = 3600000;

	private static StationServer station;

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	private int startId;

	Host()
	{
		try
		{
			if (station == null) station = StationServer.start(StationServer.PORT);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(source.toString().contains("/stream/") ? STREAM_MILLIS : 2000, 0));
		for (String[] file : new String[][] { { "morning", "Morning Light", "Mivorio Band", "First Hours", "2019" }, { "longwave", "Long Wave", "The Relays", "Carrier", "2021" },
			{ "jingle", "Station Jingle", "Mivorio Radio", "Idents", "2024" } })
		{
			DataSource source = DataSource.toDataSource(STATION + "/files/" + file[0] + ".mp3", new HashMap<String, String>());
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, file[1]);
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, file[2]);
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, file[3]);
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, file[4]);
		}
		bindable(AudioService.class, "com.mivorio.dev483435.app1047550.audio.action.START");
		bindable(AudioCacheService.class, "com.mivorio.dev483435.app1047550.AudioCache.action.START");
	}

	static StationServer station() { return station; }

	/** The screen class an intent opens. */
	static Class<? extends android.app.Activity> screenClass(Intent intent)
	{
		try
		{
			return Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class);
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private void bindable(Class<? extends Service> type, String action)
	{
		Intent intent = new Intent(action, null, app, type);
		Service service = service(type);
		ShadowApplication shadow = Shadow.extract(app);
		shadow.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
	}

	/** The running instance of a service, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type)
	{
		Service service = services.get(type);
		if (service == null) services.put(type, service = Robolectric.buildService(type).create().get());
		return (T) service;
	}

	/** Hands each intent the app started to its service, and runs what the main looper has due. */
	void run()
	{
		ShadowApplication shadow = Shadow.extract(app);
		for (int i = 0; i < 100; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadow.getNextStartedService();
			if (intent == null) return;
			try
			{
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				service(type).onStartCommand(intent, 0, ++startId);
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	/** Runs the app until the condition holds, failing after ten seconds. */
	void runUntil(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			run();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	/** Lets the given time pass on the main looper's clock. */
	void advance(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		run();
	}
}
