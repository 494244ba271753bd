/*
 * A fire sprite that drains stage time and loops a six-frame animation each tick while alive.
 * After an initial delay it repeatedly drops a pickup into the first neighbouring cell that
 * accepts one. When its health falls to zero it counts as put out, plays a four-tick dying
 * animation and moves to state 2.
 */
import javax.microedition.lcdui.Graphics;

public class Bomb extends Sprite{

	int waitTicks;
	int cycleTicks;
	int ticksLeft;
	
	/**
	 * Column and row offsets of the eight surrounding cells, which explode tries in this order.
	 */
	int[][] offsets= {{1,1},{0,1},{0,-1},{-1,0},{-1,1},{1,-1},{-1,-1},{1,0}};

	
	
	public Bomb(int c,int r,int state,int f,int phase, int interval)
	{
		health=100;
		col=c;
		row=r;
		this.state=state;
		frame=f;
		waitTicks=phase;
		cycleTicks=interval;
		ticksLeft=cycleTicks;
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
				
				//time to explode
				if(waitTicks<=0)
				{
					
					// Once waitTicks reaches zero, an interval of 3 makes the count run 2, 1, 0,
					// -1, so explode fires every fourth tick and the count refills.
					ticksLeft--;
					if(ticksLeft<0)
					{
						explode();
						ticksLeft=cycleTicks;
					}
				}
				else
					waitTicks--;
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
	public void render(Graphics g,int px, int py) {
		switch(state)
		{
		case 0:
			g.drawImage(Stage.fireFrames[2][frame/2],px+TileMap.tileWidth/2,py+TileMap.tileHeight,Graphics.HCENTER|Graphics.BOTTOM);
			break;
		case 1:
			g.drawImage(Stage.fireFrames[5][frame/4],px+TileMap.tileWidth/2,py+TileMap.tileHeight,Graphics.HCENTER|Graphics.BOTTOM);
			break;
		}
	}
	
	public void explode()
	{
		PickupSprite ex=new PickupSprite(0,0,0,0);
		ex.configure(Stage.params[4][0], Stage.params[4][1], Stage.params[4][2]);
		//try the neighbouring cells in order until one accepts the pickup

		for(int d=0;d<offsets.length;d++)
		{

			ex.setPosition(col+offsets[d][0], row+offsets[d][1]);

			// The same pickup object is moved on until addEntity accepts it; if no cell accepts
			// it, none is placed.
			if(Stage.addEntity(ex))
				break;
		}
	}
	
	
}
