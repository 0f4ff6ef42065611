package com.bradetro.j2me.button;

import static com.bradetro.j2me.button.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules of a race that need the phone: the track data, the road edges, slicks and bumps,
 * laps and the clock.
 */
public class RaceRulesTest
{
	private static RaceCanvas quickRace(Phone phone)
	{
		phone.press(DOWN, FIRE);
		phone.screen(2);
		phone.press(FIRE);
		phone.screen(3);
		phone.press(FIRE);
		RaceCanvas race = phone.race();
		phone.accelerate();
		phone.tick(40);
		return race;
	}

	@Test
	public void tracksLoadFromTheDataFile()
	{
		new Phone();
		byte[] data = Assets.loadBytes("tracks.bin", true);
		// Points per track, from the offsets TrackBackground.load reads them at.
		int[] points = {86, 85, 73, 77, 84, 72, 73, 63, 100, 82};
		for (int t = 0; t < 10; t++)
		{
			TrackBackground level = new TrackBackground(new OpponentCar(null, 0), t, data);
			assertEquals(points[t] << 12, level.lapLength);
			assertTrue(level.roadWidth >= 300 && level.roadWidth <= 400);
			assertEquals(level.roadWidth / 15, level.kerbWidth);
			// Two presents in ascending order, the first a third of the way round.
			assertSame(level.sprites, level.currentSprite);
			assertSame(level.sprites.next, level.nextSprite);
			assertSame(level.sprites, level.nextSprite.next);
			assertEquals(points[t] / 3 << 12, level.sprites.distance);
			assertEquals((2 * points[t] / 3 << 12) + 2048, level.nextSprite.distance);
			assertEquals(256, level.background.getWidth());
		}
	}

	@Test
	public void edgesSlicksAndBumps()
	{
		Phone phone = new Phone();
		RaceCanvas race = quickRace(phone);
		OpponentCar player = phone.player();
		assertEquals(100, player.offset);
		phone.release(UP);
		sleep(100);
		// Heading right, the kart drifts to the edge at (300 - 30) / 2, loses 30 there and turns back.
		player.heading = 350;
		int speed = player.speed;
		for (int i = 0; i < 40 && player.offset <= 135; i++)
		{
			speed = player.speed;
			phone.tick(1);
		}
		assertTrue(player.speed <= speed - 30);
		assertTrue(player.heading == 360 || player.heading < 180);
		int edge = player.offset;
		phone.tick(20);
		assertTrue(player.offset <= edge);

		// A slick spins the player to the side away from it.
		TrackBackground level = race.level;
		SpriteNode slick = new SpriteNode(level.layers[1], player.offset - 20, player.distance + player.speed * 3 / 2);
		level.sprites.insert(slick);
		level.sprites = level.sprites.sortList();
		phone.tick(1);
		assertEquals(10, player.state);
		assertNotSame(slick, level.sprites.findNode(slick.distance, level.lapLength, level.sprites, false));

		// An opponent that hits one stops dead.
		OpponentCar rival = (OpponentCar) player.next;
		slick = new SpriteNode(level.layers[1], rival.offset, rival.distance + rival.speed * 3 / 2);
		level.sprites.insert(slick);
		level.sprites = level.sprites.sortList();
		phone.tick(1);
		assertEquals(0, rival.speed);

		// A faster kart closing on one ahead loses a quarter of its speed, and the other gains 1/16.
		phone.tick(20);
		player.state = 1;
		player.speed = 400;
		player.heading = 0;
		player.fixedX = rival.offset << 15;
		rival.speed = 0;
		rival.boostTimer = 0;
		player.distance = rival.distance - 400 - 50;
		phone.tick(1);
		assertEquals(300, player.speed);
	}

	@Test
	public void lapsAndClock()
	{
		Phone phone = new Phone();
		RaceCanvas race = quickRace(phone);
		OpponentCar player = phone.player();
		// The start line took lap -1 to 0: no lap time, and the clock runs on.
		assertEquals(0, player.lap);
		assertEquals(9999, race.bestTime);
		assertTrue(race.secondsOnes > 0);
		TrackBackground level = race.level;
		SpriteNode present = level.sprites.next;
		present.sprite = level.layers[2];
		player.distance = level.lapLength - 100;
		phone.tick(1);
		assertEquals(1, player.lap);
		assertTrue(race.raceTime > 0);
		assertEquals(race.raceTime, race.bestTime);
		assertEquals(0, race.secondsOnes);
		// A taken present is back for the next lap.
		assertSame(level.layers[0], present.sprite);
		// The clock stops at 9:59.
		race.minutes = 9;
		race.secondsTens = 5;
		race.secondsOnes = 9;
		phone.tick(30);
		assertEquals(9, race.minutes);
		assertEquals(9, race.secondsTens);
		assertEquals(9, race.secondsOnes);
	}
}
