public class Card {
	public byte rank;
	public byte suit;
	private final BlackjackScreen owner;

	public Card(BlackjackScreen owner, byte rank, byte suit) {
		this.owner = owner;
		this.rank = rank;
		this.suit = suit;
	}
}
