/*
 * Plays level 1 and works the pause menu, read as menuType 1 on GameHarness.canvas.menu. Key 35
 * and key -7 each pause. Continue resumes with the same player object, position and level. Options
 * opens type 2, and its Back returns to type 1. A direct hideNotify call also pauses, and Exit
 * returns to type 0 with no player.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 12: # or the right soft key pauses; Continue resumes, Options comes back, Exit ends the game */
public class PauseTest
{
	private static int menuType() throws Exception
	{
		return ((Integer) GameHarness.get(GameHarness.canvas.menu, "menuType")).intValue();
	}

	@Test
	public void pauseMenuResumesOrExits() throws Exception
	{
		PlayerSprite player = GameHarness.play(1);
		// The 500 ms after the walk lets the player come to rest, so any later change of x could
		// only come from play running during the pause.
		GameHarness.hold(GameHarness.action(Canvas.RIGHT), 400);
		Thread.sleep(500);
		int x = player.getX();
		GameHarness.tap(35);
		assertTrue(GameCanvas.inMenu);
		assertEquals(1, menuType());
		// A further 500 ms in the pause must leave x unchanged.
		Thread.sleep(500);
		assertEquals("play is held", x, player.getX());
		GameHarness.tap(GameHarness.action(Canvas.FIRE));
		assertFalse("Continue resumes", GameCanvas.inMenu);
		// player() returning the same object shows that resuming did not reload the level.
		assertTrue(GameHarness.player() == player && player.getX() == x && GameCanvas.level == 1);

		GameHarness.tap(-7);
		assertTrue("the right soft key pauses too", GameCanvas.inMenu && menuType() == 1);
		// DOWN selects index 1, Options; the first FIRE opens it, and the second FIRE on its first
		// item, Back, returns.
		GameHarness.tap(GameHarness.action(Canvas.DOWN));
		GameHarness.tap(GameHarness.action(Canvas.FIRE));
		assertEquals(2, menuType());
		GameHarness.tap(GameHarness.action(Canvas.FIRE));
		assertEquals("Back returns to the pause menu", 1, menuType());

		GameHarness.tap(GameHarness.action(Canvas.FIRE));
		assertFalse(GameCanvas.inMenu);
		// Called directly, as the MIDP platform does when the canvas leaves the screen.
		GameHarness.canvas.hideNotify();
		assertTrue("hiding the canvas pauses", GameCanvas.inMenu && menuType() == 1);
		GameHarness.tap(GameHarness.action(Canvas.DOWN));
		// Two DOWN taps from Continue select index 2, Exit.
		GameHarness.tap(GameHarness.action(Canvas.DOWN));
		GameHarness.tap(GameHarness.action(Canvas.FIRE));
		assertEquals("Exit returns to the start screen", 0, menuType());
		assertTrue(GameCanvas.inMenu && GameHarness.player() == null);
	}
}
