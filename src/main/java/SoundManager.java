/*
 * Reads sound resources once into byte arrays cached by name, and plays them through a single
 * Nokia Sound object. load must run for a name before play. play returns silently for uncached
 * names or when the game's soundOn is 0.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;
import java.util.Hashtable;

public final class SoundManager
{
    private byte[] soundBuffer;
    
    private MetalCombat game;
    
    public Sound sound = null;
    
    private Hashtable cache = new Hashtable();

    public SoundManager(MetalCombat midlet) 
    {
        game = midlet;
    }

    private String resourcePath;
    
    public void load(String resName, boolean wav)
    {
        // Names already cached are not read again.
        if (cache.containsKey(resName)) return;

        if (wav)
            resourcePath = "/wav/" + resName + ".wav";
        else 
            resourcePath = "/ott/" + resName + ".ott";
        
        try
        {
            InputStream is = this.getClass().getResourceAsStream(resourcePath);

            byte[] buff = new byte[0];
            byte[] temp = new byte[2048];
            byte[] temp2 = null;

            int num = 0;

            // Grows the buffer by each chunk read: a 3000-byte file gives 2048 then 952 bytes,
            // ending at 3000. If the resource is absent the stream is null, the read fails, and
            // nothing is cached.
            while((num = is.read(temp)) != -1)
            {
                temp2 = new byte[buff.length + num];
                System.arraycopy(buff, 0, temp2, 0, buff.length);
                System.arraycopy(temp, 0, temp2, buff.length, num);
                buff = temp2;
            }

            cache.put(resName, buff);

            is.close();
        }
        catch (Exception e) 
        {
            System.out.println("Error reaing file= " + resName);
        }
    }    
    
    public void play(String resName, int loopCount, boolean wav)
    {
        if ( game.soundOn == 0 ) return;

        if (cache.containsKey(resName))
        {
            soundBuffer = (byte[])cache.get(resName);
        }
        else return;

        if (soundBuffer == null)
        {
            return;
        }
        try
        {
            // One Sound object is reused: a playing sound is stopped and reinitialised with the
            // new data, so only one sound plays at a time. The wav flag picks the format code.
            if (sound == null)
            {
                if (wav)
                    sound = new Sound(soundBuffer, 5);
                else
                    sound = new Sound(soundBuffer, 1);            
            }
            else
            {
                sound.stop();
                if (wav)
                    sound.init(soundBuffer, 5);
                else
                    sound.init(soundBuffer, 1);            
            }

            sound.play(loopCount);                
        }
        catch (Exception e)
        {
            System.out.println("Error not play sound");
        }
    }
}
