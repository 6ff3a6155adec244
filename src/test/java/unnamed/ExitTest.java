/*
 * Drives the real game from its main menu: three DOWN taps move to the fourth item, and FIRE picks
 * it. The test then waits for the captured game thread to die, and reads the static running flag
 * and the canvas's gameThread field by reflection.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 13: Exit on the main menu ends the game loop, which destroys the MIDlet */
public class ExitTest
{
	@Test
	public void exitEndsTheGameLoop() throws Exception
	{
		final GameCanvas canvas = GameHarness.mainMenu();
		for (int i = 0; i < 3; i++)
			GameHarness.tap(GameHarness.action(Canvas.DOWN));
		// The thread is taken before FIRE, since the field is expected to be null afterwards and
		// could then no longer be waited on.
		final Thread loop = (Thread) GameHarness.get(canvas, "gameThread");
		assertNotNull(loop);
		GameHarness.tap(GameHarness.action(Canvas.FIRE));
		GameHarness.waitFor("the game loop to end", () -> !loop.isAlive(), 5000);
		assertFalse(((Boolean) GameHarness.get(GameCanvas.class, "running")).booleanValue());
		assertNull("run released the world", GameHarness.get(canvas, "gameThread"));
	}
}
