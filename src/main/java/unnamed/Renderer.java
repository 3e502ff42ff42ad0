package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Renderer
{
	/**
	 * The height in pixels of the given row, used to lay rows out.
	 */
	int getRowHeight(int aChild);

	int getRowCount();

	void drawLabel(Graphics g, int index, String label);
}
// EOF
