package com.bradetro.j2me.button;

import static org.junit.Assert.*;

import com.bradetro.j2me.racetrack.RaceTrack;
import com.bradetro.j2me.racetrack.TrackPoint;

import org.junit.Test;

/**
 * The rules under the race that run without a screen: the sprite list, the track engine and the
 * kart's states.
 */
public class EngineTest
{
	@Test(timeout = 5000)
	public void spriteListSortsFindsAndCountsAcrossTheLapLine()
	{
		SpriteNode pair = new SpriteNode(null, 0, 500);
		pair.insert(new SpriteNode(null, 0, 100));
		pair = pair.sortList();
		assertEquals(100, pair.distance);
		assertEquals(500, pair.next.distance);
		assertSame(pair, pair.next.next);
		assertSame(pair.next, pair.prev);

		SpriteNode head = new SpriteNode(null, 0, 500);
		head.insert(new SpriteNode(null, 0, 100));
		head.insert(new SpriteNode(null, 0, 900));
		head.insert(new SpriteNode(null, 0, 300));
		head = head.sortList();
		int[] expected = {100, 300, 500, 900};
		SpriteNode node = head;
		for (int i = 0; i < 4; i++, node = node.next)
		{
			assertEquals(expected[i], node.distance);
			assertSame(node, node.next.prev);
		}
		assertSame(head, node);
		assertEquals(500, head.findNode(400, 1000, head, false).distance);
		assertEquals(300, head.findNode(400, 1000, head, true).distance);
		// Past the last node the walk comes round to the head, wherever it starts.
		assertSame(head, head.findNode(950, 1000, head, false));
		assertSame(head, head.next.next.findNode(950, 1000, head, false));

		SpriteNode late = new SpriteNode(null, 0, 95000);
		assertEquals(7000, late.distanceTo(new SpriteNode(null, 0, 2000), 100000));
		assertEquals(-48000, new SpriteNode(null, 0, 50000).distanceTo(new SpriteNode(null, 0, 2000), 100000));
	}

	// A square loop of 8 points a side, 512 apart, run counter-clockwise from the origin up +z.
	private static RaceTrack square(OpponentCar player, int climb)
	{
		RaceTrack track = new RaceTrack(player, 150);
		for (int i = 0; i < 32; i++)
		{
			int side = i / 8;
			int step = i % 8 * 512;
			int x = side == 0 ? 0 : side == 1 ? -step : side == 2 ? -4096 : step - 4096;
			int z = side == 0 ? step : side == 1 ? 4096 : side == 2 ? 4096 - step : 0;
			track.addPoint(x, i < 16 ? i * climb : (32 - i) * climb, z);
		}
		return track;
	}

	@Test
	public void roadAheadIsSeenFromBehindThePlayer()
	{
		OpponentCar player = new OpponentCar(null, 0);
		RaceTrack track = square(player, 0);
		assertEquals(32 << 12, track.getLength());
		player.distance = 2 << 12;
		player.offset = 40;
		track.updateView();
		assertEquals(0, track.camera.heading);
		TrackPoint under = track.getPoint(0);
		assertEquals(-40, under.x);
		assertEquals(150, under.z);
		// TrackBackground.project puts the ground under the player on row 104.
		assertEquals(104, 150 * under.y / under.z + 136);
		TrackPoint ahead = track.getPoint(2 << 12);
		assertEquals(-40, ahead.x);
		assertEquals(150 + 1024, ahead.z);
		// On the second side the road heads along -x: a quarter turn to the left.
		player.distance = 12 << 12;
		track.updateView();
		assertEquals(90, track.camera.heading);
		// Round the loop: 100 short of the end, 200 ahead lies 100 past the start.
		player.distance = (32 << 12) - 100;
		track.updateView();
		assertTrue(track.getPoint(200).z > 150);
		track.countdownOffset = 150;
		assertEquals(300, track.getPoint(0).z);
	}

	@Test
	public void horizonFollowsTheSlope()
	{
		OpponentCar player = new OpponentCar(null, 0);
		RaceTrack track = square(player, 20);
		player.distance = 2 << 12;
		track.updateView();
		// Climbing 20 over 512 tilts the view up, so the horizon drops 150 * 20 / 512 rows.
		assertEquals(-5, track.getHorizonOffset());
		player.distance = 20 << 12;
		track.updateView();
		assertEquals(5, track.getHorizonOffset());
	}

