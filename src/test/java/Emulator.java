import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs the MIDlet Railroad in MicroEmulator, started once per JVM in this process: headless, on a
 * 240x320 display, with record stores in memory, and with the game's classes loaded by the test
 * class loader, so tests see the same statics as the game.
 */
final class Emulator {

    private static boolean started;

    /** Starts the MIDlet if needed and waits until its loading has ended and a screen shows. */
    static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            // Runs once per JVM; the MIDlet keeps running, so later calls only wait.
            org.microemu.app.Main.main(new String[] { "--headless", "--appclassloader", "system",
                    "--resizableDevice", "240", "320", "Railroad" });
        }
        // Up to 600 times 50 ms, 30 s, for the MIDlet to set its display and canvas.
        for (int i = 0; i < 600 && (Railroad.display == null || Railroad.canvas == null); i++) {
            Thread.sleep(50);
        }
        // state 0 means Railroad.initResources has finished loading.
        waitUntil(() -> Railroad.canvas.state == 0 && !Screen.activeScreens.isEmpty(), 60000);
    }

    /** Runs the code on the display thread and returns its result. */
    static <T> T onDisplay(Callable<T> code) throws Exception {
        // result[0] holds the value, result[1] whatever was thrown on the display thread.
        final Object[] result = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        Railroad.display.callSerially(() -> {
            try {
                result[0] = code.call();
            } catch (Throwable t) {
                result[1] = t;
            }
            // Counted down after the catch, so a failing call still frees the test thread at once.
            done.countDown();
        });
        if (!done.await(60, TimeUnit.SECONDS)) {
            throw new AssertionError("display thread busy");
        }
        if (result[1] instanceof Exception) {
            throw (Exception) result[1];
        }
        // Assertion failures are Errors, so they are thrown again here on the test thread, where
        // JUnit sees them.
        if (result[1] != null) {
            throw (Error) result[1];
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    static void onDisplay(Runnable code) throws Exception {
        onDisplay(() -> {
            code.run();
            return null;
        });
    }

    /** Checks the condition on the display thread every 50 ms until it holds. */
    static void waitUntil(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Each check runs on the display thread; the sleep between checks leaves that thread free
        // to work.
        while (!onDisplay(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + ms + " ms");
            }
            Thread.sleep(50);
        }
    }

    /**
     * A new game on the first map, as leaving the menus starts one, with its clock stopped and
     * played on as after its tutorial was won: no tutorial steps and no level end.
     */
    static GameScreen newGame() throws Exception {
        start();
        return onDisplay(() -> {
            if (null != Railroad.menu) {
                Railroad.menu.close();
                Railroad.menu = null;
            }
            Railroad.loadingSave = false;
            GameScreen game = new GameScreen(null, 0);
            // Stopped so that the tests alone drive update.
            GameCanvas.stopTimer(game);
            game.tutorialStep = -1;
            game.campaignDone = true;
            return game;
        });
    }

    /** A menu screen as the map opens it, settled so that it takes keys. */
    static RailroadMenuScreen menu(int screen) {
        RailroadMenuScreen m = new RailroadMenuScreen(screen);
        Railroad.menu = m;
        m.animDone = true;
        m.transitionPhase = 0;
        return m;
    }

    /**
     * Lays track from the home station to the last one, as StationConnect does, with money to pay
     * for it; returns the route's price.
     */
    static int connect(GameScreen game) {
        Railroad.selectedStation = 0;
        Railroad.targetStation = game.trainCount - 1;
        game.money = 1000;
        game.enterRouteMode();
        // Read before the key, which pays for the route.
        int price = game.price;
        game.handleKey(513, 8, 8);
        return price;
    }

    /** Ends the game, if one runs, and opens the Main menu, so that test order does not matter. */
    static void backToMainMenu() throws Exception {
        onDisplay(() -> {
            if (null != Railroad.layout) {
                // Stopped before endGame, so no queued tick reaches the ended game.
                GameCanvas.stopTimer(Railroad.layout);
                GameScreen.endGame();
            }
            Railroad.menu = new RailroadMenuScreen(6);
        });
    }

    /** Presses and releases a key (a MIDP key code, such as '5' or -6) through GameCanvas. */
    static void key(int keyCode) throws Exception {
        onDisplay(() -> {
            // Both run on the display thread, as MIDP delivers keys there.
            Railroad.canvas.keyPressed(keyCode);
            Railroad.canvas.keyReleased(keyCode);
        });
    }
}
