/*
 * Wraps a Runnable in a TimerTask on its own Timer, first firing after one period and then every
 * period until stop cancels the timer.
 */
package com.bradetro.j2me.button;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Calls target.run() every period milliseconds until stop().
 */
public class Ticker extends TimerTask
{
	private Runnable target;
	private Timer timer;

	public Ticker(Runnable target, int period)
	{
		this.target = target;
		timer = new Timer();
		timer.schedule(this, period, period);
	}

	public void run()
	{
		target.run();
	}

	public void stop()
	{
		timer.cancel();
	}
}
