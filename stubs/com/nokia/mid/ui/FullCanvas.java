// Stand-in for the phone's Nokia UI API, which no registry serves: only what MarbleMania calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas that covers the whole screen, so that the soft keys (the left one is key code -6)
 * reach keyPressed instead of the host's command bar.
 */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
