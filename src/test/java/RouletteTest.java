/*
 * JUnit tests of the Roulette table, which opens with FIRE from the main menu. The tests place
 * bets through the bet popup and fix each spin by giving the game a deck that returns the wanted
 * number. Spot numbers are the values that the screen's selected field reports, and move keeps
 * pressing a key until the cursor is on the wanted spot.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RouletteTest {
	private Phone phone;
	private GameCanvas game;

	@Before
	public void openRoulette() {
		phone = Phone.atMainMenu();
		game = phone.game;
		phone.press(Phone.FIRE, () -> game.screenState == 3 && game.subState == 2);
	}

	@After
	public void stop() {
		phone.stop();
	}

	private void move(int key, int spot) {
		phone.press(key, () -> ((Short) phone.screen("selected")).intValue() == spot);
	}

	/**
	 * The deck holds just the wanted number, so every nextInt call during the spin returns it.
	 * SOFT_RIGHT starts the spin, and the test waits for popup id 3.
	 */
	private void spin(int number) {
		game.random = Phone.deck(number);
		phone.press(Phone.SOFT_RIGHT, () -> game.subState == 3);
		Phone.waitFor("the result popup", () -> game.popupOpen && game.popupId == 3);
	}

	@Test
	public void aSplitThatIsDrawnPaysSeventeenToOneAndUnlocksThePictureAndAMissTakesTheBet() {
		// 10 on the spot under the starting cursor. Spinning 17 pays 170, and the credits go from
		// 100 to 270. Passing that total brings up popup id 5 and sets unlockedLevel to 0. FIRE
		// shows the picture and SOFT_RIGHT returns to the table.
		phone.bet(10L);
		assertEquals(10L, game.totalBet);

		spin(17);
		assertEquals(game.texts[31] + 170 + game.texts[32], phone.popupText());
		assertEquals(270L, game.credits);

		phone.press(Phone.FIRE, () -> game.popupOpen && game.popupId == 5);
		assertEquals(game.texts[38], phone.popupText());
		assertEquals(0, game.unlockedLevel);
		phone.press(Phone.FIRE, () -> game.subState == 5);
		phone.press(Phone.SOFT_RIGHT, () -> game.subState == 2);

		// Spinning 0 misses, and the 10 bet is lost: 270 - 10 = 260.
		spin(0);
		assertEquals(game.texts[33], phone.popupText());
		assertEquals(260L, game.credits);
	}

	@Test
	public void theTableRefusesATotalOverTheHighestBetAndRedWithBlack() {
		// 11 is over the table's highest total of 10, so the popup quotes 10 and no bet is
		// recorded.
		phone.bet(11L);
		assertEquals(game.texts[27] + 10 + game.texts[28], phone.popupText());
		assertEquals(0L, game.totalBet);
		phone.press(Phone.FIRE, () -> !game.popupOpen);

		// The cursor walks to spot 178, where 5 is accepted, and then on to spot 179. A bet there
		// is refused with string 42, and the total stays at the earlier 5.
		move(Phone.RIGHT, 110);
		move(Phone.RIGHT, 57);
		move(Phone.RIGHT, 163);
		move(Phone.RIGHT, 181);
		move(Phone.DOWN, 178);
		phone.bet(5L);
		assertEquals(5L, game.totalBet);

		move(Phone.DOWN, 176);
		move(Phone.LEFT, 175);
		move(Phone.LEFT, 171);
		move(Phone.LEFT, 170);
		move(Phone.LEFT, 169);
		move(Phone.LEFT, 174);
		move(Phone.UP, 179);
		phone.press(Phone.FIRE, () -> game.popupOpen);
		assertEquals(game.texts[42], phone.popupText());
		assertEquals(5L, game.totalBet);
	}

	@Test
	public void theTableMenuClearsTheBetsAndExitsToTheMainMenu() {
		// The table menu's first item clears every wager, leaving totalBet at 0 and the wagers
		// vector empty. Its fourth item asks to exit, and yes returns to the main menu.
		phone.bet(5L);
		phone.press(Phone.SOFT_LEFT, () -> game.menuOpen);
		phone.press(Phone.FIRE, () -> !game.menuOpen);
		assertEquals(0L, game.totalBet);
		assertEquals(0, ((Vector) phone.screen("wagers")).size());

		phone.press(Phone.SOFT_LEFT, () -> game.menuOpen);
		phone.down(3);
		phone.press(Phone.FIRE, () -> game.popupOpen && game.popupType == 1);
		phone.press(Phone.SOFT_LEFT, () -> game.screenState == 2 && game.menuOpen);
	}

	@Test
	public void withNoCreditLeftTheTableSaysSoAndGivesAHundred() {
		// Setting credits to 0 while the table runs is enough: the game notices by itself and
		// opens popup id 1. Closing it leaves 100 credits.
		game.credits = 0L;
		Phone.waitFor("the no-credit popup", () -> game.popupOpen && game.popupId == 1);
		assertEquals(game.texts[26], phone.popupText());
		phone.press(Phone.FIRE, () -> !game.popupOpen);
		assertEquals(100L, game.credits);
	}
}
