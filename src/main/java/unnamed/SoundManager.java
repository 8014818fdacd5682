package unnamed;

import com.iplay.wcp2010.WCP2010;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
* class SoundManager
* class for playback of audio individual instances
* handling on individual players in pool
* tracks loaded sounds
* 
*/
public class SoundManager 
{
	/*====================
		Static Variables
	  ====================*/
	
	private static VolumeControl volumeControl = null;
	
	/** array of player instances */
	private static Player[] players = null;
	/** track index of currently active player instance */
	private static int currentPlayer = -1;
	private static long lastPlayTime = 0;
	
	/** bit mask of the loaded sounds */
	public static int loadedMask = 0;
	public static int loadedCount = 0;
	public static int queuedCount = 0;
	
	/*====================
		Initialize
	  ====================*/
	
	/**
	 * create sound player array
	 * 
	 * @param size - number of slots sound player array should consist of
	 */
	public static final void initPlayers( int size )
	{
		// Only the first call allocates, and later sizes are ignored. size must cover every sound
		// ID that will be loaded or played.
		if (players == null)
		{
			players = new Player[size];
			SoundBank.markAllSounds();
		}
	}
	
	/*====================
		Load / Unload
	  ====================*/
	
	/**
	 * attempt to load a sound into the player pool.  reject if already loaded.
	 * 
	 * @param snd - sound ID to attempt to load
	 * @return true if loaded.  false if already loaded, not found or the player could not be created
	 */
	public static final boolean loadSound( int snd )
	{		
		//don't load if sounds pool not yet initialized
		if (players == null)
			return false;
		
		//retrieve flag bit for sound
		int mask = (1 << snd);
		//don't reload if already loaded
		if ((loadedMask & mask) != 0)
			return false;	
		
		// The load bit is 1 << snd, and Java uses only the low 5 bits of a shift count, so IDs
		// above 31 share bits with lower ones.
		players[snd] = null;
		
		InputStream in = null;
		
		//result of the player setup
		boolean success = true;
		
		// loop through number of possible extensions/platforms
		String type = null;
		int i=0;
		// Extensions are tried in order and the first resource found wins. i keeps its value after
		// the break so the name built below matches. type stays null for an extension other than
		// wav, mid or amr.
		for ( i=0; i < GameResources.soundFiles.length; i++ )
		{
			//attempt to obtain a resource input stream
			in = WCP2010.instance.getClass().getResourceAsStream("/" + SoundBank.SOUND_NAMES[snd] + GameResources.soundFiles[i]);
			
			if (in != null)
			{
				//get content type from the extension and break loop
				
				if (GameResources.soundFiles[i].endsWith("wav"))  type = "audio/x-wav";
				else if (GameResources.soundFiles[i].endsWith("mid"))  type = "audio/midi" ;
				else if (GameResources.soundFiles[i].endsWith("amr"))  type = "audio/amr" ;		
				
				break;
			}	
		}
		
		//did not find a compatible resource
		if (in == null)
			return false;
		
		String tempStr = null;
		tempStr = new String ( "/"+SoundBank.SOUND_NAMES[snd]+GameResources.soundFiles[i] );
		
		try
		{
			// attempt to open byte stream to sound file
			players[snd] = Manager.createPlayer(in, type);
			// realize and prefetch now so a later start has less to acquire.
			players[snd].realize();
			players[snd].prefetch();
			
			//volume level for the sound
			int level = 30;
			if (snd > 0)
				level = 30;
			
			//set volume through the player's volume control if available
			volumeControl = (VolumeControl) ((Controllable) players[snd]).getControl("VolumeControl");
			if (volumeControl != null)
				volumeControl.setLevel(level);
		} 
		//if error, remove loaded sound and report failure
		catch (Throwable e)
		{
			players[snd] = null;
			success = false;
		}
		finally
		{
			//close active stream
			try 
			{
				in.close();
				in = null;
			} 
			catch (Throwable e) 
			{
				e.printStackTrace();
			}
		}
		
		//set flags on the sound, also when the player could not be created
		loadedMask |= mask;
		//increment active sound count
		loadedCount++;
				
		//trigger GC in memory heap for utility sake
		System.gc();
		
		// The bit is set even when the player failed, so later calls for this ID return false
		// without retrying.
		return success;
	}
	
