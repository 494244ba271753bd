import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void yesOnTheExitPromptStopsTheLoopAndDestroysTheMidlet() {
        Emulator.start();
        GameCanvas.targetFps = 200;
        Emulator.waitFor(() -> GameCanvas.state == 1);
        assertNotNull(MIDletBridge.getMIDletContext(GameMidlet.instance));
        MenuScreen.cursor = 4;
        Emulator.press(MenuTest.FIRE);
        Emulator.waitFor(() -> GameCanvas.state == 105);
        Emulator.press(MenuTest.SOFT_LEFT);
        assertFalse(GameCanvas.running);
        Emulator.waitFor(() -> MIDletBridge.getMIDletContext(GameMidlet.instance) == null);
    }
}
