import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The timed events of the menu screens. schedule(screen, ms) calls screen.update(0, ms) every ms
 * milliseconds on the display thread and then redraws, until cancel(screen) or until the screen
 * is no longer active. A screen has one such event at a time: scheduling again replaces it.
 */
final class Scheduler {

	private static final Timer timer = new Timer();
	private static final Hashtable tasks = new Hashtable();

	static void schedule(final RailroadMenuScreen screen, final int ms) {
		// Cancelled and removed first, so a screen never has two tasks running.
		cancel(screen);
		final TimerTask task = new TimerTask() {
			public void run() {
				// The check below compares this task with the table's entry, because cancel cannot
				// take back a run that callSerially has already queued.
				final TimerTask self = this;
				Railroad.display.callSerially(new Runnable() {
					public void run() {
						// Dropped when cancelled or replaced after it was queued, or when the
						// screen has been closed.
						if (self != tasks.get(screen)) {
							return;
						}
						if (!Screen.activeScreens.contains(screen)) {
							Scheduler.cancel(screen);
							return;
						}
						screen.update(0, ms);
						Railroad.canvas.repaint();
					}
				});
			}
		};
		tasks.put(screen, task);
		// First run after ms, then every ms; all screens share this one timer thread.
		timer.schedule(task, ms, ms);
	}

	static void cancel(RailroadMenuScreen screen) {
		TimerTask task = (TimerTask) tasks.remove(screen);
		if (null != task) {
			task.cancel();
		}
	}
}
