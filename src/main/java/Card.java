/**
 * Holds a card's rank (0–12) and suit (0–3) as bytes.
 */
public class Card {
	public byte rank;
	public byte suit;

	public Card(byte rank, byte suit) {
		this.rank = rank;
		this.suit = suit;
	}
}
