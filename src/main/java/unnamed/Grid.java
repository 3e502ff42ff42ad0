/*
 * Stores pieces in a row-major array. Placement only fills empty cells and returns the piece on
 * success, or null when the cell is taken or the grid is full.
 */
package unnamed;

public final class Grid {
	private Piece[][] cells;

	public Grid(int columns, int rows) {
		cells = new Piece[rows][columns];
	}

	public final int getWidth() {
		return cells[0].length;
	}

	public final int getHeight() {
		return cells.length;
	}

	/**
	 * Scans row by row, left to right, and takes the first empty cell.
	 */
	public final Piece addPiece(Piece piece) {
		for (int row = 0; row < getHeight(); row++) {
			for (int col = 0; col < getWidth(); col++) {
				if (getPiece(col, row) == null) {
					return placePiece(piece, col, row);
				}
			}
		}
		return null;
	}

	public final Piece dropPiece(Piece piece, Cell cell) {
		if (cell != null) {
			return placePiece(piece, cell.column, cell.row);
		} else {
			return addPiece(piece);
		}
	}

	public final Piece placePiece(Piece piece, int col, int row) {
		if (getPiece(col, row) == null) {
			setPiece(col, row, piece);
			return piece;
		} else {
			return null;
		}
	}

	public final Piece getPiece(Cell cell) {
		if (cell != null) {
			return getPiece(cell.column, cell.row);
		} else {
			return null;
		}
	}

	/**
	 * Out-of-range coordinates read as null, which placePiece treats as empty.
	 */
	public final Piece getPiece(int col, int row) {
		if (col < getWidth() && col >= 0 && row < getHeight() && row >= 0) {
			return cells[row][col];
		} else {
			return null;
		}
	}

	public final void setPiece(Cell cell, Piece piece) {
		setPiece(cell.column, cell.row, piece);
	}

	/**
	 * Unlike getPiece, this does no bounds check, so the array throws on bad coordinates.
	 */
	public final void setPiece(int col, int row, Piece piece) {
		cells[row][col] = piece;
	}
}
