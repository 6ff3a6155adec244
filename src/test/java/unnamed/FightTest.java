/*
 * Checks combat by playing real levels and polling live game state. A kill is forced with fight,
 * then its score, rising text and dropped bonus cell are read from the player and the GameCanvas
 * statics. A hazard shock is timed against the player's invulnerable spell.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: enemies spawn as they come into view, are hit and killed; hazards hurt the player */
public class FightTest
{
	@Test
	public void killedEnemyScoresAndDropsABonus() throws Exception
	{
		PlayerSprite player = GameHarness.play(7);
		final Creature enemy = GameHarness.nearest(6);
		assertNotNull("the kind 6 enemy in view has spawned", enemy);
		assertNull("the kind 1 enemy out of view has not", GameHarness.nearest(1));
		int points = player.points;
		GameHarness.fight(6, 1, 60000);
		assertTrue(enemy.health <= 0 && enemy.dead);
		assertEquals("the kill adds the kind's score", points + 600, player.points);
		// The rising text may have faded by the time the assert runs, so the copy that fight last
		// saw stands in for it.
		assertEquals("and shows it rising", "600", GameCanvas.floatingText.length() > 0 ? GameCanvas.floatingText : GameHarness.lastFloatingText);
		// Dividing the reference pixel by the 35 px cell size gives the map cell the bonus lands
		// in; for example, x 372 is column 10.
		int col = enemy.getRefPixelX() / 35;
		int row = enemy.getRefPixelY() / 35;
		assertTrue("a bonus item is dropped", java.util.Arrays.asList(new Byte[] { 17, 20, 21, 22, 24, 26 }).contains(GameCanvas.mapCells[col][row]));
	}

	@Test
	public void hazardTileHurtsThenThePlayerIsSafeForAMoment() throws Exception
	{
		final PlayerSprite player = GameHarness.play(9);
		GameHarness.waitFor("a shock", () -> player.health < 100, 3000);
		int health = player.health;
		// One shock from 100 costs at most 9 health and leaves the player invulnerable.
		assertTrue(health >= 91 && player.invulnerable);
		// 400 ms falls inside the invulnerable spell, so health must not have changed yet.
		Thread.sleep(400);
		assertEquals("no second shock while it blinks", health, player.health);
		GameHarness.waitFor("the next shock", () -> player.health < health, 3000);
	}
}
