/*
 * Stand-in for the handset's Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves.
 * It keeps the tone data; there is no speaker here, so play is silent.
 */
package com.nokia.mid.sound;

public class Sound
{
	public static final int FORMAT_TONE = 1;

	private byte[] data;

	public Sound(byte[] data, int type)
	{
		this.data = data;
	}

	public void play(int loops)
	{
	}
}
