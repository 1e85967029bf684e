package com.mivorio.dev483435.app1047550;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: runs the app under Robolectric from its launcher, opens each screen it
 * lists as a user would, and prints what the screens show. Run it with:
 * mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start()
	{
		Host host = new Host();
		Activity000 launcher = Robolectric.setupActivity(Activity000.class);
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("Launcher: " + launcher.getTitle());
		for (int i = 0; i < list.getAdapter().getCount(); i++) System.out.println("  " + list.getAdapter().getItem(i));
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			list.performItemClick(list.getChildAt(i), i, i);
			Intent opened = shadowOf(launcher).getNextStartedActivity();
			Activity screen = Robolectric.buildActivity(Host.screenClass(opened), opened).setup().get();
			RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
			host.runUntil("the playlist of " + screen.getTitle(), () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
			AudioService player = host.service(AudioService.class);
			// A station plays on its own; on the audio screen the user taps the first track.
			if (!host.isStation(screen)) host.tapRow(screen, 0);
			host.runUntil("the music", player::isPlaying);
			System.out.println();
			System.out.println(screen.getTitle() + "  [" + text(screen, R.id.track_title) + "]");
			rows.measure(0, 0);
			rows.layout(0, 0, 1080, 1920);
			for (int r = 0; r < rows.getChildCount(); r++)
			{
				View row = rows.getChildAt(r);
				System.out.println("  " + (row.isActivated() ? "> " : "  ") + text(row, R.id.title_text) + " - " + text(row, R.id.description_text));
			}
			// A screen starts its list only while nothing else plays, so the music is stopped first.
			if (screen.findViewById(R.id.stop) != null) screen.findViewById(R.id.stop).performClick();
			else shadowOf(screen).clickMenuItem(R.id.stop);
			host.runUntil("the stop", player::isStopped);
			screen.finish();
		}
	}

	private static String text(View parent, int id)
	{
		TextView view = (TextView) parent.findViewById(id);
		return view != null ? view.getText().toString() : "";
	}

	private static String text(Activity screen, int id) { return text(screen.getWindow().getDecorView(), id); }
}
