import javax.microedition.lcdui.Graphics;

public final class Reel
{
    private Reel() {}
    
    /**
     * Resets every piece of reel state for a new option list; must run before update or draw,
     * since they index frames and frameIndices by cursor.
     */
    public static void setup(short[][] frames, short originX, short originY, int cursor,
        int count, int textOptions, int normalFont, int selectedFont, int otherShade,
        int selectedShade, int frameShade, int spacing, int style)
    {
        Reel.frames = frames; // referencia al arreglo de frames de la opción
        scrolling = false;
        slideFrames = null;
        
        Reel.originX = originX; // coordenadas en la pantalla donde dibujar el iten/reel
        Reel.originY = originY;
        Reel.count = (byte)count; // cantidad de ítems en el arreglo de la opción
        // Height of the whole reel: one selected line plus count-1 normal lines, each overlapping
        // by spacing; e.g. heights 12 and 10 with spacing 2 and count 4 give 12 + 3*8 = 36.
        totalLength = SpriteSheet.lineHeights[selectedFont] + (Reel.count - 1) * (SpriteSheet.lineHeights[normalFont] - spacing);
        Reel.spacing = spacing; // separación entre items
        Reel.cursor = (byte)cursor; // indice del ítem sobre el que está posicionada la opción
        visibleCount = (byte)count; // initially, show all options
        // Every bit set means every item can take the cursor; update skips items whose bit is
        // clear, so at least one bit must stay set or the cursor loops forever.
        lockMask = ~0; // initially, no option is locked
        scrollOffset = 0;
        stopped = false; // true si la animación trabada en la posición final
        pending = false; // sirve para enviar la opción a stopped cuando se seleccionó un nuevo ítem
        changed = false; // true si en el update del ítem se seleccionó un nuevo ítem
        Reel.textOptions = (short)textOptions;
        Reel.normalFont = (byte)normalFont; // tipo de sprite normal y seleccionado
        Reel.selectedFont = (byte)selectedFont;
        Reel.otherShade = (byte)otherShade; // paletas de ítems normales, seleccionado, y el del frame
        Reel.altShade = (byte)frameShade;
        Reel.selectedShade = (byte)selectedShade;

        // One frame index per item, all starting at zero; the loop below only writes zeros, so
        // items with null frames keep zero too.
        frameIndices = new int[count];

        for(var i = 0 ; i < count ; i++)
            if(frames[i] != null)
                frameIndices[i] = 0;

        // Style picks which key codes move between items and which cycle the current item's value;
        // styles 1 and 2 swap prev and next and put both value keys on the same code.
        if(style == 1)
        {
            decrementKey = 4;
            incrementKey = 4;
            prevKey = 2;
            nextKey = 3;
        }
        else if(style == 2)
        {
            decrementKey = 4;
            incrementKey = 4;
            prevKey = 3;
            nextKey = 2;
        }
        else
        {
            decrementKey = 2; // controles para cambiar el valor del ítem seleccionado
            incrementKey = 3;
            prevKey = 0; // controles para cambiar entre ítems del reel
            nextKey = 1;
        }
    }
    
