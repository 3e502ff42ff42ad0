/*
 * Arbitrary-precision exponential, logarithm, power, trigonometric, inverse trigonometric,
 * hyperbolic and factorial functions, plus angle conversions, all on CalcState values. Most
 * functions follow the same pattern. They reduce the argument to a small range, sum a power series
 * until a new term leaves the sum unchanged, then undo the reduction. Where a subtraction would
 * cancel leading digits, values are held as split pairs from parsePair or splitScaled.
 * multiplyPairs, dividePairs and powerPair carry the low part through the arithmetic until a final
 * add. The only shared state is the static constants, which are set once when the class loads; ln
 * and pow also set CalcState's INVALID status on domain errors.
 */
package unnamed;

/**
 * Static high-precision functions on {@link CalcState} values. Several constants
 * are also kept as pairs of a short leading part and the remainder; the two
 * parts are combined only at the end of a calculation to keep precision.
 */
public final class PreciseMath
    {
    /**
     * Leading part and remainder of the square root of two; atanPrecise forms tan(pi/8) as
     * (parts[0] - 1) + parts[1], so the subtraction of one happens on the short part.
     */
    public static final CalcState[] SQRT2_PARTS;
    /**
     * Single-value form, used for the modulo-2pi reduction and the pi/2 and pi/4 comparisons in
     * sin and cos, in acos, and in the angle conversions.
     */
    public static final CalcState PI;
    /**
     * Split form used wherever pi/2 or pi/8 meets an angle in an addition or subtraction, so the
     * remainder is added only after the cancelling step.
     */
    public static final CalcState[] PI_PARTS;
    public static final CalcState E;
    /**
     * exp raises this pair to the integer part of its argument through powerPair.
     */
    public static final CalcState[] E_PARTS;
    /**
     * pow divides by this to count how many factors of two to pull out of a fractional power.
     */
    public static final CalcState LN2;
    /**
     * ln adds back integer multiples of this pair and LN5_PARTS; since 10000 = 2^4 * 5^4, 4*e2 of
     * each together give ln of 10000^e2.
     */
    public static final CalcState[] LN2_PARTS;
    public static final CalcState[] LN5_PARTS;
    /**
     * log10 divides the natural log by this.
     */
    public static final CalcState LN10;

    /**
     * Runs once at class load; each _PARTS constant goes through parsePair, so its first element
     * holds at most eight counted digits and its second the rest of the string.
     */
    static
        {
        SQRT2_PARTS = parsePair("1.4142135623730950488016887242096980785696718753769480731766797379907324784621070388503875343276415727350138462309122970249248360558507372126441214970999358314132226659275055927557999505011527820606");
        PI = new CalcState("3.1415926535897932384626433832795028841971693993751058209749445923078164062862089986280348253421170679821480865132823066470938446095505822317253594081284811174502841027019385211055596446229489549305");
        PI_PARTS = parsePair("3.1415926535897932384626433832795028841971693993751058209749445923078164062862089986280348253421170679821480865132823066470938446095505822317253594081284811174502841027019385211055596446229489549305");
        E = new CalcState("2.718281828459045235360287471352662497757247093699959574966967627724076630353547594571382178525166427427466391932003059921817413596629043572900334295260595630738132328627943490763233829880753195251");
        E_PARTS = parsePair("2.718281828459045235360287471352662497757247093699959574966967627724076630353547594571382178525166427427466391932003059921817413596629043572900334295260595630738132328627943490763233829880753195251");
        LN2 = new CalcState("0.69314718055994530941723212145817656807550013436025525412068000949339362196969471560586332699641868754200148102057068573368552023575813055703267075163507596193072757082837143519030703862389167347112326");
        LN2_PARTS = parsePair("0.69314718055994530941723212145817656807550013436025525412068000949339362196969471560586332699641868754200148102057068573368552023575813055703267075163507596193072757082837143519030703862389167347112326");
        LN5_PARTS = parsePair("1.6094379124341003746007593332261876395256013542685177219126478914741789877076577646301338780931796107999663030217155628997240052293246761996336166174637057275521796374971832456534928562023415250573");
        LN10 = new CalcState("2.3025850929940456840179914546843642076011014886287729760333279009675726096773524802359972050895982983419677840422862486334095254650828067566662873690987816894829072083255546808437998948262331985304");
        }

    /**
     * Splits a decimal string into its first few significant digits and the
     * remaining digits; the two parts add up to the value.
     */
    public static final CalcState[] parsePair(String text)
        {
        CalcState parts[] = new CalcState[2];
        // Stays true until the first nonzero digit or the decimal point, so a leading zero such as
        // the one in 0.693 is not counted.
        boolean leadingZeros = true;
        int cut = 0;
        int count = 0;
        char chars[] = new char[text.length()];
        for (int i = 0; i < chars.length; i++)
            {
            chars[i] = text.charAt(i);
            if (chars[i] >= '1' && chars[i] <= '9')
                {
                leadingZeros = false;
                }
            if (chars[i] == '.')
                {
                // On the decimal point the count is rounded up to a multiple of 4, because
                // (400 - count) % 4 is the gap to the next multiple for count up to 400. This makes
                // the leading part end on a four-digit boundary.
                count += (400 - count) % 4;
                leadingZeros = false;
                }
            // The cut is made once the count reaches 8, so at most eight counted digit positions
            // go into parts[0]. If that never happens, cut stays 0 and parts[0] is parsed from an
            // empty string.
            if (count == 8)
                {
                cut = i;
                break;
                }

            if (chars[i] >= '0' && chars[i] <= '9')
                {
                if (!leadingZeros)
                    {
                    count++;
                    }
                }
            }
        // Example: for "3.14159265..." the count is 1 after the 3, is rounded up to 4 at the
        // point, and reaches 8 after 3.1415, so cut is 6 and parts[0] is "3.1415". For
        // "0.6931471805..." the leading 0 is skipped and parts[0] is "0.69314718".
        parts[0] = new CalcState(new String(chars, 0, cut));

        // zero the digits already held by the leading part
        for (int i = 0; i < chars.length; i++)
            {
            // chars is refilled from text because the first loop broke at cut and left the later
            // entries unset.
            chars[i] = text.charAt(i);
            if (chars[i] <= '9' && chars[i] >= '0' && i < cut)
                {
                chars[i] = '0';
                }
            }
        // The zeroed string keeps its point and its length, so in the pi example parts[1] is
        // 0.00009265358..., and adding it to 3.1415 gives back the full value.
        parts[1] = new CalcState(new String(chars));
        return parts;
        }

    /**
     * Scales x by a divisor derived from x's own exponent, rounds, and scales back. The cut point
     * therefore moves with x's magnitude. results[0] keeps only the digits that survive the
     * rounding, and results[1] = x - results[0] holds what was dropped, so the two add back to x.
     */
    public static final CalcState[] splitScaled(CalcState x)
        {
        CalcState results[] = new CalcState[2];
        CalcState divisor = x.withWordExponent(2 - x.getExponent() - 1);
        results[0] = x.multiply(divisor).roundHalfEven();
        results[0] = results[0].divide(divisor);
        results[1] = x.subtract(results[0]);
        return results;
        }

    /**
     * Multiplies (n0 + n1) by (m0 + m1). r[0] is the product of the leading parts and r[1]
     * collects n0*m1 + n1*m0 + n1*m1, so r[0] + r[1] is the full product. When n0*m0 is infinite
     * or zero, the low part stays ZERO and the cross terms are skipped.
     */
    public static final CalcState[] multiplyPairs(CalcState n[], CalcState m[])
        {
        CalcState r[] = new CalcState[2];
        r[1] = CalcState.ZERO;
        r[0] = n[0].multiply(m[0]);
        if (r[0].kind == CalcState.INFINITY || r[0].isEqualTo(r[1]))
            {
            return r;
            }
        r[1] = n[0].multiply(m[1]).add(n[1].multiply(m[0]));
        r[1] = r[1].add(n[1].multiply(m[1]));
        return r;
        }

    /**
     * Computes (n0 + n1)/(m0 + m1) as n0/m0 plus the correction (n1*m0 - n0*m1)/(m0*(m0 + m1)).
     * Putting both terms over m0*(m0 + m1) shows that they sum exactly to the quotient, so only
     * the small correction depends on the low parts.
     */
    public static final CalcState[] dividePairs(CalcState n[], CalcState m[])
        {
        CalcState r[] = new CalcState[2];
        r[0] = n[0].divide(m[0]);
        r[1] = n[1].multiply(m[0]).subtract(n[0].multiply(m[1]));
        r[1] = r[1].divide(m[0].multiply(m[0]).add(m[0].multiply(m[1])));
        return r;
        }

    /**
     * Integer power of a pair by repeated squaring, with pair products kept throughout and the two
     * parts added only at the end. A negative e gives the reciprocal of that sum, and e = 0 gives
     * one.
     */
    public static final CalcState powerPair(CalcState n[], int e)
        {
        boolean inv = false;
        CalcState m[] = new CalcState[2];
        CalcState r[] = new CalcState[2];
        r[0] = CalcState.ONE;
        r[1] = CalcState.ZERO;
        if (e == 0)
            {
            return r[0].add(r[1]);
            }

        if (e < 0)
            {
            inv = true;
            e = -e;
            }
        // Each outer pass restarts from the base, squares it up to n^h for the largest power of
        // two h not above the remaining e, multiplies that into r and subtracts h. For e = 5 the
        // first pass squares twice to n^4 and leaves e = 1; the second multiplies in n and returns
        // n^5.
        while (true)
            {
            // m is rebuilt from n on every pass because the inner loop overwrites it with squares.
            m[0] = new CalcState(n[0]);
            m[1] = new CalcState(n[1]);
            for (int i = 1; ; )
                {
                int h = i;
                i *= 2;
                if (i <= e)
                    {
                    m = multiplyPairs(m, m);
                    }
                else
                    {
                    e -= h;
                    r = multiplyPairs(r, m);
                    if (e < 1)
                        {
                        r[0] = r[0].add(r[1]);
                        if (inv)
                            {
                            r[0] = CalcState.ONE.divide(r[0]);
                            }
                        return r[0];
                        }
                    break;
                    }
                }
            }
        }

    /**
     * Repeated squaring on single values, restarting from base on each pass. For e = 5 the inner
     * loop ends with accum1 = base^4 and ilast = 4, leaving e = 1, and the next pass multiplies in
     * base. The test is e > track, so e = 4 stops at base^2 and is completed as 2 + 1 + 1.
     */
    public static final CalcState powInt(CalcState base, int e)
        {
        boolean inverse = false;
        CalcState result = CalcState.ONE;
        if (e == 0)
            {
            return result;
            }
        if (e < 0)
            {
            inverse = true;
            e = -e;
            }

        do
            {
            // peasant's algorithm
            CalcState accum2 = new CalcState(base);
            int track = 1;
            CalcState accum1;
            int ilast;
            do
                {
                // accum1 keeps the power matching ilast one step behind accum2, because accum2 is
                // squared before the test and may already be too large.
                accum1 = new CalcState(accum2);
                ilast = track;
                accum2 = accum2.multiply(accum2);
                track *= 2;
                // is the limiter too big?
                }
            while (e > track);

            // then decrement the limiter by what we just used
            e -= ilast;

            // and multiply what we have so far by the last known good
            // calculation
            result = result.multiply(accum1);
            }
        while (e >= 1);

        if (inverse)
            {
            result = CalcState.ONE.divide(result);
            }
        return base.copy(result);
        }

    /**
     * Exponential function: E to the integer part of {@code n}, times the
     * series for the fractional part.
     */
    public static final CalcState exp(CalcState n)
        {
        // n = midterm + fraction, so e^n = e^midterm * e^fraction, and only the leftover fraction
        // goes through the series.
        CalcState midterm = n.roundHalfEven();
        CalcState fraction = n.subtract(midterm);
        int x;
        // Integer parts beyond the int range give an infinity when large and zero when very
        // negative, instead of powering.
        if ((x = midterm.intValue()) > (Integer.MAX_VALUE - 1))
            {
            return n.copy(CalcState.make((byte) 1, (byte) CalcState.INFINITY));
            }

        if (x < -(Integer.MAX_VALUE - 1))
            {
            return n.copy(CalcState.ZERO);
            }
        // x may be negative, in which case powerPair returns the reciprocal power of the E pair.
        midterm = powerPair(PreciseMath.E_PARTS, x).multiply(expSeries(fraction));
        return n.copy(midterm);
        }

    /**
     * Sums the Taylor series 1 + n + n^2/2! + ...: x holds n^i and remainder holds i!, gaining one
     * factor per step through multiplyBySmall. The loop ends when a term no longer changes the
     * sum, or after 89 terms.
     */
    public static final CalcState expSeries(CalcState n)
        {
        CalcState toReturn = CalcState.ONE;
        CalcState x = CalcState.ONE;
        CalcState remainder = CalcState.ONE;
        CalcState last = new CalcState(toReturn);
        for (int i = 1; i < 90; i++)
            {
            x = x.multiply(n);
            remainder = remainder.multiplyBySmall(i);

            // stop once another term no longer changes the sum
            if ((toReturn = toReturn.add(x.divide(remainder))).isEqualTo(last))
                {
                break;
                }

            last = new CalcState(toReturn);
            }
        return toReturn;
        }

    public static final CalcState ln(CalcState x)
        {
        // Zero, negatives and NaN (a value not equal to itself) set INVALID and return an error
        // value.
        if (x.isEqualTo(CalcState.ZERO) || x.isLessThan(CalcState.ZERO) || !x.isEqualTo(x))
            {
            CalcState.setStatus(CalcState.getStatus() | CalcState.INVALID);
            return x.dispatchSignal(CalcState.INVALID, "ln", x, CalcState.make((byte) 1, (byte) CalcState.sNaN));
            }

        if (x.kind == CalcState.INFINITY)
            {
            return x;
            }

        CalcState newX = new CalcState(x);

        // pre-scale by a power of 10000
        int e2 = newX.getExponent();
        // powInt turns a negative e2 into the reciprocal power, so the division then scales the
        // value up instead of down.
        final CalcState tenE2 = powInt(new CalcState("10000"), e2);
        newX = newX.divide(tenE2);

        // count the halvings that bring the value down to 2
        int e = magnitude(newX).intValue();
        int e2n = 0;
        while (e > 2)
            {
            e >>= 1;
            e2n++;
            }

        // The value is split before dividing by 2^e2n so both parts are scaled alike. lnE2E2N
        // first holds 2^e2n, then the 1.33333 bound, and later the log pair.
        CalcState[] myX = splitScaled(newX);
        CalcState[] lnE2E2N = new CalcState[2];
        lnE2E2N[0] = powInt(CalcState.TWO, e2n);
        myX[0] = myX[0].divide(lnE2E2N[0]);
        myX[1] = myX[1].divide(lnE2E2N[0]);
        lnE2E2N[0] = new CalcState("1.33333");
        // Halving goes on until the pair's sum is at most 1.33333, which keeps lnPair's ratio (x -
        // 1)/(x + 1) small. In the 9 example, 9/4 = 2.25 is halved once more to 1.125 with e2n =
        // 3, and ln 9 = ln 1.125 + 3 ln 2.
        while (myX[0].add(myX[1]).isGreaterThan(lnE2E2N[0]))
            {
            myX[0] = myX[0].divideBySmall(2);
            myX[1] = myX[1].divideBySmall(2);
            e2n++;
            }

        lnE2E2N = lnPair(myX);

        // add back (e2n + 4 * e2) * ln 2 and 4 * e2 * ln 5
        myX[0] = new CalcState(new StringBuffer().append(e2n + e2 * 4).toString());
        myX[1] = CalcState.ZERO;
        // Giving the count a ZERO low part lets multiplyPairs scale the LN2 pair while keeping its
        // remainder separate until the final add.
        CalcState[] ln2pair = multiplyPairs(LN2_PARTS, myX);
        lnE2E2N[0] = lnE2E2N[0].add(ln2pair[0]);
        lnE2E2N[1] = lnE2E2N[1].add(ln2pair[1]);

        myX[0] = new CalcState(new StringBuffer().append(e2 * 4).toString());
        myX[1] = CalcState.ZERO;
        ln2pair = multiplyPairs(LN5_PARTS, myX);
        lnE2E2N[0] = lnE2E2N[0].add(ln2pair[0]);
        lnE2E2N[1] = lnE2E2N[1].add(ln2pair[1]);
        // Since ln 10000 = 4 ln 2 + 4 ln 5, the two added products total e2n*ln2 + e2*ln 10000,
        // which undoes both scalings.
        return x.copy(lnE2E2N[0].add(lnE2E2N[1]));
        }

    public static final CalcState log10(CalcState n)
        {
        // ln's zero, negative and NaN handling applies before the change of base.
        return ln(n).divide(LN10);
        }

    /**
     * Natural logarithm of the pair's value from the series
     * 2 * atanh((x - 1) / (x + 1)), returned as a split pair.
     */
    public static final CalcState[] lnPair(CalcState x[])
        {
        int i = 1;
        // quarter is the pair's value divided by four, part by part, so ratio = (q - 1/4)/(q +
        // 1/4) equals (x - 1)/(x + 1).
        CalcState quarter = x[0].divideBySmall(4).add(x[1].divideBySmall(4));
        CalcState ratio = quarter.add(new CalcState("-0.25")).divide(quarter.add(new CalcState("0.25")));
        CalcState sum = new CalcState(ratio);
        CalcState power = new CalcState(ratio);
        CalcState last = new CalcState(sum);
        for (int k = 0; k < 10000; k++)
            {
            // power advances by ratio^2 each step, giving ratio^3, ratio^5, ..., and i tracks the
            // matching odd divisor; at most 10000 terms are added.
            power = power.multiply(ratio).multiply(ratio);
            i += 2;
            if ((sum = sum.add(power.divideBySmall(i))).isEqualTo(last))
                {
                break;
                }
            last = new CalcState(sum);
            }
        // The doubled sum is split again so that ln can add the ln 2 and ln 5 pairs part by part.
        return splitScaled(sum.multiply(CalcState.TWO));
        }

    public static final CalcState pow(CalcState x, CalcState y)
        {
        boolean inverse = false;
        // y = 0 is checked before the NaN tests, so it gives one for any x.
        if (y.isEqualTo(CalcState.ZERO))
            {
            return x.copy(CalcState.ONE);
            }
        // y = 1 returns x unchanged unless x is NaN, which signals INVALID.
        if (y.isEqualTo(CalcState.ONE))
            {
            if (!x.isEqualTo(x))
                {
                CalcState.setStatus(CalcState.getStatus() | CalcState.INVALID);
                return x.dispatchSignal(CalcState.INVALID, "pow", x, x);
                }
            return x;
            }

        // Both operands must equal themselves, i.e. neither is NaN; otherwise control falls to the
        // INVALID signal at the end.
        if (x.isEqualTo(x) && y.isEqualTo(y))
            {
            // y is nonzero here because y = 0 returned above.
            if (x.isEqualTo(CalcState.ZERO))
                {
                // ONE with the sign of x separates +0 from -0.
                // Only odd integer exponents keep the negative sign.
                if (CalcState.makeWithSign(CalcState.ONE, x).isGreaterThan(CalcState.ZERO))
                    {
                    if (y.isGreaterThan(CalcState.ZERO))
                        {
                        return x.copy(CalcState.ZERO);
                        }
                    return x.copy(CalcState.make((byte) 1, (byte) CalcState.INFINITY));
                    }
                // An integer is a value that rounding leaves unchanged, and it is odd when its
                // remainder by two is nonzero.
                if (y.kind == CalcState.DECIMAL
                    && y.roundHalfEven().isEqualTo(y)
                    && !y.remainder(CalcState.TWO).isEqualTo(CalcState.ZERO))
                    {
                    if (y.isGreaterThan(CalcState.ZERO))
                        {
                        return x.copy(CalcState.ZERO.negate());
                        }
                    return x.copy(CalcState.make((byte) -1, (byte) CalcState.INFINITY));
                    }
                // -0 with an even or non-integer y behaves like +0.
                if (y.isGreaterThan(CalcState.ZERO))
                    {
                    return x.copy(CalcState.ZERO);
                    }
                return x.copy(CalcState.make((byte) 1, (byte) CalcState.INFINITY));
                }

            // The base is made positive and the sign recorded in inverse; a non-integer y is
            // rejected further down, and the sign returns only for odd integer y.
            if (x.isLessThan(CalcState.ZERO))
                {
                x = x.negate();
                inverse = true;
                }

            // With an infinite y and x already non-negative: x above one gives +inf for +inf and 0
            // for -inf; below one the cases swap, with magnitude(y) giving +inf; x exactly one is
            // INVALID.
            if (x.isGreaterThan(CalcState.ONE) && y.kind == CalcState.INFINITY)
                {
                if (y.isGreaterThan(CalcState.ZERO))
                    {
                    return y;
                    }
                return x.copy(CalcState.ZERO);
                }
            if (x.isLessThan(CalcState.ONE) && y.kind == CalcState.INFINITY)
                {
                if (y.isGreaterThan(CalcState.ZERO))
                    {
                    return x.copy(CalcState.ZERO);
                    }
                return x.copy(magnitude(y));
                }
            if (x.isEqualTo(CalcState.ONE) && y.kind == CalcState.INFINITY)
                {
                CalcState.setStatus(CalcState.getStatus() | CalcState.INVALID);
                return x.dispatchSignal(CalcState.INVALID, "pow", x, CalcState.make((byte) 1, (byte) CalcState.sNaN));
                }

            // For -inf (inverse set), an odd integer y keeps the negative sign, giving -inf for y
            // > 0 and -0 for y < 0; any other y gives +inf or +0 by the sign of y.
            if (x.kind == CalcState.INFINITY)
                {
                if (inverse)
                    {
                    if (y.kind == CalcState.DECIMAL
                        && y.roundHalfEven().isEqualTo(y)
                        && !y.remainder(CalcState.TWO).isEqualTo(CalcState.ZERO))
                        {
                        if (y.isGreaterThan(CalcState.ZERO))
                            {
                            return x.copy(CalcState.make((byte) -1, (byte) CalcState.INFINITY));
                            }
                        return x.copy(CalcState.ZERO.negate());
                        }
                    if (y.isGreaterThan(CalcState.ZERO))
                        {
                        return x.copy(CalcState.make((byte) 1, (byte) CalcState.INFINITY));
                        }
                    return x.copy(CalcState.ZERO);
                    }
                if (y.isGreaterThan(CalcState.ZERO))
                    {
                    return x;
                    }
                return x.copy(CalcState.ZERO);
                }

            // A negative finite base with a non-integer exponent has no real result.
            if (inverse && !y.roundHalfEven().isEqualTo(y))
                {
                CalcState.setStatus(CalcState.getStatus() | CalcState.INVALID);
                return x.dispatchSignal(CalcState.INVALID, "pow", x, CalcState.make((byte) 1, (byte) CalcState.sNaN));
                }

            CalcState result;
            // For |y| below 1e8, y is split into the rounded integer coeff, which then fits an
            // int, and the fraction kdp; larger exponents go straight through exp(y * ln x).
            if (y.isLessThan(new CalcState("1e8")) && y.isGreaterThan(new CalcState("-1e8")))
                {
                CalcState coeffNew = y.roundHalfEven();
                int coeff = coeffNew.intValue();
                CalcState kdp = y.subtract(coeffNew);
                if (kdp.isNotEqualTo(CalcState.ZERO))
                    {
                    // split fraction * ln(x) into a multiple of ln 2 and a remainder
                    CalcState product = kdp.multiply(ln(x));
                    // x^kdp = exp(kdp * ln x) is rewritten as 2^twos * exp(rest), so exp only sees
                    // a remainder of about half of ln 2 or less. For x = 10, y = 2.4: coeff = 2,
                    // kdp = 0.4, product is about 0.921034, twos = 1, rest is about 0.227887, and
                    // 100 * 2 * exp(0.227887) is about 251.19.
                    CalcState twos = product.divide(LN2).roundHalfEven();
                    CalcState rest = product.subtract(twos.multiply(LN2));
                    // Running powerPair on the split base keeps x's low digits through the integer
                    // power.
                    result = powerPair(splitScaled(x), coeff).multiply(powInt(CalcState.TWO, twos.intValue()));
                    result = result.multiply(exp(rest));
                    }
                else
                    {
                    result = powerPair(splitScaled(x), coeff);
                    }
                }
            else
                {
                result = exp(ln(x).multiply(y));
                }
            // A negative base reaches this point only with an integer y, and only an odd one
            // restores the negative sign.
            if (inverse && y.roundHalfEven().isEqualTo(y) && !y.remainder(CalcState.TWO).isEqualTo(CalcState.ZERO))
                {
                result = result.negate();
                }
            return x.copy(result);
            }

        CalcState.setStatus(CalcState.getStatus() | CalcState.INVALID);
        return x.dispatchSignal(CalcState.INVALID, "pow", x, CalcState.make((byte) 1, (byte) CalcState.sNaN));
        }

    /**
     * Taylor series of sin on the pair's summed value v. term carries plus or minus v^i, and m
     * carries 1/i!, being divided by (i-1)*i each step, so m is 1/6 at i = 3 and 1/120 at i = 5.
     * The loop stops when a term leaves the sum unchanged, or after i reaches 89.
     */
    public static final CalcState sinPair(CalcState x[])
        {
        CalcState xSquared, term;
        CalcState xPrev, totalSigned;
        totalSigned = x[0].add(x[1]);
        xSquared = totalSigned.multiply(totalSigned);
        term = totalSigned;
        CalcState m = CalcState.ONE;
        xPrev = new CalcState(totalSigned);
        for (int i = 3; i < 90; i += 2)
            {
            term = term.multiply(xSquared);
            term = term.negate();
            m = m.divideBySmall((i - 1) * i);

            if ((totalSigned = totalSigned.add(term.multiply(m))).isEqualTo(xPrev))
                {
                break;
                }

            xPrev = new CalcState(totalSigned);
            }
        return totalSigned;
        }

    /**
     * Same scheme for cos, starting from 1: at i = 2, m becomes 1/2 and the first term added is
     * -v^2/2.
     */
    public static final CalcState cosPair(CalcState x[])
        {
        CalcState xSquared, term;
        CalcState xPrev, n;
        term = CalcState.ONE;
        n = CalcState.ONE;

        xPrev = x[0].add(x[1]);
        xSquared = xPrev.multiply(xPrev);
        CalcState m = CalcState.ONE;
        CalcState fnPrev = new CalcState(n);

        for (int i = 2; i < 90; i += 2)
            {
            term = term.multiply(xSquared);
            term = term.negate();
            m = m.divideBySmall((i - 1) * i);
            if ((n = n.add(term.multiply(m))).isEqualTo(fnPrev))
                {
                break;
                }

            fnPrev = new CalcState(n);
            }
        return n;
        }

    public static final CalcState sin(CalcState n)
        {
        boolean inv = false;
        // Reduces modulo 2*pi; since sin is odd, a negative remainder is negated and inv restores
        // the sign at the end.
        CalcState angle = n.remainder(PI.multiplyBySmall(2));
        if (angle.isLessThan(CalcState.ZERO))
            {
            angle = angle.negate();
            inv = true;
            }
        // sin(pi - a) = sin(a) for any a, so angles above pi/2 are reflected; angles above pi
        // become negative, which the series handles directly.
        if (angle.isGreaterThan(PI.divideBySmall(2)))
            {
            angle = PI.subtract(angle);
            }
        CalcState toReturn;
        // Below pi/4 the sine series runs on the angle. Otherwise sin(a) = cos(pi/2 - a) is used,
        // with pi/2 - a formed from PI_PARTS so the cancellation falls on the short leading part
        // and the remainder is added afterwards.
        if (angle.isLessThan(PI.divideBySmall(4)))
            {
            toReturn = sinPair(splitScaled(angle));
            }
        else
            {
            CalcState x[] = new CalcState[2];
            x[0] = PI_PARTS[0].divideBySmall(2).subtract(angle);
            x[1] = PI_PARTS[1].divideBySmall(2);
            toReturn = cosPair(x);
            }
        if (inv)
            {
            toReturn = toReturn.negate();
            }
        return n.copy(toReturn);
        }

    public static final CalcState cos(CalcState n)
        {
        boolean inv = false;
        // cos is even, so a negative remainder is negated without recording a sign.
        CalcState angle = n.remainder(PI.multiplyBySmall(2));
        if (angle.isLessThan(CalcState.ZERO))
            {
            angle = angle.negate();
            }
        // cos(pi - a) = -cos(a), so the reflection sets inv.
        if (angle.isGreaterThan(PI.divideBySmall(2)))
            {
            angle = PI.subtract(angle);
            inv = true;
            }
        CalcState toReturn;
        // Small angles use the cosine series with a zero low part; others use cos(a) = sin(pi/2 -
        // a) on the PI_PARTS difference.
        if (angle.isLessThan(PI.divideBySmall(4)))
            {
            CalcState x[] = new CalcState[2];
            x[0] = angle;
            x[1] = CalcState.ZERO;
            toReturn = cosPair(x);
            }
        else
            {
            CalcState x[] = new CalcState[2];
            x[0] = PI_PARTS[0].divideBySmall(2).subtract(angle);
            x[1] = PI_PARTS[1].divideBySmall(2);
            toReturn = sinPair(x);
            }
        if (inv)
            {
            toReturn = toReturn.negate();
            }
        return n.copy(toReturn);
        }

    public static final CalcState tan(CalcState n)
        {
        // sin and cos each do their own range reduction of n.
        return sin(n).divide(cos(n));
        }

    /**
     * Taylor series n - n^3/3 + n^5/5 - ...: term carries (-1)^k n^(2k+1) and is divided by its
     * odd index when added. It converges for |n| up to 1 and fastest for small n, which
     * atanPrecise arranges.
     */
    public static final CalcState atanSeries(CalcState n)
        {
        CalcState term, totalSigned, last;
        totalSigned = new CalcState(n);
        term = new CalcState(totalSigned);
        last = new CalcState(totalSigned);
        for (int i = 3; i < 90; i += 2)
            {
            term = term.multiply(n).multiply(n).negate();
            if ((totalSigned = totalSigned.add(term.divideBySmall(i))).isEqualTo(last))
                {
                break;
                }
            last = new CalcState(totalSigned);
            }
        return totalSigned;
        }

    /**
     * Arctangent. Negative arguments use atan(-x) = -atan(x), arguments above
     * one use atan(x) = pi/2 - atan(1/x), and arguments above tan(pi/8) are
     * shifted down by pi/8 before the series is applied.
     */
    public static final CalcState atanPrecise(CalcState x)
        {
        boolean reciprocal = false;
        boolean negative = false;
        boolean shifted = false;
        // tan(pi/8) = sqrt(2) - 1
        final CalcState tanPi8 = SQRT2_PARTS[0].subtract(CalcState.ONE).add(SQRT2_PARTS[1]);
        CalcState n = new CalcState(x);
        if (n.isLessThan(CalcState.ZERO))
            {
            negative = true;
            n = n.negate();
            }
        if (n.isGreaterThan(CalcState.ONE))
            {
            reciprocal = true;
            n = CalcState.ONE.divide(n);
            }
        // Uses atan(n) = pi/8 + atan((n - t)/(1 + n*t)) with t = tan(pi/8). For n between t and 1,
        // the new argument is at most (1 - t)/(1 + t) = t, so the series never sees more than
        // about 0.414.
        if (n.isGreaterThan(tanPi8))
            {
            CalcState t[] = new CalcState[2];
            shifted = true;
            t[0] = SQRT2_PARTS[0].subtract(CalcState.ONE);
            t[1] = SQRT2_PARTS[1];
            CalcState numerator[] = splitScaled(n);
            // n*t is formed before numerator is changed to n - t below, so the order of these
            // steps matters.
            CalcState denominator[] = multiplyPairs(numerator, t);
            denominator[0] = denominator[0].add(CalcState.ONE);
            numerator[0] = numerator[0].subtract(t[0]);
            numerator[1] = numerator[1].subtract(t[1]);
            CalcState quotient[] = dividePairs(numerator, denominator);
            n = quotient[0].add(quotient[1]);
            }
        CalcState result = atanSeries(n);
        // The reductions are undone in reverse order: the pi/8 shift, then the reciprocal as pi/2
        // minus the result, then the sign.
        if (shifted)
            {
            result = result.add(PI_PARTS[0].divideBySmall(8)).add(PI_PARTS[1].divideBySmall(8));
            }
        if (reciprocal)
            {
            result = PI_PARTS[0].divideBySmall(2).subtract(result).add(PI_PARTS[1].divideBySmall(2));
            }
        if (negative)
            {
            result = result.negate();
            }
        return x.copy(result);
        }

    public static final CalcState asin(CalcState n)
        {
        // asin(n) = atan(n / sqrt(1 - n^2)).
        return atanPrecise(n.divide(CalcState.ONE.subtract(n.multiply(n)).sqrt()));
        }

    public static final CalcState acos(CalcState n)
        {
        boolean negative = false;
        if (n.isLessThan(CalcState.ZERO))
            {
            negative = true;
            }
        CalcState newN = magnitude(n);
        // acos works on |n| as atan(sqrt(1 - n^2)/|n|), and acos(-n) = pi - acos(n) covers
        // negative input.
        CalcState comp = atanPrecise(CalcState.ONE.subtract(newN.multiply(newN)).sqrt().divide(newN));
        if (negative)
            {
            comp = PI.subtract(comp);
            }
        return newN.copy(comp);
        }

    public static final CalcState factorial(CalcState n)
        {
        CalcState calc, q;
        if (n.isLessThan(CalcState.ZERO))
            {
            return n.copy(CalcState.make((byte) 1, (byte) CalcState.sNaN));
            }
        if (magnitude(n).isNotEqualTo(n))
            {
            return n.copy(CalcState.make((byte) 1, (byte) CalcState.sNaN));
            }

        // Above this bound the result is returned as an infinity without running the loop.
        if (n.isGreaterThan(n.fromString("32178")))
            {
            return n.copy(CalcState.make((byte) 1, (byte) CalcState.INFINITY));
            }

        // calc starts at one, so 0! and 1! skip the loop; otherwise it multiplies by 2, 3, ... up
        // to n.
        calc = n.copy(CalcState.ONE);
        for (q = n.copy(CalcState.TWO); q.isLessThan(n) || q.isEqualTo(n); q = q.add(CalcState.ONE))
            {
            calc = calc.multiply(q);
            }
        return calc;
        }

    public static final CalcState magnitude(CalcState n)
        {
        // n with the sign of ONE, i.e. its absolute value.
        return CalcState.makeWithSign(n, CalcState.ONE);
        }

    public static final CalcState gradiansToRadians(CalcState n)
        {
        // pi radians are 200 gradians or 180 degrees; PI is multiplied in before the small-integer
        // division.
        return n.multiply(PreciseMath.PI).divideBySmall(200);
        }

    public static final CalcState degreesToRadians(CalcState n)
        {
        return n.multiply(PreciseMath.PI).divideBySmall(180);
        }

    public static final CalcState radiansToDegrees(CalcState n)
        {
        // The small-integer product comes first, then the division by PI.
        return n.multiplyBySmall(180).divide(PreciseMath.PI);
        }

    public static final CalcState radiansToGradians(CalcState n)
        {
        return n.multiplyBySmall(200).divide(PreciseMath.PI);
        }

    public static final CalcState sinh(CalcState n)
        {
        // Each hyperbolic function is built from two exp calls; tanh calls both sinh and cosh, so
        // it evaluates exp four times.
        return exp(n).subtract(exp(n.negate())).divide(CalcState.TWO);
        }

    public static final CalcState cosh(CalcState n)
        {
        return exp(n).add(exp(n.negate())).divide(CalcState.TWO);
        }

    public static final CalcState tanh(CalcState n)
        {
        return sinh(n).divide(cosh(n));
        }

    public static final CalcState arcsinh(CalcState n)
        {
        // The inverse hyperbolic functions use their log forms, so their results and invalid cases
        // come from ln.
        return ln(n.add(CalcState.ONE.add(n.multiply(n)).sqrt()));
        }

    public static final CalcState arccosh(CalcState n)
        {
        return ln(n.add(n.multiply(n).subtract(CalcState.ONE).sqrt()));
        }

    public static final CalcState arctanh(CalcState n)
        {
        // ln((1 + n)/(1 - n))/2; for |n| > 1 the quotient is negative and ln signals INVALID.
        return ln(CalcState.ONE.add(n).divide(CalcState.ONE.subtract(n))).divide(CalcState.TWO);
        }
    }
// EOF
