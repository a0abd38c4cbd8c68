package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API (not the vendor's code): drawImage with a flip/rotate
 * manipulation, built on Graphics.drawRegion. Rotations are counter-clockwise; a flip combined
 * with a rotation rotates first, then mirrors.
 */
public final class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private final Graphics g;

    /**
     * Nokia's DirectGraphics is an interface, but in this stub it is a final class that only
     * DirectUtils constructs.
     */
    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    static int transform(int manipulation) {
        int rotation = (manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL)) % 360;
        if ((manipulation & FLIP_VERTICAL) != 0) {
            // a vertical flip is a horizontal flip after a half turn
            manipulation ^= FLIP_HORIZONTAL;
            rotation = (rotation + 180) % 360;
        }
        boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
        switch (rotation) {
            case 90:
                return mirror ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
            case 180:
                return mirror ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
            case 270:
                return mirror ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
            default:
                return mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
    }
}
