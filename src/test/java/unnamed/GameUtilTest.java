/*
 * Checks GameUtil's rules inside the headless emulator, which host() brings up to the main menu
 * once before any test. The map and digit tests rely on the game having loaded the level pack and
 * the digit image by then. Collisions are tested against a small hand-built layer, map reads
 * against the packed Map entries, the save record against the emulator's memory store, and digit
 * drawing against an off-screen image.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules GameUtil gives the jobs: tile collisions, the level pack, the save record, the digits */
public class GameUtilTest
{
	@BeforeClass
	public static void host() throws Exception
	{
		GameHarness.mainMenu();
	}

	/**
	 * The layer is rebuilt on every call, so each case starts from the same map; 0 is passed as
	 * the empty cell, so the cells set to 1 are solid.
	 */
	private static int collide(Creature sprite, int x, int y, boolean jumping, boolean falling)
	{
		// 5 x 4 cells of 35 px: a floor in row 3 and a wall cell at column 3, row 2
		TiledLayer layer = new TiledLayer(5, 4, Image.createImage(35, 35), 35, 35);
		layer.fillCells(0, 3, 5, 1, 1);
		layer.setCell(3, 2, 1);
		sprite.setPosition(x, y);
		return GameUtil.checkTileCollisions(layer, sprite, 0, jumping, falling);
	}

	@Test
	public void tileCollisionFlags() throws Exception
	{
		Creature sprite = new Creature(Image.createImage(48, 32), 2);
		// The feet are at 73 + 31 = 104, in row 2, which is empty; the pixel below, 105, is in
		// floor row 3, so only flag 4 is set and y is left alone.
		assertEquals("standing on the floor", 4, collide(sprite, 0, 73, false, false));
		assertEquals(73, sprite.getY());
		assertEquals("in the air", 0, collide(sprite, 0, 20, false, true));
		// The feet at 83 + 31 = 114 lie in row 3, so y becomes 114 / 35 * 35 - 32 = 73.
		assertEquals("fallen into the floor: set on top", 4, collide(sprite, 0, 83, false, true));
		assertEquals(73, sprite.getY());
		// Jumping skips the feet test, and the side test at y 83 + 8 = 91 finds column 0 of row 2
		// empty, so y stays at 83.
		assertEquals("a rising jump passes", 0, collide(sprite, 0, 83, true, false));
		assertEquals(83, sprite.getY());
		// The right edge, 90 + 23 = 113, is in wall column 3, so x becomes 3 * 35 - 24 = 81; flag
		// 4 still comes from the floor.
		assertEquals("wall on the right: put back beside it", 8 | 4, collide(sprite, 90, 73, false, false));
		assertEquals(105 - 24, sprite.getX());
		// x 130 is in wall column 3, so x becomes (3 + 1) * 35 = 140; the right edge at 163 is in
		// empty column 4.
		assertEquals("wall on the left", 2 | 4, collide(sprite, 130, 73, false, false));
		assertEquals(140, sprite.getX());
	}

	@Test
	public void mapLayersComeFromTheLevelPack()
	{
		byte[][] objects = GameUtil.readMapLayer("Map0", 2);
		assertEquals("[column][row]", 12, objects.length);
		assertEquals(6, objects[0].length);
		assertEquals("the start cell", -2, objects[1][5]);
		assertEquals("the next-level cell", 127, objects[11][4]);
		assertEquals("the collision floor", 1, GameUtil.readMapLayer("Map0", 1)[0][5]);
		assertEquals("a ladder tile", 2, GameUtil.readMapLayer("Map0", 0)[4][3]);
		// Changing the returned array must not reach the pack bytes, because readMapLayer copies
		// every column into a new array.
		objects[1][5] = 0;
		assertNotSame(objects, GameUtil.readMapLayer("Map0", 2));
		assertEquals("each call reads afresh", -2, GameUtil.readMapLayer("Map0", 2)[1][5]);
		assertEquals("level 2 is taller", 7, GameUtil.readMapLayer("Map1", 2)[0].length);
		// No entry has this name, so the scan runs off the end of the pack and returns null.
		assertNull("no map for level 18", GameUtil.readMapLayer("Map17", 0));
	}

	@Test
	public void saveRecordIsReplacedNotAdded() throws Exception
	{
		// The memory store starts empty. The first write adds a record and the second replaces it
		// by the first record id, and reopening shows the value outlived the close.
		GameUtil.openStore("GameUtilTest");
		assertNull(GameUtil.readRecord());
		GameUtil.writeRecord("3;80;12;2;");
		GameUtil.writeRecord("4;70;25;3;");
		GameUtil.closeStore();
		GameUtil.openStore("GameUtilTest");
		assertEquals("4;70;25;3;", GameUtil.readRecord());
		assertEquals(1, GameUtil.store.getNumRecords());
		GameUtil.closeStore();
	}

	@Test
	public void rectanglesOverlapOnlyWhenTheyShareArea()
	{
		// The test uses strict less-than, so a single shared pixel at 34 counts as overlap, while
		// edges meeting at 35 do not.
		assertTrue(GameUtil.rectsOverlap(0, 0, 35, 35, 34, 34, 10, 10));
		assertFalse("edges touching", GameUtil.rectsOverlap(0, 0, 35, 35, 35, 0, 10, 10));
		// A 32 px tall rectangle at y 3 ends at 35, exactly where the cell starts.
		assertFalse("standing on top of a cell", GameUtil.rectsOverlap(0, 35, 35, 35, 0, 3, 24, 32));
	}

	@Test
	public void digitsAreDrawnOneFrameEachAndTheClipIsKept()
	{
		Image target = Image.createImage(80, 20);
		Graphics g = target.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 80, 20);
		// The caller's clip is set far from the digits, so the test can see that it is restored.
		g.setClip(50, 0, 8, 10);
		// drawFontText replaces the clip for each digit instead of narrowing it, so digits at x 2
		// are drawn even though the caller's clip starts at x 50.
		GameUtil.drawFontText(g, "10", 2, 2);
		assertEquals(50, g.getClipX());
		assertEquals(8, g.getClipWidth());
		int[] row = new int[80];
		target.getRGB(row, 0, 80, 0, 4, 80, 1);
		assertEquals("the two digits", 0xFFFFFF, row[2] & 0xFFFFFF);
		assertEquals(0xFFFFFF, row[13] & 0xFFFFFF);
		assertEquals("and no more of the strip", 0, row[14] & 0xFFFFFF);
	}
}
