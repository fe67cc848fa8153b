public class Wager {
	public short seat;
	public short multiplier;
	public long amount;

	public Wager(short seat, long amount) {
		this.seat = seat;
		this.amount = amount;
	}
}
