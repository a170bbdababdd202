/*
 * Plays one looping MIDI track at a time. load reads the bytes through ResourceCache or straight
 * from the file and prepares a player, after stopping and releasing any previous one. play and
 * stop toggle it, with the playing flag guarding repeated calls, and release frees it.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer
{

	private Player player;
	private VolumeControl volumeControl;
	private byte volume = 100;
	private boolean playing;    	    
	public String source;
    
	public final void load(String path)
	{
		try
	    {
		    if (player != null)
		    {
			    stop();
			    release();
		    }
		    byte data[];
		    if (GameConfig.cacheMusic)
		    {
		    	data = ResourceCache.loadBytes(path,GameConfig.cacheMusicGroup);
		    }
		    else
		    {
		    	 data = ResourceUtil.readFile(path);
		    }
		    // When no bytes arrive, the old player has already been released, so nothing is left
		    // to play.
		    if (data == null) return;
		    ByteArrayInputStream stream = new ByteArrayInputStream(data);
		    source = path;
		    player = javax.microedition.media.Manager.createPlayer(stream, "audio/midi");
		    player.realize();
		    // A loop count of -1 repeats endlessly until setLoopCount changes it.
		    player.setLoopCount(-1);
		    player.prefetch();
		}
		catch (IOException e)
	    {
			e.printStackTrace();
		}
	    catch (MediaException e)
	    {
	    	e.printStackTrace();
	    }
	    catch (Exception e)
	    {
            e.printStackTrace();
	    }
	}
	
	public final void setLoopCount(int loopCount)
	{
	    if (player != null) player.setLoopCount(loopCount);
	}

	public final void setVolume(int vol)
	{
		// The byte cast wraps values above 127; the control is fetched anew whenever a player
		// exists.
		volume = (byte)vol;
        if (player != null)
        	volumeControl = (VolumeControl)player.getControl("VolumeControl");
        if (volumeControl != null) volumeControl.setLevel(volume);
	}

	public final void play()
	{
	    if (player != null && !playing)
	    {
	    	try
	        {
	    		player.start();
	    		// playing is set only after start succeeds, while stop clears it even if stopping
	    		// throws.
	    		playing = true;
	    	}
	        catch (MediaException e)
	        {
	        	e.printStackTrace();
	        }
	    }
    }

	public final void stop()
	{
	    if (player != null && playing)
	    {
	    	try
	        {
	    		player.stop();
	    	}
	        catch (MediaException e)
	        {
	        	e.printStackTrace();
	        }
	        playing = false;
	    }
	}

	public final void release()
	{
		if(player != null)
		{
			player.deallocate();
		    if(!GameConfig.notUseMusicClose)player.close();
		    player = null;
		}
		System.gc();
		try
		{
			Thread.sleep(20L);
		}
	    catch (InterruptedException e)
	    {
	        e.printStackTrace();
	    }
	}

}
