/*
 * Runs one blackjack round on the shared GameCanvas, with hand 0 as the dealer, who draws to 17,
 * and hand 1 as the player. enter loads the images and calls startRound, which asks for a stake
 * through a popup. When that popup reports back as action 4, two cards go to each hand. update
 * runs once per tick and branches on game.subState: 2 drives the hit, double and insurance buttons
 * and the soft keys, 3 plays out the dealer on a timer and settles credits, and 5 waits out a
 * preview; paint draws the same sub-states. Settlement writes game.credits, displayedCredits and
 * winnings.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BlackjackScreen implements GameScreen {
	public GameCanvas game;
	private Image cardSymbolsImage;
	private Image cardLabelsImage;
	private Image cardsImage;
	private Image buttonsImage;
	private Image tableImage;
	private String[] handLabels;
	/**
	 * Each Vector holds Card objects. Index 0 is painted at y 80, index 1 at y 200.
	 */
	private Vector[] hands;
	private boolean[] enabledButtons;
	/**
	 * Widths double as column offsets into the button sprite strip, which lays out buttons 0, 1
	 * and 2 side by side.
	 */
	private int[] buttonWidths;
	private int buttonsY;
	/**
	 * Shared by the 16-tick blink in sub-state 2 and the 24-tick dealer delay in sub-state 3, so
	 * it is reset at each change of sub-state.
	 */
	private int tickCounter;
	/**
	 * -1 means no button is selected, and left, right and fire are then ignored.
	 */
	private int selectedButton;
	private boolean showLeftArrow;
	private boolean showRightArrow;
	private boolean showBet;
	private boolean blinkOn;
	/**
	 * Set by doubling so that the following update deals exactly one card and ends the turn.
	 */
	private boolean pendingDouble;
	private boolean insured;
	/**
	 * Half the bet, rounded down.
	 */
	private long insurance;
	private int[] menuItems;

	public BlackjackScreen(GameCanvas game) {
		this.game = game;
	}

	public void paint(Graphics g) {
		switch (game.subState) {
			case 2:
			case 3:
				g.drawImage(tableImage, 0, 0, Graphics.LEFT | Graphics.TOP);
				drawButtons(g);

				for (int i = 0; i < 2; i++) {
					int next = drawHand(g, i);
					if (handLabels[i] != null) {
						// Puts the total 33 px right of the last card, or at the screen edge if
						// that would not leave 33 px more; three cards end at x 60, so the label
						// goes at 93.
						game.drawTooltip(g, next + 33 + 33 < game.screenWidth ? next + 33 : game.screenWidth, (i == 0 ? 80 : 200) + 12, 0, 0, handLabels[i], null);
					}
				}

				if (insured) {
					// Draws three 15 px chips of the tier for the insurance amount as a small
					// stack.
					byte y = 7;
					short frame = game.tierOf(insurance);
					game.drawClipped(g, game.chipsImage, frame * 15, 0, 15, 15, 105, 172 - y);
					game.drawClipped(g, game.chipsImage, frame * 15, 0, 15, 15, 105 + 15, 172 - y);
					game.drawClipped(g, game.chipsImage, frame * 15, 0, 15, 15, 105 + 15 - y, 172 - 15);
				}

				drawTable(g);
				break;
			case 5:
				game.paintPreview(g);
		}

	}

	private final void drawButtons(Graphics g) {
		int startX = 0;
		int totalWidth = 0;
		int activeCount = 0;

		for (int i = 0; i < 3; ++i) {
			if (enabledButtons[i]) {
				totalWidth += buttonWidths[i];
				++activeCount;
			}
		}

		// Centre the enabled buttons, 4 pixels apart
		int x = game.screenWidth - totalWidth - (activeCount - 1) * 4 >> 1;

		// startX advances for every button, enabled or not, so each button keeps a fixed source
		// column; button 2 starts at 33 + 63 = 96.
		for (int i = 0; i < 3; i++) {
			if (enabledButtons[i]) {
				// Row 16 of the strip is the highlighted frame, shown for the selected button on
				// blink-on ticks.
				game.drawClipped(g, buttonsImage, startX, i == selectedButton && blinkOn ? 16 : 0, buttonWidths[i], 16, x, buttonsY);
				x += buttonWidths[i] + 4;
			}
			startX += buttonWidths[i];
		}
	}

	/**
	 * Cards overlap 13 px apart; returns the x just past the last card. In sub-state 2 only the
	 * first dealer card is face up.
	 */
	private final int drawHand(Graphics g, int index) {
		int x, y;

		if (index == 0) {
			x = 21;
			y = 80;
		} else {
			x = 21;
			y = 200;
		}

		int count = hands[index].size();
		for (int i = 0; i < count; i++) {
			boolean faceUp;
			if (index == 0 && i > 0 && game.subState == 2) {
				faceUp = false;
			} else {
				faceUp = true;
			}

			// Only the last card has its lower-right corner uncovered, so only it gets the bottom
			// labels.
			boolean hasNext = i < count - 1;

			drawCard(g, (Card) hands[index].elementAt(i), x, y, faceUp, hasNext);
			x += 13;
		}

		return x;
	}

	private final void drawCard(Graphics g, Card c, int x, int y, boolean faceUp, boolean hasNext) {
		// The face is column 0 of the card sheet and the back is column 33.
		game.drawClipped(g, cardsImage, faceUp ? 0 : 33, 0, 33, 44, x, y);
		if (!faceUp) {
			return;
		} else {
			if (c.rank != 12) {
				// Rank r uses label column 5 * (r + 2); suits 0–1 use row 0 and suits 2–3 row 7,
				// and rows from 14 on hold the bottom-corner variants.
				game.drawClipped(g, cardLabelsImage, 5 * (c.rank - 0 + 2), c.suit < 2 ? 0 : 7, 5, 7, x + 2 + 2, y + 2);
				if (!hasNext) {
					game.drawClipped(g, cardLabelsImage, 5 * (c.rank - 0 + 2), 14 + (c.suit < 2 ? 0 : 7), 5, 7, x + 33 - 2 - 2 - 5, y + 44 - 2 - 7);
				}
			} else {
				// Rank 12 is built from two label cells, columns 5 and 0, placed side by side.
				game.drawClipped(g, cardLabelsImage, 5, c.suit < 2 ? 0 : 7, 5, 7, x + 2, y + 2);
				game.drawClipped(g, cardLabelsImage, 0, c.suit < 2 ? 0 : 7, 5, 7, x + 2 + 5, y + 2);
				if (!hasNext) {
					game.drawClipped(g, cardLabelsImage, 5, 14 + (c.suit < 2 ? 0 : 7), 5, 7, x + 33 - 2 - 5, y + 44 - 2 - 7);
					game.drawClipped(g, cardLabelsImage, 0, 14 + (c.suit < 2 ? 0 : 7), 5, 7, x + 33 - 2 - 10, y + 44 - 2 - 7);
				}
			}

			// The suit symbol sits at column 9 * suit; row 8 holds the lower-corner variant.
			game.drawClipped(g, cardSymbolsImage, 9 * c.suit, 0, 9, 8, x + 2, y + 4 + 7);
			if (!hasNext) {
				game.drawClipped(g, cardSymbolsImage, 9 * c.suit, 8, 9, 8, x + 33 - 2 - 9, y + 44 - 4 - 7 - 8);
				return;
			}
		}
	}

	private final void drawTable(Graphics g) {
		game.drawClipped(g, game.guiImage, 0, 0, 240, 60, 0, 0);
		game.drawClipped(g, game.guiImage, 0, 56, 240, 24, 0, game.screenHeight - 24);
		// Soft-key labels are hidden while a popup or the menu is open.
		if (!game.popupOpen && !game.menuOpen) {
			if (showLeftArrow) {
				game.font.drawText(g, 5, game.screenHeight - 24 + 8, (byte) 0, game.texts[10]);
			}

			if (showRightArrow) {
				game.font.drawText(g, game.screenWidth - 5, game.screenHeight - 24 + 8, (byte) 1, game.texts[48]);
			}
		}

		game.drawNumber(g, game.displayedCredits, 14, 12, 96, 1);
		game.font.drawText(g, 61, 40, (byte) 2, game.texts[7]);
		// The right-hand figure shows the bet during play and the last win after settlement.
		game.drawNumber(g, showBet ? game.totalBet : game.displayedWin, 131, 12, 96, 1);
		game.font.drawText(g, 178, 40, (byte) 2, game.texts[showBet ? 8 : 9]);
	}

	/**
	 * Returns true when the state changed during this tick.
	 */
	public final boolean update() {
		switch (game.subState) {
			case 2:
				// The left arrow stays hidden while the menu is open; handleEvent restores it.
				if (showLeftArrow && game.softLeftHeld) {
					game.showMenu(2, null, menuItems, 0, true, true);
					showLeftArrow = false;
					return true;
				}

				return handlePlayerInput();
			case 3:
				return resolveDealer();
			case 5:
				return acceptRoundOver();
		}

		return false;
	}

	private final boolean acceptRoundOver() {
		if (!game.softRightHeld) {
			return false;
		}

		game.softRightHeld = false;
		game.previewImage = null;
		returnToBetting();
		return true;
	}

	private final boolean handlePlayerInput() {
		boolean changed = false;

		int oldButton = selectedButton;
		// Runs on the tick after a double. One card is dealt; if the hand did not bust, the
		// dealer's turn begins.
		if (pendingDouble) {
			pendingDouble = false;
			selectedButton = -1;
			blinkOn = true;
			tickCounter = 0;
			if (hitHand()) {
				revealDealerCard();
			}

			return true;
		}

		// Toggles the highlight every 16 ticks.
		if (++tickCounter >= 16) {
			tickCounter = 0;
			blinkOn = !blinkOn;
			changed = true;
		}

		if (selectedButton != -1 && game.leftHeld) {
			game.leftHeld = false;

			// Steps left, wrapping from 0 to 2 and skipping disabled buttons.
			do {
				if (--selectedButton < 0) {
					selectedButton = 2;
				}
			} while (!enabledButtons[selectedButton]);

			if (selectedButton != oldButton) {
				blinkOn = true;
				tickCounter = 0;
				changed = true;
			}
		} else if (selectedButton != -1 && game.rightHeld) {
			game.rightHeld = false;

			do {
				if (++selectedButton > 2) {
					selectedButton = 0;
				}
			} while (!enabledButtons[selectedButton]);

			if (selectedButton != oldButton) {
				blinkOn = true;
				tickCounter = 0;
				changed = true;
			}
		} else if (selectedButton != -1 && game.fireHeld) {
			game.fireHeld = false;
			switch (selectedButton) {
				case 0:
					hitHand();
					changed = true;
					break;
				case 1:
					// Doubling needs credits for twice the bet plus any insurance; with 100
					// credits and a bet of 40, 80 fits.
					if (game.credits - (game.totalBet << 1) - (insured ? insurance : 0) < 0) {
						game.showPopup(0, 0, game.texts[25], 2, true);
					} else {
						// Only the displayed credits change here; game.credits is charged at
						// settlement.
						game.totalBet <<= 1;
						game.displayedCredits = game.credits - game.totalBet - (insured ? insurance : 0);
						enabledButtons[1] = false;
						pendingDouble = true;
					}

					changed = true;
					break;
				default:
					// Insurance costs half the bet, shifted down: a bet of 25 costs 12.
					if (game.credits - game.totalBet - (game.totalBet >> 1) < 0) {
						game.showPopup(0, 0, game.texts[25], 2, true);
					} else {
						game.displayedCredits = game.credits - game.totalBet - (game.totalBet >> 1);
						enabledButtons[2] = false;
						insured = true;
						insurance = game.totalBet >> 1;
						selectFirstButton();
					}

					changed = true;
			}
		} else if (showRightArrow && game.softRightHeld) {
			revealDealerCard();
			return true;
		}

		return changed;
	}

	/**
	 * Deals one player card and turns off double and insurance; reaching 21 also turns off hit.
	 * Returns false on a bust.
	 */
	private final boolean hitHand() {
		enabledButtons[2] = false;
		enabledButtons[1] = false;
		dealCard(1);
		int total = handValue(1);
		if (total == 21) {
			enabledButtons[0] = false;
		}

		selectFirstButton();
		handLabels[1] = String.valueOf(total);
		if (total > 21) {
			for (int i = 0; i < 3; ++i) {
				enabledButtons[i] = false;
			}

			// A bust never reaches resolveDealer, so the bet and any insurance are charged here.
			game.credits = game.displayedCredits = game.credits - game.totalBet - (insured ? insurance : 0);
			game.showPopup(0, 3, new StringBuffer().append(game.texts[49]).append(total).append(game.texts[50]).toString(), 3, true);
			return false;
		}

		return true;
	}

	/**
	 * Enters sub-state 3, where drawHand shows every dealer card face up; the tick reset makes the
	 * first dealer step wait 24 ticks.
	 */
	private final void revealDealerCard() {
		game.softRightHeld = false;
		showRightArrow = false;
		showLeftArrow = false;

		for (int i = 0; i < 3; ++i) {
			enabledButtons[i] = false;
		}

		tickCounter = 0;
		handLabels[0] = String.valueOf(handValue(0));
		game.subState = 3;
	}

	/**
	 * Acts once every 24 ticks and draws while the total is below 17. Because handValue already
	 * counts an ace as 11 when that fits, a soft 17 stands.
	 */
	private final boolean resolveDealer() {
		++tickCounter;
		if (tickCounter < 24) {
			return false;
		} else {
			tickCounter = 0;
			int dealerTotal = handValue(0);
			if (dealerTotal < 17) {
				dealCard(0);
				handLabels[0] = String.valueOf(handValue(0));
				return true;
			} else {
				boolean dealerNatural = isBlackjack(0);
				// 0 is a loss, 1 a win and 2 a push.
				int result;
				if (dealerTotal > 21) {
					result = 1;
				} else {
					int playerTotal = handValue(1);
					if (playerTotal > dealerTotal) {
						result = 1;
					} else if (playerTotal < dealerTotal) {
						result = 0;
					} else if (dealerTotal == 21) {
						boolean playerNatural = isBlackjack(1);
						if (playerNatural & !dealerNatural) {
							result = 1;
						} else if (dealerNatural & !playerNatural) {
							result = 0;
						} else {
							result = 2;
						}
					} else {
						result = 2;
					}
				}

				game.displayedWin = 0L;
				game.winnings = 0L;
				showBet = false;
				// Insurance is lost without a dealer natural and pays twice its amount with one;
				// insurance 10 adds 20.
				if (insured) {
					if (!dealerNatural) {
						game.credits -= insurance;
					} else {
						game.credits += insurance << 1;
						game.displayedWin = insurance << 1;
						game.winnings = game.displayedWin;
					}
				}

				switch (result) {
					case 0:
						game.credits = game.displayedCredits = game.credits - game.totalBet;
						// A main-bet loss clears the win display even when insurance paid.
						if (insured && dealerNatural) {
							game.displayedWin = 0L;
							game.winnings = 0L;
							game.showPopup(0, 3, game.texts[52], 2, true);
						} else {
							game.showPopup(0, 3, game.texts[33], 2, true);
						}
						break;
					case 1:
						if (isBlackjack(1)) {
							// A natural pays 3:2 in integer arithmetic: a bet of 10 wins 15, a bet
							// of 5 wins 7.
							game.winnings += game.totalBet * 3L / 2L;
						} else {
							game.winnings += game.totalBet;
						}

						game.credits = game.displayedCredits = game.credits + game.winnings;
						game.displayedWin = game.winnings;
						game.showPopup(0, 3, new StringBuffer().append(game.texts[31]).append(game.winnings).append(game.texts[32]).toString(), 2, true);
						break;
					default:
						// On a push the stake is kept and the display catches up with any
						// insurance change.
						game.displayedCredits = game.credits;
						if (insured && dealerNatural) {
							game.showPopup(0, 3, new StringBuffer().append(game.texts[53]).append(game.winnings).append(game.texts[54]).toString(), 2, true);
						} else {
							game.showPopup(0, 3, game.texts[51], 2, true);
						}
				}

				return true;
			}
		}
	}

	private final void dealCard(int index) {
		// Redraw until the card appears fewer than six times across both hands
		while (true) {
			// Math.abs of the remainder gives a rank of 0–12 and a suit of 0–3, because a
			// remainder's magnitude is below the divisor.
			Card c = new Card((byte) Math.abs(game.random.nextInt() % 13), (byte) Math.abs(game.random.nextInt() % 4));
			if (countMatchingCards(0, c) + countMatchingCards(1, c) < 6) {
				hands[index].addElement(c);
				return;
			}
		}
	}

	/**
	 * Aces start at 11. Ace, ace, 9 gives 31, which the loop below cuts to 21.
	 */
	private final int handValue(int index) {
		int total = 0;

		int aces = 0;
		int count = hands[index].size();
		for (int i = 0; i < count; i++) {
			byte rank = ((Card) hands[index].elementAt(i)).rank;
			total += cardValue(rank);
			if (rank == 11) {
				aces++;
			}
		}

		// Count aces as 1 instead of 11 while the hand would bust
		while (aces > 0 && total > 21) {
			total -= 10;
			--aces;
		}

		return total;
	}

	private final boolean isBlackjack(int index) {
		// Only a two-card hand can count as a natural.
		if (hands[index].size() != 2) {
			return false;
		}

		return handValue(index) == 21;
	}

	/**
	 * Ranks 0–7 are worth 2–9 and rank 11 is worth 11; ranks 8, 9, 10 and 12 are worth 10.
	 */
	private final int cardValue(int rank) {
		switch (rank) {
			case 0:
				return 2;
			case 1:
				return 3;
			case 2:
				return 4;
			case 3:
				return 5;
			case 4:
				return 6;
			case 5:
				return 7;
			case 6:
				return 8;
			case 7:
				return 9;
			case 8:
			case 9:
			case 10:
			default:
				return 10;
			case 11:
				return 11;
		}
	}

	private final int countMatchingCards(int handIndex, Card card) {
		int count = 0;

		int cardCount = hands[handIndex].size();
		for (int i = 0; i < cardCount; i++) {
			Card c = (Card) hands[handIndex].elementAt(i);
			if (c.rank == card.rank && c.suit == card.suit) {
				count++;
			}
		}

		return count;
	}

	public final void enter() {
		showBet = true;
		showLeftArrow = true;
		showRightArrow = true;
		// Ids handled by handleEvent, where 22 and 23 both toggle music.
		menuItems = new int[]{22, 17, 15};
		game.toggleSoundItem(menuItems);
		tableImage = game.loadImage(tableImage, "/b_table.png");
		buttonsImage = game.loadImage(buttonsImage, "/b_buttons.png");
		cardsImage = game.loadImage(cardsImage, "/b_cards.png");
		cardLabelsImage = game.loadImage(cardLabelsImage, "/b_clab.png");
		cardSymbolsImage = game.loadImage(cardSymbolsImage, "/b_csym.png");
		selectedButton = -1;
		blinkOn = false;
		// These arrays must exist before startRound clears them.
		hands = new Vector[2];
		hands[0] = new Vector(12);
		hands[1] = new Vector(12);
		handLabels = new String[2];
		buttonWidths = new int[3];
		enabledButtons = new boolean[3];
		buttonWidths[0] = 33;
		buttonWidths[1] = 63;
		buttonWidths[2] = 85;
		// Places the button row 16 px above the 24 px bottom bar.
		buttonsY = game.screenHeight - 24 - 16 - 16;
		game.subState = 2;
		startRound();
		game.playIngameMusic();
	}

	public final void exit() {
		tableImage = null;
		buttonsImage = null;
		cardsImage = null;
		cardLabelsImage = null;
		cardSymbolsImage = null;
	}

	/**
	 * With fewer than 2 credits it shows a popup with action 2, or action 1 at zero credits, which
	 * resets credits to 100. Otherwise it asks for a stake between smallStep and the lesser of
	 * largeStep and credits, and that popup returns as action 4.
	 */
	private final void startRound() {
		handLabels[1] = null;
		handLabels[0] = null;
		hands[1].removeAllElements();
		hands[0].removeAllElements();
		game.totalBet = 0L;
		game.displayedCredits = game.credits;
		pendingDouble = false;
		insured = false;
		if (game.credits < 2) {
			game.showPopup(0, game.credits > 0 ? 2 : 1, game.texts[game.credits > 0 ? 25 : 26], 2, true);
		} else {
			game.evenStep = true;
			game.minAmount = game.smallStep();
			game.maxAmount = Math.min(game.largeStep(), game.credits);
			game.showPopup(2, 4, game.texts[34], 2, true);
		}

	}

	private final void dealOpeningHands() {
		for (int i = 0; i < 2; i++) {
			// Cards alternate player, dealer, player, dealer.
			dealCard(1);

			dealCard(0);
		}

		blinkOn = true;
		tickCounter = 0;
		int playerTotal = handValue(1);
		enabledButtons[0] = playerTotal != 21;
		// Double is offered only on totals 9–11, and insurance only when the dealer's face-up card
		// has rank 11.
		enabledButtons[1] = playerTotal >= 9 && playerTotal <= 11;
		enabledButtons[2] = ((Card) hands[0].elementAt(0)).rank == 11;
		selectFirstButton();
		handLabels[1] = String.valueOf(playerTotal);
	}

	/**
	 * Selects the lowest enabled button, or -1 if none is enabled.
	 */
	private final void selectFirstButton() {
		selectedButton = -1;

		for (int i = 0; selectedButton == -1 && i < 3; ++i) {
			if (enabledButtons[i]) {
				selectedButton = i;
			}
		}

	}

	/**
	 * Action ids are the second argument of the showPopup calls in this class.
	 */
	public void handleAction(int action, boolean confirmed) {
		switch (action) {
			case 1:
				game.credits = game.displayedCredits = 100;
				startRound();
				break;
			case 2:
				if (confirmed) {
					if (game.totalBet != 0) {
						// Leaving mid-round forfeits the stake and any insurance.
						game.credits -= game.totalBet + (insured ? insurance : 0);
					}

					game.closeScreen();
				}
				break;
			case 3:
				// If updateLevel returns true, a popup with action 5 loads a preview instead of
				// starting a new round.
				if (!game.updateLevel()) {
					returnToBetting();
				} else {
					game.showPopup(0, 5, game.texts[38], 2, true);
				}
				break;
			case 4:
				if (!confirmed) {
					game.closeScreen();
				} else {
					game.totalBet = game.amount;
					game.displayedCredits = game.credits - game.totalBet;
					dealOpeningHands();
				}
				break;
			case 5:
				game.loadPreview(game.unlockedLevel);
		}

	}

	private final void returnToBetting() {
		showLeftArrow = true;
		showRightArrow = true;
		game.subState = 2;
		showBet = true;
		startRound();
	}

	/**
	 * Event type 2 matches the id given to showMenu in update; confirmed items run their action,
	 * and toggling music saves the game and sets menuOpen again.
	 */
	public final void handleEvent(int eventType, int itemId, boolean confirmed) {
		switch (eventType) {
			case 2:
				showLeftArrow = true;
				if (confirmed) {
					switch (itemId) {
						default:
							break;
						case 15:
							game.showPopup(1, 2, new StringBuffer().append(game.texts[55]).append(game.texts[35]).toString(), 2, true);
							break;
						case 17:
							game.showPopup(0, 0, game.texts[47], 2, true);
							break;
						case 22:
						case 23:
							if (game.musicMode == 1) {
								game.musicMode = 0;
								game.stopMusic();
							} else {
								game.musicMode = 1;
								game.playIngameMusic();
							}

							game.toggleSoundItem(menuItems);
							game.saveGame();
							game.menuOpen = true;
					}
				}
		}

	}
}
