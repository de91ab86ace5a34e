import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A screen, or an item on one: the menu screens and the map view extend it, and every text box,
 * soft key label and dialog is one. A screen has bounds (left, top, width, height), flags, its
 * children and a text wrapped into lines. A screen built from a file is a resource bundle that
 * keeps its string table.
 *
 * The screens on view are activeScreens, drawn in order (paintScreen); the last one takes the keys
 * (handleEvent).
 *
 * Item flag bits:
 * 0x1        text aligned right
 * 0x2        text aligned left (neither 0x1 nor 0x2: centred)
 * 0x4        scrollable text box: up and down scroll it when no item can take the focus that way
 * 0x10       selectable: takes the focus with up and down; select sends 265 with its id
 * 0x100      text centred vertically on the box (a taller one that does not scroll ends at its
 *            bottom)
 * 0x1000     hidden: not drawn and not selectable
 * 0x2000     Railroad.drawSprite: the lower half of the train image
 * 0x4000     not drawn
 * 0x8000     not selectable (0xd000 hides and disables, 0xc000 hides an unused button)
 * 0x20000000 drawn by its owner (soft key labels, dialogs, the map's message boxes): the child
 *            loop of paintScreen leaves it out
 * 0x80000000 framed panel: RailroadMenuScreen draws a frame under it
 * A text box's colour picks its font: Screen.getFont(colour, 1), so 0xffffff, 0xff or 0xff0000.
 *
 * Bundles (.rsg) are UTF-8 text. '#' lines and blank lines are left out; "[Name]" starts a section.
 * In "StringTable" each line is "id=text", "\n" in the text a line break. In a screen's section,
 * "screen left top width height flags" gives its bounds, and each
 * "item id x y w h flags colour focusColour textId" is a child (textId -1: no text). Numbers are
 * decimal or hex with 0x.
 */
class Screen {

	static Vector activeScreens = new Vector();

	// The colour the canvas is cleared with before the screens are drawn
	static int clearColor;

	/**
	 * Two letters per language, picked by Railroad.languageIndex: index 2 gives "de".
	 */
	private static final String LANGUAGES = "enfrdeesit";

	private static Font[] fonts;
	private static int[] fontColors;
	private static int[] fontLayers;

	int flags;
	boolean visible;
	Vector children;
	int left;
	int top;
	int width;
	int height;

	// The text and its lines: line i runs from lineBounds[2 * i] to lineBounds[2 * i + 1]
	String text;
	int lineCount;
	int[] lineBounds;

	private int id;
	private Screen parent;
	private Font font;
	private int color;
	private int focusColor;
	private Screen focus;
	private int scrollTop;
	private Hashtable strings;

	Screen() {
	}

	/**
	 * A resource bundle: keeps the string table named by section for getString.
	 */
	Screen(String file, String section) {
		strings = new Hashtable();
		Vector lines = readSection(file, section);
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			// Everything after the first '=' is the text, so the text may itself hold '='.
			int eq = line.indexOf('=');
			String value = line.substring(eq + 1);
			int esc;
			// Each two-character escape becomes one line break; other backslashes stay as they
			// are.
			while (-1 != (esc = value.indexOf("\\n"))) {
				value = value.substring(0, esc) + '\n' + value.substring(esc + 2);
			}
			// A repeated id keeps the text of its last line.
			strings.put(new Integer(number(line.substring(0, eq).trim())), value);
		}
	}

	/**
	 * A screen laid out by the named section of a bundle, with an item for each of its item lines.
	 * The screen is put on view by its maker.
	 */
	Screen(Screen parent, String file, String section, boolean shown) {
		init(parent, 0, 0, 0, 0, 0, 0);
		Vector lines = readSection(file, section);
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			Vector words = new Vector();
			int start = -1;
			// Runs one past the end so the last word is closed; any character up to ' ', a tab
			// too, splits words.
			for (int c = 0; c <= line.length(); c++) {
				if (c == line.length() || line.charAt(c) <= ' ') {
					if (-1 != start) {
						words.addElement(line.substring(start, c));
					}
					start = -1;
				} else if (-1 == start) {
					start = c;
				}
			}
			int[] v = new int[words.size()];
			// v[0] stays 0, since the keyword is words[0]; a line with fewer numbers than its
			// keyword reads throws.
			for (int w = 1; w < v.length; w++) {
				v[w] = number((String) words.elementAt(w));
			}
			// Bounds stay 0 until a screen line sets them; lines with other keywords are left out.
			if ("screen".equals(words.elementAt(0))) {
				left = v[1];
				top = v[2];
				width = v[3];
				height = v[4];
				flags = v[5];
			} else if ("item".equals(words.elementAt(0))) {
				// The item adds itself to this screen in init; its text comes from
				// Railroad.resources, which must already be loaded.
				new Screen(this, v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8],
					-1 == v[9] ? null : Railroad.resources.getString(v[9]));
			}
		}
	}

	/**
	 * A text box or label, added to its parent's children.
	 */
	Screen(Screen parent, int id, int x, int y, int w, int h, int flags, int color, int focusColor, String text) {
		init(parent, id, x, y, w, h, flags);
		this.color = color;
		this.focusColor = focusColor;
		// Set last, after color: the wrap measures with the font that the colour picks.
		setText(text);
	}

	void init(Screen parent, int id, int x, int y, int w, int h, int flags) {
		this.parent = parent;
		this.id = id;
		left = x;
		top = y;
		width = w;
		height = h;
		this.flags = flags;
		children = new Vector();
		visible = true;
		text = "";
		lineBounds = new int[0];
		if (null != parent) {
			parent.addChild(this);
		}
	}

	static String nonNull(String s) {
		return null == s ? "" : s;
	}

	static String defaultLanguages() {
		return "en";
	}

	/**
	 * The bytes of a resource of the jar, null when it is missing.
	 */
	static byte[] readResource(String name) {
		// Names are looked up from the root of the jar.
		InputStream in = Screen.class.getResourceAsStream('/' + name);
		if (null == in) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The bundle of the language that Railroad.languageIndex picks.
	 */
	static String languageBundle() {
		return "railroad_" + LANGUAGES.substring(2 * Railroad.languageIndex, 2 * Railroad.languageIndex + 2) + ".rsg";
	}

	/**
	 * The lines of a section of a bundle. A bundle that is not there (railroad.rsg or a language
	 * not shipped) is the current language's, else the English one.
	 */
	private static Vector readSection(String file, String section) {
		// Order of fallback: the named file, then the current language's bundle, then English.
		byte[] data = readResource(file);
		if (null == data) {
			data = readResource(languageBundle());
		}
		if (null == data) {
			data = readResource("railroad_en.rsg");
		}
		String all;
		try {
			// Should the runtime lack UTF-8, the platform's default encoding decodes the bytes.
			all = new String(data, "UTF-8");
		} catch (IOException e) {
			all = new String(data);
		}
		Vector lines = new Vector();
		boolean inSection = false;
		int start = 0;
		while (start < all.length()) {
			int end = all.indexOf('\n', start);
			if (-1 == end) {
				end = all.length();
			}
			// A trailing '\r' is cut, so CRLF files read like LF ones.
			String line = all.substring(start, end > start && '\r' == all.charAt(end - 1) ? end - 1 : end);
			start = end + 1;
			if (line.startsWith("[")) {
				// A header without ']' throws; a header of another name ends the section, and a
				// repeated one adds to it.
				inSection = line.substring(1, line.indexOf(']')).equals(section);
			} else if (inSection && 0 != line.trim().length() && !line.startsWith("#")) {
				lines.addElement(line);
			}
		}
		return lines;
	}

	private static int number(String s) {
		if (s.startsWith("0x")) {
			// Parsed as long and cut to int, so bit 31 flags fit: 0x80000000 becomes
			// Integer.MIN_VALUE.
			return (int) Long.parseLong(s.substring(2), 16);
		}
		return (int) Long.parseLong(s);
	}

	String getString(int id) {
		// An id not in the table gives "".
		return nonNull((String) strings.get(new Integer(id)));
	}

	/**
	 * Builds the fonts: font i has colour colors[i] and layer layers[i], and is drawn from
	 * images[i], or else from the font file of its layer, in that layer's style.
	 */
	static void loadFonts(int fileCount, String[] files, int[] sizes, int[] styles, int[][][] framesA, int[][][] framesB,
			int count, int[] colors, int[] layers, String[] images) {
		fonts = new Font[count];
		fontColors = colors;
		fontLayers = layers;
		for (int i = 0; i < count; i++) {
			// An image name replaces the layer's font file, but the layer still gives the style.
			fonts[i] = new Font(null != images[i] ? images[i] : files[layers[i]], styles[layers[i]], colors[i]);
		}
	}

	/**
	 * The font of that colour and layer (Railroad's layerIndexes), null when none is loaded.
	 */
	static Font getFont(int color, int layer) {
		// The first match wins, so a repeated colour and layer pair uses the earlier font;
		// loadFonts must have run.
		for (int i = 0; i < fonts.length; i++) {
			if (color == fontColors[i] && layer == fontLayers[i]) {
				return fonts[i];
			}
		}
		return null;
	}

	Font getFont() {
		if (null == font) {
			// Looked up once and kept; a null result is looked up again on the next call.
			font = getFont(color, 1);
		}
		return font;
	}

	void setFont(Font font) {
		this.font = font;
		// The lines are wrapped again, since their widths depend on the font.
		setText(text);
	}

	/**
	 * Sets the text and wraps it into lines of at most width pixels, at spaces where it can, and
	 * at each '\n'.
	 */
	void setText(String s) {
		text = nonNull(s);
		scrollTop = 0;
		int n = text.length();
		// Every line moves start on by at least one character, so n characters make at most n
		// lines.
		lineBounds = new int[2 * n + 2];
		lineCount = 0;
		int start = 0;
		while (start < n) {
			int end = start;
			int space = -1;
			// n + 1 ends the outer loop when the text runs out; a trailing '\n' thus makes no
			// empty last line.
			int next = n + 1;
			while (end < n) {
				char c = text.charAt(end);
				if ('\n' == c) {
					next = end + 1;
					break;
				}
				// A line always keeps its first character, even one wider than width, so the wrap
				// never stalls.
				if (end > start && getFont().stringWidth(text.substring(start, end + 1), -1) > width) {
					// A space that overflows ends the line and is dropped.
					if (' ' == c) {
						next = end + 1;
					} else if (space > start) {
						// The line breaks at the last space, which is dropped, and the word moves
						// to the next line.
						end = space;
						next = space + 1;
					} else {
						// No space to break at: the word is cut, and the character that overflowed
						// starts the next line.
						next = end;
					}
					break;
				}
				if (' ' == c) {
					space = end;
				}
				end++;
			}
			lineBounds[2 * lineCount] = start;
			lineBounds[2 * lineCount + 1] = end;
			lineCount++;
			start = next;
		}
	}

	int contentHeight() {
		return lineCount * getFont().height;
	}

	int scrollPosition() {
		return scrollTop;
	}

	void addChild(Screen child) {
		// A child is held once, and the last one added is drawn last.
		children.removeElement(child);
		children.addElement(child);
	}

	Screen findItem(int id) {
		for (int i = 0; i < children.size(); i++) {
			Screen child = (Screen) children.elementAt(i);
			if (id == child.id) {
				return child;
			}
		}
		return null;
	}

	static void clearScreens() {
		activeScreens.removeAllElements();
	}

	/**
	 * Puts the screen on view, on top of the others.
	 */
	static void show(Screen screen) {
		activeScreens.addElement(screen);
		screen.activate();
	}

	/**
	 * Opens the screen (event 263) and puts the focus on its first selectable item.
	 */
	void activate() {
		visible = true;
		// Sent before the focus is chosen, so flag changes made while handling 263 count for it.
		handleEvent(263, 0, 0);
		// A focus kept from an earlier activation stays while it can still be selected.
		if (null == focus || !focus.selectable()) {
			focus = null;
			for (int i = 0; i < children.size() && null == focus; i++) {
				if (((Screen) children.elementAt(i)).selectable()) {
					focus = (Screen) children.elementAt(i);
				}
			}
		}
		requestRepaint();
	}

	/**
	 * Takes the screen off view.
	 */
	void close() {
		activeScreens.removeElement(this);
		visible = false;
		requestRepaint();
	}

	/**
	 * Takes the item off its parent.
	 */
	void dispose() {
		// The item must have a parent; one made without a parent throws here.
		parent.children.removeElement(this);
	}

	void requestRepaint() {
		Railroad.canvas.repaint();
	}

	private boolean selectable() {
		// 0x9000 covers hidden 0x1000 and disabled 0x8000; an item only not drawn (0x4000) can
		// still take the focus.
		return 0x10 == (flags & 0x10) && 0 == (flags & 0x9000);
	}

	/**
	 * Draws the screen, when shown, and then its children. A text that does not scroll may run
	 * over its box, inside its parent's.
	 */
	public void paintScreen(Graphics g) {
		// 0x5000 covers hidden 0x1000 and not drawn 0x4000; the children are left out too.
		if (0 == (flags & 0x5000) && visible) {
			// A scrolling box clips to itself, other text to its parent's area, and a top screen
			// to its own bounds.
			Screen area = 4 == (flags & 4) || null == parent ? this : parent;
			g.setClip(area.left, area.top, area.width, area.height);
			paint(g);
			for (int i = 0; i < children.size(); i++) {
				Screen child = (Screen) children.elementAt(i);
				if (0 == (child.flags & 0x20000000)) {
					child.paintScreen(g);
				}
			}
		}
	}

	/**
	 * Draws the text, a scrolling one inside the bounds, and a frame in the focus colour when the
	 * item has the focus.
	 */
	public void paint(Graphics g) {
		if (4 == (flags & 4)) {
			// Narrows the clip that paintScreen set, so a scrolled line cannot spill out of the
			// box.
			g.clipRect(left, top, width, height);
		}
		int y = top - scrollTop;
		if (0x100 == (flags & 0x100) && 0 < lineCount) {
			if (contentHeight() < height) {
				// For example, two lines of 12 in a 40 high box start at top + 8.
				y = top + (height - contentHeight()) / 2;
			} else if (0 == (flags & 4)) {
				// A label taller than its box ends at its bottom.
				y = top + height - contentHeight();
			}
		}
		int x = left + width / 2;
		int anchor = 0x10000;
		if (1 == (flags & 1)) {
			x = left + width;
			// 0x80000 >>> 16 is Graphics.RIGHT, as Font.drawText reads it.
			anchor = 0x80000;
		} else if (2 == (flags & 2)) {
			x = left;
			anchor = 0x40000;
		}
		for (int i = 0; i < lineCount; i++) {
			getFont().drawText(g, x, y + i * getFont().height, text.substring(lineBounds[2 * i], lineBounds[2 * i + 1]), anchor);
		}
		if (null != parent && this == parent.focus) {
			g.setColor(focusColor);
			// drawRect spans one pixel more than its size, so width - 1 and height - 1 keep the
			// frame inside the bounds.
			g.drawRect(left, top, width - 1, height - 1);
		}
	}

	/**
	 * Key events (513 pressed, 514 released, 517 back, 518 select, 273) and 274/275 (hidden, shown)
	 * go to handleKey; 263 and the others are not handled here.
	 */
	public int handleEvent(int event, int action, int keyCode) {
		// 273 is passed on, though handleKey acts only on 513 and 518.
		if (513 == event || 514 == event || 517 == event || 518 == event || 273 == event || 274 == event || 275 == event) {
			return handleKey(event, action, keyCode);
		}
		return 0;
	}

	/**
	 * Up and down move the focus between the selectable items, or else scroll the text boxes; select
	 * (action 8, the left soft key 22, key '5' or event 518) sends 265 with the focused item's id.
	 */
	public int handleKey(int type, int action, int keyCode) {
		// Releases, back, 273 and hide or show events end here with 0, as does a screen with no
		// children.
		if (513 != type && 518 != type || null == children) {
			return 0;
		}
		// Select, 518, is never a move, even when its action is up or down.
		if (518 != type && (Canvas.UP == action || Canvas.DOWN == action)) {
			int step = Canvas.UP == action ? -1 : 1;
			// With no focus indexOf gives -1: down starts at the first child, and up finds none.
			for (int i = children.indexOf(focus) + step; i >= 0 && i < children.size(); i += step) {
				if (((Screen) children.elementAt(i)).selectable()) {
					focus = (Screen) children.elementAt(i);
					return 1;
				}
			}
			int handled = 0;
			// Reached only when no item takes the focus that way; every visible scrolling box then
			// moves, not just one.
			for (int i = 0; i < children.size(); i++) {
				Screen box = (Screen) children.elementAt(i);
				if (4 == (box.flags & 4) && 0 == (box.flags & 0x5000)) {
					// One line height per key, kept from 0 to contentHeight - height: 60 of text
					// in a 40 box with 12 high lines gives 0, 12, 20.
					box.scrollTop = Math.max(0, Math.min(box.contentHeight() - box.height, box.scrollTop + step * box.getFont().height));
					handled = 1;
				}
			}
			return handled;
		}
		if ((Canvas.FIRE == action || 22 == action || Canvas.KEY_NUM5 == keyCode || 518 == type) && null != focus && focus.selectable()) {
			// Sent through handleEvent so that a subclass can answer 265; here it gives 0.
			return handleEvent(265, focus.id, 0);
		}
		return 0;
	}
}
