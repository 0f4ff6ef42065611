package com.bradetro.j2me.button;

/**
 * What a SpriteNode draws. kind indexes TrackConfig's six-entry tables: 0 scenery, 1 kart,
 * 2 present, 3 slick, 4 taken present, 5 skid. A layer that never gets setImage has baseRow 0 and
 * is not drawn.
 */
public class Layer
{
	public int kind;
	// Index into RaceCanvas.images.
	public int frame;
	public int originX;
	public int baseRow;

	public Layer(int kind)
	{
		this.kind = kind;
	}

	public void setImage(int frame, int frameWidth, int frameHeight)
	{
		this.frame = frame;
		originX = frameWidth >> 1;
		baseRow = frameHeight;
	}
}
