import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The start chain, help and about, the map's cursor, pause, the end of a level and the demo
 * menus, played with keys through GameCanvas. Runs in the emulator.
 */
class JobsTest {

    /**
     * Goes through the canvas's key code for a game action, so the tests do not depend on one
     * keypad's layout.
     */
    private static int key(int gameAction) {
        return Railroad.canvas.getKeyCode(gameAction);
    }

    private static int screen() throws Exception {
        // Reads -1 when no menu is open, because currentScreen is static and could still hold the
        // last screen shown.
        return Emulator.onDisplay(() -> null == Railroad.menu ? -1 : RailroadMenuScreen.currentScreen);
    }

    /** Runs the menu's 250 ms ticks until its slide has ended, through the screens it opens. */
    private static void settle() throws Exception {
        Emulator.onDisplay(() -> {
            // Railroad.menu is read again on every pass because update can replace or close it.
            // The 100-tick cap ends the loop if a slide never settles.
            for (int i = 0; i < 100 && null != Railroad.menu
                    && !(Railroad.menu.animDone && -1 == Railroad.menu.nextScreen); i++) {
                Railroad.menu.update(0, 250);
            }
        });
    }

    @AfterEach
    void backToMainMenu() throws Exception {
        Emulator.backToMainMenu();
    }

    @Test
    void splashScreensAndSoundSelectLeadToTheMainMenu() throws Exception {
        Emulator.start();
        Emulator.onDisplay(() -> {
            // The first splash, as the MIDlet opens it; each 3000 ms tick moves the chain on.
            Railroad.menu = new RailroadMenuScreen(0);
            // The 10-tick cap stops a broken chain from looping forever. The assertion below then
            // fails on the screen it stopped at.
            for (int i = 0; i < 10 && 5 != RailroadMenuScreen.currentScreen; i++) {
                Railroad.menu.update(0, 3000);
            }
        });
        assertEquals(5, screen());
        settle();
        Emulator.key(key(Canvas.FIRE));
        settle();
        assertEquals(46, screen());
    }

    @Test
    void directionKeysMoveTheCursorAndSelectOpensTheStationUnderIt() throws Exception {
        GameScreen game = Emulator.newGame();
        int x = Emulator.onDisplay(() -> game.cursorX);
        Emulator.key(key(Canvas.RIGHT));
        // The cast picks the int overload of assertEquals instead of comparing an int with an
        // Integer.
        assertEquals(x + 1, (int) Emulator.onDisplay(() -> game.cursorX));
        // LEFT undoes the move, so FIRE opens the station under the cursor's starting place.
        Emulator.key(key(Canvas.LEFT));
        Emulator.key(key(Canvas.FIRE));
        assertEquals(26, screen());
        Emulator.onDisplay(() -> assertEquals(game.itemName(Railroad.selectedStation), Railroad.menu.findItem(760).text));
    }

    @Test
    void rightSoftKeyPausesTheMapAndResumeGoesBackToIt() throws Exception {
        GameScreen game = Emulator.newGame();
        // -7 is the right soft key's code in the emulator.
        Emulator.key(-7);
        assertEquals(17, screen());
        settle();
        Emulator.key(key(Canvas.FIRE));
        settle();
        Emulator.onDisplay(() -> {
            // Resume closes the menu outright and leaves the game as the top screen, not
            // mid-transition.
            assertNull(Railroad.menu);
            assertSame(game, Screen.activeScreens.lastElement());
            assertFalse(game.transitioning);
        });
    }

    @Test
    void metGoalOpensVictoryAndStoresTheProgressInPrefs() throws Exception {
        GameScreen game = Emulator.newGame();
        int[] read = Emulator.onDisplay(() -> {
            // Kept to be written back, because the victory stores progress in prefs.
            int[] before = { Railroad.progressSetting, Railroad.levelSetting };
            boolean campaign = Railroad.campaign;
            Railroad.campaign = true;
            Railroad.progressSetting = 0;
            Railroad.levelSetting = 0;
            // The tutorial's last step; the first level has no goal beyond it.
            game.campaignDone = false;
            game.tutorialStep = 37;
            game.update(0, 0);
            // Zeroed before loading, so the 1s asserted below come from prefs and not from what
            // update left in the fields.
            Railroad.progressSetting = 0;
            Railroad.levelSetting = 0;
            Railroad.loadSettings();
            int[] loaded = { RailroadMenuScreen.currentScreen, Railroad.progressSetting, Railroad.levelSetting };
            Railroad.campaign = campaign;
            Railroad.progressSetting = before[0];
            Railroad.levelSetting = before[1];
            // Saved again so prefs hold the values from before the test.
            Railroad.saveSettings();
            return loaded;
        });
        assertEquals(16, read[0]);
        assertEquals(1, read[1]);
        assertEquals(1, read[2]);
    }

    @Test
    void helpOpensItsTopicAndAboutOpensAndBothGoBack() throws Exception {
        Emulator.start();
        Emulator.onDisplay(() -> {
            Railroad.menu = new RailroadMenuScreen(46);
        });
        settle();
        // Help (203) is the fourth item, About (205) the sixth. With no buy menu the demo opens
        // HelpMenuNoGames; a topic goes back to the demo's help, whose last item is HelpDemoInfo.
        int[][] steps = { { 3, 13 }, { 0, 14 }, { -1, 48 }, { 9, 49 }, { -1, 48 }, { -1, 46 },
            { 5, 20 }, { -1, 46 } };
        // A negative count means pressing the right soft key to go back, instead of moving down
        // and selecting.
        for (int[] step : steps) {
            for (int i = 0; i < step[0]; i++) {
                Emulator.key(key(Canvas.DOWN));
            }
            Emulator.key(step[0] < 0 ? -7 : key(Canvas.FIRE));
            settle();
            assertEquals(step[1], screen());
        }
    }

    @Test
    void mainDemoOpensBuyFullVersionAndMoreGamesAndGoesBack() throws Exception {
        Emulator.start();
        Emulator.onDisplay(() -> {
            Railroad.menu = new RailroadMenuScreen(46);
        });
        settle();
        // Buy full version (211) is the third item, More games (207) the seventh.
        Emulator.key(key(Canvas.DOWN));
        Emulator.key(key(Canvas.DOWN));
        Emulator.key(key(Canvas.FIRE));
        settle();
        assertEquals(47, screen());
        Emulator.key(-7);
        settle();
        assertEquals(46, screen());
        // Six presses from the first item reach the seventh, so going back leaves the focus on the
        // top item.
        for (int i = 0; i < 6; i++) {
            Emulator.key(key(Canvas.DOWN));
        }
        Emulator.key(key(Canvas.FIRE));
        settle();
        assertEquals(45, screen());
        Emulator.key(-7);
        settle();
        assertEquals(46, screen());
        assertTrue(RailroadMenuScreen.isDemo);
    }
}
