/*
 * Turns a number's text into a fixed-width field: a sign column, a mantissa padded or cut to
 * width-3 characters, and either a three-character exponent or three spaces.
 */
package unnamed;

public final class NumberFormatter {

	private int width = 15;

	public NumberFormatter() {
	}

	public NumberFormatter(int width) {
		this.width = width;
	}

	public final String format(String text) {
		int e = 0;
		boolean hadEPlus = false;
		if (text != null)
			text = text.trim();
		if (text == null || text.length() == 0) {
			text = "0";
		}

		// A trailing "e+" is completed to exponent 0 and still shows as " 00".
		if (text.endsWith("e+")) {
			text += "00";
			hadEPlus = true;
		}

		// The default width of 15 gives 11 digits and plain form for exponents -9 through 10;
		// other values are rewritten as a mantissa and an exponent.
		int prec = width - 2 - 2;

		int maxE = prec - 1;
		int minE = 1 - maxE;
		CalcState x = new CalcState(text);
		int e2 = x.getDecimalExponent();
		String text2 = text;
		if ((x.isEqualTo(CalcState.ZERO) || e2 >= minE) && e2 <= maxE) {
			int i = text.toLowerCase().indexOf("e");
			if (i > 0) {
				text2 = text.substring(0, i);
				if (i < (text.length() - 1)) {
					String sub = text.substring(i + 1);
					if (sub.startsWith("+")) {
						sub = sub.substring(1);
					}

					e = Integer.parseInt(sub);
				}
			}
		} else {
			// didn't fit well enough, go to scientific notation
			e = e2;
			text2 = x.divide(x.pow10(e)).toString();
		}

		// For example, "1234" becomes " 1234." padded to 12 characters, then three spaces are
		// added, giving 15 in all.
		text2 = padFraction(text2, prec + 1);
		if (e != 0 || hadEPlus) {
			text2 += formatInt(e, 2);
		} else {
			text2 += repeat(' ', width - prec - 1);
		}

		return text2;
	}

	/**
	 * Keeps the last width digits behind a sign or a space: 5 gives " 05", -5 gives "-05", and 123
	 * gives " 23".
	 */
	private String formatInt(int n, int width) {
		boolean neg = false;
		if (n < 0) {
			neg = true;
			n *= -1;
		}

		String text = repeat('0', width) + n;
		int length = text.length();
		if (length != width) {
			text = text.substring(length - width, length);
		}

		return (neg ? "-" : " ") + text;
	}

	private String padFraction(String text, int width) {
		if (!text.startsWith("-") && !text.startsWith(" ")) {
			text = " " + text;
		}

		if (text.indexOf(".") < 0) {
			text += ".";
		}

		return (text + repeat(' ', width)).substring(0, width);
	}

	private String repeat(char c, int count) {
		char[] text = new char[count];
		for (int i = 0; i < count; i++)
			text[i] = c;
		return new String(text);
	}
}
