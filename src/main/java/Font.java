import javax.microedition.lcdui.Graphics;

/**
 * A font of the game in one colour. The glyphs are the system font's: the font file holds the
 * MIDP size to draw with (8 small, 0 medium, 16 large) as plain text.
 */
final class Font {

	int height;

	private final javax.microedition.lcdui.Font font;
	private final int color;

	/**
	 * file: the font file (or the variant's image file), read through Screen.readResource;
	 * style: the MIDP style (0 plain, 1 bold); color: 0xRRGGBB.
	 */
	Font(String file, int style, int color) {
		// A missing file throws here, since readResource then gives null; spaces and line breaks
		// around the number are trimmed before it is parsed.
		int size = Integer.parseInt(new String(Screen.readResource(file)).trim());
		this.font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM, style, size);
		this.color = color;
		this.height = font.getHeight();
	}

	/**
	 * Width of the first length characters of s; -1 measures the whole string.
	 */
	int stringWidth(String s, int length) {
		// Any length other than -1 must not pass s.length(), or substringWidth throws.
		return font.substringWidth(s, 0, length < 0 ? s.length() : length);
	}

	/**
	 * y is the top of the text. The upper half of anchor is the MIDP horizontal anchor (0x10000
	 * centred on x, 0x40000 starting at x); the lower half is 0 or Graphics.TOP.
	 */
	void drawText(Graphics g, int x, int y, String text, int anchor) {
		g.setFont(font);
		g.setColor(color);
		// Only the upper half reaches MIDP, with TOP always added: 0x10000 >>> 16 is 1, HCENTER;
		// 0x40000 gives 4, LEFT; 0x80000 gives 8, RIGHT.
		g.drawString(text, x, y, anchor >>> 16 | Graphics.TOP);
	}
}
