/*
 * Draws an object whose position, state and frame are held by Spark. State 0 shows fireFrames[3]
 * and state 1 shows fireFrames[5], bottom-centred on the tile's lower edge. The constructor
 * reorders its arguments for the superclass.
 */
import javax.microedition.lcdui.Graphics;

public class PickupSprite extends Spark {
    public PickupSprite(int state, int frame, int col, int row) {
        super(col,row,state,frame);
    }

    public void render(Graphics g, int xdest, int ydest) {
           switch(state) {
               case 0:
                   g.drawImage(Stage.fireFrames[3][frame / 2], xdest + (TileMap.tileWidth / 2),ydest + TileMap.tileHeight,Graphics.BOTTOM | Graphics.HCENTER);
                   break;
               case 1:
                   g.drawImage(Stage.fireFrames[5][frame / 4], xdest + (TileMap.tileWidth / 2),ydest + (TileMap.tileHeight),Graphics.BOTTOM | Graphics.HCENTER);
                   break;
           }
    }

}
