/*
 * Checks shops opened by UP at a door, read through the canvas's private shopMode, which holds the
 * door's kind while a shop is open and 0 otherwise. Door 15 on level 2 trades 15 coins for up to
 * 15 health: the shop closes after a sale, stays open when coins are short, and closes on EXIT.
 * Door 16 on level 3 shows a hint dialog; after FIRE, the door's health is at or below 0, and UP
 * no longer opens it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 8: UP at a door opens its shop */
public class ShopTest
{
	private static int shopMode() throws Exception
	{
		return ((Integer) GameHarness.get(GameHarness.canvas, "shopMode")).intValue();
	}

	private static void openShop(final int mode) throws Exception
	{
		GameHarness.tap(GameHarness.action(Canvas.UP));
		// Polls for up to 3 s until shopMode equals the door's kind.
		GameHarness.waitFor("shop " + mode, () -> shopMode() == mode, 3000);
	}

	@Test
	public void doorFifteenSellsHealthForCoins() throws Exception
	{
		// Level 2 drops the player through three coins and a hurting item in front of door 15
		final PlayerSprite player = GameHarness.play(2);
		// Waits until the fall is over, invulnerability has ended and the player stands still.
		GameHarness.waitFor("the landing", () -> player.getY() + player.getHeight() == 210 && !player.invulnerable && player.state == 0, 5000);
		int coins = player.coins;
		int health = player.health;
		// Health below 100 and 15 to 29 coins allow exactly one purchase.
		assertTrue(coins >= 15 && coins < 30 && health < 100);

		openShop(15);
		// Inside the shop, UP then FIRE buys, and DOWN then FIRE picks EXIT.
		GameHarness.tap(GameHarness.action(Canvas.UP));
		GameHarness.tap(GameHarness.action(Canvas.FIRE));
		assertEquals("the shop closes after a sale", 0, shopMode());
		assertEquals(coins - 15, player.coins);
		// Health is capped at 100: for example, 90 + 15 gives 100.
		assertEquals(Math.min(100, health + 15), player.health);

		openShop(15);
		GameHarness.tap(GameHarness.action(Canvas.UP));
		GameHarness.tap(GameHarness.action(Canvas.FIRE));
		// With 0 to 14 coins left, the second purchase is refused and no coins are taken.
		assertEquals("too few coins: refused, the shop stays open", 15, shopMode());
		assertEquals(coins - 15, player.coins);
		GameHarness.tap(GameHarness.action(Canvas.DOWN));
		GameHarness.tap(GameHarness.action(Canvas.FIRE));
		assertEquals("EXIT closes it", 0, shopMode());
	}

	@Test
	public void doorSixteenShowsTheHintThenCloses() throws Exception
	{
		final PlayerSprite player = GameHarness.play(3);
		GameHarness.waitFor("the landing", () -> player.getY() == 143 && player.state == 0, 5000);
		openShop(16);
		GameHarness.waitFor("the hint", () -> GameHarness.canvas.dialog != null, 2000);
		// The door is looked up while its hint is open, so its health can be checked after
		// closing.
		Creature door = GameHarness.nearest(16);
		Thread.sleep(500);
		GameHarness.tap(GameHarness.action(Canvas.FIRE));
		assertEquals(0, shopMode());
		assertTrue("the door is closed", door.health <= 0);
		Thread.sleep(300);
		// The 1.5 s wait gives a reopened shop time to show before asserting that it stayed
		// closed.
		GameHarness.tap(GameHarness.action(Canvas.UP));
		Thread.sleep(1500);
		assertEquals("and does not open again", 0, shopMode());
	}
}
