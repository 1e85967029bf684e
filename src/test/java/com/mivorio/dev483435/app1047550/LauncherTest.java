package com.mivorio.dev483435.app1047550;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
	@Test
	public void launcherStartsWithTheAppsThemeAndResources()
	{
		Activity000 launcher = Robolectric.setupActivity(Activity000.class);
		assertEquals("Mivorio Radio", launcher.getSupportActionBar().getTitle().toString());
		assertTrue(launcher.findViewById(android.R.id.content) != null);
		assertTrue(((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0) instanceof ListView);
	}
}
