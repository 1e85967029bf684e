/*
 * Builds the home list from the activities the package declares, leaving itself out, and starts
 * the tapped one by class name. Class names and titles are added in the same loop, so a tapped
 * position indexes both alike.
 */
package com.mivorio.dev483435.app1047550;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: the home screen that every screen names as its parent (R.array.activity_000_classes).
 * It lists the screens the manifest declares, by their titles, and opens the one tapped.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Activity class names in the order their titles are shown; onItemClick relies on this order
	 * matching the adapter's positions.
	 */
	private final List<String> screens = new ArrayList<>();

	@Override
	protected void onCreate(Bundle state)
	{
		super.onCreate(state);

		List<CharSequence> titles = new ArrayList<>();
		try
		{
			for (ActivityInfo info : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities)
			{
				// Skipping its own entry keeps the home screen from listing itself.
				if (info.name.equals(getClass().getName())) continue;
				screens.add(info.name);
				titles.add(info.loadLabel(getPackageManager()));
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// The app's own package is looked up, so a NameNotFoundException is turned into an
			// unchecked failure rather than an empty list.
			throw new IllegalStateException(e);
		}

		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		startActivity(new Intent().setClassName(this, screens.get(position)));
	}
}
