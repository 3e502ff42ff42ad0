package unnamed;

/**
 * A column and row on a Grid; public mutable fields, like Piece.
 */
public final class Cell {

	public int column;
	public int row;

	/**
	 * No range check is done: values outside any Grid are kept exactly as given.
	 */
	public Cell(int column, int row) {
		this.column = column;
		this.row = row;
	}
}
