/*
 * Tests Stage, Hero, TileMap, SpriteSheet and the fire sprites by direct calls on a small
 * hand-built map, with no key presses through the emulator. The game must still be started so that
 * resources and the instrumented Stage exist, but the loop is held in state 60 at one frame a
 * second so it leaves these statics alone. Before each test, map() rebuilds the tiles and empties
 * every Stage table and Hero field it touches, so tests can be run in any order. The last test
 * loads every shipped stage and steps its scripts by hand, and uses reachable to check each stage
 * can be won.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules play rests on, on a small map, with the game loop held in state 60. */
public class RulesTest {

    /**
     * Tile value treated as wall; every other cell of the test map is 1, a floor tile.
     */
    static final int WALL = 30;

    @BeforeClass
    public static void hold() {
        Emulator.start();
        // One frame a second, together with state 60, keeps the running loop from racing the
        // direct calls below.
        GameCanvas.targetFps = 1;
        GameCanvas.state = 60;
        Hero.load("/res/player.png", new DataInputStream(RulesTest.class.getResourceAsStream("/res/player.bin")));
    }

    /** A 20x16 floor map walled all round, with a wall tile at (5,5) and at (20 - 1, 8). */
    @Before
    public void map() {
        // Map bytes: a four-byte header with the width at byte 0 and the height at byte 2, then
        // one byte per tile, row by row, so tile (c,r) sits at 4 + r * 20 + c.
        byte[] map = new byte[4 + 20 * 16];
        map[0] = 20;
        map[2] = 16;
        for (int r = 0; r < 16; r++) {
            for (int c = 0; c < 20; c++) {
                boolean wall = r == 0 || c == 0 || r == 15 || c == 19 || (c == 5 && r == 5);
                map[4 + r * 20 + c] = (byte) (wall ? WALL : 1);
            }
        }
        TileMap.load(new ByteArrayInputStream(map), "/res/bg.png", 8, 8, 128, 104);
        // Fresh, empty tables so that doors, flames, plates or events from another test cannot
        // block or hurt the hero.
        Stage.entities = new Sprite[120];
        Stage.params = new int[5][4];
        Stage.doors = new int[0][];
        Stage.flames = new int[0][];
        Stage.plates = new int[0][];
        Stage.events = new int[0][];
        Stage.timeLeft = Stage.timeMax = 100;
        GameCanvas.state = 60;
        GameCanvas.clearKeys();
        Hero.lives = 5;
        Hero.hurt = false;
        Hero.state = Hero.STATE_IDLE;
        Hero.frame = 0;
        Hero.score = 0;
        Hero.spraying = false;
    }

    static int count() {
        // Entities are kept packed from index 0, so the first null ends the count.
        int n = 0;
        while (n < Stage.entities.length && Stage.entities[n] != null) {
            n++;
        }
        return n;
    }

    @Test
    public void addEntityKeepsRowOrderOnFreeFloorOnly() {
        assertTrue(Stage.addEntity(new Spark(3, 4, 0, 0)));
        assertTrue(Stage.addEntity(new Spark(2, 2, 0, 0)));
        assertTrue(Stage.addEntity(new Spark(7, 6, 0, 0)));
        assertTrue(Stage.addEntity(new Spark(1, 4, 0, 0)));
        // (5,5) is the inner wall, the second (3,4) is a duplicate of a cell already taken, and
        // (-1,3) is off the map; all three are refused. The four accepted ones come out sorted by
        // row as 2, 4, 4, 6.
        assertFalse(Stage.addEntity(new Spark(5, 5, 0, 0)));
        assertFalse(Stage.addEntity(new Spark(3, 4, 0, 0)));
        assertFalse(Stage.addEntity(new Spark(-1, 3, 0, 0)));
        assertEquals(4, count());
        int[] rows = {2, 4, 4, 6};
        for (int i = 0; i < 4; i++) {
            assertEquals(rows[i], Stage.entities[i].row);
        }
    }