    /**
     * Reads one key press per call; while stopped or pending no input is taken, and changed
     * reports only this call's value change.
     */
    public static void update()
    {
        changed = false;
        
        if(stopped || pending)
            return;
        
        // guardar el selector en el item anterior
        if(GameCanvas.consumeKey(prevKey, true))
        {
            // seleccionar el ítem anterior
            
            if(scrolling)
            {
                // In scrolling mode the previous key moves the cursor forward and starts a
                // positive slide, which draw decays by two thirds per frame.
                slideSpeed = 128;
                cursor = (byte)((cursor + 1) % count);
            }
            else
            do
            {
                // Adding count before subtracting keeps the modulo non-negative, so cursor 0 wraps
                // to count-1.
                cursor = (byte)((count + cursor - 1) % count);

                if(visibleCount < count)
                {
                    // Wrapping to the last item jumps the window to the end; otherwise the window
                    // shifts up one when the cursor reaches its top row.
                    if(cursor == count-1)
                        scrollOffset = count - visibleCount;
                    else if(cursor - scrollOffset <= 0 && scrollOffset > 0)
                        --scrollOffset;
                }
            }
            while( (lockMask & (1 << cursor)) == 0 );
        }
        // guardar el selector en el item siguiente
        else if(GameCanvas.consumeKey(nextKey, true))
        {
            // seleccionar el ítem siguiente
            
            if(scrolling)
            {
                slideSpeed = -128;
                // Adding count-1 is a step back by one that never goes negative.
                cursor = (byte)((cursor + (count - 1)) % count);
            }
            else
            do
            {
                cursor = (byte)((count + cursor + 1) % count);
                
                if(visibleCount < count)
                {
                    // Wrapping to the first item resets the window; otherwise it shifts down one
                    // when the cursor reaches the last visible row, capped at count -
                    // visibleCount.
                    if(cursor == 0)
                        scrollOffset = 0;
                    else if(cursor - scrollOffset >= visibleCount - 1 && scrollOffset < count - visibleCount)
                        ++scrollOffset;
                }
            }
            while( (lockMask & (1 << cursor)) == 0 );
        }
        // ciclar frames del reel
        else if(!scrolling && frames[cursor].length > 1)
        {
            if(GameCanvas.consumeKey(decrementKey, true))
            {
                // guardar el frame anterior
                if(!scrolling)
                {
                    // Kept so changed is set only when the index actually moves; with one frame
                    // the modulo leaves it equal.
                    var previousIndex = frameIndices[cursor];
                    // seleccionar el frame anterior ITERATIVAMENTE
                    frameIndices[cursor] = (byte)((frames[cursor].length + frameIndices[cursor] - 1) % frames[cursor].length);

                    if(previousIndex != frameIndices[cursor])
                        changed = true;
                }
            }
            else if(GameCanvas.consumeKey(incrementKey, true))
            {
                // guardar el frame anterior
                if(!scrolling)
                {
                    var previousIndex = frameIndices[cursor];

                    // seleccionar el frame siguiente ITERATIVAMENTE
                    frameIndices[cursor] = (byte)((frames[cursor].length + frameIndices[cursor] + 1) % frames[cursor].length);

                    if(previousIndex != frameIndices[cursor])
                        changed = true;
                }
            }
        }
        
        // stop/spin
        if(GameCanvas.consumeKey((byte)4, true) || GameCanvas.consumeKey((byte)5, true))
        {
            // While scrolling, the stop key arms pending; draw then turns it into stopped on its
            // next call, since the elapsed-time check is at least zero.
            if(scrolling)
            {
                spinStartTime = System.currentTimeMillis();
                pending = true;
            }
            else if(autoAdvance && frames[cursor].length != 1)
            {
                // With autoAdvance the stop key cycles the value instead of stopping, unless the
                // item has a single frame.
                frameIndices[cursor] = (byte)((frames[cursor].length + frameIndices[cursor] + 1) % frames[cursor].length);
                changed = true;
            }
            else
                stopped = true;
        }
    }

