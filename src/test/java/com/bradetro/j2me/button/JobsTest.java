package com.bradetro.j2me.button;

import static com.bradetro.j2me.button.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test a job of shared/JOBS.md, through ButtonMidlet in the emulator.
 */
public class JobsTest
{
	// Main list: Continue, Cup, Quick Race, Time Trial, Best Times, Settings, Help, Controls, About.
	private static RaceCanvas startRace(Phone phone, int mainItem, int character)
	{
		ButtonMenuScreen main = phone.screen(0);
		while (main.selected != mainItem)
		{
			phone.press(DOWN);
			sleep(50);
		}
		phone.press(FIRE);
		if (mainItem != 1)
		{
			phone.screen(2);
			phone.press(FIRE);
		}
		phone.screen(3);
		if ((character & 1) == 1)
		{
			phone.press(RIGHT);
		}
		if ((character & 2) == 2)
		{
			phone.press(DOWN);
		}
		phone.press(FIRE);
		RaceCanvas race = phone.race();
		phone.accelerate();
		return race;
	}

	@Test
	public void startAndMainMenu()
	{
		Phone phone = new Phone();
		ButtonMenuScreen main = phone.screen(0);
		assertEquals(9, main.items.length);
		assertEquals("About", main.items[8]);
		// Continue is grey until a race has started: the cursor starts on Cup and skips it.
		assertEquals(1, main.selected);
		phone.press(UP);
		sleep(200);
		assertEquals(8, main.selected);
		phone.press(BACK);
		sleep(500);
		assertNull(MIDletBridge.getMIDletContext(phone.midlet));
	}

	@Test
	public void quickRace()
	{
		Phone phone = new Phone();
		phone.press(DOWN, FIRE);
		ButtonMenuScreen tracks = phone.screen(2);
		assertEquals("Mountains", tracks.items[0]);
		assertEquals("???", tracks.items[1]);
		// Every other track is locked, so the cursor comes round to track 0.
		phone.press(DOWN);
		sleep(200);
		assertEquals(0, tracks.selected);
		phone.press(FIRE);
		phone.screen(3);
		phone.press(RIGHT, FIRE);
		RaceCanvas race = phone.race();
		assertEquals(0, race.gameMode);
		assertEquals(1, race.playerIndex);
		phone.accelerate();
		assertTrue(phone.tick(10000) < 10000);
		ButtonMenuScreen result = phone.screen(20);
		assertEquals("Place " + race.place, result.items[0]);
		assertTrue(race.bestTime < 125);
		assertEquals(race.bestTime, phone.midlet.bestTimes[0]);
		assertEquals(race.place, phone.midlet.bestPositions[0]);
		phone.press(FIRE);
		phone.screen(21);
		phone.press(DOWN, FIRE);
		phone.screen(0);
		assertFalse(race.started);
	}

	@Test
	public void timeTrial()
	{
		Phone phone = new Phone();
		RaceCanvas race = startRace(phone, 3, 0);
		assertEquals(1, race.gameMode);
		int ticks = phone.tick(10000);
		// Two laps of track 0 (86 points of 4096) at kart 0's top speed of 500.
		assertTrue(ticks > 2 * 86 * 4096 / 500);
		assertTrue(ticks < 3 * 86 * 4096 / 500);
		ButtonMenuScreen result = phone.screen(20);
		assertEquals(1, result.items.length);
		assertEquals(race.bestTime, phone.midlet.bestTimes[0]);
		assertEquals(0, phone.midlet.bestPositions[0]);
		// Try again: the same race from its start.
		phone.press(FIRE);
		phone.screen(21);
		phone.press(FIRE);
		phone.race();
		assertEquals(1, race.gameMode);
		assertEquals(0, race.trackIndex);
		assertEquals(0, race.playerIndex);
		assertEquals(9999, race.bestTime);
	}

	@Test
	public void cup()
	{
		Phone phone = new Phone();
		for (int track = 0; track < 8; track++)
		{
			RaceCanvas race = track == 0 ? startRace(phone, 1, 2) : phone.race();
			if (track > 0)
			{
				phone.accelerate();
			}
			assertEquals(2, race.gameMode);
			assertEquals(track, race.trackIndex);
			assertEquals(track, phone.midlet.cupRace);
			phone.tick(10000);
			phone.release(UP);
			assertEquals("1st", phone.screen(22).items[0]);
			phone.press(FIRE);
			ButtonMenuScreen table = phone.screen(23);
			int total = 0;
			for (int k = 0; k < 4; k++)
			{
				total += ButtonMidlet.points[k];
				// The table is in order of points: kart k's total stands at its rank.
				assertEquals(ButtonMidlet.points[k] + " pts", table.items[ButtonMidlet.placings[k]]);
			}
			// 4 + 3 + 2 + 1 points a race.
			assertEquals(10 * (track + 1), total);
			phone.press(FIRE);
		}
		phone.screen(0);
	}

