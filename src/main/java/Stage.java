/*
 * Loads one stage from binary data into static tables, then updates, queries and draws those
 * tables each frame. load reads the hero start, goal zone, timer and per-type params, puts sprites
 * into the row-sorted entities array, and fills the emitter, flame, mover, door and plate int
 * tables. It also copies the event script for GameCanvas.stageNumber and reads the dialogue lines
 * and images. The update methods change these tables, the query methods read them, and the draw
 * methods cull against cameraCol and cameraRow, which only drawBurntMarks sets. runScript and
 * drawDialog share scriptPos, lineBase, lineIndex and wrappedLines to play the event script chosen
 * by startEventAt.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Stage {
    // gameplay values loaded from level data.
    static int heroCol, heroRow;
    /**
     * Goal zone origin in tiles; checkGoal measures the zone from here across zoneWidth + 2
     * columns and zoneHeight + 2 rows.
     */
    static int goalCol, goalRow;
    /**
     * Compared against Hero.score in checkGoal; the goal only counts once the score reaches this
     * value.
     */
    static int platesNeeded;
    static int zoneWidth, zoneHeight;
    /**
     * Counts down through reduceTime and never goes below 0, so checkFailure can test for exactly
     * 0.
     */
    static int timeLeft;
    static int par;
    /**
     * Holds the starting time from load, so the HUD time bar is drawn as a fraction of it.
     */
    static int timeMax;

    /**
     * Five rows of four ints, one row per entity type, read row by row in load: row 0 for sparks,
     * row 1 for bombs and rockets, row 3 for emitted flames.
     */
    public static int[][] params;
    /**
     * 120 fixed slots; addEntity fills the first null and removeEntity shifts later entries left,
     * so non-null entries form a prefix ordered by row at insertion time.
     */
    static Sprite[] entities;
    /**
     * One row per emitter: col, row, direction, and a countdown that updateEmitters uses to spawn
     * flames.
     */
    static int[][] emitters;
    /**
     * One row per fixed flame: col, row, range, state, direction, duration, countdown, frame
     * counter.
     */
    static int[][] flames;
    /**
     * load fills columns 0, 1, 4, 5 and 2 in stream order and zeroes columns 3 and 6.
     */
    static int[][] movers;
    /**
     * One row per door: col, row, orientation, state, then an inclusive trigger rectangle as left
     * col, top row, right col, bottom row in columns 4 to 7.
     */
    static int[][] doors;
    /**
     * One row per plate: col, row, direction, state; findPlateAt and drawPlates skip null rows.
     */
    static int[][] plates;
    /**
     * Each row is a trigger: entries 0 and 1 are the trigger col and row, and from entry 2 on come
     * commands of three ints (opcode, first argument, second argument).
     */
    static int[][] events;

    /**
     * Index into events of the running script, or -1 when startEventAt found no trigger.
     */
    static int eventIndex;
    /**
     * Index of the current three-int command in the running script.
     */
    static int scriptPos;

    /**
     * dialogLines and lineFlags are parallel; a flag of 1 picks the alternate portrait in
     * drawDialog.
     */
    static String[] dialogLines;
    static int[] lineFlags;
    /**
     * Current dialogue line cut into 7-char chunks; null tells drawDialog to rebuild it from the
     * next line.
     */
    static String[] wrappedLines = null;
    /**
     * Offset of the current dialogue line from the first line named by the running command.
     */
    static int lineBase = 0;
    /**
     * Index of the first of the two chunks shown at once; runScript advances it by 2.
     */
    static int lineIndex = 0;
    static boolean blinkOn;

    /**
     * Only some slots are filled: load fills rows 0 to 3 fully, row 4 in columns 0 and 1, and rows
     * 5 and 6 in column 0 only.
     */
    static Image[][] fireFrames = new Image[7][3];

    // sprite-sheet cache used during gameplay.
    static Image doorSheet, fireSheet, uiSheet, spareImage;
    
    // image frame rectangles
    // [x, y, width, height]
    static int[][] frameRects = {
        {0, 8, 12, 24},
        {12, 8, 7, 24},
        {12, 32, 9, 25},
        {21, 27, 9, 25},
        {0, 32, 11, 25},
        {0, 0, 30, 8},
        {19, 10, 11, 17},
        {0, 0, 31, 9},
        {31, 0, 26, 8},
        {0, 9, 30, 13},
        {28, 8, 28, 12}
    };

    /**
     * Tile of the camera's top-left corner, set by drawBurntMarks through integer division of the
     * pixel camera position.
     */
    static int cameraCol;
    static int cameraRow;

    /**
     * Reads in a fixed stream order: hero col, row and a third int for Hero.setPosition, goal col
     * and row, platesNeeded, zone width and height, time, par, 20 param ints, then counted blocks
     * of sparks, emitters, bombs, rockets, flames, movers, doors and plates.
     */
    public static void load(InputStream is) {
        DataInputStream d = new DataInputStream(is);
        try {
            // New arrays replace those of any stage loaded before, so old sprites and params are
            // dropped.
            entities = new Sprite[120];
            params = new int[5][4];

            int readInt;
            // read level layout data from the stage file.
            heroCol = d.readInt();
            heroRow = d.readInt();
            // The third int is read inline here and goes straight to Hero.setPosition without
            // being stored.
            Hero.setPosition(heroCol, heroRow, d.readInt());
            goalCol = d.readInt();
            goalRow = d.readInt();
            platesNeeded = d.readInt();
            zoneWidth = d.readInt();
            zoneHeight = d.readInt();
            timeLeft = d.readInt();
            timeMax = timeLeft;
            par = d.readInt();
            // behavior parameters per entity type.
            for (int i = 0; i < params.length; i++) {
                for (int j = 0; j < params[0].length; j++) {
                    params[i][j] = d.readInt();
                }
            }

            // Each block starts with its own count, followed by that many fixed-size records.
            readInt = d.readInt();
            for (int i = 0; i < readInt; i++) {
                // Sparks take their values from params row 0, bombs and rockets below both use row
                // 1, and emitted flames use row 3.
                Spark spark = new Spark(d.readInt(), d.readInt(), 0, 0);
                spark.configure(params[0][0], params[0][1], params[0][2]);
                addEntity(spark);
            }

            readInt = d.readInt();
            emitters = new int[readInt][4];
            for (int i = 0; i < readInt; i++) {
                emitters[i][0] = d.readInt(); // col
                emitters[i][1] = d.readInt(); // row
                emitters[i][2] = d.readInt(); // dir
                // The countdown starts at 60, so the first flame comes on the 61st updateEmitters
                // call; after that the countdown resets to 50.
                emitters[i][3] = 60; // timer
            }

            readInt = d.readInt();
            for (int i = 0; i < readInt; i++) {
                // Each bomb reads three ints, and the constructor also gets two zeros and a fixed
                // 100.
                Bomb bomb = new Bomb(d.readInt(), d.readInt(), 0, 0, d.readInt(), 100);
                bomb.configure(params[1][0], params[1][1], params[1][2]);
                addEntity(bomb);
            }

            readInt = d.readInt();
            for (int i = 0; i < readInt; i++) {
                Rocket rocket = new Rocket(d.readInt(), d.readInt(), 0, 0, d.readInt());
                rocket.configure(params[1][0], params[1][1], params[1][2]);
                addEntity(rocket);
            }

            readInt = d.readInt();
            // The stream gives col, row, direction, duration and range, which go into columns 0,
            // 1, 4, 5 and 2.
            flames = new int[readInt][8];
            for (int i = 0; i < readInt; i++) {
                flames[i][0] = d.readInt(); // col
                flames[i][1] = d.readInt(); // row
                flames[i][4] = d.readInt(); // direction
                flames[i][5] = d.readInt(); // duration
                flames[i][2] = d.readInt(); // range
                flames[i][3] = 0; // state
                // The countdown starts at the full duration, so each flame begins with a full idle
                // phase in state 0.
                flames[i][6] = flames[i][5];
                flames[i][7] = 0;
            }

            readInt = d.readInt();
            movers = new int[readInt][7];
            for (int i = 0; i < readInt; i++) {
                movers[i][0] = d.readInt();
                movers[i][1] = d.readInt();
                movers[i][4] = d.readInt();
                movers[i][5] = d.readInt();
                movers[i][2] = d.readInt();
                movers[i][3] = 0;
                movers[i][6] = 0;
            }

            readInt = d.readInt();
            // The stream gives col, row and orientation, then the four trigger bounds; state is
            // not in the stream.
            doors = new int[readInt][8];
            for (int i = 0; i < readInt; i++) {
                doors[i][0] = d.readInt();
                doors[i][1] = d.readInt();
                doors[i][2] = d.readInt();
                // Every door starts in state 0 until the first updateDoors call.
                doors[i][3] = 0;
                doors[i][4] = d.readInt();
                doors[i][5] = d.readInt();
                doors[i][6] = d.readInt();
                doors[i][7] = d.readInt();
            }
            
            readInt = d.readInt();
            plates = new int[readInt][4];
            for (int i = 0; i < plates.length; i++) {
                plates[i][0] = d.readInt(); // col
                plates[i][1] = d.readInt(); // row
                plates[i][2] = d.readInt(); // direction
                plates[i][3] = d.readInt(); // state
            }
            d.close();

            // copy event data from selected stage script.
            events = new int[GameCanvas.stageLayouts[GameCanvas.stageNumber - 1].length][];
            System.arraycopy(GameCanvas.stageLayouts[GameCanvas.stageNumber - 1], 0, events, 0, GameCanvas.stageLayouts[GameCanvas.stageNumber - 1].length);

            // load dialogue lines for this stage.
            is = "a".getClass().getResourceAsStream("/stage/chat" + GameCanvas.stageNumber + ".bin");
            DataInputStream nd = new DataInputStream(is);
            lineFlags = new int[nd.readInt()];
            dialogLines = new String[lineFlags.length];
            for (int i = 0; i < dialogLines.length; i++) {
                lineFlags[i] = nd.readByte();
                dialogLines[i] = readString(nd);
            }
            nd.close();

            // load shared gameplay artwork.
            doorSheet = Image.createImage("/res/door.png");
            fireSheet = Image.createImage("/res/fireP.png");
            uiSheet = Image.createImage("/res/gameui.png");
            // File names use the row and column digits, so fire12.png goes to fireFrames[1][2].
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 3; j++) {
                    fireFrames[i][j] = Image.createImage("/res/fire" + i + j + ".png");
                }
            }
            fireFrames[4][0] = Image.createImage("/res/fire40.png");
            fireFrames[4][1] = Image.createImage("/res/fire41.png");
            fireFrames[5][0] = Image.createImage("/res/fire50.png");
            fireFrames[6][0] = Image.createImage("/res/fire60.png");
        } catch (Exception e) {}
    }

    /**
     * Returns false and inserts nothing if the target tile is not floor or if any entity reports
     * isAt for that cell. Insertion places s before the first entry whose row is at least s.row
     * and carries each displaced entry forward. Example: rows [2, 5, 7, null] plus a new row 5
     * gives [2, new 5, old 5, 7].
     */
    public static boolean addEntity(Sprite s) {
        boolean ok = true;
        // only allow placement on walkable floor tiles and empty cells.
        if (TileMap.isFloor(s.col, s.row)) {
            for (int i = 0; i < entities.length; i++) {
                if (entities[i] != null && entities[i].isAt(s.col, s.row)) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                // insert sorted by row.
                for (int i = 0; i < entities.length; i++) {
                    if (entities[i] == null) {
                        entities[i] = s;
                        break;
                    } else {
                        // The entry that was pushed out becomes s for the rest of the loop, so it
                        // moves one slot later in the same pass.
                        if (entities[i].row >= s.row) {
                            Sprite swap = entities[i];
                            entities[i] = s;
                            s = swap;
                            continue;
                        }
                    }
                }
            }
        } else {
            ok = false;
        }
        return ok;
    }

    /**
     * Shifts every later entry left by one and puts null in the last slot, keeping entries packed.
     * An index past the end, or one pointing at an empty slot, changes nothing.
     */
    public static void removeEntity(int index) {
        if (index < entities.length && entities[index] != null) {
            for (int i = index; i < entities.length; i++) {
                if (i < entities.length - 1) {
                    entities[i] = entities[i + 1];
                } else {
                    entities[i] = null;
                }
            }
        }
    }

    /**
     * Once timeLeft reaches 0 further calls do nothing, and overshoot is clamped to 0.
     */
    public static void reduceTime(int amount) {
        if (timeLeft > 0) {
            timeLeft -= amount;
            if (timeLeft < 0) {
                timeLeft = 0;
            }
        }
    }

    
    /**
     * Doors in state -1 never block. Orientation 0 spans columns col to col+2 and rows row-2 to
     * row: state 0 blocks all nine cells, state 1 only columns col and col+2. Orientation 1 uses
     * column col: state 0 blocks rows row to row+2, state 1 rows row and row+1. Example: door
     * (5,10), orientation 0, state 1 blocks (7,9) but not (6,9).
     */
    public static boolean isClearOfDoors(int col, int row) {
        boolean ok = true;

        for (int i = 0; i < doors.length; i++) {
            if (doors[i][3] != -1) {
                if ((doors[i][2] == 0 && doors[i][3] == 0 && doors[i][0] <= col && doors[i][0] + 2 >= col && doors[i][1] >= row && doors[i][1] - 2 <= row)
                ||  (doors[i][2] == 0 && doors[i][3] == 1 && (doors[i][0] == col || doors[i][0] + 2 == col) && doors[i][1] >= row && doors[i][1] - 2 <= row)
                ||  (doors[i][2] == 1 && doors[i][3] == 0 && doors[i][0] == col && doors[i][1] <= row && doors[i][1] + 2 >= row)
                ||  (doors[i][2] == 1 && doors[i][3] == 1 && doors[i][0] == col && (doors[i][1] == row || doors[i][1] + 1 == row))) {
                    ok = false;
                    break;
                }
            }
        }
        return ok;
    }
    
    /**
     * Runs one step of the current command per call and returns true once scriptPos is past the
     * last command. The command count is (length - 2) / 3; for example, a script of length 11 has
     * 3 commands.
     */
    public static boolean runScript(int[] eventScript) {
        switch (eventScript[(scriptPos * 3) + 2]) {
            // wait for dialogue input before advancing.
            case 0:
                // Keys 4 and 6 move on by two chunks, the two rows drawDialog shows. They are
                // reset to 0 so one press moves on only once.
                if (GameCanvas.keyDown[4] == 1 || GameCanvas.keyDown[6] == 1) {
                    lineIndex += 2;
                    GameCanvas.keyDown[4] = GameCanvas.keyDown[6] = 0;
                }
                // Needs wrappedLines already built by drawDialog. When the chunks run out, the
                // next dialogue line is selected and wrappedLines is cleared so drawDialog
                // rebuilds it.
                if (lineIndex >= wrappedLines.length) {
                    lineBase++;
                    lineIndex = 0;
                    wrappedLines = null;
                }
                // The second argument is how many dialogue lines the command shows. Once lineBase
                // reaches it, the command ends and the counters reset for the next dialogue.
                if (lineBase == eventScript[(scriptPos * 3) + 2 + 2]) {
                    lineBase = lineIndex = 0;
                    scriptPos++;
                }
                break;
            
            // scroll the camera toward the scripted target position.
            case 1:
                // The target is given in tiles and turned into pixels, so dx and dy are pixel
                // distances from the current camera.
                int dx = (eventScript[(scriptPos * 3) + 2 + 1] * TileMap.tileWidth) - GameCanvas.cameraX;
                int dy = (eventScript[(scriptPos * 3) + 2 + 2] * TileMap.tileHeight) - GameCanvas.cameraY;
                // The command also ends at once if the target tile is negative.
                if ((dx == 0 && dy == 0)
                ||    eventScript[(scriptPos * 3) + 2 + 1] * TileMap.tileWidth < 0
                ||    eventScript[(scriptPos * 3) + 2 + 2] * TileMap.tileHeight < 0
                ) {
                    scriptPos++;
                    break;
                }
                // ease the camera toward the desired position, horizontal axis first.
                if (dx > 2) {
                    // While x is more than 2 px away, y does not move. Example: dx 5 goes +2, +2,
                    // then +1 with y starting to move in the same call.
                    GameCanvas.cameraX += 2;
                    break;
                } else if (dx < -2) {
                    GameCanvas.cameraX -= 2;
                    break;
                } else {
                    GameCanvas.cameraX += dx;
                }
                if (dy > 2) {
                    GameCanvas.cameraY += 2;
                } else if (dy < -2) {
                    GameCanvas.cameraY -= 2;
                } else {
                    GameCanvas.cameraY += dy;
                }
                break;
            
            // walk the hero toward the scripted position.
            case 2:
                // scriptPos only advances once Hero.moveToward returns true; until then the hero
                // keeps stepping each call.
                if (Hero.moveToward(eventScript[(scriptPos * 3) + 2 + 1], eventScript[(scriptPos * 3) + 2 + 2])) {
                    scriptPos++;
                }
                // The camera follows the hero on every step of the walk, not only when the walk
                // ends.
                GameCanvas.updateCamera();
                break;
        }
        if (scriptPos >= (eventScript.length - 2) / 3) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * After removeEntity shifts the array left, i-- makes the loop check the same slot again so
     * the entry moved into it is not skipped.
     */
    public static void pruneEntities() {
        for (int i = 0; i < entities.length; i++) {
            if (entities[i] != null && entities[i].isFinished()) {
                removeEntity(i);
                i--;
            }
        }
    }

    /**
     * An emitter at 0 spawns a FlameSprite on its own cell with params row 3 and its direction.
     * The countdown resets to 50 even when addEntity refuses the flame because the cell is taken
     * or not floor.
     */
    public static void updateEmitters() {
        for (int i = 0; i < emitters.length; i++) {
            if (emitters[i][3] <= 0) {
                FlameSprite f = new FlameSprite(emitters[i][0], emitters[i][1], emitters[i][2], 0, 0);
                f.configure(params[3][0], params[3][1], params[3][2], params[3][3], emitters[i][2]);
                addEntity(f);
                emitters[i][3] = 50;
            } else {
                emitters[i][3]--;
            }
        }
    }

    /**
     * Each flame switches between state 0 and state 1, each lasting duration calls. Column 7
     * counts calls spent in state 1 and goes back to 0 when the flame returns to state 0. Example:
     * duration 30 gives 30 calls in each state.
     */
    public static void updateFlames() {
        for (int i = 0; i < flames.length; i++) {
            switch (flames[i][3]) {
                case 0:
                    flames[i][6] -= 1;
                    if (flames[i][6] <= 0) {
                        flames[i][3] = 1;
                        flames[i][6] = flames[i][5];
                    }
                    break;
                case 1:
                    flames[i][6] -= 1;
                    flames[i][7] += 1;
                    if (flames[i][6] <= 0) {
                        flames[i][3] = 0;
                        flames[i][6] = flames[i][5];
                        flames[i][7] = 0;
                    }
                    break;
            }
        }
    }
    
    /**
     * Only doors not already in state 1 are checked again. Each becomes 1 unless an entity in
     * state 0 stands inside its inclusive trigger rectangle, in which case it is 0. Nothing here
     * sets a door back from 1.
     */
    public static void updateDoors() {
        for (int i = 0; i < doors.length; i++) {
            if (doors[i][3] != 1) {
                doors[i][3] = 1;
                for (int j = 0; j < entities.length; j++) {
                    if (entities[j] != null
                    && entities[j].col >= doors[i][4]
                    && entities[j].col <= doors[i][6]
                    && entities[j].row >= doors[i][5]
                    && entities[j].row <= doors[i][7]
                    && entities[j].state == 0) {
                        doors[i][3] = 0;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns the lowest slot holding an entity in state 0 on exactly this cell, or -1.
     */
    public static int findEntityAt(int col, int row) {
        int index = -1;

        for (int i = 0; i < entities.length; i++) {
            if (entities[i] != null && entities[i].col == col && entities[i].row == row && entities[i].state == 0) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Only flames in state 1 hit. Direction 0 reaches up, 1 down, 2 left and 3 right, for range
     * cells, and the flame's own cell is not included. Example: a flame at (4,10) with direction 0
     * and range 3 hits rows 7 to 9 of column 4.
     */
    public static boolean isHitByFlame(int col, int row) {
        boolean isTouching = false;

        for (int i = 0; i < flames.length; i++) {
            if (flames[i][3] == 1
                    && ((flames[i][4] == 0 && flames[i][1] > row && flames[i][1] - flames[i][2] <= row && flames[i][0] == col)
                    || (flames[i][4] == 1 && flames[i][1] < row && flames[i][1] + flames[i][2] >= row && flames[i][0] == col)
                    || (flames[i][4] == 2 && flames[i][1] == row && flames[i][0] - flames[i][2] <= col && flames[i][0] > col)
                    || (flames[i][4] == 3 && flames[i][1] == row && flames[i][0] + flames[i][2] >= col && flames[i][0] < col))) {
                isTouching = true;
                break;
            }
        }
        return isTouching;
    }

    /**
     * A plate covers its own cell plus the cell to its right when direction is 0, or the cell
     * below when direction is 1. The first match in table order wins.
     */
    public static int findPlateAt(int col, int row) {
        int p = -1;

        for (int i = 0; i < plates.length; i++) {
            if (plates[i] != null) {
                if ((plates[i][0] == col && plates[i][1] == row)
                || (plates[i][0] + 1 == col && plates[i][1] == row && plates[i][2] == 0)
                || (plates[i][0] == col && plates[i][1] + 1 == row && plates[i][2] == 1)) {
                    p = i;
                    break;
                }
            }
        }
        return p;
    }

    /**
     * Picks the first event whose trigger matches the cell. A match restarts that script at
     * command 0, switches GameCanvas to state 50, and stops the hero's animation and spraying.
     */
    public static void startEventAt(int col, int row) {
        eventIndex = -1;
        for (int i = 0; i < events.length; i++) {
            if (events[i] != null && events[i][0] == col && events[i][1] == row) {
                eventIndex = i;
                break;
            }
        }
        if (eventIndex != -1) {
            // begin script playback for the matching trigger.
            scriptPos = 0;
            GameCanvas.state = 50;
            Hero.state = Hero.STATE_IDLE;
            Hero.frame = 0;
            Hero.spraying = false;
        }
    }

    public static void checkFailure() {
        // Time reaching exactly 0, or a dead hero who is not hurt, leads to state 70.
        if (timeLeft == 0 || (Hero.state == Hero.STATE_DEAD && !Hero.hurt)) {
            GameCanvas.setState(70);
        }
    }

    public static void checkGoal() {
        // Bounds are inclusive pixels over zoneWidth + 2 tiles. With goalCol 4, zoneWidth 2 and
        // 16 px tiles, posX must lie in 64 to 112. Score must also reach platesNeeded.
        if (Hero.posX >= goalCol * TileMap.tileWidth
                && Hero.posX <= (goalCol + zoneWidth + 1) * TileMap.tileWidth
                && Hero.posY >= goalRow * TileMap.tileHeight
                && Hero.posY <= (goalRow + zoneHeight + 1) * TileMap.tileHeight
                && Hero.score >= platesNeeded) {
            GameCanvas.setState(80);
        }
    }
    
    /**
     * Culls with the cameraCol and cameraRow last stored by drawBurntMarks, over an inclusive
     * window of viewCols + 1 by viewRows + 1 tiles. Drawing in array order puts higher-row sprites
     * on top, and flames are drawn after all sprites.
     */
    public static void drawEntities(Graphics g, int offsetX, int offsetY, int cameraX, int cameraY) {
    	// The clip is reset to the full screen so that clipping from earlier drawing cannot cut
    	// off sprites.
    	g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int i = 0; i < entities.length; i++) {
            if (entities[i] != null && cameraCol <= entities[i].col && cameraRow <= entities[i].row && cameraCol + TileMap.viewCols >= entities[i].col && cameraRow + TileMap.viewRows >= entities[i].row) {
                // Sprites in state 2 are skipped here and drawn by drawBurntMarks instead.
                if (entities[i].state != 2) entities[i].render(g, offsetX + ((entities[i].col * TileMap.tileWidth) - cameraX), offsetY + ((entities[i].row * TileMap.tileHeight) - cameraY));
            }
        }
        drawFlames(g, offsetX, offsetY, cameraX, cameraY);
    }
    
    /**
     * Also computes the camera tile that drawEntities, drawFlames, drawDoors and drawPlates use
     * for culling.
     */
    public static void drawBurntMarks(Graphics g, int offsetX, int offsetY, int cameraX, int cameraY) {
    	cameraCol = cameraX / TileMap.tileWidth;
    	cameraRow = cameraY / TileMap.tileHeight;
    	g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int i = 0; i < entities.length; i++) {
            if (entities[i] != null && cameraCol <= entities[i].col && cameraRow <= entities[i].row && cameraCol + TileMap.viewCols >= entities[i].col && cameraRow + TileMap.viewRows >= entities[i].row) {
                // The image sits centred on the bottom edge of the sprite's tile.
                if (entities[i].state == 2) g.drawImage(fireFrames[6][0], offsetX + entities[i].col * TileMap.tileWidth - cameraX + TileMap.tileWidth / 2, offsetY + entities[i].row * TileMap.tileHeight - cameraY + TileMap.tileHeight, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
    }

    /**
     * The culling window is widened horizontally by the flame's range, so a flame whose source is
     * just off screen can still be drawn.
     */
    static void drawFlames(Graphics g, int map_draw_x, int map_draw_y, int camera_x, int camera_y) {
        int max_frame = 16;
        
        for (int i = 0; i < flames.length; i++) {
            if (cameraCol - flames[i][2] <= flames[i][0] && cameraRow <= flames[i][1] && cameraCol + TileMap.viewCols + flames[i][2] >= flames[i][0] && cameraRow + TileMap.viewRows >= flames[i][1]) {
                // Only flames in state 1 are drawn. The counter in column 7 wraps over 0 to 15 and
                // /4 selects frameRects 7 to 10; for example, a count of 9 gives rect 9.
                if (flames[i][3] != 0) {
                    flames[i][7]++;
                    if (flames[i][7] > max_frame - 1) {
                        flames[i][7] = 0;
                    }

                    switch (flames[i][4]) {
                        case 0:
                            GameCanvas.drawRotated(g, fireSheet, frameRects[7+flames[i][7]/4][0], frameRects[7+flames[i][7]/4][1], frameRects[7+flames[i][7]/4][2], frameRects[7+flames[i][7]/4][3], 6, map_draw_x + (flames[i][0] * TileMap.tileWidth - camera_x), map_draw_y + (flames[i][1] * TileMap.tileHeight - camera_y));
                            break;

                        case 1:
                            GameCanvas.drawRotated(g, fireSheet, frameRects[7+flames[i][7]/4][0], frameRects[7+flames[i][7]/4][1], frameRects[7+flames[i][7]/4][2], frameRects[7+flames[i][7]/4][3], 5, map_draw_x + (flames[i][0] * TileMap.tileWidth - camera_x), map_draw_y + (flames[i][1] * TileMap.tileHeight - camera_y));
                            break;

                        case 2:
                            // Flames pointing left are shifted left by the frame width so they
                            // extend away from their source tile.
                            GameCanvas.drawRotated(g, fireSheet, frameRects[7+flames[i][7]/4][0], frameRects[7+flames[i][7]/4][1], frameRects[7+flames[i][7]/4][2], frameRects[7+flames[i][7]/4][3], 2, map_draw_x + (flames[i][0] * TileMap.tileWidth - camera_x) - frameRects[7+flames[i][7]/4][2], map_draw_y + (flames[i][1] * TileMap.tileHeight - camera_y));
                            break;

                        case 3:
                            GameCanvas.drawRotated(g, fireSheet, frameRects[7+flames[i][7]/4][0], frameRects[7+flames[i][7]/4][1], frameRects[7+flames[i][7]/4][2], frameRects[7+flames[i][7]/4][3], 0, map_draw_x + (flames[i][0] * TileMap.tileWidth - camera_x), map_draw_y + (flames[i][1] * TileMap.tileHeight - camera_y));
                            break;

                    }
                }
            }
        }
    }
    
    public static void drawDoors(Graphics g, int map_draw_x, int map_draw_y, int camera_x, int camera_y) {
        for (int i = 0; i < doors.length; i++) {
            // Doors in state -1 are not drawn. The window test allows for a door's three-tile
            // span.
            if (doors[i][3] != -1 && cameraCol <= doors[i][0] + 2 && cameraRow <= doors[i][1] + 2 && cameraCol + TileMap.viewCols >= doors[i][0] && cameraRow + TileMap.viewRows >= doors[i][1] - 2) {
                if (doors[i][2] == 0) {
                    if (doors[i][3] == 0) {
                        // Horizontal doors are drawn from row-2 so that they cover the same three
                        // rows that isClearOfDoors blocks.
                        GameCanvas.drawRotated(g, doorSheet, frameRects[0][0], frameRects[0][1], frameRects[0][2], frameRects[0][3], 0, map_draw_x + (doors[i][0] * TileMap.tileWidth - camera_x), map_draw_y + (((doors[i][1] - 2) * TileMap.tileHeight) - camera_y));
                        GameCanvas.drawRotated(g, doorSheet, frameRects[0][0], frameRects[0][1], frameRects[0][2], frameRects[0][3], 2, map_draw_x + (doors[i][0] * TileMap.tileWidth - camera_x + frameRects[0][2]), map_draw_y + (((doors[i][1] - 2) * TileMap.tileHeight) - camera_y));
                    } else {
                        GameCanvas.drawRotated(g, doorSheet, frameRects[1][0], frameRects[1][1], frameRects[1][2], frameRects[1][3], 0, map_draw_x + (doors[i][0] * TileMap.tileWidth - camera_x), map_draw_y + (Stage.doors[i][1] - 2) * TileMap.tileHeight - camera_y);
                        // The second end piece is placed flush against the right edge of the
                        // door's third tile, so the two pieces sit at the span's ends.
                        GameCanvas.drawRotated(g, doorSheet, frameRects[1][0], frameRects[1][1], frameRects[1][2], frameRects[1][3], 2, map_draw_x + ((doors[i][0] + 3) * TileMap.tileWidth - camera_x - frameRects[1][2]), map_draw_y + (Stage.doors[i][1] - 2) * TileMap.tileHeight - camera_y);
                    }
                } else if (doors[i][3] == 0) {
                    GameCanvas.drawRotated(g, doorSheet, frameRects[2][0], frameRects[2][1], frameRects[2][2], frameRects[2][3], 0, map_draw_x + (doors[i][0] * TileMap.tileWidth - camera_x), map_draw_y + (doors[i][1] * TileMap.tileHeight - camera_y));
                } else {
                    GameCanvas.drawRotated(g, doorSheet, frameRects[3][0], frameRects[3][1], frameRects[3][2], frameRects[3][3], 0, map_draw_x + (doors[i][0] * TileMap.tileWidth - camera_x), map_draw_y + (doors[i][1] * TileMap.tileHeight - camera_y));
                }
            }
        }
    }
    
    public static void drawPlates(Graphics g, int map_draw_x, int map_draw_y, int camera_x, int camera_y) {
        for (int i = 0; i < plates.length; i++) {
            // Culling is widened by 2 tiles only on the right and bottom, where a plate's second
            // cell and image can extend.
            if (plates[i] != null && cameraCol <= plates[i][0] && cameraRow <= plates[i][1] && cameraCol + TileMap.viewCols + 2 >= plates[i][0] && cameraRow + TileMap.viewRows + 2 >= plates[i][1]) {
                if ((plates[i][2] == 0 && (plates[i][3] == 0 || plates[i][3] == 2)) || (plates[i][2] == 1 && plates[i][3] == 1)) {
                    // The frame is state + 4, so states 0 to 2 use frameRects 4 to 6. The other
                    // combinations use transform 0 and are shifted up and left by 2 px.
                    GameCanvas.drawRotated(g, doorSheet, frameRects[plates[i][3] + 4][0], frameRects[plates[i][3] + 4][1], frameRects[plates[i][3] + 4][2], frameRects[plates[i][3] + 4][3], 6, map_draw_x + (plates[i][0] * TileMap.tileWidth - camera_x), map_draw_y + (plates[i][1] * TileMap.tileHeight - camera_y));
                } else {
                    GameCanvas.drawRotated(g, doorSheet, frameRects[plates[i][3] + 4][0], frameRects[plates[i][3] + 4][1], frameRects[plates[i][3] + 4][2], frameRects[plates[i][3] + 4][3], 0, map_draw_x + (plates[i][0] * TileMap.tileWidth - camera_x) - 2, map_draw_y + (plates[i][1] * TileMap.tileHeight - camera_y) - 2);
                }
            }
        }
    }

    /**
     * Draws a 24 px strip with a lives bar and a time bar.
     */
    public static void drawHud(Graphics g, int gameX, int gameY) {
        g.setColor(0xf8f8f8);
        g.fillRect(gameX, gameY, GameCanvas.screenWidth, 24);
        
        // draw hero lives.
        g.setColor(0, 0, 0);
        g.fillRect(gameX + 3, gameY + 3, 76, 18);
        // draw time left.
        g.fillRect(85, gameY + 3, 41, 18);
        g.drawRect(gameX, gameY, GameCanvas.screenWidth, 24);
        g.fillRect(gameX + 81, gameY, 2, 24);
        
        if (Hero.lives > 0) {
            g.setColor(0xf9ba56);
            // Lives bar is 14 px per life plus 1; for example, 3 lives give 43 px.
            g.fillRect(gameX + 4, gameY + 7, Hero.lives * 14 + 1, 10);
        }
        // The time bar is 35 * timeLeft / timeMax + 1 px wide, 36 px when full. At 8 px or less it
        // blinks; for example, timeMax 1000 and timeLeft 200 give 7 + 1 = 8.
        if ((35 * timeLeft / timeMax) + 1 > 8) {
            g.setColor(0x00f8);
        } else {
            if (blinkOn) {
                g.setColor(0xf92d05);
            } else {
                g.setColor(0xf3a102);
            }
            // blinkOn flips on every call while time is low, so the colour changes every frame.
            blinkOn = !blinkOn;
        }
        if (timeLeft > 0) {
            g.fillRect(gameX + 88, gameY + 6, (35 * timeLeft / timeMax) + 1, 10);
        }
    }

    /**
     * The dialogue line shown is the running command's first argument plus lineBase; its lineFlags
     * value picks the portrait from uiSheet rows 16 or 0.
     */
    public static void drawDialog(Graphics g, int gameX, int gameY) {
        g.setColor(0, 0, 0);
        g.fillRect(gameX, gameY, GameCanvas.screenWidth, 32);
        if (Stage.lineFlags[Stage.events[Stage.eventIndex][(Stage.scriptPos * 3) + 2 + 1] + Stage.lineBase] == 1) {
            GameCanvas.drawRotated(g, uiSheet, 5, 16, 16, 16, 0, gameX + 3, gameY + 6);
        } else {
            GameCanvas.drawRotated(g, uiSheet, 5, 0, 16, 16, 0, gameX + 3, gameY + 6);
        }
        g.setColor(255, 255, 255);
        g.drawRoundRect(gameX, gameY + 3, 22, 22, 5, 5);
        g.drawRoundRect(gameX + 2, gameY + 5, 18, 18, 3, 3);
        g.drawLine(gameX + 29, gameY + 10, gameX + 29, gameY + 15);
        GameCanvas.drawRotated(g, uiSheet, 0, 0, 5, 33, 0, gameX + 27, gameY);
        GameCanvas.drawRotated(g, uiSheet, 0, 0, 5, 33, 2, gameX + 123, gameY);
        g.setColor(255, 255, 255);
        g.drawLine(gameX + 32, gameY, gameX + 32, gameY + 29);
        g.drawLine(gameX + 122, gameY, gameX + 122, gameY + 29);
        g.drawLine(gameX + 31, gameY, gameX + 123, gameY);
        g.drawLine(gameX + 31, gameY + 30, gameX + 123, gameY + 30);
        if (wrappedLines == null) {
            // On the call that rebuilds the chunks no text is drawn; the text appears from the
            // next frame on.
            wrappedLines = splitLines(Stage.dialogLines[Stage.events[Stage.eventIndex][(Stage.scriptPos * 3) + 2 + 1] + Stage.lineBase], 7);
        } else {
            g.setColor(0xffcb86);
            g.drawString(wrappedLines[lineIndex], gameX + 36, gameY + 3, Graphics.TOP | Graphics.LEFT);
            if (lineIndex + 1 < wrappedLines.length) {
                g.drawString(wrappedLines[lineIndex + 1], gameX + 36, gameY + 17, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Counts non-null entities whose damageLight is below 40.
     */
    static int countActive() {
        int count = 0;
        for (int i = 0; i < entities.length; i++) {
            if (entities[i] != null
            && entities[i].damageLight < 40) {
                count++;
            }
        }
        return count;
    }

    private static String readString(DataInputStream d) throws IOException {
        // The length is a signed byte, so a string holds at most 127 chars, each read as a
        // two-byte char by readChar. A negative length gives an empty string.
        int len = d.readByte();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            sb.append(d.readChar());
        }
        return sb.toString();
    }

    /**
     * Makes ceil(length / chunkSize) pieces, and only the last one may be shorter. Example: 16
     * chars with chunkSize 7 gives pieces of 7, 7 and 2; empty input gives an empty array.
     */
    private static String[] splitLines(String input, int chunkSize) {
        int lines = input.length() / chunkSize;
        if (input.length() % chunkSize > 0) {
            lines++;
        }
        // build the split text into chunk-sized lines.
        final String[] result = new String[lines];
        for (int i = 0; i < result.length; i++) {
            if (i < result.length - 1) {
                result[i] = input.substring(i * chunkSize, (i + 1) * chunkSize);
            } else {
                result[i] = input.substring(i * chunkSize, input.length());
            }
        }
        return result;
    }

    /**
     * Clears the three sheets and the dialogue arrays; fireFrames and spareImage are not touched
     * here.
     */
    public static void releaseImages() {
        doorSheet = null;
        fireSheet = null;
        uiSheet = null;
        dialogLines = null;
        lineFlags = null;
    }

}
