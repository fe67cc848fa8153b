/*
 * JUnit tests of starting the game. The first start goes from the logo screen through the language
 * menu to the main menu, and writes a record with the unlocked level, the sound mode, the credits
 * and the language code. The second test keeps MicroEmulator's file record store across two starts
 * and checks that the second start restores everything and skips the language menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;

public class StartTest {
	private Phone phone;

	@After
	public void stop() {
		if (phone != null)
			phone.stop();
	}

	@Test
	public void firstStartGoesFromTheLogoThroughTheLanguageMenuToTheMainMenu() {
		phone = Phone.start();
		final GameCanvas game = phone.game;
		// screenState 1 holds right after the start, before the language menu appears.
		assertEquals(1, game.screenState);
		Phone.waitFor("the language menu", () -> game.screenState == 2 && game.menuOpen);
		phone.press(Phone.FIRE, () -> game.subState == 3);
		assertEquals("Roulette", game.texts[12]);
		phone.press(Phone.FIRE, () -> game.subState == 2 && game.menuOpen);

		// Record layout: byte 0 is the unlocked level, -1 before any picture, and byte 1 is
		// musicMode. Bytes 2 to 9 are the credits as a big-endian long, as ByteBuffer reads them,
		// and bytes 10 and 11 are the language code.
		byte[] save = Phone.save();
		assertEquals(-1, save[0]);
		assertEquals(1, save[1]);
		assertEquals(100L, java.nio.ByteBuffer.wrap(save, 2, 8).getLong());
		assertEquals("EN", new String(save, 10, 2, java.nio.charset.StandardCharsets.ISO_8859_1));
	}

	/**
	 * Deletes the folder's contents depth first, because File.delete only removes a folder that is
	 * already empty.
	 */
	private static void delete(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			delete(children[i]);
		f.delete();
	}

	@Test
	public void theNextStartReadsTheSavedProgressAndGoesToTheTitle() {
		// MicroEmulator's file record store, under the test JVM's own user.home
		delete(org.microemu.app.Config.getConfigPath());
		phone = Phone.start("--rms", "file");
		GameCanvas game = phone.game;
		Phone.waitFor("the language menu", () -> game.screenState == 2 && game.menuOpen);
		// The second language item, which loads German.
		phone.down(1);
		phone.press(Phone.FIRE, () -> game.subState == 3);
		phone.press(Phone.FIRE, () -> game.subState == 2 && game.menuOpen);
		// as won at the tables
		game.credits = 1234L;
		game.unlockedLevel = 1;
		phone.down(4);
		phone.press(Phone.FIRE, () -> game.menuOpen && phone.menuType() == 1);
		phone.press(Phone.FIRE, () -> game.musicMode == 0 && Phone.save()[1] == 0);
		phone.stop();

		phone = Phone.start("--rms", "file");
		final GameCanvas next = phone.game;
		assertEquals(1234L, next.credits);
		assertEquals(1, next.unlockedLevel);
		assertEquals(0, next.musicMode);
		assertEquals("Sprache", next.texts[20]);
		// Since the record exists, the start shows the title, subState 3, without opening the
		// language menu.
		Phone.waitFor("the title", () -> next.screenState == 2 && next.subState == 3);
		assertTrue(!next.menuOpen);
	}
}