    @Test
    public void removeEntityClosesTheGapAndPruneDropsFinishedFlames() {
        Stage.addEntity(new Spark(1, 1, 0, 0));
        FlameSprite flame = new FlameSprite(2, 2, 0, 0, 0);
        Stage.addEntity(flame);
        Stage.addEntity(new Spark(3, 3, 0, 0));
        // Removing slot 0 shifts the rest down, so the flame moves to the front. Removing the
        // empty slot 50 changes nothing, and pruning drops the flame once its state is 1.
        Stage.removeEntity(0);
        assertSame(flame, Stage.entities[0]);
        assertEquals(2, count());
        Stage.removeEntity(50);
        assertEquals(2, count());
        flame.state = 1;
        Stage.pruneEntities();
        assertEquals(1, count());
        assertTrue(Stage.entities[0].isAt(3, 3));
    }

    @Test
    public void doorsBlockUntilNoFireBurnsInTheirRectangle() {
        // Door 0's rectangle, (1,6) to (4,8), holds the fire at (3,7), so the first update leaves
        // its flag at index 3 at 0. Door 1's rectangle, (7,6) to (9,8), is empty, so door 1 opens.
        // Door 2, with -1 at index 3, never blocks (12,2).
        Stage.doors = new int[][] {{2, 5, 0, 0, 1, 6, 4, 8}, {8, 2, 1, 0, 7, 6, 9, 8}, {12, 2, 1, -1, 0, 0, 0, 0}};
        Spark fire = new Spark(3, 7, 0, 0);
        Stage.addEntity(fire);
        assertFalse(Stage.isClearOfDoors(3, 4));
        assertFalse(Stage.isClearOfDoors(8, 4));
        assertTrue(Stage.isClearOfDoors(3, 6));
        assertTrue(Stage.isClearOfDoors(12, 2));
        Stage.updateDoors();
        assertEquals(0, Stage.doors[0][3]);
        assertEquals(1, Stage.doors[1][3]);
        // Fire in state 2 no longer keeps door 0 shut. Opening changes which cells block: (3,4)
        // becomes clear while (2,4) and (4,5) do not, and door 1 now blocks (8,3) but not (8,4).
        fire.state = 2;
        Stage.updateDoors();
        assertEquals(1, Stage.doors[0][3]);
        assertTrue(Stage.isClearOfDoors(3, 4));
        assertFalse(Stage.isClearOfDoors(2, 4));
        assertFalse(Stage.isClearOfDoors(4, 5));
        assertFalse(Stage.isClearOfDoors(8, 3));
        assertTrue(Stage.isClearOfDoors(8, 4));
    }

    @Test
    public void flameJetsHitOnlyTheirReachWhileBurning() {
        int[][] hits = {{5, 4}, {5, 6}, {4, 5}, {6, 5}};
        int[][] ends = {{5, 3}, {5, 7}, {3, 5}, {7, 5}};
        int[][] misses = {{5, 2}, {5, 8}, {2, 5}, {8, 5}};
        for (int dir = 0; dir < 4; dir++) {
            // Jet at (5,5) with reach 2 and burning flag 1. For direction 0 it hits (5,4) and
            // (5,3) but not (5,2), its own tile or the opposite side; clearing index 3 stops all
            // hits.
            Stage.flames = new int[][] {{5, 5, 2, 1, dir, 10, 10, 0}};
            assertTrue("dir " + dir, Stage.isHitByFlame(hits[dir][0], hits[dir][1]));
            assertTrue("dir " + dir, Stage.isHitByFlame(ends[dir][0], ends[dir][1]));
            assertFalse("dir " + dir, Stage.isHitByFlame(misses[dir][0], misses[dir][1]));
            assertFalse("dir " + dir, Stage.isHitByFlame(5, 5));
            assertFalse("dir " + dir, Stage.isHitByFlame(hits[(dir + 2) % 4][0], hits[(dir + 2) % 4][1]));
            Stage.flames[0][3] = 0;
            assertFalse("dir " + dir, Stage.isHitByFlame(hits[dir][0], hits[dir][1]));
        }
    }

    @Test
    public void flameJetsAlternateIdleAndBurning() {
        // With both timing fields at 3, the jet stays idle for three updates, burns for the next
        // three, then goes idle again.
        Stage.flames = new int[][] {{5, 5, 2, 0, 1, 3, 3, 0}};
        for (int i = 0; i < 3; i++) {
            assertEquals(0, Stage.flames[0][3]);
            Stage.updateFlames();
        }
        assertEquals(1, Stage.flames[0][3]);
        Stage.updateFlames();
        Stage.updateFlames();
        Stage.updateFlames();
        assertEquals(0, Stage.flames[0][3]);
    }

