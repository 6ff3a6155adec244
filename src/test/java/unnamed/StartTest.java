/*
 * Starts the MIDlet through GameHarness.start and checks startup: both resource packs have
 * non-zero length, and the splash logo appears with a recorded start time. mainMenu returns only
 * after more than 2.5 s, with six menu items, two images and menu music requested.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the MIDlet loads its packs, shows the splash for 3.5 s, then the main menu with music */
public class StartTest
{
	@Test
	public void splashThenMainMenu() throws Exception
	{
		final GameCanvas canvas = GameHarness.start();
		assertTrue("OUT.PAK is loaded", ResourcePack.pakLen > 0);
		assertTrue("LEV.PAK is loaded", GameUtil.levLen > 0);
		GameHarness.waitFor("the splash", () -> canvas.menu != null && canvas.menu.logoImage != null, 5000);
		long splash = System.currentTimeMillis();
		assertTrue(canvas.menu.splashStartTime != -1);
		GameHarness.mainMenu();
		// Timing starts only once polling has seen the logo, so the check allows 2.5 s rather than
		// the full 3.5 s.
		assertTrue("the splash stays about 3.5 s", System.currentTimeMillis() - splash > 2500);
		String[] items = (String[]) GameHarness.get(canvas.menu, "menuItems");
		assertEquals(6, items.length);
		assertNotNull(GameHarness.get(canvas.menu, "leftImage"));
		assertNotNull(GameHarness.get(canvas.menu, "iconImage"));
		SoundPlayer music = (SoundPlayer) GameHarness.get(canvas.menu, "soundPlayer");
		assertTrue("menu music is requested", music.musicRequested);
	}
}
