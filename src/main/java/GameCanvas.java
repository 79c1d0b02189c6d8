/*
 * Loads the sprite images once, draws either a start or wait screen, the hourglass, or the running
 * game, and records held keys as bits in a shared mask. Before gameStarted is true, pressing 5
 * shows the wait message and starts workerThread on EtchASketch.engine. While Gameplay.levelEnding
 * is true, paint draws only the hourglass. keyPressed and keyReleased set and clear bits in the
 * static keyMask, which consumeKey lets other code test and clear by bit index. The static images,
 * flags and mask are shared across the whole program.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main canvas: loads the sprite images, shows the start screen, paints the
 * game and keeps track of the keys held down.
 */
public final class GameCanvas extends Canvas {

   /**
    * Read by paint and both key handlers to choose between the start or wait screen and the game
    * view.
    */
   public  static  boolean gameStarted;

   /**
    * Global references.
    */
   public static GameCanvas instance = null;

   // Sprite Images
   public static Image imageP1 = null;
   public static Image imageP2 = null;
   public static Image imageM1 = null;
   public static Image imageM2 = null;
   public static Image imageH1 = null;
   public static Image imageH2 = null;
   public static Image imageK1 = null;
   public static Image imageK2 = null;
   public static Image imageB1 = null;
   public static Image imageB2 = null;
   public static Image imageG1 = null;
   public static Image imageG2 = null;
   public static Image imageG3 = null;
   public static Image imageS1 = null;
   public static Image imageS2 = null;

   /**
    * The fixed seed makes the sequence of values the same on every run.
    */
   public static Random random = new Random( 0 );
   /**
    * The remainder lies strictly between -range and range, and abs folds it into 0..|range|-1; for
    * example, range 10 and nextInt() of -23 give -3, then 3. A range of 0 returns 0 and avoids
    * division by zero.
    */
   public static int randomInt( int range ) {
      return range == 0 ? 0 : Math.abs( random.nextInt() % range );
   }

   public static Image imageHourglass = null;

   // Messages to be shown 
   public static String startMessage = "";
   public static String waitMessage = "";
   
   public GameCanvas() {
      startMessage = "Press 5 to Start";
      
       waitMessage  = "Please Wait";
      
      // Published before any image loads, so other code can reach this canvas through the static
      // reference.
      instance = this;
      setFullScreenMode( true );
      // Each image loads only while its field is still null, so a second canvas reuses the images
      // already loaded. All loads share one try, so the first failure leaves that image and every
      // later one null.
      try {
         if ( imageP1 == null ) {
            // create Image object from sprite
            imageP1 = Image.createImage( "/P1.png" );
         }
         if ( imageP2 == null ) {
            // create Image object from sprite
            imageP2 = Image.createImage( "/P2.png" );
         }
         if ( imageM1 == null ) {
            // create Image object from sprite
            imageM1 = Image.createImage( "/M1.png" );
         }
         if ( imageM2 == null ) {
            // create Image object from sprite
            imageM2 = Image.createImage( "/M2.png" );
         }
         if ( imageH1 == null ) {
            // create Image object from sprite
            imageH1 = Image.createImage( "/H1.png" );
         }
         if ( imageH2 == null ) {
            // create Image object from sprite
            imageH2 = Image.createImage( "/H2.png" );
         }
         if ( imageK1 == null ) {
            // create Image object from sprite
            imageK1 = Image.createImage( "/K1.png" );
         }
         if ( imageK2 == null ) {
            // create Image object from sprite
            imageK2 = Image.createImage( "/K2.png" );
         }
         if ( imageB1 == null ) {
            // create Image object from sprite
            imageB1 = Image.createImage( "/B1.png" );
         }
         if ( imageB2 == null ) {
            // create Image object from sprite
            imageB2 = Image.createImage( "/B2.png" );
         }
         if ( imageG1 == null ) {
            // create Image object from sprite
            imageG1 = Image.createImage( "/G1.png" );
         }
         if ( imageG2 == null ) {
            // create Image object from sprite
            imageG2 = Image.createImage( "/G2.png" );
         }
         if ( imageG3 == null ) {
            // create Image object from sprite
            imageG3 = Image.createImage( "/G3.png" );
         }
         if ( imageS1 == null ) {
            // create Image object from sprite
            imageS1 = Image.createImage( "/S1.png" );
         }
         if ( imageS2 == null ) {
            // create Image object from sprite
            imageS2 = Image.createImage( "/S2.png" );
         }
         if ( imageHourglass == null ) {
            // create Image object from sprite
            imageHourglass = Image.createImage( "/Hglass.png" );
         }
      } catch ( Exception e ) {
         System.out.println( "Exception while creating Fliped Images : " + e );
      }

   }

