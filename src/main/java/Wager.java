/**
 * Holds an amount staked on a spot, with a chip tier.
 */
public class Wager {
	public short spot;
	public short chipTier;
	public long amount;

	public Wager(short spot, long amount) {
		this.spot = spot;
		this.amount = amount;
	}
}
