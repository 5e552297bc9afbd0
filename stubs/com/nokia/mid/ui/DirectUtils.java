/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: hands out the
 * DirectGraphics that draws through a MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
