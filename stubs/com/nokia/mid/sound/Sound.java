// Stand-in for the phone's Nokia UI API, which no registry serves: only what MarbleMania calls.
// The phone's speaker is a device and is not rebuilt: play() prints one line instead.
package com.nokia.mid.sound;

public class Sound
{
    private final byte[] data;

    public Sound(byte[] data, int type)
    {
        this.data = data;
    }

    public void play(int loop)
    {
        System.out.println("Sound: a tone of " + data.length + " bytes plays");
    }

    public void stop()
    {
    }

    public void setGain(int gain)
    {
    }
}
