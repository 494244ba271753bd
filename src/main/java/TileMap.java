import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one map in static state. The screen is copied from an off-screen ring buffer two tiles
 * wider and taller than the view. bufShiftX and bufShiftY give the buffer column and row that hold
 * cameraCol and cameraRow, wrapping at the buffer edge.
 */
public class TileMap {

    public static int mapWidth;
    public static int mapHeight;
    
    public static int[][] tiles;
    public static int tileWidth;
    public static int tileHeight;
    
    public static Image mapImage; //Game surface
    
    private static Graphics bufferGraphics; // graphics of the buffer image
    
    private static int bufCols;
    private static int bufRows;
    
    private static int bufShiftX;
    private static int bufShiftY;
    
    private static Image tileset;
    
    public static Image spareImage;
    
    private static byte[] specialTiles={26,41,42,43,44,45,46,50,54,66,67,68,70,85,86,87,88};
    
    public static int srcX=0; //tileset coord of the tile to fetch
    public static int srcY=0; //tileset coord of the tile to fetch
    
    static int viewCols;// for Main Game Canvas
    static int viewRows;// for Main Game Canvas
    
    static int viewWidth; //Viewport width in pixels
    static int viewHeight; //Viewport height in pixels
	
		
	private static int cameraCol;//Tilemap column at which Canvas is displayed on screen
	private static int cameraRow; //Row from which Canvas is displayed on screen
	
	public static void load(InputStream map,String image,int w,int h,int screenW,int screenH)
	{
		
		DataInputStream is=new DataInputStream(map);
		try
		{
			tileWidth=w;
			tileHeight=h;
			viewWidth=screenW;
			viewHeight=screenH;
	
			// Round up so a partly visible tile counts: 176 px over 16 px tiles gives 11, 180
			// gives 12.
			viewCols=screenW/tileWidth;
			if(screenW%tileWidth > 0)
			 viewCols++;
			viewRows=screenH/tileHeight;
			if(screenH%tileHeight > 0)
				viewRows++;
		
		bufCols=viewCols+2; // canvas cols + 2 to alow for scrolling
		bufRows=viewRows+2;
		bufShiftX=0;
		bufShiftY=0; // current row to place into buffer
		mapImage= Image.createImage(bufCols*tileWidth,bufRows*tileHeight);
		bufferGraphics=mapImage.getGraphics();
		
		// Header is width, one skipped byte, height, one skipped byte, each size up to 255.
		// Tiles follow row by row as unsigned bytes.
		mapWidth=is.readUnsignedByte();
		is.skip(1L);
		mapHeight=is.readUnsignedByte();
		is.skip(1L);
		System.out.println("Map:"+mapWidth+":"+mapHeight);
		tiles=new int[mapHeight][mapWidth];
			
		for(int r=0;r<mapHeight;r++)
			{
			for(int c=0;c<mapWidth;c++)
				{
					tiles[r][c]=is.readUnsignedByte();
				}
			}
			
			// On IOException the tileset is not loaded; the error is printed and the stream closed.
			is.close();
			
			tileset= Image.createImage(image);
			
		}
		catch(IOException e)
		{
			e.printStackTrace();
			try
			{
				is.close();
			}
			catch(IOException x)
			{
			}
		}
		
	}	
	
	//draw a certain column of tiles onto the canvas buffer.
	//Specify the map column and buffer column.
	//Takes into account the current "shift" values 
	//(how much offscreen the canvas has been scrolled
	public static void drawColumn(Graphics g,int c,int bufferCol)
	{
		
		

		//Old "on-screen" tiles
		for(int qr=0;qr<bufShiftY;qr++)
			{
			
				// The clip confines drawing the whole tileset to one cell. It is shifted by srcX,
				// srcY so only the wanted tile shows.
				g.setClip(bufferCol*tileWidth, qr*tileHeight, tileWidth, tileHeight);
				g.clipRect(bufferCol*tileWidth, qr*tileHeight, tileWidth, tileHeight);

				// Buffer rows before bufShiftY hold the wrapped-around map rows: with bufRows 12
				// and bufShiftY 3, buffer row 0 shows map row cameraRow+9.
				setSrcTile(tiles[qr+(bufRows-bufShiftY)+cameraRow][c]);
				
				if(srcX>=0)			
					g.drawImage(tileset,bufferCol*tileWidth-srcX, qr*tileHeight-srcY, Graphics.LEFT|Graphics.TOP);
				else
				{
					// Tile value 0 has no tileset image and is painted black.
					g.setColor(0,0,0);
					g.fillRect(bufferCol*tileWidth, qr*tileHeight, tileWidth, tileHeight);
				}
			}


		for(int r=0;r<bufRows-bufShiftY;r++)
			{
				g.setClip(bufferCol*tileWidth, (r+bufShiftY)*tileHeight, tileWidth, tileHeight);
				g.clipRect(bufferCol*tileWidth, (r+bufShiftY)*tileHeight, tileWidth, tileHeight);

				setSrcTile(tiles[r+cameraRow][c]);

				if(srcX>=0)			
					g.drawImage(tileset,bufferCol*tileWidth-srcX, (r+bufShiftY)*tileHeight-srcY, Graphics.LEFT|Graphics.TOP);
				else
				{
					g.setColor(0,0,0);
					g.fillRect(bufferCol*tileWidth, (r+bufShiftY)*tileHeight, tileWidth, tileHeight);
				}
			}


	}
	
