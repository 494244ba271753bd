/*
 * A fire sprite that drains stage time while it waits out a tick delay. After the delay it stops
 * draining and plays an 18-tick explosion in three offset bursts, then scatters sparks over a
 * cross-shaped area and moves to state 2. If its health reaches zero first, it counts as put out
 * and plays the dying animation instead, so no sparks appear.
 */
import javax.microedition.lcdui.Graphics;

public class Rocket extends Sprite{

	int waitTicks;
	
	public Rocket(int c,int r,int state,int f,int phase)
	{
		health=100;
		col=c;
		row=r;
		this.state=state;
		frame=f;
		waitTicks=phase;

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
					// From here, case 3 advances frame each tick without calling reduceTime.
					state=3;
					frame=0;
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
		case 3: //exploding
			frame++;
			// Frame reaches 18 after ticks 0 to 17, which matches the three six-frame bursts drawn
			// by render.
			if(frame==18)
			{
				spawnCross();
				state=2;
			}
			break;
		}
		
		return finished;
	}


	@Override
	public void render(Graphics g, int px, int py) {

		switch(state)
		{
		case 0:
			g.drawImage(Stage.fireFrames[2][frame/2],px+TileMap.tileWidth/2,py+TileMap.tileHeight,Graphics.HCENTER|Graphics.BOTTOM);
			break;
		case 1:
			g.drawImage(Stage.fireFrames[5][frame/4],px+TileMap.tileWidth/2,py+TileMap.tileHeight,Graphics.HCENTER|Graphics.BOTTOM);
			break;
		case 3:
			// Each burst shows images 0, 1 and 2 of row 0 for two ticks apiece; the second burst
			// is drawn 6 pixels left and 7 down, the third 3 right and 2 up.
			if(frame<6)
				g.drawImage(Stage.fireFrames[0][frame/2],px+TileMap.tileWidth/2,py+TileMap.tileHeight,Graphics.HCENTER|Graphics.BOTTOM);
			else if(frame<12)
				g.drawImage(Stage.fireFrames[0][(frame-6)/2],px+TileMap.tileWidth/2-6,py+TileMap.tileHeight+7,Graphics.HCENTER|Graphics.BOTTOM);
			else 
				g.drawImage(Stage.fireFrames[0][(frame-12)/2],px+TileMap.tileWidth/2+3,py+TileMap.tileHeight-2,Graphics.HCENTER|Graphics.BOTTOM);
			break;
		}

	}
	
	//spawn a cross of sparks centred on this sprite
	public void spawnCross()
	{
	
		//the 3x3 block around this sprite
		for(int dc=-1;dc<=1;dc++)
		{		
			for(int dr=-1;dr<=1;dr++)
			{
				// The block includes the centre cell; a cell gets a spark only if its column and
				// row are above 0 and below the map size.
				if(col+dc>0 && row+dr>0 && col+dc<TileMap.mapWidth && row+dr<TileMap.mapHeight)
				{
					Spark ex=new Spark(0,0,0,0);
					ex.configure(Stage.params[0][0], Stage.params[0][1], Stage.params[0][2]);
					ex.setPosition(col+dc,row+dr);
					// The result of addEntity is not checked, so the cross holds up to 13 sparks:
					// nine in the block and one two cells away in each direction.
					Stage.addEntity(ex);
				}
			}
		}
	
		//right
		if(col+2>0 && row>0 && col+2<TileMap.mapWidth && row<TileMap.mapHeight)
		{
			Spark ex=new Spark(0,0,0,0);
			ex.configure(Stage.params[0][0], Stage.params[0][1], Stage.params[0][2]);
			ex.setPosition(col+2,row);
			Stage.addEntity(ex);
		}
		
		//left
		if(col-2>0 && row>0 && col-2<TileMap.mapWidth && row<TileMap.mapHeight)
		{
			Spark ex=new Spark(0,0,0,0);
			ex.configure(Stage.params[0][0], Stage.params[0][1], Stage.params[0][2]);
			ex.setPosition(col-2,row);
			Stage.addEntity(ex);
		}
		
		//below
		if(col>0 && row+2>0 && col<TileMap.mapWidth && row+2<TileMap.mapHeight)
		{
			Spark ex=new Spark(0,0,0,0);
			ex.configure(Stage.params[0][0], Stage.params[0][1], Stage.params[0][2]);
			ex.setPosition(col,row+2);
			Stage.addEntity(ex);
		}
		
		//above
		if(col>0 && row-2>0 && col<TileMap.mapWidth && row-2<TileMap.mapHeight)
		{
			Spark ex=new Spark(0,0,0,0);
			ex.configure(Stage.params[0][0], Stage.params[0][1], Stage.params[0][2]);
			ex.setPosition(col,row-2);
			Stage.addEntity(ex);
		}
	}

}
