import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet{
    String path;
    Image image;
    int width, height;
    byte[][] frames;
    byte[] parts;
    byte[][] sequences;
    static byte scratch[] = new byte[4];
    
    public SpriteSheet( String path ){
        this.path = path;
    }
    
    
    /**
     * Loading data file
     * @param file `InputStream` for data file
     */
    public void load( InputStream file ){
        // Load parts
        parts = new byte[readValue( file,2 ) * 6];
        // Each part is 6 bytes: 16-bit x and y in the image, then one byte each for width and
        // height. The sections must be read in this order.
        readBytes( file,parts,0,parts.length );

        // Load frames
        frames = new byte[readValue( file,2 )][];
        for( int i = 0;i<frames.length;i++ ){
            // Each frame entry is 7 bytes: 16-bit part index, x offset at byte 2, y offset at byte
            // 4, flip bits at byte 6.
            frames[i] = new byte[readValue( file,1 ) * 7];
            readBytes( file,frames[i],0,frames[i].length );
        }

        // Load sequences
        sequences = new byte[readValue( file,1 )][];
        for( int i = 0;i<sequences.length;i++ ){
            // Two 16-bit values per sequence are read and discarded to keep the stream aligned.
            readValue( file,2 );
            readValue( file,2 );
            // Each sequence entry is 4 bytes; its first two hold the frame index.
            sequences[i] = new byte[readValue( file,1 ) * 4];
            readBytes( file,sequences[i],0,sequences[i].length );
        }
    }
    
    /**
     * Getter for amount of sequence frames
     * @param index Target sequence
     * @return `-1` if the sequence does not exist
     */
    public int frameCount( int index ){
       if( index < sequences.length )
           return sequences[ index ].length / 4;
       else
           return -1;
    }
    
    /**
     * Draw a frame of a sequence at the given coordinates
     */
    final void drawSprite( int xPos,int yPos,boolean xFlip,boolean yFlip,int sequence,int relFrame,Graphics target ){
        // Get current frame id
        int frame = combine( sequences[ sequence ][ 4 * relFrame ], sequences[ sequence ][ 4 * relFrame + 1 ] );
        
        // Load image if not loaded
        if( image == null ){
            try{
                image = Image.createImage( path );
                width = image.getWidth();
                height = image.getHeight();
            } catch( Exception e ){
                // image stays null here, so loading is tried again on the next draw.
                System.out.println( "null" );
            }
        }
        
        // Copy frame data so the offsets can be adjusted without changing the original
        byte[] data = new byte[frames[frame].length];
        System.arraycopy( frames[frame],0,data,0,frames[frame].length );
        
        // Draw all parts of the frame
        for( int index = 0,j,manipulation,x,y,w,h,dw,dh,drawX,drawY,flip;index < data.length;index += 7 ){
            // Getting part information
            j = 6 * combine( data[index],data[index + 1] ) ;
            // Flip bits: 1 mirrors horizontally, 2 vertically, 4 rotates.
            flip = data[index + 6];
            x =  combine( parts[j],parts[j + 1] );
            y =  combine( parts[j + 2],parts[j + 3] );
            w = parts[ j + 4 ];
            h = parts[ j + 5 ];
            
            // Check for images bounds
            if( x + w > width )
                w = width - x;
            // Parts are clamped to the image, e.g. x=100, w=40 in a 120-wide image gives w=20. A
            // part fully outside ends with w or h <= 0 and is skipped.
            if( y + h > height )
                h = height - y;
            
            // Check for image dimensions =0
            if( w > 0 && h > 0 ){
                // Add and subtract draw origin
                if( ( flip & 1 ) != 0 )
                    data[index + 2] += w;
                if( ( flip & 2 ) != 0 )
                    data[index + 4] += h;
                if( xFlip ){
                    drawX = xPos - data[index + 2];
                    // Mirroring the whole sprite toggles the part's own horizontal flip bit.
                    flip ^= 1;
                }else
                    drawX = xPos + data[index + 2];
                if( yFlip ){
                    drawY = yPos - data[index + 4];
                    flip ^= 2;
                }else
                    drawY = yPos + data[index + 4];
                
                // Rotated parts swap their width and height
                if( ( flip & 4 ) != 0 ){
                    // A rotated part takes h as its drawn width and w as its drawn height.
                    if( ( flip & 1 ) == 0 )
                        drawX -= h;
                    if( ( flip & 2 ) != 0 )
                        drawY -= w;
                    dw = h;
                    dh = w;
                }else{
                    if( ( flip & 1 ) != 0 )
                        drawX -= w;
                    if( ( flip & 2 ) != 0 )
                        drawY -= h;
                    dw = w;
                    dh = h;
                }
                
                // Get rotation angle and transform source rectangle
                switch( flip ){
                    case 1:
                        // A flip mirrors the whole image, so the source x is mirrored too, e.g. width
                        // 128, x=10, w=20 gives x=98.
                        manipulation = DirectGraphics.FLIP_HORIZONTAL;
                        x = width - x - w;
                        break;
                    case 2:
                        manipulation = DirectGraphics.FLIP_VERTICAL;
                        y = height - y - h;
                        break;
                    case 3:
                        manipulation = 180;
                        x = width - x - w;
                        y = height - y - h;
                        break;
                    case 4:
                        manipulation = 90;
                        // flip is reused as a temporary here; it is not read after the switch.
                        flip = x;
                        x = height - y - h;
                        y = flip;
                        break;
                    default:
                        manipulation = 0;
                }
                
                
                // Drawing                
                // If out of screen
                if( drawY >= GameCanvas.screenHeight || drawX >= GameCanvas.screenWidth )
                    continue;
                else if( drawY < 0 ){ // Above the top edge
                    target.setClip( drawX, 0, dw , dh + drawY );
                    target.clipRect( drawX, 0, dw , dh + drawY );
                }else if( drawY > 208 ) {// Below row 208
                    target.setClip( drawX,drawY,dw,208-dh );
                    target.clipRect( drawX,drawY,dw,208-dh );
                }else{
                    target.setClip( drawX,drawY,dw,dh );
                    target.clipRect( drawX,drawY,dw,dh );
                }
                
                // The image is offset by the source position so the part lands at drawX, drawY,
                // and the clip hides the rest.
                if( manipulation==0)
                    target.drawImage( image,drawX - x,drawY - y,Graphics.TOP | Graphics.LEFT );
                else 
                    DirectUtils.getDirectGraphics( target ).drawImage( image,drawX - x,drawY - y,Graphics.TOP | Graphics.LEFT,manipulation );
            }
        }
        
        // Resets the clip so later drawing on target is not limited to the last part.
        target.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
    }
    
    /**
     * Reads data from InputStream to byte array
     * @param in `InputStream` to read from
     * @param data Destination `byte[]` to write data
     * @param off Offset in the destination array
     * @param len Amount of `bytes` to be read
     * @return `-1` on catch 
     * @return Amount of `bytes` read
     */
    static int readBytes(InputStream in, byte data[], int off, int len){
         try{
             int i=0 ;
             while(i<len) { 
               data[off+i] = (byte)in.read(); 
               i++;
             }
             return len; 
         } catch (Exception ioe){
             return -1;
         }
     }
    
    /**
     * Little-endian: bytes 0x34, 0x12 give 0x1234. Returns -1 if the stream throws.
     */
    public int readValue( InputStream in,int bytesToRead ){
        int ret;
        try{
            ret=in.read();
            if( bytesToRead >1)
                ret+=in.read() << 8;
            if( bytesToRead >2)
                ret+=in.read() << 16;
            if( bytesToRead >3)
                ret+=in.read() << 24;            
            
        }catch( Exception e ){
           return -1;
        }
        return ret;
    }
    
    /**
     * a is the low byte and b the high byte, e.g. a=0x10, b=0x01 gives 272.
     */
    public int combine( byte a , byte b){
        int value = ( ( b < 0 ? b + 256 : b ) << 8 ) + ( a < 0 ? a + 256 : a );
        return value > 0x7fff ? value - 0x10000 : value;
    }
}
