/*
 * Checks the 13-character field: null and blank print as zero, and a bare trailing exponent is
 * filled in as 00. Nine digits stay plain and ten switch to exponent 09; 0.0000001 stays plain but
 * 0.00000001 becomes 1. with -08.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumberFormatterTest {

	private final NumberFormatter formatter = new NumberFormatter(13);

	@Test
	public void formatsBlankAsZeroAndCompletesTrailingExponent() {
		assertEquals(" 0.          ", formatter.format(null));
		assertEquals(" 0.          ", formatter.format("  "));
		assertEquals(" 1.5       00", formatter.format("1.5e+"));
	}

	@Test
	public void switchesToScientificPastEachBound() {
		assertEquals(" 123456789   ", formatter.format("123456789"));
		assertEquals(" 1.2345678 09", formatter.format("1234567890"));
		assertEquals(" 0.0000001   ", formatter.format("0.0000001"));
		assertEquals(" 1.       -08", formatter.format("0.00000001"));
		assertEquals("-42.         ", formatter.format("-42"));
	}
}
