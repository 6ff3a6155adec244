/*
 * Checks level changes through exit cells and the save each change writes. record opens the
 * RecordStore named JAPinocchio, asserts it holds one record and returns it as text of the form
 * level;health;coins;0;. The test starts Continue with nothing saved, tries key 55 on level 1,
 * walks right to level 2 and left back to level 1, and moves to level 2 with goToLevel. It then
 * checks that Continue from the menu loads level 2 with the saved health and coins.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 9: exit cells change level, each change is saved, and Continue starts from the save */
public class SaveTest
{
	private static String record() throws Exception
	{
		// With false, the store is not created, so openRecordStore throws
		// RecordStoreNotFoundException if nothing was ever saved.
		RecordStore store = RecordStore.openRecordStore("JAPinocchio", false);
		try
		{
			assertEquals("one record is kept", 1, store.getNumRecords());
			return new String(store.enumerateRecords(null, null, false).nextRecord());
		}
		finally
		{
			// Closing in finally keeps the store's open count balanced, even when the count assert
			// fails.
			store.closeRecordStore();
		}
	}

	@Test
	public void exitCellsChangeLevelAndContinueReadsTheSave() throws Exception
	{
		final GameCanvas canvas = GameHarness.mainMenu();
		// Index 1 of the main menu is Continue.
		GameHarness.chooseFromMainMenu(1);
		assertEquals("Continue with nothing saved starts level 1", 1, GameCanvas.level);
		assertFalse(canvas.loadedFromSave);
		GameHarness.closeDialog();

		// Key 55 is the character '7'; on level 1 it must neither crash nor change the level.
		GameHarness.requestLevel(55);
		assertFalse("key 7 on level 1 crashed: " + GameCanvas.debugInfo, GameCanvas.crashed);
		assertEquals("level 1 has no previous level", 1, GameCanvas.level);

		GameHarness.press(GameHarness.action(Canvas.RIGHT));
		GameHarness.waitFor("cell 127 to reach level 2", () -> GameHarness.loaded(2), 15000);
		GameHarness.release(GameHarness.action(Canvas.RIGHT));
		// A first change saves level 2 with health 100 and 0 coins.
		assertEquals("2;100;0;0;", record());
		GameHarness.closeDialog();

		// Level 2's start falls through coins and a hurting item; cell 126 stands in column 0
		final PlayerSprite player = GameHarness.player();
		// Waits for the feet to reach y 210 in state 0, so health and coins are final after the
		// fall before being compared with the next save.
		GameHarness.waitFor("the landing", () -> player.getY() + player.getHeight() == 210 && player.state == 0, 5000);
		int health = player.health;
		int coins = player.coins;
		GameHarness.press(GameHarness.action(Canvas.LEFT));
		GameHarness.waitFor("cell 126 to go back to level 1", () -> GameHarness.loaded(1), 10000);
		GameHarness.release(GameHarness.action(Canvas.LEFT));
		assertEquals("1;" + health + ";" + coins + ";0;", record());

		GameHarness.goToLevel(2);
		assertEquals("2;" + health + ";" + coins + ";0;", record());

		// Returning to the menu and picking Continue must restore level 2 from the record, not
		// start level 1.
		GameHarness.toMainMenu();
		GameHarness.chooseFromMainMenu(1);
		assertEquals("Continue starts the saved level", 2, GameCanvas.level);
		assertTrue(canvas.loadedFromSave);
		assertEquals(health, GameHarness.player().health);
		assertEquals(coins, GameHarness.player().coins);
	}
}
