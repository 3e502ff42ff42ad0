/*
 * Holds a piece's label, key code and style; Game compares pieces by reference.
 */
package unnamed;

public final class Piece {

	public String label;
	public short keyCode;
	public short style;

	public Piece(String label, short keyCode, short style) {
		this.label = label;
		this.keyCode = keyCode;
		this.style = style;
	}
}
