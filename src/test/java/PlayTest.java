/*
 * Plays stage 1 through the real loop at 200 frames a second, using the emulator's key helpers and
 * reading game statics to check movement, spraying, hazards, pause, failure and stage clear. Each
 * test starts from newGame, which leaves the hero idle in state 40 after the opening script. Tests
 * then move the hero with place and steer with hold or press. Because the loop keeps running
 * between steps, checks wait on conditions wherever timing matters.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Stage 1 played through the running game loop, from the main menu. */
public class PlayTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void start() {
        canvas = Emulator.start();
        GameCanvas.targetFps = 200;
        Emulator.waitState(1);
    }

    @Before
    public void newGame() {
        // FIRE on a fresh menu (cursor 0) enters state 50. FIRE is then pressed until the script's
        // pages run out, and state 40 is awaited.
        MenuTest.menu(0);
        Emulator.press(Emulator.FIRE, 50);
        while (GameCanvas.state == 50) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.waitState(40);
    }

    static boolean at(int col, int row) {
        // Tiles are 8 pixels wide, so dividing a pixel position by 8 gives the column or row.
        return Hero.posX / 8 == col && Hero.posY / 8 == row;
    }

    /** Puts the idle hero on a tile, as Stage.load does, and waits a few frames. */
    static void place(int col, int row, int direction) {
        // Waiting for idle first stops a step in progress from carrying the hero off the new tile.
        // The 50 ms sleep lets about ten frames run at 200 fps.
        Emulator.waitFor(() -> Hero.state == Hero.STATE_IDLE);
        Hero.setPosition(col, row, direction);
        Emulator.sleep(50);
    }

    /** Holds a key until the condition holds, then lets it go. */
    static void hold(int keyCode, java.util.function.BooleanSupplier until) {
        canvas.keyPressed(keyCode);
        Emulator.waitFor(until);
        canvas.keyReleased(keyCode);
        // The hero may still be mid-step when the key goes up, so the test waits for idle before
        // the next move.
        Emulator.waitFor(() -> Hero.state == Hero.STATE_IDLE);
    }

    static Sprite entityAt(int col, int row) {
        for (Sprite s : Stage.entities) {
            if (s != null && s.isAt(col, row)) {
                return s;
            }
        }
        return null;
    }

    @Test
    public void newGameLoadsStageOneWithFullLivesAndTime() {
        assertEquals(1, GameCanvas.stageNumber);
        assertEquals(40, TileMap.mapWidth);
        assertEquals(5, Hero.lives);
        assertTrue(Stage.timeMax > 0 && Stage.timeLeft > Stage.timeMax / 2);
        assertTrue(Stage.countActive() > 0);
    }

    @Test
    public void openingScriptWalksPansAndTalks() {
        MenuTest.menu(0);
        Emulator.press(Emulator.FIRE, 50);
        // Follows the script as it plays: the walk to (14,17), the camera at (0,0), then panned to
        // (32,48), then the first wrapped dialogue line.
        Emulator.waitFor(() -> at(14, 17));
        Emulator.waitFor(() -> GameCanvas.cameraX == 0 && GameCanvas.cameraY == 0);
        Emulator.waitFor(() -> GameCanvas.cameraX == 32 && GameCanvas.cameraY == 48);
        Emulator.waitFor(() -> Stage.wrappedLines != null);
        assertTrue(Stage.dialogLines[0].startsWith(Stage.wrappedLines[0]));
        int pages = 0;
        while (GameCanvas.state == 50) {
            // FIRE and SOFT_RIGHT alternate to turn pages. At least ten turns are needed, and the
            // script's slot in events is nulled once it is done.
            Emulator.press(pages % 2 == 0 ? Emulator.FIRE : Emulator.SOFT_RIGHT);
            pages++;
        }
        assertTrue(pages >= 10);
        assertNull(Stage.events[0]);
        assertEquals(40, GameCanvas.state);
    }

    @Test
    public void heldDirectionTurnsThenWalksUntilWallsAndClosedDoors() {
        assertTrue(at(14, 17));
        // RIGHT turns the hero to direction 3 and walks it until column 16. posX % 8 of 3 shows it
        // rests on a tile's standing offset, not mid-step.
        hold(Emulator.RIGHT, () -> Hero.posX / 8 >= 16);
        assertEquals(3, Hero.direction);
        assertEquals(3, Hero.posX % 8);
        place(14, 12, 0);
        canvas.keyPressed(Emulator.UP);
        // 200 ms is about 40 frames at 200 fps, so staying on (14,12) means the way up is blocked,
        // not slow.
        Emulator.sleep(200);
        canvas.keyReleased(Emulator.UP);
        assertTrue(at(14, 12));
        place(21, 12, 0);
        canvas.keyPressed(Canvas.KEY_NUM2);
        Emulator.sleep(200);
        canvas.keyReleased(Canvas.KEY_NUM2);
        assertTrue(at(21, 12));
        // The camera must keep the hero between screen rows 5 and 9, that is 40 to 72 pixels from
        // its top.
        int y = Hero.posY - GameCanvas.cameraY;
        assertTrue(y >= 8 * 5 && y <= 8 * 9);
    }

    @Test
    public void sprayPutsOutTheFireAndTheDoorOpens() {
        Sprite behindWall = entityAt(15, 5);
        place(15, 12, 0);
        Emulator.press(Canvas.KEY_NUM1);
        Emulator.sleep(100);
        // The sprite at (15,5) is past a wall from (15,12), so a spray facing up leaves its health
        // at 100.
        assertEquals(100, behindWall.health);
        Sprite doorFire = entityAt(21, 14);
        place(21, 12, 1);
        // From two tiles above, facing down (direction 1), the test waits for the fire at (21,14)
        // to reach state 2. RulesTest shows updateDoors treats that state as out; doors[0][3] then
        // turns 1 and the hero can walk up to row 8.
        Emulator.waitFor(() -> doorFire.state == 2);
        Emulator.press(Canvas.KEY_NUM1);
        assertFalse(Hero.spraying);
        Emulator.waitFor(() -> Stage.doors[0][3] == 1);
        hold(Emulator.UP, () -> Hero.posY / 8 <= 8);
    }

    @Test
    public void bombRocketAndEmitterThrowFire() {
        // These only wait: the bomb's pickup at (11,26), sparks at (33,19) and (35,21), and a
        // flame above row 25 must each appear on their own cycles.
        Emulator.waitFor(() -> entityAt(11, 26) instanceof PickupSprite);
        Emulator.waitFor(() -> entityAt(33, 19) instanceof Spark && entityAt(35, 21) instanceof Spark);
        Emulator.waitFor(() -> {
            for (Sprite s : Stage.entities) {
                if (s instanceof FlameSprite && s.row < 25) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void firesDrainTimeAndJetsCostALifeAndKnockBack() {
        int time = Stage.timeLeft;
        Emulator.waitFor(() -> Stage.timeLeft < time);
        place(34, 17, 3);
        // Jet 1 must be burning (index 3 at 1) with index 6 above 15 before the hero walks in. The
        // hit costs one of five lives, and the knock-back leaves the hero on (34,17).
        Emulator.waitFor(() -> Stage.flames[1][3] == 1 && Stage.flames[1][6] > 15);
        hold(Emulator.RIGHT, () -> Hero.hurt);
        assertEquals(4, Hero.lives);
        assertTrue(at(34, 17));
    }

    @Test
    public void steppingOnAPlateCollectsIt() {
        place(7, 20, 3);
        hold(Emulator.RIGHT, () -> Hero.score == 1);
        assertNull(Stage.plates[0]);
    }

    @Test
    public void pauseMenuResumesShowsHelpAndQuits() {
        // SOFT_LEFT pauses (11) and FIRE resumes (40); hideNotify during play pauses again. Cursor
        // 1 opens help (2) and cursor 2 the return prompt (105). There SOFT_RIGHT declines and
        // SOFT_LEFT leaves for the main menu, unloading the tiles while the loop keeps running.
        Emulator.press(Emulator.SOFT_LEFT, 11);
        Emulator.press(Emulator.FIRE, 40);
        canvas.hideNotify();
        assertEquals(11, GameCanvas.state);
        MenuScreen.cursor = 1;
        Emulator.press(Emulator.FIRE, 2);
        Emulator.press(Emulator.SOFT_RIGHT, 11);
        MenuScreen.cursor = 2;
        Emulator.press(Emulator.FIRE, 105);
        assertEquals(MenuScreen.returnPrompt, MenuScreen.promptText);
        Emulator.press(Emulator.SOFT_RIGHT, 11);
        Emulator.press(Emulator.FIRE, 105);
        Emulator.press(Emulator.SOFT_LEFT, 1);
        assertNull(TileMap.tiles);
        assertTrue(GameCanvas.running);
    }

    @Test
    public void losingTheScreenHoldsAScriptUntilShown() {
        // Restores the opening script from the stage layout so that stepping onto (18,17) triggers
        // it again.
        Stage.events[0] = GameCanvas.stageLayouts[0][0];
        place(18, 17, 2);
        Emulator.waitState(50);
        // hideNotify turns state 50 into 60, which freezes the hero; showNotify must bring back 50
        // rather than a pause screen.
        canvas.hideNotify();
        assertEquals(60, GameCanvas.state);
        int x = Hero.posX;
        Emulator.sleep(100);
        assertEquals(x, Hero.posX);
        canvas.showNotify();
        assertEquals(50, GameCanvas.state);
    }

    @Test
    public void runningOutOfTimeOrLivesFailsBackToTheMenu() {
        // With time at 1 it runs out within frames and gives state 70. After FIRE back to the
        // menu, a fresh game with one life dies on jet 1.
        Stage.timeLeft = 1;
        Emulator.waitState(70);
        Emulator.press(Emulator.FIRE, 1);
        newGame();
        Hero.lives = 1;
        place(34, 17, 3);
        Emulator.waitFor(() -> Stage.flames[1][3] == 1 && Stage.flames[1][6] > 15);
        canvas.keyPressed(Emulator.RIGHT);
        Emulator.waitState(70);
        canvas.keyReleased(Emulator.RIGHT);
        assertEquals(Hero.STATE_DEAD, Hero.state);
    }

    @Test
    public void clearingTheStageShowsTheResultAndSavesTheNext() throws Exception {
        // Both plates, then the walk right from (32,4), reach state 80. FIRE must write 2 into
        // record 1 of the FIREFIGHTER store and start stage 2's opening at (27,25).
        place(7, 20, 3);
        hold(Emulator.RIGHT, () -> Hero.score == 1);
        place(27, 25, 3);
        hold(Emulator.RIGHT, () -> Hero.score == 2);
        place(32, 4, 3);
        canvas.keyPressed(Emulator.RIGHT);
        Emulator.waitState(80);
        canvas.keyReleased(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE, 30);
        assertEquals(2, GameCanvas.stageNumber);
        RecordStore save = RecordStore.openRecordStore("FIREFIGHTER", false);
        assertEquals(2, save.getRecord(1)[0]);
        save.closeRecordStore();
        Emulator.waitState(50);
        assertSame(GameCanvas.stageLayouts[1][0], Stage.events[0]);
        assertTrue(at(27, 25));
        while (GameCanvas.state == 50) {
            Emulator.press(Emulator.FIRE);
        }
        // Quits through pause and the return prompt. The menu then comes back with cursor 1, and
        // FIRE continues from the saved stage 2.
        Emulator.press(Emulator.SOFT_LEFT);
        MenuScreen.cursor = 2;
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT_LEFT, 1);
        assertEquals(1, MenuScreen.cursor);
        Emulator.press(Emulator.FIRE, 30);
        assertEquals(2, GameCanvas.stageNumber);
    }

    @Test
    public void clearingStageTwelveLoadsStageOne() {
        MenuTest.menu(12);
        MenuScreen.cursor = 1;
        Emulator.press(Emulator.FIRE, 50);
        assertEquals(12, GameCanvas.stageNumber);
        while (GameCanvas.state == 50) {
            Emulator.press(Emulator.FIRE);
        }
        // The score and goal tile come from the stage data, so this wins stage 12 without walking.
        // The next stage wraps to 1, which is also saved.
        Hero.score = Stage.platesNeeded;
        place(Stage.goalCol, Stage.goalRow, 3);
        Emulator.waitState(80);
        Emulator.press(Emulator.FIRE, 50);
        assertEquals(1, GameCanvas.stageNumber);
        assertEquals(1, GameCanvas.saveData[0]);
        assertTrue(at(18, 17));
    }
}
