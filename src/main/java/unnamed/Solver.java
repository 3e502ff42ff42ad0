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
	public static final CalcState solvePeriods(CalcState intRate, CalcState presentValue, CalcState paymentValue, CalcState futureValue) {
		return iterate(1, CalcState.ZERO, intRate, presentValue, paymentValue, futureValue, false);
	}

	/**
	 * Solve for interest rate
	 */
	public static final CalcState solveInterestRate(CalcState periods, CalcState presentValue, CalcState paymentValue, CalcState futureValue) {
		return iterate(2, periods, CalcState.ZERO, presentValue, paymentValue, futureValue, false);
	}

	/**
	 * Solve for the present value
	 */
	public static final CalcState solvePresentValue(CalcState periods, CalcState intRate, CalcState paymentValue, CalcState futureValue) {
		return iterate(3, periods, intRate, CalcState.ZERO, paymentValue, futureValue, false);
	}

	/**
	 * Solve for the payment value
	 */
	public static final CalcState solvePaymentValue(CalcState periods, CalcState intRate, CalcState presentValue, CalcState futureValue) {
		return iterate(4, periods, intRate, presentValue, CalcState.ZERO, futureValue, false);
	}

	/**
	 * Solve for the future value
	 */
	public static final CalcState solveFutureValue(CalcState periods, CalcState intRate, CalcState presentValue, CalcState paymentValue) {
		return iterate(5, periods, intRate, presentValue, paymentValue, CalcState.ZERO, false);
	}

	/**
	 * Secant iteration on the residual: x and y are the last two guesses for the variable chosen
	 * by target, starting from 0 and 1, capped at 100 steps; returns null on no convergence.
	 */
	private static CalcState iterate(int target, CalcState periods, CalcState intRate, CalcState presentValue, CalcState paymentValue, CalcState futureValue,
			boolean due) {

		CalcState residualY = CalcState.ZERO, x = CalcState.ZERO, y = CalcState.ONE;
		CalcState constantRate = intRate, constantPeriods = periods, constantPresentValue = presentValue, constantPaymentValue = paymentValue, constantFutureValue = futureValue;
		CalcState residualX;
		CalcState slope;

		// A rate below MINIMUM makes the solver return null at once, as do negative periods.
		if (constantPeriods.isLessThan(CalcState.ZERO) || isBelowMinimum(constantRate)) {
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
				if (isBelowMinimum(x)) {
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

			residualX = residual(constantPeriods, constantRate, constantPresentValue, constantPaymentValue, constantFutureValue, due, target);
			switch (target) {
			case 1:
				constantPeriods = y;
				break;
			case 2:
				constantRate = y;
				if (isBelowMinimum(y)) {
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

			residualY = residual(constantPeriods, constantRate, constantPresentValue, constantPaymentValue, constantFutureValue, due, target);
			// Converged when the magnitude of the residual is below EPSILON.
			if (PreciseMath.magnitude(residualY).isLessThan(EPSILON)) {
				if (target == 1) {
					// For periods, a fraction above STEP counts as one more whole period; a smaller
					// one is dropped.
					if (y.subtract(y.floor()).isGreaterThan(STEP)) {
						y = y.floor().add(CalcState.ONE);
					} else {
						y = y.floor();
					}
				}

				return y;
			}

			// Secant slope through (x, f(x)) and (y, f(y)); equal guesses divide by zero here.
			slope = residualY.subtract(residualX).divide(y.subtract(x));
			// Dividing by minus the slope moves to where the secant crosses zero.
			CalcState yNew = residualX.subtract(x.multiply(slope)).divide(slope.negate());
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
		// The rate is entered in percent, so 5 enters the formulas as 0.05.
		CalcState rate = intRate.divideBySmall(100);
		CalcState dueRate = CalcState.ONE;
		if (due) {
			dueRate = CalcState.ONE.add(rate);
		}

		// Taken for a fractional number of periods unless solving for periods; whole periods, or
		// target 1, use the simpler form below.
		if (!periods.isEqualTo(periods.floor()) && target != 1) {
			return presentValue.multiply(CalcState.ONE.add(rate.multiply(periods.subtract(periods.floor()))))
					.add(dueRate.multiply(paymentValue.multiply(correction(intRate, periods.floor()))))
					.add(futureValue.multiply(PreciseMath.pow(CalcState.ONE.add(rate), periods.floor().negate())));
		}
		return presentValue.add(dueRate.multiply(paymentValue.multiply(correction(intRate, periods))))
				.add(futureValue.multiply(PreciseMath.pow(CalcState.ONE.add(rate), periods.negate())));
	}

	private static CalcState correction(CalcState rate, CalcState periods) {
		CalcState interestRate = rate.divideBySmall(100);
		CalcState correction;
		// Near-zero rates would divide by zero, so the limiting value, the period count itself, is
		// used instead.
		if (PreciseMath.magnitude(rate).isLessThan(EPSILON)) {
			correction = periods;
		} else {
			correction = CalcState.ONE.subtract(PreciseMath.pow(CalcState.ONE.add(interestRate), periods.negate())).divide(interestRate);
		}

		return correction;
	}
}
