// Stand-in for the phone's Nokia UI API, which no registry serves: only what MarbleMania calls.
package com.nokia.mid.ui;

/**
 * The phone's extended graphics. MarbleMania drops the object it gets, so it has no members here.
 */
public interface DirectGraphics
{
}
