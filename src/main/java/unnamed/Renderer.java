package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Renderer
{
	/**
	 * How many digit cells fit in the given width in pixels.
	 */
	int getDigitCapacity(int width);

	int getHeight();

	void drawLabel(Graphics g, int width, String label);
}
// EOF
