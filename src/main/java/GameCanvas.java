/*
 * Runs the whole game. A thread started by the constructor loops: update, then a repaint that
 * completes before continuing, then a wait for the rest of each 100 ms frame. Both update and
 * paint branch on the static state number: menu states hand off to the MenuScreen in scene, 30
 * loads a stage step by step, 40 plays, 50 runs a scripted event, 70 and 80 show result screens
 * that fade out, and 60 is a paused event with no branch at all. Every state change goes through
 * setState, which prepares the new state, frees what the old one held and clears key input. The
 * key handlers fill the flag arrays that update polls, and syncSave keeps the reached stage in a
 * one-byte record.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas  extends FullCanvas implements Runnable {
    //变量
    static byte keyDown[];
    /**
     * One flag per key index 0 to 8 (0 up, 1 down, 2 left, 3 right, 4 action, 5 left soft, 6 right
     * soft, 7 key 1, 8 key 3). keyDown is 1 while a key is held; keyJustReleased is 1 after a
     * release and after clearKeys.
     */
    static byte keyJustReleased[];
    /**
     * When false, both key handlers return at once, so presses and releases are ignored.
     */
    static boolean inputEnabled;

    /**
     * The frame budget is 1000 / targetFps ms, which is 100 ms at 10.
     */
    static int targetFps = 10;
    /**
     * Checked after each frame; once it is false the loop exits and the MIDlet is destroyed.
     */
    static boolean running = false;

    static int state;//游戏状态
    /**
     * Set to 128 by initGame rather than read from the canvas; drawRotated and the fade bands use
     * these as the screen bounds.
     */
    static int screenWidth;
    static int screenHeight;
    static boolean active = true;
    /**
     * Pixel position of the map view's top-left corner, maintained by updateCamera and passed to
     * every map draw call.
     */
    static int cameraX;
    static int cameraY;

    //当前关卡
    static int stageNumber;
    //存档 保存当前关卡
    static byte saveData[] = new byte[1];

    /**
     * On screens 70 and 80, fadeStarted stays false until key 4 or 5 is pressed; fadeCounter then
     * counts down from 50 to 0, one step per frame.
     */
    static boolean fadeStarted;
    static int fadeCounter;
    /**
     * Counts load frames in state 30 and also serves as the loading bar's filled width in pixels.
     */
    static int loadProgress;

    /**
     * Twelve entries, the same count as the stages stageNumber cycles through; each entry is one
     * or two int rows of differing length.
     */
    static int stageLayouts[][][] = {
        {{18, 17, 2, 14, 17, 1, 0, 0, 1, 4, 6, 0, 0, 10}},
        {{27, 25, 2, 27, 22, 0, 0, 1, 1, 17, 0, 0, 1, 1, 1, 0, 0, 0, 2, 2, 1, 17, 13}},
        {{1, 22, 2, 3, 22, 0, 0, 7}},
        {{6, 22, 2, 9, 22, 1, 17, 10, 0, 0, 1, 1, 9, 7, 0, 1, 1, 1, 0, 13}},
        {{3, 25, 2, 3, 22, 1, 2, 0, 0, 0, 1, 1, 17, 15, 0, 1, 1, 1, 0, 13}},
        {{1, 22, 2, 3, 22, 0, 0, 2}},
        {{1, 22, 2, 3, 22, 0, 0, 3}, {25, 13, 0, 3, 1, 1, 9, 9, 0, 4, 1}},
        {{17, 25, 2, 17, 22, 0, 0, 5}},
        {{31, 23, 2, 29, 23, 0, 0, 4, 1, 1, 3, 0, 4, 1, 1, 17, 13}, {6, 10, 0, 3, 1, 1, 21, 6, 0, 4, 1}},
        {{1, 22, 2, 3, 22, 1, 14, 12, 0, 0, 1, 1, 6, 5, 0, 1, 1, 1, 0, 13}},
        {{3, 25, 2, 3, 22, 0, 0, 4}},
        {{15, 21, 2, 15, 18, 0, 0, 3}}};


    /**
     * The menu screen that the menu states delegate to. setState(30) sets it to null; pausing from
     * state 40 and leaving state 70 each create a new one.
     */
    static MenuScreen scene;
    static long[] frameTimes = new long[6];

    /**
     * The game state must exist before the canvas is shown and the loop thread starts, because run
     * calls update and paint right away.
     */
    public GameCanvas() {
        initGame();
        //初始化全局显示对象
        Display.getDisplay(GameMidlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * The key arrays are created before setState(102) because setState ends with clearKeys, which
     * writes into them. The old state is still 0, so setState frees nothing.
     */
    private void initGame() {
        keyDown = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        keyJustReleased = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        scene = new MenuScreen();
        inputEnabled = true;
        active = true;
        running = true;
        setState(102);
        screenWidth = 128;
        screenHeight = 128;
    }

    /**
     * State 60 and any other unlisted state have no branch, so nothing is drawn for them.
     */
    protected void paint(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        switch (state) {
            case 100:
            case 99:
            case 1:
            case 2:
            case 3:
            case 4:
            case 10:
            case 11:
            case 102:
            case 105:
                scene.paint(g);
                break;
            case 30: // Cold Load;
                // Draws the stage number text, then a 90 px bar filled to loadProgress pixels.
                // update switches to state 40 in the same frame that loadProgress reaches 91, so
                // the painted bar tops out at exactly 90 px.
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(255, 255, 255);
                g.drawString("\u7b2c " + stageNumber + " \u5c42", screenWidth / 2, 40, g.HCENTER | g.TOP);
                g.setColor(0x3c3c3c);
                g.fillRect(19, 93, 90, 5);
                g.setColor(0xa8fb07);
                g.fillRect(19, 93, loadProgress, 5);
                break;
            case 40: // Full Game;
                // The map view starts 24 px down, below the HUD. Draw order sets overlap: map,
                // burnt marks, doors, plates, entities, hero, then HUD on top.
                TileMap.render(g, 0, 24, cameraX, cameraY);
                Stage.drawBurntMarks(g, 0, 24, cameraX, cameraY);
                Stage.drawDoors(g, 0, 24, cameraX, cameraY);
                Stage.drawPlates(g, 0, 24, cameraX, cameraY);
                Stage.drawEntities(g, 0, 24, cameraX, cameraY);
                Hero.render(g, 0, 24, cameraX, cameraY);
                Stage.drawHud(g, 0, 0);
                g.setColor(0x9b00);
                g.drawLine(5, screenHeight - 3, 5, screenHeight - 3);
                g.drawLine(4, screenHeight - 4, 6, screenHeight - 4);
                g.drawLine(3, screenHeight - 5, 7, screenHeight - 5);
                break;
            /** 游戏状态 - 事件 */
            case 50: // Running Events;
                TileMap.render(g, 0, 24, cameraX, cameraY);
                Stage.drawBurntMarks(g, 0, 24, cameraX, cameraY);
                Stage.drawDoors(g, 0, 24, cameraX, cameraY);
                Stage.drawPlates(g, 0, 24, cameraX, cameraY);
                Stage.drawEntities(g, 0, 24, cameraX, cameraY);
                Hero.render(g, 0, 24, cameraX, cameraY);
                Stage.drawHud(g, 0, 0);
                // Script steps are three values wide; the dialog box at y 95 is drawn only when
                // the current step's third value is 0.
                if (Stage.events[Stage.eventIndex][Stage.scriptPos * 3 + 2] == 0) {
                    Stage.drawDialog(g, 0, 95);
                }
                break;
            case 70:
                // Shows the same scene as state 40 but without the hero, with a framed part of the
                // splash image on top.
                TileMap.render(g, 0, 24, cameraX, cameraY);
                Stage.drawBurntMarks(g, 0, 24, cameraX, cameraY);
                Stage.drawDoors(g, 0, 24, cameraX, cameraY);
                Stage.drawPlates(g, 0, 24, cameraX, cameraY);
                Stage.drawEntities(g, 0, 24, cameraX, cameraY);
                Stage.drawHud(g, 0, 0);
                drawFrame(g, 24, 10, 80, 35);
                drawRotated(g, Stage.spareImage, 0, 0, 58, 27, 0, 36, 14);
                // Five black bands start at y = b * screenHeight / 5 (0, 25, 51, 76 and 102 for
                // 128 px) and are 50 - fadeCounter tall. They are 0 px before the fade starts, 25
                // px at fadeCounter 25, and 50 px at the end, when they overlap and cover the
                // whole screen.
                if (fadeCounter >= 0) {
                    for (int b = 0; b < 5; b++) {
                        g.setColor(0, 0, 0);
                        g.fillRect(0, b * screenHeight / 5, screenWidth, 50 - fadeCounter);
                    }
                }
                g.setColor(0xff0000);
                g.drawLine(5, screenHeight - 3, 5, screenHeight - 3);
                g.drawLine(4, screenHeight - 4, 6, screenHeight - 4);
                g.drawLine(3, screenHeight - 5, 7, screenHeight - 5);
                break;
            /** 游戏状态 - 升级界面 */
            case 80: // Next Level;
                TileMap.render(g, 0, 24, cameraX, cameraY);
                Stage.drawBurntMarks(g, 0, 24, cameraX, cameraY);
                Stage.drawDoors(g, 0, 24, cameraX, cameraY);
                Stage.drawPlates(g, 0, 24, cameraX, cameraY);
                Stage.drawEntities(g, 0, 24, cameraX, cameraY);
                Stage.drawHud(g, 0, 0);
                drawFrame(g, 24, 10, 80, 34);
                drawRotated(g, Stage.spareImage, 57, 0, 70, 24, 0, 29, 14);
                drawFrame(g, 20, 56, 88, 60);
                g.setColor(0xff9900);
                g.drawString("\u706d\u706b\uff1a", 29, 65, g.LEFT | g.TOP);
                // Percentage is firesPutOut * 100 / countActive, e.g. 3 of 4 gives 75. The rank
                // below uses that plus lives * 20: 75 + 3 * 20 = 135 falls in the third band (121
                // to 160).
                g.drawString("" + (Hero.firesPutOut * 100 / Stage.countActive()) + "%", 68, 65, g.LEFT | g.TOP);
                g.drawString("\u751f\u547d\uff1a", 29, 79, g.LEFT | g.TOP);
                g.drawString("" + (Hero.lives * 20), 68, 79, g.LEFT | g.TOP);
                g.drawString("\u8bc4\u4ef7\uff1a", 29, 93, g.LEFT | g.TOP);
                // Stage.countActive() is a divisor here, in the branches below and in the
                // percentage above, so it must be above zero whenever this screen is drawn.
                if (Hero.firesPutOut * 100 / Stage.countActive() + Hero.lives * 20 <= 60) {
                    g.drawString("\u83dc\u9e1f", 68, 93, g.LEFT | g.TOP);
                } else if (Hero.firesPutOut * 100 / Stage.countActive() + Hero.lives * 20 <= 120) {
                    g.drawString("\u65b0\u624b", 68, 93, g.LEFT | g.TOP);
                } else if (Hero.firesPutOut * 100 / Stage.countActive() + Hero.lives * 20 <= 160) {
                    g.drawString("\u5927\u5e08", 68, 93, g.LEFT | g.TOP);
                } else {
                    g.drawString("\u8d85\u5973", 68, 93, g.LEFT | g.TOP);
                }
                if (fadeCounter >= 0) {
                    for (int b = 0; b < 5; b++) {
                        g.setColor(0, 0, 0);
                        g.fillRect(0, b * screenHeight / 5, screenWidth, 50 - fadeCounter);
                    }
                }
                g.setColor(0xff0000);
                g.drawLine(5, screenHeight - 3, 5, screenHeight - 3);
                g.drawLine(4, screenHeight - 4, 6, screenHeight - 4);
                g.drawLine(3, screenHeight - 5, 7, screenHeight - 5);
                break;
        }
    }

    /**
     * Advances one frame for the current state. State 60 has no branch, so a paused event stays
     * frozen until resumeGame moves it back to 50.
     */
    private void update() {
        switch (state) {
            case 100:
            case 99:
            case 102:
            case 1:
            case 2:
            case 3:
            case 4:
            case 11:
            case 10:
            case 105:
                scene.update();
                break;
            /** 游戏状态 - 装填 */
            case 30: // Cold Load;
                // One load step on chosen frames. Stage.load must come before scrollTo, which is
                // passed the hero's starting tile. Loading takes 91 frames, about 9 s at 10 fps.
                loadProgress++;
                if (loadProgress == 10) {
                    TileMap.load(getClass().getResourceAsStream("/stage/" + stageNumber + ".MAP"), "/res/bg.png", 8, 8, 128, 104);
                } else if (loadProgress == 30) {
                    Stage.load(getClass().getResourceAsStream("/stage/" + stageNumber + ".bin"));
                } else if (loadProgress == 50) {
                    TileMap.scrollTo(Stage.heroCol, Stage.heroRow);
                } else if (loadProgress == 70) {
                    Hero.load("/res/player.png", new DataInputStream(getClass().getResourceAsStream("/res/player.bin")));
                } else if (loadProgress > 90) {
                    setState(40);
                }
                break;
            /** 游戏状态 - 运行 */
            case 40: // Full Game;
                // 左软键打开游戏菜单
                if (keyDown[5] == 1) {
                    MenuScreen.cursor = 0;
                    scene = new MenuScreen();
                    setState(11);
                    // keyReleased does not map the soft keys, so keyDown[5] is cleared here once
                    // it has been acted on.
                    keyDown[5] = 0;
                    break;
                }
                // Frame order: world objects update first, then the hero, then the camera follows
                // the hero's new position, and the failure and goal checks run last, after all of
                // this frame's movement.
                Stage.updateEmitters();
                Stage.updateDoors();
                Stage.pruneEntities();
                Stage.updateFlames();
                Hero.update();
                updateCamera();
                Stage.checkFailure();
                Stage.checkGoal();
                break;
            /** 游戏状态 - 事件 */
            case 50: // Running Events;
                // runScript returns true once the event's script has finished; the event's slot is
                // then set to null and play resumes in state 40.
                if (Stage.runScript(Stage.events[Stage.eventIndex])) {
                    Stage.events[Stage.eventIndex] = null;
                    setState(40);
                }
                break;
            case 70:
                // The screen waits until key 4 or the left soft key starts the fade; 50 fade
                // frames later it moves to menu state 1.
                if (keyDown[4] == 1 || keyDown[5] == 1) {
                    fadeStarted = true;
                }
                if (!fadeStarted) {
                    break;
                }
                if (fadeCounter > 0) {
                    fadeCounter--;
                } else {
                    setState(1);
                }
                break;
            /** 游戏状态 - 升级界面 */
            case 80: // Next Level
                if (keyDown[4] == 1 || keyDown[5] == 1) {
                    fadeStarted = true;
                }
                if (!fadeStarted) {
                    break;
                }
                if (fadeCounter > 0) {
                    fadeCounter--;
                } else {
                    // Stage numbers wrap after 12, so 12 becomes 13 and then 1. The new number is
                    // saved before loading starts, so the record holds the stage about to be
                    // loaded.
                    stageNumber++;
                    if (stageNumber > 12) {
                        stageNumber = 1;
                    }
                    syncSave(true);
                    setState(30);
                }
                break;
        }
    }

    /**
     * serviceRepaints blocks until paint has finished, so a frame's update and paint never overlap
     * and the frame timing in run includes drawing.
     */
    final void refresh() {
        repaint();
        serviceRepaints();
    }

    /**
     * Reads the save record once before the first frame. Each frame then yields until 1000 /
     * targetFps ms have passed since it started; a frame that already took longer gets no wait.
     */
    public final void run() {
        Thread.yield();
        System.out.println("Game Start!");
        syncSave(false);
        do {
            long currentTime = System.currentTimeMillis();
            update();
            refresh();
            while ((System.currentTimeMillis() - currentTime) < (1000 / targetFps)) {
                Thread.yield();
            }
        } while (running);
        GameMidlet.instance.destroyApp(true);
    }

    public final void hideNotify() {
        pauseGame();
    }

    public final void showNotify() {
        resumeGame();
    }

    /** 游戏暂停 */
    public final void pauseGame() {
        // Only states 40 and 50 react. Play opens menu state 11; an event goes to 60, which
        // resumeGame turns back into 50 so the event continues where it stopped.
        if (state == 40) { //游戏状态是游戏中
            MenuScreen.cursor = 0;
            scene = new MenuScreen();
            //游戏状态设置为暂停
            setState(11);
        } else if (state == 50) { //游戏状态是事件
            setState(60);
        }
    }

    /** 游戏继续 */
    public final void resumeGame() {
        if (state == 60) {
            setState(50);
        }
    }

    public static final void releaseDisplay() {
        Display.getDisplay(GameMidlet.instance).setCurrent(null);
    }

    protected void keyPressed(int keyCode) {
        if (!inputEnabled) {
            return;
        }
        // Each device code from -1 to -7 and the matching number key map to the same index, and
        // unmapped keys are ignored. A press also clears that index's just-released flag.
        int keyCodeIndex = -1;
        switch (keyCode) {
            //上
            case -1:
            case Canvas.KEY_NUM2: {
                keyCodeIndex = 0;
                break;
            }
            //方向键左
            case -3:
            case Canvas.KEY_NUM4: {
                keyCodeIndex = 2;
                break;
            }
            //方向键右
            case -4:
            case Canvas.KEY_NUM6: {
                keyCodeIndex = 3;
                break;
            }
            //下方向键
            case -2:
            case Canvas.KEY_NUM8: {
                keyCodeIndex = 1;
                break;
            }
            //数字键5
            case -5:
            case Canvas.KEY_NUM5: {
                keyCodeIndex = 4;
                break;
            }
            //数字键1
            case Canvas.KEY_NUM1: {
                keyCodeIndex = 7;
                break;
            }
            //数字键3
            case Canvas.KEY_NUM3: {
                keyCodeIndex = 8;
                break;
            }
            //右软键
            case -7: {
                keyCodeIndex = 6;
                break;
            }
            //左软键
            case -6: {
                keyCodeIndex = 5;
                break;
            }
        }
        if (keyCodeIndex > -1) {
            keyDown[keyCodeIndex] = 1;
            keyJustReleased[keyCodeIndex] = 0;
        }
    }

    protected void keyReleased(int keyCode) {
        if (!inputEnabled) {
            return;
        }
        // Only indices 0 to 4 are handled here, so the soft keys and keys 1 and 3 stay set in
        // keyDown until update or clearKeys resets them. A release counts only if the key was
        // down.
        int keyCodeIndex = -1;
        switch (keyCode) {
            case -1: // UP
            case Canvas.KEY_NUM2:
                keyCodeIndex = 0;
                break;
            case -3: // LEFT
            case Canvas.KEY_NUM4:
                keyCodeIndex = 2;
                break;
            case -4: // RIGHT
            case Canvas.KEY_NUM6:
                keyCodeIndex = 3;
                break;
            case -2: // DOWN
            case Canvas.KEY_NUM8:
                keyCodeIndex = 1;
                break;
            case -5: // ACTION
            case Canvas.KEY_NUM5:
                keyCodeIndex = 4;
                break;
        }
        if ((keyCodeIndex > -1) && (keyDown[keyCodeIndex] >= 1)) {
            keyDown[keyCodeIndex] = 0;
            keyJustReleased[keyCodeIndex] = 1;
        }
    }

    /** 游戏状态切换 */
    protected static void setState(int newState) {
        // The first switch prepares the new state and the second frees what the old state held.
        // State 70's cleanup falls through into 80's, so leaving either state drops spareImage. If
        // loading the splash image throws, the exception is swallowed and state keeps its old
        // value, but keys are still cleared and garbage collection still runs.
        try {
            switch (newState) {
                case 30: // Cold Load
                    loadProgress = 0;
                    scene = null;
                    break;
                case 70:
                case 80: // Next Level
                    fadeStarted = false;
                    fadeCounter = 50;
                    Hero.animation = null;
                    Stage.spareImage = Image.createImage("/res/splash.png");
                    break;
            }
            switch (state) {
                case 70:
                    TileMap.release();
                    Stage.releaseImages();
                    scene = new MenuScreen();
                    // With a saved stage (saveData[0] above 0), the new menu's cursor is set to 1.
                    if (saveData[0] > 0) {
                        MenuScreen.cursor = 1;
                    }
                case 80: // Next Level
                    Stage.spareImage = null;
                    break;
            }
            state = newState;
        } catch (Exception e) {
        }
        clearKeys();
        System.gc();
    }

    /**
     * Keeps one byte, the stage number, as record 1 of the FIREFIGHTER record store. Writing adds
     * the record when the store is empty and overwrites record 1 otherwise. Reading sets
     * saveData[0] to 0 for an empty store and leaves it unchanged if opening fails. The byte cast
     * keeps the low 8 bits, which is enough for stages 1 to 12.
     */
    private final void syncSave(boolean write) {
        RecordStore db = null;
        try {
            if (write) {
                saveData[0] = (byte) stageNumber;
                try {
                    db = RecordStore.openRecordStore("FIREFIGHTER", true);
                    if (db.getNumRecords() == 0) {
                        db.addRecord(saveData, 0, 1);
                    } else {
                        db.setRecord(1, saveData, 0, 1);
                    }
                    db.closeRecordStore();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    db = RecordStore.openRecordStore("FIREFIGHTER", true);
                    if (db.getNumRecords() == 0) {
                        saveData[0] = 0;
                        db.closeRecordStore();
                        return;
                    }
                } catch (Exception e) {
                    return;
                }
                db.getRecord(1, saveData, 0);
                db.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 更新画面 */
    protected static void updateCamera() {
        if (Hero.posX + 1 - (TileMap.tileWidth / 2) - cameraX < TileMap.tileWidth * 4) {
            cameraX = Hero.posX + 1 - (TileMap.tileWidth / 2) - (TileMap.tileWidth * 4);
            if (cameraX < 0) {
                cameraX = 0;
            }
        }
        // With 8 px tiles, hero posX 120 and cameraX 0: 120 + 1 + 4 = 125 is over 96, so cameraX =
        // 125 - 96 = 29, unless that would show past the map's right edge, in which case the
        // view's 16 tiles end at the map edge.
        if (Hero.posX + 1 + (TileMap.tileWidth / 2) - cameraX > TileMap.tileWidth * 12) {
            cameraX = Hero.posX + 1 + (TileMap.tileWidth / 2) - (TileMap.tileWidth * 12);
            if (cameraX + (TileMap.tileWidth * 16) > TileMap.mapWidth * TileMap.tileWidth) {
                cameraX = (TileMap.mapWidth - 16) * TileMap.tileWidth;
            }
        }
        if (Hero.posY - TileMap.tileHeight - cameraY < TileMap.tileHeight * 4) {
            cameraY = Hero.posY - TileMap.tileHeight - (TileMap.tileHeight * 4);
            if (cameraY < 0) {
                cameraY = 0;
            }
        }
        if (Hero.posY - cameraY > TileMap.tileHeight * 9) {
            cameraY = Hero.posY - (TileMap.tileHeight * 9);
            if (cameraY + (TileMap.tileHeight * 13) > TileMap.mapHeight * TileMap.tileHeight) {
                cameraY = (TileMap.mapHeight - 13) * TileMap.tileHeight;
            }
        }
    }

    /**
     * Marks every key as up and just released, so a key still held across a state change reads as
     * up until its next keyPressed.
     */
    protected static void clearKeys() {
        for (int i = 0; i < keyDown.length; i++) {
            keyDown[i] = 0;
        }
        for (int i = 0; i < keyDown.length; i++) {
            keyJustReleased[i] = 1;
        }
    }

    /**
     * 绘制图片的一部分
     * type: 0 原样, 6 旋转90度, 3 旋转180度, 5 旋转270度, 2 水平翻转, 1 垂直翻转
     */
    public static void drawRotated(Graphics g, Image src, int xs, int ys, int ws, int hs, int type, int xd, int yd) {
        // Skips the draw when the destination rectangle lies wholly off screen. Type 0 clips to
        // the target and draws the whole image shifted so the source region lands at (xd, yd).
        // Each path ends by setting the clip to the full screen, not back to the caller's clip.
        if (xd < screenWidth && yd < screenHeight && xd + ws >= 0 && yd + hs >= 0) {
            int rotateAngle = 0;
            int wc = ws;
            int hc = hs;
            int wo = src.getWidth();
            int ho = src.getHeight();
            int origsrcx = xs;
            int origsrcy = ys;
            if (type == 0) {
                g.setClip(xd, yd, ws, hs);
                g.clipRect(xd, yd, ws, hs);
                g.drawImage(src, xd - xs, yd - ys, g.TOP | g.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
                return;
            }
            // For rotations, wo/ho become the rotated image's size, wc/hc the rotated region's
            // size, and origsrcx/origsrcy that region's top-left corner in the rotated image. For
            // type 3 with a 20 px wide image and a region at xs 4, ws 6: origsrcx = 20 - 4 - 6 =
            // 10, so the image is drawn 10 px left of xd.
            if (type == 6) {
                rotateAngle = 90;
                wo = src.getHeight();
                ho = src.getWidth();
                wc = hs;
                hc = ws;
                origsrcx = ys;
                origsrcy = ho - xs - hc;
            } else if (type == 3) {
                rotateAngle = 180;
                origsrcx = wo - xs - ws;
                origsrcy = ho - ys - hs;
            } else if (type == 5) {
                rotateAngle = 270;
                wo = src.getHeight();
                ho = src.getWidth();
                wc = hs;
                hc = ws;
                origsrcx = wo - ys - wc;
                origsrcy = xs;
            }
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            g.setClip(xd, yd, wc, hc);
            g.clipRect(xd, yd, wc, hc);
            int rotateMirror = 0;
            // Flips mirror the offset: after a horizontal flip the region's left edge sits at wo -
            // origsrcx - wc, which is 20 - 4 - 6 = 10 for the same region.
            if (type == 2) {
                rotateMirror = DirectGraphics.FLIP_HORIZONTAL;
                rotateAngle += rotateMirror;
                xd -= (wo - origsrcx - wc);
            } else {
                xd -= origsrcx;
            }
            if (type == 1) {
                rotateMirror = DirectGraphics.FLIP_VERTICAL;
                rotateAngle += rotateMirror;
                yd -= (ho - origsrcy - hc);
            } else {
                yd -= origsrcy;
            }
            // The flip flag is added onto the rotation angle, and the sum is passed as
            // DirectGraphics' manipulation argument.
            dg.drawImage(src, xd, yd, 0, rotateAngle);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Draws a filled box with notched corners: a brown fill inset by 3 px, a dark 4 px border
     * built from edge bars and corner pieces, then a thin orange line just inside it. Width and
     * height need to be at least 12 so that no piece gets a negative size.
     */
    public static void drawFrame(Graphics g, int xdest, int ydest, int width, int height) {
        g.setColor(0x796354);
        g.fillRect(xdest + 3, ydest + 3, width - 6, height - 6);
        g.setColor(0x692b00);
        g.fillRect(xdest, ydest + 6, 4, height - 12);
        g.fillRect(xdest + 2, ydest + height - 6, 4, 6);
        g.fillRect(xdest + 2, ydest, 4, 6);
        g.fillRect(xdest + width - 4, ydest + 6, 4, height - 12);
        g.fillRect(xdest + width - 6, ydest, 4, 6);
        g.fillRect(xdest + width - 6, ydest + height - 6, 4, 6);
        g.fillRect(xdest + 6, ydest, width - 12, 4);
        g.fillRect(xdest, ydest + 2, 6, 4);
        g.fillRect(xdest + width - 6, ydest + 2, 6, 4);
        g.fillRect(xdest + 6, ydest + height - 4, width - 12, 4);
        g.fillRect(xdest, ydest + height - 8, 6, 4);
        g.fillRect(xdest + width - 6, ydest + height - 8, 6, 4);
        g.setColor(0xcc6600);
        g.fillRect(xdest + 1, ydest + 5, 2, height - 11);
        g.fillRect(xdest + 3, ydest + 1, 2, 4);
        g.fillRect(xdest + 3, ydest + height - 5, 2, 4);
        g.fillRect(xdest + width - 3, ydest + 5, 2, height - 11);
        g.fillRect(xdest + width - 5, ydest + 1, 2, 4);
        g.fillRect(xdest + width - 5, ydest + height - 5, 2, 4);
        g.fillRect(xdest + 5, ydest + 1, width - 10, 2);
        g.fillRect(xdest + 1, ydest + 3, 4, 2);
        g.fillRect(xdest + width - 5, ydest + 3, 4, 2);
        g.fillRect(xdest + 5, ydest + height - 3, width - 10, 2);
        g.fillRect(xdest + 1, ydest + height - 7, 4, 2);
        g.fillRect(xdest + width - 5, ydest + height - 7, 4, 2);
    }
}