	@Test
	public void driving()
	{
		Phone phone = new Phone();
		RaceCanvas race = startRace(phone, 2, 0);
		OpponentCar player = phone.player();
		phone.tick(40);
		assertEquals(4, player.state);
		assertEquals(player.targetSpeed, player.speed);
		// Lane 2 runs over track 0's second present, half way past point 57.
		SpriteNode present = race.level.sprites.next;
		while (player.pendingTrickType < 0 && player.distance < 59 * 4096)
		{
			// An opponent may take it first: then it is back for the player.
			present.sprite = race.level.layers[0];
			phone.tick(1);
		}
		assertTrue(player.pendingTrickType > 0);
		assertSame(race.level.layers[2], present.sprite);
		phone.release(UP);
		// Whichever item the present gave, then the other one.
		int item = player.pendingTrickType;
		for (int use = 0; use < 2; use++, item = 3 - item)
		{
			player.pendingTrickType = item;
			phone.press(FIRE);
			sleep(200);
			assertEquals(-1, player.pendingTrickType);
			if (item == 1)
			{
				assertEquals(40, player.boostTimer);
				int fastest = 0;
				for (int i = 0; i < 10; i++)
				{
					phone.tick(1);
					fastest = Math.max(fastest, player.speed);
				}
				assertTrue(fastest > player.targetSpeed);
			}
			else
			{
				assertEquals(2, item);
				assertSame(race.level.layers[1], race.level.sprites.findNode(player.distance + 1,
						race.level.lapLength, race.level.sprites, true).sprite);
			}
		}
	}

	@Test
	public void pauseAndContinue()
	{
		Phone phone = new Phone();
		RaceCanvas race = startRace(phone, 2, 0);
		phone.tick(50);
		TrackBackground level = race.level;
		int clock = race.secondsOnes;
		phone.release(UP);
		phone.press(BACK);
		ButtonMenuScreen main = phone.screen(0);
		assertTrue(main.lockedFirstItem);
		assertEquals(0, main.selected);
		phone.press(FIRE);
		phone.race();
		assertTrue(race.started);
		assertSame(level, race.level);
		assertEquals(clock, race.secondsOnes);
		// Hidden by the phone, the race pauses to the menu too.
		race.hideNotify();
		assertTrue(phone.screen(0).lockedFirstItem);
		assertTrue(race.started);
	}

	@Test
	public void bestTimes()
	{
		Phone phone = new Phone();
		phone.midlet.bestTimes[0] = 118;
		phone.midlet.bestPositions[0] = 1;
		phone.press(DOWN, DOWN, DOWN, FIRE);
		phone.screen(10);
		phone.press(RIGHT);
		phone.screen(11);
		phone.press(LEFT);
		phone.screen(10);
		phone.press(LEFT);
		phone.screen(19);
		phone.press(SELECT);
		phone.screen(10);
		phone.press(BACK);
		phone.screen(0);
	}

	@Test
	public void unlocking()
	{
		Phone phone = new Phone();
		// Won at the target time of track 0 (1:25): track 1 opens, track 2 stays shut.
		phone.midlet.bestPositions[0] = 1;
		phone.midlet.bestTimes[0] = 125;
		phone.midlet.bestPositions[1] = 2;
		phone.midlet.bestTimes[1] = 100;
		phone.press(DOWN, FIRE);
		ButtonMenuScreen tracks = phone.screen(2);
		assertEquals("Desert", tracks.items[1]);
		assertEquals("???", tracks.items[2]);
		phone.press(BACK);
		phone.screen(0);
		phone.midlet.bestTimes[0] = 126;
		phone.press(DOWN, FIRE);
		assertEquals("???", phone.screen(2).items[1]);
	}

	@Test
	public void settings()
	{
		Phone phone = new Phone();
		RaceCanvas race = phone.midlet.raceCanvas;
		phone.press(DOWN, DOWN, DOWN, DOWN, FIRE);
		ButtonMenuScreen settings = phone.screen(5);
		assertEquals("Sounds On", settings.items[0]);
		phone.press(FIRE);
		assertEquals("Sounds Off", phone.screen(5).items[0]);
		assertFalse(race.soundEnabled);
		// Cancel restores what was met on entry.
		phone.press(BACK);
		phone.screen(0);
		assertTrue(race.soundEnabled);
		phone.press(DOWN, DOWN, DOWN, DOWN, FIRE);
		phone.screen(5);
		phone.press(DOWN, FIRE);
		assertEquals("Shakes Off", phone.screen(5).items[1]);
		phone.press(DOWN, DOWN, FIRE);
		phone.screen(0);
		assertFalse(RaceCanvas.vibrationEnabled);
		RaceCanvas.vibrationEnabled = true;
	}

	@Test
	public void help()
	{
		Phone phone = new Phone();
		phone.press(UP, UP, UP, FIRE);
		ButtonMenuScreen help = phone.screen(24);
		sleep(200);
		// The text runs past the box: down scrolls while lines are left below it.
		assertTrue(help.moreBelow);
		phone.press(DOWN);
		sleep(200);
		assertEquals(1, ButtonMenuScreen.scrollLines);
		phone.press(UP, UP);
		sleep(200);
		assertEquals(0, ButtonMenuScreen.scrollLines);
		phone.press(SELECT);
		phone.screen(25);
		phone.press(FIRE);
		phone.screen(26);
		phone.press(FIRE);
		phone.screen(0);
	}

	@Test
	public void controlsAndAbout()
	{
		Phone phone = new Phone();
		phone.press(UP, UP, FIRE);
		phone.screen(6);
		phone.press(BACK);
		phone.screen(0);
		phone.press(UP, FIRE);
		phone.screen(8);
		phone.press(BACK);
		phone.screen(0);
	}
}
