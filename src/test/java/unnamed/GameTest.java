/*
 * Drops twelve pieces into a 3-by-4 Game and follows applyMove through its grid pages. Move -1
 * from the main page opens page f, and a second -1 there comes back to the same main Grid object.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class GameTest {

	@Test
	public void fillsPagesAndGoesBackToTheMainPage() {
		Game game = new Game((short) 3, (short) 4);
		for (int i = 0; i < 12; i++) {
			game.dropPiece(new Piece("p" + i, (short) i, (short) 0));
		}
		game.finish();
		Grid main = game.getCurrentGrid();
		assertEquals("f", main.getPiece(0, 3).label);

		// Page f holds the last piece dropped at (0,0) and c at (0,3).
		game.applyMove((short) -1);
		Grid f = game.getCurrentGrid();
		assertEquals("p11", f.getPiece(0, 0).label);
		assertEquals("c", f.getPiece(0, 3).label);
		assertEquals("p1", f.getPiece(1, 0).label);

		// page f has no child page for f: back to the main page
		game.applyMove((short) -1);
		assertSame(main, game.getCurrentGrid());
		game.applyMove((short) -1);
		game.applyMove((short) -3);
		assertSame(main, game.getCurrentGrid());
	}
}
