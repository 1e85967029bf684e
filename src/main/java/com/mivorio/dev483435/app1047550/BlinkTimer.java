package com.mivorio.dev483435.app1047550;

import android.os.Handler;

/**
 * Runs a task every half second on the main thread until stopped: the screens blink their time
 * label with it while playback is paused.
 */
public class BlinkTimer
{
	private static final long PERIOD = 500L;

	private final Handler handler = new Handler();
	private final Runnable tick;
	private boolean running;

	public BlinkTimer(final Runnable task)
	{
		tick = new Runnable()
		{
			@Override
			public void run()
			{
				task.run();
				if (running) handler.postDelayed(this, PERIOD);
			}
		};
	}

	public void start()
	{
		if (running) return;
		running = true;
		handler.postDelayed(tick, PERIOD);
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(tick);
	}
}
