/*
 * Exercises Projectiles without the game loop. The canvas is brought up once, then each test puts
 * a small map into the static mapCells, spawns shells into its own LayerManager and advances them
 * with frame. frame bumps the static playFrame before updateAndPaint(null), so an extra
 * updateAndPaint in the same frame shows that a shell moves once per frame. The @After method
 * clears mapCells so that later tests do not see these maps.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Thrown shells: they fly clear of the thrower, hit once, and leave at the map's edge */
public class ProjectilesTest
{
	@BeforeClass
	public static void host() throws Exception
	{
		GameHarness.mainMenu();
	}

	@After
	public void noMap()
	{
		GameCanvas.mapCells = null;
	}

	/** One frame of play */
	private static void frame(Projectiles shells)
	{
		GameCanvas.playFrame++;
		shells.updateAndPaint(null);
	}

	@Test
	public void shellSparesItsThrowerThenHitsOnce()
	{
		GameCanvas.mapCells = new byte[10][6];
		LayerManager layers = new LayerManager();
		Projectiles shells = new Projectiles("/EvsaRen/res/gfx/176/a.png", 2);
		Sprite thrower = new Sprite(Image.createImage(24, 32));
		Sprite target = new Sprite(Image.createImage(24, 32));
		target.setPosition(30, 0);
		// The shell starts at x 12; the positions checked below show 6 px of travel per frame.
		assertTrue(shells.spawn(12, 0, 6, 0, layers));
		assertEquals(1, layers.getSize());
		// The shell starts inside the thrower's 24 by 32 box, yet no hit is reported.
		assertFalse("not the thrower it starts over", shells.checkHit(thrower));
		frame(shells);
		shells.updateAndPaint(null);
		// 12 + 6 = 18 after the first frame, and the repeated call in the same playFrame keeps it
		// at 18.
		assertEquals("a second sprite's update in the same frame moves it no further", 18, ((Sprite) layers.getLayerAt(0)).getX());
		frame(shells);
		// The next frame gives 24, and from there the shell hits the target placed at x 30.
		assertEquals(24, ((Sprite) layers.getLayerAt(0)).getX());
		assertTrue(shells.checkHit(target));
		// A hit removes the shell from the layers, so checking the same target again finds
		// nothing.
		assertEquals("a hit spends it", 0, layers.getSize());
		assertFalse(shells.checkHit(target));
	}

	@Test
	public void shellLeavesAtTheMapEdgeOrWhenItsTimeIsUp()
	{
		GameCanvas.mapCells = new byte[1][6];
		LayerManager layers = new LayerManager();
		Projectiles shells = new Projectiles("/EvsaRen/res/gfx/176/a.png", 2);
		// frameIndex set before spawning is the animation frame the new sprite takes, as the next
		// assert reads.
		shells.frameIndex = 1;
		shells.spawn(30, 0, 6, 0, layers);
		assertEquals(1, ((Sprite) layers.getLayerAt(0)).getFrame());
		// After two frames, neither the shell moving right from x 30 nor the one spawned at x 0
		// remains in the layers.
		shells.spawn(0, 0, -1, 2, layers);
		frame(shells);
		frame(shells);
		assertEquals("both are gone", 0, layers.getSize());
	}
}