	public static void drawRow(Graphics g,int r,int bufferRow)
	{
		


		//Old "on-screen" tiles
		for(int qc=0;qc<bufShiftX;qc++)
		{
		
			g.setClip(qc*tileWidth, (bufferRow)*tileHeight, tileWidth, tileHeight);
			g.clipRect(qc*tileWidth, (bufferRow)*tileHeight, tileWidth, tileHeight);
			
			setSrcTile(tiles[r][qc+(bufCols-bufShiftX)+cameraCol]);
			
			if(srcX>=0)			
				g.drawImage(tileset, qc*tileWidth-srcX, (bufferRow)*tileHeight-srcY, Graphics.LEFT|Graphics.TOP);
			else
			{
				g.setColor(0,0,0);
				g.fillRect(qc*tileWidth, (bufferRow)*tileHeight, tileWidth, tileHeight);
			}
		}



		
		for(int c=0;c<bufCols-bufShiftX;c++)
		{
			g.setClip((c+bufShiftX)*tileWidth, (bufferRow)*tileHeight, tileWidth, tileHeight);
			g.clipRect((c+bufShiftX)*tileWidth, (bufferRow)*tileHeight, tileWidth, tileHeight);
			
			setSrcTile(tiles[r][c+cameraCol]);

			if(srcX>=0)			
				g.drawImage(tileset, (c+bufShiftX)*tileWidth-srcX, (bufferRow)*tileHeight-srcY, Graphics.LEFT|Graphics.TOP);
			else
			{
				g.setColor(0,0,0);
				g.fillRect((c+bufShiftX)*tileWidth, (bufferRow)*tileHeight, tileWidth, tileHeight);
			}
		}
		
	}
	public static void scrollTo(int c,int r){
		int col=c;
		int row=r;
		if(col<0)
			col=0;
		if(row<0)
			row=0;
		//keep the buffer inside the map
		if((mapWidth-col<viewCols+2))
			col=mapWidth-(viewCols+2);
		if((mapHeight-row<viewRows+2))
			row=mapHeight-(viewRows+2);
		
		cameraCol=col;
		cameraRow=row;
		
		GameCanvas.cameraX=col*tileWidth;
		GameCanvas.cameraY=row*tileHeight;
		
		for(int cs=0;cs<viewCols+2;cs++){
			drawColumn(bufferGraphics,cameraCol+cs,(bufShiftX+cs)%bufCols);
		}
	}
	private static void setSrcTile(int tile)
	{
		// Tile values are 1-based and read across the tileset, then down: with a 128-pixel-wide
		// tileset and 16-pixel tiles, value 11 maps to source (32,16).
		tile=tile-1;
		if(tile>=0) {
			int tilesetCols=tileset.getWidth()/tileWidth;

			int tx = tile%tilesetCols;
			int ty = tile/tilesetCols;

			srcX= tx*tileWidth;
			srcY= ty*tileHeight;
		}
		else
		{
			srcX=-1;
			srcY=-1;
		}
	}
	
