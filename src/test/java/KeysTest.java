/*
 * Checks the key-code-to-slot table by calling keyPressed and keyReleased on the canvas directly.
 * The loop is parked in state 60, so the slots are read back untouched.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeysTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void hold() {
        canvas = Emulator.start();
        // State 60 is neither updated nor painted, so nothing consumes the keys under test.
        GameCanvas.state = 60;
        GameCanvas.inputEnabled = true;
    }

    /**
     * clearKeys must leave every keyDown at 0 and every keyJustReleased at 1; a press then flips
     * only its own slot. Slot -1 matches no index, so it asserts that nothing changed.
     */
    private static void assertSlot(int keyCode, int slot) {
        GameCanvas.clearKeys();
        canvas.keyPressed(keyCode);
        for (int i = 0; i < GameCanvas.keyDown.length; i++) {
            assertEquals("down " + i, i == slot ? 1 : 0, GameCanvas.keyDown[i]);
            assertEquals("released " + i, i == slot ? 0 : 1, GameCanvas.keyJustReleased[i]);
        }
    }

    @Test
    public void everyKeyPressFindsItsSlot() {
        // Pairs of key code and slot. Each direction works from both the keypad code and a number
        // key, as does centre in slot 4; the soft keys, NUM1 and NUM3 have one code each.
        int[][] map = {
            {-1, 0}, {Canvas.KEY_NUM2, 0}, {-2, 1}, {Canvas.KEY_NUM8, 1},
            {-3, 2}, {Canvas.KEY_NUM4, 2}, {-4, 3}, {Canvas.KEY_NUM6, 3},
            {-5, 4}, {Canvas.KEY_NUM5, 4}, {-6, 5}, {-7, 6},
            {Canvas.KEY_NUM1, 7}, {Canvas.KEY_NUM3, 8},
        };
        for (int[] key : map) {
            assertSlot(key[0], key[1]);
        }
    }

    @Test
    public void releaseFreesOnlyTheMovesAndCentre() {
        GameCanvas.clearKeys();
        canvas.keyPressed(-4);
        canvas.keyReleased(-4);
        assertEquals(0, GameCanvas.keyDown[3]);
        assertEquals(1, GameCanvas.keyJustReleased[3]);
        canvas.keyPressed(-6);
        canvas.keyPressed(Canvas.KEY_NUM1);
        // Unlike RIGHT above, releasing these leaves slots 5 and 7 at 1.
        canvas.keyReleased(-6);
        canvas.keyReleased(Canvas.KEY_NUM1);
        assertEquals(1, GameCanvas.keyDown[5]);
        assertEquals(1, GameCanvas.keyDown[7]);
    }

    @Test
    public void ignoredKeysChangeNothing() {
        assertSlot(Canvas.KEY_NUM9, -1);
        assertSlot(Canvas.KEY_POUND, -1);
        // With input disabled even FIRE must leave every slot as clearKeys set it.
        GameCanvas.inputEnabled = false;
        assertSlot(-5, -1);
        GameCanvas.inputEnabled = true;
    }
}
