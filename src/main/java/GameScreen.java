/*
 * Runs one level of a tile-map railway game on a MIDP canvas. The constructor fills a packed tile
 * grid and a raw item list from a map resource or from the record-store save, derives per-item
 * stock, supply, distance and slot tables from them, and starts a timer that drives update() and
 * paint(). Each update eases the camera and advances the tutorial. While nothing is open it also
 * adds 250 to frameTimer, so every 40 updates Train.tickAll and tickEconomy run one tick; 12 ticks
 * make a year, which ends with a payday menu. Tiles keep kind, frame, overlay, track and mark bits
 * in one int, and refreshRegion must run after any edit to recompute the derived bits. findRoute
 * is an A* search over the grid with a 64-entry heap: routeCost marks and prices its path, and
 * commitRoute lays track on the marked tiles.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends Screen {
	/**
	 * Static screen size in pixels. The constructor reads it for its own bounds and its child
	 * boxes, and every camera, layout and HUD computation uses it, so it has to be set before the
	 * first GameScreen is built.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;

	/**
	 * One {x, y, width, height} rectangle per sprite in spriteImage. paint clips to width by
	 * height at the item's screen position and draws the whole sheet shifted left by x and up by
	 * y, so only that rectangle shows.
	 */
	private static final int[][] spriteRects = { { 146, 12, 10, 13 }, { 122, 0, 10, 12 }, { 53, 8, 10, 15 }, { 43, 8, 10, 16 }, { 136, 12, 10, 13 }, { 13, 7, 10, 17 }, { 132, 0, 10, 12 },
			{ 142, 0, 10, 12 }, { 95, 10, 10, 14 }, { 125, 12, 11, 13 }, { 33, 8, 10, 17 }, { 63, 10, 10, 15 }, { 73, 10, 12, 14 }, { 85, 10, 10, 14 }, { 112, 0, 10, 11 },
			{ 3, 7, 10, 17 }, { 115, 12, 10, 14 }, { 23, 8, 10, 17 }, { 105, 11, 10, 14 }, { 65, 0, 6, 9 }, { 71, 0, 6, 10 }, { 17, 0, 7, 7 }, { 10, 0, 7, 7 }, { 0, 0, 10, 6 },
			{ 24, 0, 8, 7 }, { 32, 0, 9, 8 }, { 41, 0, 12, 8 }, { 77, 0, 17, 10 }, { 53, 0, 12, 8 }, { 94, 0, 18, 10 } };

	/**
	 * Per-sprite anchor offsets in the same row order as spriteRects. paint subtracts them from
	 * the item's pixel position, so an item at pixel (100, 60) with offset {5, 10} has its
	 * top-left corner at (95, 50) before the view shift.
	 */
	private static final int[][] spriteOffsets = { { 5, 7 }, { 5, 6 }, { 5, 9 }, { 5, 10 }, { 5, 8 }, { 5, 11 }, { 5, 7 }, { 5, 6 }, { 5, 8 }, { 5, 7 }, { 5, 11 }, { 5, 10 }, { 6, 8 },
			{ 5, 9 }, { 5, 7 }, { 5, 11 }, { 5, 9 }, { 5, 12 }, { 5, 9 }, { 2, 8 }, { 2, 8 }, { 0, 6 }, { 0, 6 }, { 0, 5 }, { 0, 6 }, { 0, 7 }, { 0, 7 }, { 0, 9 }, { 0, 7 }, { 0, 9 } };

	/**
	 * Maps an item's raw kind, its low 8 bits, to the row of spriteRects and spriteOffsets used to
	 * draw it; several kinds share a row.
	 */
	private static final int[] spriteIndex = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 15, 17, 17, 17, 18, 16, 15, 16, 19, 19, 19, 19, 19, 20, 20, 20, 21, 21, 22, 22,
			23, 24, 23, 25, 25, 25, 26, 26, 26, 26, 26, 27, 27, 27, 28, 28, 28, 28, 29, 29, 29, 29, 29 };

	/**
	 * Indexed by levelIndex in parallel with levelConfig. When no save is being loaded, the
	 * constructor opens '/' plus the name as a class-path resource.
	 */
	static String[] mapFileNames = { "tutorial1.rrt", "stockton.rrt", "liverpool.rrt", "london.rrt", "terminus.rrt", "sacramento.rrt", "chicago.rrt", "riogrande.rrt", "newjersey.rrt",
			"oahu.rrt", "fanmap3.rrt" };

	/**
	 * One row per map. The columns this class reads are: 0 starting money; 3 a base added to tick
	 * / 12 for the shown date; 4 compared with trainTypes column 0 for notices; 5 the home item
	 * index; 6 and 7 the slots used for kind 14; 11 an item that must be reachable from home (-1
	 * means none); 12 a minimum for Railroad.balanceSheet[7]; 13 and 14 an item index and its required
	 * capacity; 15 a time limit in ticks / 12; 16 onward the string ids for train-station names,
	 * taken in item order.
	 */
	static int[][] levelConfig = { { 100, 300, 320, 1825, 0, 0, 2, 14, -1, -1, -1, -1, -1, -1, -1, -1, 2400, 2401, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 100, 301, 321, 1825, 0, 1, 2, 14, -1, -1, -1, 0, 300, -1, -1, 10, 502, 500, 501, 0, 0, 0, 0, 0, 0, 0 },
			{ 200, 302, 322, 1830, 0, 3, 0, 9, -1, -1, -1, 1, 500, -1, -1, 10, 510, 514, 511, 515, 512, 513, 0, 0, 0, 0 },
			{ 250, 303, 323, 1838, 0, 7, 0, 9, 1, 200, 1, -1, 1000, 7, 6, 12, 520, 521, 522, 523, 524, 525, 526, 527, 528, 0 },
			{ 150, 304, 324, 1837, 1, 1, 0, 14, 3, 150, 1, -1, 1000, 1, 7, 13, 531, 530, 532, 533, 534, 535, 0, 0, 0, 0 },
			{ 200, 305, 325, 1854, 1, 5, 11, 12, 6, 200, 1, 4, 1000, -1, -1, 16, 540, 541, 542, 543, 544, 545, 546, 547, 0, 0 },
			{ 200, 306, 326, 1855, 1, 3, 14, 6, 7, 200, 1, 4, 1000, -1, -1, 15, 550, 551, 552, 553, 554, 555, 556, 557, 0, 0 },
			{ 200, 307, 327, 1887, 1, 0, 14, 6, 7, 140, 1, 5, 1500, -1, -1, 15, 560, 561, 562, 563, 564, 565, 566, 567, 0, 0 },
			{ 200, 308, 328, 1887, 1, 0, 11, 14, 4, 200, 1, 6, 2000, -1, -1, 15, 570, 571, 572, 573, 574, 575, 576, 577, 0, 0 },
			{ 200, 309, 329, 1881, 1, 2, 8, 6, 6, 180, 1, 4, 2000, -1, -1, 19, 580, 581, 583, 582, 584, 586, 585, 587, 0, 0 },
			{ 200, 310, 330, 1889, 0, 5, 8, 6, 4, 180, 1, 0, 1500, -1, -1, 21, 590, 591, 592, 593, 594, 595, 0, 0, 0, 0 } };

	/**
	 * One row per engine type. Column 0 is compared with levelEngineGroup(), column 1 is the value used in
	 * totalExpenses, column 2 is a string id, and column 4 is compared with currentYear().
	 */
	public static final int[][] trainTypes = { { 1, 10, 601, 690, 1832, 1, 640, 20, 16, 12, 8, 4 }, { 1, 20, 602, 690, 1836, 2, 640, 30, 25, 20, 15, 10 },
			{ 1, 30, 603, 690, 1840, 3, 641, 40, 36, 32, 28, 24 }, { 1, 40, 604, 690, 1852, 4, 642, 45, 40, 35, 30, 25 }, { 1, 40, 605, 690, 1866, 3, 643, 40, 36, 33, 30, 27 },
			{ 1, 50, 606, 690, 1893, 3, 643, 45, 40, 37, 34, 31 }, { 1, 70, 607, 690, 1945, 4, 643, 70, 65, 60, 55, 50 }, { 0, 10, 608, 690, 1825, 1, 640, 20, 16, 12, 8, 4 },
			{ 0, 20, 609, 690, 1835, 2, 640, 30, 25, 20, 15, 10 }, { 0, 30, 610, 690, 1846, 3, 641, 40, 36, 32, 28, 24 }, { 0, 30, 611, 690, 1858, 3, 643, 30, 27, 25, 23, 21 },
			{ 0, 40, 612, 690, 1870, 4, 642, 45, 40, 35, 30, 25 }, { 0, 50, 613, 690, 1884, 4, 643, 40, 36, 33, 30, 27 }, { 0, 50, 614, 690, 1896, 3, 642, 50, 45, 40, 35, 30 } };

	/**
	 * Cost weight per tile kind, with index 7 used for overlay tiles and 8 for track tiles.
	 * tileCostOf multiplies it by 5 and clamps the result below at 0, so kind 3 costs 15;
	 * findRoute's search mode 2 adds it to a base step of 1.
	 */
	public final int[] costByType = { 1, 1, 2, 3, 7, -2, 1, 5, 0 };
	/**
	 * First frame number per tile kind in tileImage; pickTile adds a variant or a neighbour mask
	 * to it. drawTileOverlay reads entries 7 and 8 as the first overlay and track frames in
	 * overlayImage.
	 */
	final int[] baseTileIndex = { 22, 22, 24, 56, 40, 0, 20, 0, 16 };
	/**
	 * Chooses how pickTile varies a kind's frame. 0 picks one of 2 frames and 2 picks one of 4 by
	 * a per-position hash; 1 adds a mask of the sides whose neighbour has a different kind.
	 */
	final int[] tileKind = { 0, 0, 1, 2, 1, 1, 0, 1, 1 };

	/**
	 * Direction vectors indexed 0 up, 1 right, 2 down, 3 left, with y growing downwards. pickTile
	 * and neighborMask assign mask bits 1, 2, 4 and 8 in this same order.
	 */
	public static final int[] dirX = { 0, 1, 0, -1 };
	public static final int[] dirY = { -1, 0, 1, 0 };

	public static Image tileImage;
	static Image overlayImage;
	static Image spriteImage;
	static Image hudImage;
	static Image hudImageMirror;
	static Image cityImage;
	static Image fillImage;

	/**
	 * Map size in tiles. The constructor accepts only sizes below 256 per side and leaves both 0
	 * otherwise.
	 */
	int mapWidth;
	int mapHeight;
	/**
	 * Map size in pixels at 16 per tile, set by allocTiles. It clamps the camera and is the
	 * starting bound for findNearby's distance search.
	 */
	int pixelWidth;
	int pixelHeight;

	/**
	 * Camera position in map pixels, moved a step at a time towards a target in update. paint
	 * copies it into drawX and drawY so that one frame draws with a single offset.
	 */
	int viewX;
	int viewY;
	int drawX;
	int drawY;

	// tile cursor
	int cursorX;
	int cursorY;

	Train selectedTrain;

	/**
	 * Input and drawing state. 0 is the plain map, 1 waits for a route target, 2 shows a route
	 * price, 3 prices single tiles for track and 4 adds a stop to Railroad.engine. 5 lists the
	 * level goals, 6 and 7 show a closing text, and 8 shows a message box.
	 */
	int mode;

	// tile bits: 0-2 kind, 3-9 frame, 10-14 overlay, 15-19 track, 20-22 flag, 23 route mark
	int[][] tiles;

	/**
	 * Number of raw entries in items; insertItem raises it by one for each added item.
	 */
	int itemCount;
	/**
	 * Item count the map started with. Together with the 80 spare entries in items it bounds
	 * growth: spawnItem and placeItem compare baseItemCount + 80 with itemCount.
	 */
	int baseItemCount;
	/**
	 * Raw items. Bits 0-7 hold the kind, bits 8-19 the x pixel and bits 20-31 the y pixel, as
	 * every reader masks them; for example, kind 21 at (32, 48) is 21 | 32 << 8 | 48 << 20.
	 */
	int[] items;

	int levelIndex;
	boolean hasBridge;
	/**
	 * Player funds. Route and track prices in the same units are shown with ",000" appended, so a
	 * price of 15 reads $15,000.
	 */
	int money;

	/**
	 * Game month counter. tick % 12 is the month and tick / 12 the years since levelConfig column
	 * 3, so tick 30 is month 6 of the base year plus 2.
	 */
	int tick;

	/**
	 * Time towards the next tick. update adds 250 per running call and ticks once the total
	 * reaches 10000, which is every 40 calls; it is saved and restored with the game.
	 */
	int frameTimer;

	/**
	 * Year totals. setMode clears income and expenses on the first return from a menu after a
	 * payday, so the payday menu still sees the finished year.
	 */
	int income;
	int expenses;
	boolean payday;
	/**
	 * Running totals from different sources. bonus collects the slot takings paid in tickEconomy,
	 * spent collects addPrice calls, and penalty collects route and track purchases.
	 */
	int bonus;
	int spent;
	int penalty;

	// start tick per slot, -1 = available
	int[] bondStarts = new int[4];
	/**
	 * Per-bond charge. tickEconomy takes it every 12 ticks after the start and once more at the
	 * end of the 120-tick term.
	 */
	int[] bondRates = new int[4];

	/**
	 * Per-item arrays put the kind-21 items first, at indices 0 to trainCount - 1, and the kind
	 * 0-7 items after them. totalCount is their sum and the length of every per-item array.
	 */
	int trainCount;
	int carCount;
	int totalCount;

	/**
	 * Per-item tables, all of length totalCount. They hold the pixel position snapped to the
	 * 16-pixel grid, flags, a capacity from nearby kind 15-24 items, an age counter, 3 demand
	 * groups, 15 stock, supply and distance slots, and the raw kinds of up to 9 nearby items.
	 */
	short[] itemXs;
	short[] itemYs;
	String[] itemNames;
	byte[] itemFlags;
	byte[] itemCapacity;
	short[] itemAges;
	byte[][] itemDemand;
	byte[][] itemStock;
	byte[][] itemSupply;
	byte[][] itemDistance;
	byte[][] itemTileKinds;

	/**
	 * Slot tables, sized by allocItems for 4 per kind-21 item plus 1 per other item. Each slot
	 * ties one producing raw item (kind 0-14) to the per-item entry it lies near. slotCars holds
	 * that entry's index, slotKinds the raw kind, and slotStops its position in the entry's
	 * itemTileKinds.
	 */
	int slotCount;
	byte[] slotKinds;
	byte[] slotCars;
	byte[] slotStops;
	byte[] slotSpare;
	/**
	 * Four periods of takings per slot, newest first. takeStock adds to entry 0, and every third
	 * tick tickEconomy pays entry 0 out and shifts the rest down.
	 */
	byte[][] slotHistory;
	/**
	 * tickEconomy recomputes slotLimits every third tick from the weighted history, with a floor
	 * of 40, and resetSlot copies it into slotLoads. slotStates 0 lets tickEconomy pay the slot's
	 * takings; 2, the value new slots get, does not.
	 */
	short[] slotLimits;
	short[] slotLoads;
	byte[] slotStates;

	int[][] occupancy;

	/**
	 * What the cursor is on. On the map, 0 means nothing, 1 a kind-21 item, 2 another item and 3
	 * an owner-0 train, with the index in cursorIndexValue. In mode 3, tileCostOf sets the tile
	 * kind (7 for overlay, 8 for track) and a string id, where 294 means not buildable.
	 */
	int cursorKindValue;
	int cursorIndexValue;

	/**
	 * Last computed price, from routeCost in mode 2 or tileCostOf in mode 3. FIRE charges it only
	 * if money covers it.
	 */
	int price;
	/**
	 * Latches once the levelConfig column 11 item has been reached, so checkLevelEnd stops
	 * searching for it.
	 */
	boolean requiredReached;

	/**
	 * campaignDone is set when every goal is met; either it or finished makes checkLevelEnd return
	 * at once.
	 */
	boolean campaignDone;

	boolean finished;

	/**
	 * Soft-key labels from strings 120-124. paint shows entry cursorKindValue on the left when
	 * that value is at most 4, and entry 4 on the right.
	 */
	String[] modeLabels = new String[5];

	/**
	 * True while a menu screen owns the display. openMenu sets it and stops the timer, paint then
	 * draws nothing, and setMode or enterRouteMode clears it and restarts the timer.
	 */
	boolean transitioning;

	/**
	 * Set whenever a non-zero mode is entered through setMode or the key handlers; while it is
	 * true, update does not advance the clock. Message mode 8 is set without it, and update checks
	 * mode 8 separately.
	 */
	boolean busy;

	Font bodyFont;
	Font titleFont;
	Font smallFont;

	/**
	 * Up to 10 notices, shown one at a time from entry 0. notifyTimes gives each notice's showing
	 * time in the same units as updateNotices' delta, and notifyTimer counts time for entry 0.
	 */
	String[] notifyQueue = new String[10];
	int[] notifyTimes = new int[10];
	int notifyTimer;
	/**
	 * Set to (screenHeight + 21) / 6 after each queue shift, then reduced by 3 per updateNotices
	 * call down to 0.
	 */
	int notifyShift;
	Screen notifyBox;

	// temporary workspace for route searches
	int[][] pathState;
	/**
	 * pathState holds, per tile, the best cost from the end tile in its low 16 bits and one plus
	 * the direction back towards the end in bits 16-23, with -1 for unvisited tiles. pathLen
	 * counts the steps in pathDirs.
	 */
	int pathLen;

	/**
	 * Directions from the start tile to the end tile, written by findRoute for modes other than 1,
	 * at most 128 steps.
	 */
	byte[] pathDirs = new byte[128];
	/**
	 * Binary min-heap on the low 10 bits of each entry, 1-based with room for 64. Entry 0 stays 0
	 * as a sentinel, so pushHeap's sift-up stops at the root and popHeap on an empty heap returns
	 * a cost of 0.
	 */
	int[] pathHeap = new int[65];
	int heapSize;

	/**
	 * Set while a tutorial step message is open; updateTutorial then keeps mode at 8 and evaluates
	 * no further steps.
	 */
	private boolean inMessage;
	/**
	 * Tutorial progress: -1 outside the tutorial, 0-36 for the steps updateTutorial checks, and 37
	 * once the tutorial is finished or skipped.
	 */
	public int tutorialStep;
	/**
	 * lastStepText is the newest step shown and shownStepText the one on screen. shownStepText -1
	 * marks a free text from showText, and -4 the end-tutorial prompt.
	 */
	public int lastStepText;
	public int shownStepText;
	/**
	 * Paint counter for the message box. drawMessage increments it on every paint, and handleKey
	 * ignores message keys while it is below 2.
	 */
	public int messageState;
	public boolean warnedAlready;
	public String message;
	public Screen messageBox;
	/**
	 * String id of the current info text, kept so that saveGame can store it and readState can
	 * restore it through setInfo.
	 */
	public int messageIndex;
	public String infoText;
	public Screen infoBox;
	/**
	 * Step position and text shown before openEndConfirm, restored when the prompt is cancelled.
	 */
	public int savedPos;
	public String savedText;

	/**
	 * Indexed by tutorialStep: the menu screen ids allowed at that step besides those
	 * isMenuAllowed always accepts. isMenuAllowed reads a row only for steps 0-36.
	 */
	public static final int[][] menuAllowedTypes = { new int[0], new int[0], new int[0], new int[0], new int[0], { 28 }, new int[0], new int[0], new int[0], new int[0], new int[0],
			new int[0], new int[0], { 36 }, { 36, 31, 32, 33, 34, 35 }, { 31, 32, 33, 34, 35 }, { 31, 32, 33, 34, 35 }, { 31, 32, 33, 34, 35 }, { 31, 32, 33, 34, 35 },
			{ 31, 32, 33, 34, 35 }, { 31, 32, 33, 34, 35 }, { 31, 32, 33, 34, 35 }, { 31, 32, 33, 34, 35 }, { 31, 32, 33, 34, 35 }, { 31, 32, 33, 34, 35 }, new int[0], new int[0],
			{ 23, 25 }, { 23, 25 }, { 23, 25, 36 }, { 36, 31, 32, 33, 34, 35 }, { 31, 32, 33, 34, 35 }, { 31, 32, 33, 34, 35 }, { 29, 31, 32, 33, 34, 35 }, { 29 }, { 29 }, { 29 },
			{ 29 }, { 29 }, { 29 }, { 29 } };

	/**
	 * Search mode requested by a key in mode 2 (2 or 3), or -1 when none. The next update
	 * recomputes the price with it and resets it.
	 */
	public int pendingAction;

	/**
	 * For raw kinds 0-7, typeTileIndex is the stock slot the item produces into, and typeAuxSlot
	 * the stock slot it consumes as input (-1 for none).
	 */
	public static final byte[] typeTileIndex = { 12, 11, 3, 4, 5, 10, 13, 7 };
	public static final byte[] typeAuxSlot = { -1, -1, 2, 2, 3, 3, 3, -1 };
	/**
	 * The same pair for kinds 8-14, indexed by kind - 8 through typeBaseTile and typeAuxTile. Kind
	 * 14's -1 entries are replaced by levelConfig columns 6 and 7.
	 */
	static final byte[] typeBaseTiles = { 8, 9, 14, 6, 6, 14, -1 };
	static final byte[] typeAuxTiles = { 7, 12, 4, 3, 10, 9, -1 };
	/**
	 * Stock slots each kind-21 item consumes every tick, one per demand group in the same order:
	 * group 0 from slot 14, 1 from slot 8 and 2 from slot 6.
	 */
	final int[] incomeTypes = { 14, 8, 6 };
	/**
	 * Raw kinds that spawnItem picks from at random when it adds a new item next to a kind-21
	 * item.
	 */
	final int[] carTypes = { 15, 16, 17, 22, 23, 24 };
	/**
	 * Reverse of each direction index (up to down, right to left). findRoute stores it so that
	 * each tile points back to the tile it was reached from.
	 */
	static final int[] dirCode = { 2, 3, 0, 1 };

	private static void fillBytes(final byte[] buffer, final int start, final int count, final byte value) {
		for (int i = start, end = start + count; i < end; i++)
			buffer[i] = value;
	}

	/**
	 * Shrinks both level tables to their first row, so only levelIndex 0 is valid afterwards; the
	 * row equals row 0 of the full table.
	 */
	public static void limitToTutorial() {
		mapFileNames = new String[] { "tutorial1.rrt" };
		levelConfig = new int[][] { { 100, 300, 320, 1825, 0, 0, 2, 14, -1, -1, -1, -1, -1, -1, -1, -1, 2400, 2401, 0, 0, 0, 0, 0, 0, 0, 0 } };
	}

	/**
	 * Returns to mode 1 and, when a menu has just closed, restarts the timer through setMode.
	 */
	final void refresh() {
		setMode(1);
	}

	/**
	 * The masks follow the tile bit layout: 1016 covers bits 3-9, 31744 bits 10-14, 1015808 bits
	 * 15-19 and 7340032 bits 20-22. tiles is indexed [column][row]. readState sets bit 20 on saved
	 * tiles, and bit 23 (8388608) marks a planned route until commitRoute or clearMarks clears it.
	 */
	private static int kindOf(final int tile) {
		return tile & 7;
	}

	private static int frameOf(final int tile) {
		return (tile & 1016) >>> 3;
	}

	private static int overlayOf(final int tile) {
		return (tile & 31744) >>> 10;
	}

	private static int trackOf(final int tile) {
		return (tile & 1015808) >>> 15;
	}

	private static int countBitsOf(final int tile) {
		return (tile & 7340032) >>> 20;
	}

	final int tileBase(final int x, final int y) {
		return kindOf(this.tiles[x][y]);
	}

	private int tileOverlay(final int x, final int y) {
		return overlayOf(this.tiles[x][y]);
	}

	private int tileTrack(final int x, final int y) {
		return trackOf(this.tiles[x][y]);
	}

	final int stockAt(final int index, final int slot) {
		return this.itemStock[index][slot];
	}

	final int nearbyKindAt(final int index, final int i) {
		return this.itemTileKinds[index][i];
	}

	final String itemName(final int index) {
		return this.itemNames[index];
	}

	final void addMoney(final int amount) {
		this.money += amount;
	}

	final void addIncome(final int delta) {
		this.income += delta;
	}

	final void addExpense(final int delta) {
		this.expenses += delta;
	}

	private void addBonus(final int delta) {
		this.bonus += delta;
	}

	final void addPrice(final int delta) {
		this.spent += delta;
	}

	private void addPenalty(final int delta) {
		this.penalty += delta;
	}

	/**
	 * A negative start marks a free slot; tickEconomy, repayBond and the constructor all use -1
	 * for this.
	 */
	final boolean hasBond(final int slot) {
		if (0 > this.bondStarts[slot]) {
			return false;
		}
		return true;
	}

	final int sinceStart(final int slot) {
		// Ticks since the slot was started. Only meaningful while hasBond(slot) is true.
		return this.tick - this.bondStarts[slot];
	}

	final int bondRate(final int slot) {
		return this.bondRates[slot];
	}

	final void setBondRate(final int slot, final int rate) {
		this.bondRates[slot] = rate;
	}

	final int slotKind(final int index) {
		return this.slotKinds[index];
	}

	final int slotCar(final int index) {
		return this.slotCars[index];
	}

	final int slotStop(final int index) {
		return this.slotStops[index];
	}

	final int slotHistoryAt(final int index, final int i) {
		return this.slotHistory[index][i];
	}

	final int slotLimit(final int index) {
		return this.slotLimits[index];
	}

	final int slotLoad(final int index) {
		return this.slotLoads[index];
	}

	final int slotState(final int index) {
		return this.slotStates[index];
	}

	/**
	 * Reactivates a slot: state 0 lets tickEconomy pay its takings again, and its load is refilled
	 * to the current limit.
	 */
	final void resetSlot(final int index) {
		this.slotStates[index] = 0;
		this.slotLoads[index] = this.slotLimits[index];
	}

	/**
	 * State 2 stops tickEconomy from paying this slot's takings.
	 */
	final void markSlotBusy(final int index) {
		this.slotStates[index] = 2;
	}

	/**
	 * Tile column and row of a per-item entry. Positions are multiples of 16, so an entry at (160,
	 * 160) is in column 9, row 10.
	 */
	final int tileColumn(final int index) {
		return this.itemXs[index] / 16 - 1;
	}

	final int tileRow(final int index) {
		return this.itemYs[index] / 16;
	}

	/**
	 * Drops the camera's follow target when that train goes away, so update stops reading its
	 * position.
	 */
	final void releaseTrain(final Train train) {
		if (train == this.selectedTrain) {
			this.selectedTrain = null;
		}
	}

	/**
	 * The heap holds at most 64 entries, because pathHeap has 65 cells and cell 0 is the sentinel.
	 */
	private boolean heapFull() {
		if (64 == this.heapSize) {
			return true;
		}
		return false;
	}

	private boolean heapEmpty() {
		if (0 == this.heapSize) {
			return true;
		}
		return false;
	}

	/**
	 * Level values below 1 start the tutorial (tutorialStep 0). Other levels set tutorialStep to -1,
	 * which turns off every tutorial check. The constructor loads either a saved game
	 * (Railroad.loadingSave) or the map file for the level, and then shows the screen.
	 */
	GameScreen(final Screen parent, final int level) {
		this.pendingAction = -1;
		// Tutorial and normal levels differ only in these message fields. messageState starts at 2
		// in both, so message keys work at once.
		if (level < 1) {
			this.tutorialStep = 0;
			this.lastStepText = 0;
			this.shownStepText = 0;
			this.warnedAlready = false;
			this.messageState = 2;
		} else {
			this.tutorialStep = -1;
			this.lastStepText = -2;
			this.shownStepText = -2;
			this.warnedAlready = true;
			this.messageState = 2;
		}
		this.messageBox = null;
		this.infoBox = null;
		this.inMessage = false;
		// Published before loading; tickEconomy's year-end code reaches this screen through
		// Railroad.layout rather than through this.
		Railroad.layout = this;
		this.selectedTrain = null;
		// Keeps paint and the clock idle during loading; setMode(-1) at the end clears it and
		// starts the timer.
		this.transitioning = true;
		init(parent, 1, 0, 0, screenWidth, screenHeight, 0);
		this.busy = false;
		this.mode = 0;
		this.mapWidth = 0;
		this.mapHeight = 0;
		this.itemCount = 0;
		this.hasBridge = false;
		this.levelIndex = level;
		this.money = levelConfig[this.levelIndex][0];
		this.tick = 0;
		this.frameTimer = 0;
		this.requiredReached = false;
		this.campaignDone = false;
		this.finished = false;
		for (int i = 0; i <= 4; i++)
			this.modeLabels[i] = Railroad.resources.getString(120 + i);
		DataInputStream stream = null;
		ByteArrayInputStream byteStream = null;
		InputStream resourceStream = null;
		// loadStage and loadCount are set for the canvas while images and data load, with flush
		// called between the steps; loadStage is set back to 0 at the end of the constructor.
		Railroad.canvas.loadStage = 1;
		Railroad.canvas.loadCount = 11;
		// Images are static and loaded only while still null, so later levels reuse them. The
		// mirrored copies are built once with Sprite.TRANS_MIRROR next to their source.
		if (null == GameScreen.tileImage)
			GameScreen.tileImage = Railroad.loadImage("tilegrnd.png");
		Railroad.canvas.flush();
		if (null == GameScreen.overlayImage)
			GameScreen.overlayImage = Railroad.loadImage("tileovrl.png");
		Railroad.canvas.flush();
		if (null == Railroad.engineImage) {
			Railroad.engineImage = Railroad.loadImage("engines.png");
			Railroad.engineImageMirror = Image.createImage(Railroad.engineImage, 0, 0, Railroad.engineImage.getWidth(), Railroad.engineImage.getHeight(), Sprite.TRANS_MIRROR);
		}
		Railroad.canvas.flush();
		if (null == GameScreen.spriteImage)
			GameScreen.spriteImage = Railroad.loadImage("tilesprt.png");
		Railroad.canvas.flush();
		if (null == Railroad.carImage)
			Railroad.carImage = Railroad.loadImage("cars.png");
		Railroad.canvas.flush();
		Railroad.canvas.flush();
		if (null == GameScreen.hudImage) {
			GameScreen.hudImage = Railroad.loadImage("hud.png");
			GameScreen.hudImageMirror = Image.createImage(GameScreen.hudImage, 0, 0, GameScreen.hudImage.getWidth(), GameScreen.hudImage.getHeight(), Sprite.TRANS_MIRROR);
		}
		if (null == GameScreen.cityImage)
			GameScreen.cityImage = Railroad.loadImage("city.png");
		if (null == GameScreen.fillImage)
			GameScreen.fillImage = Railroad.loadImage("fill.png");
		Railroad.canvas.flush();
		if (null == Railroad.smokeImage) {
			Railroad.smokeImage = Railroad.loadImage("smoke.png");
			Railroad.smokeImageMirror = Image.createImage(Railroad.smokeImage, 0, 0, Railroad.smokeImage.getWidth(), Railroad.smokeImage.getHeight(), Sprite.TRANS_MIRROR);
		}
		Railroad.canvas.flush();
		try {
			if (Railroad.loadingSave) {
				// The save name depends on Railroad.campaign: "game.dat" when false, "camp.dat"
				// when true.
				final byte[] data = loadRecords((!Railroad.campaign ? "game.dat" : "camp.dat"));
				if (null != data) {
					byteStream = new ByteArrayInputStream(data);
					stream = new DataInputStream(byteStream);
				}
			} else {
				// A leading '/' makes getResourceAsStream look the name up from the class-path
				// root rather than relative to String's package.
				final String fileName = '/' + GameScreen.mapFileNames[this.levelIndex];
				resourceStream = fileName.getClass().getResourceAsStream(fileName);
				stream = new DataInputStream(resourceStream);
			}
			Railroad.canvas.flush();
			if (null != stream) {
				// The first int is read and not used (saveGame writes 17 there); width and height
				// follow it.
				if (null != resourceStream || null != byteStream) {
					stream.readInt();
					final int widthIn = stream.readInt();
					final int heightIn = stream.readInt();
					if (widthIn < 256 && heightIn < 256) {
						this.mapWidth = widthIn;
						this.mapHeight = heightIn;
						if (allocTiles()) {
							// five bits per tile: 3 kind bits, overlay flag, track flag
							final int packedLength = 5 * this.mapWidth * this.mapHeight + 7 >>> 3;
							// With + binding tighter than >>>, a 10 by 10 map needs (500 + 7) >>>
							// 3 = 63 bytes.
							final byte[] packed = new byte[packedLength];
							if (null != packed) {
								stream.readFully(packed, 0, packedLength);
								int bitPos = 0;
								int bytePos = 0;
								// Tiles are stored column by column, 5 bits each, least
								// significant bit first.
								for (int col = 0; col < this.mapWidth; col++)
									for (int row = 0; row < this.mapHeight; row++) {
										// Reads 5 bits starting at bitPos; when they cross a byte,
										// the missing high bits come from the low bits of the next
										// byte. Example: at bitPos 6 this byte gives 2 bits,
										// bitPos becomes 3, and shift 2 takes the next byte's low
										// 3 bits (mask 31 >> 2 = 7) into bits 2-4.
										int raw = (packed[bytePos] & 0xFF) >>> bitPos & 31;
										bitPos += 5;
										if (bitPos >= 8) {
											bytePos++;
											bitPos -= 8;
											if (bitPos > 0) {
												final int shift = 5 - bitPos;
												raw |= (packed[bytePos] & 31 >> shift) << shift;
											}
										}
										int tile = raw & 7;
										// Bit 3 in the file sets the overlay field to 1 and bit 4
										// sets the track field to 1. refreshRegion then replaces
										// both with real neighbour masks.
										if (0 != (raw & 8))
											tile |= 1024;
										if (0 != (raw & 16))
											tile |= 32768;
										this.tiles[col][row] = tile;
									}
								// Builds frame numbers and the real overlay and track neighbour
								// masks for the whole map from the kinds and flags just read.
								refreshRegion(0, 0, this.mapWidth, this.mapHeight);
								this.itemCount = stream.readInt();
								// A map file holds only the item count; a save also stores
								// baseItemCount, so the growth limit carries over.
								if (!Railroad.loadingSave)
									this.baseItemCount = this.itemCount;
								else
									this.baseItemCount = stream.readInt();
								// 80 spare entries are the room insertItem grows into. spawnItem
								// and placeItem stop adding new items when that room is used up.
								this.items = new int[this.itemCount + 80];
								if (null != this.items)
									for (int i = 0; i < this.itemCount; i++) {
										this.items[i] = stream.readInt();
										if (false == Railroad.loadingSave) {
											// map files use 24 pixel tiles, convert to 16
											final int itemX = (this.items[i] & 1048320) >>> 8;
											final int itemY = (this.items[i] & -1048576) >>> 20;
											// Example: x 72 and y 48 become 48 and 32. The kind
											// byte is kept, and the scaled values replace bits
											// 8-31.
											final int scaledX = itemX * 16 / 24;
											final int scaledY = itemY * 16 / 24;
											this.items[i] &= 255;
											this.items[i] |= scaledX << 8 & 1048320;
											this.items[i] |= scaledY << 20 & -1048576;
										}
									}
								else
									this.itemCount = 0;
							}
						} else {
							this.mapWidth = 0;
							this.mapHeight = 0;
						}
					}
				}
			}
			Railroad.canvas.flush();
			// A save continues with readState on the same stream. A new map derives the items,
			// frees all bond slots and runs three warm-up ticks, then resets tick to 0 so the date
			// starts at the level's base month.
			if (Railroad.loadingSave) {
				readState(stream);
				stream.close();
			} else {
				stream.close();
				buildItems();
				rebuildItems(-1);
				// Needed before tickEconomy, which charges any bond slot not equal to -1 and would
				// otherwise treat the zero-filled array as four bonds started at tick 0.
				for (int i = 0; i < 4; i++)
					this.bondStarts[i] = -1;
				// Ticks 1-3 include one phase-0 tick (tick 3) and no year end, so they fill stocks
				// without a payday. Slots start in state 2, so no takings are paid.
				for (int i = 0; i < 3; i++)
					tickEconomy();
				this.tick = 0;
			}
		} catch (final IOException ignored) {
		} catch (final Exception ignored) {
		}
		// Shared lists sized for this level: one station entry per per-item entry, and 160 sprite
		// entries that paint merges with the items by y.
		Railroad.stationList = new int[this.totalCount];
		Railroad.stationListCount = 0;
		Railroad.spriteList = new int[160];
		if (null != Railroad.spriteList)
			Railroad.spriteCapacity = 160;
		// The cursor starts on the home item from levelConfig column 5, as a kind-21 selection.
		this.cursorKindValue = 1;
		this.cursorIndexValue = levelConfig[this.levelIndex][5];
		this.cursorX = tileColumn(this.cursorIndexValue);
		this.cursorY = tileRow(this.cursorIndexValue);
		this.titleFont = Screen.getFont(16777215, 1);
		this.smallFont = Screen.getFont(16777215, 1);
		this.bodyFont = Screen.getFont(16777215, 2);
		// Notice box at 9/10 of the screen width; layoutNotice resizes and centres it for each
		// notice.
		this.notifyBox = new Screen(this, 99, 0, 0, 9 * screenWidth / 10, screenHeight, 4096, 255, 16711935, null);
		this.notifyBox.setFont(this.titleFont);
		Railroad.canvas.flush();
		Railroad.canvas.loadStage = 0;
		this.visible = true;
		Screen.show(this);
		// -1 keeps mode 0. Because transitioning is true, this starts the 250 timer, repaints and
		// runs checkLevelEnd once.
		setMode(-1);
	}

	/**
	 * Tears down the level's shared state (every train, the sprite list, Railroad.layout and the
	 * station list) so that a new GameScreen starts from nothing.
	 */
	static void endGame() {
		// remove() must unlink the head train, otherwise this loop never ends.
		while (null != Train.head)
			Train.head.remove();
		Railroad.spriteList = null;
		Railroad.spriteCapacity = 0;
		Railroad.layout = null;
		Railroad.stationList = null;
	}

	/**
	 * Does nothing while a menu is already open. Otherwise it stops the timer, so update and the
	 * clock halt, and opens the menu screen. -1 means 17, the screen that also sets
	 * Railroad.paused.
	 */
	private void openMenu(final int option) {
		if (false == this.transitioning) {
			this.transitioning = true;
			GameCanvas.stopTimer(this);
			int optionValue = option;
			if (-1 == optionValue)
				optionValue = 17;
			Railroad.paused = 17 == optionValue;
			Railroad.menu = new RailroadMenuScreen(optionValue);
		}
	}

	/**
	 * -1 keeps the current mode; any other non-zero mode also sets busy.
	 */
	final void setMode(final int newMode) {
		if (-1 != newMode) {
			if (0 != newMode)
				this.busy = true;
			this.mode = newMode;
		}
		// The first menu return after a payday clears the year totals, after the payday menu has
		// shown them.
		if (this.payday) {
			this.income = 0;
			this.expenses = 0;
			this.payday = false;
		}
		// Only after a menu: restarts the timer, repaints and rechecks the goals, since menu
		// actions may have changed them.
		if (this.transitioning) {
			GameCanvas.startTimer(this, 250);
			this.transitioning = false;
			requestRepaint();
			checkLevelEnd();
		}
	}

	/**
	 * Filters menu entries during the tutorial (tutorialStep 0-36). Menus up to 22 and the listed
	 * exceptions are always allowed. Menus 37-40 are allowed after step 7. Everything else must
	 * appear in menuAllowedTypes for the current step. Outside the tutorial every menu is allowed.
	 */
	final boolean isMenuAllowed(final int menu) {
		if (this.tutorialStep >= 0 && this.tutorialStep <= 36) {
			if (menu > 22 && menu != 41 && menu != 42 && menu != 26 && menu != 30 && menu != 24 && menu != 32 && menu != 27) {
				if (this.tutorialStep > 7 && (menu == 37 || menu == 38 || menu == 39 || menu == 40)) {
					return true;
				}
				for (int i = 0; i < GameScreen.menuAllowedTypes[this.tutorialStep].length; i++)
					if (GameScreen.menuAllowedTypes[this.tutorialStep][i] == menu)
						return true;
				return false;
			}
			return true;
		}
		return true;
	}

	// advances the tutorial steps
	final void updateTutorial() {
		// Nothing advances while a message is shown (mode 8) or outside the tutorial. Each case
		// waits for its condition and then calls showStepText, which increments tutorialStep.
		// Cases without a condition advance on the next update after the previous message closes.
		if (this.mode != 8 && this.tutorialStep >= 0) {
			if (this.inMessage) {
				this.mode = 8;
				return;
			}
			// While the payday menu (screen 37) is open during the tutorial, one extra hint is
			// shown; warnedAlready limits it to once.
			if (Railroad.menu != null && 37 == RailroadMenuScreen.currentScreen && this.payday && !this.warnedAlready) {
				this.warnedAlready = true;
				showText(Railroad.resources.getString(2100));
				return;
			}
			switch (this.tutorialStep) {
			case 0:
				showStepText(2000);
				setInfo(2300);
				break;

			case 1:
				showStepText(2001);
				break;

			case 2:
				showStepText(2002);
				break;

			case 3:
				showStepText(2003);
				break;

			case 4:
				showStepText(2004);
				break;

			case 5:
				// Step 5 waits until item 1 is connected by track to the home item.
				if (canReach(1)) {
					setInfo(2301);
					showStepText(2005);
				}
				break;

			case 6:
				showStepText(2006);
				break;

			case 7:
				showStepText(2007);
				break;

			case 8:
				// Waits until money is back to 100, then leaves any open menu through transition
				// 60.
				if (this.money >= 100) {
					showStepText(2008);
					setInfo(2302);
					if (Railroad.menu != null)
						Railroad.menu.beginTransition(60);
				}
				break;

			case 9:
				showStepText(2009);
				break;

			case 10:
				showStepText(2010);
				break;

			case 11:
				if (canReach(2) && canReach(3)) {
					showStepText(2011);
					setInfo(2303);
				}
				break;

			case 12:
				setCursorTile(0);
				showStepText(2012);
				break;

			case 13:
				if (Railroad.menu != null && 36 == RailroadMenuScreen.currentScreen) {
					// Railroad.selectedStation is the item whose menu is open. Only item 0 is accepted here,
					// and any other item gets a hint and returns to the map.
					if (Railroad.selectedStation != 0) {
						showText(Railroad.resources.getString(2200));
						Railroad.menu.beginTransition(60);
						setCursorTile(0);
						break;
					}
					showStepText(2013);
				}
				break;

			case 14:
				setCursorTile(0);
				// When menu 26 is open at this step, the player is sent to menu 36 with a hint
				// instead.
				if (Railroad.menu != null && 33 == RailroadMenuScreen.currentScreen) {
					showStepText(2014);
					setInfo(2304);
				}
				if (Railroad.menu != null && 26 == RailroadMenuScreen.currentScreen) {
					showText(Railroad.resources.getString(2297));
					Railroad.menu.beginTransition(36);
				}
				break;

			case 15:
				showStepText(2015);
				break;

			case 16: {
				final Train train = Train.getTrain(0);
				// If train 0 no longer exists, the tutorial refunds 10 and falls back to step 12
				// so the train can be rebuilt; steps 18-24 repeat the same recovery.
				if (train == null) {
					showText(Railroad.resources.getString(2202));
					this.money += 10;
					this.tutorialStep = 12;
					if (Railroad.menu != null)
						setMode(8);
					break;
				}
				// With no menu open, the tutorial opens train 0's menu 33 itself.
				if (Railroad.menu == null) {
					showText(Railroad.resources.getString(2201));
					Railroad.engine = train;
					openMenu(33);
					break;
				}
				int stop;
				// A stop at item 2 advances the step, and stops at any other non-zero item are
				// removed with a hint. stop ends equal to train.stopCount, so 0 means the train
				// had no stops, and one at item 0 is then added.
				for (stop = 0; stop < train.stopCount; stop++) {
					final byte kind = train.getStop(stop);
					if (kind == 2) {
						showStepText(2016);
						setInfo(2305);
					} else if (kind != 0) {
						showText(Railroad.resources.getString(2203));
						train.removeStop(stop);
						if (Railroad.menu != null)
							Railroad.menu.beginTransition(33);
					}
				}
				if (stop == 0) {
					showText(Railroad.resources.getString(2204));
					train.addStop(0);
					if (Railroad.menu != null)
						Railroad.menu.beginTransition(33);
				}
				break;
			}

			case 17:
				showStepText(2017);
				break;

			case 18: {
				final Train train = Train.getTrain(0);
				if (train == null) {
					showText(Railroad.resources.getString(2202));
					this.money += 10;
					this.tutorialStep = 12;
					break;
				}
				if (Railroad.menu == null) {
					showText(Railroad.resources.getString(2201));
					Railroad.engine = train;
					openMenu(33);
					break;
				}
				if (Railroad.menu != null && 33 == RailroadMenuScreen.currentScreen) {
					// Waits until a stop at item 2 has cargo type 3 in any of its first three
					// cargo positions.
					for (int i = 0; i < 8; i++)
						if (train.getStop(i) == 2 && (train.getStopCargo(i, 0) == 3 || train.getStopCargo(i, 1) == 3 || train.getStopCargo(i, 2) == 3)) {
							showStepText(2018);
							setInfo(2306);
							break;
						}
				}
				break;
			}

			case 19: {
				final Train train = Train.getTrain(0);
				if (train == null) {
					showText(Railroad.resources.getString(2202));
					this.money += 10;
					this.tutorialStep = 12;
					break;
				}
				if (Railroad.menu == null) {
					showText(Railroad.resources.getString(2201));
					Railroad.engine = train;
					openMenu(33);
					break;
				}
				// Waits for menu 34 to be editing a stop at item 0.
				if (Railroad.menu != null && 34 == RailroadMenuScreen.currentScreen && Railroad.engine.getStop(Railroad.selectedStop) == 0)
					showStepText(2019);
				break;
			}

			case 20: {
				final Train train = Train.getTrain(0);
				if (train == null) {
					showText(Railroad.resources.getString(2202));
					this.money += 10;
					this.tutorialStep = 12;
					break;
				}
				// Waits until the menu is closed and train 0 has at least two stops.
				if (Railroad.menu == null && train.stopCount >= 2) {
					showStepText(2020);
					setInfo(2307);
				}
				break;
			}

			case 21:
				showStepText(2021);
				break;

			case 22: {
				final Train train = Train.getTrain(0);
				if (train == null) {
					showText(Railroad.resources.getString(2202));
					this.money += 10;
					this.tutorialStep = 12;
					break;
				}
				// Waits until train 0's current stop index is 1.
				if (train.stopIndex == 1)
					showStepText(2022);
				break;
			}

			case 23: {
				final Train train = Train.getTrain(0);
				if (train == null) {
					showText(Railroad.resources.getString(2202));
					this.money += 10;
					this.tutorialStep = 12;
					break;
				}
				// Advances without a message when train 0 heads for stop 0 again or menu 26 is
				// open on item 0.
				if (train.stopIndex == 0 || Railroad.menu != null && 26 == RailroadMenuScreen.currentScreen && Railroad.selectedStation == 0)
					this.tutorialStep++;
				break;
			}

			case 24: {
				final Train train = Train.getTrain(0);
				if (train == null) {
					showText(Railroad.resources.getString(2202));
					this.money += 10;
					this.tutorialStep = 12;
					break;
				}
				if (train.stopIndex == 1 || Railroad.menu != null && 26 == RailroadMenuScreen.currentScreen && Railroad.selectedStation == 0) {
					setCursorTile(0);
					showStepText(2023);
				}
				break;
			}

			case 25:
				showStepText(2024);
				// Runs once, since showStepText moves the step on, so the 150 is granted only
				// once.
				this.money += 150;
				break;

			case 26:
				showStepText(2025);
				break;

			case 27: {
				// Waits until item 0's slot for raw kind 11 is active (state 0); step 28 checks
				// item 1's kind-12 slot the same way.
				for (int i = 0; i < this.slotCount; i++)
					if (slotCar(i) == 0 && slotKind(i) == 11) {
						if (0 == slotState(i)) {
							showStepText(2026);
							setInfo(2308);
						}
						break;
					}
				break;
			}

			case 28: {
				for (int i = 0; i < this.slotCount; i++)
					if (slotCar(i) == 1 && slotKind(i) == 12) {
						if (0 == slotState(i)) {
							showStepText(2027);
							setInfo(2309);
						}
						break;
					}
				break;
			}

			case 29: {
				Train train;
				for (int i = 0; (train = Train.getTrain(i)) != null; i++)
					if (train.getStop(0) == 1) {
						showStepText(2028);
						setInfo(2310);
						break;
					}
				// When no train has item 1 as its first stop and money is under 10, 10 is granted.
				if (train == null && this.money < 10) {
					showText(Railroad.resources.getString(2205));
					this.money += 10;
				}
				break;
			}

			case 30: {
				Train train;
				for (int i = 0; (train = Train.getTrain(i)) != null; i++)
					if (train.getStop(0) == 1 && train.getStop(1) == 2) {
						showStepText(2029);
						break;
					}
				break;
			}

			case 31: {
				Train train;
				for (int i = 0; (train = Train.getTrain(i)) != null; i++)
					if (train.getStop(0) == 1 && train.getStop(1) == 2 && train.getStop(2) == 3) {
						showStepText(2030);
						break;
					}
				break;
			}

			case 32:
				if (Railroad.menu == null) {
					int i;
					Train train;
					// When no train matches, i ends as the number of trains. With fewer than 2 the
					// tutorial returns to step 29; otherwise it opens train 1's menu 31 with a
					// hint.
					for (i = 0; (train = Train.getTrain(i)) != null; i++)
						if (train.getStop(0) == 1 && train.getStop(1) == 2 && train.getStop(2) == 3) {
							showStepText(2031);
							setInfo(2311);
							break;
						}
					if (train == null) {
						if (i < 2) {
							showText(Railroad.resources.getString(2206));
							this.tutorialStep = 29;
						} else {
							showText(Railroad.resources.getString(2207));
							Railroad.engine = Train.getTrain(1);
							openMenu(31);
						}
					}
				}
				break;

			case 33:
				showStepText(2032);
				break;

			case 34: {
				Train train;
				for (int i = 0; (train = Train.getTrain(i)) != null; i++)
					if (train.getStop(0) == 1 && train.stopIndex == 1) {
						showStepText(2033);
						break;
					}
				break;
			}

			case 35: {
				Train train;
				for (int i = 0; (train = Train.getTrain(i)) != null; i++)
					if (train.getStop(0) == 1 && train.stopIndex != 1) {
						this.tutorialStep++;
						break;
					}
				break;
			}

			case 36: {
				Train train;
				for (int i = 0; (train = Train.getTrain(i)) != null; i++)
					if (train.getStop(0) == 1 && train.stopIndex == 1) {
						showStepText(2034);
						setInfo(2313);
						break;
					}
				break;
			}

			case 37:
				// After the last step the tutorial closes any open menu first, and runs
				// checkLevelEnd directly once no menu is open.
				if (!this.campaignDone) {
					if (Railroad.menu != null) {
						Railroad.menu.beginTransition(60);
						break;
					}
					checkLevelEnd();
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Shows a tutorial step's text and moves tutorialStep on, so each step's text appears once;
	 * inMessage holds back further steps until the box closes.
	 */
	private void showStepText(final int textId) {
		this.inMessage = true;
		// Text ids are numbered from 2000. shownStepText and lastStepText become the step number, so the
		// player can page back through earlier steps.
		this.shownStepText = this.lastStepText = textId - 2000;
		this.message = Railroad.resources.getString(textId);
		this.messageState = 2;
		refreshMessage();
		this.tutorialStep++;
	}

	/**
	 * Shows text that is not a numbered step. shownStepText -1 makes drawMessage's header offer
	 * paging back to the steps.
	 */
	final void showText(final String text) {
		this.shownStepText = -1;
		this.message = text;
		this.messageState = 2;
		refreshMessage();
	}

	/**
	 * From a free text this jumps to the newest step; otherwise it goes one step back and stops at
	 * 0. Example: shownStepText 3 becomes 2 and shows string 2002.
	 */
	private void prevMessage() {
		if (this.shownStepText == -1)
			this.shownStepText = this.lastStepText;
		else if (this.shownStepText > 0)
			this.shownStepText--;
		this.message = Railroad.resources.getString(2000 + this.shownStepText);
		refreshMessage();
	}

	/**
	 * Moves one step forward, and at the newest step shows it again. From a free text (-1) or the
	 * prompt (-4) it only refreshes the box with the current message.
	 */
	private void nextMessage() {
		if (this.shownStepText > this.lastStepText)
			return;
		if (this.shownStepText >= 0 && this.shownStepText < this.lastStepText) {
			this.shownStepText++;
			this.message = Railroad.resources.getString(2000 + this.shownStepText);
		} else if (this.shownStepText == this.lastStepText)
			this.message = Railroad.resources.getString(2000 + this.shownStepText);
		refreshMessage();
	}

	/**
	 * Replaces the box text with the end-tutorial prompt, keeping the step and text so that
	 * cancelling can put them back.
	 */
	private void openEndConfirm() {
		this.savedPos = this.shownStepText;
		this.savedText = this.message;
		this.shownStepText = -4;
		this.message = Railroad.resources.getString(2299);
		this.messageState = 2;
		refreshMessage();
	}

	/**
	 * Creates the message box once and afterwards only replaces its text. Example for a
	 * 240-pixel-wide screen: the margin is 240 / 48 = 5, so boxX is 15 and boxW is 210.
	 */
	private void refreshMessage() {
		this.mode = 8;
		if (this.messageBox == null) {
			final int boxTop = 5 * this.titleFont.height >> 1;
			final int boxY = boxTop + screenWidth / 48 * 2;
			final int boxH = this.height - GameScreen.hudImage.getHeight() - screenWidth / 48 * 2 - boxY;
			final int boxX = screenWidth / 48 * 3;
			final int boxW = screenWidth - screenWidth / 48 * 3 * 2;
			this.messageBox = new Screen(this, 99, boxX, boxY, boxW, boxH, -1610612476, 16777215, 16711935, this.message);
			addChild(this.messageBox);
			return;
		}
		this.messageBox.setText(this.message);
	}

	private void closeMessage() {
		if (this.messageBox != null) {
			this.messageBox.dispose();
			this.messageBox = null;
		}
		this.mode = 0;
		this.inMessage = false;
	}

	/**
	 * Draws the frame and header around messageBox; messageState counts the paints.
	 */
	final void drawMessage(final Graphics graphics) {
		if (this.messageBox != null) {
			final int midX = screenWidth / 2;
			final int textY = this.messageBox.top - this.titleFont.height - screenWidth / 48;
			final int boxX = this.messageBox.left - screenWidth / 48;
			int boxY = textY - screenWidth / 48;
			final int boxW = this.messageBox.width + screenWidth / 48 * 2;
			int boxH = this.messageBox.height + this.titleFont.height + screenWidth / 48 * 2;
			// Below 1, the frame height is scaled by messageState around its centre, and 0 gives a
			// zero-height band. From 1 on, the header line, the title and the box text are drawn.
			if (this.messageState < 1) {
				final int centerY = boxY + (boxH >> 1);
				boxH = boxH * this.messageState;
				boxY = centerY - (boxH >> 1);
			}
			final int lineY = this.messageBox.top - screenWidth / 48 / 2;
			final int barLeft = boxX;
			final int barRight = boxX + boxW;
			graphics.setColor(-16777216);
			graphics.setClip(boxX, boxY, boxW, boxH);
			graphics.fillRect(boxX, boxY, boxW, boxH);
			if (this.messageState >= 1) {
				String text;
				// The header shows the position: a back mark for free text, the prompt title for
				// -4, and for steps the number shownStepText + 1 (index 4 shows #5), with back and
				// forward marks where an earlier or later step exists.
				if (this.shownStepText == -1) {
					text = '<' + "  " + Railroad.resources.getString(2402);
				} else if (this.shownStepText == -4) {
					text = Railroad.resources.getString(2403);
				} else if (this.lastStepText == 0) {
					text = Railroad.resources.getString(2404);
				} else if (this.shownStepText == 0) {
					text = Railroad.resources.getString(2404) + "  " + '>';
				} else if (this.shownStepText == this.lastStepText) {
					text = '<' + "  " + Railroad.resources.getString(2405) + " #" + (this.shownStepText + 1);
				} else {
					text = '<' + "  " + Railroad.resources.getString(2406) + " #" + (this.shownStepText + 1) + "  " + '>';
				}
				graphics.setColor(-3756487);
				graphics.drawLine(barLeft, lineY, barRight, lineY);
				this.titleFont.drawText(graphics, midX, textY, text, 65536);
				this.messageBox.paint(graphics);
			}
			this.messageState++;
		}
	}

	/**
	 * Sets the info text for drawInfo; messageIndex is what saveGame stores.
	 */
	private void setInfo(final int textId) {
		this.messageIndex = textId;
		this.infoText = Railroad.resources.getString(this.messageIndex);
	}

	/**
	 * The info box is created on first use, one title line below the top. Its text is set again on
	 * every paint, so setInfo changes show at once.
	 */
	private void drawInfo(final Graphics graphics) {
		final int infoY = 9 * this.titleFont.height >> 1;
		if (this.infoBox == null) {
			this.infoBox = new Screen(this, 99, 5, this.titleFont.height, this.width - 10, infoY - this.titleFont.height, -1610612476, 16777215, 16711935, this.infoText);
			this.infoBox.setFont(this.bodyFont);
			addChild(this.infoBox);
		}
		this.infoBox.setText(this.infoText);
		this.infoBox.paint(graphics);
	}

	/**
	 * Prices the route between Railroad.selectedStation and Railroad.targetStation with search
	 * mode 2, enters mode 2, and restarts the timer if a menu had stopped it.
	 */
	final void enterRouteMode() {
		this.busy = true;
		this.mode = 2;
		this.price = routeCost(Railroad.selectedStation, Railroad.targetStation, 2);
		if (this.transitioning) {
			GameCanvas.startTimer(this, 250);
			this.transitioning = false;
			requestRepaint();
		}
	}

	/**
	 * All three grids share the map size; the pixel size follows at 16 per tile, and the camera
	 * returns to the origin.
	 */
	private boolean allocTiles() {
		this.tiles = new int[this.mapWidth][this.mapHeight];
		this.pathState = new int[this.mapWidth][this.mapHeight];
		this.occupancy = new int[this.mapWidth][this.mapHeight];
		if (null != this.tiles && null != this.pathState && null != this.occupancy) {
			this.pixelWidth = 16 * this.mapWidth;
			this.pixelHeight = 16 * this.mapHeight;
			this.viewX = 0;
			this.viewY = 0;
			return true;
		}
		return false;
	}

	/**
	 * Scales progress to 0-256 in Railroad.gridW and paints at once with serviceRepaints, since
	 * the save runs inside one call. Example: step 3 of 12 gives 64.
	 */
	private void setProgress(final int step, final int total) {
		Railroad.gridW = 256 * step / total;
		requestRepaint();
		Railroad.canvas.serviceRepaints();
	}

	/**
	 * Writes the whole game into one byte array in the exact order the constructor and readState
	 * read it back, then stores it with writeRecords. Any exception before that returns false
	 * without writing.
	 */
	final boolean saveGame(final String name) {
		final ByteArrayOutputStream byteOut = new ByteArrayOutputStream(8192);
		final DataOutputStream dataOut = new DataOutputStream(byteOut);
		try {
			// Counts tiles that have track and a non-zero bits 20-22 field. Only their positions
			// are saved, and readState sets bit 20 on each of them.
			int tileCountOut = 0;
			if (null != dataOut) {
				dataOut.writeInt(17);
				dataOut.writeInt(this.mapWidth);
				dataOut.writeInt(this.mapHeight);
				final int packedLength = 5 * this.mapWidth * this.mapHeight + 7 >> 3;
				final byte[] packed = new byte[packedLength];
				if (null != packed) {
					int bitPos = 0;
					int bytePos = 0;
					fillBytes(packed, 0, packedLength, (byte) 0);
					for (int col = 0; col < this.mapWidth; col++)
						for (int row = 0; row < this.mapHeight; row++) {
							// Only the kind and two presence flags are kept per tile. Frames and
							// neighbour masks are rebuilt by refreshRegion on load, and the route
							// mark bit is not saved.
							final int packedTile = this.tiles[col][row];
							int raw = kindOf(packedTile);
							if (0 != overlayOf(packedTile))
								raw |= 8;
							if (0 != trackOf(packedTile)) {
								raw |= 16;
								if (countBitsOf(packedTile) > 0)
									tileCountOut++;
							}
							// Mirror of the reader: the low bits go into the current byte at
							// bitPos, and past a byte boundary the high bits raw >> (5 - bitPos)
							// start the next byte. Example: at bitPos 6, 2 bits are stored here
							// and then raw >> 2, the top 3 bits.
							packed[bytePos] |= 255 & raw << bitPos;
							bitPos += 5;
							if (bitPos >= 8) {
								bitPos -= 8;
								bytePos++;
								if (bitPos > 0)
									packed[bytePos] |= raw >> 5 - bitPos;
							}
						}
					// Progress units: one per ten listed tiles, one per train in the list, one per
					// per-item entry and per slot, plus 4 for the fixed parts.
					final int steps = tileCountOut / 10 + Railroad.trainListLength + 4 + this.totalCount + this.slotCount;
					dataOut.write(packed, 0, packedLength);
					setProgress(1, steps);
					dataOut.writeInt(this.itemCount);
					dataOut.writeInt(this.baseItemCount);
					for (int i = 0; i < this.itemCount; i++)
						dataOut.writeInt(this.items[i]);
					setProgress(2, steps);
					dataOut.writeInt(tileCountOut);
					for (int col = 0; col < this.mapWidth; col++)
						for (int row = 0; row < this.mapHeight; row++) {
							final int tile = this.tiles[col][row];
							if (0 != trackOf(tile) && countBitsOf(tile) > 0) {
								dataOut.writeByte(col & 255);
								dataOut.writeByte(row & 255);
							}
						}
					int progress = 2 + tileCountOut / 10;
					setProgress(progress, steps);
					dataOut.writeInt(this.tutorialStep);
					// The two tutorial fields are written only in the tutorial; readState reads
					// them only when the stored step is not negative.
					if (this.tutorialStep >= 0) {
						dataOut.writeInt(this.messageIndex);
						dataOut.writeInt(this.lastStepText);
					}
					dataOut.writeInt(this.levelIndex);
					dataOut.writeInt(this.money);
					dataOut.writeInt(this.tick);
					dataOut.writeInt(this.frameTimer);
					dataOut.writeBoolean(this.hasBridge);
					dataOut.writeInt(this.income);
					dataOut.writeInt(this.expenses);
					dataOut.writeInt(this.bonus);
					dataOut.writeInt(this.spent);
					dataOut.writeInt(this.penalty);
					progress++;
					setProgress(progress, steps);
					for (int i = 0; i < 4; i++) {
						dataOut.writeInt(this.bondStarts[i]);
						dataOut.writeInt(this.bondRates[i]);
					}
					dataOut.writeInt(this.trainCount);
					dataOut.writeInt(this.carCount);
					dataOut.writeInt(this.totalCount);
					for (int i = 0; i < this.totalCount; i++) {
						progress++;
						setProgress(progress, steps);
						dataOut.writeShort(this.itemXs[i]);
						dataOut.writeShort(this.itemYs[i]);
						dataOut.writeByte(this.itemFlags[i]);
						dataOut.writeByte(this.itemCapacity[i]);
						dataOut.writeShort(this.itemAges[i]);
						dataOut.write(this.itemDemand[i], 0, 3);
						dataOut.write(this.itemStock[i], 0, 15);
						dataOut.write(this.itemSupply[i], 0, 15);
						dataOut.write(this.itemDistance[i], 0, 15);
						dataOut.write(this.itemTileKinds[i], 0, 9);
						dataOut.writeUTF(this.itemNames[i]);
					}
					dataOut.writeInt(this.slotCount);
					for (int i = 0; i < this.slotCount; i++) {
						progress++;
						setProgress(progress, steps);
						dataOut.writeByte(this.slotKinds[i]);
						dataOut.writeByte(this.slotCars[i]);
						dataOut.writeByte(this.slotStops[i]);
						dataOut.writeByte(this.slotSpare[i]);
						dataOut.writeByte(this.slotStates[i]);
						dataOut.write(this.slotHistory[i], 0, 4);
						dataOut.writeShort(this.slotLimits[i]);
						dataOut.writeShort(this.slotLoads[i]);
					}
					progress++;
					setProgress(progress, steps);
					dataOut.writeInt(Railroad.trainListLength);
					for (Train train = Train.head; null != train; train = train.next) {
						progress++;
						setProgress(progress, steps);
						train.save(dataOut);
					}
					dataOut.writeBoolean(this.payday);
					dataOut.writeBoolean(this.campaignDone);
					dataOut.writeBoolean(this.finished);
				}
			}
			dataOut.close();
		} catch (final IOException ignored) {
			return false;
		} catch (final Exception ignored) {
			return false;
		}
		return writeRecords(byteOut.toByteArray(), name);
	}

	/**
	 * Reads the part of a save after the items, in saveGame's order. It returns false at the first
	 * count that does not fit the map or the allocated tables, keeping what was read so far.
	 */
	private boolean readState(final DataInputStream stream) throws IOException {
		final int count = stream.readInt();
		// Each listed tile gets bit 20; coordinates outside the map stop the load.
		if (count > this.mapWidth * this.mapHeight)
			return false;
		for (int i = 0; i < count; i++) {
			final int col = stream.readByte();
			final int row = stream.readByte();
			if (col < 0 || col >= this.mapWidth || row < 0 || row >= this.mapHeight)
				return false;
			this.tiles[col][row] |= 1048576;
		}
		this.tutorialStep = stream.readInt();
		if (this.tutorialStep >= 0) {
			setInfo(stream.readInt());
			this.lastStepText = stream.readInt();
			this.shownStepText = this.lastStepText;
		}
		this.levelIndex = stream.readInt();
		this.money = stream.readInt();
		this.tick = stream.readInt();
		this.frameTimer = stream.readInt();
		this.hasBridge = stream.readBoolean();
		this.income = stream.readInt();
		this.expenses = stream.readInt();
		this.bonus = stream.readInt();
		this.spent = stream.readInt();
		this.penalty = stream.readInt();
		for (int i = 0; i < 4; i++) {
			this.bondStarts[i] = stream.readInt();
			this.bondRates[i] = stream.readInt();
		}
		this.trainCount = stream.readInt();
		this.carCount = stream.readInt();
		this.totalCount = stream.readInt();
		// totalCount must equal trainCount + carCount and not exceed the tile count, because
		// allocItems sizes every table from these counts.
		if (this.totalCount <= this.mapWidth * this.mapHeight && this.trainCount + this.carCount == this.totalCount) {
			if (false == allocItems())
				return false;
			for (int i = 0; i < this.totalCount; i++) {
				this.itemXs[i] = stream.readShort();
				this.itemYs[i] = stream.readShort();
				this.itemFlags[i] = stream.readByte();
				this.itemCapacity[i] = stream.readByte();
				this.itemAges[i] = stream.readShort();
				stream.read(this.itemDemand[i], 0, 3);
				stream.read(this.itemStock[i], 0, 15);
				stream.read(this.itemSupply[i], 0, 15);
				stream.read(this.itemDistance[i], 0, 15);
				stream.read(this.itemTileKinds[i], 0, 9);
				this.itemNames[i] = stream.readUTF();
			}
			this.slotCount = stream.readInt();
			// Keeps slot reads within the 4 * trainCount + carCount entries that allocItems made.
			if (this.slotCount > 4 * this.trainCount + this.carCount)
				return false;
			for (int i = 0; i < this.slotCount; i++) {
				this.slotKinds[i] = stream.readByte();
				this.slotCars[i] = stream.readByte();
				this.slotStops[i] = stream.readByte();
				this.slotSpare[i] = stream.readByte();
				this.slotStates[i] = stream.readByte();
				stream.read(this.slotHistory[i], 0, 4);
				this.slotLimits[i] = stream.readShort();
				this.slotLoads[i] = stream.readShort();
			}
			// Trains follow in the list order in which saveGame wrote them.
			Train.loadAll(stream);
			this.payday = stream.readBoolean();
			this.campaignDone = stream.readBoolean();
			this.finished = stream.readBoolean();
			return true;
		}
		return false;
	}

	// recomputes frame and overlay bits of the tiles in the given area
	private void refreshRegion(int x, int y, int w, int h) {
		// The rectangle is clipped to the map first: x -1 with width 3 becomes x 0 with width 2.
		if (x < 0) {
			w += x;
			x = 0;
		}
		if (y < 0) {
			h += y;
			y = 0;
		}
		if (x + w > this.mapWidth)
			w = this.mapWidth - x;
		if (y + h > this.mapHeight)
			h = this.mapHeight - y;
		for (int col = 0; col < w; col++) {
			final int[] column = this.tiles[x + col];
			for (int row = 0; row < h; row++) {
				// & -1017 clears the frame bits (3-9) before the new frame is put in.
				int tile = column[y + row] & -1017;
				tile |= pickTile(tile & 7, x + col, y + row);
				// An overlay or track field is only a presence flag until here. A non-zero one is
				// replaced by one plus its neighbour mask, so it stays non-zero; a zero one stays
				// zero.
				if (0 != (tile & 31744)) {
					tile &= -31745;
					tile |= neighborMask(x + col, y + row, false);
				}
				// The overlay is stored before the track is computed, because neighborMask reads
				// this tile's own overlay when it builds the track.
				column[y + row] = tile;
				if (0 != (tile & 1015808)) {
					tile &= -1015809;
					tile |= neighborMask(x + col, y + row, true);
				}
				column[y + row] = tile;
			}
		}
	}

	/**
	 * A fixed hash of a tile position: an xor, then one multiply-by-16807 step modulo 2^31 - 1,
	 * split on 127773 and 2836 so that nothing overflows. Negative results are moved up by
	 * Integer.MAX_VALUE, and the same tile gets the same variant on every refresh.
	 */
	private static int nextRandom(final int seed) {
		final int hi = seed ^ 123459876;
		final int quotient = hi / 127773;
		int v = 16807 * (hi - quotient * 127773) - 2836 * quotient;
		if (v < 0) {
			v += Integer.MAX_VALUE;
		}
		return v;
	}

	/**
	 * Returns a frame already shifted into bits 3-9, since the addition happens before << 3. Kinds
	 * with tileKind 0 or 2 take a hashed variant, and kind 7 gets frame 0.
	 */
	private int pickTile(final int kind, final int col, final int row) {
		if (kind >= 7) {
			return 0;
		} else if (0 == this.tileKind[kind]) {
			return this.baseTileIndex[kind] + (nextRandom(row << 23 | col << 15) & 1) << 3;
		} else if (2 == this.tileKind[kind]) {
			return this.baseTileIndex[kind] + (nextRandom(row << 23 | col << 15) & 3) << 3;
		}
		// The mask gets bit 1, 2, 4 or 8 for each side whose neighbour has a different kind, with
		// map edges counting as the same. Example: kind 4 with different tiles above and to the
		// left gives mask 9 and frame 40 + 9 = 49.
		int bit = 1;
		int mask = 0;
		for (int i = 0; i < 4; i++) {
			final int nc = col + GameScreen.dirX[i];
			final int nr = row + GameScreen.dirY[i];
			int other;
			if (nc < 0 || nc >= this.mapWidth || nr < 0 || nr >= this.mapHeight)
				other = kind;
			else
				other = tileBase(nc, nr);
			if (other != kind)
				mask |= bit;
			bit <<= 1;
		}
		// A kind-5 tile that differs on exactly one side, where that neighbour carries an overlay,
		// uses frame base + 16 + direction instead.
		if (5 == kind)
			for (int i = 0; i < 4; i++)
				if (1 << i == mask) {
					final int nc = col + GameScreen.dirX[i];
					final int nr = row + GameScreen.dirY[i];
					if (nc >= 0 && nc < this.mapWidth && nr >= 0 && nr < this.mapHeight && 0 != tileOverlay(nc, nr)) {
						mask = i + 16;
					}
					break;
				}
		return this.baseTileIndex[kind] + mask << 3;
	}

	/**
	 * Returns the field already shifted into place, as one plus a 4-bit mask of the neighbours
	 * that have that field set. Off-map neighbours count as set, and for overlays kind-5
	 * neighbours count too, so a tile with no such neighbours still gets 1.
	 */
	private int neighborMask(final int col, final int row, final boolean track) {
		int mask = 0;
		int bit = 1;
		int clearMask;
		int shift;
		if (track) {
			clearMask = 1015808;
			shift = 15;
			// A track on an overlay tile ignores its neighbours. Overlay 11 (neighbours right and
			// left) gets track 6 (up and down), overlay 6 gets track 11, and any other overlay
			// gets no track.
			final int overlay = tileOverlay(col, row);
			if (0 != overlay) {
				if (11 == overlay) {
					return 196608;
				}
				if (6 == overlay) {
					return 360448;
				}
				return 0;
			}
		} else {
			clearMask = 31744;
			shift = 10;
		}
		for (int i = 0; i < 4; i++) {
			int open;
			final int nc = col + GameScreen.dirX[i];
			final int nr = row + GameScreen.dirY[i];
			if (nc < 0 || nc >= this.mapWidth || nr < 0 || nr >= this.mapHeight)
				open = 1;
			else {
				final int cell = this.tiles[nc][nr];
				open = (cell & clearMask) >> shift;
				if (0 == open && false == track && 5 == kindOf(cell)) {
					open = 1;
				}
			}
			if (open != 0) {
				mask |= bit;
			}
			bit <<= 1;
		}
		return mask + 1 << shift;
	}

	/**
	 * Allocates every per-item and slot table from totalCount, trainCount and carCount, zeroes the
	 * per-item bytes and fills the nearby kinds with -1. On failure all four counts drop to 0.
	 */
	private boolean allocItems() {
		this.itemXs = new short[this.totalCount];
		this.itemYs = new short[this.totalCount];
		this.itemNames = new String[this.totalCount];
		this.itemFlags = new byte[this.totalCount];
		this.itemCapacity = new byte[this.totalCount];
		this.itemAges = new short[this.totalCount];
		this.itemDemand = new byte[this.totalCount][3];
		this.itemStock = new byte[this.totalCount][15];
		this.itemSupply = new byte[this.totalCount][15];
		this.itemDistance = new byte[this.totalCount][15];
		this.itemTileKinds = new byte[this.totalCount][9];
		// Up to 4 slots per train and 1 per car. readState checks slotCount against this same
		// bound.
		final int slots = 4 * this.trainCount + this.carCount;
		this.slotKinds = new byte[slots];
		this.slotCars = new byte[slots];
		this.slotStops = new byte[slots];
		this.slotSpare = new byte[slots];
		this.slotHistory = new byte[slots][4];
		this.slotLimits = new short[slots];
		this.slotLoads = new short[slots];
		this.slotStates = new byte[slots];
		if (null != this.itemXs && null != this.itemYs && null != this.itemFlags && null != this.itemCapacity && null != this.itemAges && null != this.itemStock && null != this.itemSupply
				&& null != this.itemDistance && null != this.itemTileKinds && null != this.itemNames && null != this.slotKinds && null != this.slotCars && null != this.slotStops
				&& null != this.slotSpare && null != this.slotHistory && null != this.slotLimits && null != this.slotLoads && null != this.slotStates) {
			fillBytes(this.itemFlags, 0, this.totalCount, (byte) 0);
			for (int i = 0; i < this.totalCount; i++) {
				fillBytes(this.itemDemand[i], 0, 3, (byte) 0);
				fillBytes(this.itemStock[i], 0, 15, (byte) 0);
				fillBytes(this.itemSupply[i], 0, 15, (byte) 0);
				fillBytes(this.itemDistance[i], 0, 15, (byte) 0);
				fillBytes(this.itemTileKinds[i], 0, 9, (byte) -1);
			}
			return true;
		}
		this.slotCount = 0;
		this.totalCount = 0;
		this.trainCount = 0;
		this.carCount = 0;
		return false;
	}

	/**
	 * Counts the kind-21 and kind 0-7 items first, because allocItems sizes the tables from those
	 * counts; a second pass assigns indices and names in item order.
	 */
	private void buildItems() {
		this.trainCount = 0;
		this.carCount = 0;
		for (int i = 0; i < this.itemCount; i++) {
			final int kind = this.items[i] & 255;
			if (21 == kind)
				this.trainCount++;
			else if (kind >= 0 && kind <= 7)
				this.carCount++;
		}
		this.totalCount = this.trainCount + this.carCount;
		int trainIdx = 0;
		int carIdx = this.trainCount;
		this.slotCount = 0;
		if (false == allocItems())
			return;
		// Items of kinds 0-7 are named from string 390 + kind plus a running number that starts at
		// a random value from 11 to 31.
		int nameBase = Railroad.randomInt(11, 31);
		for (int i = 0; i < this.itemCount; i++) {
			final int kind = this.items[i] & 255;
			final int px = (this.items[i] & 1048320) >>> 8;
			final int py = (this.items[i] & -1048576) >>> 20;
			// Positions round to the nearest multiple of 16, with halves going down: px 24 gives
			// 16 and px 25 gives 32.
			final int tx = (px + 8 - 1) / 16;
			final int ty = (py + 8 - 1) / 16;
			if (kind >= 0 && kind <= 7 || kind == 21) {
				int idx;
				if (21 == kind) {
					idx = trainIdx++;
					// Kind-21 items take their names from levelConfig column 16 onward, in item
					// order.
					this.itemNames[idx] = Railroad.resources.getString(levelConfig[this.levelIndex][16 + idx]);
				} else {
					idx = carIdx++;
					// Any kind-4 item turns on hasBridge, which typeAuxTile and the building
					// choice in tickEconomy read.
					if (4 == kind)
						this.hasBridge = true;
					this.itemNames[idx] = Railroad.resources.getString(390 + kind) + " " + nameBase++;
				}
				this.itemXs[idx] = (short) (tx * 16);
				this.itemYs[idx] = (short) (ty * 16);
			}
		}
	}

	/**
	 * Stock slot produced by raw kinds 8-14; kind 14 uses the level's column 6.
	 */
	final int typeBaseTile(final int kind) {
		int tile = GameScreen.typeBaseTiles[kind - 8];
		if (14 == kind)
			tile = levelConfig[this.levelIndex][6];
		return tile;
	}

	/**
	 * Stock slot consumed by raw kinds 8-14. Kind 14 uses column 7, and slot 4 becomes 5 when
	 * hasBridge is set.
	 */
	final int typeAuxTile(final int kind) {
		int tile = GameScreen.typeAuxTiles[kind - 8];
		if (14 == kind)
			tile = levelConfig[this.levelIndex][7];
		if (4 == tile && this.hasBridge)
			tile = 5;
		return tile;
	}

	/**
	 * Slots 0 and 1 return the supply itself; other slots return only the supply beyond stock, so
	 * supply 6 with stock 4 gives 2 and with stock 7 gives 0.
	 */
	final int spareSupply(final int index, final int slot) {
		final byte supply = this.itemSupply[index][slot];
		if (0 == slot || 1 == slot) {
			return supply;
		}
		final byte stock = this.itemStock[index][slot];
		if (supply > stock)
			return supply - stock;
		return 0;
	}

	final int distanceOf(final int index, final int slot) {
		return this.itemDistance[index][slot];
	}

	/**
	 * Adds this year's value loss of the player's trains to expenses. A train loses value linearly
	 * over 120 ticks: value = (119 - age) * price / 120, and 0 at age 119 and above. today is the
	 * number of ticks elapsed this year, or a full 12 on payday.
	 */
	final int totalExpenses() {
		// Example with a value of 10 (trainTypes column 1), age 60 and month 6: before is 59 * 10
		// / 120 = 4 and after is 65 * 10 / 120 = 5, so 1 is added.
		int sum = this.expenses;
		int today = this.tick % 12;
		if (this.payday)
			today = 12;
		for (Train train = Train.head; null != train; train = train.next)
			if (0 == train.owner && train.age - today < 119) {
				final short age = train.age;
				int before;
				if (age < 119)
					before = (119 - age) * GameScreen.trainTypes[train.type][1] / 120;
				else
					before = 0;
				int after;
				final int future = age - today;
				if (future > 0)
					after = (119 - future) * GameScreen.trainTypes[train.type][1] / 120;
				else
					after = GameScreen.trainTypes[train.type][1];
				sum += after - before;
			}
		return sum;
	}

	final int stationRating(final int index) {
		final int month = this.tick % 12;
		if (month > 0) {
			// Capacity 2 or more divides by 16 instead of 20, which raises the rating by a
			// quarter.
			int a = 20;
			if (this.itemCapacity[index] >= 2) {
				a = 16;
			}
			// Example: ages 120, capacity 1 and month 6 give 1200 * 120 / (20 * 6 * 1) = 1200. A
			// zero capacity with month > 0 would divide by zero.
			return 1200 * this.itemAges[index] / (a * month * this.itemCapacity[index]);
		}
		return 0;
	}

	/**
	 * Counts the nearby raw kinds 8-13 among the item's 9 entries; kind 14 is not counted.
	 */
	final int countIndustries(final int index) {
		int count = 0;
		for (int i = 0; i < 9; i++) {
			final byte kind = this.itemTileKinds[index][i];
			if (kind >= 8 && kind <= 13)
				count++;
		}
		return count;
	}

	/**
	 * Rebuilds each item's neighbour list, supply, distances and stock slots from the raw items.
	 * newItem = -1 is the full rebuild that resets stock and all slot data. Any other value is the
	 * index of a newly inserted item: the other slots keep their state and the new slot is shifted
	 * in at its position.
	 */
	private void rebuildItems(final int newItem) {
		// A full rebuild also clears stock. An incremental one keeps stock and ages and recomputes
		// only the derived tables.
		for (int i = 0; i < this.totalCount; i++) {
			if (-1 == newItem)
				fillBytes(this.itemStock[i], 0, 15, (byte) 0);
			fillBytes(this.itemSupply[i], 0, 15, (byte) 0);
			fillBytes(this.itemDistance[i], 0, 15, (byte) 0);
			fillBytes(this.itemTileKinds[i], 0, 9, (byte) 0);
		}
		// Slots are numbered again from 0 in per-item and item order, so slot positions shift when
		// an item is inserted.
		this.slotCount = 0;
		int slot = 0;
		int selectedSlot = -1;
		int selectedIndex = 0;
		for (int i = 0; i < this.totalCount; i++) {
			final short x = this.itemXs[i];
			final short y = this.itemYs[i];
			int count = 0;
			int capacity = 0;
			int reachX;
			int reachY;
			// Kind-21 entries gather raw items within 24 pixels on each axis, others within 8.
			// Example: an entry at (160, 160) with reach 24 takes items whose coordinates both lie
			// from 136 to 184.
			if (i < this.trainCount) {
				reachX = 24;
				reachY = 24;
			} else {
				reachX = 8;
				reachY = 8;
			}
			// At most 9 nearby items are recorded, the size of itemTileKinds.
			for (int j = 0; j < this.itemCount && count < 9; j++) {
				final int kind = this.items[j] & 255;
				final int px = (this.items[j] & 1048320) >>> 8;
				final int py = (this.items[j] & -1048576) >>> 20;
				final int dx = Math.abs(x - px);
				final int dy = Math.abs(y - py);
				if (dx <= reachX && dy <= reachY) {
					// A nearby producer (kinds 0-14) adds 3 supply to its input slot (kind 9 also
					// to slot 11) and gets a slot. In a full rebuild the slot starts with limit
					// 40, an empty load, state 2 and all history entries at 1.
					if (kind >= 0 && kind <= 7) {
						if (-1 != GameScreen.typeAuxSlot[kind])
							this.itemSupply[i][GameScreen.typeAuxSlot[kind]] += 3;
						this.slotStops[slot] = (byte) count;
						if (-1 == newItem) {
							this.slotKinds[slot] = (byte) kind;
							this.slotCars[slot] = (byte) i;
							this.slotSpare[slot] = 0;
							this.slotLimits[slot] = 40;
							this.slotLoads[slot] = 0;
							this.slotStates[slot] = 2;
							for (int h = 0; h < 4; h++)
								this.slotHistory[slot][h] = 1;
						} else if (j == newItem) {
							selectedSlot = slot;
							selectedIndex = i;
						}
						slot++;
						this.itemTileKinds[i][count++] = (byte) kind;
					} else if (kind >= 8 && kind <= 13 || kind == 14) {
						final int aux = typeAuxTile(kind);
						if (-1 != aux)
							this.itemSupply[i][aux] += 3;
						if (9 == kind)
							this.itemSupply[i][11] += 3;
						this.slotStops[slot] = (byte) count;
						if (-1 == newItem) {
							this.slotKinds[slot] = (byte) kind;
							this.slotCars[slot] = (byte) i;
							this.slotSpare[slot] = 0;
							this.slotLimits[slot] = 40;
							this.slotLoads[slot] = 0;
							this.slotStates[slot] = 2;
							for (int h = 0; h < 4; h++)
								this.slotHistory[slot][h] = 1;
						} else if (j == newItem) {
							selectedSlot = slot;
							selectedIndex = i;
						}
						slot++;
						this.itemTileKinds[i][count++] = (byte) kind;
					} else if (kind == 15 || kind == 16 || kind == 17 || kind == 22 || kind == 23 || kind == 24 || kind == 21) {
						if (kind == 21)
							this.itemSupply[i][1]++;
						this.itemSupply[i][0]++;
						this.itemSupply[i][6]++;
						this.itemSupply[i][14]++;
						this.itemSupply[i][8]++;
						this.itemTileKinds[i][count++] = (byte) kind;
						capacity++;
					} else if (kind == 18 || kind == 19 || kind == 20) {
						this.itemSupply[i][0] += 2;
						this.itemSupply[i][14] += 2;
						this.itemSupply[i][8] += 2;
						this.itemSupply[i][6]++;
						this.itemSupply[i][13]++;
						this.itemTileKinds[i][count++] = (byte) kind;
						capacity += 2;
					}
				}
			}
			// Example with Railroad.volumeSetting 0: minDistance is 5, and a matching item 48
			// pixels across and 32 down gives 4 + 3 + 2 = 9.
			final int minDistance = 5 - 2 * Railroad.volumeSetting;
			for (int k = 0; k < 15; k++)
				if (0 == k || 1 == k) {
					// Slots 0 and 1 always get distance 5. The other slots get the nearest
					// matching item's tile distance, offset by the setting and clamped to
					// [minDistance, 40].
					this.itemDistance[i][k] = 5;
				} else {
					this.itemDistance[i][k] = 40;
					for (int m = 0; m < this.itemCount; m++) {
						// An item matches slot k when it produces into k: kinds 0-7 through
						// typeTileIndex, kinds 8-14 through typeBaseTile, and kind 21 for slot 2.
						int slotType = -1;
						final int kind = this.items[m] & 255;
						if (kind >= 0 && kind <= 7)
							slotType = GameScreen.typeTileIndex[kind];
						else if (kind >= 8 && kind <= 13 || kind == 14)
							slotType = typeBaseTile(kind);
						else if (kind == 21)
							slotType = 2;
						if (k == slotType) {
							final int mx = (this.items[m] & 1048320) >>> 8;
							final int my = (this.items[m] & -1048576) >>> 20;
							final int dx = Math.abs(x - mx);
							final int dy = Math.abs(y - my);
							int dist = 4 - Railroad.volumeSetting + dx / 16 + dy / 16;
							if (dist < minDistance)
								dist = minDistance;
							if (dist < this.itemDistance[i][k])
								this.itemDistance[i][k] = (byte) dist;
						}
					}
				}
			this.itemCapacity[i] = (byte) capacity;
			// Every entry that is not kind 21 supplies 1 in slot 1.
			if (i >= this.trainCount)
				this.itemSupply[i][1] = 1;
			// A full rebuild starts each kind-21 entry with stock 0 equal to its capacity and
			// stock 1 at 1, and clears every age.
			if (-1 == newItem) {
				if (i < this.trainCount) {
					this.itemStock[i][0] = (byte) capacity;
					this.itemStock[i][1] = 1;
				}
				this.itemAges[i] = 0;
			}
		}
		this.slotCount = slot;
		// Moves the slots from the new one onward down one place, working from the end backwards
		// so nothing is overwritten, then fills the new slot with fresh values. slotStops were
		// already rebuilt in their final places.
		if (-1 != selectedSlot) {
			for (int i = this.slotCount - 1; i > selectedSlot; i--) {
				this.slotKinds[i] = this.slotKinds[i - 1];
				this.slotCars[i] = this.slotCars[i - 1];
				this.slotSpare[i] = this.slotSpare[i - 1];
				this.slotLimits[i] = this.slotLimits[i - 1];
				this.slotLoads[i] = this.slotLoads[i - 1];
				this.slotStates[i] = this.slotStates[i - 1];
				for (int h = 0; h < 4; h++)
					this.slotHistory[i][h] = this.slotHistory[i - 1][h];
			}
			final int kind = this.items[newItem] & 255;
			this.slotKinds[selectedSlot] = (byte) kind;
			this.slotCars[selectedSlot] = (byte) selectedIndex;
			this.slotSpare[selectedSlot] = 0;
			this.slotLimits[selectedSlot] = 40;
			this.slotLoads[selectedSlot] = 0;
			this.slotStates[selectedSlot] = 2;
			for (int h = 0; h < 4; h++)
				this.slotHistory[selectedSlot][h] = 1;
		}
	}

	/**
	 * Removes one unit of stock and ages the entry, capped at 32767. The first slot of this entry
	 * that produces this stock slot (kinds 0-13) and still has spare units turns one spare into
	 * takings in slotHistory[0].
	 */
	final void takeStock(final int index, final int slot) {
		if (this.itemStock[index][slot] > 0)
			this.itemStock[index][slot]--;
		if (this.itemAges[index] < 32767)
			this.itemAges[index]++;
		for (int i = 0; i < this.slotCount; i++) {
			if (this.slotCars[i] == index) {
				final byte kind = this.slotKinds[i];
				int typeSlot = -1;
				if (kind >= 0 && kind <= 7) {
					typeSlot = GameScreen.typeTileIndex[kind];
				} else if (kind >= 8 && kind <= 13) {
					typeSlot = typeBaseTile(kind);
				}
				if (typeSlot == slot && this.slotSpare[i] > 0) {
					this.slotSpare[i]--;
					this.slotHistory[i][0]++;
					return;
				}
			}
		}
	}

	/**
	 * Slots 0 and 1 are never raised here, and the others stop at 9. The age grows in every case,
	 * up to Short.MAX_VALUE.
	 */
	final void addStock(final int index, final int slot) {
		if (slot != 0 && slot != 1 && this.itemStock[index][slot] < 9) {
			this.itemStock[index][slot]++;
		}
		if (this.itemAges[index] < Short.MAX_VALUE)
			this.itemAges[index]++;
	}

	/**
	 * Only kind-21 entries keep demand: stock slots 13 and 6 count for group 2, 8 for group 1 and
	 * 14 for group 0, and other slots are ignored.
	 */
	final void addDemand(final int index, final int slot) {
		if (index >= this.trainCount) {
			return;
		}
		int demandSlot = -1;
		if (13 == slot || 6 == slot) {
			demandSlot = 2;
		} else if (8 == slot) {
			demandSlot = 1;
		} else if (14 == slot) {
			demandSlot = 0;
		}
		if (demandSlot >= 0) {
			this.itemDemand[index][demandSlot]++;
		}
	}

	// keeps the item list sorted by y, then x
	private int insertItem(final int raw) {
		// An equal position goes after the existing items, and everything from pos upward moves
		// one place, so the caller must already have checked for room within the 80 spare entries.
		// The returned position is what rebuildItems takes as newItem.
		final int rawY = (raw & -1048576) >>> 20;
		final int rawX = (raw & 1048320) >>> 8;
		int pos;
		for (pos = 0; pos < this.itemCount; pos++) {
			final int itemY = (this.items[pos] & -1048576) >>> 20;
			if (itemY > rawY)
				break;
			if (itemY == rawY) {
				final int itemX = (this.items[pos] & 1048320) >>> 8;
				if (itemX > rawX)
					break;
			}
		}
		if (pos < this.itemCount) {
			for (int i = this.itemCount; i > pos; i--)
				this.items[i] = this.items[i - 1];
		}
		this.items[pos] = raw;
		this.itemCount++;
		return pos;
	}

	/**
	 * Grows the area around kind-21 entry index. With fewer than 4 cargo items (kinds 15-20,
	 * 22-24) nearby, it adds a new carTypes item on a free adjacent tile; with 4 or more, it
	 * upgrades an adjacent kind 15-17 or 22-24 item to 18-20.
	 */
	private void spawnItem(final int index) {
		int cargo = 0;
		for (int i = 0; i < 9; i++) {
			final byte kind = this.itemTileKinds[index][i];
			if (-1 == kind)
				break;
			if (kind == 15 || kind == 16 || kind == 17 || kind == 22 || kind == 23 || kind == 24 || kind == 18 || kind == 19 || kind == 20)
				cargo++;
		}
		// Only adding needs room, so a full item list still allows upgrades.
		if (cargo < 4 && this.baseItemCount + 80 == this.itemCount)
			return;
		int attempts = 0;
		// Tries a random side up to 51 times, since the check runs after each try. A spot is free
		// when no item below kind 25 lies within 15 pixels on both axes.
		do {
			final int dir = Railroad.randomInt(0, 3);
			final int nx = this.itemXs[index] + 16 * GameScreen.dirX[dir];
			final int ny = this.itemYs[index] + 16 * GameScreen.dirY[dir];
			int i;
			for (i = 0; i < this.itemCount; i++) {
				final int kind = this.items[i] & 255;
				final int px = (this.items[i] & 1048320) >>> 8;
				final int py = (this.items[i] & -1048576) >>> 20;
				final int dx = Math.abs(nx - px);
				final int dy = Math.abs(ny - py);
				if (kind < 25 && dx < 16 && dy < 16)
					break;
			}
			if (cargo < 4) {
				if (i == this.itemCount) {
					final int raw = this.carTypes[Railroad.randomInt(0, 5)];
					rebuildItems(insertItem(raw | nx << 8 | ny << 20));
					return;
				}
			} else {
				int kind;
				if (i < this.itemCount && ((kind = this.items[i] & 255) == 15 || kind == 16 || kind == 17 || kind == 22 || kind == 23 || kind == 24)) {
					this.items[i] &= -256;
					this.items[i] |= 18 + Railroad.randomInt(0, 2);
					// Rebuilding with itemCount as newItem (an index that no item has) keeps the
					// state but finds no new slot to open.
					rebuildItems(this.itemCount);
					return;
				}
			}
		} while (attempts++ < 50);
	}

	/**
	 * Adds a raw item of kind value at one of the four diagonal neighbours (16 pixels off on each
	 * axis) where no item lies within 15 pixels, trying up to 51 times.
	 */
	private void placeItem(final int index, final int value) {
		// No room is left to insert into, as in spawnItem.
		if (this.baseItemCount + 80 == this.itemCount)
			return;
		int attempts = 0;
		do {
			final int nx = this.itemXs[index] + 32 * Railroad.randomInt(0, 1) - 16;
			final int ny = this.itemYs[index] + 32 * Railroad.randomInt(0, 1) - 16;
			int i;
			for (i = 0; i < this.itemCount; i++) {
				final int px = (this.items[i] & 1048320) >>> 8;
				final int py = (this.items[i] & -1048576) >>> 20;
				final int dx = Math.abs(nx - px);
				final int dy = Math.abs(ny - py);
				if (dx < 16 && dy < 16)
					break;
			}
			if (i == this.itemCount) {
				rebuildItems(insertItem(value | nx << 8 | ny << 20));
				return;
			}
		} while (attempts++ < 50);
	}

	/**
	 * One game tick: bonds, slot takings every third tick, production, consumption by kind-21
	 * entries, and on every 12th tick the payday, growth and building placement.
	 */
	private void tickEconomy() {
		this.tick++;
		for (int i = 0; i < 4; i++)
			if (-1 != this.bondStarts[i]) {
				final int elapsed = this.tick - this.bondStarts[i];
				// At 120 ticks the last charge is taken together with the 100 repayment, and the
				// slot is freed; otherwise one charge is taken every 12 ticks. Example: a bond
				// issued at tick 5 is charged at 17, 29 and so on, and ends at 125.
				if (120 == elapsed) {
					this.money -= 100 + this.bondRates[i];
					addExpense(this.bondRates[i]);
					this.bondStarts[i] = -1;
				} else if (0 == elapsed % 12) {
					this.money -= this.bondRates[i];
					addExpense(this.bondRates[i]);
				}
			}
		final int phase = this.tick % 3;
		if (0 == phase) {
			// Example: history {2, 1, 0, 0} weighs 4 * 2 + 3 * 1 = 11, so the limit is 44, and an
			// active slot pays the 2 in entry 0 to money and bonus before the history shifts.
			for (int i = 0; i < this.slotCount; i++) {
				final byte car = this.slotCars[i];
				// The loop stops at the first slot whose car is -1 or out of range.
				if (-1 == car || this.totalCount <= car)
					break;
				int weight = 0;
				for (int k = 0; k < 4; k++)
					weight += (4 - k) * this.slotHistory[i][k];
				this.slotLimits[i] = (short) (4 * weight);
				final byte earned = this.slotHistory[i][0];
				if (this.slotLimits[i] < 40)
					this.slotLimits[i] = 40;
				if (0 == this.slotStates[i]) {
					this.money += earned;
					addBonus(earned);
				}
				for (int k = 3; k > 0; k--)
					this.slotHistory[i][k] = this.slotHistory[i][k - 1];
				this.slotHistory[i][0] = 0;
			}
		}
		for (int i = 0; i < this.slotCount; i++) {
			final byte car = this.slotCars[i];
			if (-1 == car || this.totalCount <= car)
				break;
			final byte kind = this.slotKinds[i];
			int stockSlot = -1;
			int auxSlot = 0;
			if (kind >= 0 && kind <= 7) {
				stockSlot = GameScreen.typeTileIndex[kind];
				auxSlot = GameScreen.typeAuxSlot[kind];
			} else if (kind >= 8 && kind <= 13 || kind == 14) {
				stockSlot = typeBaseTile(kind);
				auxSlot = typeAuxTile(kind);
			}
			// Each producer adds output to its entry's stock while that stock is below 9. With its
			// input in stock, one input unit is taken and 3 units are produced instead of 1; kind
			// 9 also needs stock 11 or falls back to 1, and kind 13 doubles. Kind 14 and producers
			// without input make 2, using up to 2 input units if present.
			if (-1 != stockSlot && this.itemStock[car][stockSlot] < 9) {
				int amount;
				if (14 != kind && -1 != auxSlot) {
					amount = 1;
					if (this.itemStock[car][auxSlot] > 0) {
						takeStock(car, auxSlot);
						amount = 3;
					}
					if (9 == kind) {
						if (this.itemStock[car][11] > 0) {
							takeStock(car, 11);
						} else {
							amount = 1;
						}
					}
					if (13 == kind)
						amount *= 2;
				} else {
					amount = 2;
					if (-1 != auxSlot) {
						for (int k = 0; k < 2; k++)
							if (this.itemStock[car][auxSlot] > 0)
								takeStock(car, auxSlot);
					}
				}
				// Output stops at 3 times the amount, at most 9, and each unit added gives the
				// slot one spare for takeStock. Example: kind 13 with input makes 6, and the cap
				// is 9.
				int cap = 3 * amount;
				if (cap > 9)
					cap = 9;
				while (amount > 0 && this.itemStock[car][stockSlot] < cap) {
					this.itemStock[car][stockSlot]++;
					amount--;
					this.slotSpare[i]++;
				}
			}
		}
		// Each kind-21 entry spends its capacity over three ticks: share is capacity / 3, plus 1
		// when the remainder exceeds the phase. Example with capacity 7: share is 3 at phase 0 and
		// 2 at phases 1 and 2, 7 in all.
		for (int i = 0; i < this.trainCount; i++) {
			final byte load = this.itemCapacity[i];
			int share = load / 3;
			final int rest = load - 3 * share;
			if (rest > phase)
				share++;
			for (int k = 0; k < 3; k++) {
				int taken = 0;
				final int slotIdx = this.incomeTypes[k];
				if (this.itemStock[i][slotIdx] > 0) {
					if (this.itemStock[i][slotIdx] < share)
						taken = this.itemStock[i][slotIdx];
					else
						taken = share;
					for (int n = 0; n < taken; n++)
						takeStock(i, slotIdx);
				}
				// A shortfall in slot 6 is made up from slot 13 before it counts as demand.
				if (6 == slotIdx && taken < share && this.itemStock[i][13] > 0) {
					int more;
					if (this.itemStock[i][13] < share - taken) {
						more = this.itemStock[i][13];
					} else {
						more = share - taken;
					}
					for (int n = 0; n < more; n++)
						takeStock(i, 13);
					taken += more;
				}
				// Whatever could not be taken is added to demand group k.
				if (taken < share)
					this.itemDemand[i][k] += share - taken;
			}
			// Stocks 0 and 2 refill by the share up to capacity, and stock 1 never drops below 1.
			if (this.itemStock[i][0] < load) {
				this.itemStock[i][0] += share;
				if (this.itemStock[i][0] > load)
					this.itemStock[i][0] = load;
			}
			if (this.itemStock[i][2] < load) {
				this.itemStock[i][2] += share;
				if (this.itemStock[i][2] > load)
					this.itemStock[i][2] = load;
			}
			if (this.itemStock[i][1] <= 0)
				this.itemStock[i][1] = 1;
		}
		// Year end: opens the payday menu through openMenu, which stops the timer until the menu
		// closes.
		if (0 == this.tick % 12) {
			this.payday = true;
			openMenu(37);
			for (int i = 0; i < this.trainCount; i++) {
				final byte size = this.itemCapacity[i];
				// Entries under size 9 grow when their age reaches a random limit: 4 to 16 times
				// the size below size 2, else 10 to 20 times. Example: size 3 gives a limit from
				// 30 to 60. Without growth the age is halved.
				if (size < 9) {
					int limit;
					if (size < 2)
						limit = Railroad.randomInt(4 * size, 16 * size);
					else
						limit = Railroad.randomInt(10 * size, 20 * size);
					if (limit <= this.itemAges[i]) {
						spawnItem(i);
						this.itemAges[i] = 0;
					} else {
						this.itemAges[i] >>= 1;
					}
				}
				int stopTotal = 0;
				int hasSpecial = 0;
				for (int k = 0; k < 9; k++) {
					final byte stopKind = this.itemTileKinds[i][k];
					if (-1 == stopKind)
						break;
					if (stopKind >= 8 && stopKind <= 13 || stopKind == 14) {
						stopTotal++;
						if (9 == stopKind)
							hasSpecial = 1;
					}
				}
				// Yearly demand adds twice the size when a kind-9 item is nearby, plus twice the
				// stocks that feed each group.
				if (hasSpecial != 0)
					this.itemDemand[i][0] += 2 * size;
				this.itemDemand[i][0] += 2 * (this.itemStock[i][5] + this.itemStock[i][4]);
				this.itemDemand[i][0] += 2 * (this.itemStock[i][12] + this.itemStock[i][11]);
				this.itemDemand[i][1] += 2 * this.itemStock[i][7];
				this.itemDemand[i][2] += 2 * (this.itemStock[i][3] + this.itemStock[i][10]);
				// pick the demand group with the highest demand
				int best = -1;
				int bestValue = 0;
				// Scanning from group 2 down with a strict > keeps the higher group on ties; best
				// stays -1 when every group is 0.
				for (int k = 2; k >= 0; k--) {
					if (this.itemDemand[i][k] > bestValue) {
						best = k;
						bestValue = this.itemDemand[i][k];
					}
				}
				int chance;
				// New buildings are only placed near trains with fewer than 4 of them.
				// randomInt(0, 1) < chance always holds when chance is 2 or more, and about
				// half the time when it is 1.
				if (stopTotal < 4 && (chance = (size >> 1) - (stopTotal - 1)) > 0 && Railroad.randomInt(0, 1) < chance) {
					int place = -1;
					// The building kind follows the best group. Group 2 prefers 12 or 11 by the
					// stock and distance of slots 10 and 3. Group 1, or group 2 with nothing
					// chosen and demand over 4, gives 8. Group 0, or leftover demand over 4, gives
					// 13 near a kind-9 item, else 10 or 9 by comparing slot 4 or 5 with the
					// average of slots 11 and 12.
					if (2 == best) {
						if (this.itemStock[i][10] > 0 && this.itemStock[i][10] > this.itemStock[i][3]
								|| 0 == this.itemStock[i][3] && this.itemDistance[i][10] < 16 && this.itemDistance[i][10] < this.itemDistance[i][3]) {
							place = 12;
						} else if (this.itemStock[i][3] > 0 || this.itemDistance[i][3] < 16) {
							place = 11;
						}
					}
					if ((1 == best || 2 == best && -1 == place && this.itemDemand[i][1] > 4) && (this.itemStock[i][7] > 0 || this.itemDistance[i][7] < 16)) {
						place = 8;
					}
					if (0 == best || -1 == place && this.itemDemand[i][0] > 4) {
						if (hasSpecial != 0) {
							place = 13;
						} else {
							int idx;
							if (this.hasBridge)
								idx = 5;
							else
								idx = 4;
							final byte stockA = this.itemStock[i][idx];
							final int avgStock = this.itemStock[i][12] + this.itemStock[i][11] >> 1;
							final byte distA = this.itemDistance[i][idx];
							final int avgDist = this.itemDistance[i][12] + this.itemDistance[i][11] >> 1;
							if (avgStock <= stockA && (stockA != 0 || avgDist >= distA)) {
								place = 10;
							} else {
								place = 9;
							}
						}
					}
					if (-1 != place) {
						placeItem(i, place);
					}
				}
				// Demand is counted afresh each year.
				this.itemDemand[i][0] = 0;
				this.itemDemand[i][1] = 0;
				this.itemDemand[i][2] = 0;
			}
			// Queues a notice for every engine type whose year is the current year and whose group
			// matches the level's.
			final int year = Railroad.layout.currentYear();
			for (int i = 0; i < 14; i++)
				if (engineYear(i) == year && engineGroup(i) == Railroad.layout.levelEngineGroup()) {
					final String notice = Railroad.resources.getString(2407) + "\n" + Railroad.resources.getString(GameScreen.trainTypes[i][2]);
					Railroad.layout.addNotice(notice, 3500);
				}
		}
	}

	/**
	 * Checks the goals from levelConfig in order: column 11 reachability, Railroad.balanceSheet[7]
	 * against column 12, and the itemCapacity of column 13 against column 14. Meeting all of them
	 * outside the tutorial records campaign progress and opens menu 16. The time limit is checked
	 * only when a goal is unmet.
	 */
	private void checkLevelEnd() {
		if (true == this.campaignDone || true == this.finished) {
			return;
		}
		boolean fail = false;
		int req = GameScreen.levelConfig[this.levelIndex][11];
		if (-1 != req && false == this.requiredReached) {
			if (canReach(req)) {
				this.requiredReached = true;
			} else {
				fail = true;
			}
		}
		if (false == fail) {
			req = GameScreen.levelConfig[this.levelIndex][12];
			if (-1 != req) {
				RailroadMenuScreen.computeFinances();
				if (Railroad.balanceSheet[7] < req) {
					fail = true;
				}
			}
			if (false == fail) {
				final int slot = GameScreen.levelConfig[this.levelIndex][13];
				final int amount = GameScreen.levelConfig[this.levelIndex][14];
				if (-1 != slot && -1 != amount && this.itemCapacity[slot] < amount) {
					fail = true;
				}
				if (false == fail) {
					if (this.tutorialStep >= 0 && this.tutorialStep <= 36)
						return;
					// Progress advances only when this level is the next one in the campaign, and
					// levelSetting follows the highest level reached.
					if (Railroad.campaign && this.levelIndex == Railroad.progressSetting) {
						Railroad.progressSetting = this.levelIndex + 1;
						if (Railroad.progressSetting > Railroad.levelSetting) {
							Railroad.levelSetting = Railroad.progressSetting;
						}
						Railroad.saveSettings();
					}
					this.campaignDone = true;
					openMenu(16);
					return;
				}
			}
		}
		req = GameScreen.levelConfig[this.levelIndex][15];
		// Example: a limit of 10 ends the level once tick reaches 120; -1 means no limit.
		if (-1 != req && this.tick / 12 >= req) {
			this.finished = true;
			this.busy = true;
			this.mode = 7;
		}
	}

	/**
	 * The home item counts as reached; any other item needs a track-only path (search mode 1) from
	 * home.
	 */
	final boolean canReach(final int index) {
		final int home = GameScreen.levelConfig[this.levelIndex][5];
		if (index == home) {
			return true;
		}
		if (0 == findRoute(tileColumn(home), tileRow(home), tileColumn(index), tileRow(index), 1)) {
			return false;
		}
		return true;
	}

	// nearby stations that are not yet connected by track
	final int findNearby(final int index, final int[] results) {
		final boolean homeReachable = canReach(index);
		int minDistance = this.pixelWidth + this.pixelHeight;
		for (int i = 0; i < this.trainCount; i++) {
			if (index == i)
				continue;
			final int dist = Math.abs(this.itemXs[index] - this.itemXs[i]) + Math.abs(this.itemYs[index] - this.itemYs[i]);
			if (dist < minDistance)
				minDistance = dist;
		}
		// The search radius is 7/4 of the distance to the nearest other kind-21 entry and at least
		// 112 pixels: a nearest distance of 80 gives 140.
		int maxDistance = 7 * minDistance >> 2;
		if (maxDistance < 112) {
			maxDistance = 112;
		}
		int count = 0;
		for (int i = 0; i < this.trainCount; i++) {
			if (index != i) {
				final int dist = Math.abs(this.itemXs[index] - this.itemXs[i]) + Math.abs(this.itemYs[index] - this.itemYs[i]);
				// An entry qualifies when it is in range, has no track connection to index yet,
				// and either index or the entry itself is connected to home.
				if (dist <= maxDistance && 0 == findRoute(tileColumn(index), tileRow(index), tileColumn(i), tileRow(i), 1) && (homeReachable || canReach(i))) {
					results[count] = i;
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Lists every other entry that canReach finds connected to the home item; results needs room
	 * for up to totalCount - 1 entries.
	 */
	final int findReachable(final int index, final int[] results) {
		int count = 0;
		for (int i = 0; i < this.totalCount; i++) {
			if (i != index && canReach(i)) {
				results[count] = i;
				count++;
			}
		}
		return count;
	}

	/**
	 * Prices one tile and, as a side effect, sets cursorKindValue and cursorIndexValue to its kind
	 * and a string id. Tiles with track, overlays other than 6 and 11, and kind 5 get id 294 and
	 * price 0. Others cost 5 times costByType, so kind 3 costs 15 and an overlay 6 or 11 costs 25.
	 */
	private int tileCostOf(final int tile) {
		if (0 != trackOf(tile)) {
			this.cursorKindValue = 8;
			this.cursorIndexValue = 294;
		} else {
			final int overlay = overlayOf(tile);
			if (0 != overlay) {
				if (6 != overlay && 11 != overlay) {
					this.cursorKindValue = 7;
					this.cursorIndexValue = 294;
				} else {
					this.cursorKindValue = 7;
					this.cursorIndexValue = 292;
				}
			} else {
				this.cursorKindValue = kindOf(tile);
				if (7 == this.cursorKindValue) {
					this.cursorIndexValue = 292;
				} else if (4 == this.cursorKindValue) {
					this.cursorIndexValue = 293;
				} else if (3 == this.cursorKindValue) {
					this.cursorIndexValue = 291;
				} else if (5 == this.cursorKindValue) {
					this.cursorIndexValue = 294;
				} else {
					this.cursorIndexValue = 290;
				}
			}
		}
		if (294 == this.cursorIndexValue) {
			this.price = 0;
		} else {
			this.price = 5 * this.costByType[this.cursorKindValue];
			if (this.price < 0) {
				this.price = 0;
			}
		}
		return this.price;
	}

	/**
	 * In mode 3 the cursor shows the tile's price. In mode 0, owner-0 trains whose first two path
	 * tiles include the cursor come first, numbered among owner-0 trains only. After that, the
	 * first per-item entry near the tile centre wins: within 32 pixels for kind-21 entries and 16
	 * for others.
	 */
	private void updateSelection() {
		if (3 == this.mode) {
			tileCostOf(this.tiles[this.cursorX][this.cursorY]);
			return;
		}
		if (0 == this.mode) {
			int index = 0;
			for (Train train = Train.head; null != train; train = train.next)
				if (0 == train.owner) {
					for (int k = 0; k < 2; k++)
						if (this.cursorX == train.getPathX(k) && this.cursorY == train.getPathY(k)) {
							this.cursorKindValue = 3;
							this.cursorIndexValue = index;
							return;
						}
					index++;
				}
		}
		final int centerX = this.cursorX * 16 + 8;
		final int centerY = this.cursorY * 16 + 8;
		for (int i = 0; i < this.totalCount; i++) {
			final int dx = Math.abs(this.itemXs[i] - centerX);
			final int dy = Math.abs(this.itemYs[i] - centerY);
			if (i < this.trainCount) {
				if (dx <= 32 && dy <= 32) {
					this.cursorKindValue = 1;
					this.cursorIndexValue = i;
					return;
				}
			} else if (dx <= 16 && dy <= 16) {
				this.cursorKindValue = 2;
				this.cursorIndexValue = i;
				return;
			}
		}
		this.cursorKindValue = 0;
		this.cursorIndexValue = 0;
	}

	/**
	 * Each call runs the tutorial check, a deferred price update, camera easing and, when the
	 * clock runs, the game step; every call repaints.
	 */
	public final void update(final int keyTicks, final int repeatCount) {
		updateTutorial();
		if (this.pendingAction != -1) {
			this.price = routeCost(Railroad.selectedStation, Railroad.targetStation, this.pendingAction);
			this.pendingAction = -1;
		}
		int targetX;
		int targetY;
		// While following a train, the camera centres on its drawn position and the cursor tracks
		// the train's current path tile.
		if (null != this.selectedTrain) {
			this.selectedTrain.updateView();
			targetX = Train.drawX - (screenWidth >> 1);
			targetY = Train.drawY - (screenHeight >> 1);
			this.cursorX = this.selectedTrain.getPathX(0);
			this.cursorY = this.selectedTrain.getPathY(0);
		} else {
			targetX = this.cursorX * 16 + 8 - (screenWidth >> 1);
			targetY = this.cursorY * 16 + 8 - (screenHeight >> 1);
		}
		// Outside mode 0 the view aims a quarter screen higher, so the target shows lower, below
		// the top panel.
		if (0 != this.mode)
			targetY -= screenHeight >> 2;
		if (targetX < 0)
			targetX = 0;
		if (targetX + screenWidth > this.pixelWidth)
			targetX = this.pixelWidth - screenWidth;
		if (targetY < 0)
			targetY = 0;
		if (targetY + (screenHeight - 10) > this.pixelHeight)
			targetY = this.pixelHeight - (screenHeight - 10);
		// The camera closes a quarter of the gap per call while the gap is over 8 pixels (4
		// vertically), then moves 1 pixel at a time. Example: a gap of 40 moves 10.
		if (this.viewX != targetX) {
			int delta;
			int step;
			if ((step = Math.abs(delta = targetX - this.viewX)) > 8)
				step = delta / 4;
			else
				step = delta < 0 ? -1 : 1;
			this.viewX += step;
		}
		if (this.viewY != targetY) {
			int delta;
			int step;
			if ((step = Math.abs(delta = targetY - this.viewY)) > 4)
				step = delta / 4;
			else
				step = delta < 0 ? -1 : 1;
			this.viewY += step;
		}
		// Time stands still in menus, in modes, in messages, and on a fresh map until something
		// has happened (the tick count, the frame timer or Railroad.trainListLength is nonzero).
		if (false == this.transitioning && false == this.busy && this.mode != 8 && (0 != this.tick || 0 != this.frameTimer || 0 != Railroad.trainListLength)) {
			// 40 calls of 250 make one tick.
			this.frameTimer += 250;
			if (this.frameTimer >= 10000) {
				this.frameTimer -= 10000;
				Train.tickAll();
				tickEconomy();
				// The tick may open the payday menu, which sets transitioning, and the goal check
				// then waits for the menu to close.
				if (false == this.transitioning) {
					checkLevelEnd();
				}
			}
			// Trains move on every running call; only the economy waits for the full tick.
			Train.updateAll();
			updateNotices(250);
		}
		updateSelection();
		requestRepaint();
	}

	/**
	 * Overlay and track frames come from overlayImage, 4 frames of 16 pixels per row, starting at
	 * baseTileIndex entries 7 and 8; kind-4 tiles use track frames 16 further on. Example: frame 5
	 * is column 1, row 1.
	 */
	private void drawTileOverlay(final Graphics g, final int dx, final int dy, final int tile) {
		final int overlay = overlayOf(tile);
		final int track = trackOf(tile);
		g.setClip(this.left, this.top, this.width, this.height);
		g.clipRect(dx, dy, 16, 16);
		if (g.getClipHeight() <= 0 || g.getClipWidth() <= 0) {
			return;
		}
		if (0 != overlay) {
			final int idx = overlay + (this.baseTileIndex[7] - 1);
			g.drawImage(GameScreen.overlayImage, dx - 16 * (idx & 3), dy - 16 * (idx >> 2), 0);
		}
		if (0 != track) {
			int idx = track + (this.baseTileIndex[8] - 1);
			if (4 == kindOf(tile))
				idx += 16;
			g.drawImage(GameScreen.overlayImage, dx - 16 * (idx & 3), dy - 16 * (idx >> 2), 0);
		}
	}

	private void drawCursorBox(final Graphics graphics, final int cx, final int cy) {
		graphics.setClip(this.left, this.top, this.width, this.height);
		graphics.drawRect(cx, cy, 16, 16);
		graphics.drawRect(cx + 1, cy + 1, 14, 14);
	}

	private void drawCross(final Graphics graphics, final int cx, final int cy) {
		graphics.setClip(this.left, this.top, this.width, this.height);
		graphics.fillRect(cx + 4, cy + 7, 8, 2);
		graphics.fillRect(cx + 7, cy + 4, 2, 8);
	}

	/**
	 * Tiles fillImage across the rectangle, clipped to it and to the screen.
	 */
	private void fillArea(final Graphics g, final int x, final int y, final int w, final int h) {
		g.setClip(this.left, this.top, this.width, this.height);
		g.clipRect(x, y, w, h);
		for (int i = x; i < x + w; i += GameScreen.fillImage.getWidth()) {
			for (int j = y; j < y + h; j += GameScreen.fillImage.getHeight()) {
				g.drawImage(GameScreen.fillImage, i, j, 0);
			}
		}
	}

	/**
	 * Draws in layers: tile frames, items of kind 43 and above, overlays and route marks, the
	 * cursor, trains, the remaining items merged with train sprites by y, name labels, the HUD,
	 * mode panels, the notice and the soft-key labels.
	 */
	public final void paint(final Graphics g) {
		if (this.transitioning) {
			return;
		}
		this.drawX = this.viewX;
		this.drawY = this.viewY;
		final int firstCol = this.drawX / 16;
		final int firstRow = this.drawY / 16;
		final int offX = this.drawX - 16 * firstCol;
		final int offY = this.drawY - 16 * firstRow;
		// One extra column or row covers partial tiles: offX 5 on a 240-pixel screen gives (5 +
		// 240 + 15) / 16 = 16 columns. The bottom 10 pixels are left out of the map height.
		final int colsVisible = (offX + screenWidth + 16 - 1) / 16;
		final int rowsVisible = (offY + (screenHeight - 10) + 16 - 1) / 16;
		for (int c = 0; c < colsVisible; c++) {
			final int px = (firstCol + c) * 16 - this.drawX;
			int py = firstRow * 16 - this.drawY;
			final int[] column = this.tiles[firstCol + c];
			for (int r = 0; r < rowsVisible; r++) {
				final int base = frameOf(column[firstRow + r]);
				g.setClip(this.left, this.top, this.width, this.height);
				g.clipRect(px, py, 16, 16);
				g.drawImage(GameScreen.tileImage, px - 16 * (base & 3), py - 16 * (base >> 2), 0);
				py += 16;
			}
		}
		for (int i = 0; i < this.itemCount; i++) {
			int kind;
			// Kinds 43 and above are drawn under overlays, trains and the other items.
			if ((kind = this.items[i] & 255) >= 43) {
				final int ix = (this.items[i] & 1048320) >>> 8;
				final int iy = (this.items[i] & -1048576) >>> 20;
				final int spr = GameScreen.spriteIndex[kind];
				final int sw = GameScreen.spriteRects[spr][2];
				final int sh = GameScreen.spriteRects[spr][3];
				final int sx = ix - (GameScreen.spriteOffsets[spr][0] + this.drawX);
				final int sy = iy - (GameScreen.spriteOffsets[spr][1] + this.drawY);
				g.setClip(this.left, this.top, this.width, this.height);
				g.clipRect(sx, sy, sw, sh);
				g.drawImage(GameScreen.spriteImage, sx - GameScreen.spriteRects[spr][0], sy - GameScreen.spriteRects[spr][1], 0);
			}
		}
		g.setColor(12763471);
		for (int c = 0; c < colsVisible; c++) {
			final int px = (firstCol + c) * 16 - this.drawX;
			int py = firstRow * 16 - this.drawY;
			final int[] column = this.tiles[firstCol + c];
			for (int r = 0; r < rowsVisible; r++) {
				final int tile = column[firstRow + r];
				drawTileOverlay(g, px, py, tile);
				// Bit 23 marks the planned route and is drawn as a cross.
				if (0 != (tile & 8388608)) {
					drawCross(g, px, py);
				}
				py += 16;
			}
		}
		final int cursorPx = this.cursorX * 16 - this.drawX;
		final int cursorPy = this.cursorY * 16 - this.drawY;
		g.setColor(12763471);
		drawCursorBox(g, cursorPx, cursorPy);
		Train.drawAll(g);
		// nextSprite walks Railroad.spriteList once across all items. Each entry's low 12 bits are
		// compared with an item's y, so the interleaving relies on both lists being in y order.
		int nextSprite = 0;
		g.setColor(0);
		for (int i = 0; i < this.itemCount; i++) {
			int kind;
			if ((kind = this.items[i] & 255) < 43) {
				final int ix = (this.items[i] & 1048320) >>> 8;
				final int iy = (this.items[i] & -1048576) >>> 20;
				// draw train sprites lying above this item first
				while (nextSprite < Railroad.spriteCount && (Railroad.spriteList[nextSprite] & 4095) <= iy) {
					Train.drawSprite(g, Railroad.spriteList[nextSprite++]);
				}
				final int spr = GameScreen.spriteIndex[kind];
				final int sw = GameScreen.spriteRects[spr][2];
				final int sh = GameScreen.spriteRects[spr][3];
				final int sx = ix - (GameScreen.spriteOffsets[spr][0] + this.drawX);
				final int sy = iy - (GameScreen.spriteOffsets[spr][1] + this.drawY);
				g.setClip(this.left, this.top, this.width, this.height);
				g.clipRect(sx, sy, sw, sh);
				g.drawImage(GameScreen.spriteImage, sx - GameScreen.spriteRects[spr][0], sy - GameScreen.spriteRects[spr][1], 0);
			}
		}
		g.setClip(this.left, this.top, this.width, this.height);
		// Labels for kind-21 entries sit 28 pixels above the entry, kept inside the map's left and
		// top edges; the home entry also gets cityImage above its label.
		for (int i = 0; i < this.trainCount; i++) {
			final short x = this.itemXs[i];
			int y = this.itemYs[i] - 28;
			final int labelW = this.bodyFont.stringWidth(this.itemNames[i], -1) + 8;
			final int labelH = this.bodyFont.height + 4;
			int lx;
			if ((lx = x - (labelW >> 1)) < 0)
				lx = 0;
			if (y < 0)
				y = 0;
			final int sx = lx - this.drawX;
			final int sy = y - this.drawY;
			if (0 == this.mode) {
				fillArea(g, sx - 1, sy - 2, labelW, labelH);
				this.bodyFont.drawText(g, sx + 4, sy, this.itemNames[i], 262144);
			}
			if (i == GameScreen.levelConfig[this.levelIndex][5]) {
				g.setClip(this.left, this.top, this.width, this.height);
				final int iy = sy - (GameScreen.cityImage.getHeight() + 2);
				final int ix = sx + (labelW - GameScreen.cityImage.getHeight() >> 1);
				g.drawImage(GameScreen.cityImage, ix, iy, 0);
			}
		}
		// The HUD image is drawn at the bottom left and its mirror at the bottom right, with the
		// date and money centred between them on two lines.
		final int hudW = GameScreen.hudImage.getWidth();
		final int hudH = GameScreen.hudImage.getHeight();
		final int hudY = screenHeight - hudH;
		g.setClip(0, hudY, hudW, hudH);
		g.drawImage(GameScreen.hudImage, 0, hudY, 0);
		final int mirrorX = screenWidth - hudW;
		g.setClip(mirrorX, hudY, hudW, hudH);
		g.drawImage(GameScreen.hudImageMirror, mirrorX, hudY, 0);
		g.setClip(this.left, hudY, this.width, hudH);
		g.setColor(2823432);
		// Example: tick 30 shows string 376 and the base year plus 2.
		final String dateText = Railroad.resources.getString(370 + this.tick % 12) + " " + (GameScreen.levelConfig[this.levelIndex][3] + this.tick / 12);
		final int lineH = this.smallFont.height;
		clipAll(g);
		g.fillRect(GameScreen.hudImage.getWidth(), screenHeight - 2 * lineH, screenWidth - 2 * GameScreen.hudImage.getWidth(), 2 * lineH);
		this.smallFont.drawText(g, screenWidth / 2, screenHeight - 2 * lineH, dateText, 65536);
		this.smallFont.drawText(g, screenWidth / 2, screenHeight - lineH, RailroadMenuScreen.formatMoney(this.money), 65536);
		final int halfHud = hudW / 2;
		String leftText = "";
		String rightText = this.modeLabels[4];
		if (this.cursorKindValue <= 4)
			leftText = this.modeLabels[this.cursorKindValue];
		if (8 == this.mode) {
			drawMessage(g);
			if (this.shownStepText == -4) {
				leftText = Railroad.resources.getString(29);
				rightText = Railroad.resources.getString(28);
			} else {
				leftText = Railroad.resources.getString(27);
				rightText = Railroad.resources.getString(43);
			}
		} else if (0 != this.mode) {
			final int lineY = 11 * this.titleFont.height >> 1;
			clipAll(g);
			g.setColor(12164136);
			g.drawLine(this.left, lineY, this.left + this.width - 1, lineY);
			g.setColor(15056944);
			g.drawLine(this.left, lineY + 1, this.left + this.width - 1, lineY + 1);
			g.setColor(6837778);
			g.drawLine(this.left, lineY + 2, this.left + this.width - 1, lineY + 2);
			fillArea(g, this.left, this.top, this.width, lineY);
			final int textX = this.left + (this.width >> 1);
			final int textY = this.bodyFont.height >> 2;
			rightText = Railroad.resources.getString(25);
			// The panel title is string 141 + 10 * (mode - 1), so mode 3 uses 161.
			this.bodyFont.drawText(g, textX, textY, Railroad.resources.getString(141 + 10 * (this.mode - 1)), 65536);
			int lineYNext = textY + this.bodyFont.height;
			if (1 == this.mode || 4 == this.mode) {
				leftText = Railroad.resources.getString(24);
				if (1 == this.cursorKindValue || 2 == this.cursorKindValue) {
					this.bodyFont.drawText(g, textX, lineYNext, this.itemNames[this.cursorIndexValue], 65536);
				}
			} else if (2 == this.mode) {
				leftText = " ";
				this.bodyFont.drawText(g, textX, lineYNext, Railroad.resources.getString(778), 65536);
				lineYNext += this.bodyFont.height;
				String pair;
				// String 779 is split at its '/' into two lines.
				final String part1 = (pair = Railroad.resources.getString(779)).substring(0, pair.indexOf('/'));
				final String part2 = pair.substring(pair.indexOf('/') + 1);
				this.bodyFont.drawText(g, textX, lineYNext, part1, 65536);
				lineYNext += this.bodyFont.height;
				this.bodyFont.drawText(g, textX, lineYNext, part2, 65536);
				lineYNext += this.bodyFont.height;
				// The left soft key offers the purchase only when money covers the price;
				// otherwise the price line gets an added note.
				String priceText = '$' + String.valueOf(this.price) + ",000";
				if (this.price > this.money) {
					priceText += " - " + Railroad.resources.getString(767);
				} else {
					leftText = Railroad.resources.getString(32);
				}
				this.bodyFont.drawText(g, textX, lineYNext, priceText, 65536);
			} else if (3 == this.mode) {
				leftText = " ";
				this.bodyFont.drawText(g, textX, lineYNext, Railroad.resources.getString(280 + this.cursorKindValue), 65536);
				lineYNext += this.bodyFont.height;
				this.bodyFont.drawText(g, textX, lineYNext, Railroad.resources.getString(this.cursorIndexValue), 65536);
				lineYNext += this.bodyFont.height;
				if (294 != this.cursorIndexValue) {
					String priceText = '$' + String.valueOf(this.price) + ",000";
					if (this.price > this.money) {
						priceText += " - " + Railroad.resources.getString(767);
					} else {
						leftText = Railroad.resources.getString(32);
					}
					this.bodyFont.drawText(g, textX, lineYNext, priceText, 65536);
				}
			} else if (5 == this.mode) {
				// Mode 5 shows the info text in the tutorial and the level goals otherwise, with
				// the time limit given as a year: column 15 plus the base year.
				if (this.tutorialStep >= 0) {
					drawInfo(g);
					leftText = " ";
				} else {
					leftText = " ";
					int req = GameScreen.levelConfig[this.levelIndex][11];
					if (-1 != req) {
						final String reqText = Railroad.resources.getString(182) + this.itemNames[req] + ".";
						this.bodyFont.drawText(g, textX, lineYNext, reqText, 65536);
						lineYNext += this.bodyFont.height;
					}
					req = GameScreen.levelConfig[this.levelIndex][12];
					if (-1 != req) {
						this.bodyFont.drawText(g, textX, lineYNext, Railroad.resources.getString(183), 65536);
						lineYNext += this.bodyFont.height;
						this.bodyFont.drawText(g, textX, lineYNext, RailroadMenuScreen.formatMoney(req) + ".", 65536);
						lineYNext += this.bodyFont.height;
					}
					final int slot = GameScreen.levelConfig[this.levelIndex][13];
					final int amount = GameScreen.levelConfig[this.levelIndex][14];
					if (-1 != slot && -1 != amount) {
						final String reqText = Railroad.resources.getString(2408) + ' ' + this.itemNames[slot] + ' ' + Railroad.resources.getString(2409) + ' ' + amount
								+ Railroad.resources.getString(184);
						this.bodyFont.drawText(g, textX, lineYNext, reqText, 65536);
						lineYNext += this.bodyFont.height;
					}
					req = GameScreen.levelConfig[this.levelIndex][15];
					if (-1 != req) {
						final String reqText = Railroad.resources.getString(185) + (req + GameScreen.levelConfig[this.levelIndex][3]) + ".";
						this.bodyFont.drawText(g, textX, lineYNext, reqText, 65536);
					}
				}
			} else if (6 == this.mode) {
				leftText = Railroad.resources.getString(29);
				rightText = Railroad.resources.getString(28);
				this.bodyFont.drawText(g, textX, lineYNext, Railroad.resources.getString(192), 65536);
			} else if (7 == this.mode) {
				leftText = Railroad.resources.getString(29);
				rightText = Railroad.resources.getString(28);
				this.bodyFont.drawText(g, textX, lineYNext, Railroad.resources.getString(202), 65536);
			}
		}
		drawNotice(g);
		g.setClip(this.left, this.top, this.width, this.height);
		this.smallFont.drawText(g, halfHud, screenHeight - 10, leftText, 65552);
		this.smallFont.drawText(g, screenWidth - halfHud, screenHeight - 10, rightText, 65552);
	}

	/**
	 * Jumps the cursor to a kind-21 entry and stops following a train; other indices are ignored.
	 */
	private void setCursorTile(final int index) {
		if (index < this.trainCount) {
			this.selectedTrain = null;
			this.cursorX = tileColumn(index);
			this.cursorY = tileRow(index);
			this.cursorKindValue = 1;
			this.cursorIndexValue = index;
			return;
		}
	}

	/**
	 * In mode 8, message keys are handled first and always consumed. Otherwise the event type
	 * decides: 274 opens menu 17, 513 carries keys and actions, 517 steps back out of the current
	 * mode, and 518 acts as FIRE.
	 */
	public final int handleKey(final int type, final int action, final int keyCode) {
		if (8 == this.mode && (type == 513 || type == 273 || type == 518 || type == 517)) {
			// Keys are ignored for the first paints after a message opens, while messageState is
			// under 2.
			if (this.messageState < 2) {
				return 1;
			} else if (type == 273 || type == 513 && action == 21 || type == 517) {
				// Passes this key through unhandled.
				if (keyCode == -204) {
					return 0;
				}
				// In the prompt, these keys restore the step and text that were showing; outside
				// it, types 273 and 517 open the prompt.
				if (this.shownStepText == -4) {
					this.shownStepText = this.savedPos;
					this.message = this.savedText;
					refreshMessage();
				} else if (type == 273) {
					openEndConfirm();
				} else if (type == 517) {
					openEndConfirm();
				}
			} else if (this.shownStepText == -4) {
				// Confirming the prompt ends the tutorial at step 37 and closes any open menu, or
				// checks the goals at once when no menu is open.
				if (action == Canvas.FIRE || action == Canvas.KEY_NUM5 || action == 22 || type == 518) {
					this.tutorialStep = 37;
					setInfo(2313);
					closeMessage();
					if (Railroad.menu != null)
						Railroad.menu.beginTransition(60);
					else
						checkLevelEnd();
				}
			} else if (action == Canvas.FIRE || action == Canvas.KEY_NUM5 || action == 22 || type == 518) {
				closeMessage();
			} else if (action == Canvas.LEFT || action == Canvas.KEY_NUM4) {
				prevMessage();
			} else if (action == Canvas.RIGHT || action == Canvas.KEY_NUM6) {
				nextMessage();
			}
			return 1;
		}
		switch (type) {
		case 274:
			if (this.mode != 8) {
				openMenu(17);
			}
			return 1;

		case 275:
			return 1;

		case 513: {
			int dir = -1;
			// Keys 1-9 jump to trains 1-9.
			if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
				final int idx = keyCode - Canvas.KEY_NUM1;
				// A digit beyond the number of kind-21 entries falls through to the base handler.
				if (idx < this.trainCount) {
					this.selectedTrain = null;
					this.cursorX = tileColumn(idx);
					this.cursorY = tileRow(idx);
					this.cursorKindValue = 1;
					this.cursorIndexValue = idx;
					return 1;
				}
				break;
			}
			switch (keyCode) {
			case Canvas.KEY_POUND:
				// # toggles between the map and track mode 3; in route mode it asks for search
				// mode 3 on the next update.
				if (0 == this.mode) {
					this.mode = 3;
					updateSelection();
					return 1;
				}
				if (3 == this.mode) {
					this.busy = false;
					this.mode = 0;
					updateSelection();
					return 1;
				}
				if (2 == this.mode) {
					this.pendingAction = 3;
					return 1;
				}
				break;

			case Canvas.KEY_STAR:
				if (2 == this.mode) {
					this.pendingAction = 2;
					return 1;
				}
				// * in route mode asks for search mode 2; on the plain map during the tutorial it
				// reopens the newest step.
				if (0 == this.mode && this.tutorialStep >= 0 && !this.campaignDone) {
					this.messageState = 2;
					if (this.shownStepText != -1)
						this.shownStepText = this.lastStepText;
					nextMessage();
				}
				break;

			case Canvas.KEY_NUM0: {
				// cycle to the next player train
				final Train start = this.selectedTrain;
				// Walks the train list from the current train, wrapping through null to Train.head
				// and skipping trains whose owner is not 0. Returning to the start train, or to
				// null when no train was followed, gives 0.
				do {
					if (null == this.selectedTrain) {
						this.selectedTrain = Train.head;
					} else {
						this.selectedTrain = this.selectedTrain.next;
					}
					if (this.selectedTrain == start)
						return 0;
				} while (null == this.selectedTrain || 0 != this.selectedTrain.owner);
				return 1;
			}

			default:
				break;
			}
			switch (action) {
			case Canvas.UP:
				dir = 0;
				break;

			case Canvas.LEFT:
				dir = 3;
				break;

			case Canvas.RIGHT:
				dir = 1;
				break;

			case Canvas.DOWN:
				dir = 2;
				break;

			case Canvas.FIRE:
				// FIRE depends on the mode: 4 adds a reachable item as a stop (up to 8), 1 picks
				// the route target, 2 buys the route, 3 lays track on one tile, and on the map it
				// opens the menu for what the cursor is on.
				if (4 == this.mode) {
					if ((1 == this.cursorKindValue || 2 == this.cursorKindValue) && canReach(this.cursorIndexValue)) {
						if (Railroad.engine.stopCount < 8) {
							Railroad.selectedStop = Railroad.engine.stopCount;
							Railroad.engine.addStop(this.cursorIndexValue);
							Railroad.engine.computeStopDistances();
						} else {
							Railroad.selectedStop = 0;
						}
						openMenu(34);
						this.busy = false;
						this.mode = 0;
					}
					return 1;
				}
				if (1 == this.mode) {
					if (1 == this.cursorKindValue || 2 == this.cursorKindValue) {
						Railroad.targetStation = this.cursorIndexValue;
						this.price = routeCost(Railroad.selectedStation, Railroad.targetStation, 2);
						this.mode = 2;
					}
					return 1;
				}
				if (2 == this.mode) {
					if (this.price <= this.money) {
						if (0 != Railroad.soundSetting)
							Railroad.playSound(3, false);
						this.money -= this.price;
						addPenalty(this.price);
						commitRoute();
						this.busy = false;
						this.mode = 0;
					}
					return 1;
				}
				if (3 == this.mode) {
					if (294 != this.cursorIndexValue && this.price > 0 && this.money >= this.price) {
						this.money -= this.price;
						addPenalty(this.price);
						// Sets the track flag and refreshes a 3 by 3 block, because the
						// neighbouring tiles' masks depend on this tile.
						this.tiles[this.cursorX][this.cursorY] |= 32768;
						refreshRegion(this.cursorX - 1, this.cursorY - 1, 3, 3);
						this.cursorKindValue = 8;
						this.cursorIndexValue = 294;
					}
					return 1;
				}
				if (6 != this.mode && 7 != this.mode) {
					if (5 == this.mode) {
						return 1;
					}
					// On the plain map, empty ground opens the goal list (mode 5), a kind-21 entry
					// opens menu 26, another entry menu 22, and a train menu 31.
					switch (this.cursorKindValue) {
					case 0:
						this.mode = 5;
						updateSelection();
						return 1;
					case 1:
						if (0 != Railroad.soundSetting)
							Railroad.playSound(1, false);
						Railroad.selectedStation = this.cursorIndexValue;
						openMenu(26);
						return 1;
					case 2:
						if (0 != Railroad.soundSetting)
							Railroad.playSound(1, false);
						Railroad.selectedStation = this.cursorIndexValue;
						openMenu(22);
						return 1;
					case 3: {
						Railroad.selectedTrainIndex = this.cursorIndexValue;
						final Train train = Train.getTrain(this.cursorIndexValue);
						if (null != train) {
							Railroad.engine = train;
							if (0 != Railroad.soundSetting)
								Railroad.playSound(3, false);
							openMenu(31);
						}
						return 1;
					}
					default:
						return 1;
					}
				}
				// In modes 6 and 7, FIRE only returns to the map.
				this.busy = false;
				this.mode = 0;
				return 1;

			case 21:
				handleKey(517, 0, 0);
				break;

			case 22:
				handleKey(513, Canvas.FIRE, 0);
				break;

			default:
				break;
			}
			// Arrow moves stop following a train and stay inside the map.
			if (-1 != dir) {
				this.selectedTrain = null;
				final int nx = this.cursorX + GameScreen.dirX[dir];
				final int ny = this.cursorY + GameScreen.dirY[dir];
				if (nx < 0)
					return 1;
				if (ny < 0)
					return 1;
				if (nx >= this.mapWidth)
					return 1;
				if (ny >= this.mapHeight)
					return 1;
				this.cursorX = nx;
				this.cursorY = ny;
				updateSelection();
				return 1;
			}
			break;
		}

		case 517:
			// 517 leaves the current mode. It closes an open message first. Modes 6 and 7 tear
			// down the level and open menu screen 46 in the demo or 6 otherwise; 3 and 5 return to
			// the map; 1 and 2 clear the route marks and open menu 28; 4 opens menu 35; anything
			// else opens menu 17.
			if (8 == this.mode) {
				closeMessage();
			}
			if (6 == this.mode || 7 == this.mode) {
				endGame();
				if (RailroadMenuScreen.isDemo) {
					Railroad.menu = new RailroadMenuScreen(46);
				} else {
					Railroad.menu = new RailroadMenuScreen(6);
				}
			} else if (3 == this.mode || 5 == this.mode) {
				this.busy = false;
				this.mode = 0;
			} else if (1 == this.mode || 2 == this.mode) {
				clearMarks();
				openMenu(28);
				this.busy = false;
				this.mode = 0;
			} else if (4 == this.mode) {
				openMenu(35);
				this.busy = false;
				this.mode = 0;
			} else {
				openMenu(-1);
			}
			return 1;

		case 518:
			return handleKey(513, Canvas.FIRE, 8);

		default:
			break;
		}
		return super.handleKey(type, action, keyCode);
	}

	/**
	 * Takes the first free of the 10 places and drops the notice when all are full. A notice
	 * placed first is laid out and shown at once, since its timer starts at 350.
	 */
	final void addNotice(final String text, final int time) {
		int slot = 0;
		while (null != this.notifyQueue[slot]) {
			slot++;
			if (slot >= 10)
				return;
		}
		this.notifyQueue[slot] = text;
		this.notifyTimes[slot] = time;
		if (0 == slot) {
			layoutNotice();
			this.notifyTimer = 350;
		}
	}

	public final int currentYear() {
		return GameScreen.levelConfig[this.levelIndex][3] + this.tick / 12;
	}

	/**
	 * Interest for the months since the last yearly charge: a bond started at tick 5, checked at
	 * tick 20, gives 3 months, 3 * rate / 12.
	 */
	final int accruedInterest(final int index) {
		int interest = 0;
		final int months = (this.tick - this.bondStarts[index]) % 12;
		if (months > 0) {
			interest = months * this.bondRates[index] / 12;
		}
		return interest;
	}

	/**
	 * Repaying a bond costs 100 plus the interest accrued since its last yearly charge, and only
	 * when affordable.
	 */
	final void repayBond(final int index) {
		final int interest = accruedInterest(index);
		final int cost = 100 + interest;
		if (cost <= this.money) {
			this.money -= cost;
			addExpense(interest);
			this.bondStarts[index] = -1;
		}
	}

	final void issueBond(final int index, final int rate) {
		// The start tick also gives the due year and month shown by bondDueYear and bondMonthName.
		this.bondStarts[index] = this.tick;
		this.bondRates[index] = rate;
		// Issuing a bond credits 100. This is repaid by repayBond or when the bond ends at 120
		// ticks.
		this.money += 100;
	}

	/**
	 * The term is 120 ticks, ten years: a bond started at tick 30 in a level based on 1830 is due
	 * in 1830 + 10 + 2 = 1842.
	 */
	final int bondDueYear(final int index) {
		return GameScreen.levelConfig[this.levelIndex][3] + 10 + this.bondStarts[index] / 12;
	}

	final String bondMonthName(final int index) {
		final int month = this.bondStarts[index] % 12;
		return Railroad.resources.getString(370 + month);
	}

	public static int engineYear(final int type) {
		return GameScreen.trainTypes[type][4];
	}

	public final int levelEngineGroup() {
		return GameScreen.levelConfig[this.levelIndex][4];
	}

	public static int engineGroup(final int type) {
		return GameScreen.trainTypes[type][0];
	}

	public static int engineNameId(final int type) {
		return GameScreen.trainTypes[type][2];
	}

	/**
	 * Counts time for the front notice. Once the notice has been shown for its time past the 350
	 * lead-in, the queue shifts forward, the next notice is laid out and its timer restarts from
	 * 1. Example: a time of 3500 is removed at 3850.
	 */
	private void updateNotices(final int delta) {
		if (null == this.notifyQueue[0])
			return;
		this.notifyTimer += delta;
		if (this.notifyShift > 3)
			this.notifyShift -= 3;
		else
			this.notifyShift = 0;
		if (this.notifyTimer >= this.notifyTimes[0] + 350) {
			for (int i = 1; i < 10; i++) {
				this.notifyQueue[i - 1] = this.notifyQueue[i];
				this.notifyTimes[i - 1] = this.notifyTimes[i];
			}
			this.notifyQueue[9] = null;
			this.notifyTimer = 0;
			this.notifyShift = (screenHeight + 21) / 6;
			if (null != this.notifyQueue[0])
				layoutNotice();
		}
	}

	/**
	 * Sizes the box to the widest wrapped line plus 10 (at least 10) and to the line count, then
	 * centres it; lineBounds holds a start and end offset per line.
	 */
	private void layoutNotice() {
		final Font font = this.notifyBox.getFont();
		this.notifyBox.width = 9 * screenWidth / 10;
		this.notifyBox.height = font.height;
		this.notifyBox.setText(this.notifyQueue[0]);
		final int lines = this.notifyBox.lineCount;
		final String text = this.notifyBox.text;
		final int[] bounds = this.notifyBox.lineBounds;
		int maxW = 10;
		final int boxH = font.height * lines + 6;
		for (int i = 0; i < lines; i++) {
			final int w = font.stringWidth(text.substring(bounds[i * 2], bounds[i * 2 + 1]), -1) + 10;
			if (w > maxW)
				maxW = w;
		}
		this.notifyBox.left = screenWidth - maxW >> 1;
		this.notifyBox.top = screenHeight - boxH >> 1;
		this.notifyBox.width = maxW;
		this.notifyBox.height = boxH;
		this.notifyTimer = 1;
	}

	/**
	 * Shows the front notice once its timer reaches 350: it clears flag 4096 and fills and frames
	 * the box area. With no notice, an empty text or during the lead-in, the flag is set.
	 */
	private void drawNotice(final Graphics graphics) {
		if (null != this.notifyQueue[0] && this.notifyTimer >= 350) {
			if (0 == this.notifyBox.text.length()) {
				this.notifyBox.flags |= 4096;
				return;
			}
			this.notifyBox.flags &= -4097;
			this.notifyBox.setFont(this.titleFont);
			clipAll(graphics);
			graphics.clipRect(this.notifyBox.left, this.notifyBox.top, this.notifyBox.width, this.notifyBox.height);
			graphics.setColor(0);
			fillArea(graphics, this.notifyBox.left, this.notifyBox.top, this.notifyBox.width, this.notifyBox.height);
			graphics.setColor(4342338);
			graphics.drawRect(this.notifyBox.left, this.notifyBox.top, this.notifyBox.width, this.notifyBox.height);
			return;
		}
		this.notifyBox.flags |= 4096;
	}

	// A* search from the end tile back to the start tile; returns the path cost or 0
	final int findRoute(final int startX, final int startY, final int endX, final int endY, final int mode) {
		// Heap entries pack the f-cost in bits 0-9, the g-cost in bits 10-19, x in bits 20-25 and
		// y in bits 26-31, so coordinates fit below 64. The search runs from the end tile so that
		// each tile's stored direction leads back towards the end, which lets the path be read
		// forwards from the start.
		for (int i = 0; i < this.mapWidth; i++)
			for (int j = 0; j < this.mapHeight; j++)
				this.pathState[i][j] = -1;
		// Modes 0 and 1 move only over track, so they fail at once when the end tile has none.
		if (0 != mode && 1 != mode || 0 != tileTrack(endX, endY)) {
			clearHeap();
			this.pathState[endX][endY] = 0;
			pushHeap(manhattan(startX, startY, endX, endY), 0, endX, endY);
			while (true) {
				final int entry = popHeap();
				final int cost = entry & 1023;
				final int dist = entry >>> 10 & 1023;
				final int best = this.pathState[startX][startY] & 65535;
				// Stops once the start tile has been reached and the popped g-cost exceeds its
				// best, or when the heap runs empty (cost 0). 65535 is the low half of the -1 that
				// marks an unvisited start.
				if (best >= 0 && (0 == cost || dist > best)) {
					if (65535 == best) {
						return 0;
					}
					if (1 == mode) {
						return best;
					}
					int curX = startX;
					int curY = startY;
					this.pathLen = 0;
					if (curX == endX && curY == endY) {
						return best;
					}
					// Follows the stored directions from the start, up to 128 steps, recording
					// them in pathDirs; returns 0 if the end is not reached.
					while (this.pathLen < 128) {
						final byte prevDir = (byte) (this.pathState[curX][curY] >>> 16 & 255);
						final byte stepDir = this.pathDirs[this.pathLen] = (byte) (prevDir - 1);
						if (stepDir >= 4) {
							break;
						}
						curY += GameScreen.dirY[stepDir];
						curX += GameScreen.dirX[stepDir];
						this.pathLen++;
						if (curX == endX && curY == endY) {
							return best;
						}
					}
					return 0;
				}
				if (0 == cost) {
					return 0;
				}
				final int cx = entry >>> 20 & 63;
				final int cy = entry >>> 26 & 63;
				final int curOverlay = tileOverlay(cx, cy);
				for (int d = 0; d < 4; d++) {
					final int nx = cx + GameScreen.dirX[d];
					final int ny = cy + GameScreen.dirY[d];
					if (nx >= 0 && nx < this.mapWidth && ny >= 0 && ny < this.mapHeight) {
						final int cell = this.tiles[nx][ny];
						final int nextOverlay = overlayOf(cell);
						int step;
						// Step costs: two overlay tiles next to each other block. Search modes
						// other than 0 and 1 also block through overlays other than 6 and 11 and
						// through kind 5; they cost 1 plus costByType in mode 2, or 2 on track and
						// 3 elsewhere in the other modes. Modes 0 and 1 allow only track, costing
						// 2, or 3 on kinds 3 and 4.
						if (curOverlay > 0 && nextOverlay > 0) {
							step = -1;
						} else if (0 != mode && 1 != mode) {
							if (0 != curOverlay && 6 != curOverlay && 11 != curOverlay || 0 != nextOverlay && 6 != nextOverlay && 11 != nextOverlay || 5 == kindOf(cell)) {
								step = -1;
							} else if (2 == mode) {
								if (trackOf(cell) > 0)
									step = 1;
								else if (overlayOf(cell) > 0)
									step = 1 + this.costByType[7];
								else
									step = 1 + this.costByType[kindOf(cell)];
							} else if (0 != tileTrack(nx, ny)) {
								step = 2;
							} else {
								step = 3;
							}
						} else if (0 != trackOf(cell)) {
							final int kind = kindOf(cell);
							if (3 != kind && 4 != kind)
								step = 2;
							else
								step = 3;
						} else {
							step = -1;
						}
						if (step >= 0) {
							final int nextCost = step + dist;
							final int old = this.pathState[nx][ny] & 65535;
							// An unvisited tile reads as 65535 here, so its first visit is always
							// recorded. A tile may be pushed again when a cheaper way is found,
							// and older entries stay in the heap.
							if (old < 0 || old > nextCost) {
								pushHeap(nextCost + manhattan(startX, startY, nx, ny), dist + step, nx, ny);
								this.pathState[nx][ny] = nextCost | 1 + GameScreen.dirCode[d] << 16;
							}
						}
					}
				}
			}
		}
		return 0;
	}

	private static int manhattan(final int x1, final int y1, final int x2, final int y2) {
		return Math.abs(x1 - x2) + Math.abs(y1 - y2);
	}

	public final void clearMarks() {
		for (int i = 0; i < this.mapWidth; i++)
			for (int j = 0; j < this.mapHeight; j++)
				this.tiles[i][j] &= -8388609;
	}

	// marks the route between two items and sums the cost of its tiles
	private int routeCost(final int fromIdx, final int toIdx, final int mode) {
		// Marks the start, path and end with bit 23 and adds their tile prices; cursorKindValue
		// and cursorIndexValue are left describing the last tile priced. Without a route only the
		// start and end are marked and priced. Example: a start on track (0), three kind-0 tiles
		// and a kind-0 end give 4 * 5 = 20.
		clearMarks();
		final int fx = tileColumn(fromIdx);
		final int fy = tileRow(fromIdx);
		this.tiles[fx][fy] |= 8388608;
		int cost = tileCostOf(this.tiles[fx][fy]);
		final int tx = tileColumn(toIdx);
		final int ty = tileRow(toIdx);
		if (0 != findRoute(fx, fy, tx, ty, mode)) {
			int px = fx;
			int py = fy;
			for (int k = 0; k < this.pathLen; k++) {
				py += GameScreen.dirY[this.pathDirs[k]];
				px += GameScreen.dirX[this.pathDirs[k]];
				this.tiles[px][py] |= 8388608;
				cost += tileCostOf(this.tiles[px][py]);
			}
		}
		if (0 == (this.tiles[tx][ty] & 8388608)) {
			this.tiles[tx][ty] |= 8388608;
			cost += tileCostOf(this.tiles[tx][ty]);
		}
		return cost;
	}

	/**
	 * Puts the track flag on each marked tile that has none and clears the marks; the whole map is
	 * refreshed, since marks can be anywhere.
	 */
	private int commitRoute() {
		for (int i = 0; i < this.mapWidth; i++)
			for (int j = 0; j < this.mapHeight; j++)
				if (0 != (this.tiles[i][j] & 8388608)) {
					this.tiles[i][j] &= -8388609;
					if (0 == tileTrack(i, j))
						this.tiles[i][j] |= 32768;
				}
		refreshRegion(0, 0, this.mapWidth, this.mapHeight);
		return 1;
	}

	private void clearHeap() {
		this.heapSize = 0;
		this.pathHeap[0] = 0;
	}

	/**
	 * Sifts the hole up while the parent's cost is higher; when the heap is full, the entry is
	 * dropped and 0 is returned.
	 */
	private int pushHeap(final int cost, final int dist, final int x, final int y) {
		if (heapFull()) {
			return 0;
		}
		int hole = ++this.heapSize;
		int parent = hole >> 1;
		// The cost is the low 10 bits of an entry, as findRoute reads it.
		while ((this.pathHeap[parent] & 1023) > cost) {
			this.pathHeap[hole] = this.pathHeap[parent];
			hole = parent;
			parent >>= 1;
		}
		this.pathHeap[hole] = cost | dist << 10 | x << 20 | y << 26;
		return 1;
	}

	/**
	 * Moves the last entry down from the root, passing through the cheaper child while that child
	 * is cheaper.
	 */
	private int popHeap() {
		if (heapEmpty()) {
			return this.pathHeap[0];
		}
		final int top = this.pathHeap[1];
		final int last = this.pathHeap[this.heapSize--];
		final int lastCost = last & 1023;
		int hole = 1;
		int child;
		while ((child = hole << 1) <= this.heapSize) {
			if (child != this.heapSize && (this.pathHeap[child + 1] & 1023) < (this.pathHeap[child] & 1023))
				child++;
			if (lastCost <= (this.pathHeap[child] & 1023))
				break;
			this.pathHeap[hole] = this.pathHeap[child];
			hole = child;
		}
		this.pathHeap[hole] = last;
		return top;
	}

	private static void clipAll(final Graphics graphics) {
		graphics.setClip(0, 0, Railroad.canvas.getWidth(), Railroad.canvas.getHeight());
	}

	/**
	 * Stores data as records of up to 2048 bytes: existing records from id 1 are overwritten in
	 * place and further ones are appended. A failed write deletes the whole store. Returns false
	 * when the store cannot be opened or lacks space.
	 */
	private static boolean writeRecords(final byte[] data, final String name) {
		RecordStore store = null;
		try {
			try {
				try {
					store = RecordStore.openRecordStore(name, false);
				} catch (final RecordStoreException e) {
					store = RecordStore.openRecordStore(name, true);
				}
			} catch (final RecordStoreException e) {
				return false;
			}
			int remaining = data.length;
			int offset = 0;
			int index = 0;
			int count;
			try {
				count = store.getNumRecords();
				final int used = store.getSize();
				// Space is a problem only when the data outgrows the current store by more than
				// what is available.
				if (used < remaining && remaining - used > store.getSizeAvailable()) {
					throw new Exception("Insufficient space remaining");
				}
			} catch (final Exception e) {
				return false;
			}
			// the data is split into records of up to 2048 bytes
			while (remaining > 0) {
				int recSize = remaining;
				if (remaining > 2048) {
					recSize = 2048;
				}
				if (index >= count) {
					try {
						store.addRecord(data, offset, recSize);
						count++;
					} catch (final Exception e) {
						try {
							store.closeRecordStore();
							RecordStore.deleteRecordStore(name);
							return false;
						} catch (final Exception e1) {
							return false;
						}
					}
				} else {
					try {
						store.setRecord(index + 1, data, offset, recSize);
					} catch (final Exception e2) {
						try {
							store.closeRecordStore();
							RecordStore.deleteRecordStore(name);
							return false;
						} catch (final Exception e3) {
							return false;
						}
					}
				}
				index++;
				offset += recSize;
				remaining -= recSize;
			}
			try {
				store.closeRecordStore();
			} catch (final Exception ignored) {
			}
		} catch (final Exception e5) {
			return false;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (final Exception ignored) {
			}
		}
		return true;
	}

	/**
	 * Rebuilds the byte array on the assumption that every record but the last holds 2048 bytes: 3
	 * records with a last record of 500 bytes give 4596. A missing or empty store gives null, and
	 * a read error stops early and returns what was read.
	 */
	private static byte[] loadRecords(final String name) {
		RecordStore store = null;
		try {
			try {
				store = RecordStore.openRecordStore(name, false);
			} catch (final RecordStoreException e) {
				return null;
			}
			int count;
			int lastSize;
			try {
				count = store.getNumRecords();
				lastSize = store.getRecordSize(count);
			} catch (final Exception e) {
				return null;
			}
			final int totalSize = (count - 1) * 2048 + lastSize;
			final byte[] data = new byte[totalSize];
			if (null == data) {
				return null;
			}
			int offset = 0;
			int remaining = totalSize;
			int index = 0;
			while (remaining > 0) {
				try {
					final int len = store.getRecord(index + 1, data, offset);
					index++;
					offset += len;
					remaining -= len;
				} catch (final Exception e1) {
					break;
				}
			}
			return data;
		} catch (final Exception e2) {
			return null;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (final Exception ignored) {
			}
		}
	}
}
