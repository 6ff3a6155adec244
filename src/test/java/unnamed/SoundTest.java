package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 15: the menu asks for its music and play asks for sound effects, through the media API */
public class SoundTest
{
	@Test
	public void musicAndEffectsAreRequested() throws Exception
	{
		GameCanvas canvas = GameHarness.mainMenu();
		final SoundPlayer music = (SoundPlayer) GameHarness.get(canvas.menu, "soundPlayer");
		assertTrue(music.musicRequested);
		GameHarness.waitFor("the music to be started", () -> music.musicStarted, 2000);

		GameHarness.chooseFromMainMenu(0);
		assertTrue("leaving the menu stops its music", !music.musicRequested);
		GameHarness.closeDialog();
		final SoundPlayer effects = canvas.soundPlayer;
		GameHarness.tap(GameHarness.action(Canvas.FIRE));
		assertEquals("FIRE asks for the bonk", 1, effects.currentSound);
		GameHarness.waitFor("the request to be taken", () -> !effects.soundPending, 2000);
		// the host plays no AMR, so the bonk failed to start; the sound thread serves on
		final PlayerSprite player = GameHarness.player();
		GameHarness.waitFor("the hit to end", () -> player.state != 7, 2000);
		GameHarness.pressUntil(51, () -> effects.currentSound == 5);
		GameHarness.waitFor("the next request to be taken", () -> !effects.soundPending, 2000);
	}
}
