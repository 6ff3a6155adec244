package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import EvsaRen.JAmain;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, once per test JVM, and drives it as a
 * player does: key presses and releases go through the host's display to the current Displayable.
 */
public final class GameHarness
{
	public static GameCanvas canvas;

	public static GameCanvas start() throws Exception
	{
		if (canvas == null)
		{
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "EvsaRen.JAmain" });
			waitFor("the game canvas", () -> JAmain.display != null && JAmain.display.getCurrent() instanceof GameCanvas, 10000);
			canvas = (GameCanvas) JAmain.display.getCurrent();
		}
		return canvas;
	}

	/** Starts the game and waits past the splash until the main menu is drawn */
	public static GameCanvas mainMenu() throws Exception
	{
		start();
		waitFor("the main menu", () -> canvas.menu != null && canvas.menu.splashStartTime == -1 && GameCanvas.inMenu
				&& ((Integer) get(canvas.menu, "menuType")).intValue() == 0, 10000);
		return canvas;
	}

	/** From the main menu: FIRE on the item at index item, then waits for the level to be built */
	public static void chooseFromMainMenu(int item) throws Exception
	{
		for (int i = 0; i < item; i++)
			tap(action(Canvas.DOWN));
		tap(action(Canvas.FIRE));
		waitFor("play", () -> !GameCanvas.inMenu && !loading() && player() != null, 10000);
	}

	/** Starts a new game at level 1 and closes its intro box */
	public static void newGame() throws Exception
	{
		mainMenu();
		chooseFromMainMenu(0);
		closeDialog();
	}

	/** Steps with key 9 (or 7 downwards) until level is reached, then closes its intro */
	public static void goToLevel(final int level) throws Exception
	{
		while (GameCanvas.level != level)
		{
			final int from = GameCanvas.level;
			tap(level > from ? 57 : 55);
			waitFor("level " + level, () -> GameCanvas.level != from && !loading() && canvas.dialog != null, 10000);
		}
		if (canvas.dialog != null)
			closeDialog();
	}

	/** Presses key 9 or 7 and waits until the game has taken the level change it asks for */
	public static void requestLevel(final int keyCode) throws Exception
	{
		press(keyCode);
		waitFor("the key", () -> canvas.lastKey == keyCode, 5000);
		release(keyCode);
		waitFor("the level change request to be taken", () -> canvas.levelChange == 0, 5000);
	}

	/** Leaves play through the pause menu's Exit, or waits for the main menu */
	public static GameCanvas toMainMenu() throws Exception
	{
		start();
		if (!GameCanvas.inMenu)
		{
			tap(35);
			tap(action(Canvas.DOWN));
			tap(action(Canvas.DOWN));
			tap(action(Canvas.FIRE));
		}
		return mainMenu();
	}

	/** Starts a new game when in the main menu, then goes to level */
	public static PlayerSprite play(int level) throws Exception
	{
		if (canvas == null || GameCanvas.inMenu)
			newGame();
		goToLevel(level);
		return player();
	}

	/** The last rising score text seen by fight */
	public static String lastFloatingText = "";

	/** Walks up to the nearest enemy of a kind and hits it with FIRE until kills more enemies have died */
	public static void fight(int kind, int kills, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		int killed = canvas.killCount + kills;
		while (canvas.killCount < killed)
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("enemies of kind " + kind + " still alive");
			final Creature enemy = nearest(kind);
			if (enemy != null && enemy.state == 5)
			{
				Thread.sleep(100);
				continue;
			}
			// an enemy out of view waits in its map cell until the player comes near
			final int x = enemy != null ? enemy.getRefPixelX() : cellOf(kind) * 35 + 17;
			int dx = x - inPlay().getRefPixelX();
			int key = action(dx > 0 ? Canvas.RIGHT : Canvas.LEFT);
			if (Math.abs(dx) > 20 || enemy == null)
			{
				// chases with the key held, but stops short of a level-change cell
				press(key);
				for (long stop = System.currentTimeMillis() + 3000; System.currentTimeMillis() < stop && !nearExit(dx)
						&& (enemy == null ? nearest(kind) == null : Math.abs(enemy.getRefPixelX() - inPlay().getRefPixelX()) > 16); )
					Thread.sleep(5);
				release(key);
			}
			else if (inPlay().facing * dx <= 0)
				hold(key, 60);
			else
				hold(action(Canvas.FIRE), 60);
			Thread.sleep(300);
			if (GameCanvas.floatingText.length() > 0)
				lastFloatingText = GameCanvas.floatingText;
		}
	}

	/** The column of the map cell holding kind nearest the player */
	private static int cellOf(int kind) throws Exception
	{
		int found = -1;
		int column = inPlay().getRefPixelX() / 35;
		byte[][] cells = cells();
		for (int c = 0; c < cells.length; c++)
			for (int r = 0; r < cells[c].length; r++)
				if (cells[c][r] == kind && (found == -1 || Math.abs(c - column) < Math.abs(found - column)))
					found = c;
		return found;
	}

	/** Whether the player stands within 30 px of a cell 126 or 127 in direction dx */
	private static boolean nearExit(int dx) throws Exception
	{
		PlayerSprite player = inPlay();
		int left = player.getX() - 30;
		int right = player.getX() + player.getWidth() + 30;
		byte[][] cells = cells();
		for (int c = 0; c < cells.length; c++)
			for (int r = 0; r < cells[c].length; r++)
				if (cells[c][r] >= 126 && (dx > 0 ? c * 35 < right && c * 35 > left : c * 35 + 35 > left && c * 35 < right))
					return true;
		return false;
	}

	/** Walks until the player's centre is within tolerance of x, and waits until it stands still */
	public static void walkTo(int x, int tolerance) throws Exception
	{
		for (int tries = 0; tries < 12; tries++)
		{
			final int dx = x - inPlay().getRefPixelX();
			if (Math.abs(dx) <= tolerance)
				return;
			int key = action(dx > 0 ? Canvas.RIGHT : Canvas.LEFT);
			press(key);
			// released a little early, since the player slides on
			for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
					&& (x - inPlay().getRefPixelX()) * Integer.signum(dx) > Math.min(8, Math.abs(dx) / 2); )
				Thread.sleep(5);
			release(key);
			int last;
			do
			{
				last = inPlay().getX();
				Thread.sleep(150);
			}
			while (inPlay().getX() != last);
		}
		throw new AssertionError("could not walk to " + x + ", stopped at " + inPlay().getRefPixelX());
	}

	public static Creature nearest(int kind) throws Exception
	{
		int x = inPlay().getX();
		Creature found = null;
		for (int i = 0; i < GameCanvas.sprites.length; i++)
		{
			Creature c = GameCanvas.sprites[i];
			if (c != null && c.kind == kind && c.health > 0 && !c.hidden
					&& (found == null || Math.abs(c.getX() - x) < Math.abs(found.getX() - x)))
				found = c;
		}
		return found;
	}

	/** The colour of a pixel of the canvas's off-screen buffer, which the game draws into */
	public static int pixel(int x, int y) throws Exception
	{
		Image buffer = (Image) get(javax.microedition.lcdui.game.GameCanvas.class, canvas, "offscreenBuffer");
		int[] rgb = new int[1];
		buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** Level n is built and play can take keys */
	public static boolean loaded(int n) throws Exception
	{
		return GameCanvas.level == n && !loading();
	}

	private static boolean loading() throws Exception
	{
		return ((Boolean) get(canvas, "loading")).booleanValue();
	}

	public static void closeDialog() throws Exception
	{
		waitFor("a box", () -> canvas.dialog != null, 5000);
		// FIRE pages an auto-advancing box and closes it on its last page
		for (int i = 0; i < 20 && canvas.dialog != null; i++)
			tap(action(Canvas.FIRE));
		waitFor("the box to close", () -> canvas.dialog == null, 5000);
	}

	public static PlayerSprite player() throws Exception
	{
		return (PlayerSprite) get(canvas, "player");
	}

	/** The player in play; when it is gone (a level change or game over) the test fails saying so */
	private static PlayerSprite inPlay() throws Exception
	{
		PlayerSprite player = player();
		if (player == null)
			throw new AssertionError("the player left play " + state());
		return player;
	}

	/** The current map's object layer; when it is gone the test fails saying so */
	private static byte[][] cells()
	{
		byte[][] cells = GameCanvas.mapCells;
		if (cells == null)
			throw new AssertionError("the level's map is gone " + state());
		return cells;
	}

	private static String state()
	{
		return "(level " + GameCanvas.level + ", inMenu " + GameCanvas.inMenu + ", crashed " + GameCanvas.crashed + " "
				+ GameCanvas.debugInfo + ")";
	}

	/** The key code that the emulator's device gives a game action */
	public static int action(int gameAction)
	{
		return canvas.getKeyCode(gameAction);
	}

	public static void press(int keyCode)
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
	}

	public static void release(int keyCode)
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
	}

	/** Holds a key until the condition holds */
	public static void pressUntil(int keyCode, Condition condition) throws Exception
	{
		press(keyCode);
		for (long end = System.currentTimeMillis() + 5000; !condition.holds() && System.currentTimeMillis() < end; )
			Thread.sleep(1);
		release(keyCode);
		waitFor("the key's effect", condition, 100);
	}

	/** A short press: held for about three frames */
	public static void tap(int keyCode) throws Exception
	{
		hold(keyCode, 150);
	}

	public static void hold(int keyCode, long millis) throws Exception
	{
		press(keyCode);
		Thread.sleep(millis);
		release(keyCode);
		Thread.sleep(100);
	}

	public interface Condition
	{
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Condition condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " " + state());
			Thread.sleep(20);
		}
	}

	/** A field's value, private ones too; target may be a class for its static fields */
	public static Object get(Object target, String name) throws Exception
	{
		return target instanceof Class ? get((Class) target, null, name) : get(target.getClass(), target, name);
	}

	public static Object get(Class type, Object target, String name) throws Exception
	{
		for (; ; type = type.getSuperclass())
		{
			try
			{
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(target);
			}
			catch (NoSuchFieldException e)
			{
				if (type.getSuperclass() == null)
					throw e;
			}
		}
	}
}
