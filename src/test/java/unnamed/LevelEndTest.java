/*
 * Plays levels 15 and 17 and kills three kind 10 enemies with fight, then checks the box's message
 * and confirms it with FIRE. After level 15 the next level must load. After level 17 the end
 * screen must show, and FIRE must bring back the main menu on the same canvas.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 10: the kills that end a level show the congratulation box; level 17 ends on the end screen */
public class LevelEndTest
{
	/**
	 * The exact text, markup included, that GameCanvas.message must hold when the box shows.
	 */
	private static final String CONGRATULATION = "^:\u0423\u0440\u043E\u0432\u0435\u043D\u044C \u041F\u0440\u043E\u0439\u0434\u0435\u043D!||^:^b:\u041F\u041E\u0417\u0414\u0420\u0410\u0412\u041B\u042F\u0415\u041C";

	private static void killThree() throws Exception
	{
		GameHarness.fight(10, 3, 120000);
		GameHarness.waitFor("the congratulation box", () -> GameHarness.canvas.dialog != null, 5000);
		assertEquals(CONGRATULATION, GameCanvas.message);
		Thread.sleep(500);
	}

	@Test
	public void threeKillsOnLevelFifteenGoToTheNextLevel() throws Exception
	{
		GameHarness.play(15);
		killThree();
		GameHarness.tap(GameHarness.action(Canvas.FIRE));
		GameHarness.waitFor("level 16", () -> GameHarness.loaded(16), 10000);
	}

	@Test
	public void finishingLevelSeventeenShowsTheEndScreen() throws Exception
	{
		final GameCanvas canvas = GameHarness.canvas;
		GameHarness.play(17);
		// Key 9 asks for the next level. On the last level the request must be taken without a
		// crash or a level change, which the two asserts check.
		GameHarness.requestLevel(57);
		assertFalse("key 9 on level 17 crashed: " + GameCanvas.debugInfo, GameCanvas.crashed);
		assertEquals("level 17 has no next level", 17, GameCanvas.level);
		killThree();
		GameHarness.tap(GameHarness.action(Canvas.FIRE));
		// Both flags are needed: the end screen counts as shown only once its image has been set.
		GameHarness.waitFor("the end screen", () -> canvas.endScreen && canvas.endImage != null, 5000);
		Thread.sleep(500);
		assertEquals(17, GameCanvas.level);
		// released as soon as the start screen shows, or the menu would take FIRE too
		GameHarness.pressUntil(GameHarness.action(Canvas.FIRE), () -> GameCanvas.inMenu);
		assertFalse(canvas.endScreen);
		// The main menu must come back on the same GameCanvas instance.
		assertTrue(GameHarness.mainMenu() == canvas);
	}
}
