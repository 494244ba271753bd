/*
 * Base for objects placed on the tile grid: col and row give the tile, and takeDamage lowers
 * health by the light or heavy amount. Subclasses override isFinished and render, which here
 * report never finished and draw nothing.
 */
import javax.microedition.lcdui.Graphics;

/** 基类 */
public class Sprite {

    public int col;
    public int row;
    public int health;
    public int timeDrain;
    public int damageLight;
    public int damageHeavy;
    public int state;
    public int frame;

    /** 设置精灵位置 */
    public void setPosition(int col, int row) {
        this.col = col;
        this.row = row;
    }

    /** 消耗角色生命值 */
    public void takeDamage(int type) {
        // Types other than 0 and 1 leave health unchanged.
        if (type == 0) {
            health -= damageLight;
        } else if (type == 1) {
            health -= damageHeavy;
        }
    }

    public boolean isFinished() {
        return false;
    }

    /** 渲染 */
    public void render(Graphics g, int xdest, int ydest) {

    }

    /** 是否位于指定位置 */
    public boolean isAt(int col, int row) {
        if (col == this.col && row == this.row) {
            return true;
        }
        return false;
    }
}
