import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The MIDlet's only Displayable. It draws the loading bar while the game loads and then every
 * active screen, passes the keys to the top screen and runs the timer of the map view.
 */
public class GameCanvas extends Canvas {

	// Not 0 while Railroad.initResources loads: the bar shows loadProgress of loadCount steps.
	public int state = 1;
	public int loadProgress;
	public int loadCount = 3;
	// Not 0 while a map loads: each flush() moves it on, and the bar shows loadStage - 1 of
	// loadCount steps.
	public int loadStage;

	private final Railroad midlet;

	private static Timer timer;
	private static GameScreen timedScreen;
	private static int timerPeriod;
	private static boolean paused;

	GameCanvas(Railroad midlet) {
		this.midlet = midlet;
		// The screens draw their own soft key labels, so the whole display is the game's.
		setFullScreenMode(true);
	}

	protected void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		g.setClip(0, 0, w, h);
		g.setColor(Screen.clearColor);
		g.fillRect(0, 0, w, h);
		if (0 != state || 0 != loadStage) {
			// The first flush sets loadStage to 1 and the bar stays empty; with loadCount 3, the
			// fourth flush fills it.
			int done = 0 != state ? loadProgress : loadStage - 1;
			g.setColor(0);
			g.drawRect(w / 4, h / 2 - 4, w / 2, 8);
			// The product is divided last, so on a 240 wide display with 2 of 3 steps done the bar
			// is 120 * 2 / 3 = 80 pixels.
			g.fillRect(w / 4, h / 2 - 4, w / 2 * done / loadCount, 8);
			return;
		}
		for (int i = 0; i < Screen.activeScreens.size(); i++) {
			((Screen) Screen.activeScreens.elementAt(i)).paintScreen(g);
		}
	}

	/**
	 * Draws the display now.
	 */
	void refresh() {
		repaint();
		// serviceRepaints waits until paint has run, so each loading step shows before the next
		// one starts on the same thread.
		serviceRepaints();
	}

	/**
	 * One more step of the map's loading.
	 */
	void flush() {
		loadStage++;
		refresh();
	}

	/**
	 * The right soft key is the back event 517 and the left one the select event 518.
	 */
	protected void keyPressed(int keyCode) {
		// Any other key is a plain press, 513.
		sendKey(-7 == keyCode ? 517 : -6 == keyCode ? 518 : 513, keyCode);
	}

	protected void keyReleased(int keyCode) {
		sendKey(514, keyCode);
	}

	protected void hideNotify() {
		send(274, 0, 0);
	}

	protected void showNotify() {
		send(275, 0, 0);
	}

	/**
	 * The soft keys become actions 22 (left) and 21 (right), the other keys their game action,
	 * or their own code when they have none.
	 */
	private void sendKey(int event, int keyCode) {
		int action = keyCode;
		if (-6 == keyCode) {
			action = 22;
		} else if (-7 == keyCode) {
			action = 21;
		} else if (0 != getGameAction(keyCode)) {
			// A key with no game action gives 0 here and keeps its own code as the action.
			action = getGameAction(keyCode);
		}
		send(event, action, keyCode);
	}

	private void send(int event, int action, int keyCode) {
		if (Screen.activeScreens.isEmpty()) {
			return;
		}
		((Screen) Screen.activeScreens.lastElement()).handleEvent(event, action, keyCode);
		// Only asks for a redraw; paint runs later.
		repaint();
	}

	void exit() {
		// The map's timer is cancelled before quitting, so no tick is queued after it.
		stopTimer(timedScreen);
		midlet.quit();
	}

	/**
	 * Calls screen.update every period milliseconds, on the display thread, until stopTimer.
	 */
	static void startTimer(GameScreen screen, int period) {
		// There is only one timer, so any running one is cancelled first; stopTimer clears
		// timedScreen, so the new screen is stored after it.
		stopTimer(timedScreen);
		timedScreen = screen;
		timerPeriod = period;
		// While paused only the screen and period are kept, and resume starts the timer.
		if (!paused) {
			runTimer();
		}
	}

	static void stopTimer(GameScreen screen) {
		if (null != timer) {
			timer.cancel();
			timer = null;
		}
		timedScreen = null;
	}

	/**
	 * The MIDlet is paused: the map's timer stops until resume.
	 */
	static void pause() {
		paused = true;
		if (null != timer) {
			timer.cancel();
			timer = null;
		}
	}

	static void resume() {
		paused = false;
		// Nothing starts when no screen is timed or a timer already runs.
		if (null != timedScreen && null == timer) {
			runTimer();
		}
	}

	private static void runTimer() {
		// Captured now: a tick queued before stopTimer or a later startTimer finds another
		// timedScreen and does nothing.
		final GameScreen screen = timedScreen;
		final Runnable tick = new Runnable() {
			public void run() {
				if (screen == timedScreen) {
					screen.update(0, 0);
				}
			}
		};
		// A cancelled Timer cannot schedule again, so every start makes a new one.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				// The timer thread only queues the tick, so update runs on the display thread, in
				// order with keys and paint.
				Railroad.display.callSerially(tick);
			}
		}, timerPeriod, timerPeriod);
	}
}
