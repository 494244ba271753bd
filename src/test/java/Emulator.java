import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Starts the game as MicroEmulator runs it: GameMidlet in the headless device with RMS in memory,
 * once per test JVM (each test class gets its own JVM).
 */
final class Emulator {

    static GameCanvas start() {
        if (GameMidlet.instance == null) {
            Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
        }
        waitFor(() -> GameMidlet.instance != null && current() != null);
        return GameMidlet.instance.canvas;
    }

    static Displayable current() {
        return Display.getDisplay(GameMidlet.instance).getCurrent();
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(5);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
