// Stand-in for the phone's Nokia UI API, which no registry serves: only what MarbleMania calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new DirectGraphics() {};
    }
}
