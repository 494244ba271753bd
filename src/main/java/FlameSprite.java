/*
 * Moves a flame diagonally across the tile grid in one of four directions, keeping its tile in
 * col/row and its pixel position inside that tile in offsetX/offsetY. configure must run after
 * construction to set speed, damage values and the starting offset of 4,4; until then speed is 0
 * and the flame does not move. Each isFinished call advances an active flame (state 0) by one
 * step: it moves, animates and runs the end checks. It returns true only once state is 1, so a
 * flame that ends during a step is reported on the following call. render draws only while state
 * is 0.
 */
import javax.microedition.lcdui.Graphics;

public class FlameSprite extends Sprite {

    /**
     * Pixels added to each offset per step; with speed 3 moving right from offset 4 the offset
     * goes to 7, then 10, which moves the flame one column on with offset 0.
     */
    int speed;
    int direction;
    /**
     * Pixel position inside the current tile, kept between 0 and 8 by move; render adds it to the
     * tile's screen position.
     */
    int offsetX;
    int offsetY;

    /**
     * 初始化火焰精灵
     * @param startCol int 列起始坐标
     * @param startRow int 行起始坐标
     * @param direction int 移动方向
     * @param state int 角色状态
     * @param frame int 角色渲染的帧
     */
    public FlameSprite(int startCol, int startRow, int direction, int state, int frame) {
        health = 100;
        col = startCol;
        row = startRow;
        this.direction = direction;
        this.state = state;
        this.frame = frame;
    }

    /**
     * 设置角色的属性
     * @param timeDrain int 燃烧时每帧扣除的时间
     * @param damageLight int 轻击时对角色的伤害
     * @param damageHeavy int 重击时对角色的伤害
     * @param speed int 移动速度
     * @param direction int 移动方向
     */

    public void configure(int timeDrain, int damageLight, int damageHeavy, int speed, int direction) {
        this.timeDrain = timeDrain;
        this.damageLight = damageLight;
        this.damageHeavy = damageHeavy;
        this.speed = speed;
        this.direction = direction;
        offsetX = 4;
        offsetY = 4;
    }

    public boolean isFinished() {
        boolean outcome = false;
        switch (state) {
            case 0:
                // A flame whose health has dropped to zero or below through takeDamage ends
                // without moving this step.
                if (health <= 0) {
                    state = 1;
                    frame = 0;
                    break;
                }
                move();
                // Frame cycles 0 to 3, and render uses frame / 2, so each of the two images shows
                // for two steps.
                frame++;
                if (frame == 4) {
                    frame = 0;
                }
                // Checked after move, so the tile tested is the one just entered.
                if (TileMap.isSpecial(col, row)) {
                    state = 1;
                }
                break;
            case 1:
                outcome = true;
                break;
        }
        return outcome;
    }

    public void render(Graphics g, int xdest, int ydest) {
        if (state == 0) {
            // Direction 1 draws the image unchanged, centred on the offset point. Directions 0, 2
            // and 3 use drawRotated types 3 (180°), 1 (vertical flip) and 2 (horizontal flip),
            // with the top-left corner placed 2 px up and left of that point.
            switch (direction) {
                case 0: // Up-right
                    GameCanvas.drawRotated(g, Stage.fireFrames[4][frame / 2], 0, 0,
                            Stage.fireFrames[4][frame / 2].getWidth(), Stage.fireFrames[4][frame / 2].getHeight(), 3,
                            xdest + offsetX - 2, ydest + offsetY - 2);
                    break;
                case 1: // Down-left
                    g.drawImage(Stage.fireFrames[4][frame / 2], xdest + offsetX, ydest + offsetY, Graphics.VCENTER | Graphics.HCENTER);
                    break;
                case 2: // Up-left
                    GameCanvas.drawRotated(g, Stage.fireFrames[4][frame / 2], 0, 0,
                            Stage.fireFrames[4][frame / 2].getWidth(), Stage.fireFrames[4][frame / 2].getHeight(), 1,
                            xdest + offsetX - 2, ydest + offsetY - 2);
                    break;
                case 3: // Down-right
                    GameCanvas.drawRotated(g, Stage.fireFrames[4][frame / 2], 0, 0,
                            Stage.fireFrames[4][frame / 2].getWidth(), Stage.fireFrames[4][frame / 2].getHeight(), 2,
                            xdest + offsetX - 2, ydest + offsetY - 2);
                    break;
            }
        }
    }

    public void move() {
        switch (direction) {
            case 0: // Up-right
                offsetX += speed;
                offsetY -= speed;
                break;
            case 1: // Down-left
                offsetX -= speed;
                offsetY += speed;
                break;
            case 2: // Up-left
                offsetX -= speed;
                offsetY -= speed;
                break;
            case 3: // Down-right
                offsetX += speed;
                offsetY += speed;
                break;
        }
        // Crossing a tile edge moves one tile and resets the offset to the far edge (8) or the
        // near edge (0), dropping any extra pixels: offset 6 plus speed 4 to the right gives 10,
        // so the column goes up by 1 and the offset becomes 0.
        if (offsetX < 0) {
            col--;
            offsetX = 8;
        } else if (offsetX > 7) {
            col++;
            offsetX = 0;
        }
        if (offsetY < 0) {
            row--;
            offsetY = 8;
        } else if (offsetY > 7) {
            row++;
            offsetY = 0;
        }
        // The flame lives only while TileMap.isWall is true for its current tile; any other tile
        // ends it by setting state 1.
        if (!TileMap.isWall(col, row)) {
            state = 1;
        }
    }
}
