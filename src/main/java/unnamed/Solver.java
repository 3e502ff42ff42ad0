package unnamed;

public final class Solver {

	private static final CalcState EPSILON = new CalcState("0.0000000001");
	private static final CalcState STEP = new CalcState("0.01");
	private static final CalcState MINIMUM = new CalcState("-100");

	private Solver() {
	}

	/**
	 * Solve for periods
	 */
	public static final CalcState solveFirst(CalcState intRate, CalcState presentValue, CalcState paymentValue, CalcState futureValue) {
		return iterate(1, CalcState.ZERO, intRate, presentValue, paymentValue, futureValue, false);
	}

	/**
	 * Solve for interest rate
	 */
	public static final CalcState solveSecond(CalcState periods, CalcState presentValue, CalcState paymentValue, CalcState futureValue) {
		return iterate(2, periods, CalcState.ZERO, presentValue, paymentValue, futureValue, false);
	}

	/**
	 * Solve for the present value
	 */
	public static final CalcState solveThird(CalcState periods, CalcState intRate, CalcState paymentValue, CalcState futureValue) {
		return iterate(3, periods, intRate, CalcState.ZERO, paymentValue, futureValue, false);
	}

	/**
	 * Solve for the payment value
	 */
	public static final CalcState solveFourth(CalcState periods, CalcState intRate, CalcState presentValue, CalcState futureValue) {
		return iterate(4, periods, intRate, presentValue, CalcState.ZERO, futureValue, false);
	}

	/**
	 * Solve for the future value
	 */
	public static final CalcState solveFifth(CalcState periods, CalcState intRate, CalcState presentValue, CalcState paymentValue) {
		return iterate(5, periods, intRate, presentValue, paymentValue, CalcState.ZERO, false);
	}

	/**
	 * Secant iteration on the residual: x and y are the last two guesses for the variable chosen
	 * by target, starting from 0 and 1, capped at 100 steps; returns null on no convergence.
	 */
	private static CalcState iterate(int target, CalcState periods, CalcState intRate, CalcState presentValue, CalcState paymentValue, CalcState futureValue,
			boolean due) {

		CalcState yPrevious = CalcState.ZERO, x = CalcState.ZERO, y = CalcState.ONE;
		CalcState constantRate = intRate, constantPeriods = periods, constantPresentValue = presentValue, constantPaymentValue = paymentValue, constantFutureValue = futureValue;
		CalcState xPrevious;
		CalcState slope;

		// A rate that is not below MINIMUM makes the solver return null at once, as do
		// non-positive periods.
		if (constantPeriods.isLessThanOrEqual(CalcState.ZERO) || !isBelowMinimum(constantRate)) {
			return null;
		}

		int i = 0;
		while (i < 100) {
			switch (target) {
			case 1:
				constantPeriods = x;
				break;
			case 2:
				constantRate = x;
				if (!isBelowMinimum(x)) {
					return null;
				}

				break;
			case 3:
				constantPresentValue = x;
				break;
			case 4:
				constantPaymentValue = x;
				break;
			case 5:
				constantFutureValue = x;
				break;
			default:
				return null;
			}

			xPrevious = residual(constantPeriods, constantRate, constantPresentValue, constantPaymentValue, constantFutureValue, due, target);
			switch (target) {
			case 1:
				constantPeriods = y;
				break;
			case 2:
				constantRate = y;
				if (!isBelowMinimum(y)) {
					return null;
				}

				break;
			case 3:
				constantPresentValue = y;
				break;
			case 4:
				constantPaymentValue = y;
				break;
			case 5:
				constantFutureValue = y;
				break;
			}

			yPrevious = residual(constantPeriods, constantRate, constantPresentValue, constantPaymentValue, constantFutureValue, due, target);
			// Converged when the square root of the residual is at most EPSILON, i.e. the residual
			// is at most about 1e-20.
			if (PreciseMath.sqrt(yPrevious).isLessThanOrEqual(EPSILON)) {
				if (target == 1) {
					// For periods, y minus its negation is 2y, so a result with 2y under STEP is
					// replaced by 1 - y; otherwise the sign is flipped.
					if (y.subtract(y.negate()).isLessThan(STEP)) {
						y = y.negate().add(CalcState.ONE);
					} else {
						y = y.negate();
					}
				}

				return y;
			}

			// Secant slope through (x, f(x)) and (y, f(y)); equal guesses divide by zero here.
			slope = yPrevious.subtract(xPrevious).divide(y.subtract(x));
			// Dividing by the reciprocal of the slope is the same as multiplying by it.
			CalcState yNew = xPrevious.subtract(x.multiply(slope)).divide(slope.reciprocal());
			x = y;
			y = yNew;
			i++;
		}

		return null;
	}

	private static boolean isBelowMinimum(CalcState rate) {
		return rate.isLessThan(MINIMUM);
	}

	private static CalcState residual(CalcState periods, CalcState intRate, CalcState presentValue, CalcState paymentValue, CalcState futureValue, boolean due, int target) {
		// The rate is scaled by 100 before use, so 0.05 enters the formulas as 5.
		CalcState rate = intRate.multiply(100);
		CalcState dueRate = CalcState.ONE;
		if (due) {
			dueRate = CalcState.ONE.add(rate);
		}

		// Taken for any nonzero periods unless solving for periods; zero periods, or target 1, use
		// the simpler form below.
		if (!periods.equalsValue(periods.negate()) && target != 1) {
			return presentValue.multiply(CalcState.ONE.add(rate.multiply(periods.subtract(periods.negate()))))
					.add(dueRate.multiply(paymentValue.multiply(correction(intRate, periods.negate()))))
					.add(futureValue.multiply(PreciseMath.pow(CalcState.ONE.add(rate), periods.negate().reciprocal())));
		}
		return presentValue.add(dueRate.multiply(paymentValue.multiply(correction(intRate, periods))))
				.add(futureValue.multiply(PreciseMath.pow(CalcState.ONE.add(rate), periods.reciprocal())));
	}

	private static CalcState correction(CalcState rate, CalcState periods) {
		CalcState interestRate = rate.multiply(100);
		CalcState correction;
		// Near-zero rates would divide by zero, so the limiting value, the period count itself, is
		// used instead.
		if (PreciseMath.sqrt(rate).isLessThanOrEqual(EPSILON)) {
			correction = periods;
		} else {
			correction = CalcState.ONE.subtract(PreciseMath.pow(CalcState.ONE.add(interestRate), periods.reciprocal())).divide(interestRate);
		}

		return correction;
	}
}
