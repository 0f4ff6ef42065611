package com.bradetro.j2me.menu;

import com.bradetro.j2me.button.Ticker;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A full-screen menu with animations, driven by one timer of period ms. The in-animation counts
 * its frame inFramesLeft down to 1, calling animate(f) then paintScreen(g, f) each tick, each frame
 * drawn over the last; after it the screen rests: paintButtons, each item label and the selected
 * item. Select plays the out-animation, outFramesLeft counting down from outFrames through
 * slideOut(f) and paintShadowText(g, f), and then calls onSelect.
 */
public abstract class Menu extends FullCanvas implements Runnable
{
	// How many lines down the text pages are scrolled.
	public static int scrollLines;

	public String[] items;
	public int[] itemXs;
	public int[] itemYs;
	public int selected;
	// 0 list, 1 2x2 icon grid, 2 list or text page, 3 page turned with left/right.
	public int mode;
	public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	// The in-animation is running.
	public boolean animating;
	// The out-animation is running.
	public boolean animatingOut;
	public int inFramesLeft;
	public int outFrames;
	public int outFramesLeft;
	// The last drawWrapped left lines below its box.
	public boolean moreBelow;

	private int period;
	private Ticker ticker;

	/**
	 * The in-animation is left pending until the menu is shown.
	 */
	public Menu(String[] items, int period, int inFrames, int outFrames)
	{
		setItems(items);
		this.period = period;
		inFramesLeft = inFrames;
		this.outFrames = outFrames;
		outFramesLeft = outFrames;
		animating = inFrames > 0;
	}

	protected abstract void animate(int f);

	protected abstract void paintScreen(Graphics g, int f);

	protected abstract void resetScroll();

	protected abstract int itemX(int i);

	protected abstract int itemY(int i);

	protected abstract void paintButtons(Graphics g);

	protected abstract void paintItemLabel(Graphics g, int i);

	protected abstract void paintSelectedItem(Graphics g, int i);

	protected abstract void slideOut(int f);

	protected abstract void paintShadowText(Graphics g, int f);

	public abstract void onSelect();

	public abstract void onBack();

	public abstract void moveSelection(boolean up);

	public abstract void nextPage();

	public abstract void previousPage();

	public void setItems(String[] items)
	{
		this.items = items;
		if (items != null)
		{
			itemXs = new int[items.length];
			itemYs = new int[items.length];
			for (int i = 0; i < items.length; i++)
			{
				itemXs[i] = itemX(i);
				itemYs[i] = itemY(i);
			}
		}
	}

	public void startAnimation()
	{
		if (ticker == null)
		{
			ticker = new Ticker(this, period);
		}
	}

	public void stopAnimation()
	{
		if (ticker != null)
		{
			ticker.stop();
			ticker = null;
		}
	}

	protected void showNotify()
	{
		if (animating || animatingOut)
		{
			startAnimation();
		}
	}

	/**
	 * One animation frame.
	 */
	public void run()
	{
		if (animating)
		{
			if (inFramesLeft > 0)
			{
				animate(inFramesLeft);
				repaint();
				serviceRepaints();
				inFramesLeft--;
				return;
			}
			animating = false;
			resetScroll();
			repaint();
		}
		else if (animatingOut)
		{
			if (outFramesLeft > 0)
			{
				slideOut(outFramesLeft);
				repaint();
				serviceRepaints();
				outFramesLeft--;
				return;
			}
			animatingOut = false;
			// Stopped first, so that a screen shown by onSelect starts a timer of its own.
			stopAnimation();
			onSelect();
		}
		else
		{
			stopAnimation();
		}
	}

	protected void paint(Graphics g)
	{
		if (animating)
		{
			paintScreen(g, inFramesLeft);
			return;
		}
		if (animatingOut)
		{
			paintShadowText(g, outFramesLeft);
			return;
		}
		paintButtons(g);
		if (items != null)
		{
			for (int i = 0; i < items.length; i++)
			{
				paintItemLabel(g, i);
			}
			paintSelectedItem(g, selected);
		}
	}

	protected void keyPressed(int keyCode)
	{
		if (animating || animatingOut)
		{
			return;
		}
		switch (keyCode)
		{
		case -1:
		case -2:
			if (mode == 1)
			{
				// Bit 1 of selected is the grid row.
				selected ^= 2;
			} else if (items != null)
			{
				selected += keyCode == -1 ? -1 : 1;
				if (selected < 0)
				{
					selected = items.length - 1;
				} else if (selected >= items.length)
				{
					selected = 0;
				}
				moveSelection(keyCode == -1);
			} else if (keyCode == -1 && scrollLines > 0)
			{
				scrollLines--;
			} else if (keyCode == -2 && moreBelow)
			{
				scrollLines++;
			}
			break;
		case -3:
		case -4:
			if (mode == 1)
			{
				// Bit 0 of selected is the grid column.
				selected ^= 1;
			} else if (mode == 3)
			{
				if (keyCode == -3)
				{
					previousPage();
				} else
				{
					nextPage();
				}
				return;
			}
			break;
		case -5:
		case -6:
			if (outFrames > 0)
			{
				animatingOut = true;
				outFramesLeft = outFrames;
				startAnimation();
			} else
			{
				onSelect();
			}
			return;
		case -7:
			onBack();
			return;
		}
		repaint();
	}

	/**
	 * Word-wraps text into the box, breaking at spaces and at '\n'. With scroll the first
	 * scrollLines lines are skipped, and moreBelow tells whether lines are left below the box.
	 */
	public void drawWrapped(Graphics g, String text, int x, int y, int width, int height,
			Font font, int lineGap, boolean scroll)
	{
		int lineHeight = font.getHeight() + lineGap;
		int line = scroll ? -scrollLines : 0;
		int start = 0;
		int length = text.length();
		g.setFont(font);
		moreBelow = false;
		while (start < length)
		{
			int end = start;
			int lastSpace = -1;
			while (end < length && text.charAt(end) != '\n'
					&& font.substringWidth(text, start, end + 1 - start) <= width)
			{
				if (text.charAt(end) == ' ')
				{
					lastSpace = end;
				}
				end++;
			}
			if (end < length && text.charAt(end) != '\n')
			{
				// A full line breaks at its last space, or inside a word longer than the box.
				end = lastSpace > start ? lastSpace : Math.max(end, start + 1);
			}
			if (line >= 0)
			{
				if ((line + 1) * lineHeight > height)
				{
					moreBelow = true;
					return;
				}
				g.drawSubstring(text, start, end - start, x, y + line * lineHeight,
						Graphics.LEFT | Graphics.TOP);
			}
			line++;
			start = end;
			if (start < length && (text.charAt(start) == ' ' || text.charAt(start) == '\n'))
			{
				start++;
			}
		}
	}
}
