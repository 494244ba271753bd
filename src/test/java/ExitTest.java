/*
 * Drives the main menu's exit entry (cursor 4) to the prompt in state 105 and checks that
 * SOFT_LEFT stops the loop and drops the MIDlet's context.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void yesOnTheExitPromptStopsTheLoopAndDestroysTheMidlet() {
        Emulator.start();
        GameCanvas.targetFps = 200;
        Emulator.waitState(1);
        assertNotNull(MIDletBridge.getMIDletContext(GameMidlet.instance));
        MenuScreen.cursor = 4;
        Emulator.press(Emulator.FIRE, 105);
        Emulator.press(Emulator.SOFT_LEFT);
        assertFalse(GameCanvas.running);
        Emulator.waitFor(() -> MIDletBridge.getMIDletContext(GameMidlet.instance) == null);
    }
}
