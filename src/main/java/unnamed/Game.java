/*
 * Keeps a growing list of grids arranged as a binary tree by index: grid 0 leads to grid 1, and
 * grid i (from 1) leads to 2i on move -1 and to 2i+1 otherwise. placePiece fills grids in index
 * order and appends new grids with marker pieces as needed. finish then removes markers that lead
 * nowhere and copies missing cells down from the nearest ancestor. applyMove walks the tree from
 * the current grid, falling back to grid 0 on move -3 or when the child does not exist.
 */
package unnamed;

import java.util.Vector;

public final class Game {

	private static final Cell firstMarker = new Cell(0, 3);
	private static final Cell secondMarker = new Cell(1, 3);

	private static final Piece lastPiece = new Piece("LAST x", (short) 37, (short) 0);
	private static final Piece piPiece = new Piece("PI", (short) 15, (short) 0);

	public short columns;
	public short rows;
	private Vector grids;
	private short currentIndex = 0;
	/**
	 * The current grid is cached; it stays null while grids is empty, so getCurrentGrid fetches it
	 * again later.
	 */
	private Grid currentGrid = null;

	public Game(short columns, short rows) {
		this.columns = columns;
		this.rows = rows;
		initialize();
	}

	public final Grid getCurrentGrid() {
		if (currentGrid == null) {
			currentGrid = getGrid(currentIndex);
		}

		return currentGrid;
	}

	public final void initialize() {
		grids = new Vector();
		restart();
	}

	public final void restart() {
		currentIndex = 0;
		currentGrid = getGrid((short) 0);
	}

	public final void applyMove(short move) {
		if (move == -3) {
			restart();
		} else {
			currentIndex = childIndex(currentIndex, move);
		}

		Grid grid = getGrid(currentIndex);
		if (grid != null) {
			currentGrid = grid;
		} else {
			// A child index past the end of grids sends play back to grid 0.
			restart();
		}
	}

	/**
	 * Searches grids by index and each grid row by row, matching by reference, and returns the
	 * first hit or null.
	 */
	private Cell findPiece(Piece piece) {
		for (int i = 0; i < grids.size(); i++) {
			Cell cell = findPieceIn(piece, (Grid) grids.elementAt(i));
			if (cell != null) {
				return cell;
			}
		}

		return null;
	}

