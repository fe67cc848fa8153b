/*
 * JUnit tests of the Sic Bo table, the third entry of the main menu. roll fixes the dice through a
 * three-value deck, and the tests read the screen's cursor and bets fields to check what the table
 * holds after each round.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SicBoTest {
	private Phone phone;
	private GameCanvas game;

	@Before
	public void openSicBo() {
		phone = Phone.atMainMenu();
		game = phone.game;
		phone.down(2);
		phone.press(Phone.FIRE, () -> game.screenState == 3 && game.subState == 2);
	}

	@After
	public void stop() {
		phone.stop();
	}

	/** Rolls with the first die frame and the two dice fixed: a value v gives a die of v + 1. */
	private void roll(int frame, int die1, int die2) {
		game.random = Phone.deck(frame, die1, die2);
		phone.press(Phone.SOFT_RIGHT, () -> game.subState == 3);
		Phone.waitFor("the result popup", () -> game.popupOpen && game.popupId == 3);
	}

	@Test
	public void aPairThatIsRolledPaysItsOddsAndAnUndecidedBigBetStaysThroughClearBets() {
		// 5 on the starting spot with dice 5 and 2 pays 75, and the credits go from 100 to 175.
		phone.bet(5L);
		roll(0, 4, 1);
		assertEquals(game.texts[31] + 75 + game.texts[32], phone.popupText());
		assertEquals(175L, game.credits);
		phone.press(Phone.FIRE, () -> !game.popupOpen);

		// Spot 23 is one press of DOWN from the start. With dice 6 and 3, 5 is lost and 170
		// remains, yet both wagers stay listed.
		phone.press(Phone.DOWN, () -> ((Short) phone.screen("cursor")).intValue() == 23);
		phone.bet(5L);
		roll(0, 5, 2);
		assertEquals(game.texts[33], phone.popupText());
		assertEquals(170L, game.credits);
		phone.press(Phone.FIRE, () -> !game.popupOpen);
		assertEquals(2, ((Vector) phone.screen("bets")).size());

		// The table menu's first item shows string 57 and drops every bet but the one on spot 23,
		// which leaves 5 on the table.
		phone.press(Phone.SOFT_LEFT, () -> game.menuOpen);
		phone.press(Phone.FIRE, () -> game.popupOpen);
		assertEquals(game.texts[57], phone.popupText());
		Vector bets = (Vector) phone.screen("bets");
		assertEquals(1, bets.size());
		assertEquals(23, ((Wager) bets.elementAt(0)).spot);
		assertEquals(5L, game.totalBet);
	}

	@Test
	public void aRoundPastTwoHundredUnlocksTheFirstPictureAndShowsIt() {
		// Betting 10 on the same roll pays 150, and 250 passes 200. Popup id 5 follows,
		// unlockedLevel and byte 0 of the save record become 0, and FIRE opens the picture.
		phone.bet(10L);
		roll(0, 4, 1);
		assertEquals(250L, game.credits);
		phone.press(Phone.FIRE, () -> game.popupOpen && game.popupId == 5);
		assertEquals(game.texts[38], phone.popupText());
		assertEquals(0, game.unlockedLevel);
		assertEquals(0, Phone.save()[0]);
		phone.press(Phone.FIRE, () -> game.subState == 5 && game.previewImage != null);
		phone.press(Phone.SOFT_RIGHT, () -> game.subState == 2);
	}
}
