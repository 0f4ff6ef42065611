package com.bradetro.j2me.racetrack;

import com.bradetro.j2me.button.OpponentCar;

import java.util.Vector;

/**
 * The road as a closed loop of path points, and the camera that follows the player along it.
 * Distances are 4096 units a point, and points lie about 512 world units apart. Headings are whole
 * degrees, counter-clockwise, and the forward direction at heading h is (-sin h, cos h) in world x
 * and z. Sines are 12-bit fixed point, 4096 = 1.0.
 */
public class RaceTrack
{
	/**
	 * The road centre under the player in world units, and the road's heading there.
	 */
	public static class Camera extends TrackPoint
	{
		public int heading;
	}

	// sin of 0..90 degrees
	private static final short[] SINE =
	{
		0, 71, 143, 214, 286, 357, 428, 499, 570, 641, 711, 782, 852, 921, 991, 1060, 1129, 1198,
		1266, 1334, 1401, 1468, 1534, 1600, 1666, 1731, 1796, 1860, 1923, 1986, 2048, 2110, 2171,
		2231, 2290, 2349, 2408, 2465, 2522, 2578, 2633, 2687, 2741, 2793, 2845, 2896, 2946, 2996,
		3044, 3091, 3138, 3183, 3228, 3271, 3314, 3355, 3396, 3435, 3474, 3511, 3547, 3582, 3617,
		3650, 3681, 3712, 3742, 3770, 3798, 3824, 3849, 3873, 3896, 3917, 3937, 3956, 3974, 3991,
		4006, 4021, 4034, 4046, 4056, 4065, 4074, 4080, 4086, 4090, 4094, 4095, 4096
	};

	// Track-area rows of the resting horizon and of the ground under the player, and the row that
	// TrackBackground.project adds to every y.
	private static final int HORIZON_ROW = 69;
	private static final int PLAYER_ROW = 104;
	private static final int CENTRE_ROW = 136;

	public Camera camera = new Camera();
	// Sideways speed of the player in quarter world units a tick, negative leftwards.
	public int sideSpeed;
	// Extra camera distance while the countdown runs, falling from 150 to 0.
	public int countdownOffset;

	private OpponentCar player;
	// How far the camera sits behind the player; also the focal length, as scale 4096 is 1.0 there.
	private int viewDistance;
	private Vector points = new Vector();
	private int[] headings;
	private int horizonOffset;
	private int viewOffset;
	private int viewSin;
	private int viewCos;

	public RaceTrack(OpponentCar player, int viewDistance)
	{
		this.player = player;
		this.viewDistance = viewDistance;
	}

	public void addPoint(int x, int y, int z)
	{
		points.addElement(new TrackPoint(x, y, z));
		headings = null;
	}

	public int getLength()
	{
		return points.size() << 12;
	}

	public int getHorizonOffset()
	{
		return horizonOffset;
	}

	/**
	 * Moves the player on by its speed, and sideways by its heading relative to the road.
	 */
	public void advance()
	{
		// fixedX is the offset shifted left 15 bits, and speed >> 3 is world units a tick, so the
		// sideways step speed * sin / 4096 / 8 in world units is speed * sin in fixedX units.
		int step = -player.speed * sin(player.heading);
		player.distance += player.speed;
		player.fixedX += step;
		player.offset = player.fixedX >> 15;
		sideSpeed = step >> 13;
	}

	/**
	 * Places the camera for this frame at the player: its heading follows the road, its pitch the
	 * road's slope over the next point, and it sits sideways where the player is.
	 */
	public void updateView()
	{
		if (headings == null)
		{
			prepareHeadings();
		}
		TrackPoint centre = locate(player.distance);
		camera.x = centre.x;
		camera.y = centre.y;
		camera.z = centre.z;
		camera.heading = headingAt(player.distance);
		viewSin = sin(camera.heading);
		viewCos = sin(camera.heading + 90);
		viewOffset = player.offset;
		// A climb of 20 over 512 tilts the view up by 150 * 20 / 512 = 5 rows.
		horizonOffset = -(locate(player.distance + 4096).y - centre.y) * viewDistance / 512;
	}

	/**
	 * The road centre distance ahead of the player, in camera space: x to the right of the player,
	 * z the depth (viewDistance at the player), and y such that TrackBackground.project puts the
	 * ground under the player on PLAYER_ROW and the far road on the horizon row.
	 */
	public TrackPoint getPoint(int distance)
	{
		TrackPoint point = locate(player.distance + distance);
		int dx = point.x - camera.x;
		int dz = point.z - camera.z;
		int depth = (dz * viewCos - dx * viewSin >> 12) + viewDistance + countdownOffset;
		point.x = (dx * viewCos + dz * viewSin >> 12) - viewOffset;
		point.y = PLAYER_ROW - HORIZON_ROW - (point.y - camera.y) - ((CENTRE_ROW - HORIZON_ROW)
				* depth + horizonOffset * (depth - viewDistance)) / viewDistance;
		point.z = depth;
		return point;
	}

	public void release()
	{
		points = null;
		headings = null;
	}

	/**
	 * The road centre in world units at a distance taken round the loop.
	 */
	private TrackPoint locate(int distance)
	{
		distance = aroundLoop(distance);
		int fraction = distance & 4095;
		TrackPoint from = pointAt(distance >> 12);
		TrackPoint to = pointAt((distance >> 12) + 1);
		return new TrackPoint(from.x + ((to.x - from.x) * fraction >> 12),
				from.y + ((to.y - from.y) * fraction >> 12),
				from.z + ((to.z - from.z) * fraction >> 12));
	}

	private TrackPoint pointAt(int index)
	{
		return (TrackPoint) points.elementAt(index % points.size());
	}

	/**
	 * Each point's heading lies halfway between the segments that meet there.
	 */
	private void prepareHeadings()
	{
		int count = points.size();
		int[] segments = new int[count];
		for (int i = 0; i < count; i++)
		{
			TrackPoint from = pointAt(i);
			TrackPoint to = pointAt(i + 1);
			int dx = to.x - from.x;
			int dz = to.z - from.z;
			// The heading whose forward direction lies closest to the segment.
			int best = Integer.MIN_VALUE;
			for (int h = 0; h < 360; h++)
			{
				int dot = dz * sin(h + 90) - dx * sin(h);
				if (dot > best)
				{
					best = dot;
					segments[i] = h;
				}
			}
		}
		headings = new int[count];
		for (int i = 0; i < count; i++)
		{
			int before = segments[(i + count - 1) % count];
			headings[i] = normalise(before + turn(before, segments[i]) / 2);
		}
	}

	private int headingAt(int distance)
	{
		distance = aroundLoop(distance);
		int from = headings[distance >> 12];
		int to = headings[((distance >> 12) + 1) % headings.length];
		return normalise(from + (turn(from, to) * (distance & 4095) >> 12));
	}

	private int aroundLoop(int distance)
	{
		distance %= getLength();
		return distance < 0 ? distance + getLength() : distance;
	}

	// The turn from one heading to another, -180..180.
	private static int turn(int from, int to)
	{
		int delta = normalise(to - from);
		return delta > 180 ? delta - 360 : delta;
	}

	private static int normalise(int degrees)
	{
		degrees %= 360;
		return degrees < 0 ? degrees + 360 : degrees;
	}

	private static int sin(int degrees)
	{
		degrees = normalise(degrees);
		if (degrees <= 90)
		{
			return SINE[degrees];
		}
		if (degrees <= 180)
		{
			return SINE[180 - degrees];
		}
		if (degrees <= 270)
		{
			return -SINE[degrees - 180];
		}
		return -SINE[360 - degrees];
	}
}
