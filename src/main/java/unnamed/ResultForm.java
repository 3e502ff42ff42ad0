/*
 * Shows a CalcEngine's four stack values as labelled text items, with T appended first and X last.
 * showValues copies the engine's current display, Y, Z and T texts into them.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class ResultForm extends Form
{
	private StringItem t;
	private StringItem z;
	private StringItem y;
	private StringItem x = new StringItem("X:", "");

	public void showValues(CalcEngine c)
	{
		x.setText(c.displayText);
		y.setText(c.yText);
		z.setText(c.zText);
		t.setText(c.tText);
	}

	public ResultForm(String name)
	{
		super(name);
		y = new StringItem("Y:", "");
		z = new StringItem("Z:", "");
		t = new StringItem("T:", "");
		append(t);
		append(z);
		append(y);
		append(x);
	}
}
// EOF
