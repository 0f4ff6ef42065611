/*
 * Runs the game's screen flow. startApp creates the display, one RaceCanvas and the menu once;
 * select and back then dispatch on the current ButtonMenuScreen's screenId to move between lists,
 * start races and handle results. startRace reloads track and kart data and calls the canvas's
 * loaders before showing it. When a race ends, raceFinished or championshipRaceFinished records
 * best times and positions and shows a result screen. A cup runs races 0 to 7 through screens 22
 * and 23, keeping points and placings in static arrays.
 */
package com.bradetro.j2me.button;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: one menu and one race screen for the app's life, and the flow between the
 * screens. Screen numbers are ButtonMenuScreen.screenId.
 */
public class ButtonMidlet extends MIDlet
{
	// Per kart slot: cup points, and the rank by points (0 first).
	public static int[] placings = new int[4];
	public static int[] points = new int[4];
	public static String[] trackNames =
	{
		"Mountains", "Desert", "Icy", "City", "Mountains II", "Desert II", "Icy II", "City II",
		"Alien", "Alien II"
	};

	private static final String[] mainItems =
	{
		"Continue", "Cup", "Quick Race", "Time Trial", "Best Times", "Settings", "Help", "Controls",
		"About"
	};
	private static final String[] settingsItems =
	{
		"Sounds", "Shakes", "Done"
	};
	// The character icons, by kart slot.
	private static final String[] iconNames =
	{
		"geneva", "panda", "monkey", "snake"
	};

	public RaceCanvas raceCanvas;
	// The cup race, 0..7.
	public int cupRace;
	public boolean savedVibration, savedSound;
	// Per track; 0 is not raced.
	public int[] bestTimes = new int[10];
	public int[] bestPositions = new int[10];
	public boolean showIntro = true;
	// Swallows the race screen's next hideNotify, when the game leaves it on purpose.
	public boolean ignoreHideNotify;
	public boolean shrinkImages = false;

	private Display display;
	private ButtonMenuScreen menu;

