/*
 * Holds the player character as static state and advances it once per frame. update reads
 * GameCanvas.keyDown to turn, walk and toggle the water spray, and it also applies damage and
 * counts collected plates. render draws the hero, the spray and the entities just in front of it.
 * Movement is tile-based while positions are in pixels: chooseNextState starts a walk cycle after
 * a short turn delay, and advanceFrame adds each animation frame's step from the sprite sheet. The
 * spray is worked out twice, in tiles by spray during update and in pixels by probeDistance during
 * render. load must run before update or render, and setPosition places the hero on a tile.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Hero
{
  /**
   * There is no case for STATE_DEAD in update, so a dead hero only runs the shared tail of update,
   * and render draws it with the idle animations.
   */
  static final int STATE_IDLE = 0;
  static final int STATE_WALK = 1;
  static final int STATE_DEAD = 3;
  
  static final int ANIM_IDLE_UP = 0;
  static final int ANIM_IDLE_DOWN = 1;
  static final int ANIM_IDLE_SIDE = 2;
  static final int ANIM_WALK_UP = 3;
  static final int ANIM_WALK_DOWN = 4;
  static final int ANIM_WALK_SIDE = 5;
  
  /**
   * Pixel coordinates. setPosition and the knockback both put the hero one pixel left of and above
   * the tile centre, and tile lookups divide these by the tile size.
   */
  static int posX;
  static int posY;
  
  static int state;
  static int frame;
  
  static int lives; //number of hits before death
  static int direction; //0 = up, 1 = down, 2 = left, 3 = right
  static int score;
  static int firesPutOut;
  
  static int mode; //0 = long-range spray, 1 = short-range spray
  static int steps; //reach of the spray in tiles
  
  static boolean hurt; //temporarily invulnerable after a hit
  static int hurtDuration; //in frames of invulnerability
  static int hurtTimer;
  
  static boolean spraying;
  
  /**
   * Written by both spray and probeDistance. spray stores a count of tiles and probeDistance a
   * count of pixels, so the value depends on which of them ran last.
   */
  static int reach; //distance reached by the spray
  /**
   * Cycles through 0..3 while spraying. Values 0 and 1 pick the first pair of water frames in
   * renderEffect, and values 2 and 3 pick the second pair.
   */
  static int animTick = 0; //update to animate splashes
  static int turnTimer = 0; //frames a direction key has been held before walking starts
  /**
   * Rows 0, 1, 4 and 5 give only the first two image arguments to drawRotated, and the next two
   * come from the probed length and a fixed height. Rows 2 and 3 give all four, and their third
   * value also shifts the end piece's position.
   */
  static int[][] frameRects = {{4, 0}, {4, 18}, {10, 37, 6, 19}, {17, 37, 7, 17}, {0, 35, 7, 14}, {0, 50, 6, 10}};
  
 	static SpriteSheet animation;
 	static Image waterImage;
  
  /**
   * Loads the sprite sheet and the water image, then resets lives, score and flags. It leaves
   * position, direction, mode, steps and turnTimer as they are, so setPosition is still needed. If
   * anything throws, the stack trace is printed and the fields not yet reached keep their old
   * values.
   */
  public static void load(String path, DataInputStream stream)
  {
    try
    {
      animation = new SpriteSheet(path);
      animation.load(stream);
      stream.close();
      
      waterImage = Image.createImage("/res/water.png");
      
      // With lives at 5, the fifth hit drops lives to 0 and update then sets STATE_DEAD. A hit
      // also gives 15 update calls of hurtTimer countdown, and the first of them runs in the same
      // call.
      hurtDuration = 15;
      lives = 5;
      
      hurt = false;
      spraying = false;
      score = 0;
      firesPutOut = 0;
      
      state = STATE_IDLE;
      frame = 0;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Runs once per frame. The state switch handles input, movement and damage. The shared tail then
   * counts down invulnerability, applies the spray along the facing direction, and switches to
   * STATE_DEAD once lives reaches 0.
   */
  public static void update()
  {
    switch (state)
    {
      case STATE_IDLE:
        // Every idle direction wraps on the frame count of ANIM_IDLE_UP.
        if (frame == animation.frameCount(ANIM_IDLE_UP) - 1)
          frame = 0;
        else
          frame++;
        
        //trigger events if standing on an event tile
        Stage.startEventAt(posX / TileMap.tileWidth, posY / TileMap.tileHeight);
        
        // While idle the hero is damaged but not knocked back. hurt is what keeps a flame or
        // entity on the same tile from costing a life on every frame.
        if (!hurt)
          if (Stage.isHitByFlame(posX / TileMap.tileWidth, posY / TileMap.tileHeight) || Stage.findEntityAt(posX / TileMap.tileWidth, posY / TileMap.tileHeight) >= 0)
          {
            --lives;
            if (lives >= 0)
            {
              hurt = true;
              hurtTimer = hurtDuration;
            }
          }
        
        //keys 0-3 are the direction keys, indexed like direction
        if (GameCanvas.keyDown[0] == 1 && turnTimer == 0)
        {
          // A key press only counts when no turn is pending. If the hero already faces that way,
          // turnTimer starts at 5 (6 sideways), and the block below raises it to 6 or 7 in the
          // same call, so walking starts at once. Turning to a new direction sets 1, which climbs
          // 2, 3, 4, 5, 6 over later calls, so the walk starts on the fifth update after the turn.
          if (direction == 0)
            turnTimer = 5;
          else
          {
            direction = 0;
            turnTimer = 1;
          }
        }
        else if (GameCanvas.keyDown[1] == 1 && turnTimer == 0)
        {
          if (direction == 1)
            turnTimer = 5;
          else
          {
            direction = 1;
            turnTimer = 1;
          }
        }
        else if (GameCanvas.keyDown[2] == 1 && turnTimer == 0)
        {
          if (direction == 2)
            turnTimer = 6;
          else
          {
            direction = 2;
            turnTimer = 1;
          }
        }
        else if (GameCanvas.keyDown[3] == 1 && turnTimer == 0)
        {
          if (direction == 3)
            turnTimer = 6;
          else
          {
            direction = 3;
            turnTimer = 1;
          }
        }
        else if (GameCanvas.keyDown[7] == 1)
        {
          // Key 7 selects the long spray (mode 0, 3 tiles). Pressing it again in mode 0 stops the
          // spray, and pressing it during the short spray switches to long. Key 8 works the same
          // way for mode 1 with 1 tile.
          if (spraying == false)
          {
            spraying = true;
            mode = 0;
            steps = 3;
          }
          else
            if (mode == 0)
              spraying = false;
            else
            {
              mode = 0;
              steps = 3;
            }
          
          // Clearing the key consumes the press, so holding it toggles only once.
          GameCanvas.keyDown[7] = 0;
        }
        else if (GameCanvas.keyDown[8] == 1)
        {
          if (spraying == false)
          {
            spraying = true;
            mode = 1;
            steps = 1;
          }
          else
            if (mode == 1)
              spraying = false;
            else
            {
              mode = 1;
              steps = 1;
            }
          
          GameCanvas.keyDown[8] = 0;
        }
        
        if (turnTimer > 0)
        {
            ++turnTimer;
          // Releasing all four direction keys cancels a pending walk. Any held direction key keeps
          // the timer running, not just the one that started it.
          if (GameCanvas.keyDown[0] == 0 && GameCanvas.keyDown[1] == 0 && GameCanvas.keyDown[2] == 0 && GameCanvas.keyDown[3] == 0)
            turnTimer = 0;
          if (turnTimer >= 6)
          {
            chooseNextState();
            turnTimer = 0;
          }
        }
        
        break;
      case STATE_WALK:
        // Every walk direction wraps on the ANIM_WALK_UP frame count. Decisions about the next
        // move, events, plates and damage are made only here, at the end of a cycle.
        if (frame == animation.frameCount(ANIM_WALK_UP) - 1)
        {
          frame = 0;
          
          // Called after frame is reset to 0, so the step of frame 0 is applied last in each
          // cycle.
          advanceFrame();
          
          //if the player has released the direction
          //key before this frame, then return to the idle state
          if (GameCanvas.keyDown[direction] == 0)
            state = STATE_IDLE;
          else //still pressing the direction key, choose next movement frame
            chooseNextState();
          
          //trigger events if stepped on
          Stage.startEventAt(posX / TileMap.tileWidth, posY / TileMap.tileHeight);
          
          //collect a plate if standing on one
          int index = Stage.findPlateAt(posX / TileMap.tileWidth, posY / TileMap.tileHeight);
          // The plate's slot in Stage.plates is cleared so it cannot be counted again.
          if (index != -1)
          {
            ++score;
            Stage.plates[index] = null;
          }
          
          //test for damage after moving
          if (!hurt)
            if (Stage.isHitByFlame(posX / TileMap.tileWidth, posY / TileMap.tileHeight) || Stage.findEntityAt(posX / TileMap.tileWidth, posY / TileMap.tileHeight) >= 0)
            {
              // The hero is pushed back to the centre of the tile it came from. For example,
              // facing up with tileHeight 16 and posY 40 (row 2), posY becomes 3*16+8-1 = 55, the
              // centre of row 3.
              --lives;
              
              //knock back hero
              switch (direction)
              {
              case 0:
                posY = (posY / TileMap.tileHeight + 1) * TileMap.tileHeight + (TileMap.tileHeight / 2) - 1;
                break;
              case 1:
                posY = (posY / TileMap.tileHeight - 1) * TileMap.tileHeight + (TileMap.tileHeight / 2) - 1;
                break;
              case 2:
                posX = (posX / TileMap.tileWidth + 1) * TileMap.tileWidth + (TileMap.tileWidth / 2) - 1;
                break;
              case 3:
                posX = (posX / TileMap.tileWidth - 1) * TileMap.tileWidth + (TileMap.tileWidth / 2) - 1;
                break;
              }
              // Any hit ends the walk, so the player has to press again to move.
              state = STATE_IDLE;
              frame = 0;
              
              // The last hit (lives 0) still sets hurt, but the check at the end of update then
              // marks the hero dead.
              if (lives >= 0)
              {
                hurt = true;
                hurtTimer = hurtDuration;
              }
            }
        }
        else
        {
          // Increment before advanceFrame, so frames 1..n-1 apply their steps here and frame 0
          // applies its step at the cycle boundary.
          ++frame;
          advanceFrame();
        }
        
        break;
    }
    
    // Counts down once per update. render flickers the hero by drawing it only when hurtTimer is
    // even.
    if (hurt)
    {
      --hurtTimer;
      if (hurtTimer == 0)
        hurt = false;
    }
    
    // The spray hits every frame while it is on, so spray calls takeDamage on each update.
    if (spraying)
    {
      ++animTick;
      if (animTick == 4)
        animTick = 0;
      
      switch (direction)
      {
      case 0:
        spray(0, -1);
        break;
      case 1:
        spray(0, 1);
        break;
      case 2:
        spray(-1, 0);
        break;
      case 3:
        spray(1, 0);
        break;
      }
    }
    
    // Runs after damage, so the hit that brings lives to 0 sets STATE_DEAD in the same call.
    if (lives <= 0)
    {
      state = STATE_DEAD;
      frame = 0;
      spraying = false;
    }
  }
  
  public static void render(Graphics graphics, int offsetX, int offsetY, int scrollX, int scrollY)
  {
    // Facing up, the water is drawn before the hero so the hero covers it. In the other directions
    // it is drawn after the hero.
    if (spraying && direction == 0)
      renderEffect(graphics, offsetX, offsetY, scrollX, scrollY);
    
    if (!hurt || (hurtTimer % 2 == 0))
      switch (state)
      {
      case STATE_IDLE:
      case STATE_DEAD:
        switch (direction)
        {
        case 0:
          // The sprite is drawn half a tile below posY, and that offset uses tileWidth.
          animation.drawSprite(offsetX + posX - scrollX, offsetY + posY + (TileMap.tileWidth / 2) - scrollY, false, false, ANIM_IDLE_UP, frame, graphics);
          break;
        case 1:
          animation.drawSprite(offsetX + posX - scrollX, offsetY + posY + (TileMap.tileWidth / 2) - scrollY, false, false, ANIM_IDLE_DOWN, frame, graphics);
          break;
        case 2:
          animation.drawSprite(offsetX + posX - scrollX, offsetY + posY + (TileMap.tileWidth / 2) - scrollY, true, false, ANIM_IDLE_SIDE, frame, graphics);
          break;
        case 3:
          animation.drawSprite(offsetX + posX - scrollX, offsetY + posY + (TileMap.tileWidth / 2) - scrollY, false, false, ANIM_IDLE_SIDE, frame, graphics);
          break;
        }
        
        break;
      case STATE_WALK:
        switch (direction)
        {
        case 0:
          animation.drawSprite(offsetX + posX - scrollX, offsetY + posY + (TileMap.tileWidth / 2) - scrollY, false, false, ANIM_WALK_UP, frame, graphics);
          break;
        case 1:
          animation.drawSprite(offsetX + posX - scrollX, offsetY + posY + (TileMap.tileWidth / 2) - scrollY, false, false, ANIM_WALK_DOWN, frame, graphics);
          break;
        case 2:
          animation.drawSprite(offsetX + posX - scrollX, offsetY + posY + (TileMap.tileWidth / 2) - scrollY, true, false, ANIM_WALK_SIDE, frame, graphics);
          break;
        case 3:
          animation.drawSprite(offsetX + posX - scrollX, offsetY + posY + (TileMap.tileWidth / 2) - scrollY, false, false, ANIM_WALK_SIDE, frame, graphics);
          break;
        }
      }
    
    if (spraying && (direction == 1 || direction == 2 || direction == 3))
      renderEffect(graphics, offsetX, offsetY, scrollX, scrollY);
    
    //draw entities in front of hero
    for (int i = 0; i < Stage.entities.length && Stage.entities[i] != null; ++i)
    {
      // Entities in the row directly below the hero, within one column on either side and with a
      // state other than 2, are drawn again over the hero. The loop stops at the first null slot.
      if (Stage.entities[i].row == posY / TileMap.tileHeight + 1
          && Stage.entities[i].col >= (posX / TileMap.tileWidth - 1) && Stage.entities[i].col <= (posX / TileMap.tileWidth + 1)
          && Stage.entities[i].state != 2)
        Stage.entities[i].render(graphics, offsetX + (Stage.entities[i].col * TileMap.tileWidth - scrollX), offsetY + (Stage.entities[i].row * TileMap.tileHeight - scrollY));
    }
  }
  
  /**
   * Draws the water jet for the facing direction. Its length comes from probeDistance in pixels,
   * measured from 4 pixels ahead of the hero. While the length is under 24 pixels, the end piece
   * from row 2 or 3 is also drawn where the jet stops.
   */
  static void renderEffect(Graphics graphics, int offsetX, int offsetY, int scrollX, int scrollY)
  {
    // Resets the clip to the full screen, since the sprite drawing may have left a smaller clip.
    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    
    graphics.setColor(0, 0, 0);
    int length;
    switch (direction)
    {
    case 0:
      length = probeDistance(posX, posY - 4, 0, -1);
      if (mode == 0)
        if (animTick < 2)
        {
          GameCanvas.drawRotated(graphics, waterImage, frameRects[0][0], frameRects[0][1], length, 18, 6, offsetX + posX - 8 - scrollX, offsetY + posY - 8 - length - scrollY);
          if (length < 24)
            GameCanvas.drawRotated(graphics, waterImage, frameRects[2][0], frameRects[2][1], frameRects[2][2], frameRects[2][3], 6, offsetX + posX - 9 - scrollX, offsetY + posY - 8 - length - scrollY);
        }
        else
        {
          GameCanvas.drawRotated(graphics, waterImage, frameRects[1][0], frameRects[1][1], length, 18, 6, offsetX + posX - 8 - scrollX, offsetY + posY - 8 - length - scrollY);
          if (length < 24)
            GameCanvas.drawRotated(graphics, waterImage, frameRects[3][0], frameRects[3][1], frameRects[3][2], frameRects[3][3], 6, offsetX + posX - 9 - scrollX, offsetY + posY - 8 - length - scrollY);
        }
      else
        if (animTick < 2)
          GameCanvas.drawRotated(graphics, waterImage, frameRects[4][0], frameRects[4][1], length, 17, 6, offsetX + posX - 8 - scrollX, offsetY + posY - 6 - length - scrollY);
        else
          GameCanvas.drawRotated(graphics, waterImage, frameRects[5][0], frameRects[5][1], length, 17, 6, offsetX + posX - 8 - scrollX, offsetY + posY - 6 - length - scrollY);
      break;
    case 1:
      // Facing down, the jet starts at the hero and the end piece is pulled back by its own width
      // from the jet's end. Facing up, the start moves back by length instead.
      length = probeDistance(posX, posY - 4, 0, 1);
      if (mode == 0)
      {
        if (animTick < 2)
        {
          GameCanvas.drawRotated(graphics, waterImage, frameRects[0][0], frameRects[0][1], length, 18, 5, offsetX + posX - 8 - scrollX, offsetY + posY - 4 - scrollY);
          if (length < 24)
            GameCanvas.drawRotated(graphics, waterImage, frameRects[2][0], frameRects[2][1], frameRects[2][2], frameRects[2][3], 5, offsetX + posX - 9 - scrollX, offsetY + posY - 6 + length - frameRects[2][2] - scrollY);
        }
        else
        {
          GameCanvas.drawRotated(graphics, waterImage, frameRects[1][0], frameRects[1][1], length, 18, 5, offsetX + posX - 9 - scrollX, offsetY + posY - 4 - scrollY);
          if (length < 24)
            GameCanvas.drawRotated(graphics, waterImage, frameRects[3][0], frameRects[3][1], frameRects[3][2], frameRects[3][3], 5, offsetX + posX - 9 - scrollX, offsetY + posY - 6 + length - frameRects[3][2] - scrollY);
        }
      }
      else
      {
        if (animTick < 2)
          GameCanvas.drawRotated(graphics, waterImage, frameRects[4][0], frameRects[4][1], length, 17, 5, offsetX + posX - 8 - scrollX, offsetY + posY - 5 - scrollY);
        else
          GameCanvas.drawRotated(graphics, waterImage, frameRects[5][0], frameRects[5][1], length, 17, 5, offsetX + posX - 8 - scrollX, offsetY + posY - 5 - scrollY);
      }
      
      break;
    case 2:
      length = probeDistance(posX - 4, posY, -1, 0);
      if (mode == 0)
      {
        if (animTick < 2)
        {
          GameCanvas.drawRotated(graphics, waterImage, frameRects[0][0], frameRects[0][1], length, 18, 2, offsetX + posX - 6 - length - scrollX, offsetY + posY - 12 - scrollY);
          if (length < 24)
            GameCanvas.drawRotated(graphics, waterImage, frameRects[2][0], frameRects[2][1], frameRects[2][2], frameRects[2][3], 2, offsetX + posX - 4 - length - scrollX, offsetY + posY - 11 - scrollY);
        }
        else
        {
          GameCanvas.drawRotated(graphics, waterImage, frameRects[1][0], frameRects[1][1], length, 18, 2, offsetX + posX - 6 - length - scrollX, offsetY + posY - 12 - scrollY);
          if (length < 24)
            GameCanvas.drawRotated(graphics, waterImage, frameRects[3][0], frameRects[3][1], frameRects[3][2], frameRects[3][3], 2, offsetX + posX - 4 - length - scrollX, offsetY + posY - 11 - scrollY);
        }
      }
      else
      {
        if (animTick < 2)
          GameCanvas.drawRotated(graphics, waterImage, frameRects[4][0], frameRects[4][1], length, 17, 2, offsetX + posX - 6 - length - scrollX, offsetY + posY - 10 - scrollY);
        else
          GameCanvas.drawRotated(graphics, waterImage, frameRects[5][0], frameRects[5][1], length, 17, 2, offsetX + posX - 6 - length - scrollX, offsetY + posY - 10 - scrollY);
      }
      
      break;
    case 3:
      length = probeDistance(posX + 4, posY, 1, 0);
      if (mode == 0)
      {
        if (animTick < 2)
        {
          GameCanvas.drawRotated(graphics, waterImage, frameRects[0][0], frameRects[0][1], length, 18, 0, offsetX + posX + 6 - scrollX, offsetY + posY - 12 - scrollY);
          if (length < 24)
            GameCanvas.drawRotated(graphics, waterImage, frameRects[2][0], frameRects[2][1], frameRects[2][2], frameRects[2][3], 0, offsetX + posX + 4 + length - frameRects[2][2] - scrollX, offsetY + posY - 11 - scrollY);
        }
        else
        {
          GameCanvas.drawRotated(graphics, waterImage, frameRects[1][0], frameRects[1][1], length, 18, 0, offsetX + posX + 6 - scrollX, offsetY + posY - 12 - scrollY);
          if (length < 24)
            GameCanvas.drawRotated(graphics, waterImage, frameRects[3][0], frameRects[3][1], frameRects[3][2], frameRects[3][3], 0, offsetX + posX + 4 + length - frameRects[3][2] - scrollX, offsetY + posY - 11 - scrollY);
        }
      }
      else
      {
        if (animTick < 2)
          GameCanvas.drawRotated(graphics, waterImage, frameRects[4][0], frameRects[4][1], length, 17, 0, offsetX + posX + 6 - scrollX, offsetY + posY - 10 - scrollY);
        else
          GameCanvas.drawRotated(graphics, waterImage, frameRects[5][0], frameRects[5][1], length, 17, 0, offsetX + posX + 6 - scrollX, offsetY + posY - 10 - scrollY);
      }
      
      break;
    }
  }
  
  /**
   * Walking begins only if the next tile in the facing direction passes both Stage.isClearOfDoors
   * and TileMap.isFloor. Otherwise the hero stays idle. Either way frame restarts at 0.
   */
  static void chooseNextState()
  {
    boolean canWalk = false;
    
    switch (direction)
    {
    case 0 :
        // The non-short-circuit & calls both checks even when the first one fails.
        canWalk = (Stage.isClearOfDoors(posX / TileMap.tileWidth, posY / TileMap.tileHeight - 1) & TileMap.isFloor(posX / TileMap.tileWidth, posY / TileMap.tileHeight - 1));
      break;
    case 1 :
        canWalk = (Stage.isClearOfDoors(posX / TileMap.tileWidth, posY / TileMap.tileHeight + 1) & TileMap.isFloor(posX / TileMap.tileWidth, posY / TileMap.tileHeight + 1));
      break;
    case 2:
        canWalk = (Stage.isClearOfDoors(posX / TileMap.tileWidth - 1, posY / TileMap.tileHeight) & TileMap.isFloor(posX / TileMap.tileWidth - 1, posY / TileMap.tileHeight));
      break;
    case 3:
        canWalk = (Stage.isClearOfDoors(posX / TileMap.tileWidth + 1, posY / TileMap.tileHeight) & TileMap.isFloor(posX / TileMap.tileWidth + 1, posY / TileMap.tileHeight));
      break;
    }
    if (canWalk)
    {
      state = STATE_WALK;
      frame = 0;
    }
    else
    {
      state = STATE_IDLE;
      frame = 0;
    }
  }
  
  /**
   * Drives a scripted walk, one frame per call, and must be called repeatedly. It forces
   * STATE_WALK and picks a new direction only at cycle boundaries: columns are fixed first, then
   * rows. It returns true on the boundary where the hero's tile equals (col, row), having set the
   * hero back to idle.
   */
  public static boolean moveToward(int col, int row)
  {
    boolean arrived = false;
    state = STATE_WALK;
    if (frame == animation.frameCount(ANIM_WALK_UP) - 1)
    {
      frame = 0;
      
      advanceFrame();
      // For example, a hero at column 5 with target column 3 gets direction 2 and moves left until
      // its column is 3. Only then do rows get compared.
      if (col < posX / TileMap.tileWidth)
        direction = 2;
      else
        if (col > posX / TileMap.tileWidth)
          direction = 3;
        else if (row < posY / TileMap.tileHeight)
          direction = 0;
        else if (row > posY / TileMap.tileHeight)
          direction = 1;
        else
        {
          state = STATE_IDLE;
          frame = 0;
          
          arrived = true;
        }
    }
    else
    {
      ++frame;
      advanceFrame();
    }
    return arrived;
  }
  
  /**
   * sequences hold four values per frame. Index 2 is the horizontal step and index 3 the vertical
   * step. Up and down both use the ANIM_WALK_UP values.
   */
  static void advanceFrame()
  {
    // The step uses the current frame, so callers set or increment frame before calling.
    switch (direction)
    {
    case 0:
      posY -= animation.sequences[ANIM_WALK_UP][frame * 4 + 3];
      break;
    case 1:
      posY += animation.sequences[ANIM_WALK_UP][frame * 4 + 3];
      break;
    case 2:
      posX -= animation.sequences[ANIM_WALK_SIDE][frame * 4 + 2];
      break;
    case 3:
      posX += animation.sequences[ANIM_WALK_SIDE][frame * 4 + 2];
      break;
    }
  }
  
  /**
   * Applies the spray in tiles for one frame. First, reach is cut to the first tile along (dx,
   * dy), up to steps, where TileMap.isWall is false or Stage.isClearOfDoors is false. Then only
   * the first entity within reach takes damage, with the mode passed as the damage kind.
   */
  static void spray(int dx, int dy)
  {
    reach = steps;
    for (int i = 1; i <= steps; ++i)
      if (!TileMap.isWall(posX / TileMap.tileWidth + dx * i, posY / TileMap.tileHeight + dy * i) || !Stage.isClearOfDoors(posX / TileMap.tileWidth + dx * i, posY / TileMap.tileHeight + dy * i))
      {
        reach = i;
        break;
      }
    
    // When no tile cut it short, reach stays equal to steps. For example, mode 1 checks only the
    // adjacent tile.
    for (int i = 1; i <= reach; ++i)
    {
      int index = Stage.findEntityAt(posX / TileMap.tileWidth + dx * i, posY / TileMap.tileHeight + dy * i);
      if (index != -1)
      {
        reach = i;
        Stage.entities[index].takeDamage(mode);
        break;
      }
    }
  }
  
  /**
   * Same walk as spray but pixel by pixel, up to steps*tileWidth pixels, and entities also stop
   * it. It returns the pixel distance of the first stopping point and stores it in reach.
   */
  static int probeDistance(int x, int y, int dx, int dy)
  {
    reach = steps * TileMap.tileWidth;
    // Vertical probes also use steps*tileWidth as the limit.
    for (int i = 1; i <= steps * TileMap.tileWidth; ++i)
      if (!TileMap.isWall((x + dx * i) / TileMap.tileWidth, (y + dy * i) / TileMap.tileHeight) || !Stage.isClearOfDoors((x + dx * i) / TileMap.tileWidth, (y + dy * i) / TileMap.tileHeight) || Stage.findEntityAt((x + dx * i) / TileMap.tileWidth, (y + dy * i) / TileMap.tileHeight) != -1)
      {
        reach = i;
        break;
      }
    
    return reach;
  }
  
  public static void setPosition(int col, int row, int direction)
  {
    // Example: col 3 with tileWidth 16 gives posX = 48+8-1 = 55. These are the same centre
    // coordinates the knockback produces.
    posX = col * TileMap.tileWidth + (TileMap.tileWidth / 2) - 1;
    posY = row * TileMap.tileHeight + (TileMap.tileHeight / 2) - 1;
    Hero.direction = direction;
  }
}
