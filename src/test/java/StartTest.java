import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
	public void firstStartGoesFromTheLogoThroughTheLanguageMenuToTheMainMenu() throws Exception {
		phone = Phone.start();
		final GameCanvas game = phone.game;
		assertEquals(1, game.screenState);
		Phone.waitFor("the language menu", () -> game.screenState == 2 && game.menuOpen);
		phone.press(Phone.FIRE, () -> game.subState == 3);
		assertEquals("Roulette", game.texts[12]);
		phone.press(Phone.FIRE, () -> game.subState == 2 && game.menuOpen);

		byte[] save = Phone.save();
		assertEquals(-1, save[0]);
		assertEquals(1, save[1]);
		assertEquals(100L, java.nio.ByteBuffer.wrap(save, 2, 8).getLong());
		assertEquals("EN", new String(save, 10, 2, "ISO-8859-1"));
	}
}