	public static void render(Graphics g,int vpx,int vpy,int px,int py) {
		
		//check if scrolling needed
		if(px/tileWidth <cameraCol || py/tileHeight < cameraRow || px/tileWidth >cameraCol+1 || py/tileHeight>cameraRow+1){
			// The buffer moves at most one column and one row per call, so a larger jump takes
			// several frames to catch up.
			scrollBuffer(px,py,bufferGraphics);
		}
		drawBuffer(g,vpx,vpy,px,py);
	}
	private static void drawRegion(Graphics g,int vpx,int vpy, int x, int y, int cols, int rows){
		
		// Clip to the region, then draw the whole buffer shifted so buffer cell (x,y) lands at
		// (vpx,vpy).
		g.setClip(vpx, vpy, cols*tileWidth, rows*tileHeight);
		g.clipRect(vpx, vpy, cols*tileWidth, rows*tileHeight);
		
		g.drawImage(mapImage, vpx-x*tileWidth, vpy-y*tileHeight, Graphics.LEFT | Graphics.TOP);
		
	}
	/**
	 * Because the buffer wraps, it is drawn in up to four pieces. The part from the shift onward
	 * goes first, then the wrapped rows below it, the wrapped columns to its right and the wrapped
	 * corner. Subtracting px and py applies the pixel scroll within a tile.
	 */
	private static void drawBuffer(Graphics g,int vpx,int vpy,int px,int py)
	{
		//draw from bufferShift to max number of map rows / cols onto the ViewPort Graphics
		drawRegion(g, vpx+cameraCol*tileWidth-px, vpy+cameraRow*tileHeight-py, bufShiftX,bufShiftY, bufCols-bufShiftX, bufRows-bufShiftY);
		
		if(bufShiftY>0)
		//draw from bufferShift jto max number of map rows / cols onto viewport Graphics
		drawRegion(g, vpx+cameraCol*tileWidth-px, vpy+cameraRow*tileHeight-py+(bufRows-bufShiftY)*tileHeight, bufShiftX,0, bufCols-bufShiftX, bufShiftY);
		
		if(bufShiftX>0)
		drawRegion(g, vpx+cameraCol*tileWidth-px+(bufCols-bufShiftX)*tileWidth, vpy+cameraRow*tileHeight-py, 0,bufShiftY, bufShiftX, bufRows-bufShiftY);
		
		if(bufShiftX>0 && bufShiftY>0)
		drawRegion(g, vpx+cameraCol*tileWidth-px+(bufCols-bufShiftX)*tileWidth, vpy+cameraRow*tileHeight-py+(bufRows-bufShiftY)*tileHeight, 0,0, bufShiftX,bufShiftY);
		
		
	}
	public static void scrollBuffer(int px,int py, Graphics g){
		int dx = 0;
		int dy =0 ;
		int cx=cameraCol-px/tileWidth;
		int cy=cameraRow-py/tileHeight;
		
		if(cx>0 && cameraCol>0)
		{
			// Scrolling left: step the shift back with wrap and fill that slot with the map column
			// entering on the left, before cameraCol changes.
			bufShiftX--;
			if(bufShiftX<0)
				bufShiftX=bufCols-1;
			drawColumn(g,cameraCol-1,bufShiftX);
			cameraCol--;
		}
		else if(cx<0 && cameraCol+bufCols<mapWidth){
			// Scrolling right: the slot at bufShiftX holds the column leaving on the left. It is
			// refilled with the column entering on the right, then the shift advances.
			drawColumn(g,cameraCol+bufCols,bufShiftX);
			bufShiftX++;

			if(bufShiftX>bufCols-1)
				bufShiftX=0;
			cameraCol++;

		}
		
		if(cy>0 && cameraRow>0)
		{
			bufShiftY--;
			if(bufShiftY<0)
				bufShiftY=bufRows-1;
			drawRow(g,cameraRow-1,bufShiftY);
			cameraRow--;
		}
		else if(cy<0 && cameraRow+bufRows<mapHeight){
			drawRow(g,cameraRow+bufRows,bufShiftY);
			bufShiftY++;
			if(bufShiftY>bufRows-1)
				bufShiftY=0;
			cameraRow++;

		}
	}
	
	public static boolean isFloor(int col,int row)
	{
		// Values 0-25 are floor; off-map cells never are. Width is taken from row 0.
		if(col>=0 && row>=0 && row<tiles.length && col<tiles[0].length)
		{
			if(tiles[row][col]>25)
			 return false;
			else
				return true;
		}
		else
		{
		return false;
		}
	}
	
	public static boolean isWall(int col,int row)
	{
		
		if(row<tiles.length && col<tiles[0].length && col>=0 && row >=0)
		{
			// Only values 26-89 are not walls. Floor values and off-map cells count as walls.
			if(tiles[row][col]<90 && tiles[row][col]>=26)
				return false;
			else
				return true;
		}
		else
			return true;
	}
	
	public static boolean isSpecial(int col,int row)
	{
		// No bounds check, so col and row must lie on the map.
		for(int i=0;i<specialTiles.length;i++)
		{
			if((specialTiles[i])==tiles[row][col])
				return true;
		}
		return false;
	}
	
	
	
	
	public static void release()
	{
		// load must run again before drawing or tile queries.
		tiles=null;
		mapImage=null;
		tileset=null;
		spareImage=null;
	}
}
