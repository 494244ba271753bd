/*
 * Draws a vertical scroll track with arrow triangles above and below it and a 10-pixel thumb, and
 * moves the thumb by a step set in setRange. setRange must run first, because it sizes the bar and
 * sets the step.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

class ScrollBar {
	
	int min;
	int range;
	int barWidth;
	int barHeight;
	
	int offset=0;
	int speed;
	
	public ScrollBar()
	{
	
		
	}
	
	public void setRange(int bottom, int speed, int width, int height)
	{
		range=bottom;
		barWidth=width;
		barHeight=height;
		if(offset<=0)
		{
			if(Math.abs(offset)<=bottom)
			{
				// Scales the step to the bar; for example, speed 20, height 100 and range 400 give
				// 5 pixels per move.
				this.speed=speed*barHeight/bottom;
			}
		}
	}
	
	public void draw(Graphics g,int sx, int sy)
	{
		int tri=12;
		int gap=1;
		
		//paint
		g.setColor(185,110,8);
		DirectGraphics dg=DirectUtils.getDirectGraphics(g);
		dg.fillTriangle(sx,sy,sx+barWidth,sy,sx+barWidth/2,sy-tri,0xffb96e08);
		dg.fillTriangle(sx,sy+barHeight,sx+barWidth,sy+barHeight,sx+barWidth/2,sy+barHeight+tri,0xffb96e08);
		
		g.setColor(0,0,0);
		g.fillRect(sx, sy, barWidth+1, barHeight);
		g.setColor(255,144,0);
		g.fillRect(sx, sy+gap+offset, barWidth+1, 10);
	}
	
	public void move(int dir)
	{
		if(dir==1) //move up
		{
			speed=-Math.abs(speed);
			offset=(offset+speed>=0)? offset+speed:0;
		}
		else if(dir==2) //move down
		{
			speed=Math.abs(speed);
			// The bound leaves room for the one-pixel gap and the 10-pixel thumb: with height 100
			// the offset stops at 89.
			offset=(offset+speed<=barHeight-11)? offset+speed:barHeight-11;
		}
	}

}
