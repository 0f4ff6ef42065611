package com.bradetro.j2me.button;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads the images, data files and sounds packed with the MIDlet.
 */
public final class Assets
{
	public static Image loadImage(String name)
	{
		try
		{
			return Image.createImage("/" + name + ".png");
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * raw takes the name as it is (data files); otherwise ".png" is added. null when unreadable.
	 */
	public static byte[] loadBytes(String name, boolean raw)
	{
		InputStream in = Assets.class.getResourceAsStream("/" + (raw ? name : name + ".png"));
		if (in == null)
		{
			return null;
		}
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int n;
			while ((n = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * Copies data[offset..offset + length) over the PNG's PLTE chunk, starting at its first palette
	 * byte. 43 bytes are 13 RGB entries and the chunk's CRC.
	 */
	public static void applyPatch(byte[] png, byte[] data, int offset, int length)
	{
		for (int i = 8; i + 8 < png.length; i++)
		{
			if (png[i] == 'P' && png[i + 1] == 'L' && png[i + 2] == 'T' && png[i + 3] == 'E')
			{
				System.arraycopy(data, offset, png, i + 4, length);
				return;
			}
		}
	}

	/**
	 * One length byte n, then n bytes of tone data.
	 */
	public static Sound loadSound(byte[] data, int offset)
	{
		try
		{
			byte[] tone = new byte[data[offset] & 0xFF];
			System.arraycopy(data, offset + 1, tone, 0, tone.length);
			return new Sound(tone, Sound.FORMAT_TONE);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
