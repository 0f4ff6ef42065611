package com.bradetro.j2me.button;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts ButtonMidlet in MicroEmulator with no window, presses keys as a player would, and drives
 * a race by RaceCanvas's own tick, ten ticks to a clock second.
 */
class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;

	final ButtonMidlet midlet;
	private final DisplayAccess display;
	private int ticks;
	// No window paints here, so each tick paints the race screen into this.
	private final Graphics screen;

	/**
	 * A new MIDlet, through its intro to the main list.
	 */
	Phone()
	{
		Headless.main(new String[] {"--appclassloader", "system", ButtonMidlet.class.getName()});
		midlet = (ButtonMidlet) MIDletBridge.getCurrentMIDlet();
		display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		screen = Image.createImage(128, 128).getGraphics();
		screen(0);
	}

	void press(int... keys)
	{
		for (int key : keys)
		{
			display.keyPressed(key);
			display.keyReleased(key);
		}
	}

	void hold(int key)
	{
		display.keyPressed(key);
	}

	void release(int key)
	{
		display.keyReleased(key);
	}

	/**
	 * Waits for the menu screen id to come to rest.
	 */
	ButtonMenuScreen screen(int id)
	{
		long end = System.currentTimeMillis() + 20000;
		int steady = 0;
		while (steady < 5)
		{
			Displayable d = display.getCurrent();
			boolean resting = d instanceof ButtonMenuScreen && ((ButtonMenuScreen) d).screenId == id
					&& !((ButtonMenuScreen) d).animating && !((ButtonMenuScreen) d).animatingOut;
			steady = resting ? steady + 1 : 0;
			if (System.currentTimeMillis() > end)
			{
				fail("screen " + id + " not reached; showing " + (d instanceof ButtonMenuScreen
						? "screen " + ((ButtonMenuScreen) d).screenId : String.valueOf(d)));
			}
			sleep(30);
		}
		return (ButtonMenuScreen) display.getCurrent();
	}

	/**
	 * Waits for the race screen and stops its ticker, so that the test drives the ticks.
	 */
	RaceCanvas race()
	{
		RaceCanvas race = midlet.raceCanvas;
		long end = System.currentTimeMillis() + 20000;
		while (display.getCurrent() != race)
		{
			if (System.currentTimeMillis() > end)
			{
				fail("the race screen is not shown");
			}
			sleep(30);
		}
		// Not pause(), which would release buffers that a paint in between still reads.
		((Ticker) field("ticker")).stop();
		return race;
	}

	/**
	 * The player's kart, which RaceCanvas keeps to itself.
	 */
	OpponentCar player()
	{
		return (OpponentCar) field("player");
	}

	private Object field(String name)
	{
		try
		{
			Field field = RaceCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(midlet.raceCanvas);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Past the countdown, where the race does not read the keys yet, then holds up.
	 */
	void accelerate()
	{
		tick(10);
		hold(UP);
	}

	/**
	 * Runs up to n ticks while the race screen is shown; each paints, and the countdown's stages
	 * pass at once. Returns the ticks run.
	 */
	int tick(int n)
	{
		RaceCanvas race = midlet.raceCanvas;
		int i = 0;
		for (; i < n && display.getCurrent() == race && race.level != null; i++)
		{
			race.startTime = System.currentTimeMillis() - 2000;
			if (++ticks % 10 == 0)
			{
				race.lastTick = System.currentTimeMillis() - 1001;
			}
			race.run();
			race.paint(screen);
		}
		return i;
	}

	static void sleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}
}
