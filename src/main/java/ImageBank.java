/*
 * Loads PNG resources from the /images/ folder and draws them, along with text and bars, onto an
 * LCDUI Graphics. Images live in public fields: numbered slots in gameImages filled by
 * loadGameImage, one swappable overlay in overlayImage, spark frames loaded by the constructor,
 * and the fixed HUD, font, menu and list images loaded together by loadImages. drawText and
 * drawListItem show one cell of a horizontal strip by clipping and shifting the whole image, so
 * loadImages must run before them. Drawing methods that narrow the clip restore the 176 by 208
 * area at the origin afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageBank
{    
    /**
     * Slots addressed by id: loadGameImage fills one and releaseBattleImages empties ids 13 to 35.
     * A slot stays null until it is loaded.
     */
    public Image gameImages[] = new Image[70];
    /**
     * Spark frames 0 to 7, filled by the constructor.
     */
    public Image sparkImages[] = new Image[8];
    public Image backgroundImage ;
    public Image frameImage, newImage, continueImage, newImage1, continueImage1;
    /**
     * Single temporary image; each load or release replaces it, so only one overlay is held at a
     * time.
     */
    public Image overlayImage = null;
    public Image unusedImage;
    public Image counterImage0, counterImage1, counterImage2;
    public Image lampImage0, lampImage1;
    public Image pauseImage;
    public Image digitFontImage;
    public Image digitFontImage1, digitFontImage2, digitFontImage3;
    public Image sideImage0;
    public Image sideImage1;
    public Image noiseImage0, noiseImage1;
    public Image gunListImage, armListImage, mslListImage;
    public Image cursorImage0, cursorImage1, cursorImage2;
    public Image missileIcon, gunIcon, armIcon;
    public Image shopImage = null;
    public Image menuImages[] = new Image[6];
    
    public void loadTempImage(final String name)
    {
        // Cleared before loading so the previous overlay can be freed first, and so a failed load
        // leaves null, which drawTempImage then skips.
        overlayImage = null;
        
        String fname = "/images/" + name + ".png";
        try 
        {
            overlayImage = Image.createImage(fname);
        }
        catch (Exception e) { System.out.println("Ooops .. Error reading file " + fname); }
    }
    
    /**
     * Reads the file anew on every call without keeping it, then anchors its top edge at y and its
     * horizontal centre at x; a missing file only prints a message.
     */
    public static void drawFileImage(final String name, final Graphics g, int x, int y)
    {
        String fname = "/images/" + name + ".png";
        try 
        {
            final Image i = Image.createImage(fname);
            g.drawImage(i, x, y, Graphics.TOP | Graphics.HCENTER);
        }
        catch (Exception e) { System.out.println("Ooops .. Error reading file " + name); }
    }

    /**
     * Same loading as drawFileImage, but (x, y) is the image's top-left corner.
     */
    public static void drawFileImageTopLeft(final String name, final Graphics g, int x, int y)
    {
        String fname = "/images/" + name + ".png";
        try 
        {
            final Image i = Image.createImage(fname);
            g.drawImage(i, x, y, Graphics.TOP | Graphics.LEFT);
        }
        catch (Exception e) { System.out.println("Ooops .. Error reading file " + name); }
    }
    
    public void drawTempImage(final Graphics g, int x, int y)
    {
        if ( overlayImage != null )
        {
            g.drawImage(overlayImage, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    public void clearClip(final Graphics g)
    {
    }
    
    /**
     * Restores the clip to the 176 by 208 area at the origin, which the strip-drawing methods rely
     * on after narrowing it.
     */
    public void resetClip(final Graphics g)
    {
        g.setClip(0, 0, 176, 208);
    }
    
    public ImageBank()
    {
        // All frames share one try, so the first missing file stops the loop and leaves that frame
        // and every later one null.
        try
        {
            for ( int i = 0; i < 8; i++ )
            {
                sparkImages[i] = Image.createImage("/images/spark" + i + ".png");
            }
        }
        catch (Exception e) { }
    }
    
    public void loadGameImage(final String name, int id)
    {
        String fname = "/images/" + name + ".png";
        try 
        {
            // Dropping the old image before creating the new one lets it be collected first; if
            // loading fails the slot stays null.
            gameImages[id] = null;
            gameImages[id] = Image.createImage(fname);
        }
        catch (Exception e) { System.out.println("Ooops .. Error reading file " + name); }        
    }

    public void drawGameImage(final int id, final Graphics g, int x, int y)
    {
        // Anchored at the image centre, so (x, y) is its midpoint; the slot must already hold an
        // image.
        g.drawImage(gameImages[id], x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    public void drawGameImageTopLeft(final int id, final Graphics g, int x, int y)
    {
        g.drawImage(gameImages[id], x, y, Graphics.TOP | Graphics.LEFT);
    }


    public void loadImages()
    {
        // One try covers every load, so the first failing file leaves itself and every field after
        // it unset.
        try
        {
            counterImage0 = Image.createImage("/images/c0.png");
            counterImage1 = Image.createImage("/images/c1.png");
            counterImage2 = Image.createImage("/images/c2.png");
            
            lampImage0 = Image.createImage("/images/l_0.png");
            lampImage1 = Image.createImage("/images/l_1.png");
            
            pauseImage = Image.createImage("/images/pause.png");

            digitFontImage = Image.createImage("/images/6x5.png");
            digitFontImage1 = Image.createImage("/images/6x5_1.png");
            digitFontImage2 = Image.createImage("/images/6x5_2.png");
            digitFontImage3 = Image.createImage("/images/6x5_3.png");

            sideImage0 = Image.createImage("/images/side_0.png");
            sideImage1 = Image.createImage("/images/side_1.png");
            menuImages[0] = Image.createImage("/images/mn0.png");
            menuImages[1] = Image.createImage("/images/mn1.png");
            menuImages[2] = Image.createImage("/images/mn2.png");
            menuImages[3] = Image.createImage("/images/mn3.png");
            menuImages[4] = Image.createImage("/images/mn4.png");
            menuImages[5] = Image.createImage("/images/mn5.png");

            noiseImage0 = Image.createImage("/images/noise_0.png");
            noiseImage1 = Image.createImage("/images/noise_1.png");
            
            gunListImage = Image.createImage("/images/gunlist.png");
            armListImage = Image.createImage("/images/armlist.png");
            mslListImage = Image.createImage("/images/msllist.png");

            missileIcon = Image.createImage("/images/m.png");
            gunIcon = Image.createImage("/images/g.png");
            armIcon = Image.createImage("/images/a.png");
            
            shopImage = Image.createImage("/images/shop1.png");
            
            cursorImage0 = Image.createImage("/images/cursor0.png");
            cursorImage1 = Image.createImage("/images/cursor1.png");
            cursorImage2 = Image.createImage("/images/cursor2.png");
        }
        catch (Exception e) { }
    }    
    
    public void drawText(final Graphics g, int x, int y, final String text, final int color)
    {
        clearClip(g);
        
        for ( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt(i);
            // Characters outside '0' to 'Z' draw nothing but still use up their 6 px cell, since
            // the position comes from the index i.
            if ( c < '0' || c > 'Z' ) continue;
                
            // glyphs are 5 px wide in one strip starting at '0'
            c -= '0';
                
            resetClip(g);
            // Each character gets a 5 by 7 window on a 6 px pitch, and shifting the strip left by
            // c*5 puts glyph c under it. For example, 'A' gives c = 17, so the strip is drawn at x
            // - 85 and its pixels 85 to 89 show through.
            g.setClip(x + 6*i, y, 5, 7);
            // Colour 1 uses digitFontImage2 and colour 2 uses digitFontImage1; any colour other
            // than 0 to 3 draws nothing.
            switch ( color )
            {
                case 0:
                    g.drawImage(digitFontImage, x + 6*i - c*5, y, Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                    g.drawImage(digitFontImage2, x + 6*i - c*5, y, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    g.drawImage(digitFontImage1, x + 6*i - c*5, y, Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    g.drawImage(digitFontImage3, x + 6*i - c*5, y, Graphics.TOP | Graphics.LEFT);
                    break;
            }
        }
        resetClip(g);
    }
    
    public void drawProgressBar(final Graphics g, final int progress, final int a)
    {
        g.setClip(0, 0, 176, 208);
        final int colors[] = new int[]
        {
            0x000000,
            0x800000,
            0x008000,
            0x808000,
            0x000000,
        };
        
        // progress splits into completed laps of size a (xx, which picks the colour) and the part
        // of the current lap (ww, which sets the width); a must not be zero.
        int xx = progress/a;
        int ww = progress%a;

        // An exact non-zero multiple shows a full bar in the previous lap's colour instead of an
        // empty one. With a = 10, progress 20 gives xx = 1, ww = 10, width 130 in 0x800000, while
        // progress 25 gives xx = 2, ww = 5, width 65 in 0x008000.
        if ( ww == 0 && progress != 0 ) { 
            xx--;
            ww = a;
        };
        
        // Colours cycle every five laps, and the bar grows up to 130 px from x = 46.
        drawGradientBar(g, 46, 198, (130*ww)/a, 11, 0xFFFFFF, colors[xx % colors.length]);
        g.setColor(0);
        g.drawRect(46, 198, (130*ww)/a, 10);
        // Leaves the clip ending at y = 198 so later drawing does not cover the bar.
        g.setClip(0, 0, 176, 198);
    }    
    
    public void drawListItem(final Graphics g, int x, int y, int w, int h, int num, int type)
    {
        clearClip(g);
        // The list image is a row of items each w wide, and shifting it left by w*num shows item
        // num inside the clip. Type 0 uses gunListImage, 1 uses mslListImage and 2 uses
        // armListImage; other types draw nothing.
        g.setClip(x, y, w, h);
        switch ( type )
        {
            case 0:
                g.drawImage(gunListImage, x - w*num, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                g.drawImage(mslListImage, x - w*num, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.drawImage(armListImage, x - w*num, y, Graphics.TOP | Graphics.LEFT);
                break;
        }
        resetClip(g);
    }
    
     public void releaseBattleImages()
    {
        // Empties the 23 slots 13 to 35 and requests a collection so their memory can be
        // reclaimed.
        for ( int i = 13; i <= 35; i++ )
        {
            gameImages[i]= null;
        }
        System.gc();
    }

    public void releaseTempImage()
    {
        overlayImage = null;
        System.gc();
    }
    
    public void drawGradientBar(Graphics g, int x, int y, int w, int h, int color1, int color2)
    {
        // Splits both colours into red, green and blue channels: r1 to r3 from color1 and r4 to r6
        // from color2.
        int r1 = (color1 & 0xFF0000) >> 16;
        int r2 = (color1 & 0x00FF00) >> 8;
        int r3 = (color1 & 0x0000FF);
        int r4 = (color2 & 0xFF0000) >> 16;
        int r5 = (color2 & 0x00FF00) >> 8;
        int r6 = (color2 & 0x0000FF);
        
        // Draws from the middle row outward in pairs, so the centre row gets color1 and a row i
        // away blends i/(h/2) of the way toward color2. For example, h = 11 covers rows y+1 to
        // y+9, with the centre row drawn twice; with h below 2 nothing is drawn.
        y += h/2;
        // drawLine includes both end points, so x to x+w-1 spans w pixels.
        w--;
        for ( int i = 0; i < h/2; i++ )
        {
            g.setColor((i*(r4 - r1)/(h/2) + r1)<<16 | (i*(r5 - r2)/(h/2) + r2)<<8 | (i*(r6 - r3)/(h/2) + r3));
            g.drawLine(x, y + i, x + w, y + i);
            g.drawLine(x, y - i, x + w, y - i);
        }
    }
     
    public void drawStripedBar(Graphics g, int x, int y, int w, int h, int color1, int color2)
    {
        // Fills the whole area in color1, then paints every odd row (1, 3, ...) below h in color2,
        // leaving row 0 and the even rows in color1.
        g.setColor(color1);
        g.fillRect(x, y, w, h);    
        g.setColor(color2);
        w--;
        for ( int i = 1; i < h; i++ )
        {
            if ( i % 2 != 0 )
                g.fillRect(x, y + i, w + 1, 1);
        }
    }
}
