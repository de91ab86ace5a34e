import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The shipped bundle, read through Screen's loader under the names the code asks for: a section
 * for each screen in RailroadMenuScreen.screenNames with the items the menu code uses, and the
 * string table's soft key labels.
 */
class BundleTest {

    // {screen, ids...}: items the screen's code finds, draws around or sets the text of
    private static final int[][] ITEMS = {
        {8, 400, 401}, {9, 400, 401}, {14, 412, 413}, {15, 360}, {16, 505, 551, 557, 620, 621, 622, 623},
        {21, 612}, {22, 753, 754, 760}, {23, 507, 508, 753, 755}, {26, 760}, {27, 405}, {28, 741},
        {30, 410, 515, 516}, {31, 504, 505, 506, 507, 508}, {32, 520, 521, 522}, {33, 520, 521},
        {34, 410, 515, 516}, {35, 692}, {36, 740}, {37, 504, 505, 506, 507, 508},
        {38, 550, 551, 552, 553, 554, 555, 556, 557}, {47, 414}, {49, 212}, {50, 414}
    };

    // {screen, ids...}: menu choices that handleEvent(265, id) answers
    private static final int[][] CHOICES = {
        {1, 170, 171, 172, 173, 174}, {5, 180, 181}, {6, 201, 202, 203, 204, 205, 206, 207},
        {7, 201, 202, 203, 204, 205, 206}, {46, 201, 202, 203, 204, 205, 206, 207, 211}, {10, 341, 342, 343, 344},
        {12, 101, 1412, 1413, 1414, 1415, 1416, 1417, 1424, 1428}, {13, 101, 1412, 1413, 1414, 1415, 1416, 1417, 1424, 1428},
        {48, 101, 1412, 1413, 1414, 1415, 1416, 1417, 1424, 1428, 2429}, {17, 203, 341, 380, 381, 382, 383, 384, 385},
        {21, 610, 611}, {22, 510, 513}, {23, 600}, {25, 540, 541, 542, 543}, {26, 510, 511, 513, 514},
        {31, 501, 502, 503}, {39, 770, 771, 772, 773, 774}
    };

    @Test
    void eachScreenHasItsSectionWithTheItemsItsCodeUses() throws Exception {
        Emulator.start();
        // Built on the display thread, where the game builds its screens.
        Emulator.onDisplay(() -> {
            Screen[] screens = new Screen[RailroadMenuScreen.screenNames.length];
            for (int i = 0; i < screens.length; i++) {
                // No parent, and nothing is shown; item texts are read from Railroad.resources,
                // which Emulator.start has loaded.
                screens[i] = new Screen(null, "railroad_en.rsg", RailroadMenuScreen.screenNames[i], false);
                // Every section is laid out for the emulator's 240x320 display.
                assertEquals(240, screens[i].width, RailroadMenuScreen.screenNames[i]);
                assertEquals(320, screens[i].height, RailroadMenuScreen.screenNames[i]);
            }
            for (int i = 0; i < ITEMS.length; i++) {
                for (int k = 1; k < ITEMS[i].length; k++) {
                    // The message names the screen and the missing item id.
                    assertNotNull(screens[ITEMS[i][0]].findItem(ITEMS[i][k]), ITEMS[i][0] + ": " + ITEMS[i][k]);
                }
            }
            for (int i = 0; i < CHOICES.length; i++) {
                for (int k = 1; k < CHOICES[i].length; k++) {
                    Screen item = screens[CHOICES[i][0]].findItem(CHOICES[i][k]);
                    assertNotNull(item, CHOICES[i][0] + ": " + CHOICES[i][k]);
                    // Masked with 0x9010 only 0x10 may be left: selectable, and neither hidden nor
                    // disabled.
                    assertEquals(0x10, item.flags & 0x9010, CHOICES[i][0] + ": " + CHOICES[i][k]);
                }
            }
        });
    }

    @Test
    void theStringTableHasEverySoftKeyLabel() {
        // Where railroad.rsg is not in the jar, readSection falls back to the current language's
        // bundle, then the English one.
        Screen table = new Screen("railroad.rsg", "StringTable");
        for (int i = 0; i < RailroadMenuScreen.screenLinks.length; i++) {
            for (int k = 0; k < 2; k++) {
                int id = RailroadMenuScreen.screenLinks[i][k];
                // Id 22 must be the only empty soft key label; every other soft key id needs a
                // text.
                assertEquals(22 == id, "".equals(table.getString(id)), "soft key " + id);
            }
        }
        // Set by the code: the options screen before the first save, the map's keys
        assertNotEquals("", table.getString(54));
        assertNotEquals("", table.getString(43));
        assertNotEquals("", table.getString(32));
        // The route panel splits this text at '/' into two lines
        assertTrue(table.getString(779).indexOf('/') > 0);
    }
}