    @Test
    public void platesCoverTheirOwnAndTheNextCell() {
        // A plate covers its own cell and one neighbour: orientation 0 adds the cell to the right,
        // 1 the cell below. Null entries are skipped, and the result is the plate's index or -1.
        Stage.plates = new int[][] {{2, 2, 0, 0}, null, {6, 6, 1, 0}};
        assertEquals(0, Stage.findPlateAt(2, 2));
        assertEquals(0, Stage.findPlateAt(3, 2));
        assertEquals(-1, Stage.findPlateAt(2, 3));
        assertEquals(2, Stage.findPlateAt(6, 7));
        assertEquals(-1, Stage.findPlateAt(7, 6));
    }

    @Test
    public void scriptsWalkPanTheCameraAndPageDialogue() {
        Hero.setPosition(2, 2, 3);
        // A script runs from index 2 in triples of op and two arguments. Op 2 walks the hero from
        // (2,2) to (4,2), ending on the tile's standing offset 3.
        int[] walk = {9, 9, 2, 4, 2};
        int calls = 0;
        Stage.scriptPos = 0;
        while (!Stage.runScript(walk)) {
            assertTrue(++calls < 100);
        }
        assertEquals(4, Hero.posX / 8);
        assertEquals(2, Hero.posY / 8);
        assertEquals(3, Hero.posX % 8);

        GameCanvas.cameraX = GameCanvas.cameraY = 0;
        Stage.scriptPos = 0;
        // Op 1 pans the camera to tile (2,1), pixels (16,8). The x pan finishes before y moves,
        // and it takes 11 unfinished calls; a target of -1 finishes at once.
        int[] pan = {9, 9, 1, 2, 1};
        for (calls = 0; !Stage.runScript(pan); calls++) {
            assertTrue(GameCanvas.cameraY == 0 || GameCanvas.cameraX == 16);
        }
        assertEquals(16, GameCanvas.cameraX);
        assertEquals(8, GameCanvas.cameraY);
        assertEquals(11, calls);
        Stage.scriptPos = 0;
        assertTrue(Stage.runScript(new int[] {9, 9, 1, -1, 0}));

        Graphics g = Image.createImage(128, 128).getGraphics();
        Stage.uiSheet = Image.createImage(21, 33);
        Stage.dialogLines = new String[] {"一二三四五六七八", "九"};
        Stage.lineFlags = new int[] {0, 1};
        // Op 0 pages dialogue. drawDialog wraps the eight-character line into seven plus one. Slot
        // 6 (SOFT_RIGHT) advances lineBase to 1, and slot 4 (FIRE) ends the script and resets
        // lineBase to 0.
        Stage.events = new int[][] {{9, 9, 0, 0, 2}};
        Stage.eventIndex = Stage.scriptPos = 0;
        Stage.drawDialog(g, 0, 95);
        assertArrayEquals(new String[] {"一二三四五六七", "八"}, Stage.wrappedLines);
        assertFalse(Stage.runScript(Stage.events[0]));
        assertEquals(0, Stage.lineBase);
        GameCanvas.keyDown[6] = 1;
        assertFalse(Stage.runScript(Stage.events[0]));
        assertEquals(1, Stage.lineBase);
        Stage.drawDialog(g, 0, 95);
        GameCanvas.keyDown[4] = 1;
        assertTrue(Stage.runScript(Stage.events[0]));
        assertEquals(0, Stage.lineBase);
    }

