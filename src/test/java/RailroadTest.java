/*
 * Runs two checks in the emulator: that the five settings written by saveSettings come back from
 * loadSettings, and that updateTutorial moves an open menu on or closes it, depending on the
 * tutorial step. Each test undoes its changes: the settings test restores and saves the earlier
 * values, and the map test stops the game's timer, ends the game and opens menu 6 again in a
 * finally block.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RailroadTest {

    @Test
    void settingsSavedToPrefsDatComeBackOnLoad() throws Exception {
        Emulator.start();
        // The values are captured, changed, read back and restored inside one onDisplay call,
        // which returns the loaded array, so the assertion runs after the prefs record already
        // holds the earlier values again.
        int[] read = Emulator.onDisplay(() -> {
            int[] before = { Railroad.soundSetting, Railroad.musicSetting, Railroad.volumeSetting,
                    Railroad.levelSetting, Railroad.progressSetting };
            // Each value differs from its load default (1, 1, 1, 0, 0), so any field that
            // loadSettings did not read back would show up as a mismatch.
            Railroad.soundSetting = 0;
            Railroad.musicSetting = 0;
            Railroad.volumeSetting = 2;
            Railroad.levelSetting = 4;
            Railroad.progressSetting = 3;
            Railroad.saveSettings();
            // loadSettings starts from its defaults (1, 1, 1, 0, 0) before reading the record.
            Railroad.loadSettings();
            int[] loaded = { Railroad.soundSetting, Railroad.musicSetting, Railroad.volumeSetting,
                    Railroad.levelSetting, Railroad.progressSetting };
            // Restoring and saving a second time leaves the prefs record as the test found it.
            Railroad.soundSetting = before[0];
            Railroad.musicSetting = before[1];
            Railroad.volumeSetting = before[2];
            Railroad.levelSetting = before[3];
            Railroad.progressSetting = before[4];
            Railroad.saveSettings();
            return loaded;
        });
        assertArrayEquals(new int[] { 0, 0, 2, 4, 3 }, read);
    }

    @Test
    void theMapMovesItsMenuOnAndClosesIt() throws Exception {
        Emulator.start();
        // A tutorial game at step 14, with the station menu (26) open over it.
        GameScreen game = Emulator.onDisplay(() -> {
            GameScreen g = new GameScreen(null, 0);
            // The game's own timer is stopped, so only the updateTutorial calls below move it on.
            GameCanvas.stopTimer(g);
            g.tutorialStep = 14;
            Railroad.selectedStation = 0;
            Railroad.menu = new RailroadMenuScreen(26);
            g.updateTutorial();
            return g;
        });
        try {
            // Step 14 moves the station menu on to the train purchase menu (36).
            Emulator.waitUntil(() -> Railroad.menu != null && 36 == RailroadMenuScreen.currentScreen, 10000);
            // Step 13 accepts only item 0: for another item it sends the menu back to the map.
            Emulator.onDisplay(() -> {
                game.mode = 0;
                game.tutorialStep = 13;
                Railroad.selectedStation = 1;
                game.updateTutorial();
            });
            Emulator.waitUntil(() -> Railroad.menu == null, 10000);
            // Once the menu is gone, the game is the layout again.
            assertEquals(game, Railroad.layout);
        } finally {
            // Cleanup runs in finally, so a waitUntil that times out still ends the game and opens
            // menu 6.
            Emulator.onDisplay(() -> {
                GameCanvas.stopTimer(game);
                GameScreen.endGame();
                Railroad.menu = new RailroadMenuScreen(6);
            });
        }
    }
}
