/*
 * Checks the launch-counted trial: for TRIAL_LAUNCHES launches the game's canvas stays current,
 * and the launch after that shows a Form. relaunch clears GameMidlet's static started flag by
 * reflection before calling startApp, so each call acts like a fresh process.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;

import com.fourthpass.billing.midp.TrialOnLaunches;

import org.junit.Test;

public class TrialTest {

    /** A new process: GameMidlet's once-per-process flag cleared, then the host's startApp. */
    private static void relaunch() throws Exception {
        Field started = GameMidlet.class.getDeclaredField("isMasTrialStarted");
        started.setAccessible(true);
        started.set(null, false);
        GameMidlet.instance.startApp();
    }

    @Test
    public void launchesInsideTheTrialShowTheGameAndTheNextIsRefused() throws Exception {
        GameCanvas canvas = Emulator.start();
        assertSame(canvas, Emulator.current());
        // The emulator's own launch was the first.
        for (int i = 1; i < TrialOnLaunches.TRIAL_LAUNCHES; i++) {
            relaunch();
            assertSame(canvas, Emulator.current());
        }
        relaunch();
        Emulator.waitFor(() -> Emulator.current() instanceof Form);
        // This call only reads the stored count, so it confirms the limit is reached without
        // counting another launch.
        assertTrue(TrialOnLaunches.expirationOnLaunches(GameMidlet.instance));
    }
}
