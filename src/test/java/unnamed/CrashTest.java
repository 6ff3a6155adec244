package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 16: an error while loading a level shows the crash box, and closing it ends the MIDlet */
public class CrashTest
{
	@Test
	public void levelWithoutAMapShowsTheCrashBox() throws Exception
	{
		GameHarness.play(1);
		final GameCanvas canvas = GameHarness.canvas;
		final Thread loop = (Thread) GameHarness.get(canvas, "gameThread");
		// the level pack now reads as empty, so level 2 has no map
		GameUtil.levLen = 0;
		GameHarness.tap(57);
		GameHarness.waitFor("the crash box", () -> GameCanvas.crashed && canvas.dialog != null, 5000);
		assertTrue(GameCanvas.debugInfo, GameCanvas.debugInfo.startsWith("GAE:"));
		Thread.sleep(500);
		GameHarness.tap(GameHarness.action(Canvas.FIRE));
		GameHarness.waitFor("the game loop to end", () -> !loop.isAlive(), 5000);
		assertFalse(((Boolean) GameHarness.get(GameCanvas.class, "running")).booleanValue());
	}
}