    @Test
    public void goalNeedsTheZoneAndThePlatesAndFailureTimeOrDeath() {
        // The goal zone from (4,4) with size 2 takes in (6,6) but not (7,6), and the score must
        // reach platesNeeded too. Only when both hold does the state become 80.
        Stage.goalCol = Stage.goalRow = 4;
        Stage.zoneWidth = Stage.zoneHeight = 2;
        Stage.platesNeeded = 1;
        Hero.setPosition(6, 6, 0);
        Stage.checkGoal();
        assertEquals(60, GameCanvas.state);
        Hero.score = 1;
        Hero.setPosition(7, 6, 0);
        Stage.checkGoal();
        assertEquals(60, GameCanvas.state);
        Hero.setPosition(6, 6, 0);
        Stage.checkGoal();
        assertEquals(80, GameCanvas.state);

        GameCanvas.state = 60;
        Stage.checkFailure();
        assertEquals(60, GameCanvas.state);
        // A dead hero still in knock-back (hurt) does not fail yet; once hurt clears the state
        // becomes 70. Time reduced from 1 by 5 fails the same way.
        Hero.state = Hero.STATE_DEAD;
        Hero.hurt = true;
        Stage.checkFailure();
        assertEquals(60, GameCanvas.state);
        Hero.hurt = false;
        Stage.checkFailure();
        assertEquals(70, GameCanvas.state);
        GameCanvas.state = 60;
        Hero.state = Hero.STATE_IDLE;
        Stage.timeLeft = 1;
        Stage.reduceTime(5);
        Stage.checkFailure();
        assertEquals(70, GameCanvas.state);
        GameCanvas.state = 60;
    }

    @Test
    public void heroTurnsBeforeWalkingAndIsKnockedBackByFire() {
        Hero.setPosition(3, 3, 0);
        // Slot 3 (RIGHT) held from facing up: four updates only turn and stay idle, and the fifth
        // starts a walk. Four more updates move posX one whole tile, from 3*8+3 to 4*8+3.
        GameCanvas.keyDown[3] = 1;
        for (int i = 0; i < 4; i++) {
            Hero.update();
            assertEquals(3, Hero.direction);
            assertEquals(Hero.STATE_IDLE, Hero.state);
        }
        Hero.update();
        assertEquals(Hero.STATE_WALK, Hero.state);
        for (int i = 0; i < 4; i++) {
            Hero.update();
        }
        assertEquals(4 * 8 + 3, Hero.posX);

        GameCanvas.keyDown[3] = 0;
        Hero.setPosition(3, 3, 0);
        Hero.state = Hero.STATE_IDLE;
        // A single-update tap of slot 1 turns the hero down without moving it.
        GameCanvas.keyDown[1] = 1;
        Hero.update();
        GameCanvas.keyDown[1] = 0;
        Hero.update();
        Hero.update();
        assertEquals(1, Hero.direction);
        assertEquals(3 * 8 + 3, Hero.posY);

        // Walking right into the spark at (5,3) hurts within six updates, costs one life and
        // leaves the hero at its start. About fifteen updates without keys clear hurt.
        Stage.addEntity(new Spark(5, 3, 0, 0));
        Hero.setPosition(4, 3, 3);
        GameCanvas.keyDown[3] = 1;
        for (int i = 0; i < 6 && !Hero.hurt; i++) {
            Hero.update();
        }
        assertTrue(Hero.hurt);
        assertEquals(4, Hero.lives);
        assertEquals(4 * 8 + 3, Hero.posX);
        GameCanvas.keyDown[3] = 0;
        for (int i = 0; i < 15; i++) {
            Hero.update();
        }
        assertFalse(Hero.hurt);
    }

    @Test
    public void sprayReachesThreeOrOneTilesAndStopsAtWalls() {
        Spark near = new Spark(3, 2, 0, 0);
        Spark far = new Spark(5, 2, 0, 0);
        Spark walled = new Spark(5, 7, 0, 0);
        // Each spark is configured with 20 and 50, and these are the losses seen: slot 7 sprays
        // three tiles and takes 20 from far, while slot 8 sprays one tile and takes 50 from near.
        // The wall at (5,5) shields walled from the hero at (5,4) facing down.
        near.configure(0, 20, 50);
        far.configure(0, 20, 50);
        walled.configure(0, 20, 50);
        Stage.addEntity(far);
        Stage.addEntity(walled);
        Hero.setPosition(2, 2, 3);
        GameCanvas.keyDown[7] = 1;
        Hero.update();
        assertTrue(Hero.spraying);
        assertEquals(3, Hero.steps);
        assertEquals(80, far.health);
        Hero.setPosition(5, 4, 1);
        Hero.update();
        assertEquals(100, walled.health);
        Stage.addEntity(near);
        Hero.setPosition(2, 2, 3);
        GameCanvas.keyDown[8] = 1;
        Hero.update();
        assertEquals(1, Hero.steps);
        assertEquals(50, near.health);
        assertEquals(80, far.health);
        // Setting slot 8 again while spraying must end the spray on this update.
        GameCanvas.keyDown[8] = 1;
        Hero.update();
        assertFalse(Hero.spraying);
    }