	/**
	 * unload a sound from player buffer
	 * 
	 * @param id - index of sound to unload
	 */
	public static final void unloadSound(int id) 
	{
		// Negative IDs are ignored.
		if (players == null || id < 0)
			return;
		
		if (players[id] != null)
			closePlayer(id);
	}
	
	
	/*====================
		Playback
	  ====================*/
	
	/**
	 * start playback of a loaded sound unless a sound of the same or higher group is playing
	 * 
	 * @param id - sound to play
	 * @return index of the sound now playing, or -1 if nothing could be played
	 */
	public static final int playSound( int id  )
	{
		//check if sound option is disabled
		if (!GameSettings.soundOn)
		{
			TableGraphics.logEvent("apparently optSound is false");
			return -1;
		}
		
		//check if player array has been initialized
		if (players == null)
		{
			TableGraphics.logEvent("apparently player list is null");
			return -1;
		}
		
		//check if requested player was not successfully initialized
		if (players[id] == null)
		{
			return -1;
		}
				
		//get player state and check if in active state
		if(players[id].getState() == Player.CLOSED)
		{
			TableGraphics.logEvent("Player is in closed state");
			return -1;
		}	
		
		//return if currently playing player sound is in same or higher group as incoming player
		if ( isPlaying(currentPlayer) )
		{
			// A new sound interrupts only one in a strictly lower group; otherwise the playing ID
			// is returned. If stopping fails, the current sound keeps playing.
			if ( SoundBank.SOUND_GROUPS[id] <= SoundBank.SOUND_GROUPS[currentPlayer])
				return currentPlayer;
			else if ( !stopSound(currentPlayer) )
				return currentPlayer;
		}
		
		//attempt to play player
		try
		{
			// currentPlayer is set before start, so it names this ID even if start throws.
			currentPlayer = id;
			try
			{
				// Rewinds so a replayed sound starts from the beginning; a failure here is ignored
				// so start is still tried.
				players[id].setMediaTime(0);
			}
			catch (Throwable e)
			{
			}
			players[id].start();
			
			return id;
		}
		catch (Throwable e) 
		{
			return -1;
		}	
	}
	
	/**
	 * get active playback of player
	 * 
	 * @param id - player to check
	 * @return true if active, false if not
	 */
	public static final boolean isPlaying( int id )
	{
		if (players == null || id < 0)
			return false;
		
		if (players[id] == null)
			return false;
		
		// Only STARTED counts; a prefetched or stopped player is not playing.
		return players[id].getState() == Player.STARTED;
	}

	/**
	 * stop an active player
	 * 
	 * @param id - sound to stop
	 * @return false if stopping failed, true otherwise
	 */
	public static final boolean stopSound(int id)
	{
		if (players == null)
			return false;
		
		if (players[id] != null)
		{
			try
			{
				players[id].stop();
			} 
			catch (Throwable e) 
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * release all resources related to a playback controller in player pool
	 * 
	 * @param id - player to deallocate
	 */
	public static final void closePlayer(int id)
	{
		if (players == null)
			return;
		
		if (players[id] != null)
		{
			try
			{
				// deallocate runs before close. players[id] is only non-null after loadSound set
				// its bit, so the XOR in finally clears that bit. finally also runs on the error
				// path, so the counters always update.
				players[id].deallocate();
				players[id].close();
				players[id] = null;
			} 
			catch (Throwable e)
			{
				return;
			}
			finally
			{
				//update tracking info regardless of results
				loadedMask ^= 1 << id;
				loadedCount--;
			}
		}
	}

}
