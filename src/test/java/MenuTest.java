/*
 * JUnit tests of the main menu's entries, each one starting from a fresh phone at the main menu.
 * The tests reach the gallery, the sound option, help and about, and exit with both answers, and
 * they enter a keypad code. Each step presses a key and waits on the game's own fields rather than
 * sleeping for a fixed time.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MenuTest {
	private Phone phone;
	private GameCanvas game;

	@Before
	public void mainMenu() {
		phone = Phone.atMainMenu();
		game = phone.game;
	}

	@After
	public void stop() {
		phone.stop();
	}

	@Test
	public void theGallerySaysWhenALockedPictureUnlocksAndShowsAnUnlockedOne() {
		// With only the first picture unlocked, the first gallery entry opens a preview. The one
		// to its right opens a popup naming 1000 as the credits that unlock it.
		game.unlockedLevel = 0;
		phone.down(3);
		phone.press(Phone.FIRE, () -> game.screenState == 4 && game.subState == 2);
		phone.press(Phone.FIRE, () -> game.subState == 5 && game.previewImage != null);
		phone.press(Phone.SOFT_RIGHT, () -> game.subState == 2);

		// Waiting for rightHeld to clear makes sure the key was handled before the cursor picture
		// is opened.
		phone.press(Phone.RIGHT, () -> !game.rightHeld);
		phone.press(Phone.FIRE, () -> game.popupOpen);
		assertEquals(game.texts[36] + 1000 + game.texts[37], phone.popupText());
		phone.press(Phone.FIRE, () -> !game.popupOpen);
		phone.press(Phone.SOFT_RIGHT, () -> game.screenState == 2 && game.menuOpen);
	}

	@Test
	public void optionsSoundSwitchesOffAndOnAndIsSaved() {
		phone.down(4);
		phone.press(Phone.FIRE, () -> game.menuOpen && phone.menuType() == 1);
		// The first options item toggles musicMode, and the wait also requires byte 1 of the save
		// record to follow it. After the toggle, the item reads string 23.
		phone.press(Phone.FIRE, () -> game.musicMode == 0 && Phone.save()[1] == 0);
		assertEquals(23, ((int[]) Phone.field(game, "menuItems"))[0]);
		phone.press(Phone.FIRE, () -> game.musicMode == 1 && Phone.save()[1] == 1);
	}

	@Test
	public void helpAndAboutOpenTheirPopupsAndFireGoesBack() {
		phone.down(5);
		phone.press(Phone.FIRE, () -> game.popupOpen);
		assertEquals(game.texts[39], phone.popupText());
		phone.press(Phone.FIRE, () -> game.menuOpen && !game.popupOpen);
		phone.down(1);
		phone.press(Phone.FIRE, () -> game.popupOpen);
		assertEquals(game.texts[40], phone.popupText());
		phone.press(Phone.FIRE, () -> game.menuOpen && !game.popupOpen);
	}

	@Test
	public void exitAnsweredNoStaysAndAnsweredYesEndsTheMIDlet() {
		// UP from the first item reaches the exit entry, which opens a type 1 yes/no popup.
		// SOFT_RIGHT answers no and SOFT_LEFT answers yes.
		phone.press(Phone.UP, () -> !game.upHeld);
		phone.press(Phone.FIRE, () -> game.popupOpen && game.popupType == 1);
		assertEquals(game.texts[35], phone.popupText());
		phone.press(Phone.SOFT_RIGHT, () -> game.menuOpen && !game.popupOpen);

		phone.press(Phone.FIRE, () -> game.popupOpen && game.popupType == 1);
		phone.press(Phone.SOFT_LEFT, () -> game.stopped);
		Phone.waitFor("notifyDestroyed", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != phone.midlet);
	}

	@Test
	public void theCodeOneThreeSevenNineThenPoundAddsAThousandEachTime() {
		// Each digit only needs to be handled, so its wait is always true. Each following # adds
		// 1000, taking the credits from 100 to 1100 and then to 2100.
		phone.press('1', () -> true);
		phone.press('3', () -> true);
		phone.press('7', () -> true);
		phone.press('9', () -> true);
		phone.press('#', () -> !game.hashPressed);
		assertEquals(1100L, game.credits);
		phone.press('#', () -> !game.hashPressed);
		assertEquals(2100L, game.credits);
	}
}