    @Test
    public void flyingFlamesMoveDiagonallyAndEndOnWalls() {
        FlameSprite flame = new FlameSprite(3, 3, 0, 0, 0);
        // Configured this way, the flame alternates right and up, (3,3) to (4,3) to (4,2), and
        // keeps climbing until the border wall at (7,0) sets state 1 and it is finished.
        flame.configure(0, 50, 100, 4, 0);
        flame.move();
        assertTrue(flame.isAt(4, 3));
        flame.move();
        assertTrue(flame.isAt(4, 2));
        assertEquals(0, flame.state);
        for (int i = 0; i < 10 && flame.state == 0; i++) {
            flame.move();
        }
        assertEquals(1, flame.state);
        assertTrue(flame.isAt(7, 0));
        assertTrue(flame.isFinished());
    }

    @Test
    public void bombsThrowFiresOnTheirCycleAndRocketsBurstIntoACross() {
        // The bomb spawns nothing during its first five checks and spawns a pickup at (9,9) on the
        // sixth. At health 0 it moves to state 1.
        Stage.params[4] = new int[] {1, 20, 50, 0};
        Bomb bomb = new Bomb(8, 8, 0, 0, 2, 3);
        Stage.addEntity(bomb);
        for (int i = 0; i < 5; i++) {
            bomb.isFinished();
        }
        assertEquals(1, count());
        bomb.isFinished();
        assertEquals(2, count());
        assertTrue(Stage.entities[1] instanceof PickupSprite && Stage.entities[1].isAt(9, 9));
        bomb.health = 0;
        bomb.isFinished();
        assertEquals(1, bomb.state);

        // The rocket is in state 0 after two checks and in state 3 on the third. Eighteen checks
        // later it is in state 2, having added twelve entities that form a cross and include
        // (12,10) and (14,8).
        Rocket rocket = new Rocket(12, 8, 0, 0, 2);
        Stage.addEntity(rocket);
        rocket.isFinished();
        rocket.isFinished();
        assertEquals(0, rocket.state);
        rocket.isFinished();
        assertEquals(3, rocket.state);
        for (int i = 0; i < 18; i++) {
            rocket.isFinished();
        }
        assertEquals(2, rocket.state);
        assertEquals(3 + 8 + 4, count());
        assertTrue(Stage.findEntityAt(12, 10) >= 0 && Stage.findEntityAt(14, 8) >= 0);
    }

    @Test
    public void spriteSheetReadsSequencesLittleEndian() {
        SpriteSheet sheet = new SpriteSheet("/res/player.png");
        sheet.load(getClass().getResourceAsStream("/res/player.bin"));
        // Sequence 6 is absent, so frameCount returns -1.
        assertEquals(1, sheet.frameCount(Hero.ANIM_IDLE_UP));
        assertEquals(4, sheet.frameCount(Hero.ANIM_WALK_UP));
        assertEquals(-1, sheet.frameCount(6));
        int up = 0, side = 0;
        // For each four-frame walk, the per-frame offsets add up to 8 pixels, one tile.
        for (int i = 0; i < 4; i++) {
            up += sheet.sequences[Hero.ANIM_WALK_UP][i * 4 + 3];
            side += sheet.sequences[Hero.ANIM_WALK_SIDE][i * 4 + 2];
        }
        assertEquals(8, up);
        assertEquals(8, side);
        // readValue is little-endian: bytes 0x34, 0x12 give 0x1234. combine puts its second byte
        // high: 0x10, 0x01 gives 0x0110, which is 272.
        assertEquals(0x1234, sheet.readValue(new ByteArrayInputStream(new byte[] {0x34, 0x12}), 2));
        assertEquals(272, sheet.combine((byte) 0x10, (byte) 0x01));

        // 129 parts of the whole 8x12 image; one frame of part 128, drawn at (10,10).
        byte[] data = new byte[2 + 129 * 6 + 3 + 7 + 1 + 5 + 4];
        // Both the part count 129 and the part index 128 lie above the signed byte range, so the
        // synthetic sheet covers bytes past 127.
        data[0] = (byte) 129;
        for (int p = 0; p < 129; p++) {
            data[2 + p * 6 + 4] = 8;
            data[2 + p * 6 + 5] = 12;
        }
        int at = 2 + 129 * 6;
        data[at] = 1;
        data[at + 2] = 1;
        data[at + 3] = (byte) 128;
        data[at + 10] = 1;
        data[at + 15] = 1;
        sheet.load(new ByteArrayInputStream(data));
        Image screen = Image.createImage(128, 128);
        // The sampled pixel (12,12) is inside the 8x12 part drawn at (10,10), so it must change
        // from the blank colour.
        int blank = rgb(screen, 12, 12);
        sheet.drawSprite(10, 10, false, false, 0, 0, screen.getGraphics());
        assertNotEquals(blank, rgb(screen, 12, 12));
    }

