/*
 * Draws and steps the menu screens of a 128x128 display. One Menu subclass instance serves many
 * screens, and screenId picks which one. The show methods (showScreen, showList, showMenu,
 * slideIn) set screenId, mode and the animation frame counts, then call resetState, which marks
 * the images stale so that the next paint reloads them through loadImages. The protected overrides
 * draw per mode: modes 0 and 2 are text lists that slide sideways by slideOffset, mode 1 draws
 * screens 3, 22 and 23 as four icons on a 2x2 grid, and mode 3 is the sliding best-times page of
 * screens 10 to 19. The images live in static fields that every instance shares, and releaseImages
 * drops them.
 */
package com.bradetro.j2me.button;

import com.bradetro.j2me.menu.Menu;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ButtonMenuScreen extends Menu
{

	/**
	 * These images are static, so all instances share them; loadImages fills only those still null
	 * and releaseImages nulls them again.
	 */
	private static Image splashImage;
	public static Image carMarkImage;
	private static Image menuBackgroundImage;
	private static Image introLogoImage;
	private static Image leftArrowImage;
	private static Image rightArrowImage;
	private static Image controlImage;
	private static Image scrollArrowsImage;

	/**
	 * Set by resetState, hideNotify and releaseImages; each paint method and resetScroll checks it
	 * and reloads the images before drawing.
	 */
	private boolean imagesStale = true;
	/**
	 * animate sets it true for frames above 10 and false otherwise; while true, paintScreen shows
	 * the splash image below frame 35 and the centred logo on black from frame 35 up.
	 */
	private boolean showingSplash = true;
	/**
	 * List text is drawn at itemX minus twice this value, so -60 places the text 120 pixels to the
	 * right; ten list frames of +6 bring it to 0. Mode 3 adds it to x directly.
	 */
	private int slideOffset = -60;

	/**
	 * Screens 10 to 19 are best-times pages for track screenId - 10.
	 */
	public int screenId;
	/**
	 * On screen 0, false greys out item 0 and makes moveSelection step past it; the value is
	 * copied from raceCanvas.started.
	 */
	public boolean lockedFirstItem;
	/**
	 * Four icons laid out as a 2x2 grid by index (odd index on the right, index 2 and 3 in the
	 * lower row); screen 20 picks one by the player index.
	 */
	private Image[] menuIcons;
	private ButtonMidlet midlet;
	/**
	 * Set once a list row falls outside the visible band between y 0 and 100; paintSelectedItem
	 * then draws the scroll arrows.
	 */
	private boolean clipNeeded;

	// Creates an icon screen
	public ButtonMenuScreen(ButtonMidlet bmid, int menuId, String[] items,
			Image[] imgs)
	{
		super(items, 100, 7, 7);
		this.screenId = menuId;
		loadImages();
		// Icon screens never show the splash.
		this.showingSplash = false;
		Menu.scrollLines = 0;
		this.midlet = bmid;
		selected = 0;
		// Mode 1 is the icon grid.
		this.mode = 1;
		if (imgs != null)
		{
			menuIcons = imgs;
		}
		clipNeeded = false;
	}

	// Creates a list menu, optionally preceded by the splash screens
	public ButtonMenuScreen(ButtonMidlet bmid, String[] items, int menuId,
			boolean showIntro)
	{
		super(items, 100, showIntro ? 50 : 10, 10);
		this.screenId = menuId;
		Menu.scrollLines = 0;
		this.showingSplash = showIntro;

		if (bmid.raceCanvas != null)
		{
			lockedFirstItem = bmid.raceCanvas.started;
		}
		// Moves the selection off item 0 when screen 0 has lockedFirstItem false.
		moveSelection(false);
		this.midlet = bmid;
		clipNeeded = false;
	}

	/**
	 * Stops the animation, clears every frame counter and marks the images stale, so the next
	 * paint starts from a still screen and reloads the images.
	 */
	public void hideNotify()
	{
		stopAnimation();
		imagesStale = true;
		animating = false;
		animatingOut = false;
		inFramesLeft = 0;
		outFrames = 0;
		outFramesLeft = 0;
	}

	/**
	 * In list modes the splash flag follows the frame number and the text slides by 6 per frame;
	 * in mode 3 the offset steps by 24 towards 0, so 120 becomes 96, 72, 48, 24 and 0 over the
	 * five frames slideIn sets.
	 */
	protected void animate(int f)
	{
		if (this.mode == 0 || this.mode == 2)
		{
			if (f > 10)
			{
				this.showingSplash = true;
				return;
			}
			this.showingSplash = false;
			slideOffset += 6;
		} else if (this.mode == 3)
		{
			if (slideOffset < 0)
			{
				slideOffset += 24;
			} else
			{
				slideOffset -= 24;
			}
		}
	}

	protected void paintScreen(Graphics g, int f)
	{
		// Images released by another screen are reloaded before any drawing.
		if (imagesStale)
		{
			loadImages();
		}
		if (this.mode == 0 || this.mode == 2)
		{
			if (showingSplash && f < 35)
			{
				paintBackdrop(g);
				g.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
				return;
			} else if (showingSplash)
			{
				g.setColor(0);
				g.fillRect(0, 0, 128, 128);
				g.drawImage(introLogoImage, 64, 64, Graphics.HCENTER
						| Graphics.VCENTER);
				return;
			}

			paintBackdrop(g);

			g.setColor(0x999999);
			g.setFont(font);
			// Only rows with y strictly between 0 and 100 are drawn, which keeps them off the soft
			// key band; screen 20 moves its text 20 left and 15 down to leave room for the icon.
			for (int i = items.length - 1; i >= 0; i--)
			{
				if (itemYs[i] < 100 && itemYs[i] > 0)
				{
					if (screenId != 20)
					{
						g.drawChars(items[i].toCharArray(), 0, items[i]
								.length(), itemXs[i] - (slideOffset << 1),
								itemYs[i], Graphics.LEFT | Graphics.TOP);
					} else
					{
						g.drawChars(items[i].toCharArray(), 0, items[i]
								.length(), itemXs[i] - (slideOffset << 1) - 20,
								itemYs[i] + 15, Graphics.LEFT | Graphics.TOP);
					}
				}
			}
		} else if (this.screenId == 3 || this.screenId == 23
				|| this.screenId == 22)
		{
			// The backdrop is painted only on frame 7, so the later frames draw their icons over
			// it.
			if ((this.screenId == 23 || this.screenId == 22)
					&& f == 7)
			{
				paintBackdrop(g);
			}

			// Two frames per icon: frames 7 and 6 give icon 0, and frames 1 and 0 give icon 3,
			// drawn at (74, 54).
			int i = 3 - (f >> 1);
			g.drawImage(menuIcons[i], 10 + (((i & 1) == 1) ? 64 : 0),
					0 + ((i >> 1) > 0 ? 54 : 0), Graphics.LEFT
							| Graphics.TOP);

			if (this.screenId == 23 || this.screenId == 22)
			{
				g.setColor(0);
				g.setFont(font);
				// Labels are centred at x 32 or 96, with their bottom edge at y 51 or 105.
				g.drawString(items[i], 32 + (((i & 1) == 1) ? 64 : 0), -13 + 64
						+ ((i >> 1) > 0 ? 54 : 0), Graphics.HCENTER
						| Graphics.BOTTOM);
			}

			if (this.screenId == 23
					&& midlet.cupRace == 7)
			{
				String msg = "Game Over";
				// The banner reads Congratulations when the player's placing is 0, otherwise Game
				// Over.
				if (ButtonMidlet.placings[midlet.raceCanvas.playerIndex] == 0)
				{
					msg = "Congratulations!";
				}
				RaceCanvas.drawBanner(g, msg, msg);
			}
		} else if (this.mode == 3)
		{
			paintBestTimes(g);
		}
	}

	protected void resetScroll()
	{
		if (imagesStale)
		{
			loadImages();
		}
		// An offset of 0 is the resting position both for list text and for the best-times page.
		slideOffset = 0;
		stopAnimation();
	}

	/**
	 * Item i sits 7 pixels further right than the one before it, so the list slants; item 2 is at
	 * x 35.
	 */
	protected int itemX(int i)
	{
		return 21 + i * 7;
	}

	/**
	 * Rows are 12 pixels apart from y 30, so item 6 lands at y 102, past the 100 limit of the
	 * visible band.
	 */
	protected int itemY(int i)
	{
		return 30 + 12 * i;
	}

	protected void paintButtons(Graphics g)
	{
		if (imagesStale)
		{
			loadImages();
		}

		// Screens 22 and 23 get their backdrop from paintScreen.
		if (screenId != 23 && screenId != 22)
		{
			paintBackdrop(g);
		}

		g.setColor(0);
		g.setFont(font);
		String leftSK = "Select";

		// Chooses the left soft key label; an empty label means no left key is drawn.
		switch (screenId)
		{
		case 8:
		case 3:
		case 6:
			leftSK = "";
			break;
		case 20:
		case 23:
		case 26:
		case 22:
			leftSK = "OK";
			break;
		case 24:
		case 25:
			leftSK = "Next";
			break;
		}

		if (leftSK.length() > 0)
		{
			g.drawString(leftSK, 2, 116, Graphics.TOP | Graphics.LEFT);
		}

		String rightSK = "Back";
		// Screen 0 offers Exit in place of Back, and the listed result screens show no right key.
		if (screenId == 0) { rightSK = "Exit"; }

		// settings screen offers Cancel once something was changed
		else if (screenId == 5 && (midlet.savedVibration != RaceCanvas.vibrationEnabled
				|| midlet.savedSound != midlet.raceCanvas.soundEnabled)) {rightSK = "Cancel";}
		else if (screenId == 20 || screenId == 23 || screenId == 22
				|| screenId == 21 || screenId == 3) {rightSK = "";}

		if (rightSK.length() > 0)
		{
			g.drawString(rightSK, 126, 116, Graphics.TOP | Graphics.RIGHT);
		}

		// Screen 20 shows the player's own icon at the top left, with the item text shifted as in
		// paintScreen.
		if (screenId == 20)
		{
			g.drawImage(menuIcons[midlet.raceCanvas.playerIndex], 0, 0,
					Graphics.LEFT | Graphics.TOP);
			for (int i = items.length - 1; i >= 0; i--)
			{
				g.setColor(0);
				g.setFont(font);
				g.drawString(items[i], (itemXs[i] - 20), itemYs[i] + 15,
						Graphics.LEFT | Graphics.TOP);
			}
		} else if ((screenId >= 10) && screenId < 20)
		{
			paintBestTimes(g);
		} else
		{
			g.setColor(0);
			g.setFont(font);
			switch (screenId)
			{
			case 26:
				drawWrapped(
						g,
						"Pick up turbo and oil slick power-ups to gain the advantage over your opponents.",
						3, 5, 125, 100, font, 2, true);
				break;
			case 25:
				drawWrapped(g,
						"Finish first and beat best times to unlock new tracks!",
						3, 5, 125, 100, font, 2, true);
				break;
			case 24:
				drawWrapped(
						g,
						"Cup - Win the most points over 8 races.\n\nQuick Race - A single, one-off race.\n\nTime Trial - Try and beat the best time for a track.",
						3, 5, 125, 100, font, 2, true);
				break;
			case 21:
				g.drawString("Try again?", 10, 5, Graphics.TOP | Graphics.LEFT);
				break;
			case 8:
				drawWrapped(g,
						"Kart Racing \u00A9 Copyright Example Corp 2003", 3,
						5, 125, 100, font, 2, true);
				break;
			case 6:
				g.drawImage(controlImage, 10, 20, Graphics.LEFT | Graphics.TOP);
				break;
			// Fills the selected cell before the icons go on top; selected 2 fills the 64x54 cell
			// at (0, 54).
			case 3:
				g.setColor(0x999900);
				g.fillRect((((selected & 1) == 1) ? 64 : 0),
						((selected >> 1) > 0 ? 54 : 0), 64, 54);
				for (int i = 0; i < menuIcons.length; i++)
				{
					g.drawImage(menuIcons[i], 10 + (((i & 1) == 1) ? 64 : 0), 0
							+ ((i >> 1) > 0 ? 54 : 0), Graphics.LEFT
							| Graphics.TOP);
				}
				g.setColor(0);
				break;
			}
		}

		// The arrow strip holds two halves side by side. More text below with none scrolled away
		// shows only the left half, scrolled text with none below only the right half, and both
		// show the whole strip. setClip replaces the clip, so it is reset to the full 128x128
		// screen afterwards.
		if (scrollArrowsImage != null && (((screenId >= 24) && (screenId <= 26)) || (screenId == 20))
				&& (moreBelow || scrollLines > 0))
		{
			if (scrollLines <= 0)
			{
				g.setClip(64 - (scrollArrowsImage.getWidth() >> 1), 128 - scrollArrowsImage.getHeight(), scrollArrowsImage.getWidth() >> 1, scrollArrowsImage.getHeight());
			}
			if (!moreBelow)
			{
				g.setClip(64, 128 - scrollArrowsImage.getHeight(), scrollArrowsImage.getWidth() >> 1, scrollArrowsImage.getHeight());
			}
			g.drawImage(scrollArrowsImage, 64, 128,
					Graphics.BOTTOM | Graphics.HCENTER);
			g.setClip(0, 0, 128, 128);
		}
	}

	/**
	 * Draws one unselected list row in list modes, with item 0 of screen 0 in light grey while it
	 * cannot be chosen.
	 */
	protected void paintItemLabel(Graphics g, int i)
	{
		if ((screenId != 20) && (this.mode == 0 || this.mode == 2))
		{
			if (this.screenId == 0 && !lockedFirstItem && i == 0)
			{
				g.setColor(0xcccccc);
			} else
			{
				g.setColor(0x333333);
			}
			g.setFont(font);
			// Shifting starts once the selected row's bottom edge passes y 100. Item 6 at y 102
			// gives (114 - 100) / 12 + 1 = 2 rows, so each row moves up 24 and left 14, and item 6
			// is drawn at y 78. A last item whose top is still above 100 is not shifted.
			if (((itemYs[selected] + 12) > 100)
					&& !((selected == items.length - 1) && (itemYs[selected] < 100)))
			{
				// rows the list is shifted up so the selection stays visible
				int numOff100s = ((itemYs[selected] + 12) - 100) / 12 + 1;
				if ((itemYs[i] - (12 * numOff100s)) < 100)
				{
					g.drawString(items[i], itemXs[i] - (7 * numOff100s),
							itemYs[i] - (12 * numOff100s), Graphics.LEFT
									| Graphics.TOP);
				}
				clipNeeded = true;
			} else if (itemYs[i] < 100 && itemYs[i] > 0)
			{
				g.drawString(items[i], itemXs[i], itemYs[i],
						Graphics.LEFT | Graphics.TOP);
			} else
			{
				// A row outside the band is not drawn, but clipNeeded is set so that the arrows
				// are shown.
				clipNeeded = true;
			}
		}
	}

	/**
	 * Draws the selected row in smallFont, with the car mark 2 pixels to its left, using the same
	 * upward shift as the other rows.
	 */
	protected void paintSelectedItem(Graphics g, int i)
	{
		int numOff100s = 0;
		if (((itemYs[selected] + 12) > 100)
				&& !((selected == items.length - 1) && (itemYs[selected] < 100)))
		{
			numOff100s = ((itemYs[selected] + 12) - 100) / 12 + 1;
		}
		if ((screenId != 20) && (this.mode == 0 || this.mode == 2))
		{
			g.setColor(0);
			g.setFont(smallFont);

			if ((((itemYs[selected] + 12) > 100))
					&& !((selected == items.length - 1) && (itemYs[selected] < 100)))
			{
				g.drawChars(items[i].toCharArray(), 0, items[i].length(),
						itemXs[i] - (numOff100s * 7), itemYs[i]
								- (12 * numOff100s), Graphics.LEFT
								| Graphics.TOP);
				g
						.drawImage(
								carMarkImage,
								itemXs[i]
										- (carMarkImage.getWidth() + 2)
										- (numOff100s * 7),
								itemYs[i] - (12 * numOff100s),
								Graphics.LEFT | Graphics.TOP);
			} else
			{
				g.drawChars(items[i].toCharArray(), 0, items[i].length(),
						itemXs[i], itemYs[i], Graphics.LEFT
								| Graphics.TOP);
				g.drawImage(carMarkImage, itemXs[i]
						- (carMarkImage.getWidth() + 2), itemYs[i],
						Graphics.LEFT | Graphics.TOP);
			}
		}

		if (clipNeeded)
		{
			// A first row at y 5 or more shows only the left half, and a last row at y 100 or
			// less shows only the right half. If both hold, the second setClip wins.
			if ((itemYs[0] - (12 * numOff100s)) >= 5)
			{
				g.setClip(64 - (scrollArrowsImage.getWidth() >> 1), 128 - scrollArrowsImage.getHeight(), scrollArrowsImage.getWidth() >> 1, scrollArrowsImage.getHeight());
			}
			if ((itemYs[items.length - 1] - (12 * numOff100s)) <= 100)
			{
				g.setClip(64, 128 - scrollArrowsImage.getHeight(), scrollArrowsImage.getWidth() >> 1, scrollArrowsImage.getHeight());
			}
			g.drawImage(scrollArrowsImage, 64, 128,
					Graphics.BOTTOM | Graphics.HCENTER);
			g.setClip(0, 0, 128, 128);
		}
	}

	/**
	 * In mode 0, lowering the offset by 12 moves the text 24 pixels to the right each frame; mode
	 * 2 lists do not slide out, and screen 3 switches back to the icon mode.
	 */
	protected void slideOut(int f)
	{
		if (mode == 0)
		{
			slideOffset -= 12;
		} else if (this.screenId == 3)
		{
			mode = 1;
		}
	}

	/**
	 * Mode 0 draws every row in mid grey at the slide offset and behind the main text, with the
	 * same shift rules as paintItemLabel.
	 */
	protected void paintShadowText(Graphics g, int f)
	{
		if (this.mode == 0)
		{
			paintBackdrop(g);
			g.setColor(0x666666);
			g.setFont(font);
			for (int i = items.length - 1; i >= 0; i--)
			{
				if (((itemYs[selected] + 12) > 100)
						&& !((selected == items.length - 1) && (itemYs[selected] < 100)))
				{
					int numOff100s = ((itemYs[selected] + 12) - 100) / 12 + 1;
					if ((itemYs[i] - (12 * numOff100s)) < 100)
					{
						g
								.drawString(items[i], itemXs[i]
										- (7 * numOff100s) - (slideOffset << 1),
										itemYs[i] - (12 * numOff100s),
										Graphics.LEFT | Graphics.TOP);
					}
				} else if (itemYs[i] < 100 && itemYs[i] > 0)
				{
					g.drawString(items[i], itemXs[i] - (slideOffset << 1),
							itemYs[i], Graphics.LEFT | Graphics.TOP);
				}
			}
		} else
		{
			if (this.screenId == 3)
			{
				// Blanks one grid cell per two frames and skips the selected one; with selected 1,
				// frame 4 blanks cell 2 and frame 2 blanks cell 0, and results outside 0 to 3 draw
				// nothing.
				int i = (f >> 1) - (((f >> 1) <= selected) ? 1 : 0);
				g.setColor(0);
				if (i < 4 && i >= 0)
				{
					g.fillRect(((i & 1) == 1) ? 64 : 0, ((i >> 1) > 0 ? 54 : 0),
							64, 54);
				}
			}
		}
	}

	// ------- api

	public void showScreen(int menuId, Image[] icons)
	{
		// Switches to an icon screen with seven frames in and seven out; icons passed as null
		// leave the icons that loadImages provides.
		releaseImages();
		this.screenId = menuId;
		if (icons != null)
		{
			menuIcons = icons;
		}
		this.inFramesLeft = 7;
		this.animating = true;
		this.outFrames = 7;
		this.outFramesLeft = 7;
		this.mode = 1;
		this.items = null;
		resetState();
		startAnimation();
	}

	/**
	 * Switches to a text list that slides in over ten frames from offset -60.
	 */
	public void showList(String[] list, int menuId)
	{
		releaseImages();
		this.screenId = menuId;
		setItems(list);
		showingSplash = false;
		this.inFramesLeft = 10;
		this.animating = true;
		this.slideOffset = -60;
		this.mode = 0;
		this.outFrames = 10;
		this.outFramesLeft = 10;
		if (this.screenId == 0)
		{
			this.lockedFirstItem = this.midlet.raceCanvas.started;
		}
		if (this.screenId == 5)
		{
			// The settings labels mirror the current sound and vibration flags, and this screen
			// runs in mode 2, which does not slide out.
			items[0] = (midlet.raceCanvas.soundEnabled ? "Sounds On" : "Sounds Off");
			items[1] = (RaceCanvas.vibrationEnabled ? "Shakes On" : "Shakes Off");
			this.mode = 2;
		}
		resetState();
		startAnimation();
	}

	/**
	 * Shows a screen at once with no animation; serviceRepaints makes the repaint happen before
	 * the method returns.
	 */
	public void showMenu(int menuId)
	{
		releaseImages();
		this.animating = false;
		this.inFramesLeft = 0;
		this.outFrames = 0;
		this.outFramesLeft = 0;
		items = null;
		this.mode = 2;
		this.screenId = menuId;
		resetState();
		repaint();
		serviceRepaints();
	}

	/**
	 * Starts a best-times page 120 pixels to one side, and the five mode 3 frames bring it to 0.
	 */
	public void slideIn(int menuId, boolean right)
	{
		this.animating = true;
		this.items = null;
		this.inFramesLeft = 5;
		this.outFrames = 0;
		this.outFramesLeft = 0;
		this.mode = 3;
		slideOffset = (right ? 120 : -120);
		this.screenId = menuId;
		resetState();
		startAnimation();
	}

	/**
	 * Setting imagesStale last makes the next paint reload whatever this screen needs.
	 */
	private void resetState()
	{
		Menu.scrollLines = 0;
		this.selected = 0;
		this.animatingOut = false;
		moveSelection(false);
		clipNeeded = false;
		imagesStale = true;
	}

	public final void nextPage()
	{
		screenId++;
		// The pages cycle through screens 10 to 19.
		if (screenId >= 20)
		{
			screenId = 10;
		}
		slideIn(screenId, true);
	}

	public final void previousPage()
	{
		screenId--;
		if (screenId < 10)
		{
			// Going back from the first page wraps by the number of tracks.
			screenId += ButtonMidlet.trackNames.length;
		}
		slideIn(screenId, false);
	}

	/**
	 * Recurses, wrapping at both ends, until the selection rests on an item that can be chosen:
	 * not a "???" entry on screen 2, and not a locked item 0 on screen 0.
	 */
	public final void moveSelection(boolean up)
	{
		if (((screenId == 2) && (items[selected] == "???"))
				|| ((screenId == 0) && !lockedFirstItem && (selected == 0)))
		{
			if (up)
			{
				selected--;
				if (selected < 0)
				{
					selected = items.length - 1;
				}
			} else
			{
				selected++;
				if (selected > (items.length - 1))
				{
					selected = 0;
				}
			}
			moveSelection(up);
		}
	}

	// ----- helper methods

	private void loadImages()
	{
		// Loads only images that are still null, apart from the icon set. The splash pair loads
		// once on screen 0 and also clears the midlet's intro flag. Screens 3 and 20 build a fresh
		// icon array on every call, and the arrow images load only in mode 3.
		imagesStale = false;
		if (screenId == 0 && splashImage == null && showingSplash)
		{
			introLogoImage = Assets.loadImage("nokia");
			splashImage = Assets.loadImage("splash");
			midlet.showIntro = false;
		}
		if (menuBackgroundImage == null)
		{
			menuBackgroundImage = Assets.loadImage("menubg");
		}
		if (scrollArrowsImage == null)
		{
			scrollArrowsImage = Assets.loadImage("scrollArrows");
		}
		if (carMarkImage == null)
		{
			carMarkImage = Assets.loadImage("carmark");
		}
		if (screenId == 6 && controlImage == null)
		{
			controlImage = Assets.loadImage("control");
		}
		if (screenId == 3 || screenId == 20)
		{
			menuIcons = new Image[4];
			menuIcons[0] = Assets.loadImage("geneva");
			menuIcons[1] = Assets.loadImage("panda");
			menuIcons[2] = Assets.loadImage("monkey");
			menuIcons[3] = Assets.loadImage("snake");
		}

		if (mode == 3 && leftArrowImage == null)
		{
			leftArrowImage = Assets.loadImage("left");
			rightArrowImage = Assets.loadImage("right");
		}
	}

	public void releaseImages()
	{
		// Drops every cached image except the scroll arrows, and the item list too, then asks for
		// garbage collection so that memory is freed before the next screen loads its own images.
		imagesStale = true;
		splashImage = null;
		introLogoImage = null;
		menuBackgroundImage = null;
		controlImage = null;
		leftArrowImage = null;
		rightArrowImage = null;
		carMarkImage = null;
		if (menuIcons != null)
		{
			menuIcons[0] = null;
			menuIcons[1] = null;
			menuIcons[2] = null;
			menuIcons[3] = null;
			menuIcons = null;
		}
		items = null;
		System.gc();
	}

	public void onBack()
	{
		midlet.back();
	}

	public void onSelect()
	{
		// On the settings screen, item 0 toggles sound before the midlet handles the selection.
		if (this.screenId == 5 && selected == 0)
		{
			midlet.raceCanvas.soundEnabled = !midlet.raceCanvas.soundEnabled;
		}
		midlet.select();
	}

	public final void paintBackdrop(Graphics g)
	{
		// Light blue band over the top 26 rows and a paler band over the bottom 36, with the
		// background image between them from y 26; without that image the whole screen is filled
		// in the paler colour.
		g.setColor(0xD6EFFF);
		g.fillRect(0, 0, 128, 26);
		g.setColor(0xEFEFFF);
		g.fillRect(0, 92, 128, 36);

		if (menuBackgroundImage != null)
		{
			g.drawImage(menuBackgroundImage, 0, 26,
					Graphics.LEFT | Graphics.TOP);
		} else
		{
			g.fillRect(0, 0, 128, 128);
		}
	}

	public final void paintBestTimes(Graphics g)
	{
		paintBackdrop(g);
		g.setColor(0);
		g.setFont(font);
		String rightSK = "Back";
		g.drawChars("Next".toCharArray(), 0, "Next".length(), 2, 116,
				Graphics.TOP | Graphics.LEFT);
		g.drawChars(rightSK.toCharArray(), 0, rightSK.length(), 126, 116,
				Graphics.TOP | Graphics.RIGHT);

		int trackId = screenId - 10;
		String name = ButtonMidlet.trackNames[trackId];
		int nameX = 64 - (smallFont.stringWidth(name) >> 1) + slideOffset;
		// Times are in hundredths with a zero-padded fraction, so 1234 shows as 12"34 and 1205 as
		// 12"05.
		String targetLap = TrackConfig.targetLapTimes[trackId] / 100 + "\"" +
				(TrackConfig.targetLapTimes[trackId] % 100 < 10 ? "0" : "") +
				TrackConfig.targetLapTimes[trackId] % 100;
		String bestLap = midlet.bestTimes[trackId] / 100 + "\"" +
				(midlet.bestTimes[trackId] % 100 < 10 ? "0" : "") +
				midlet.bestTimes[trackId] % 100;
		g.drawString(name, nameX, 30, Graphics.LEFT | Graphics.TOP);
		// A best time of 0 means the track has not been raced, and best position 1 is drawn in
		// green.
		if (midlet.bestTimes[trackId] != 0)
		{
			g.setColor((midlet.bestPositions[trackId] == 1) ? 0x006000
					: 0x600000);
			g.drawString("Best position: " + midlet.bestPositions[trackId],
					21 + slideOffset, itemY(2), Graphics.LEFT
							| Graphics.TOP);
		} else
		{
			g.setColor(0x600000);
			g.drawString("Not raced", 21 + slideOffset, itemY(2),
					Graphics.LEFT | Graphics.TOP);
		}
		// The target counts as beaten when the best time is not above it and the track has been
		// raced.
		if (TrackConfig.targetLapTimes[trackId] >= midlet.bestTimes[trackId]
				&& (midlet.bestTimes[trackId] != 0))
		{
			g.setColor(0x006000);
			g.drawString("You beat: " + targetLap, 21 + slideOffset,
					itemY(3), Graphics.LEFT | Graphics.TOP);
		} else
		{
			g.setColor(0x600000);
			g.drawString("Must beat: " + targetLap, 21 + slideOffset,
					itemY(3), Graphics.LEFT | Graphics.TOP);
		}
		if (midlet.bestTimes[trackId] != 0)
		{
			g.drawString("Your best: " + bestLap, 21 + slideOffset, itemY(4),
					Graphics.LEFT | Graphics.TOP);
		}
		// The page arrows appear only once the slide has come to rest.
		if (slideOffset == 0)
		{
			int b = itemY(2);
			g.drawImage(leftArrowImage, 0, b, Graphics.LEFT | Graphics.TOP);
			g.drawImage(rightArrowImage, 128, b, Graphics.RIGHT
					| Graphics.TOP);
		}
	}
}
