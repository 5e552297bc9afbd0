/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: draws images flipped
 * and rotated through MIDP 2.0's drawRegion. A manipulation flips first, then rotates
 * counter-clockwise, as the game's sprite code expects.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    /** MIDP transforms for a clockwise turn of 0, 90, 180 and 270 degrees, plain and mirrored. */
    private static final int[] PLAIN = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
    private static final int[] MIRRORED = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int counterClockwise = (manipulation & 0x1FF) % 360;
        // A vertical flip is a mirror turned by 180 degrees; both flips cancel the mirror.
        int clockwise = ((flipV ? 180 : 0) + 360 - counterClockwise) % 360;
        int transform = (flipH != flipV ? MIRRORED : PLAIN)[clockwise / 90];
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
