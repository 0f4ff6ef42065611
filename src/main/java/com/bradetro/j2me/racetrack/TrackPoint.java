package com.bradetro.j2me.racetrack;

/**
 * A path point in world units, or a road point in camera space (x right, y down, z depth).
 */
public class TrackPoint
{
	public int x;
	public int y;
	public int z;

	public TrackPoint()
	{
	}

	public TrackPoint(int x, int y, int z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
