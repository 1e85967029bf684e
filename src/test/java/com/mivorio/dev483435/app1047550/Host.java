package com.mivorio.dev483435.app1047550;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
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
	static final String PACKAGE = "com.mivorio.dev483435.app1047550";
	static final String STATION = "http://localhost:" + StationServer.PORT;
	/** A live stream plays for an hour here; a file for its length on the station. */
	static final int STREAM_MILLIS = 3600000;

	private static StationServer station;

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	private int startId;

	Host()
	{
		// Each test runs as a new process would: the app's and its libraries' statics start empty, so
		// screens that earlier tests left open don't hear (and answer) this test's broadcasts.
		forget(LocalBroadcastManager.class, "mInstance");
		forget(AudioCacheService.class, "cacheMaps");
		try
		{
			if (station == null) station = StationServer.start(StationServer.PORT);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(ReflectionHelpers.<String>getField(source, "dataSource").contains("/stream/") ? STREAM_MILLIS : 2000, 0));
		for (String[] file : StationServer.FILES)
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

	private static void forget(Class<?> type, String staticField)
	{
		try
		{
			Field field = type.getDeclaredField(staticField);
			field.setAccessible(true);
			field.set(null, null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The screens the manifest declares beside the launcher, as test parameters. */
	static Collection<Object[]> screens()
	{
		List<Object[]> screens = declared("activity", "");
		screens.removeIf(screen -> screen[0].equals(Activity000.class.getName()));
		return screens;
	}

	/** The screens whose track arrays name a playlist file that their manager expands. */
	static Collection<Object[]> expandingScreens()
	{
		List<Object[]> screens = new ArrayList<>();
		for (Object[] screen : screens())
		{
			try
			{
				String values = new String(Files.readAllBytes(Paths.get("src/main/res/values/" + name((String) screen[0]).toLowerCase() + ".xml")), StandardCharsets.UTF_8);
				if (values.contains("<item>playlist</item>")) screens.add(screen);
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e);
			}
		}
		return screens;
	}

	/** The classes of the manifest's components of a kind whose names end so, as test parameters. */
	static List<Object[]> declared(String tag, String suffix)
	{
		List<Object[]> classes = new ArrayList<>();
		try
		{
			String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8);
			Matcher m = Pattern.compile("<" + tag + " android:name=\"\\.(\\w+" + suffix + ")\"").matcher(manifest);
			while (m.find()) classes.add(new Object[] { PACKAGE + "." + m.group(1) });
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		return classes;
	}

	/** Opens a screen from the launcher, as a user taps it, and waits for its playlist. */
	ActivityController<? extends Activity> open(String screenClass)
	{
		Activity000 launcher = Robolectric.setupActivity(Activity000.class);
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			list.performItemClick(null, i, i);
			Intent intent = shadowOf(launcher).getNextStartedActivity();
			if (!intent.getComponent().getClassName().equals(screenClass)) continue;
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(screenClass(intent), intent).setup();
			runUntil("the playlist", () -> rows(screen.get()).size() > 0);
			return screen;
		}
		throw new AssertionError("The launcher does not list " + screenClass);
	}

	/**
	 * Closes a screen, which saves its playlist, and returns the file once it is saved. The status
	 * may still read SAVED from the save after an expansion, so the manager first works off every
	 * intent it has, the stop's SAVE included.
	 */
	File closeAndWaitForSave(ActivityController<? extends Activity> screen, String screenClass)
	{
		screen.pause().stop();
		drain(screenClass + "_PlaylistManager");
		runUntil("the saved playlist", () -> PlaylistStatus.SAVED.name().equals(managerStatus(screenClass)));
		screen.destroy();
		return app.getFileStreamPath(name(screenClass) + "_playlist.json");
	}

	/** Runs the app until an IntentService has handled every intent it was given so far. */
	void drain(String intentServiceClass)
	{
		run();
		try
		{
			Field looper = IntentService.class.getDeclaredField("mServiceLooper");
			looper.setAccessible(true);
			AtomicBoolean done = new AtomicBoolean();
			new Handler((Looper) looper.get(service(serviceClass(intentServiceClass)))).post(() -> done.set(true));
			runUntil("the work of " + intentServiceClass, done::get);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The tracks a screen's list shows. */
	List<AudioItem> rows(Activity screen)
	{
		List<AudioItem> items = new ArrayList<>();
		RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) items.add((AudioItem) ((PlaylistAdapter) adapter).getItem(i));
		return items;
	}

	/** A station's list has a live stream; the audio screen's has files alone. */
	boolean isStation(Activity screen) { return rows(screen).stream().anyMatch(item -> item.type.isLiveStream()); }

	int indexOf(Activity screen, AudioItem.TrackType type)
	{
		List<AudioItem> items = rows(screen);
		for (int i = 0; i < items.size(); i++) if (items.get(i).type == type) return i;
		throw new AssertionError("No " + type + " in the playlist");
	}

	private View row(Activity screen, int position)
	{
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 20000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	void tapRow(Activity screen, int position)
	{
		row(screen, position).performClick();
		run();
	}

	/** Taps the screen's first file, as not every screen plays on its own, and waits until it plays. */
	AudioService play(Activity screen)
	{
		tapRow(screen, indexOf(screen, AudioItem.TrackType.FILE));
		runUntil("playing", service(AudioService.class)::isPlaying);
		return service(AudioService.class);
	}

	/** Long-presses a row and picks the menu entry of the given group. */
	void selectContextItem(Activity screen, int position, int group)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() != group || item.getItemId() != position) continue;
			screen.onContextItemSelected(item);
			run();
			return;
		}
		throw new AssertionError("No entry of group " + group + " in the menu of row " + position);
	}

	String text(Activity screen, int id)
	{
		TextView view = (TextView) screen.findViewById(id);
		return view != null ? view.getText().toString() : "";
	}

	/** The text of a view in the dialog on screen, or "". */
	String dialogText(int id)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView view = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(id) : null;
		return view != null ? view.getText().toString() : "";
	}

	static String name(String screenClass) { return screenClass.substring(screenClass.lastIndexOf('.') + 1); }

	/**
	 * The status a screen's playlist manager keeps, read as its screen reads it: through the
	 * manager's static status getter (managers name their preferences file differently).
	 */
	String managerStatus(String screenClass)
	{
		try
		{
			for (Method m : Class.forName(PACKAGE + "." + name(screenClass) + "_PlaylistManager").getDeclaredMethods())
			{
				if (!Modifier.isStatic(m.getModifiers()) || m.getReturnType() != PlaylistStatus.class || m.getParameterCount() != 1 || !m.getParameterTypes()[0].isInstance(app)) continue;
				m.setAccessible(true);
				return ((PlaylistStatus) m.invoke(null, app)).name();
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
		throw new AssertionError(name(screenClass) + "_PlaylistManager has no status getter");
	}

	/** The repeat and shuffle settings the screens keep. */
	SharedPreferences settings() { return app.getSharedPreferences(PACKAGE + ".AudioActivity", Context.MODE_PRIVATE); }

	/** The screen class an intent opens. */
	static Class<? extends Activity> screenClass(Intent intent) { return classOf(intent.getComponent().getClassName(), Activity.class); }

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
			Class<? extends Service> type = serviceClass(intent.getComponent().getClassName());
			service(type).onStartCommand(intent, 0, ++startId);
		}
	}

	private static Class<? extends Service> serviceClass(String name) { return classOf(name, Service.class); }

	private static <T> Class<? extends T> classOf(String name, Class<T> kind)
	{
		try
		{
			return Class.forName(name).asSubclass(kind);
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Runs the app until the condition holds, failing after half a minute. */
	void runUntil(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 30000;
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
