/*
 * Checks three things of Screen: a string table named for a language that is not shipped reads the
 * English one, a text box added to a parent wraps its text within the given width and leaves the
 * parent again on dispose, and keys reach the menu on top, where focus and select change a
 * setting. The last two tests run on the emulator's display thread.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

/**
 * Screen's string tables, the screens it builds from bundle sections with their text boxes, and
 * the keys it passes to the top screen.
 */
class ScreenTest {

    @Test
    void aLanguageNotShippedLooksUpTheEnglishStringTable() {
        Screen english = new Screen("railroad_en.rsg", "StringTable");
        Screen french = new Screen("railroad_fr.rsg", "StringTable");
        // String 23 reads the same from both, so the French name must load the English table.
        assertEquals("Exit", english.getString(23));
        assertEquals("Exit", french.getString(23));
        // "\n" in the bundle is a line break
        assertTrue(english.getString(1411).startsWith("\n"));
    }

    @Test
    void aScreenBuiltFromItsSectionHoldsItsItemsAndWrapsTheirTexts() throws Exception {
        Emulator.start();
        Emulator.onDisplay(() -> {
            Screen main = new Screen(null, "railroad_en.rsg", "Main", false);
            assertNotEquals("", main.findItem(201).text);

            // The text box joins its parent as item 1; its lines are checked below against a width
            // of 60.
            Screen box = new Screen(main, 1, 0, 0, 60, 100, 2, 0xffffff, 0, "one two three four five six\nseven");
            assertSame(box, main.findItem(1));
            StringBuffer words = new StringBuffer();
            // lineBounds holds a start and an end offset for each line, at 2i and 2i + 1. The
            // lines, rejoined with single spaces, must equal the text with its newline turned into
            // a space, so wrapping drops only the space or line break where it splits, as
            // "six\nseven" becoming "six seven" shows.
            for (int i = 0; i < box.lineCount; i++) {
                String line = box.text.substring(box.lineBounds[2 * i], box.lineBounds[2 * i + 1]);
                assertTrue(box.getFont().stringWidth(line, -1) <= 60, line);
                words.append(0 == i ? "" : " ").append(line);
            }
            assertTrue(box.lineCount > 2);
            assertEquals("one two three four five six seven", words.toString());
            assertEquals(box.lineCount * box.getFont().height, box.contentHeight());

            // After dispose the parent no longer finds item 1.
            box.dispose();
            assertNull(main.findItem(1));
        });
    }

    @Test
    void keysGoToTheTopScreenWhoseFocusUpAndDownMoveAndSelectChooses() throws Exception {
        Emulator.start();
        int volume = Emulator.onDisplay(() -> {
            RailroadMenuScreen options = new RailroadMenuScreen(10);
            Railroad.menu = options;
            // Settled after its slide-in, so that it takes keys
            options.animDone = true;
            options.transitionPhase = 0;
            return Railroad.volumeSetting;
        });
        // The focus starts on the first choice (341, sound); the third one (343) is the volume.
        Emulator.key(Railroad.canvas.getKeyCode(Canvas.DOWN));
        Emulator.key(Railroad.canvas.getKeyCode(Canvas.DOWN));
        Emulator.key(Railroad.canvas.getKeyCode(Canvas.DOWN));
        Emulator.key(Railroad.canvas.getKeyCode(Canvas.UP));
        Emulator.key(Railroad.canvas.getKeyCode(Canvas.FIRE));
        assertEquals((volume + 1) % 3, (int) Emulator.onDisplay(() -> Railroad.volumeSetting));
    }
}
