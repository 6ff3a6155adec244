/*
 * Drives the main menu with key taps from GameHarness and checks its state by reading private menu
 * fields by name through GameHarness.get. The Credits and Help items each open a paged text box,
 * held in the static MenuScreen.overlay, which DOWN and UP page through and FIRE closes. The
 * Options item turns the menu into type 2, where one item switches effects and music together and
 * rewrites its own label. Back then returns to type 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 2 and 3 in the main menu: the text boxes and the options menu */
public class MenuTest
{
	/**
	 * In these tests, menuType 0 is the main menu and 2 is the options list.
	 */
	private static int menuType(GameCanvas canvas) throws Exception
	{
		return ((Integer) GameHarness.get(canvas.menu, "menuType")).intValue();
	}

	/**
	 * Polls for up to 5 s until the static overlay is set (box open) or null (box closed),
	 * matching the flag, so each check waits for the box instead of asserting right after the tap.
	 */
	private static void waitForOverlay(final boolean open) throws Exception
	{
		GameHarness.waitFor("the box", () -> (MenuScreen.overlay != null) == open, 5000);
	}

	@Test
	public void creditsAndHelpBoxesPageAndClose() throws Exception
	{
		GameCanvas canvas = GameHarness.mainMenu();
		// Taps take key codes, so each game action is turned into its key code first.
		int down = GameHarness.action(Canvas.DOWN);
		int fire = GameHarness.action(Canvas.FIRE);
		// Four DOWN taps from the first item select index 4, the item the later assert calls
		// Credits.
		for (int i = 0; i < 4; i++)
			GameHarness.tap(down);
		GameHarness.tap(fire);
		waitForOverlay(true);
		PagedTextBox credits = MenuScreen.overlay;
		Thread.sleep(500);
		GameHarness.tap(down);
		// The box starts on page 0, so one DOWN gives pageIndex 1 and UP brings it back to 0.
		assertEquals("DOWN turns the page", 1, ((Integer) GameHarness.get(credits, "pageIndex")).intValue());
		GameHarness.tap(GameHarness.action(Canvas.UP));
		assertEquals(0, ((Integer) GameHarness.get(credits, "pageIndex")).intValue());
		// FIRE closes the box instead of paging it, and the menu underneath keeps its selection.
		GameHarness.tap(fire);
		waitForOverlay(false);
		assertEquals(0, menuType(canvas));
		assertEquals("the selection stays on Credits", 4, ((Integer) GameHarness.get(canvas.menu, "selectedItem")).intValue());

		// One more DOWN from index 4 selects index 5, Help, whose box is a different object from
		// the Credits one.
		GameHarness.tap(down);
		GameHarness.tap(fire);
		waitForOverlay(true);
		assertTrue("Help is another text", MenuScreen.overlay != credits);
		Thread.sleep(500);
		GameHarness.tap(fire);
		waitForOverlay(false);
		assertTrue(GameCanvas.inMenu);
	}

	@Test
	public void optionsToggleSoundAndGoBack() throws Exception
	{
		GameCanvas canvas = GameHarness.mainMenu();
		int down = GameHarness.action(Canvas.DOWN);
		int fire = GameHarness.action(Canvas.FIRE);
		// Two DOWN taps select index 2; FIRE there switches the menu to type 2.
		GameHarness.tap(down);
		GameHarness.tap(down);
		GameHarness.tap(fire);
		assertEquals(2, menuType(canvas));
		// The array is read once and kept, so the later checks on items[1] rely on the menu
		// changing entries of this same array.
		String[] items = (String[]) GameHarness.get(canvas.menu, "menuItems");
		assertEquals("\u0417\u0432\u0443\u043a \u0412\u041a\u041b", items[1]);

		// Item 1 is the sound switch: the first FIRE clears both flags and changes its label, and
		// the second sets both again and restores the first label.
		GameHarness.tap(down);
		GameHarness.tap(fire);
		assertFalse(SoundPlayer.sfxEnabled);
		assertFalse(SoundPlayer.musicEnabled);
		assertEquals("\u0417\u0432\u0443\u043a \u0412\u042b\u041a\u041b", items[1]);
		GameHarness.tap(fire);
		assertTrue(SoundPlayer.sfxEnabled);
		assertTrue(SoundPlayer.musicEnabled);
		assertEquals("\u0417\u0432\u0443\u043a \u0412\u041a\u041b", items[1]);

		// UP from item 1 selects item 0, Back.
		GameHarness.tap(GameHarness.action(Canvas.UP));
		GameHarness.tap(fire);
		assertEquals("Back returns to the main menu", 0, menuType(canvas));
	}
}
