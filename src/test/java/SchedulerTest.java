/*
 * Checks both sides of Scheduler: a cancelled event never fires, and a new one fires after its
 * delay.
 */
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class SchedulerTest {

    @Test
    void scheduledEventReachesItsScreenAndCancelledOneDoesNot() throws Exception {
        Emulator.start();
        // The first splash schedules its 3000 ms event, which opens the next screen.
        RailroadMenuScreen splash = Emulator.onDisplay(() -> {
            Railroad.menu = new RailroadMenuScreen(0);
            Scheduler.cancel(Railroad.menu);
            return Railroad.menu;
        });
        // 3500 ms is past the splash's 3000 ms delay, so a splash still in place shows the cancel
        // worked.
        Thread.sleep(3500);
        assertSame(splash, Emulator.onDisplay(() -> Railroad.menu));

        Emulator.onDisplay(() -> Scheduler.schedule(splash, 100));
        Emulator.waitUntil(() -> Railroad.menu != splash, 3000);
    }
}
