import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GameCanvasTest {

    @Test
    void gameClockTicksThroughTheCanvasAndStopsWhilePaused() throws Exception {
        Emulator.start();
        // A new game, as the menus start one; its constructor starts the 250 ms timer.
        GameScreen game = Emulator.onDisplay(() -> {
            Railroad.layout = new GameScreen(null, 0);
            // Time stands still in the tutorial's messages, and on a fresh map until something
            // has happened.
            Railroad.layout.tutorialStep = -1;
            Railroad.layout.tick = 1;
            return Railroad.layout;
        });
        try {
            int start = Emulator.onDisplay(() -> game.frameTimer);
            // frameTimer must gain 500 within 3 s, or the timer is not ticking.
            Emulator.waitUntil(() -> game.frameTimer >= start + 500, 3000);

            Emulator.onDisplay(() -> GameCanvas.pause());
            int paused = Emulator.onDisplay(() -> game.frameTimer);
            // One second is four 250 ms periods, so a running timer would have moved frameTimer.
            Thread.sleep(1000);
            assertEquals(paused, (int) Emulator.onDisplay(() -> game.frameTimer));

            Emulator.onDisplay(() -> GameCanvas.resume());
            Emulator.waitUntil(() -> game.frameTimer >= paused + 500, 3000);
        } finally {
            // Back to the main menu, which ends the game.
            Emulator.onDisplay(() -> {
                // Stopped before endGame, so no tick reaches the ended game.
                GameCanvas.stopTimer(game);
                GameScreen.endGame();
                Railroad.menu = new RailroadMenuScreen(6);
            });
        }
    }
}
