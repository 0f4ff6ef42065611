/*
 * Runs one race on a fixed 128x128 screen: it loads image slots, sounds and track data, builds a
 * sorted ring of karts that includes the player and a ring of roadside obstacles, then on each run
 * call advances the track, the clock and the karts and repaints. The calls must go in order:
 * loadImages, then loadRace (which creates player and level), then setupRace, because setupRace
 * reads frame sizes and both objects; resume then creates the Ticker. The countdown field gates
 * input, timing and the start banner. pause stores elapsed time in pausedMillis and resume
 * backdates startTime by it, and finishRace ends the race through pause, release and a midlet
 * callback.
 */
package com.bradetro.j2me.button;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import com.bradetro.j2me.racetrack.TrackPoint;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceCanvas extends FullCanvas implements Runnable
{
	/**
	 * Supplies ignoreHideNotify, shrinkImages and the menu and race-finished callbacks.
	 */
	private ButtonMidlet midlet;
	private Runtime runtime;
	/**
	 * Non-null only while running: pause stops and nulls it, and resume creates one only when it
	 * is null.
	 */
	private Ticker ticker;

	/**
	 * Six slots filled by loadSounds: 0 at the finish, 1 on gaining a place or hitting a layers[1]
	 * node, 2 on hitting a layers[0] node, 3 on using an item, 4 for each countdown step and 5
	 * when the countdown reaches zero.
	 */
	private com.nokia.mid.sound.Sound[] sounds;

	/**
	 * Static, so one failed vibration turns it off for every canvas.
	 */
	public static boolean vibrationEnabled = true;
	public boolean soundEnabled = true;

	/**
	 * startTime is also reused by drawCountdown as the start of the current countdown stage, and
	 * lastTick marks the last whole clock second.
	 */
	public long startTime, now, lastTick, lastPlaceChange;
	// Elapsed race time kept while the game is paused.
	public int pausedMillis;

	/**
	 * place is 1 plus the number of opponents counted as ahead; previousPlace holds the last
	 * value, so the place-gain sound plays only on a change.
	 */
	public int previousPlace;
	public int place;
	public int playerIndex, gameMode;
	public int labelX;


	private Image hudBackground;
	private Image progressIcon;
	private SpriteNode obstacles;
	private SpriteNode rearObstacle, frontObstacle;
	private Layer[] spriteSets;

	/**
	 * The existing note on 'karts' applies; leadKart and trailKart are refreshed by drawKarts on
	 * each frame.
	 */
	private SpriteNode karts;
	private SpriteNode leadKart, trailKart;
	// 'karts' is a circular list of all karts, the player included, sorted by distance.

	private Layer[] kartSprites;

	/**
	 * Twelve slots indexed by image id: 0-5 from imageNames, 6-9 kart images and 10-11 track
	 * scenery; a frame size is the image size divided by columns or rows.
	 */
	Image[] images;
	int[] imageWidths, imageHeights, frameWidths, frameHeights;
	// Race state
	public int lap = 0;
	private int pendingKey = -1;
	/**
	 * Clock digits; raceTime and bestTime pack them as minutes*100 + tens*10 + ones, so 1:23 is
	 * 123.
	 */
	public int minutes, secondsTens, secondsOnes;
	public int raceTime, bestTime;
	// Loading state
	public int trackIndex = 1;
	public TrackBackground level;
	private OpponentCar player;
	public boolean started = false;
	/**
	 * Progress bar state: divisor is the lap count (2 or 3), and 1680/divisor is one lap's share
	 * of 1680, which becomes 105 pixels after the shift by 4.
	 */
	private int scale, divisor, gauge;
	public static Random random;
	/**
	 * Set to 4 by loadRace; while it is 0 or more, keys are ignored and the banner is drawn, and
	 * it ends at -1 once "Go!" has been shown.
	 */
	private int countdown = 0;
// Sprite column/row counts per image

	public static final int[] columns =
	{
		1, 1, 1, 1, 2, 1, 2, 2, 2, 2, 1, 1, 3
	};
	/**
	 * Per image slot, frames are laid out in columns of this many rows; drawFrame reads index =
	 * column*rows + row.
	 */
	public static final int[] rows =
	{
		13, 3, 4, 4, 3, 2, 3, 3, 3, 3, 4, 4, 4
	};
// Asset identifiers

	public static final String[] imageNames =
	{
		"hud_font", "pow_up", "present", "slick", "turbo", "skid"
	};
	/**
	 * Indexed by trackScenery; the name "tree" appears twice, so two tracks can share an image.
	 */
	public static final String[] sceneryNames =
	{
		"flowers", "tree", "cactus", "rocks", "icehole", "penguin", "building", "tree", "alien", "ufo"
	};
	/**
	 * For each trackIndex, the two sceneryNames entries loaded as images 10 and 11. trackIndex must
	 * be 0..9.
	 */
	public static final int[][] trackScenery =
	{
		{
			1,
			0
		},
		{
			2,
			3
		},
		{
			4,
			5
		},
		{
			6,
			7
		},
		{
			1,
			0
		},
		{
			2,
			3
		},
		{
			4,
			5
		},
		{
			6,
			7
		},
		{
			9,
			8
		},
		{
			9,
			8
		}
	};
// Font

	private static final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	public RaceCanvas(ButtonMidlet midlet, int trackIndex)
	{
		this.midlet = midlet;
		this.trackIndex = trackIndex;
		runtime = Runtime.getRuntime();
		// A shared static generator, reseeded by every new canvas.
		random = new Random(System.currentTimeMillis());
	}

	public void loadRace(int trackIndex, byte[] racePackData)
	{
		this.trackIndex = trackIndex;
		// The player starts as a node with no layer at distance 0; createKarts gives it a layer.
		player = new OpponentCar(null, 0);
		level = new TrackBackground(player, this.trackIndex, racePackData);
		OpponentCar.setTrack(level);
		divisor = gameMode == 1 ? 2 : 3;
		// Needs lapLength of at least 4096 so the divisor is not zero. For example, divisor 3 and
		// lapLength 196608: 196608>>12 is 48, so scale = 560/48 = 11 per 4096 of distance.
		scale = 1680 / divisor / (level.lapLength >> 12);
		countdown = 4;
	}

	public void release()
	{
		player = null;
		if (level != null)
		{
			level.release();
			level = null;
			// Clears the static track reference shared by every OpponentCar as well.
			OpponentCar.currentTrack = null;
		}
		System.gc();
	}

	public void setupRace(byte[] racePackData)
	{
		// Binds level layers and builds both rings, so it needs frame sizes from loadImages.
		resizeItems();
		createKarts();
		createObstacles();
		player.load(playerIndex, racePackData, true);
		boolean firstOpponentLoaded = false;
		// Visits each ring node once: the flag lets the loop start at the head and stop when it
		// returns there. Each opponent's index is its image slot minus 6, since karts use slots
		// 6-9.
		for (SpriteNode node = karts; node != null && (!firstOpponentLoaded || node !=
												 karts); node = node.next)
		{
			if (node != player)
			{
				((OpponentCar) node).load(node.sprite.frame - 6, racePackData, false);
				firstOpponentLoaded = true;
			}
		}
	}

	public synchronized void resume()
	{
		midlet.ignoreHideNotify = false;
		// started is false only before the first resume or after finishRace; both pause paths set
		// it true first so they take the resume branch.
		if (!started)
		{
			bestTime = 9999;
			lastTick = (startTime = System.currentTimeMillis());
			secondsOnes = (secondsTens = (minutes = 0));
			if (gameMode == 1)
			{
				// In mode 1 the player races alone from the line at lap 0. Otherwise it starts
				// 4500 behind the line with lap -1, so the first crossing makes lap 0, and it
				// starts in 4th place.
				player.setLane((byte) 1);
				player.distance = 0;
				player.lap = 0;
				previousPlace = (place = 1);
			}
			else
			{
				player.distance = level.lapLength - 4500;
				player.setLane((byte) 2);
				player.lap = -1;
				previousPlace = (place = 4);
			}
			// Moving the player changes the order, so the ring is sorted again and the draw window
			// is reset to its ends.
			karts = (leadKart = karts.sortList());
			trailKart = leadKart.prev;
			secondsOnes = (secondsTens = (minutes = 0));
			gauge = 0;
		}
		else
		{
			// Backdating by the stored elapsed time makes elapsed time continue from where pause
			// left it.
			startTime = System.currentTimeMillis() - pausedMillis;
			lastTick = System.currentTimeMillis();
			// pause called level.release, and this branch runs allocateBuffers again before
			// drawing.
			level.allocateBuffers();
		}
		// HUD images are loaded again on every resume.
		hudBackground = Assets.loadImage("hud_bg");
		progressIcon = Assets.loadImage("hud_progressicon");
		if (ticker == null)
		{
			ticker = new Ticker(this, 100);
		}
		started = true;
		pausedMillis = 0;
	}

	public synchronized void pause()
	{
		// Guarded by the ticker so a second pause does not overwrite pausedMillis with a near-zero
		// value.
		if (ticker != null)
		{
			ticker.stop();
			ticker = null;
			long currentTimeMillis = System.currentTimeMillis();
			pausedMillis = (int) (currentTimeMillis - startTime);
			startTime = currentTimeMillis;
		}
		if (level != null)
		{
			level.release();
		}
		System.gc();
		Thread.yield();
	}

	public void paint(Graphics graphics)
	{
		// Paint requests that arrive before setup or after release draw nothing.
		if (player == null || level == null || obstacles == null)
		{
			return;
		}
		graphics.setClip(0, 0, 128, 128);
		level.paint(graphics);
		drawKarts(graphics);
		// Kart and obstacle drawing leave a one-frame clip behind, so the full screen clip is
		// restored before the HUD.
		graphics.setClip(0, 0, 128, 128);
		graphics.drawImage(hudBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawEnergy(graphics);
		drawProgress(graphics);
		drawItem(graphics);
		drawTimer(graphics);
		if (countdown >= 0)
		{
			graphics.setClip(0, 0, 128, 128);
			drawCountdown(graphics);
		}
	}

	/**
	 * tiltFrame is the distance band from drawObstacle and clipHeight the count of bottom rows
	 * hidden by terrain. After the countdown the player is pinned to baseline rows 117-122 and
	 * never clipped.
	 */
	public void drawKart(Graphics graphics, OpponentCar kart, int screenX, int screenY,
						 int tiltFrame, int clipHeight)
	{
		if (kart == player && countdown <= 0)
		{
			clipHeight = 0;
			if (screenY < 117)
			{
				screenY = 117;
			}
			if (screenY > 122)
			{
				screenY = 122;
			}
		}
		int spin = 0;
		// Steering frames and skid marks appear only in the nearest band, where tiltFrame is 0.
		// States 2 and 3 come from the left and right keys.
		if (tiltFrame == 0)
		{
			switch (kart.state)
			{
				case 2:
					spin = 4;
					break;
				case 3:
					spin = 5;
					break;
				case 8:
				case 9:
				case 10:
				{
					int activePart;
					int skidLayer;
					int yVariance;
					// Two random bits choose the skid look: 0 gives frame offset 5 and layer 4, 1
					// gives 4 and layer 3, and 2 or 3 give no offset and layer 3 with row 1.
					if ((activePart = random.nextInt() & 0x3) == 0)
					{
						spin = 5;
						skidLayer = 4;
						yVariance = 0;
					}
					else if (activePart == 1)
					{
						spin = 4;
						skidLayer = 3;
						yVariance = 1;
					}
					else
					{
						skidLayer = 3;
						yVariance = 1;
					}
					// Two marks are drawn 17 pixels apart, one under each side of the kart.
					drawFrame(graphics, screenX, screenY - 1, level.layers[skidLayer].frame,
							  yVariance, 0);
					drawFrame(graphics, screenX + 17, screenY - 1, level.layers[skidLayer].frame,
							  yVariance, 0);
				}
					break;
			}
		}
		drawFrame(graphics, screenX, screenY - frameHeights[kart.sprite.frame],
				  kart.sprite.frame, tiltFrame + spin, clipHeight);
		if (kart.boostTimer > 0)
		{
			// While boosting, image 4 is drawn over the kart 4 pixels right, using the same frame.
			drawFrame(graphics, screenX + 4, screenY - frameHeights[4], 4, tiltFrame + spin,
					  clipHeight);
		}
	}

	public void keyRepeated(int keyCode)
	{
		keyPressed(keyCode);
	}

	public void keyPressed(int keyCode)
	{
		if (player == null)
		{
			return;
		}
		// Soft key -7 pauses and opens the menu; a countdown in progress restarts from 4 on
		// return.
		if (keyCode == -7)
		{
			started = true;
			if (countdown >= 0)
			{
				countdown = 4;
			}
			pause();
			midlet.showMenu(false);
			return;
		}
		if (countdown >= 0)
		{
			return;
		}
		switch (keyCode)
		{
			case -1:
			case KEY_NUM2:
			case KEY_NUM5:
				player.requestState(4);
				return;
			case -2:
			case KEY_NUM8:
				player.requestState(5);
				return;
			case -3:
			case KEY_NUM4:
				player.requestState(2);
				return;
			case -4:
			case KEY_NUM6:
				player.requestState(3);
				return;
		}
		// The fire key or 7/9 uses the held item: type 2 spawns a layers[1] copy onto the track,
		// and type 1 gives 40 boost ticks and clears the item to -1.
		if (keyCode == -5 || keyCode == KEY_NUM9 || keyCode == KEY_NUM7)
		{
			if (player.pendingTrickType == 2)
			{
				playSound(3);
				player.spawnCopy(level.sprites, level.layers[1]);
				return;
			}
			if (player.pendingTrickType == 1)
			{
				playSound(3);
				player.boostTimer = 40;
				player.pendingTrickType = -1;
			}
		}
	}

	public void keyReleased(int keyCode)
	{
		// Any key release lets the player drop back from the requested state.
		if (player != null)
		{
			player.resetStateIfDone();
		}
	}

	public void run()
	{
		// One game tick: advance the track, the clock and the karts, then repaint.
		if (player == null)
		{
			// Does nothing after release or before loadRace.
			return;
		}
		level.update();
		OpponentCar.frameTime++;
		// While countdown is 0, updateClock still returns early, so the clock holds during the
		// "Go!" banner while the race already moves.
		if (countdown <= 0)
		{
			updateClock();
			updateRace();
		}
		moveKarts();
		repaint();
		serviceRepaints();
	}

	// Disables vibration after the first failure.
	public static void vibrate(int duration)
	{
		// Vibrates at level 50 for the given number of milliseconds.
		if (vibrationEnabled)
		{
			try
			{
				DeviceControl.startVibra(50, duration);
			}
			catch (Exception ex)
			{
				vibrationEnabled = false;
			}
		}
	}

	// Disables sound after the first failure.
	public void playSound(int soundIndex)
	{
		// Slots with no loaded sound are skipped, so a missing sound does not disable the rest.
		if (!soundEnabled || sounds == null || sounds[soundIndex] == null)
		{
			return;
		}
		try
		{
			sounds[soundIndex].play(1);
		}
		catch (Exception ex)
		{
			soundEnabled = false;
		}
	}

	public void hideNotify()
	{
		// The midlet can set this flag to let one hide event pass without pausing.
		if (midlet.ignoreHideNotify)
		{
			midlet.ignoreHideNotify = false;
			return;
		}
		started = true;
		pause();
		midlet.showMenu(false);
	}

	private void updateClock()
	{
		now = System.currentTimeMillis();
		if (countdown >= 0)
		{
			lastTick = now;
			return;
		}
		// Adds at most one second per call; adding 1000 to lastTick instead of using now keeps the
		// leftover milliseconds.
		if (now - lastTick > 1000L)
		{
			lastTick += 1000L;
			// secondsTens == 9 marks a clock that has run out.
			if (secondsOnes == 9 && secondsTens != 9)
			{
				// Rolls 0:59 to 1:00. At 9:59 it sets 9:99, which no branch below changes, so the
				// clock stops there.
				secondsOnes = 0;
				if (secondsTens == 5)
				{
					secondsTens = 0;
					if (minutes == 9)
					{
						minutes = 9;
						secondsTens = (secondsOnes = 9);
					}
					else
					{
						++minutes;
					}
				}
				else
				{
					++secondsTens;
				}
				return;
			}
			if (secondsTens != 9)
			{
				++secondsOnes;
			}
		}
	}

	public void drawItem(Graphics graphics)
	{
		if (player.pendingTrickType > 0)
		{
			// Icon from image 1 at the screen's top left; the frame number is the item type.
			drawFrame(graphics, 1, 0, 1, player.pendingTrickType, 0);
		}
	}

	public void drawProgress(Graphics graphics)
	{
		// Progress bar over all laps of the race.
		gauge = ((1680/(divisor))*(player.lap));
		// Example: divisor 3, lap 1, distance 98304 and scale 11: 560 + 24*11 = 824, and 824>>4 is
		// 51 pixels, about half of the 105-pixel bar.
		gauge += (player.distance >> 12) * scale;
		gauge >>= 4;
		graphics.setColor(16711680);
		graphics.fillRect(23, 14, gauge, 3);
		graphics.setColor(65280);
		graphics.fillRect(23 + gauge, 14, 105 - gauge, 3);
		graphics.drawImage(progressIcon, 23 + gauge, 14, Graphics.VCENTER | Graphics.LEFT);
		if (gameMode != 1)
		{
			labelX = 40;
			// Frame 12 of the HUD font is the place label, followed by the place digit.
			drawFrame(graphics, labelX, 4, 0, 12, 0);
			drawFrame(graphics, labelX += 10, 4, 0, place, 0);
		}
	}

	public void drawTimer(Graphics graphics)
	{
		labelX = 88;
		drawFrame(graphics, labelX, 4, 0, minutes, 0);
		drawFrame(graphics, labelX += 10, 4, 0, 10, 0);
		// HUD font frames 0-9 are digits and 10 the separator; the 9:99 stop value shows as 9:59.
		drawFrame(graphics, labelX += 10, 4, 0, secondsTens != 9 ? secondsTens : 5, 0);
		drawFrame(graphics, labelX += 10, 4, 0, secondsOnes, 0);
	}

	public void drawEnergy(Graphics graphics)
	{
		if (player.speed > player.targetSpeed)
		{
			graphics.setColor(16711680);
		}
		else
		{
			graphics.setColor(16776960);
		}
		// The bar is 106 pixels wide at targetSpeed and turns red when speed is above it.
		graphics.fillRect(22, 0, player.speed * 106 / player.targetSpeed, 2);
	}

	final void loadImages(byte[] racePackData)
	{
		images = new Image[12];
		imageWidths = new int[12];
		imageHeights = new int[12];
		frameWidths = new int[12];
		frameHeights = new int[12];
		for (int j = 0; j < 12; ++j)
		{
			String assetName;
			if (j >= 6 && j <= 9)
			{
				// All four kart slots decode the same "kart" bytes; slots 6, 9 and 8 first
				// overwrite 43 bytes from racePackData offsets 0, 43 and 86, and slot 7 is left
				// unpatched.
				byte[] kartData = Assets.loadBytes("kart", false);
				switch (j - 6)
				{
					case 0:

						Assets.applyPatch(kartData, racePackData, 0, 43);
						break;

					case 1:
						break;
					case 2:

						Assets.applyPatch(kartData, racePackData, 86, 43);
						break;
					case 3:

						Assets.applyPatch(kartData, racePackData, 43, 43);

				}
				images[j] = Image.createImage(kartData, 0, kartData.length);
			}
			else
			{
				if (j < 6)
				{
					assetName = imageNames[j];
				}
				else
				{
					// Slot 10 takes the first trackScenery entry and slot 11 the second.
					assetName = sceneryNames[trackScenery[trackIndex][j % 2]];
				}
				images[j] = Assets.loadImage(assetName);
			}
			// A missing image leaves its sizes at 0.
			if (images[j] != null)
			{
				imageWidths[j] = images[j].getWidth();
				imageHeights[j] = images[j].getHeight();
				// Shrinking cuts one pixel from each size before it is split into frames.
				if (midlet.shrinkImages)
				{
					imageWidths[j]--;
					imageHeights[j]--;
				}
				frameWidths[j] = imageWidths[j] / columns[j];
				frameHeights[j] = imageHeights[j] / rows[j];
			}
		}
	}

	private void drawFrame(Graphics graphics, int destX, int destY, int imageIndex, int frameIndex,
						   int clipHeight)
	{
		int frameWidth = frameWidths[imageIndex];
		int frameHeight = frameHeights[imageIndex];
		// Clips to one frame, cut short by clipHeight rows at the bottom.
		graphics.setClip(destX, destY, frameWidth, frameHeight - clipHeight);
		// Frames are column-major. Image 4 has 3 rows, so frame 4 is column 1, row 1, and the
		// sheet is shifted left by one frame width and up by one frame height.
		graphics.drawImage(images[imageIndex], destX - (frameIndex / rows[imageIndex]) *
							 frameWidth, destY - (frameIndex % rows[imageIndex]) * frameHeight, Graphics.TOP | Graphics.LEFT);
	}

	private void finishRace()
	{
		int[] standings = new int[4];
		if (gameMode == 2)
		{
			int furthestDist = 0;
			OpponentCar furthest = null;

			// Rank the karts by position and award championship points.
			for (int rank = 0; rank < 4; ++rank)
			{
				// Each pass picks the kart with the largest position(), records its slot, gives 4
				// to 1 points by rank and zeroes its lap and distance before the next pass.
				OpponentCar kart = (OpponentCar) karts;
				do
				{
					int pos;
					if ((pos = kart.position()) > furthestDist)
					{
						furthestDist = pos;
						furthest = kart;
					}
				}
				while ((kart = (OpponentCar) kart.next) != karts);
				furthest.lap = 0;
				furthest.distance = 0;
				standings[rank] = furthest.sprite.frame - 6;
				furthestDist = 0;
				ButtonMidlet.points[furthest.sprite.frame - 6] += 4 - rank;
			}
		}

		playSound(0);
		// Clearing started makes a later resume run the fresh-start branch.
		started = false;
		pause();
		releaseSounds();
		release();

		if (gameMode != 2)
		{
			midlet.raceFinished();
		}
		else
		{
			midlet.championshipRaceFinished(standings);
		}
	}

	private void updateRace()
	{
		if (player == null)
		{
			return;
		}
		player.update();
		// Crossing the line wraps distance, counts a lap and stores the lap time; the clock is
		// reset after each completed lap, so bestTime is the best single lap.
		if (player.distance > level.lapLength)
		{
			player.distance -= level.lapLength;
			++player.lap;
			raceTime = minutes * 100 + secondsTens * 10 + secondsOnes;
			if (player.lap > 0)
			{
				if (bestTime > raceTime)
				{
					bestTime = raceTime;
				}
				secondsOnes = (secondsTens = (minutes = 0));
			}
			// Mode 1 ends at lap 2, so two laps from the line; other modes end at lap 3, three
			// laps after the approach to the first crossing.
			if (player.lap > 1 && gameMode == 1 || player.lap > 2 && gameMode != 1)
			{
				finishRace();
				return;
			}
			// Each new lap turns every layers[2] node back into layers[0], the state moveKarts
			// changes on pickup.
			SpriteNode node = level.sprites;
			do
			{
				if (node.sprite == level.layers[2])
				{
					node.sprite = level.layers[0];
				}
			}
			while ((node = node.next) != level.sprites);
		}
		place = 1;
		OpponentCar kart = (OpponentCar) karts;
		do
		{
			// Each opponent whose updateRelative result against the player is negative adds one
			// place.
			if (kart != player && kart.updateRelative(player) < 0)
			{
				++place;
			}
		}
		while ((kart = (OpponentCar) kart.next) != karts);
		if (place != previousPlace)
		{
			long currentTimeMillis = System.currentTimeMillis();
			// The sound plays only for a better place outside mode 1, at most once a second.
			if (place < previousPlace && currentTimeMillis - lastPlaceChange > 1000L && gameMode != 1)
			{
				playSound(1);
			}
			previousPlace = place;
			lastPlaceChange = currentTimeMillis;
		}
		karts = karts.sortList();
	}

	private final void drawKarts(Graphics graphics)
	{
		int nearDist;
		int farDist;
		// The window runs from 1000 behind the player to 24576 past that point, and its far edge
		// wraps across the lap line.
		int wrappedFar = farDist = (nearDist = player.distance - 1000) + 24576;
		int lapLength = level.lapLength;
		if (farDist > lapLength)
		{
			wrappedFar -= lapLength;
		}
		// The cached cursors start these searches, so they stay near last frame's positions. The
		// near searches give the first node at or past the near edge, and the far ones step back
		// one from the first node past the far edge.
		rearObstacle = rearObstacle.findNode(nearDist, lapLength, obstacles, false);
		SpriteNode obstacle = frontObstacle = frontObstacle.findNode(wrappedFar, lapLength, obstacles, true);
		leadKart = karts.findNode(nearDist, lapLength, karts, false);
		SpriteNode kart = trailKart = karts.findNode(wrappedFar, lapLength, karts, true);
		level.currentSprite = level.sprites.findNode(nearDist, lapLength, level.sprites, false);
		SpriteNode sprite = level.nextSprite = level.nextSprite.findNode(wrappedFar, lapLength, level.sprites, true);
		// A list whose nearest node is more than 1000 behind is treated as empty.
		boolean obstaclesDone = player.distanceTo(rearObstacle, level.lapLength) < -1000;
		boolean kartsDone = player.distanceTo(leadKart, level.lapLength) < -1000;
		boolean spritesDone = player.distanceTo(level.currentSprite, level.lapLength) < -1000;
		// Draw back to front, always taking the farthest remaining node of the three lists.
		while (!obstaclesDone || !kartsDone || !spritesDone)
		{
			// Ties between lists go to the kart, or to the sprite over the kart.
			SpriteNode next;
			if (!obstaclesDone && (kartsDone || obstacle.distance > kart.distance) && (spritesDone || obstacle.distance > sprite.distance))
			{
				next = obstacle;
				obstaclesDone = (obstacle = obstacle.prev).next == rearObstacle;
			}
			else if (!spritesDone && (kartsDone || sprite.distance > kart.distance))
			{
				next = sprite;
				spritesDone = (sprite = sprite.prev).next == level.currentSprite;
			}
			else
			{
				next = kart;
				kartsDone = (kart = kart.prev).next == leadKart;
			}
			drawObstacle(graphics, next);
		}
	}

	private final void drawObstacle(Graphics g, SpriteNode obstacle)
	{
		int dist;
		// Nodes outside the visible window are ignored; dist is turned into a track point and a
		// scale factor for the lateral offset.
		if ((dist = player.distanceTo(obstacle, level.lapLength)) > -1000 && dist < 24576)
		{
			TrackPoint wp = level.track.getPoint(dist);
			int scale = level.project(wp);
			if (wp.y >= level.firstVisible)
			{
				int x = wp.x + (obstacle.offset * scale >> 12) - obstacle.sprite.originX;
				int row = obstacle.sprite.baseRow;
				if ((row = wp.y - row) < 0)
				{
					row = 0;
				}
				// rowDepth holds a depth for each of the 112 track rows below the 16-row HUD.
				// The node is skipped when terrain hides its base row.
				if (row < 112 && wp.z < level.rowDepth[row])
				{
					// h counts the sprite's bottom rows hidden by nearer terrain, starting past
					// the screen bottom when the base is below row 111; a single hidden row is
					// ignored.
					if (wp.y >= 0)
					{
						int h = 0;
						if (wp.y >= 112)
						{
							h = wp.y - 112 + 1;
						}
						for (; wp.z > level.rowDepth[wp.y - h] && h < obstacle.sprite.baseRow; ++h)
						{
						}
						if (h == 1)
						{
							h = 0;
						}
						if (h < obstacle.sprite.baseRow)
						{
							int kind = obstacle.sprite.kind;
							// Band 0 is nearest and 3 farthest, using per-kind thresholds; the
							// band is used as the frame index.
							int shade = dist > TrackConfig.farDistances[kind] ? 3 : (dist > TrackConfig.middleDistances[kind] ? 2 : (dist > TrackConfig.nearDistances[kind] ? 1 : 0));
							if (obstacle.sprite.kind == 1)
							{
								// Kind 1 nodes are karts; in mode 1 only the player is drawn.
								if (gameMode == 1 && obstacle != player)
								{
									return;
								}
								drawKart(g, (OpponentCar) obstacle, x, 16 + wp.y, shade, h);

								return;
							}
							drawFrame(g, x, 16 + (wp.y - frameHeights[obstacle.sprite.frame]),
									  obstacle.sprite.frame, shade, h);
						}
					}
				}
			}
		}
	}

	private void createObstacles()
	{
		spriteSets = new Layer[2];
		for (int n = 0; n < 2; ++n)
		{
			int imgIdx = n + 10;
			spriteSets[n] = new Layer(0);
			spriteSets[n].setImage(imgIdx, frameWidths[imgIdx], frameHeights[imgIdx]);
		}
		int obstacleCount = 30;
		// For example, lapLength 196608 gives slices of 208896/30 = 6963, with one obstacle at a
		// random place inside each slice; the shift by 1 keeps the random value non-negative
		// before the modulo.
		int maxWorldDist = (level.lapLength + 12288) / obstacleCount;
		obstacles = null;
		for (int i = 0; i < obstacleCount; ++i)
		{
			int dist = i * maxWorldDist + (random.nextInt() >>> 1) % maxWorldDist;
			int idx = random.nextInt() & 1;
			Layer spr = spriteSets[idx];
			// Distance from the centre ranges from roadWidth/2 + 100 to that plus roadWidth - 1,
			// on a random side.
			int offset = (level.roadWidth >> 1) + 100 + (random.nextInt() >>> 1) % level.roadWidth;
			if ((random.nextInt() & 1) == 0)
			{
				offset = -offset;
			}
			SpriteNode node = new SpriteNode(spr, offset, dist);
			if (obstacles == null)
			{
				obstacles = node;
			}
			else
			{
				// insert links before the head, so nodes are appended and the ring stays in
				// increasing distance without sorting.
				obstacles.insert(node);
			}
		}
		rearObstacle = (frontObstacle = obstacles);
	}

	public final void loadSounds(byte[] racePackData)
	{
		sounds = new com.nokia.mid.sound.Sound[6];
		// Each sound is read from a fixed offset in the race pack.
		sounds[0] = Assets.loadSound(racePackData, 4900);
		sounds[1] = Assets.loadSound(racePackData, 4970);
		sounds[2] = Assets.loadSound(racePackData, 4994);
		sounds[3] = Assets.loadSound(racePackData, 5063);
		sounds[4] = Assets.loadSound(racePackData, 5087);
		sounds[5] = Assets.loadSound(racePackData, 5104);
	}

	public final void releaseSounds()
	{
		sounds = null;
		System.gc();
	}

	private final void resizeItems()
	{
		// Binds level layers to image slots 2, 3 and 5; layers 3 and 4 share slot 5.
		level.layers[0].setImage(2, frameWidths[2], frameHeights[2]);
		level.layers[1].setImage(3, frameWidths[3], frameHeights[3]);
		level.layers[3].setImage(5, frameWidths[5], frameHeights[5]);
		level.layers[4].setImage(5, frameWidths[5], frameHeights[5]);
	}

	private final void createKarts()
	{
		int k = 0;
		kartSprites = new Layer[3];
		karts = null;
		for (int i = 0; i < 3; ++i)
		{
			if (i == playerIndex)
			{
				k = 1;
			}
			// Opponents take the kart slots other than the player's. With playerIndex 1 they get
			// 6, 8 and 9, and the player gets 7.
			int imgIdx = (i + k) % 4 + 6;
			kartSprites[i] = new Layer(1);
			kartSprites[i].setImage(imgIdx, frameWidths[imgIdx], frameHeights[imgIdx]);
		}
		for (int j = 0; j < 3; ++j)
		{
			// Opponents line up at 1, 1501 and 3001 before the line in lanes 0, 2 and 0, each at
			// lap -1.
			int dist = level.lapLength - 1 - j * 1500;
			OpponentCar newColumn;
			(newColumn = new OpponentCar(kartSprites[j], dist)).setLane((byte) (j % 2 << 1));
			newColumn.lap = -1;
			newColumn.turnState = (byte) (j + 1);
			if (karts == null)
			{
				karts = newColumn;
			}
			else
			{
				karts.insert(newColumn);
			}

		}
		int frameIdx = 6 + playerIndex;
		player.sprite = new Layer(1);
		player.sprite.setImage(frameIdx, frameWidths[frameIdx], frameHeights[frameIdx]);
		karts.insert(player);
		karts = karts.sortList();
		leadKart = karts;
		trailKart = karts.prev;
	}

	public void moveKarts()
	{
		if (level == null)
		{
			return;
		}
		OpponentCar col;
		OpponentCar nextKart = (OpponentCar) (col = (OpponentCar) karts).next;
		do
		{
			int gap;
			// A kart that closes on the next kart within a quarter of its speed and within 40
			// sideways loses a quarter of its speed, and the kart ahead gains a sixteenth; for
			// example 400 and 320 become 300 and 340.
			if ((gap = col.distanceTo(nextKart, level.lapLength)) > 0 && gap < col.speed >> 2 && Math.abs(col.offset - nextKart.offset) < 40 && gameMode != 1 && col.speed > nextKart.speed)
			{
				col.speed -= col.speed >> 2;
				nextKart.speed += nextKart.speed >> 4;
				if (col == player)
				{
					vibrate(100);
				}
			}
			SpriteNode o = level.sprites;
			do
			{
				int ahead;
				// Only the first track sprite within one tick's travel and 40 sideways is handled;
				// in mode 1 only the player collects.
				if ((ahead = col.distanceTo(o, level.lapLength)) > 0 && ahead < col.speed && (gameMode != 1 || col == player) && Math.abs(col.offset - o.offset) < 40)
				{
					if (o.sprite == level.layers[0])
					{
						o.sprite = level.layers[2];
						if (col == player)
						{
							playSound(2);
						}
						col.pendingTrickType = (random.nextInt() & 1) + 1;
					}

					if (o.sprite == level.layers[1])
					{
						if (col == player)
						{
							col.cooldown = 8;
							if (col.offset < o.offset)
							{
								col.requestState(9);
							}
							else
							{
								col.requestState(10);
							}
							if (col == player)
							{
								playSound(1);
							}

						}
						else
						{
							col.speed = 0;
						}
						o.prev.next = o.next;
						o.next.prev = o.prev;
						if (o == level.sprites)
						{
							level.sprites = o.next;
						}
					}
					break;
				}
			}
			while ((o = o.next) != level.sprites);
			col = nextKart;
			nextKart = (OpponentCar) nextKart.next;
		}
		while (col != karts);
	}

	private void drawCountdown(Graphics graphics)
	{
		// Time since startTime, which is reset at the start of each stage.
		int stageElapsed = (int) (System.currentTimeMillis() - startTime);
		if (countdown > 0)
		{
			if (countdown < 4)
			{
				drawBanner(graphics, String.valueOf(countdown), "Go!");
			}
			else
			{
				// Stage 4 shows no banner and gets a 500 ms head start, so it lasts about half a
				// second; stages 3 to 1 each last just over a second.
				stageElapsed += 500;
			}
			// For example, countdown 3 with 200 ms elapsed gives (3000 - 200 - 2000)/10 = 80; from
			// stage 2 on it is 0.
			level.track.countdownOffset = Math.max((countdown * 1000 - stageElapsed - 2000) / 10, 0);
			if (stageElapsed > 1000)
			{
				if (--countdown != 0)
				{
					playSound(4);
				}
				else
				{
					playSound(5);
				}
				startTime = System.currentTimeMillis();
			}
		}
		else
		{
			drawBanner(graphics, "Go!", "Go!");
			// "Go!" stays up for 500 ms, and then the countdown ends at -1.
			if (stageElapsed > 500)
			{
				countdown = -1;
			}
		}
	}

	public static final void drawBanner(Graphics g, String current, String full)
	{
		// The box is sized from full, so each digit sits in a box the size of "Go!". The
		// expression 128 - x >> 1 subtracts before shifting, which centres the box on the screen.
		int labelW = font.stringWidth(full) + 8;
		int labelH = font.getHeight() + 8;
		int labelBaseY = 128 - font.getHeight() >> 1;
		g.setFont(font);
		g.setColor(0);
		g.fillRoundRect(128 - labelW >> 1, 128 - labelH >> 1, labelW - 1, labelH - 1, 4, 4);
		g.setColor(16777215);
		g.drawRoundRect(128 - labelW >> 1, 128 - labelH >> 1, labelW - 1, labelH - 1, 4, 4);
		g.drawString(current, 64, labelBaseY, Graphics.HCENTER | Graphics.TOP);
	}

	public void dispose()
	{
		// Also drops the kart ring and calls release on the track object, leaving the level itself
		// in place.
		if (images != null)
		{
			for (int l = 0; l < images.length; ++l)
			{
				images[l] = null;
			}
			images = null;
		}
		karts = null;
		if (level != null)
		{
			level.track.release();
		}
		System.gc();
	}
}
