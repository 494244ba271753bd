/*
 * A spark of fire with no timer. While alive it drains stage time and loops a six-frame animation
 * each tick; once its health is zero it counts as put out, plays four dying ticks and moves to
 * state 2.
 */
import javax.microedition.lcdui.Graphics;

public class Spark extends Sprite{
	

	
	public Spark(int c,int r,int state,int f)
	{
		health=100;
		col=c;
		row=r;
		this.state=state;
		frame=f;

	}

	public void configure(int timeDrain, int damageLight, int damageHeavy) {
		this.timeDrain=timeDrain;
		this.damageLight=damageLight;
		this.damageHeavy=damageHeavy;
	}


	@Override
	public boolean isFinished() {
		boolean finished=false;
		
		switch(state)
		{
		case 0: //alive
			if(health<=0)
			{
				state=1;
				frame=0;
				Hero.firesPutOut++;
			}
			else
			{
				Stage.reduceTime(timeDrain);
				
				frame++;
				if(frame==6)
					frame=0;	
			}
			break;
		case 1: //dying
			frame++;
			if(frame==4)
				state=2;
			break;
		}
		
		return finished;
	}


	@Override
	public void render(Graphics g, int px, int py) {

		switch(state)
		{
		case 0:
			g.drawImage(Stage.fireFrames[1][frame/2],px+TileMap.tileWidth/2,py+TileMap.tileHeight,Graphics.HCENTER|Graphics.BOTTOM);
			break;
		case 1:
			// Dying frames 0 to 3 divided by 4 all select the first image of row 5.
			g.drawImage(Stage.fireFrames[5][frame/4],px+TileMap.tileWidth/2,py+TileMap.tileHeight,Graphics.HCENTER|Graphics.BOTTOM);
			break;
		}

	}


}