	protected void startApp()
	{
		// The null check runs setup only on the first start, so a start after a pause keeps the
		// same race canvas and menu.
		if (display == null)
		{
			display = Display.getDisplay(this);
			raceCanvas = new RaceCanvas(this, 0);
			showMenu(showIntro);
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		raceCanvas.dispose();
	}

	/**
	 * The main list, after the intro when intro is set.
	 */
	public void showMenu(boolean intro)
	{
		ignoreHideNotify = true;
		if (menu == null)
		{
			menu = new ButtonMenuScreen(this, mainItems, 0, intro);
		}
		else
		{
			menu.showList(mainItems, 0);
		}
		display.setCurrent(menu);
	}

	public void select()
	{
		// The cast needs a ButtonMenuScreen to be current; its screenId tells which list the
		// choice belongs to.
		ButtonMenuScreen screen = (ButtonMenuScreen) display.getCurrent();
		int choice = screen.selected;
		switch (screen.screenId)
		{
			case 0:
				selectMain(choice);
				break;
			case 2:
				raceCanvas.trackIndex = choice;
				menu.showScreen(3, null);
				break;
			case 3:
				raceCanvas.playerIndex = choice;
				// In a cup the track is cupRace rather than a list choice, since the cup goes
				// straight from the main list to the character grid.
				startRace(raceCanvas.gameMode == 2 ? cupRace : raceCanvas.trackIndex);
				break;
			case 5:
				// ButtonMenuScreen.onSelect has toggled the sound already.
				if (choice == 1)
				{
					RaceCanvas.vibrationEnabled = !RaceCanvas.vibrationEnabled;
				}
				if (choice == 2)
				{
					showMenu(false);
				}
				else
				{
					menu.showList(settingsItems, 5);
				}
				break;
			case 20:
				// Any choice on the result screen 20 leads to the Yes/No list, screen 21, where
				// Yes reruns the same track.
				menu.showList(new String[] {"Yes", "No"}, 21);
				break;
			case 21:
				if (choice == 0)
				{
					startRace(raceCanvas.trackIndex);
				}
				else
				{
					showMenu(false);
				}
				break;
			case 22:
				showPoints();
				break;
			case 23:
				// Race 7 is the eighth and last of the cup, so the cup ends at the main menu;
				// otherwise cupRace is raised before the next race starts.
				if (cupRace == 7)
				{
					showMenu(false);
				}
				else
				{
					startRace(++cupRace);
				}
				break;
			case 24:
			case 25:
				// Help pages 24 and 25 step to the following page, and page 26 returns to the main
				// menu.
				menu.showMenu(screen.screenId + 1);
				break;
			case 26:
				showMenu(false);
				break;
			default:
				// Screens 10 to 19 are the best-times pages, and select turns to the next one.
				if (screen.screenId >= 10 && screen.screenId < 20)
				{
					menu.nextPage();
				}
		}
	}

	private void selectMain(int choice)
	{
		switch (choice)
		{
			case 0:
				raceCanvas.resume();
				display.setCurrent(raceCanvas);
				break;
			case 1:
				raceCanvas.gameMode = 2;
				cupRace = 0;
				for (int k = 0; k < 4; k++)
				{
					points[k] = 0;
				}
				menu.showScreen(3, null);
				break;
			case 2:
			case 3:
				// Quick Race gives gameMode 0 and Time Trial gives 1; the cup uses 2.
				raceCanvas.gameMode = choice - 2;
				String[] tracks = new String[10];
				// A zero best time means the track was never raced, so the != 0 test stops it from
				// passing the target-time check.
				for (int t = 0; t < 10; t++)
				{
					// Track 0 is always open, and each next one once the one before is won at or
					// under its target time.
					tracks[t] = t == 0 || bestPositions[t - 1] == 1 && bestTimes[t - 1] != 0
							&& bestTimes[t - 1] <= TrackConfig.targetLapTimes[t - 1] ? trackNames[t]
							: "???";
				}
				menu.showList(tracks, 2);
				break;
			case 4:
				menu.slideIn(10, true);
				break;
			case 5:
				// The values met on entry are saved so that Back on screen 5 can restore them.
				savedSound = raceCanvas.soundEnabled;
				savedVibration = RaceCanvas.vibrationEnabled;
				menu.showList(settingsItems, 5);
				break;
			case 6:
				menu.showMenu(24);
				break;
			case 7:
				menu.showMenu(6);
				break;
			case 8:
				menu.showMenu(8);
				break;
		}
	}

	public void back()
	{
		int id = ((ButtonMenuScreen) display.getCurrent()).screenId;
		if (id == 0)
		{
			destroyApp(true);
			notifyDestroyed();
		}
		else if (id == 5)
		{
			// Cancel: the settings met on entry.
			raceCanvas.soundEnabled = savedSound;
			RaceCanvas.vibrationEnabled = savedVibration;
			showMenu(false);
		}
		// The character grid and the screens after a race have no Back.
		else if (id != 3 && (id < 20 || id > 23))
		{
			showMenu(false);
		}
	}

	private void startRace(int track)
	{
		byte[] trackData = Assets.loadBytes("tracks.bin", true);
		byte[] kartData = Assets.loadBytes("karts.bin", true);
		raceCanvas.started = false;
		raceCanvas.loadRace(track, trackData);
		raceCanvas.loadImages(kartData);
		raceCanvas.setupRace(kartData);
		raceCanvas.loadSounds(trackData);
		raceCanvas.resume();
		display.setCurrent(raceCanvas);
	}

	private void recordRace()
	{
		int t = raceCanvas.trackIndex;
		// Zero means no time yet, so the first race always sets it; after that only a lower time
		// replaces it.
		if (bestTimes[t] == 0 || raceCanvas.bestTime < bestTimes[t])
		{
			bestTimes[t] = raceCanvas.bestTime;
		}
		// Time trials (gameMode 1) record only the lap time, so bestPositions stays 0 for them.
		if (raceCanvas.gameMode != 1 && (bestPositions[t] == 0 || raceCanvas.place < bestPositions[t]))
		{
			bestPositions[t] = raceCanvas.place;
		}
		ignoreHideNotify = true;
	}

	public void raceFinished()
	{
		recordRace();
		// 105 is shown as 1"05.
		String lap = "Best lap " + raceCanvas.bestTime / 100 + "\""
				+ (raceCanvas.bestTime % 100 < 10 ? "0" : "") + raceCanvas.bestTime % 100;
		// A time trial lists only the lap; other modes list the place first.
		menu.showList(raceCanvas.gameMode == 1 ? new String[] {lap}
				: new String[] {"Place " + raceCanvas.place, lap}, 20);
		display.setCurrent(menu);
	}

	/**
	 * standings holds the kart slots in finishing order.
	 */
	public void championshipRaceFinished(int[] standings)
	{
		recordRace();
		String[] labels = new String[4];
		// A kart's rank is the number of karts with strictly more points, so tied karts share a
		// rank: points 9, 6, 6, 3 give placings 0, 1, 1, 3.
		for (int k = 0; k < 4; k++)
		{
			labels[k] = (k + 1) + (k == 0 ? "st" : k == 1 ? "nd" : k == 2 ? "rd" : "th");
			placings[k] = 0;
			for (int other = 0; other < 4; other++)
			{
				if (points[other] > points[k])
				{
					placings[k]++;
				}
			}
		}
		showIcons(22, labels, standings);
	}

	private void showPoints()
	{
		int[] order = new int[4];
		String[] labels = new String[4];
		int n = 0;
		// Collecting karts rank by rank puts the table in points order. Tied karts come out in
		// slot order and unused ranks such as 2 in 0, 1, 1, 3 are skipped, so all four karts still
		// appear.
		for (int rank = 0; rank < 4; rank++)
		{
			for (int k = 0; k < 4; k++)
			{
				if (placings[k] == rank)
				{
					labels[n] = points[k] + " pts";
					order[n++] = k;
				}
			}
		}
		showIcons(23, labels, order);
	}

	private void showIcons(int screenId, String[] labels, int[] slots)
	{
		Image[] icons = new Image[4];
		for (int i = 0; i < 4; i++)
		{
			icons[i] = Assets.loadImage(iconNames[slots[i]]);
		}
		display.setCurrent(new ButtonMenuScreen(this, screenId, labels, icons));
	}
}
