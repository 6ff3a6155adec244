package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: at health 0 the GAME OVER box closes itself after 4 s and the start screen returns */
public class GameOverTest
{
	@Test
	public void gameOverReturnsToTheStartScreen() throws Exception
	{
		// Level 9 starts the player on a hazard tile
		final PlayerSprite player = GameHarness.play(9);
		final GameCanvas canvas = GameHarness.canvas;
		GameHarness.waitFor("health 0", () -> player.health == 0, 40000);
		assertEquals("^:GAME OVER", GameCanvas.message);
		assertEquals("the death animation", 5, player.state);
		GameHarness.waitFor("the player to be dead", () -> player.dead, 2000);
		GameHarness.waitFor("the box", () -> canvas.dialog != null, 2000);
		long shown = System.currentTimeMillis();
		GameHarness.waitFor("the start screen", () -> GameCanvas.inMenu, 8000);
		assertTrue("the box stayed about 4 s", System.currentTimeMillis() - shown >= 3500);
		assertNull(GameHarness.player());
		GameHarness.mainMenu();
	}
}
