/*
 * JUnit tests that play Blackjack through the Phone helper, starting from the main menu with the
 * table's bet popup open. Each round swaps the game's Random for a fixed deck, so the cards are
 * known. deal sets and places a bet of 10, and result checks the result popup and returns to a
 * fresh bet popup, so rounds can follow one another and credits carry over between them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BlackjackTest {
	// cards as Blackjack deals them: rank, suit; rank 0 is a two, 8 a ten, 11 an ace
	private Phone phone;
	private GameCanvas game;

	@Before
	public void openBlackjack() {
		phone = Phone.atMainMenu();
		game = phone.game;
		phone.down(1);
		// The table counts as open only once screenState is 3 and a type 2 popup shows, which is
		// the bet popup that deal fills in.
		phone.press(Phone.FIRE, () -> game.screenState == 3 && game.popupOpen && game.popupType == 2);
	}

	@After
	public void stop() {
		phone.stop();
	}

	/**
	 * The deck must be in place before FIRE places the bet, since the cards are drawn from
	 * game.random after that. Phone.deck wraps around if the game reads more values than were
	 * given.
	 */
	private void deal(int... cards) {
		game.random = Phone.deck(cards);
		phone.amount(10L);
		phone.press(Phone.FIRE, () -> !game.popupOpen);
	}

	/**
	 * Waits for popup id 3, compares the wrapped popup text and the credits, then presses FIRE
	 * until the next bet popup is open, so the following deal has a popup to fill.
	 */
	private void result(String text, long credits) {
		Phone.waitFor("the result popup", () -> game.popupOpen && game.popupId == 3);
		assertEquals(text, phone.popupText());
		assertEquals(credits, game.credits);
		phone.press(Phone.FIRE, () -> game.popupOpen && game.popupType == 2);
	}

	private boolean[] buttons() {
		return (boolean[]) phone.screen("enabledButtons");
	}

	/**
	 * Each RIGHT press moves the highlight among the action buttons until selectedButton holds the
	 * wanted index.
	 */
	private void select(int button) {
		phone.press(Phone.RIGHT, () -> ((Integer) phone.screen("selectedButton")).intValue() == button);
	}

	@Test
	public void standWinsTheBetABlackjackPaysThreeToTwoAndABustTakesTheBet() {
		// Dealt in turn to player, dealer, player, dealer: player ten and nine make 19, dealer six
		// and ten make 16 and draws the two to reach 18, which the hand label shows. 19 beats 18,
		// so 100 + 10 = 110.
		deal(8, 0, 4, 0, 7, 0, 8, 1, 0, 0);
		phone.press(Phone.SOFT_RIGHT, () -> game.subState == 3);
		Phone.waitFor("the dealer to draw to 17", () -> game.popupOpen);
		assertEquals("18", ((String[]) phone.screen("handLabels"))[0]);
		result(game.texts[31] + 10 + game.texts[32], 110L);

		// Player ace and ten make a blackjack, and the dealer has ten and seven. Three to two on
		// 10 pays 15, so 110 + 15 = 125.
		deal(11, 0, 8, 0, 8, 1, 5, 0);
		phone.press(Phone.SOFT_RIGHT, () -> game.subState == 3);
		result(game.texts[31] + 15 + game.texts[32], 125L);

		// Player ten and six make 16, and FIRE hits and draws the ten of the third suit, giving
		// 26. The bust costs the 10 bet, so 125 - 10 = 115.
		deal(8, 0, 8, 1, 4, 0, 5, 0, 8, 2);
		phone.press(Phone.FIRE, () -> game.popupOpen);
		result(game.texts[49] + 26 + game.texts[50], 115L);
	}

	@Test
	public void doubleIsOfferedOnNineToElevenAndInsuranceOnADealerAce() {
		// Player five and four make 9 against a dealer ace over a ten, so all three buttons are
		// enabled. Button 2 places the insurance: 100 - 10 - 5 = 85 shows. Button 1 then doubles,
		// taking 10 more to reach 75.
		deal(3, 0, 11, 0, 2, 0, 8, 0, 8, 1);
		assertArrayEquals(new boolean[] {true, true, true}, buttons());
		select(1);
		select(2);
		phone.press(Phone.FIRE, () -> !buttons()[2]);
		assertEquals(85L, game.displayedCredits);
		select(1);
		phone.press(Phone.FIRE, () -> game.subState == 3);
		// the insurance stays half the first bet: 5 taken, 10 paid back on the dealer's blackjack
		assertEquals(20L, game.totalBet);
		assertEquals(75L, game.displayedCredits);
		result(game.texts[52], 90L);

		// Player ten and two make 12 against a dealer ten, so neither the double nor the insurance
		// button is enabled.
		deal(8, 0, 8, 1, 0, 0, 5, 0);
		assertArrayEquals(new boolean[] {true, false, false}, buttons());
	}
}
