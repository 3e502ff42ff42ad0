/*
 * Calls the static Solver methods directly with CalcState inputs and checks edge cases.
 * solveFutureValue takes periods, rate in percent, present value and payment; solvePeriods takes
 * rate, present value, payment and future value.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SolverTest {

	static CalcState v(String text) {
		return new CalcState(text);
	}

	@Test
	public void refusesRatesBelowMinusHundredPercentAndNegativePeriods() {
		// A rate of -150% or a negative period count gives null instead of a value.
		assertNull(Solver.solveFutureValue(v("10"), v("-150"), v("-1000"), v("0")));
		assertNull(Solver.solveFutureValue(v("-10"), v("5"), v("-1000"), v("0")));
	}

	@Test
	public void usesThePeriodCountAtZeroRate() {
		// At a zero rate FV = -(PV + n*PMT) = -(-1000 - 100) = 1100.
		assertEquals("1100.", Solver.solveFutureValue(v("10"), v("0"), v("-1000"), v("-10")).toString());
	}

	@Test
	public void roundsSolvedPeriodsUpOnlyPastStep() {
		// 5.377 periods count as 6; 10.005 periods as 10
		assertEquals("6.", Solver.solvePeriods(v("5"), v("-1000"), v("0"), v("1300")).toString());
		assertEquals("10.", Solver.solvePeriods(v("5"), v("-1000"), v("0"), v("1629.292045432")).toString());
	}

	@Test
	public void paysSimpleInterestOnAnOddPeriod() {
		// 1000 * (1 + 0.05 * 0.5) * 1.05^10
		assertEquals(1669.6169924468774,
				Double.parseDouble(Solver.solveFutureValue(v("10.5"), v("5"), v("-1000"), v("0")).toString()), 1e-9);
	}
}
