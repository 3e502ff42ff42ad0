/*
 * Lists a CalcEngine's five tvm values as labelled text items in the order n, i, PV, PMT, FV. Each
 * showValues call refreshes all five from the engine's current fields through toString.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class TimeValueForm extends Form
{
	private StringItem nItem = new StringItem("n:", "");
	private StringItem iItem = new StringItem("i:", "");
	private StringItem pvItem = new StringItem("PV:", "");
	private StringItem pmtItem = new StringItem("PMT:", "");
	private StringItem fvItem = new StringItem("FV:", "");

	public void showValues(CalcEngine c)
	{
		nItem.setText(c.tvmN.toString());
		iItem.setText(c.tvmI.toString());
		pvItem.setText(c.tvmPv.toString());
		pmtItem.setText(c.tvmPmt.toString());
		fvItem.setText(c.tvmFv.toString());
	}

	public TimeValueForm(String name)
	{
		super(name);
		append(nItem);
		append(iItem);
		append(pvItem);
		append(pmtItem);
		append(fvItem);
	}
}
// EOF
