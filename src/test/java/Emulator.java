/*
 * Boots the game once per JVM inside MicroEmulator's headless device and gives tests helpers to
 * drive it from outside the game thread. start instruments and defines Stage, launches GameMidlet
 * and returns its canvas; every other helper assumes start has already run. Key input goes through
 * press, which waits for settled (no thread inside GameCanvas.setState), presses, then waits for
 * the game to zero every keyDown slot before releasing. All waiting goes through waitFor, which
 * polls every 5 ms and fails the test after 30 seconds.
 */
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;
import org.microemu.app.classloader.ClassPreprocessor;
import org.microemu.app.classloader.InstrumentationConfig;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Starts the game as MicroEmulator runs it: GameMidlet in the headless device with RMS in memory,
 * once per test JVM (each test class gets its own JVM).
 */
final class Emulator {

    /** Key codes MicroEmulator hands a full-screen Canvas. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7;

    /**
     * Both guards skip work already done in this JVM, so later calls from the same test class only
     * wait and hand back the same canvas.
     */
    static GameCanvas start() {
        if (MIDletResourceLoader.classLoader == null) {
            // MicroEmulator's MIDlet class loader rewrites Class.getResourceAsStream so that Stage's
            // "a".getClass() finds the MIDlet's resources, as on a phone; Stage is loaded so here.
            MIDletResourceLoader.classLoader = Emulator.class.getClassLoader();
            // Lookup.defineClass puts the instrumented Stage in Emulator's own loader and package.
            // It must run before anything refers to Stage, because defining a name that loader
            // already holds throws LinkageError, which surfaces here as AssertionError.
            try (InputStream stage = Emulator.class.getResourceAsStream("/Stage.class")) {
                MethodHandles.lookup().defineClass(
                        ClassPreprocessor.instrument(stage, new InstrumentationConfig()));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        if (GameMidlet.instance == null) {
            Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
        }
        // The order inside the && matters: current() dereferences GameMidlet.instance, so the null
        // check has to come first.
        waitFor(() -> GameMidlet.instance != null && current() != null);
        return GameMidlet.instance.canvas;
    }

    static void waitState(int state) {
        // Checking settled as well keeps a state that setState has set but not finished with from
        // counting as reached.
        waitFor(() -> GameCanvas.state == state && settled());
    }

    /** True once no thread is inside GameCanvas.setState, which sets the state before clearing keys. */
    static boolean settled() {
        // Walks every live thread's stack. One GameCanvas.setState frame anywhere means a state
        // change is half done and could still clear keys.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).noneMatch(
                f -> f.getMethodName().equals("setState") && f.getClassName().equals("GameCanvas"));
    }

    /** Presses a key, once no setState can clear it, until the game has read it; then lets it go. */
    static void press(int keyCode) {
        waitFor(Emulator::settled);
        GameMidlet.instance.canvas.keyPressed(keyCode);
        // Releasing before the game reads the key would lose the press, so all slots back at 0 is
        // taken as the sign that it was consumed.
        waitFor(() -> {
            for (byte down : GameCanvas.keyDown) {
                if (down != 0) {
                    return false;
                }
            }
            return true;
        });
        GameMidlet.instance.canvas.keyReleased(keyCode);
    }

    /** Presses a key and waits for the state it leads to. */
    static void press(int keyCode, int state) {
        press(keyCode);
        waitState(state);
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, not its superclasses;
            // setAccessible lets private fields such as MenuScreen's scrollBar be read.
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Displayable current() {
        return Display.getDisplay(GameMidlet.instance).getCurrent();
    }

    static void waitFor(BooleanSupplier condition) {
        // A 30-second deadline turns a hang into a test failure rather than a stuck build.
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
