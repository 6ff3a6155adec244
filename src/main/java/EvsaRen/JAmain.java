/*
 * Entry point of the MIDlet. startApp runs its setup once: it points ResourcePack and GameUtil at
 * this class for resource lookups, records whether the media API is present, loads two resource
 * packs and shows a GameCanvas. destroyApp clears the shared statics and ends the MIDlet.
 */
package EvsaRen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameUtil;
import unnamed.ResourcePack;

public class JAmain extends MIDlet {

	public boolean started = false;
	public static JAmain me;
	public static Display display;
	public static boolean mmapienabled;
	public static final String RES = "/JAgame3/res/";
	public static final String GFX = "/JAgame3/res/gfx/176/";
	public static boolean cacheit = true;
	
	public void startApp() {
		// The flag keeps a later startApp call, such as one after a pause, from repeating the
		// setup.
		if ( started )
			return;
		started = true;
		me = this;
		display = Display.getDisplay( this );
		ResourcePack.setResourceClass( this.getClass() );
		GameUtil.setResourceClass( this.getClass() );
		try
		{
			// Class.forName throws when the class is absent, so the flag reports whether the media
			// API exists.
			Class.forName( "javax.microedition.media.Player" );
			mmapienabled = true;
		}
		catch( Exception e )
		{
			mmapienabled = false;
		}
		Systemgc();

		ResourcePack.loadPack( GFX + "OUT.PAK" );
		GameUtil.loadResource( GFX + "LEV.PAK" );
		GameCanvas c = new GameCanvas(this, GFX, RES );
		display.setCurrent( c );
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		started = false;
		display.setCurrent( null );
		display = null;
		me = null;
		notifyDestroyed();
	}

	public static void Systemgc()
	{
		System.gc();
		try
		{
			Thread.sleep(25);	
		}
		catch( Exception e )
		{}
	}
}