    /**
     * Draws either the sliding strip, when scrolling, or the vertical list; forceUnrendered leaves
     * out the cursor's own sprite (jj 0) and the label in scrolling mode.
     */
    public static void draw(Graphics g, boolean forceUnrendered)
    {
        int jj = 0;
        
        frameTick++;
        // Integer decay of the slide offset: 128, 85, 56, 37, ... reaching zero after a few
        // frames.
        slideSpeed = slideSpeed*2/3;
        
        if(scrolling)
        {
            final int ox = slideDx*slideSpeed/128;
            final int oy = slideDy*slideSpeed/128;
            int xx = originX + ox, yy = originY + oy;
            int j = cursor;
            
            if(wraps)
            {
                // Walks back one step at a time until the first drawn item starts off the left
                // edge, so wrapped items fill the strip.
                while(xx > 0 || xx - (slideLength>>2) + slideLength > 0) // ir hacia atrás fuera de pantalla
                {
                    j = (j + (count - 1)) % count;
                    
                    xx -= slideDx;
                    yy -= slideDy;
                    
                    jj--;
                }
            }
            else
            {
                while(j > 0 && xx - (slideLength>>2) + slideLength > 0) // ir hacia atrás hasta el primer ítem
                {
                    j = (j + (count - 1)) % count;
                    
                    xx -= slideDx;
                    yy -= slideDy;
                    
                    jj--;
                }
            }

            // Draws forward until items pass the right edge at x 128, the screen width this layout
            // assumes.
            while(xx - (slideLength >> 1) < 128)
            {
                if(jj != 0 || !forceUnrendered)
                    SpriteSheet.drawSprite(slideFrames[j][0], xx + slideOffsetsX[j], yy + slideOffsetsY[j], 0, 0);

                j = (j + 1) % count;
                
                xx += slideDx;
                yy += slideDy;

                jj++;
                
                // Without wrapping, stop after the last item so the strip does not repeat from the
                // first.
                if(!wraps && (count == 1 || j == 0))
                    break;
            }
            
            if(frames != null && !forceUnrendered)
                SpriteSheet.drawText(g, normalFont, Assets.primaryStrings[frames[cursor][frameIndices[cursor]]], drawX, drawY, textOptions + (otherShade << 8), -1);
            
            if(pending && System.currentTimeMillis() - spinStartTime >= 0)
            {
                stopped = true;
                pending = false;
            }
            
            return;
        }
        
        // Draws at most visibleCount rows starting at scrollOffset; i is the row, i+scrollOffset
        // the item.
        for(int i = 0, iy = originY, j = Math.min(visibleCount, count) ; j-- != 0 ; i++)
        {
            // los ítems no seleccionados usan otherShade y el seleccionado selectedShade
            if(frames[i+scrollOffset] != null)
            {
                var shade = i+scrollOffset != cursor ? otherShade : selectedShade;

                SpriteSheet.drawText(g, (i+scrollOffset == cursor) ? selectedFont : normalFont, Assets.primaryStrings[frames[i+scrollOffset][frameIndices[i+scrollOffset]]], originX, iy, textOptions + (shade << 8), -1);

                if(i+scrollOffset == cursor && (Assets.mode & 3) >= 1)
                if(frames[i+scrollOffset].length > 1) // hay flechas de cambio de frame
                {
                    final int lw = (SpriteSheet.textWidth(Assets.primaryStrings[frames[i+scrollOffset][frameIndices[i+scrollOffset]]]))>>1;
                    final byte lh = (i+scrollOffset == cursor) ? SpriteSheet.lineHeights[selectedFont] : SpriteSheet.lineHeights[normalFont];

                    // Arrow sprites sit five pixels either side of the label centred on x 64 and
                    // mid-height on the line.
                    SpriteSheet.drawSprite(141, 64 - lw - 5 + 1, iy+(lh>>1)-1, 0, 0);
                    SpriteSheet.drawSprite(142, 64 + lw + 5 - 2, iy+(lh>>1)-1, 0, 0);
                }
            }
            
            // item height minus spacing
            iy += ((i+scrollOffset == cursor) ? SpriteSheet.lineHeights[selectedFont] : SpriteSheet.lineHeights[normalFont]) - spacing;
        }
    }

    public static void setFrameIndex(int item, int frameIndex)
    { frameIndices[item] = (byte)frameIndex; }

    public static short originX; // position of the item on the line of options
    public static short originY;
    
    public static short[][] frames; // valor de todos los posibles valores del frame
    public static int[] frameIndices; // índice del frame actual de cada ítem
    public static byte count; // número de ítems
    public static byte cursor; // ítem al que apunta el cursor
    public static byte visibleCount;
    public static int lockMask;
    public static int scrollOffset;
    public static boolean stopped;
    public static boolean pending;
    public static boolean changed;
    public static long spinStartTime;
    public static boolean scrolling;

    public static byte frameTick;

    public static short drawX;
    public static short drawY;
    public static short textOptions;
    public static byte normalFont; // tipo de letra para las opciones sin seleccionar
    public static byte selectedFont; // tipo de letra para las opciones seleccionadas
    public static byte otherShade; // color de la fuente en modo unselected
    public static byte selectedShade; // color de la fuente en modo selected
    public static byte altShade;
    public static int slideSpeed;
    public static boolean autoAdvance;
    public static int slideLength;
    public static boolean wraps;
    
    public static byte decrementKey;
    public static byte incrementKey;
    public static byte prevKey;
    public static byte nextKey;
    
    public static int spacing;
    public static int totalLength;

    public static short[][] slideFrames;
    public static int slideDx;
    public static int slideDy;
    public static short[] slideOffsetsX = new short[12];
    public static short[] slideOffsetsY = new short[12];
}