	private Cell findPieceIn(Piece piece, Grid grid) {
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				if (grid.getPiece(col, row) == piece) {
					return new Cell(col, row);
				}
			}
		}

		return null;
	}

	/**
	 * Tries indices 0 to 999 in turn. An existing grid takes the piece if the cell is free, or any
	 * free cell when the cell is null; past the end a new grid is appended and tried. If every
	 * attempt fails, the piece is not placed.
	 */
	public final void placePiece(Piece piece, Cell cell) {
		for (short i = 0; i < 1000; i++) {
			if (tryExistingGrid(piece, i, cell) || tryNewGrid(piece, i, cell)) {
				return;
			}
		}

	}

	private boolean tryNewGrid(Piece piece, int i, Cell cell) {
		if (i > grids.size() - 1) {
			Grid grid = new Grid(columns, rows);
			grids.addElement(grid);
			placeFirstMarker(grid);
			// Grid 0 gets only the first marker; later grids also get the second. Both are placed
			// before the piece, so a piece aimed at a marker cell fails in that grid.
			if (i > 0) {
				placeSecondMarker(grid);
			}

			if (cell != null) {
				if (grid.dropPiece(piece, cell) != null) {
					return true;
				}
			} else if (grid.addPiece(piece) != null) {
				return true;
			}
		}

		return false;
	}

	private boolean tryExistingGrid(Piece piece, int i, Cell cell) {
		Grid g;
		if (i < 0 || i >= grids.size()) {
			return false;
		}

		g = (Grid) grids.elementAt(i);
		if (g.dropPiece(piece, cell) != null) {
			return true;
		}

		return false;
	}

	public final void placeFirstMarker(Grid grid) {
		grid.dropPiece(new Piece("f", (short) -1, (short) 3), firstMarker);
	}

	public final void placeSecondMarker(Grid grid) {
		grid.dropPiece(new Piece("g", (short) -2, (short) 4), secondMarker);
	}

	public final void dropPiece(Piece piece) {
		Cell cell = null;
		placePiece(piece, cell);
	}

	/**
	 * If the anchor is found nowhere, the cell is null and the piece goes to the first free cell.
	 */
	public final void placePiece(Piece piece, Piece anchor) {
		placePiece(piece, findPiece(anchor));
	}

	public final void finish() {
		addMarkers();
		fillHoles();
	}

	/**
	 * A marker stays only if the grid its move leads to exists. With 6 grids, grid 2 keeps both
	 * markers (children 4 and 5), while grid 3 loses both (children 6 and 7). An empty
	 * first-marker cell then gets a piece with key code -3.
	 */
	private void addMarkers() {
		for (short i = 0; i < grids.size(); i++) {
			Grid grid = (Grid) grids.elementAt(i);
			short ci = childIndex(i, (short) -1);
			if (ci > grids.size() - 1) {
				grid.setPiece(firstMarker, null);
			}

			ci = childIndex(i, (short) -2);
			if (ci > grids.size() - 1) {
				grid.setPiece(secondMarker, null);
			}

			if (grid.getPiece(firstMarker) == null) {
				grid.setPiece(firstMarker, new Piece("c", (short) -3, (short) 5));
			}
		}

	}

	private void fillHoles() {
		for (short i = 0; i < grids.size(); i++) {
			Grid grid = (Grid) grids.elementAt(i);
			for (int col = 0; col < columns; col++) {
				for (int row = 0; row < rows; row++) {
					// The first-marker cell is skipped; after addMarkers it is never empty.
					if (grid.getPiece(col, row) == null && !isFirstMarker(col, row)) {
						fillCell(i, grid, col, row);
					}
				}
			}
		}

	}

	/**
	 * Copies the piece from the nearest ancestor that has one at this cell, so grid 0's holes stay
	 * empty. The second-marker cell gets piPiece on odd indices and lastPiece on even ones.
	 */
	private void fillCell(short i, Grid grid, int col, int row) {
		if (!isSecondMarker(col, row)) {
			for (short pi = parentIndex(i); pi >= 0; pi = parentIndex(pi)) {
				Grid pg = getGrid(pi);
				Piece p = pg.getPiece(col, row);
				if (p != null) {
					grid.setPiece(col, row, p);
					return;
				}
			}
		} else {
			grid.setPiece(col, row, i % 2 == 1 ? piPiece : lastPiece);
		}

	}

	private boolean isFirstMarker(int col, int row) {
		if (col == firstMarker.column && row == firstMarker.row) {
			return true;
		}

		return false;
	}

	private boolean isSecondMarker(int col, int row) {
		if (col == secondMarker.column && row == secondMarker.row) {
			return true;
		}

		return false;
	}

	private Grid getGrid(short i) {
		if (i < grids.size()) {
			return (Grid) grids.elementAt(i);
		}
		return null;
	}

	/**
	 * Any index below 1 leads to i+1 whatever the move. For example, childIndex(3, -1) is 6 and
	 * any other move from 3 gives 7.
	 */
	public final short childIndex(short i, short move) {
		if (i < 1) {
			return (short) (i + 1);
		} else if (move == -1) {
			return (short) (2 * i);
		} else {
			return (short) (2 * i + 1);
		}
	}

	/**
	 * Inverse of childIndex: 6 and 7 both give 3, 1 gives 0, and 0 gives -1, which ends ancestor
	 * walks.
	 */
	public final short parentIndex(short i) {
		if (i < 2) {
			return (short) (i - 1);
		}
		if (i % 2 == 0) {
			return (short) (i / 2);
		}
		return (short) ((i - 1) / 2);
	}
}