    @Test
    public void tilesSortFloorWallsAndTheBufferFollowsTheCamera() {
        // On this map isFloor rejects the wall at (5,5) and the off-map column 20. isWall gives
        // the opposite answers and is true off-map at column -1.
        assertTrue(TileMap.isFloor(1, 1));
        assertFalse(TileMap.isFloor(5, 5));
        assertFalse(TileMap.isFloor(20, 1));
        assertTrue(TileMap.isWall(1, 1));
        assertFalse(TileMap.isWall(5, 5));
        assertTrue(TileMap.isWall(-1, 1));
        assertFalse(TileMap.isSpecial(5, 5));

        TileMap.scrollTo(0, 0);
        Image screen = Image.createImage(128, 128);
        int wall = 0, floor = 0;
        // Each camera offset in steps of 8 redraws the view, and the wall at tile (5,5) must still
        // differ from the floor tile left of it. By camera 32 the right and bottom borders, tile
        // 19 and row 15, reach screen pixel 124.
        for (int x = 0; x <= 32; x += 8) {
            TileMap.render(screen.getGraphics(), 0, 0, x, x);
            wall = rgb(screen, 5 * 8 - x + 4, 5 * 8 - x + 4);
            floor = rgb(screen, 4 * 8 - x + 4, 5 * 8 - x + 4);
            assertNotEquals("camera " + x, wall, floor);
        }
        // The right and bottom border came into the view through the ring buffer.
        assertEquals(wall, rgb(screen, 19 * 8 - 32 + 4, 60));
        assertEquals(floor, rgb(screen, 18 * 8 - 32 + 4, 60));
        assertEquals(wall, rgb(screen, 60, 15 * 8 - 32 + 4));
        assertEquals(floor, rgb(screen, 60, 14 * 8 - 32 + 4));

        // Back to the corner with the buffer shifted: the wrapped slot holds column 16.
        TileMap.tiles[1][16] = WALL;
        TileMap.scrollTo(0, 0);
        TileMap.render(screen.getGraphics(), 0, 0, 8, 0);
        // Column 16 drawn at camera x 8 lands at screen x 124, and row 1 at y 12.
        assertEquals(wall, rgb(screen, 16 * 8 - 8 + 4, 12));

        byte[] wide = new byte[4 + 130 * 2];
        // 130 does not fit a signed byte, yet the row length comes out 130, so the header width is
        // read unsigned.
        wide[0] = (byte) 130;
        wide[2] = 2;
        TileMap.load(new ByteArrayInputStream(wide), "/res/bg.png", 8, 8, 128, 104);
        assertEquals(130, TileMap.tiles[0].length);

        java.io.PrintStream err = System.err;
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        // A header for 20x16 with one tile byte ends the stream early. load reports EOFException
        // on System.err instead of throwing, so the stream is captured and restored in finally.
        System.setErr(new java.io.PrintStream(printed, true));
        try {
            TileMap.load(new ByteArrayInputStream(new byte[] {20, 0, 16, 0, 1}), "/res/bg.png", 8, 8, 128, 104);
        } finally {
            System.setErr(err);
        }
        assertTrue(printed.toString().contains("EOFException"));
    }

