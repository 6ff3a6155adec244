/*
 * Plays sound samples and music on a background thread that polls every 30 ms. The play methods
 * only store the wanted sample index in currentSound and set soundPending, so a newer request made
 * before the next poll replaces an older one. run starts or stops the music to follow
 * musicRequested, then plays the pending sample on one of three Player slots; slot 0 also holds
 * the music. Without AMR support, playTone plays a tone sequence at once on the caller's thread.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable 
{
	/**
	 * Slot i plays sampleFiles[playerSounds[i]], and -1 marks a slot with no sample recorded.
	 */
	private Player[] players = new Player[3];
	private Player tonePlayer;
	private int[] playerSounds = new int[3];
	public int currentSound = -1;
	public Thread thread;
	public boolean toneBlocked = false;
	public String midiFile = "ninolindoX0.mid";
	/**
	 * Indexed by the numbers that the play methods pass; sampleTypes gives the audio subtype of
	 * each entry.
	 */
	public String[] sampleFiles = { "bonus.amr", "bonk.amr", "boing.amr", "door.amr", "electr.amr", "hop.amr", "ouch.amr" };
	public String[] sampleTypes = { "amr", "amr", "amr", "amr", "amr", "amr", "amr" };
	private static byte[] toneSequence = { 
		-2, 1, 
		-3, 50, 
		-8, 100,
		67, 8, 60, 8, };	
		
	/**
	 * Every play method does nothing until enableSound sets this flag.
	 */
	public static boolean ready = false;
	public static boolean musicEnabled = true;
	public static boolean sfxEnabled = true;	
	private static String basePath;
	private static boolean stopped;
	public static boolean amrSupported = false;
	public boolean soundPending = false;
	public boolean musicRequested = false;
	public boolean musicStarted = false;
	
	public SoundPlayer( String path )
	{		
		// Passing null asks for the content types of every protocol, and an exact audio/amr match
		// turns on AMR samples.
		String[] possible = Manager.getSupportedContentTypes( null );
		for (int i = 0; i < possible.length; i++) 
		{
			if ( possible[i].compareTo( "audio/amr" ) == 0 )
				amrSupported = true;
		}			
		for ( int i = 0; i < playerSounds.length; i++ )
		{
			playerSounds[i] = -1;
		}
		basePath = path;		
		stopped = false;
		if ( thread == null )
		{
			// Each instance starts its own polling thread, and that thread never leaves its loop.
			thread = new Thread( this );
			thread.start();
			musicRequested = false;
			musicStarted = false;
		}
	}

	private void requestSound( int which )
	{
		currentSound = which;
		soundPending = true;
	}
	private void releasePlayer( int which )
	{
		try
		{
			if ( players[which] != null )
			{
				players[which].stop();
				players[which].deallocate();
				players[which].close();
			}
		}
		catch( Exception e )
		{
			players[which].close();
		}
		players[which] = null;
	}	

	private void startMusic()
	{
		if ( !musicEnabled || stopped )
			return;
		if ( playerSounds[0] != -1 )
		{
			// A sample holds slot 0: it gives way to the music, and the slot records no sample.
			releasePlayer( 0 );
			playerSounds[0] = -1;
		}
		if ( players[0] == null )
		{
			try
			{
				InputStream is = getClass().getResourceAsStream( basePath + midiFile );
				players[0] = Manager.createPlayer( is, "audio/midi" );
				players[0].realize();
				// A loop count of 1 plays the music once, and a later start on the existing player
				// resumes it.
				players[0].setLoopCount( 1 );
				players[0].start();
			}
			catch( Exception e ) {}			
		}
		else
		{
			try
			{
				players[0].start();
			}
			catch( Exception e ){}
		}		
	}

	private void stopMusic()
	{
		try
		{
			if ( players[0] != null )
			{
				players[0].stop();
				players[0].deallocate();
				players[0].close();
			}
		}
		catch( Exception e ){}
		players[0] = null;		
	}
		
	public static boolean enableSound()
	{
		sfxEnabled = true; 		
		ready = true;
		return true;
	}

	public final void playBonk()
	{
		if ( !ready )
			return;
		if ( sfxEnabled && !stopped )
		{
			requestSound( 1 );
		}
	}
	
	public final void playBoing()
	{
		if ( !ready )
			return;
		if ( sfxEnabled && !stopped )
		{
			requestSound( 2 );
		}
	}

	public final void playDoor()
	{
		if ( !ready )
			return;
		if ( sfxEnabled && !stopped )
		{
			requestSound( 3 );
		}
	}
	
	public final void playElectric()
	{
		if ( !ready )
			return;
		if ( sfxEnabled && !stopped )
		{
			requestSound( 4 );
		}
	}
	
	public final void playHop()
	{
		if ( !ready )
			return;
		if ( sfxEnabled && !stopped )
		{
			requestSound( 5 );
		}
	}
	
	public final void playOuch()
	{
		if ( !ready )
			return;
		if ( sfxEnabled && !stopped )
		{
			requestSound( 6 );
		}
	}
	
	public final void playTone()
	{
		if ( !ready )
			return;
		if ( sfxEnabled && !stopped )
		{
			if ( amrSupported )
			{
				// With AMR support, the tone is played by the sound thread as sample 0.
				requestSound( 0 );
			}
			else if ( !toneBlocked )
			{
				try
				{
					// The tone plays on a tone device player of its own, so the slots that the
					// sound thread uses are left alone. Any failure here is swallowed and no tone
					// plays.
					if ( tonePlayer == null )
					{
						tonePlayer = Manager.createPlayer( Manager.TONE_DEVICE_LOCATOR );
						tonePlayer.realize();
					}
					int state = tonePlayer.getState(); 
					if ( state == Player.STARTED || state == Player.PREFETCHED )
					{
						tonePlayer.stop();
						tonePlayer.deallocate();
					}
					ToneControl c = (ToneControl)tonePlayer.getControl( "ToneControl" );
					c.setSequence( toneSequence );
					VolumeControl vc = (VolumeControl)tonePlayer.getControl( "VolumeControl" );
					vc.setLevel( 100 );
					tonePlayer.prefetch();
					tonePlayer.start();
				}
				catch( Exception e )
				{
				}
			}			
		}
	}
	
	public static void setEnabled( boolean music, boolean sound )
	{
		musicEnabled = music;
		sfxEnabled = sound;
	}

	private void createPlayer( int which, int sound )
	{
		try
		{
			// playerSounds records the sound even if creation failed.
			InputStream is = getClass().getResourceAsStream( basePath + sampleFiles[ sound ] );
			players[which] = Manager.createPlayer( is, "audio/" + sampleTypes[ sound ] );
			players[which].setLoopCount( 1 );			
		}
		catch( Exception e )
		{
		}
		playerSounds[which] = sound;
		try
		{
			players[which].realize();
		}
		catch( Exception e )
		{
		}		
	}
	public final void run() 
	{
		while( true )
		{
			// musicStarted makes the music start or stop once per change of musicRequested rather
			// than on every poll.
			if ( musicRequested )
			{
				if ( !musicStarted )
				{
					startMusic();
					musicStarted = true;
				}
			}
			else if ( musicStarted )
			{
				stopMusic();
				musicStarted = false;
			}
			if ( soundPending )
			{
				soundPending = false;
				// Read once, as the game thread may ask for another sound while this pass runs.
				int sound = currentSound;
				int which = -1;
				// A slot that already holds this sample is reused: it is stopped and rewound so
				// the sound plays from the start.
				for ( int i = 0; i < playerSounds.length; i++ )
					if ( playerSounds[i] == sound )
					{
						which = i;
						break;
					}
				boolean forceProcess = false;
				if ( which == -1 )
				{				
					// Otherwise the first slot that is empty or not playing is freed and given a
					// new player, and the last slot is taken when all three are playing. For
					// example, if slots 0 and 1 are playing and slot 2 is empty, the new sample
					// goes to slot 2.
					for ( int i = 0; i < players.length; i++ )
					{
						if ( ( players[i] != null && players[i].getState() != Player.STARTED ) || players[i] == null )
						{
							which = i;
							break;
						}
					}
					if ( which == -1 )
						which = players.length - 1;
					releasePlayer( which );
					forceProcess = true;
				}
				if ( players[which] != null && !forceProcess )
				{
					try
					{
						players[ which ].stop();
						players[ which ].setMediaTime( 0 );
					}
					catch( Exception e ) {}			
				}
				else
				{
					createPlayer( which, sound );
				}
				try
				{
					players[which].start();
				}
				catch( Exception e )
				{
					if ( players[which] != null )
					{
						players[which].deallocate();
						players[which].close();
						players[which] = null;
					}
					// A failed start skips only this request; the thread serves the next ones.
					continue;
				}
				// The sample is recorded again after a successful start so that a later request
				// for it finds this slot.
				playerSounds[which] = sound;
			}
			try { Thread.sleep( 30 ); } catch ( Exception e ) {}
		}
	}	
}
