package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API (not the vendor's code): hands out a DirectGraphics that draws
 * through MIDP 2.0 Graphics.drawRegion.
 */
public final class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
