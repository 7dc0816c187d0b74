// Stand-in for the Nokia UI API's Sound, which no registry serves: the phone's
// speaker is not emulated; it keeps the data and type it is given and whether it plays.
package com.nokia.mid.sound;

public class Sound
{
    private byte[] data;
    private int type;
    private boolean playing;

    public Sound(byte[] data, int type)
    {
        init(data, type);
    }

    public void init(byte[] data, int type)
    {
        this.data = data;
        this.type = type;
        playing = false;
    }

    public void play(int loop)
    {
        playing = true;
    }

    public void stop()
    {
        playing = false;
    }
}
