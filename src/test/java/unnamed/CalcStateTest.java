/*
 * Checks CalcState's decimal arithmetic and printing, and the PreciseMath functions built on it.
 * Results are compared as strings or against java.lang.Math within 1e-14 or 1e-15. Values come
 * from text through v, next to the shared constants ZERO and ONE, and one test clears and then
 * reads the class-wide status flags.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CalcStateTest {

	static CalcState v(String text) {
		return new CalcState(text);
	}

	@Test
	public void parsesAndPrintsPlainAndScientificValues() {
		// Integers print with a trailing point. Values up to 1e19 print in plain form; from 1e20
		// they print in 17-digit scientific form, rounded at the 17th digit, so ...56789012
		// becomes ...568.
		assertEquals("12345.", v("12345").toString());
		assertEquals("-0.00012", v("-0.00012").toString());
		assertEquals("0.", v("0").toString());
		// -0 plus zero prints as an unsigned 0.
		assertEquals("0.", v("-0").add(CalcState.ZERO).toString());
		assertEquals("10000000000000000000.", v("1e19").toString());
		assertEquals("1.0000000000000000e20", v("1e20").toString());
		assertEquals("-1.5000000000000000e-12", v("-1.5e-12").toString());
		assertEquals("1.2345678901234568e20", v("1234567890123456789012").toString());
		// Printing and then parsing again gives an equal value.
		assertTrue(v("1.5e-12").isEqualTo(v(v("1.5e-12").toString())));
		assertEquals("-Infinity", v("-Infinity").toString());
	}

	@Test
	public void signalsDivisionByZeroAndInvalidResults() {
		// Division by zero gives an infinity with the dividend's sign; 0/0, infinity minus
		// infinity, infinity times zero and the square root of a negative give NaN.
		CalcState infinity = CalcState.ONE.divide(CalcState.ZERO);
		assertEquals("Infinity", infinity.toString());
		assertEquals("-Infinity", v("-1").divide(CalcState.ZERO).toString());
		assertEquals("NaN", CalcState.ZERO.divide(CalcState.ZERO).toString());
		assertEquals("NaN", infinity.add(infinity.negate()).toString());
		assertEquals("NaN", infinity.multiply(CalcState.ZERO).toString());
		assertEquals("NaN", v("-4").sqrt().toString());
		// The status is cleared first so INVALID can only come from the NaN comparisons; NaN is
		// neither less than nor equal to anything, itself included.
		CalcState.setStatus(0);
		assertFalse(v("NaN").isLessThan(CalcState.ONE));
		assertFalse(v("NaN").isEqualTo(v("NaN")));
		assertEquals(CalcState.INVALID, CalcState.getStatus() & CalcState.INVALID);
	}

	@Test
	public void roundsHalfToEvenAndFloorsDown() {
		// Ties round to the even neighbour: 2.5 to 2, 3.5 to 4, -2.5 to -2. floor goes toward
		// minus infinity, 2/3 prints 20 digits, and 7 remainder 2 is 7-4*2 = -1.
		assertEquals("2.", v("2.5").roundHalfEven().toString());
		assertEquals("4.", v("3.5").roundHalfEven().toString());
		assertEquals("-2.", v("-2.5").roundHalfEven().toString());
		assertEquals("3.", v("2.6").roundHalfEven().toString());
		assertEquals("-3.", v("-2.5").floor().toString());
		assertEquals("0.66666666666666666667", v("2").divide(v("3")).toString());
		assertEquals("-1.", v("7").remainder(v("2")).toString());
	}

	@Test
	public void rejectsFractionalPowersOfNegativesAndNegativeFactorialsAndLogs() {
		// A negative base is accepted only with a whole exponent; factorial and ln return NaN for
		// negatives, and 0! is 1.
		assertEquals("NaN", PreciseMath.pow(v("-8"), v("0.5")).toString());
		assertEquals("-8.", PreciseMath.pow(v("-2"), v("3")).toString());
		assertEquals("0.25", PreciseMath.pow(v("2"), v("-2")).toString());
		assertEquals("NaN", PreciseMath.factorial(v("-1")).toString());
		assertEquals("1.", PreciseMath.factorial(v("0")).toString());
		assertEquals("NaN", PreciseMath.ln(v("-1")).toString());
	}

	@Test
	public void reducesLogAndTrigArgumentsInEachRange() {
		// The arguments are chosen away from the central ranges: a large and a small log, negative
		// sine and arctangent, cosine of 2, and negative acos and exp inputs.
		assertEquals(Math.log(1e10), Double.parseDouble(PreciseMath.ln(v("1e10")).toString()), 1e-14);
		assertEquals(Math.log(0.001), Double.parseDouble(PreciseMath.ln(v("0.001")).toString()), 1e-14);
		assertEquals(Math.sin(-1), Double.parseDouble(PreciseMath.sin(v("-1")).toString()), 1e-15);
		assertEquals(Math.cos(2), Double.parseDouble(PreciseMath.cos(v("2")).toString()), 1e-15);
		assertEquals(Math.atan(-2), Double.parseDouble(PreciseMath.atanPrecise(v("-2")).toString()), 1e-15);
		assertEquals(Math.acos(-0.5), Double.parseDouble(PreciseMath.acos(v("-0.5")).toString()), 1e-15);
		assertEquals(Math.exp(-1), Double.parseDouble(PreciseMath.exp(v("-1")).toString()), 1e-15);
	}
}
