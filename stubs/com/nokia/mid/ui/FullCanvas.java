/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: a Canvas that takes
 * the whole screen, built on MIDP 2.0's full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