    @Test
    public void everyStageLoadsRunsItsScriptsOnFloorAndCanBeWon() {
        Graphics g = Image.createImage(128, 128).getGraphics();
        for (int n = 1; n <= 12; n++) {
            GameCanvas.stageNumber = n;
            TileMap.load(getClass().getResourceAsStream("/stage/" + n + ".MAP"), "/res/bg.png", 8, 8, 128, 104);
            Stage.load(getClass().getResourceAsStream("/stage/" + n + ".bin"));
            assertNotNull(Stage.fireFrames[6][0]);
            assertTrue("stage " + n, Stage.countActive() > 0 && Stage.timeLeft > 0);
            // Reachability comes from the hero's start tile. The goal, enough plates and every
            // event's trigger tile must all be reachable by floor alone.
            boolean[][] reach = reachable(Hero.posX / 8, Hero.posY / 8);
            assertTrue("stage " + n, reach[Stage.goalRow][Stage.goalCol]);
            int plates = 0;
            for (int[] plate : Stage.plates) {
                plates += reach[plate[1]][plate[0]] ? 1 : 0;
            }
            assertTrue("stage " + n, plates >= Stage.platesNeeded);
            for (int e = 0; e < Stage.events.length; e++) {
                int[] event = Stage.events[e];
                assertTrue("stage " + n, reach[event[1]][event[0]]);
                if (e == 0) {
                    // The hero starts on the trigger, facing the way its first walk goes.
                    int dx = event[3] - event[0], dy = event[4] - event[1];
                    assertTrue("stage " + n, Hero.posX / 8 == event[0] && Hero.posY / 8 == event[1]);
                    // The first walk's target is at event[3] and event[4]; dx < 0 means direction
                    // 2, dx > 0 means 3, dy < 0 means 0, and otherwise 1.
                    assertEquals("stage " + n, dx < 0 ? 2 : dx > 0 ? 3 : dy < 0 ? 0 : 1, Hero.direction);
                }
                Hero.setPosition(event[0], event[1], e == 0 ? Hero.direction : 0);
                Stage.startEventAt(event[0], event[1]);
                // Putting state 60 back keeps the running loop, which leaves state 60 alone, out
                // of the script this test steps by hand.
                GameCanvas.state = 60;
                assertEquals(e, Stage.eventIndex);
                for (int calls = 0; ; calls++) {
                    assertTrue("stage " + n, calls < 2000);
                    // For a dialogue op (op 0), the page is drawn so wrappedLines exists, and
                    // FIRE's slot is set so the next call moves on. Any other op must keep the
                    // hero on floor after every call, within 2000 calls.
                    if (event[Stage.scriptPos * 3 + 2] == 0) {
                        Stage.drawDialog(g, 0, 95);
                        GameCanvas.keyDown[4] = 1;
                    }
                    if (Stage.runScript(event)) {
                        break;
                    }
                    assertTrue("stage " + n, TileMap.isFloor(Hero.posX / 8, Hero.posY / 8));
                }
            }
        }
    }

    /** Floor tiles reachable from a tile, doors left aside. */
    static boolean[][] reachable(int col, int row) {
        // seen is indexed [row][col], matching TileMap's row-major layout.
        boolean[][] seen = new boolean[TileMap.mapHeight][TileMap.mapWidth];
        java.util.ArrayDeque<int[]> todo = new java.util.ArrayDeque<>();
        todo.add(new int[] {col, row});
        while (!todo.isEmpty()) {
            int[] t = todo.poll();
            // isFloor is tested before seen is indexed, so a neighbour is marked only once isFloor
            // accepts it. The walled border keeps the search inside the map, and doors are not
            // consulted.
            if (TileMap.isFloor(t[0], t[1]) && !seen[t[1]][t[0]]) {
                seen[t[1]][t[0]] = true;
                todo.add(new int[] {t[0] + 1, t[1]});
                todo.add(new int[] {t[0] - 1, t[1]});
                todo.add(new int[] {t[0], t[1] + 1});
                todo.add(new int[] {t[0], t[1] - 1});
            }
        }
        return seen;
    }

    static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        // Reads one ARGB pixel so that colours can be compared without knowing the tile images.
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0];
    }
}
