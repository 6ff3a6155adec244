/*
 * Starts games and checks level loading and player movement by sampling positions in real time.
 * The first test waits for level 1's intro dialog at loadProgress 100, pages it with FIRE, closes
 * it and sees RIGHT move the player. The second test checks the floor height, the camera clamp and
 * follow, jumps on UP and on keys 51 and 49, a crouch, walking acceleration, and a ladder climb
 * onto a ledge. watch presses a key, releases it after the given time and records the extremes
 * reached.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 4 and 5: a new game starts on level 1 after its intro box, and the player moves */
public class PlayTest
{
	@Test
	public void newGameLoadsLevelOneAndItsIntro() throws Exception
	{
		final GameCanvas canvas = GameHarness.toMainMenu();
		GameHarness.tap(GameHarness.action(Canvas.FIRE));
		// Both a dialog and loadProgress 100 are required, so the level has finished loading
		// before the intro is used; 10 s allows for that.
		GameHarness.waitFor("the intro box", () -> canvas.dialog != null && canvas.loadProgress == 100, 10000);
		assertEquals(1, GameCanvas.level);
		assertNotNull(GameCanvas.mapCells);
		assertEquals(12, GameCanvas.mapCells.length);
		PagedTextBox intro = canvas.dialog;
		Thread.sleep(500);
		GameHarness.tap(GameHarness.action(Canvas.FIRE));
		// FIRE on the first page turns the page instead of closing the box: the same dialog object
		// stays, now on page 1.
		assertTrue("FIRE turns the intro's page", canvas.dialog == intro && ((Integer) GameHarness.get(intro, "pageIndex")).intValue() == 1);
		GameHarness.closeDialog();
		PlayerSprite player = GameHarness.player();
		int x = player.getX();
		GameHarness.hold(GameHarness.action(Canvas.RIGHT), 300);
		assertTrue("play has begun", player.getX() > x);
	}

	@Test
	public void playerWalksJumpsCrouchesAndClimbs() throws Exception
	{
		GameHarness.toMainMenu();
		PlayerSprite player = GameHarness.play(1);
		GameCanvas canvas = GameHarness.canvas;
		int floor = player.getY();
		// The bottom edge, top y plus height, must be 175.
		assertEquals("the player stands on the collision layer", 175, floor + player.getHeight());
		assertEquals("the camera stops at the map's left edge", 0, GameHarness.get(canvas, "cameraX"));

		// y grows downward, so the lowest y seen is the jump's peak, which must be more than 20 px
		// above the standing top.
		int[] low = watch(GameHarness.action(Canvas.UP), player, 300);
		assertTrue("UP jumps", low[1] < floor - 20);
		assertEquals("and the player lands again", floor, player.getY());

		int x = player.getX();
		// Key codes 51 and 49 are the characters '3' and '1'.
		low = watch(51, player, 300);
		assertTrue("3 jumps right", low[1] < floor - 20 && player.getX() > x);
		x = player.getX();
		low = watch(49, player, 300);
		assertTrue("1 jumps left", low[1] < floor - 20 && player.getX() < x);

		GameHarness.press(GameHarness.action(Canvas.DOWN));
		GameHarness.waitFor("a crouch", () -> player.isCrouching(), 2000);
		GameHarness.release(GameHarness.action(Canvas.DOWN));

		// Two equal 300 ms windows while RIGHT is held: the second must cover more distance than
		// the first, as the message shows.
		x = player.getX();
		GameHarness.press(GameHarness.action(Canvas.RIGHT));
		Thread.sleep(300);
		int early = player.getX() - x;
		Thread.sleep(300);
		int late = player.getX() - x - early;
		// The remaining 600 ms of walking and 500 ms after release let the camera settle at player
		// x minus 75.
		Thread.sleep(600);
		GameHarness.release(GameHarness.action(Canvas.RIGHT));
		assertTrue("walking speeds up: " + early + " then " + late, late > early);
		Thread.sleep(500);
		assertEquals("the camera follows", player.getX() - 75, ((Integer) GameHarness.get(canvas, "cameraX")).intValue());

		// The ladder stands in column 4, rows 2 to 4, beside a ledge in row 2
		GameHarness.walkTo(157, 10);
		low = watch(GameHarness.action(Canvas.UP), player, 2800);
		// The feet at y 75 or above count as higher than any jump, and state 11 must have been
		// seen on the way.
		assertTrue("the player climbs above a jump's height", low[1] + player.getHeight() <= 75);
		assertEquals("climbing", 1, low[2]);
		GameHarness.hold(GameHarness.action(Canvas.RIGHT), 1200);
		Thread.sleep(300);
		// A reference x past 175 (5 * 35) is beyond the ladder's column, on the ledge.
		assertTrue(player.getRefPixelX() > 175);
		assertEquals("the ledge holds the player", 70, player.getY() + player.getHeight());
	}

	/** Holds a key, then watches for 1.2 s; returns { lowest x, lowest y, 1 when state 11 was seen } */
	private static int[] watch(int key, PlayerSprite player, long millis) throws Exception
	{
		// Starts from the current position, so the minimums stay valid even if the player never
		// moves.
		int[] seen = { player.getX(), player.getY(), 0 };
		GameHarness.press(key);
		// The loop runs for millis + 1200 ms. After millis, the key is released and sampling goes
		// on, so the fall and landing are watched too.
		for (long start = System.currentTimeMillis(); System.currentTimeMillis() < start + millis + 1200; Thread.sleep(10))
		{
			if (System.currentTimeMillis() > start + millis)
				GameHarness.release(key);
			seen[0] = Math.min(seen[0], player.getX());
			seen[1] = Math.min(seen[1], player.getY());
			if (player.state == 11)
				seen[2] = 1;
		}
		return seen;
	}
}
