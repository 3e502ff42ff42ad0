package unnamed;

/**
 * Public mutable fields; instances are compared by identity in Game.
 */
public final class Piece {

	public String label;
	public short strength;
	public short mobility;

	public Piece(String label, short strength, short mobility) {
		this.label = label;
		this.strength = strength;
		this.mobility = mobility;
	}
}
