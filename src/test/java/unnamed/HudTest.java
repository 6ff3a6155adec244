package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.game.TiledLayer;

import org.junit.Test;

/** Job 14: digits and health bar, dust on pass tiles, level icons and animated tiles */
public class HudTest
{
	private static final int WHITE = 0xFFFFFF;
	private static final int BAR = 0xFF4040;
	private static final int ICON = 0xFF00FF;

	private static void waitForPixel(final int x, final int y, final int colour) throws Exception
	{
		GameHarness.waitFor("colour " + Integer.toHexString(colour) + " at " + x + "," + y, () -> GameHarness.pixel(x, y) == colour, 3000);
	}

	@Test
	public void hudDustIconsAndAnimatedTiles() throws Exception
	{
		GameHarness.play(1);
		final GameCanvas canvas = GameHarness.canvas;
		// points and coins are drawn as numeri.png digits beside bar.png frames
		waitForPixel(16, 178, WHITE);
		waitForPixel(16, 190, WHITE);
		waitForPixel(6, 175, BAR);
		// one 8 pixel segment per 10 health, each a pixel over the last: the tenth starts at x 67
		waitForPixel(72, 203, BAR);
		GameHarness.waitFor("dust over the pass tiles", () -> canvas.dustParticles != null && canvas.dustParticles.size() > 0, 3000);
		assertTrue("level 1 shows no icon", GameHarness.pixel(170, 5) != ICON);

		// the tile 56 in column 2, row 1 toggles with the tile after it
		TiledLayer ground = (TiledLayer) GameHarness.get(canvas, "groundLayer");
		boolean[] seen = new boolean[2];
		for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(10))
		{
			int cell = ground.getCell(2, 1);
			seen[0] |= cell == GameCanvas.remappedC;
			seen[1] |= cell == GameCanvas.remappedC + 1;
		}
		assertTrue(seen[0] && seen[1]);

		GameHarness.goToLevel(4);
		waitForPixel(170, 5, ICON);

		// level 9 starts on a hazard tile: a shock takes the bar down to nine segments
		final PlayerSprite player = GameHarness.play(9);
		GameHarness.waitFor("a shock", () -> player.health < 100, 3000);
		waitForPixel(62, 203, BAR);
		GameHarness.waitFor("nine segments", () -> GameHarness.pixel(72, 203) != BAR, 3000);
	}
}
