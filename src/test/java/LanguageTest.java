/*
 * Walks the options menu to the second language entry, then checks that the German strings are
 * loaded and that bytes 10 and 11 of the save record hold the code DE. After the phone stops, the
 * test loads each of the six language files directly and checks that each one holds 63 strings.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class LanguageTest {
	private Phone phone;

	@After
	public void stop() {
		phone.stop();
	}

	@Test
	public void optionsLanguageDeutschLoadsGermanAndIsSaved() {
		phone = Phone.atMainMenu();
		final GameCanvas game = phone.game;
		phone.down(4);
		phone.press(Phone.FIRE, () -> game.menuOpen && phone.menuType() == 1);
		phone.down(1);
		phone.press(Phone.FIRE, () -> game.menuOpen && phone.menuType() == 3);
		phone.down(1);
		phone.press(Phone.FIRE, () -> game.menuOpen && phone.menuType() == 1);

		assertEquals("Sprache", game.texts[20]);
		assertEquals("Optionen", game.texts[19]);
		assertEquals("DE", new String(Phone.save(), 10, 2, java.nio.charset.StandardCharsets.ISO_8859_1));

		phone.stop();
		// The same six codes and the same order that the save record's two-byte language field
		// uses.
		String[] codes = {"EN", "DE", "FR", "IT", "SP", "PG"};
		for (int i = 0; i < codes.length; i++) {
			game.loadStrings(codes[i] + ".dat");
			assertEquals(codes[i], 63, game.texts.length);
		}
	}
}