	@Test
	public void advanceMovesOnAndAcrossByHeading()
	{
		OpponentCar player = new OpponentCar(null, 0);
		RaceTrack track = square(player, 0);
		player.speed = 400;
		track.advance();
		assertEquals(400, player.distance);
		assertEquals(0, player.offset);
		assertEquals(0, track.sideSpeed);
		// Turned left by 30 degrees: half of 400 / 8 world units a tick to the left.
		player.heading = 30;
		for (int i = 0; i < 4; i++)
		{
			track.advance();
		}
		assertEquals(-100, player.offset);
		assertEquals(-100, player.fixedX >> 15);
		assertEquals(-100, track.sideSpeed);
		player.heading = 330;
		track.advance();
		assertEquals(-75, player.offset);
		assertEquals(100, track.sideSpeed);
	}

	@Test
	public void kartStatesFollowTheKeysAndSpinOut()
	{
		OpponentCar kart = new OpponentCar(null, 0);
		kart.load(1, Assets.loadBytes("karts.bin", true), true);
		assertEquals(520, kart.targetSpeed);
		// The road edges, so that a kart on the road reads no track.
		OpponentCar.roadWidth = 300;
		kart.requestState(4);
		// Steering is refused while accelerating.
		kart.requestState(2);
		assertEquals(4, kart.state);
		for (int i = 0; i < 100; i++)
		{
			kart.update();
		}
		assertEquals(520, kart.speed);
		// Released, the kart keeps any speed between three quarters of its target and the target.
		kart.resetStateIfDone();
		kart.update();
		assertEquals(520, kart.speed);
		kart.requestState(5);
		kart.update();
		assertEquals(508, kart.speed);
		kart.resetStateIfDone();
		kart.boostTimer = 5;
		kart.requestState(4);
		assertEquals(1, kart.state);
		kart.boostTimer = -1;
		// Steering too long at speed spins out: eleven samples of 508 pass 5500.
		kart.requestState(3);
		int ticks = 0;
		while (kart.state == 3)
		{
			kart.update();
			ticks++;
		}
		assertEquals(11, ticks);
		assertEquals(360 - 33, kart.heading);
		assertEquals(8, kart.state);
		// The spin holds while the samples stay high.
		kart.update();
		assertEquals(8, kart.state);
		assertEquals(505, kart.speed);
		for (int i = 0; i < 14; i++)
		{
			kart.update();
		}
		assertEquals(1, kart.state);
		// A spin from a slick ends at the fourth check from cooldown 2.
		kart.cooldown = 2;
		kart.requestState(9);
		for (int i = 0; i < 3; i++)
		{
			kart.resetStateIfDone();
		}
		assertEquals(9, kart.state);
		kart.resetStateIfDone();
		assertEquals(1, kart.state);
	}

	@Test
	public void opponentsKeepUpAndChangeLanes()
	{
		OpponentCar.lanePositions = new int[] {-100, 0, 100};
		OpponentCar.lapLength = 1 << 20;
		RaceCanvas.random = new java.util.Random(3);
		OpponentCar rival = new OpponentCar(null, 0);
		rival.load(0, Assets.loadBytes("karts.bin", true), false);
		// An eighth below kart 0's 500.
		assertEquals(438, rival.targetSpeed);
		rival.setLane((byte) 1);
		// 12800 behind the player, the target rises by 12800 / 128.
		rival.updateRelative(new OpponentCar(null, 12800));
		assertEquals(538, rival.targetSpeed);
		assertEquals(20, rival.speed);
		assertEquals(20, rival.distance);
		// Inside 10000 the target stays.
		rival.updateRelative(new OpponentCar(null, 5000));
		assertEquals(538, rival.targetSpeed);
		// Lane 1 is left for lane 0 or 2, eased into 10 a tick.
		rival.randomizeLane();
		rival.updateRelative(new OpponentCar(null, 5000));
		assertEquals(10, Math.abs(rival.offset));
		rival.randomizeLane();
		rival.updateRelative(new OpponentCar(null, 5000));
		assertEquals(0, rival.offset);
	}
}
