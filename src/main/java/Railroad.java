/*
 * Runs the game as its MIDlet and holds the static state that the game's screens share. startApp
 * reads the boxal.inf config into static settings, sets the screen size, reads app properties into
 * menu flags, and then initResources picks the sound tables, loads saved settings from the
 * prefs.dat record store, fonts and images, and builds the menu. Sound goes through playSound and
 * startSound, which keep at most one Player in the static player field. Player events are moved
 * onto the display thread by playerUpdate and handled by onPlayerState, which may start a sound
 * that was deferred while an older player was closing. Config lookups only work while
 * readConfigFile runs, because config is set to null once loadConfigValues has copied what it
 * needs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class Railroad extends MIDlet implements PlayerListener {

	/**
	 * Default (AMR) sound table; each index must match the same index in the chosen MIME table,
	 * and index 0 is the MIDI menu tune in all three formats.
	 */
	private static final String[] soundFiles = { "menu.mid", "bell.amr", "chug.amr", "whistle.amr", "silent.amr", };

	/**
	 * Checked only by playSound: 0 makes every playSound call return without touching the player.
	 */
	public static byte soundEnabled = 1;
	public static Display display;

	public static GameCanvas canvas;

	/**
	 * Filled by setSoundTables from one of the three file and MIME table pairs; soundData caches
	 * each clip's bytes by the same index.
	 */
	private static String[] soundNames;
	private static String[] mimeTypes;
	private static byte[][] soundData;

	private final static String[] soundFilesWav = { "menu.mid", "bell.wav", "chug.wav", "whistle.wav", "silent.wav", };

	private final static String[] soundFilesMidi = { "menu.mid", "bell.mid", "chug.mid", "whistle.mid", "silent.mid", };

	private final static String[] mimeAmr = { "audio/midi", "audio/amr", "audio/amr", "audio/amr", "audio/amr", };

	private final static String[] mimeWav = { "audio/midi", "audio/x-wav", "audio/x-wav", "audio/x-wav", "audio/x-wav", };

	private final static String[] mimeMidi = { "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", };

	/**
	 * Resets the byte cache too, so clips are read again from the newly chosen files on their next
	 * play.
	 */
	private static void setSoundTables(int soundCount, String[] sounds, String[] mimes) {
		soundNames = sounds;
		mimeTypes = mimes;
		soundData = new byte[soundCount][];
	}

	/**
	 * The only live Player, or null; startSound replaces it and onPlayerState clears it when its
	 * CLOSED event arrives.
	 */
	static Player player;

	private static boolean playing = false;
	private static boolean looping = false;
	/**
	 * Set when startSound has closed an active player and stays set until that player's CLOSED
	 * event is handled.
	 */
	private static boolean stopPending = false;
	/**
	 * With pendingSound and pendingLoop, holds one deferred request; a newer request while a stop
	 * is pending overwrites the older one.
	 */
	private static boolean restartPending = false;
	private static int pendingSound = 0;
	private static boolean pendingLoop = false;

	private static final String[] fontFiles = { "font1.lf", "font1.lf", "font1.lf", };

	private static final int[] fontSizes = { 90, 90, 90, };

	private static final int[] fontStyles = { 0, 1, 1, };

	private static final int[] layerIndexes = { 0, 1, 1, 1, 2, };

	private static final int[] colors = { 0xff, 0xffffff, 0xff0000, 0xff, 0xffffff, 0, };

	private static final String[] imageFiles = { null, null, "font3red.act", "font3.act", null, null, };

	/**
	 * Empty slots handed to Screen.loadFonts, one per entry of fontFiles.
	 */
	private static int[][][] frameDataA = new int[3][][];
	private static int[][][] frameDataB = new int[3][][];

	/**
	 * Because player is set to null first, the state check below finds null and clears playing
	 * whenever a player was closed.
	 */
	public final static void stopSound() {
		looping = false;
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
			player.close();
			player = null;
		}
		if (null == player || Player.CLOSED == player.getState()) {
			playing = false;
		}
	}

	/**
	 * Unlike stopSound, clears playing even when no player exists, so startSound begins from a
	 * known idle state.
	 */
	private static final void stopPlayer() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
			player.close();
			player = null;
		}
		playing = false;
		looping = false;
	}

	/**
	 * Reads a clip's bytes on first use only; later plays build a new Player from the cached
	 * array.
	 */
	private static final void loadSound(final int index) {
		if (soundData[index] == null) {
			soundData[index] = Screen.readResource(soundNames[index]);
		}
	}

	/**
	 * Example: playSound(2, true) with soundEnabled 1 starts clip 2 looping; with soundEnabled 0
	 * nothing happens.
	 */
	public final static void playSound(final int index, final boolean loop) {
		if (soundEnabled == 0) {
			return;
		}
		startSound(index, loop);
	}

	private final static void startSound(final int index, final boolean loop) {
		// A sound is still active: stop it and replay once the player reports it closed
		if (playing) {
			// Only the first request during a stop closes the player; later requests skip straight
			// to being stored as the pending sound.
			if (!stopPending) {
				stopPending = true;
				stopSound();
			}
			// Still playing means a stop was already pending, so the request waits until
			// onPlayerState sees the CLOSED event.
			if (playing) {
				restartPending = true;
				pendingSound = index;
				pendingLoop = loop;
				return;
			}
		}
		stopPlayer();
		try {
			loadSound(index);
			ByteArrayInputStream st = new ByteArrayInputStream(soundData[index]);
			// A fresh Player is built each time from the cached bytes and the MIME type at the
			// same index.
			player = Manager.createPlayer(new DataInputStream(st), mimeTypes[index]);
			// Registering the MIDlet instance routes this player's events through playerUpdate.
			player.addPlayerListener(instance);
			player.realize();
			if (prefetchEnabled) {
				player.prefetch();
			}

			if (volumeEnabled) {
				try {
					VolumeControl vc;
					// A missing or failing volume control is ignored so the clip still plays.
					vc = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl");
					vc.setLevel(volumeLevel);
				} catch (Exception vce) {
				}
			}

			if (loop) {
				looping = true;
				// A loop count of -1 repeats without end; a looping clip is not closed at
				// END_OF_MEDIA by onPlayerState.
				player.setLoopCount(-1);
			} else {
				looping = false;
				player.setLoopCount(1);
			}
			player.start();
			playing = true;
		} catch (Exception t) {
			// Any failure to build or start the player leaves no player and playing false.
			stopPlayer();
		}
	}

	public final void playerUpdate(final Player player, final String eventName, final Object data) {
		Display d = Display.getDisplay(this);
		// Events come in on the player's thread; callSerially runs the handler on the display
		// thread, so the sound flags are changed there in event order.
		d.callSerially(new Runnable() {
			public final void run() {
				handlePlayerEvent(player, eventName, data);
			}
		});
	}

	/**
	 * A non-looping clip is closed at END_OF_MEDIA. The CLOSED event that follows clears the state,
	 * unless a newer player has taken its place, and starts any deferred sound.
	 */
	private static void onPlayerState(final Player mediaPlayer, final String state) {
		if (state == PlayerListener.END_OF_MEDIA && !looping) {
			mediaPlayer.close();
		} else if (state == PlayerListener.CLOSED) {
			// Only a CLOSED event for the current player clears it; a late CLOSED from an older
			// player leaves a newer one playing.
			if (mediaPlayer == player) {
				player = null;
				playing = false;
			}
			if (stopPending) {
				stopPending = false;
			}
			if (restartPending) {
				restartPending = false;

				// Runs the request saved by startSound; playing is false at this point unless a
				// newer sound has already started.
				startSound(pendingSound, pendingLoop);
			}
		}
	}

	public Railroad() {
	}

	public static Railroad instance;

	/**
	 * A non-null display means startApp already ran once, so a later call only resumes the canvas
	 * instead of rebuilding everything.
	 */
	public final void startApp() throws MIDletStateChangeException {
		if (null != display) {
			GameCanvas.resume();
			return;
		}
		instance = this;
		display = Display.getDisplay(this);
		canvas = new GameCanvas(this);

		readConfigFile();

		if (scaledLayout) {
			GameScreen.screenWidth = scaledWidth;
			GameScreen.screenHeight = scaledHeight;
			RailroadMenuScreen.screenWidth = scaledWidth;
			RailroadMenuScreen.screenHeight = scaledHeight;
			screenWidth = scaledWidth;
			screenHeight = scaledHeight;
		} else {
			GameScreen.screenWidth = canvas.getWidth();
			GameScreen.screenHeight = canvas.getHeight();
			RailroadMenuScreen.screenWidth = canvas.getWidth();
			RailroadMenuScreen.screenHeight = canvas.getHeight();
			screenWidth = canvas.getWidth();
			screenHeight = canvas.getHeight();
		}
		try {
			// A missing property makes equals throw, which the catch turns into hasMoreGames true;
			// only the one exact value makes it false.
			String demoProperty = ((MIDlet) this).getAppProperty("C2M-Demo");
			RailroadMenuScreen.hasMoreGames = !demoProperty.equals("RRT_QBA7D9");
		} catch (Exception e) {
			RailroadMenuScreen.hasMoreGames = true;
		}
		try {
			// A missing property makes indexOf throw, so the catch sets both isDemo and
			// boughtFullGame.
			String sk = ((MIDlet) instance).getAppProperty("C2M-BuySetup");
			// A setup value without "menu" sets isDemo, and one without "exit" sets
			// boughtFullGame; a value holding both words sets neither here.
			if (sk.indexOf("menu") == -1) {
				RailroadMenuScreen.isDemo = true;
			}

			if (sk.indexOf("exit") == -1) {
				RailroadMenuScreen.boughtFullGame = true;
			}
			// Tries each locale's label in turn and stops at the first one found; when none exist,
			// both flags are set.
			String cs = ((MIDlet) instance).getAppProperty("C2M-Label-en-GB");
			if (cs == null) {
				cs = ((MIDlet) instance).getAppProperty("C2M-Label-fr-FR");
				if (cs == null) {
					cs = ((MIDlet) instance).getAppProperty("C2M-Label-de-DE");
					if (cs == null) {
						cs = ((MIDlet) instance).getAppProperty("C2M-Label-it-IT");
						if (cs == null) {
							cs = ((MIDlet) instance).getAppProperty("C2M-Label-es-ES");
							if (cs == null) {
								RailroadMenuScreen.isDemo = true;
								RailroadMenuScreen.boughtFullGame = true;
							}
						}
					}
				}
			}
			// Same fallback as for the labels, over the URL properties, tried in a different
			// locale order.
			cs = ((MIDlet) instance).getAppProperty("C2M-URL-en-GB");
			if (cs == null) {
				cs = ((MIDlet) instance).getAppProperty("C2M-URL-fr-FR");
				if (cs == null) {
					cs = ((MIDlet) instance).getAppProperty("C2M-URL-de-DE");
					if (cs == null) {
						cs = ((MIDlet) instance).getAppProperty("C2M-URL-es-ES");
						if (cs == null) {
							cs = ((MIDlet) instance).getAppProperty("C2M-URL-it-IT");
							if (cs == null) {
								RailroadMenuScreen.isDemo = true;
								RailroadMenuScreen.boughtFullGame = true;
							}

						}
					}
				}
			}
		} catch (Exception sk) {
			RailroadMenuScreen.isDemo = true;
			RailroadMenuScreen.boughtFullGame = true;
		}

		// Calls limitToTutorial whenever hasMoreGames ended up true, including when the demo
		// property was missing.
		if (RailroadMenuScreen.hasMoreGames) {
			GameScreen.limitToTutorial();
		}

		// Created before initResources so randomInt is ready for anything built from here on.
		random = new Random();
		display.setCurrent(canvas);
		Screen.clearColor = 0xc6ffff;
		initResources();
	}

	/**
	 * When exitUrl has been set, the platform is asked to open it as the app is destroyed; a
	 * refusal is ignored.
	 */
	public final void destroyApp(boolean unconditional) {
		if (exitUrl != null) {
			try {
				platformRequest(exitUrl);
			} catch (Exception e) {
			}
		}
	}

	public final void pauseApp() {
		GameCanvas.pause();
	}

	/**
	 * Calls destroyApp itself first, since notifyDestroyed does not make the platform call it.
	 */
	public final void quit() {
		destroyApp(false);
		notifyDestroyed();
	}

	public static Random random;

	/**
	 * The path is taken from the root of the JAR; on any failure null is returned, and each
	 * successful load is followed by a 500 ms pause.
	 */
	public final static Image loadImage(String file) {
		try {
			Image i = Image.createImage("/" + file);
			try {
				Thread.sleep(500);
			} catch (Exception e) {
			}
			return i;
		} catch (Exception e) {
		}
		return null;
	}

	public static int screenWidth = 240;
	public static int screenHeight = 320;

	public final static int randomInt(int min, int max) {
		// Masking with 0x7fffffff keeps the value non-negative before the modulo; for min 2 and
		// max 5 the result is x % 4 + 2, so 2 to 5 inclusive.
		return ((random.nextInt()) & 0x7fffffff) % (1 + max - min) + min;
	}

	static Hashtable config;

	/**
	 * Key of the line held in cachedLine, or -1 when nothing is cached, so repeated reads of one
	 * id skip the Hashtable lookup.
	 */
	static int cachedKey = -1;
	static String cachedLine;

	/**
	 * True only when the line for id exists and its field at param is non-empty; field 0 is the id
	 * text itself, so hasConfig(id, 0) means the line exists.
	 */
	static final boolean hasConfig(int id, int param) {
		String v;
		if (config == null) {
			return false;
		}
		v = getConfigString(id, param);
		if (v != null) {
			if (v.equals("")) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns -999 for a missing config, line, field or empty field; a field that is not a number
	 * throws NumberFormatException.
	 */
	static final int getConfigInt(int id, int param) {
		String v;
		if (config == null) {
			return -999;
		}
		v = getConfigString(id, param);
		if (v != null) {
			if (v.equals("")) {
				return -999;
			}
			return (new Integer(v)).intValue();
		}
		return -999;
	}

	// Returns the comma-separated field at position param of the config line for id
	static final String getConfigString(int id, int param) {
		String v;
		if (config == null) {
			return null;
		}
		int p = -1;
		int p2;

		// Example: for the line "21,176,208", param 1 gives "176" and param 2 gives "208".
		if (cachedKey != id) {
			cachedLine = (String) config.get(new Integer(id));
			if (cachedLine == null) {
				cachedKey = -1;
				return null;
			}
			cachedKey = id;
		}

		// Moves p to the comma just before field param; when the line has too few commas, null is
		// returned.
		for (int c = 0; c < param; c++) {
			p = cachedLine.indexOf(',', p + 1);
			if (p == -1) {
				return null;
			}
		}

		p2 = cachedLine.indexOf(',', p + 1);
		if (p2 == -1) {
			// The last field runs to the end of the line; trim removes spaces and any trailing
			// carriage return.
			v = cachedLine.substring(p + 1).trim();
		} else {
			v = cachedLine.substring(p + 1, p2).trim();
		}

		return v;
	}

	static boolean flag11;
	static int value11;

	static boolean scaledLayout;
	static int scaledWidth;
	static int scaledHeight;

	static boolean flag41;

	static int value41a;
	static int value41b;
	static int value41c;
	static int value41d;
	static int value41e;
	static int value41f;
	static int value41g;

	static int soundFormat;
	static boolean volumeEnabled;
	static int volumeLevel;
	static boolean prefetchEnabled;
	static String optionWords;
	static boolean flag131;
	static boolean mode131a;
	static boolean mode131b;

	static int musicDelay;
	static boolean scrollByLine;
	static boolean flag211;
	static boolean flag212;
	static boolean flag215;

	/**
	 * Copies the needed config fields into static fields while config is still loaded; the results
	 * left in v are not kept.
	 */
	static void loadConfigValues() {
		boolean v;

		v = hasConfig(1, 0);
		v = hasConfig(2, 0);
		v = (getConfigInt(2, 1) == 1);

		v = hasConfig(3, 0);

		flag11 = hasConfig(11, 0);
		value11 = getConfigInt(11, 1);

		v = hasConfig(12, 0);
		v = hasConfig(13, 0);

		scaledLayout = hasConfig(21, 0);
		scaledWidth = getConfigInt(21, 1);
		scaledHeight = getConfigInt(21, 2);
		v = hasConfig(22, 0);
		v = hasConfig(23, 0);
		v = (getConfigInt(23, 1) == 1);

		flag41 = hasConfig(41, 0);
		value41a = getConfigInt(41, 1);
		value41b = getConfigInt(41, 2);
		value41c = getConfigInt(41, 3);
		value41d = getConfigInt(41, 4);
		value41e = getConfigInt(41, 5);
		value41f = getConfigInt(41, 6);
		value41g = getConfigInt(41, 7);

		v = hasConfig(42, 0);
		v = hasConfig(43, 0);

		v = hasConfig(60, 0);
		v = hasConfig(61, 0);
		v = (getConfigInt(61, 1) == 1);

		v = hasConfig(63, 0);
		// Chooses the sound tables in initResources: 1 selects MIDI, 2 selects WAV, and anything
		// else, including -999 when the line is missing, selects AMR.
		soundFormat = getConfigInt(63, 1);

		v = hasConfig(65, 0);
		v = (getConfigInt(65, 1) == 1);
		v = (getConfigInt(65, 2) == 1);

		v = hasConfig(68, 0);
		v = (getConfigInt(68, 1) == 1);
		v = (getConfigInt(68, 2) == 1);
		v = (getConfigInt(68, 3) == 1);
		v = (getConfigInt(68, 4) == 1);

		v = hasConfig(73, 0);
		volumeEnabled = hasConfig(74, 0);
		volumeLevel = getConfigInt(74, 1);
		v = hasConfig(76, 0);
		prefetchEnabled = hasConfig(77, 0);
		v = hasConfig(78, 0);
		v = hasConfig(79, 0);
		v = hasConfig(80, 0);
		v = hasConfig(81, 0);
		v = hasConfig(82, 0);
		v = hasConfig(83, 0);

		v = getConfigInt(101, 1) == 2;

		v = hasConfig(102, 0);
		v = hasConfig(103, 0);
		v = (getConfigInt(103, 1) == 1);

		flag131 = hasConfig(131, 0);
		mode131a = (getConfigInt(131, 1) == 1);
		mode131b = (getConfigInt(131, 1) == 2);

		v = (getConfigInt(131, 1) == 3);

		optionWords = getConfigString(200, 1);
		if (optionWords != null) {
			v = (optionWords.indexOf("STOP_SOUND_IN_PAUSEAPP") != -1);

			if (optionWords.indexOf("MUSIC_UPDATE_DELAY_4000") != -1) {
				musicDelay = 4000;
			} else {
				musicDelay = 500;
			}

			scrollByLine = (optionWords.indexOf("SCROLL_BY_1_LINE") != -1);
		}
		flag211 = hasConfig(211, 0);
		flag212 = hasConfig(212, 0);
		flag215 = hasConfig(215, 0);
		v = hasConfig(216, 0);
	}

	/**
	 * Returns false without a stream or on any read or parse error; in that case the config fields
	 * stay at their defaults.
	 */
	static boolean readConfigFile() {
		String path = "/boxal.inf";
		InputStream in;
		StringBuffer buffer;
		int c;
		String s;
		try {
			in = path.getClass().getResourceAsStream(path);
			if (in == null) {
				System.out.println("no stream");
				return false;
			}
			try {
				buffer = new StringBuffer();
				config = new Hashtable();
				// Reads byte by byte and splits lines on newline only, so text after the last
				// newline is never stored.
				while ((c = in.read()) != -1) {
					char ch = (char) c;
					if (ch == '\n') {
						s = buffer.toString();
						// The key is the text before the first comma; a line without a comma uses
						// all but its last character, so "12\r" gives key 12.
						int p = s.indexOf(',');
						if (p == -1) {
							p = s.length() - 1;
						}
						// A line whose key is not a number throws here, and the whole load returns
						// false; a repeated key replaces the earlier line.
						config.put(new Integer(Integer.parseInt(s.substring(0, p))), s);
						buffer.delete(0, buffer.length());
					} else {
						buffer.append(ch);
					}

				}
				in.close();
				// Runs before config is cleared, since every lookup returns null or -999 once
				// config is null.
				loadConfigValues();
				config = null;
				return true;
			} catch (Exception e) {
				System.out.println(e.toString());
				in.close();
				return false;
			}

		} catch (Exception e) {
			System.out.println(e.toString());
			return false;
		}
	}

	public static String exitUrl;

	private static void initResources() {
		// Uses soundFormat, so it must run after readConfigFile; every table pair has five
		// entries.
		switch (soundFormat) {
		case 1:
			setSoundTables(5, soundFilesMidi, mimeMidi);
			break;
		case 2:
			setSoundTables(5, soundFilesWav, mimeWav);
			break;
		default:
			setSoundTables(5, soundFiles, mimeAmr);
			break;
		}

		bestScore = 0;
		highScore = 0;
		loadSettings();
		Screen.clearColor = 0xffffff;
		// Loads three fonts with five layers; the tables above are passed in by position.
		Screen.loadFonts(3, fontFiles, fontSizes, fontStyles, frameDataA, frameDataB, 5, colors, layerIndexes, imageFiles);
		canvas.loadProgress = 3;
		loadSettings();
		canvas.refresh();

		resources = new Screen("railroad.rsg", "StringTable");
		// The tile image is loaded only once, even if initResources runs again.
		if (null == GameScreen.tileImage) {		
		    GameScreen.tileImage = loadImage("tilegrnd.png");
		}
		canvas.refresh();

		canvas.refresh();
		// Set after resources, fonts and tile image are loaded; the menu is created last.
		canvas.state = 0;

		menu = new RailroadMenuScreen(0);
	}

	/**
	 * Writes seven ints (28 bytes) in the order loadSettings reads them, so the two must change
	 * together.
	 */
	public static boolean saveSettings() {

		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(20);
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(Railroad.highScore);
			out.writeInt(Railroad.bestScore);
			out.writeInt(Railroad.soundSetting);
			out.writeInt(Railroad.musicSetting);
			out.writeInt(Railroad.volumeSetting);
			out.writeInt(Railroad.levelSetting);
			out.writeInt(Railroad.progressSetting);

			RecordStore rms = RecordStore.openRecordStore("prefs.dat", true);
			// Keeps a single record: the first save adds it as record 1, and later saves overwrite
			// record 1.
			if (0 == rms.getNumRecords()) {
				rms.addRecord(bytes.toByteArray(), 0, bytes.size());
			} else {
				rms.setRecord(1, bytes.toByteArray(), 0, bytes.size());
			}
			rms.closeRecordStore();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public static int highScore;
	public static int bestScore;

	public static int soundSetting;
	public static int musicSetting;
	public static int volumeSetting;

	public static int languageIndex;

	public static int levelSetting;
	public static int progressSetting;

	public static boolean settingsLoaded;

	public static int languageSet;
	public static int soundSet;

	/**
	 * Sets defaults first, so they are what remain on any failure; the app property "Sound" can
	 * then override the sound and music settings.
	 */
	public static boolean loadSettings() {
		highScore = 0;
		bestScore = 0;
		soundSetting = 1;
		musicSetting = 1;
		volumeSetting = 1;
		languageIndex = 0;
		levelSetting = 0;
		progressSetting = 0;
		settingsLoaded = false;

		String soundProperty = instance.getAppProperty("Sound");
		if (null != soundProperty) {
			// Example: a "Sound" value of "0" sets both soundSetting and musicSetting to 0.
			soundSetting = (byte) Integer.parseInt(soundProperty);
			musicSetting = soundSetting;
		}

		RecordStore rms = null;
		try {
			byte[] data;
			DataInputStream is;
			// Opening without create throws when no store exists; the catch then saves the
			// defaults, which creates the store.
			rms = RecordStore.openRecordStore("prefs.dat", false);

			if (0 == rms.getNumRecords()) {
			} else {
				// Fields are read in the order saveSettings wrote them; a shorter record throws
				// and is replaced by the defaults.
				data = rms.getRecord(1);
				is = new DataInputStream(new ByteArrayInputStream(data));
				highScore = is.readInt();
				bestScore = is.readInt();
				soundSetting = is.readInt();
				musicSetting = is.readInt();
				volumeSetting = is.readInt();
				levelSetting = is.readInt();
				progressSetting = is.readInt();
				settingsLoaded = true;
				// Pick the language from the locale tag in the JAR URL
				if (languageIndex < 1) {
					String detected = " ";
					try {
						detected = instance.getAppProperty("MIDlet-Jar-URL");
					} catch (NullPointerException Ex) {
					}

					if (detected.length() < 1) {
						languageIndex = 0;
					} else {
						// Only reached when a saved record exists; a URL such as "game_de_x.jar"
						// gives 2, and a URL with no known tag keeps 0.
						if (detected.indexOf("_en_") > 0) {
							languageIndex = 0;
						} else if (detected.indexOf("_fr_") > 0) {
							languageIndex = 1;
						} else if (detected.indexOf("_de_") > 0) {
							languageIndex = 2;
						} else if (detected.indexOf("_es_") > 0) {
						  languageIndex = 3;
						} else if (detected.indexOf("_it_") > 0) {
						  languageIndex = 4;
						}
					}
				} else {
					languageIndex = 0;
				}
				is.close();
			}
			rms.closeRecordStore();
		} catch (Exception e) {
			// rms can still be null here when the open failed, so its close is guarded separately.
			try {
				rms.closeRecordStore();
			} catch (Exception ce) {
			}
			// The result is whether the defaults could be written, not whether loading worked.
			return saveSettings();
		}
		return true;
	}

	/**
	 * Paints the play area brown and a 12-pixel footer as two 1-pixel lines above a 10-pixel band;
	 * always returns false.
	 */
	public static boolean drawBackground(final Graphics g) {
		g.setColor(0x745b27);
		g.fillRect(0, 0, screenWidth, screenHeight - 12);
		g.setColor(0x918a7c);
		g.fillRect(0, screenHeight - 12, screenWidth, 1);
		g.setColor(0x3e3f33);
		g.fillRect(0, screenHeight - 11, screenWidth, 1);
		g.setColor(0x171f10);
		g.fillRect(0, screenHeight - 10, screenWidth, 10);
		return false;
	}

	public static RailroadMenuScreen menu;

	public static GameScreen layout;

	public static int trainListLength;
	public static int industryCount;
	public static int stationListCount;

	public static int[] stationList;

	public static int selectedTrainIndex;
	public static int selectedIndustry;

	public static int selectedStation;
	public static int stationListIndex;

	public static int gridW;
	public static int targetStation;

	public static int[] balanceSheet = new int[8];

	public static int[] spriteList;

	public static int spriteCapacity;
	public static int spriteCount;

	public static Image menuBarImage;
	public static Image engineImage;
	public static Image carImage;
	public static Image smokeImage;
	public static int frameCount;

	public static Image engineImageMirror;
	public static Image smokeImageMirror;

	public static int selectedStop;

	public static boolean clickEnabled;
	public static boolean effectsOn;

	public static Train engine;

	public static boolean paused;
	public static boolean campaign;
	public static boolean loadingSave;

	public static int menuOrigin;

	public static int selectedLevel;

	public static Screen resources;

	/**
	 * Returns true when the sprite is hidden (flag 0x4000) or below the screen. Only the top or
	 * bottom half of menuBarImage is shown, chosen by flag 0x2000, by clipping to half its height.
	 */
	public static boolean drawSprite(final Graphics g, final Screen s) {
		if (0x4000 == (s.flags & 0x4000)) {
			return true;
		}

		if (s.top >= screenHeight) {
			return true;
		}

		// The clip height is half the bar image, so only one half of the image shows at a time.
		final int halfHeight = menuBarImage.getHeight() >> 1;
		g.setClip(0, 0, screenWidth, screenHeight);
		if (scaledLayout) {
			// With a scaled layout the bar is centred in scaledWidth, and s.left is not used.
			g.clipRect((scaledWidth - s.width) >> 1, s.top, s.width, halfHeight);
		} else {
			g.clipRect(s.left, s.top, s.width, halfHeight);
		}
		// Drawing the image half its height higher puts its bottom half inside the clip; otherwise
		// its top half shows.
		if (0x2000 == (s.flags & 0x2000)) {
			if (scaledLayout) {
				g.drawImage(menuBarImage, scaledWidth >> 1, s.top - halfHeight, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.drawImage(menuBarImage, s.left, s.top - halfHeight, 0);
			}
		} else {
			if (scaledLayout) {
				g.drawImage(menuBarImage, scaledWidth >> 1, s.top, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.drawImage(menuBarImage, s.left, s.top, 0);
			}
		}

		return false;
	}

	/**
	 * Called on the display thread through callSerially from playerUpdate.
	 */
	static void handlePlayerEvent(final Player player, final String eventName, final Object data) {
		onPlayerState(player, eventName);
	}
}
