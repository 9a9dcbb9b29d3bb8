// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: draws an image turned
// (0/90/180/270 counter-clockwise) and flipped (0x2000 horizontally, 0x4000 vertically) through
// MIDP 2 Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    // manipulations and the drawRegion transforms that give the same picture
    private static final int manipulations[] = {
        0, ROTATE_90, ROTATE_180, ROTATE_270, FLIP_HORIZONTAL, FLIP_VERTICAL,
        FLIP_HORIZONTAL | ROTATE_90, FLIP_HORIZONTAL | ROTATE_270
    };
    private static final int transforms[] = {
        Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90,
        Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270
    };
    private Graphics g;

    DirectGraphics(Graphics g)
    {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation)
    {
        for(int i = 0; i < manipulations.length; i++)
            if(manipulations[i] == manipulation)
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transforms[i], x, y, anchor);
    }
}
