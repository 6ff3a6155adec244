/*
 * Starts chosen levels with GameHarness.play and checks in-game objects through public fields of
 * the player and of creatures found by kind with GameHarness.nearest. On level 3, floor items
 * change points and coins. On level 4, a shell is picked up with DOWN and kicked with key 48 into
 * an enemy. Level 5's platforms are sampled for reversals, and a snail's touch sets the static
 * PlayerSprite.slowed while a decoration keeps its x. On level 6, a teleport carries the player
 * past the cells in between.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 7: items, shells, platforms, snails, teleports and decorations */
public class ObjectsTest
{
	@Test
	public void itemsAddPointsAndCoins() throws Exception
	{
		// Level 3 has items 17 to 22, 24 and 26 along the floor from column 2
		PlayerSprite player = GameHarness.play(3);
		int points = player.points;
		int coins = player.coins;
		// 9 * 35 + 8 = 323 px lies inside column 9 at 35 px per column, past the items placed from
		// column 2.
		GameHarness.walkTo(9 * 35 + 8, 4);
		// 250 + 500 + 150 + 350 = 1250 points in total.
		assertEquals("17, 20, 21 and 22 give 250, 500, 150 and 350 points", points + 1250, player.points);
		// The coin gain varies, so only the 6 to 12 range is checked; the full health shows that
		// none of these items hurt.
		assertTrue("24 and 26 give 6 to 12 coins", player.coins - coins >= 6 && player.coins - coins <= 12);
		assertEquals(100, player.health);
	}

	@Test
	public void shellIsPickedUpAndThrownAtAnEnemy() throws Exception
	{
		// Level 4 drops the player onto a shell (27), with a kind 6 enemy three cells to the right
		final PlayerSprite player = GameHarness.play(4);
		final Creature enemy = GameHarness.nearest(6);
		// Landing means state 0 with the top at y 143; DOWN is only sent after that.
		GameHarness.waitFor("the landing", () -> player.state == 0 && player.getY() == 143, 3000);
		GameHarness.tap(GameHarness.action(Canvas.DOWN));
		GameHarness.waitFor("the pick-up", () -> player.collected, 2000);
		// After the pick-up, RIGHT is tapped and the test waits for state 0, so the kick starts
		// from standing.
		GameHarness.tap(GameHarness.action(Canvas.RIGHT));
		GameHarness.waitFor("standing", () -> player.state == 0, 2000);
		int health = enemy.health;
		// Key 48 kicks: collected clears at once, and the enemy's health drops only when the shell
		// reaches it.
		GameHarness.tap(48);
		assertFalse("the kick throws the shell", player.collected);
		GameHarness.waitFor("the hit", () -> enemy.health < health, 3000);
		assertEquals(100, player.health);
	}

	@Test
	public void platformsTurnAtMarkersAndSnailsSlow() throws Exception
	{
		final PlayerSprite player = GameHarness.play(5);
		Creature vertical = find(30);
		Creature sideways = find(31);
		// Slots 0 and 1 record platform 30 moving up (velY < 0) or not, and slots 2 and 3 record
		// platform 31 moving left (velX < 0) or not. A speed of exactly 0 counts in slot 1 or 3.
		// Samples are taken every 10 ms for 4 s.
		boolean[] seen = new boolean[4];
		for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; Thread.sleep(10))
		{
			seen[vertical.velY < 0 ? 0 : 1] = true;
			seen[sideways.velX < 0 ? 2 : 3] = true;
		}
		assertTrue("platform 30 went up and down", seen[0] && seen[1]);
		assertTrue("platform 31 went left and right", seen[2] && seen[3]);

		GameHarness.walkTo(7 * 35, 6);
		// The decoration is looked up once it has spawned near column 7, and its x is compared
		// again after the snail's touch.
		Creature decoration = find(39);
		int x = decoration.getX();
		final Creature snail = find(38);
		// slowed is static, so it is checked false first, in case an earlier test left it set.
		assertFalse(PlayerSprite.slowed);
		GameHarness.walkTo(snail.getRefPixelX(), 6);
		GameHarness.waitFor("the snail's touch", () -> PlayerSprite.slowed, 3000);
		assertEquals("decorations stand still", x, decoration.getX());
	}

	@Test
	public void teleportMovesThePlayerToTheNextId() throws Exception
	{
		// Level 6: cell 50 in column 3, cell 51 in column 9
		final PlayerSprite player = GameHarness.play(6);
		// before keeps the last x sampled below 9 * 35 = 315. If the player jumps from column 3
		// straight past 315, no sample falls in between, so before stays under 3 * 35 = 105.
		int before = 0;
		GameHarness.press(GameHarness.action(Canvas.RIGHT));
		for (long end = System.currentTimeMillis() + 5000; player.getX() < 9 * 35 && System.currentTimeMillis() < end; Thread.sleep(5))
			before = player.getX();
		GameHarness.release(GameHarness.action(Canvas.RIGHT));
		assertTrue("walked no further than cell 50", before < 3 * 35);
		assertTrue(player.getX() >= 9 * 35);
	}

	/**
	 * Fails with the missing kind in the message, instead of a later NullPointerException.
	 */
	private static Creature find(int kind) throws Exception
	{
		Creature found = GameHarness.nearest(kind);
		assertNotNull("object " + kind + " has spawned", found);
		return found;
	}
}
