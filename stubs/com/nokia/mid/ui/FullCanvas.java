package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's Nokia UI API, which no registry serves: a Canvas that takes the whole
 * screen. On the phone the firmware provides this class.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Commands still work here; Nokia's FullCanvas rejects them with IllegalStateException.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
