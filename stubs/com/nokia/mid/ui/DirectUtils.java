/*
 * Stand-in for the handset's Nokia UI API (com.nokia.mid.ui.DirectUtils), which no registry serves.
 * Its DirectGraphics draws ARGB 4444 pixels by widening them to ARGB 8888 for Graphics.drawRGB,
 * leaving out the fully transparent ones.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(final Graphics graphics)
	{
		return new DirectGraphics()
		{
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
					int x, int y, int width, int height, int manipulation, int format)
			{
				int[] rgb = new int[width * height];
				for (int i = 0; i < rgb.length; i++)
				{
					int p = pixels[offset + i / width * scanlength + i % width];
					// Each 4-bit channel n becomes n * 17, so 0xF becomes 0xFF.
					rgb[i] = (p >> 12 & 15) * 0x11000000 | (p >> 8 & 15) * 0x110000
							| (p >> 4 & 15) * 0x1100 | (p & 15) * 0x11;
					if (!transparency)
					{
						rgb[i] |= 0xFF000000;
					}
				}
				// drawRGB may not blend, so with transparency only the runs of pixels that have
				// alpha are drawn.
				for (int row = 0; row < height; row++)
				{
					int col = 0;
					while (col < width)
					{
						int start = col;
						while (col < width && rgb[row * width + col] >>> 24 != 0)
						{
							col++;
						}
						if (col > start)
						{
							graphics.drawRGB(rgb, row * width + start, width, x + start, y + row,
									col - start, 1, transparency);
						}
						col++;
					}
				}
			}
		};
	}
}