   public final void paint( Graphics g ) {
      // If the player is transiting to next stage, show an hourglass.
      if ( Gameplay.levelEnding ) {
         // Drawn centered on (64, 80), and the early return skips every other drawing step.
         g.drawImage( imageHourglass, 64, 80, Graphics.HCENTER
                     | Graphics.VCENTER );
         return;
      }

      try {
         if ( !gameStarted ) {
            g.setColor(255,255,255);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0x00, 0x00, 0x00); 

            if(!showingWait)
            {
               // The text is centered with x = width/2 - textWidth/2; for example, a width of 128
               // and a text width of 90 give x = 19. It sits 5 pixels above the vertical center.
               g.drawString( startMessage, 
                  getWidth() / 2 - Font.getDefaultFont().stringWidth(startMessage)/2, 
                  getHeight() / 2 - Font.getDefaultFont().getHeight()/2 - 5, 
                  Graphics.LEFT | Graphics.TOP );

            }
            else
            {
               g.drawString( waitMessage,
                  getWidth()/2 -Font.getDefaultFont().stringWidth(waitMessage)/2, 
                  getHeight()/2  - Font.getDefaultFont().getHeight()/2 - 5,
                  Graphics.LEFT | Graphics.TOP );
            }
         } else {
            // Runs before Assets.paint so the sprite code draws onto this frame's Graphics. Any
            // exception from Assets.paint is dropped so the border below is still filled.
            SpriteSheet.setGraphics( g );
            try {
               Assets.paint(g);
            } catch ( Exception ex ) {
            }
   
            // Fill the area outside the play region
            g.setClip( 0, 0, 148, 180 );
            // Two black bands cover x 0..133 at y 160..180 and x 128..148 at y 0..165, hiding
            // anything drawn past the 128 by 160 area.
            g.setColor( 0x00, 0x00, 0x00 );
            g.fillRect( 0, 160, 133, 20 );
            g.fillRect( 128, 0, 20, 165 );
         }
      } catch ( Exception e ) {
         // Eat the exceptions
      }
   }

   // Bit mask of the keys currently held down
   public static int keyMask;

   /**
    * Each key owns one bit from 0 to 15, so its bit index is what gets passed to consumeKey; for
    * example, index 4 tests FIRE_MASK.
    */
   private static final int UP_MASK = ( 1 << 0 );
   private static final int RIGHT_MASK = ( 1 << 3 );
   private static final int DOWN_MASK = ( 1 << 1 );
   private static final int LEFT_MASK = ( 1 << 2 );
   private static final int FIRE_MASK = ( 1 << 4 );

   private static final int KEY_0 = ( 1 << 15 );
   private static final int KEY_1 = ( 1 << 9 );
   private static final int KEY_2 = ( 1 << 10 );
   private static final int KEY_3 = ( 1 << 11 );
   private static final int KEY_4 = ( 1 << 12 );
   private static final int KEY_7 = ( 1 << 13 );
   private static final int KEY_9 = ( 1 << 14 );

   private static final int KEY_HASH = ( 1 << 7 );
   private static final int KEY_STAR = ( 1 << 8 );

   private static final int KEY_SOFT1 = ( 1 << 5 );
   private static final int KEY_SOFT2 = ( 1 << 6 );

   public static Thread workerThread;

   /**
    * Zeroing the mask drops every held key at once, including keys whose release event never
    * arrives.
    */
   public static void clearKeyState() {
      keyMask = 0;
   }

   public boolean showingWait = false;
   /**
    * When 5 starts the game, the method goes on past the start block, so the same press also sets
    * FIRE_MASK.
    */
   public final void keyPressed( int keyCode ) {

      if(!gameStarted & showingWait)
      {
         // Do not handle other keys
         return;
      }
      
      if ( !gameStarted) {
         if (  keyCode == Canvas.KEY_NUM5 ) {
            // Show wait message
            showingWait = true;
            repaint();
            // serviceRepaints blocks until the wait message is painted, so it shows before the
            // worker thread starts.
            serviceRepaints();
            
            
            // Start the game thread
            workerThread = new Thread( EtchASketch.engine );
            workerThread.start();
         }
      }

      // For codes that are not valid keys, MIDP's getGameAction throws, so the result falls back
      // to 0 (no action) and the raw key code can still match below.
      int ga = 0;
      try {
         ga = getGameAction( keyCode );
      } catch ( Exception e ) {
         ga = 0;
      }

      // Only the first matching branch runs, so codes -6 and -7, pound and star are checked before
      // the game actions. A key with a game action such as UP sets only that direction bit.
      if ( keyCode == -6 ) {
         keyMask |= KEY_SOFT1;
      } else if ( keyCode == -7 ) {
         keyMask |= KEY_SOFT2;
      } else if ( keyCode == Canvas.KEY_POUND ) {
         keyMask |= KEY_HASH;
      } else if ( keyCode == Canvas.KEY_STAR ) {
         keyMask |= KEY_STAR;
      } else if ( ga == Canvas.UP || keyCode == Canvas.KEY_NUM2 ) {
         keyMask |= UP_MASK;
      } else if ( ga == Canvas.DOWN || keyCode == Canvas.KEY_NUM8 ) {
         keyMask |= DOWN_MASK;
      } else if ( ga == Canvas.LEFT || keyCode == Canvas.KEY_NUM4 ) {
         keyMask |= LEFT_MASK;
      } else if ( ga == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6 ) {
         keyMask |= RIGHT_MASK;
      } else if ( ga == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 ) {
         keyMask |= FIRE_MASK;
      } else if ( keyCode == Canvas.KEY_NUM1 ) {
         keyMask |= KEY_1;
      } else if ( keyCode == Canvas.KEY_NUM2 ) {
         keyMask |= KEY_2;
      } else if ( keyCode == Canvas.KEY_NUM3 ) {
         keyMask |= KEY_3;
      } else if ( keyCode == Canvas.KEY_NUM4 ) {
         keyMask |= KEY_4;
      } else if ( keyCode == Canvas.KEY_NUM7 ) {
         keyMask |= KEY_7;
      } else if ( keyCode == Canvas.KEY_NUM9 ) {
         keyMask |= KEY_9;
      } else if ( keyCode == Canvas.KEY_NUM0 ) {
         keyMask |= KEY_0;
      }
   }

   /**
    * Clears the same bit keyPressed set for the code, using the same branch order. While the wait
    * message shows before the game starts, releases are ignored just as presses are.
    */
   public final void keyReleased( int keyCode ) {
      if(!gameStarted & showingWait)
      {
         // Do not handle other keys
         return;
      }
      
      int ga = 0;
      // Guarded as in keyPressed, so a key with no game action is still released.
      try {
         ga = getGameAction( keyCode );
      } catch ( Exception e ) {
         ga = 0;
      }

      if ( keyCode == -6 ) {
         keyMask &= ~KEY_SOFT1;
      } else if ( keyCode == -7 ) {
         keyMask &= ~KEY_SOFT2;
      } else if ( keyCode == Canvas.KEY_POUND ) {
         keyMask &= ~KEY_HASH;
      } else if ( keyCode == Canvas.KEY_STAR ) {
         keyMask &= ~KEY_STAR;
      } else if ( ga == Canvas.UP || keyCode == Canvas.KEY_NUM2 ) {
         keyMask &= ~UP_MASK;
      } else if ( ga == Canvas.DOWN || keyCode == Canvas.KEY_NUM8 ) {
         keyMask &= ~DOWN_MASK;
      } else if ( ga == Canvas.LEFT || keyCode == Canvas.KEY_NUM4 ) {
         keyMask &= ~LEFT_MASK;
      } else if ( ga == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6 ) {
         keyMask &= ~RIGHT_MASK;
      } else if ( ga == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 ) {
         keyMask &= ~FIRE_MASK;
      } else if ( keyCode == Canvas.KEY_NUM1 ) {
         keyMask &= ~KEY_1;
      } else if ( keyCode == Canvas.KEY_NUM2 ) {
         keyMask &= ~KEY_2;
      } else if ( keyCode == Canvas.KEY_NUM3 ) {
         keyMask &= ~KEY_3;
      } else if ( keyCode == Canvas.KEY_NUM4 ) {
         keyMask &= ~KEY_4;
      } else if ( keyCode == Canvas.KEY_NUM7 ) {
         keyMask &= ~KEY_7;
      } else if ( keyCode == Canvas.KEY_NUM9 ) {
         keyMask &= ~KEY_9;
      } else if ( keyCode == Canvas.KEY_NUM0 ) {
         keyMask &= ~KEY_0;
      }
   }

   public static boolean consumeKey( byte key, boolean consume ) {
      boolean ret;
      // The key is a bit index, not a mask; for example, key 3 tests RIGHT_MASK (1 << 3).
      ret = ( keyMask & ( 1 << key ) ) != 0;
      if ( ret && consume ) {
         // The XOR runs only when the bit was set, so it always clears the bit and never sets it.
         // A press is then seen only once until the key is pressed again.
         keyMask ^= 1 << key;
      }
      return ret;
   }

   /**
    * MIDP calls this when the canvas leaves the screen; Assets.beginBusy is paired with
    * Assets.endBusy in showNotify when it returns.
    */
   public final void hideNotify() {
      Assets.beginBusy();
   }

   public final void showNotify() {
      Assets.endBusy();
   }
}
