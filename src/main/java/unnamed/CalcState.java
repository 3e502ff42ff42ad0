/*
 * Implements a decimal floating-point number held as five base-10000 words (20 decimal digits), a
 * word exponent, a sign, and a kind tag for finite, infinite and the two NaN values, with parsing,
 * formatting, comparison and arithmetic. Arithmetic builds a fresh result and finishes it through
 * applyRoundingMode. That method rounds on the first dropped word using the process-wide
 * roundingMode and checks the exponent range. Any raised condition is then passed to
 * dispatchSignal, which substitutes a default value such as an infinity or a signaling NaN.
 * Conditions also accumulate as bit flags in the static status, shared by every instance until
 * setStatus replaces it. Subtraction, integer rounding, remainder and square root are built from
 * add, multiply, divide and their single-word variants.
 */
package unnamed;

/**
 * A finite value equals the words read as the base-10000 fraction 0.w4w3w2w1w0 times 10000 to the
 * power exponent, so 1 is digits[4]=1 at exponent 1 and 0.5 is digits[4]=5000 at exponent 0.
 * Nonzero results are normalized with digits[4] nonzero, and zero is recognized by digits[4]
 * alone.
 */
public final class CalcState {
  /**
   * Global mode read by applyRoundingMode and by divide; roundWithMode takes its own argument
   * instead.
   */
  public static int roundingMode;
  /**
   * Least significant word at index 0, each from 0 to 9999; every constructor gives the instance
   * its own array of length 5.
   */
  public int[] digits;
  /**
   * Either 1 or -1; zeros and NaNs carry one too, and compare and toString read it.
   */
  public byte sign;
  /**
   * Weight of the words: digits[4] counts units of 10000 to the power exponent-1.
   */
  public int exponent;
  /**
   * Holds DECIMAL, INFINITY, NaN or sNaN; add, multiply and divide settle non-DECIMAL operands
   * before any word arithmetic.
   */
  public byte kind;
  /**
   * Sticky set of condition bits; operations only OR bits in, so they stay until setStatus
   * overwrites them.
   */
  public static int status;

  /**
   * Modes for applyRoundingMode, which decides from the dropped word whether to add one unit to
   * the last kept word.
   */
  public static final int ROUND_DOWN = 0;
  public static final int ROUND_UP = 1;
  public static final int ROUND_HALF_UP = 2;
  public static final int ROUND_HALF_DOWN = 3;
  public static final int ROUND_HALF_EVEN = 4;
  public static final int ROUND_HALF_ODD = 5;
  public static final int ROUND_CEIL = 6;
  public static final int ROUND_FLOOR = 7;

  /**
   * parse turns "NaN" into sNaN, and toString prints both NaN kinds as NaN.
   */
  public static final int DECIMAL = 0;
  public static final int INFINITY = 1;
  public static final int NaN = 2;
  public static final int sNaN = 3;

  /**
   * Runs before ZERO, ONE and TWO are built, so the mode and status are set when parse runs for
   * ONE and TWO.
   */
  static
  {
    roundingMode = ROUND_HALF_EVEN;
    status = 0;
  }

  /**
   * ZERO has to come before ONE and TWO: parse starts from a copy of ZERO, and static fields are
   * initialized in textual order.
   */
  public static final CalcState ZERO = new CalcState();
  public static final CalcState ONE = new CalcState("1");
  public static final CalcState TWO = new CalcState("2");

  /**
   * Word-exponent bound used by applyRoundingMode: above EXPONENT_LIMIT+1 is overflow, below
   * -EXPONENT_LIMIT is underflow.
   */
  public static final int EXPONENT_LIMIT = 32767;
  /**
   * Each flag is a distinct bit, together with DIVIDE_BY_ZERO and UNDERFLOW at the end of the
   * class, so they can be ORed into status and tested separately.
   */
  public static final int INEXACT = 16;
  public static final int INVALID = 1;
  public static final int OVERFLOW = 4;

  /**
   * Positive zero; compare and the arithmetic treat it as zero because digits[4] is 0.
   */
  public CalcState() {
    this.digits = new int[5];
    int i=4;
    while(i>=0) {
      this.digits[i] = 0;
      i=i-1;
    }
    this.sign = 1;
    this.exponent = 0;
    this.kind = DECIMAL;
  }

  /**
   * Copies element by element, so later shifts on the copy leave other untouched.
   */
  public CalcState(final CalcState other) {
    this.digits = new int[5];
    int i=4;
    while(i>=0) {
      this.digits[i] = other.digits[i];
      i=i-1;
    }
    this.sign = other.sign;
    this.exponent = other.exponent;
    this.kind = other.kind;
  }

  /**
   * Takes over the words of the value parse builds; since parse copies ZERO, this constructor
   * needs ZERO to exist already.
   */
  public CalcState(final String text) {
    final CalcState parsed = this.parse(text);
    this.digits = parsed.digits;
    this.exponent = parsed.exponent;
    this.sign = parsed.sign;
    this.kind = parsed.kind;
  }

  /**
   * Ignores this; the arithmetic uses it to work on copies rather than change its operands.
   */
  public final CalcState copy(final CalcState other) {
    return new CalcState(other);
  }

  /**
   * Ignores this; rounding uses it for constants such as 0.5 and -1.
   */
  public final CalcState fromString(final String text) {
    return new CalcState(text);
  }

  /**
   * Multiplies the words by 10000 and lowers the exponent by one, so the value survives only when
   * digits[4] was 0; callers use it to lift a leading zero word.
   */
  public final void shiftUp() {
    int i=4;
    while(i>0) {
      this.digits[i] = this.digits[i-1];
      i=i-1;
    }
    this.digits[0] = 0;
    this.exponent = this.exponent-1;
  }

  /**
   * Divides the words by 10000 and raises the exponent, dropping digits[0]; callers that round
   * read digits[0] first.
   */
  public final void shiftDown() {
    int i=0;
    while(i<4) {
      this.digits[i] = this.digits[i+1];
      i=i+1;
    }
    this.digits[4] = 0;
    this.exponent = this.exponent+1;
  }

  /**
   * Moves the value to the given word exponent and returns the most significant dropped word as
   * the rounding word. Toward a higher exponent the words shift down and the value is kept. Toward
   * a lower one it shifts up, which keeps the value only when the top words are zero. add calls it
   * only toward the higher exponent.
   */
  public final int alignTo(final int exponent) {
    int lostDigits = 0;
    int oldAccurate = 0;
    int exponentDelta = this.exponent-exponent;
    int absDelta = exponentDelta;
    if (exponentDelta < 0) {
      absDelta = -absDelta;
    }
    if (exponentDelta == 0) {
      return 0;
    }
    // A shift of more than six words would push out every word anyway, so the words are cleared at
    // once, INEXACT is raised and no rounding word is reported.
    if (absDelta > 6) {
      int i=4;
      while(i>=0) {
        this.digits[i] = 0;
        i=i-1;
      }
      this.exponent = exponent;
      CalcState.status |= INEXACT;
      this.dispatchSignal(INEXACT, "align", this, this);
      return 0;
    }
    int j=0;
    // Example: low words 1234|5678 and a delta of -2. The first shift records 5678. The second
    // records 1234 and sets oldAccurate because 5678 was nonzero. The call returns 1234 and raises
    // INEXACT.
    while(j < absDelta) {
      if (exponentDelta < 0) {
        // Only the last dropped word is returned, so a nonzero word dropped earlier can only be
        // reported as inexactness.
        if (lostDigits != 0) {
          oldAccurate=1;
        }
        lostDigits = this.digits[0];
        this.shiftDown();
      }
      else {
        this.shiftUp();
      }
      j=j+1;
    }
    if (oldAccurate != 0) {
      CalcState.status |= INEXACT;
      this.dispatchSignal(INEXACT, "align", this, this);
    }
    return lostDigits;
  }

  /**
   * A NaN operand makes the pair unordered: INVALID is raised, the substitute value is discarded
   * and false is returned.
   */
  public final boolean isLessThan(final CalcState other) {
    if (kind == NaN || kind == sNaN || other.kind == NaN || other.kind == sNaN) {
      CalcState.status |= INVALID;
      this.dispatchSignal(INVALID, "lessThan", other, this.copy(CalcState.ZERO));
      return false;
    }
    else {
      if (CalcState.compare(this, other) < 0) {
        return true;
      }
      else {
        return false;
      }
    }
  }

  /**
   * Mirrors isLessThan, true only when compare is positive.
   */
  public final boolean isGreaterThan(final CalcState other) {
    if (kind == NaN || kind == sNaN || other.kind == NaN || other.kind == sNaN) {
      CalcState.status |= INVALID;
      this.dispatchSignal(INVALID, "lessThan", other, this.copy(CalcState.ZERO));
      return false;
    }
    else {
      if (CalcState.compare(this, other) > 0) {
        return true;
      }
      else {
        return false;
      }
    }
  }

  /**
   * Quiet test: NaN operands give false without touching status, unlike the two ordering tests.
   */
  public final boolean isEqualTo(final CalcState other) {
    if (kind == NaN || kind == sNaN || other.kind == NaN || other.kind == sNaN) {
      return false;
    }
    if (CalcState.compare(this, other) == 0) {
      return true;
    }
    else  {
      return false;
    }
  }

  /**
   * NaN operands give false quietly; for ordered values it asks both ordering tests, which then
   * see no NaN and raise nothing.
   */
  public final boolean isNotEqualTo(final CalcState other) {
    if (kind == NaN || kind == sNaN || other.kind == NaN || other.kind == sNaN) {
      return false;
    }
    if (this.isGreaterThan(other) || this.isLessThan(other)) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Three-way comparison returning -1, 0 or 1; it does not check for NaN, so callers screen it
   * out. The order of tests matters: zeros of either sign are equal, then differing signs decide,
   * then infinities, then magnitude. For two normalized nonzero values a higher word exponent
   * means a larger magnitude, so words are compared only when exponents match, and the answer is
   * flipped by the common sign.
   */
  public static final int compare(final CalcState a, final CalcState b) {
    if (a.digits[4] == 0 && b.digits[4] == 0 && a.kind == DECIMAL && b.kind == DECIMAL) {
      return 0;
    }
    // A zero against a nonzero of the other sign also ends here: +0 against -5 gives 1 without
    // looking at any word.
    if (a.sign != b.sign) {
      if (a.sign == -1) {
        return -1;
      }
      return 1;
    }
    if (a.kind == INFINITY && b.kind == DECIMAL) {
      return a.sign;
    }
    if (a.kind == DECIMAL && b.kind == INFINITY) {
      return -b.sign;
    }
    if (a.kind == INFINITY && b.kind == INFINITY) {
      return 0;
    }
    // A zero operand skips the exponent test, because its exponent says nothing about its size;
    // the word loop then ranks it below any nonzero value.
    if (b.digits[4] != 0 && a.digits[4] != 0) {
      if (a.exponent < b.exponent) {
        return -a.sign;
      }
      if (a.exponent > b.exponent) {
        return a.sign;
      }
    }
    int i=4;
    while(i>=0) {
      if (a.digits[i] > b.digits[i]) {
        return a.sign;
      }
      if (a.digits[i] < b.digits[i]) {
        return -a.sign;
      }
      i=i-1;
    }
    return 0;
  }

  /**
   * Ties go to even whatever the global mode is.
   */
  public final CalcState roundHalfEven() {
    return this.roundWithMode(CalcState.ROUND_HALF_EVEN);
  }

  public final CalcState floor() {
    return this.roundWithMode(CalcState.ROUND_FLOOR);
  }

  /**
   * Subtracts other times the quotient rounded half-even to an integer, so the result can be
   * negative for positive operands. For 7 and 4: 7/4 = 1.75 rounds to 2, and 7 - 8 = -1. A zero
   * difference takes the sign of this.
   */
  public final CalcState remainder(final CalcState other) {
    CalcState difference = this.subtract(this.divide(other).roundHalfEven().multiply(other));
    if (difference.digits[4] == 0) {
      difference.sign = this.sign;
    }
    return difference;
  }

  /**
   * Rounds to an integer by clearing the fraction words and then adding one unit if needed. Only
   * ROUND_CEIL and ROUND_FLOOR are told apart; every other mode value takes the half-to-even
   * default. The argument shadows the static roundingMode, though the add calls inside still round
   * with the global mode.
   */
  public final CalcState roundWithMode(final int roundingMode) {
    if (kind == NaN || kind == sNaN || kind == INFINITY) {
      return this.copy(this);
    }
    if (this.digits[4] == 0) {
      return this.copy(this);
    }
    // A negative exponent means a magnitude under 1/10000, so the result is +0 with INEXACT,
    // whatever the mode or sign.
    if (this.exponent < 0) {
      CalcState.status |= INEXACT;
      CalcState result = this.dispatchSignal(INEXACT, "trunc", this, this.copy(CalcState.ZERO));
      return result;
    }
    // From exponent 5 on, all five words lie left of the point, so the value is already an
    // integer.
    if (this.exponent >= 5) {
      return this.copy(this);
    }
    boolean trimmed = false;
    CalcState resultValue = this.copy(this);
    int i=0;
    // The lowest 5-exponent words are the fraction. For 2.5 (words 2|5000 at exponent 1) words 0
    // to 3 are cleared, leaving 2. With exponent 0 all five go and the integer part is zero.
    while(i < 5-resultValue.exponent) {
      trimmed |= resultValue.digits[i] != 0;
      resultValue.digits[i] = 0;
      i=i+1;
    }
    if (trimmed) {
      CalcState half;
      CalcState test;
      switch(roundingMode) {
      case ROUND_CEIL: {
        // "round up" occurs when there is any discarded digits
        if (resultValue.sign == 1) {
          resultValue = resultValue.add(CalcState.ONE);
        }
        break;
      }
      case ROUND_FLOOR: {
        // "round up" occurs when there is any discarded digits
        if (resultValue.sign == -1) {
          resultValue = resultValue.add(this.fromString("-1"));
        }
        break;
      }
      default: {
        // test is the magnitude of the dropped fraction, compared with one half. Ties read the
        // lowest integer word, whose parity matches the last integer digit because 10000 is even.
        // For 2.5, test equals 0.5 and word 4 holds 2, so 2 stays; 3.5 would become 4.
        half = this.fromString("0.5");
        test = this.subtract(resultValue);
        test.sign = 1;
        if (test.isGreaterThan(half)) {
          // Reassigning test to one unit here means the tie check below cannot also add a unit.
          test = this.copy(CalcState.ONE);
          test.sign = this.sign;
          resultValue = resultValue.add(test);
        }
        // Exponent 0 leaves an integer part of zero, which counts as even, and keeps the index
        // 5-exponent within the array.
        if (test.isEqualTo(half) && resultValue.exponent > 0) {
          if ((resultValue.digits[(5 - resultValue.exponent)] & 1) != 0) {
            test = this.copy(CalcState.ONE);
            test.sign = this.sign;
            resultValue = resultValue.add(test);
          }
        }
        break;
      }
      }
      // Any nonzero fraction is inexact, whether or not a unit was added.
      CalcState.status |= INEXACT;
      CalcState result = this.dispatchSignal(INEXACT, "trunc", this, resultValue);
      return result;
    }
    return resultValue;
  }

  /**
   * Rounds half-even, saturates at the int limits, then packs the integer words. Infinities
   * saturate too, because compare ranks them beyond any finite value. A value in range has word
   * exponent at most 3, so at most three words are read. For example, 123456 is 12|3456 at
   * exponent 2 and becomes 12*10000+3456.
   */
  public final int intValue() {
    int result = 0;
    CalcState value = this.roundHalfEven();
    if (value.isGreaterThan(this.fromString("2147483647"))) {
      return Integer.MAX_VALUE;
    }
    if (value.isLessThan(this.fromString("-2147483648"))) {
      return Integer.MIN_VALUE;
    }
    int i=4;
    // Words below index 5-exponent are zero after rounding; for exponent 0 or less the loop does
    // not run and 0 is returned.
    while(i>=5-value.exponent) {
      result = result * 10000 + value.digits[i];
      i=i-1;
    }
    // For -2147483648 the magnitude 2147483648 wraps to Integer.MIN_VALUE in int arithmetic, and
    // negating it gives the same value, which is the right answer.
    if (value.sign == -1) {
      result = -result;
    }
    return result;
  }

  /**
   * Power of 10000 carried by the top word; withWordExponent builds the value that inverts it.
   */
  public final int getExponent() {
    return this.exponent - 1;
  }

  /**
   * Returns 10000 to the power other with 1 as its top word; other 2 gives 100000000.
   */
  public final CalcState withWordExponent(final int other) {
    CalcState result = this.copy(CalcState.ONE);
    result.exponent = other+1;
    return result;
  }

  /**
   * Power of ten of the leading decimal digit, from the digit count of the top word. digits[4]=123
   * at exponent 2 is 123xxxx, so the result is 2*4-2 = 6. A zero value falls into the last branch.
   */
  public final int getDecimalExponent() {
    int topDigit = this.digits[4];
    if (topDigit >= 1000) { /* 4 digits */
      return this.exponent*4-1;
    }
    else if (topDigit >= 100) { /* 3 digits */
      return this.exponent*4-2;
    }
    else if (topDigit >= 10) { /* 2 digits */
      return this.exponent*4-3;
    }
    else { /* 1 digit */
      return (this.exponent-1)*4;
    }
  }

  /**
   * Puts 1 at the right word exponent, then multiplies by 10, 100 or 1000 for the leftover power.
   * Negative inputs use (exponent+1)/4 because Java division truncates toward zero. -1 gives word
   * exponent 0 (0.0001) times 1000 = 0.1, and -5 gives -1 (10^-8) times 1000 = 10^-5.
   */
  public final CalcState pow10(final int exponent) {
    CalcState result = this.copy(CalcState.ONE);
    if (exponent >= 0){
        result.exponent = exponent/4+1;
    }
    else {
        result.exponent = (exponent+1)/4;
    }
    // Maps negative exponents into 0 to 3; -1 gives 3.
    switch((exponent%4+4)%4) //Positive modulo
    {
    case 1: {
      result = result.multiplyBySmall(10);
      break;
    }
    case 2: {
      result = result.multiplyBySmall(100);
      break;
    }
    case 3: {
      result = result.multiplyBySmall(1000);
      break;
    }
    default: {
      break;
    }
    }
    return result;
  }

  /**
   * Negates, modulo 10000^6, the six-word number made of the five words with sticky as an extra
   * low word. Each word becomes 9999 minus itself, the low word becomes 10000 minus sticky, and
   * that word's carry is added back. It returns the new low word. add uses it to subtract the
   * smaller magnitude by adding its complement.
   */
  public final int complementAndAdd(int sticky) {
    // sticky 0 gives 10000, so a carry of 1 enters the words and the low word stays 0, as the
    // ten's complement requires.
    int carry = 10000 - sticky;
    int i=0;
    while(i<5) {
      this.digits[i] = 10000-this.digits[i]-1;
      i=i+1;
    }
    sticky = carry%10000;
    carry = carry/10000;
    int j=0;
    while(j<5) {
      int newdigit;
      newdigit = (this.digits[j]+carry)%10000;
      carry = (this.digits[j]+carry)/10000;
      this.digits[j] = newdigit;
      j=j+1;
    }
    return sticky;
  }

  /**
   * Adds magnitudes, or subtracts the smaller from the larger when the signs differ, keeping one
   * guard word from alignment for rounding. The result sign is that of the larger magnitude, or
   * that of other when the magnitudes are equal. Only the operand with the lower exponent is
   * shifted.
   */
  public final CalcState add(final CalcState other) {
    CalcState result;
    if (this.kind != DECIMAL || other.kind != DECIMAL) {
      if (this.kind == sNaN || this.kind == NaN) {
        return this;
      }
      if (other.kind == sNaN || other.kind == NaN) {
        return other;
      }

      if (this.kind == INFINITY && other.kind == DECIMAL) {
        return this;
      }
      if (other.kind == INFINITY && this.kind == DECIMAL) {
        return other;
      }
      // Like-signed infinities give that infinity; opposite ones are invalid and become a
      // signaling NaN through dispatchSignal.
      if (other.kind == INFINITY && this.kind == INFINITY && this.sign == other.sign) {
        /* Return the offending infinity */
        return other;
      }
      if (other.kind == INFINITY && this.kind == INFINITY && this.sign != other.sign) {
        CalcState nan;
        /* This is a invalid result */
        CalcState.status |= INVALID;
        nan = this.copy(CalcState.ZERO);
        nan.kind = sNaN;
        result = this.dispatchSignal(INVALID, "add", other, nan);
        return result;
      }
    }
    // Sign-free copies leave the operands untouched and let compare rank magnitudes only.
    CalcState addend = this.copy(this);
    CalcState reference = this.copy(other);
    CalcState result1 = this.copy(CalcState.ZERO);
    int thisSign = addend.sign;
    int otherSign = reference.sign;
    addend.sign = 1;
    reference.sign = 1;
    int resultSign = otherSign;
    if (CalcState.compare(addend, reference) > 0) {
      resultSign = thisSign;
    }
    // A zero operand takes the other exponent, so alignTo shifts nothing for it.
    if (reference.digits[4] == 0) {
      reference.exponent = addend.exponent;
    }
    if (addend.digits[4] == 0) {
      addend.exponent = reference.exponent;
    }

    int lostDigits1 = 0;
    int lostDigits2 = 0;
    if (addend.exponent < reference.exponent) {
      lostDigits1 = addend.alignTo(reference.exponent);
    }
    else {
      lostDigits2 = reference.alignTo(addend.exponent);
    }
    // With differing signs, the smaller magnitude (the operand whose sign is not resultSign) is
    // complemented together with its guard word. The subtraction becomes an addition whose carry
    // out of the top is dropped. For 1 + (-0.5): 0.5 aligned to exponent 1 has 0|5000 in its top
    // two words and complements to 9999|5000. Adding 1|0 gives 0|5000 with the carry dropped.
    if (thisSign != otherSign) {
      if (thisSign == resultSign) {
        lostDigits2 = reference.complementAndAdd(lostDigits2);
      }
      else {
        lostDigits1 = addend.complementAndAdd(lostDigits1);
      }
    }
    int carry1 = 0;
    int j=0;
    while(j<5) {
      int newdigit;
      newdigit = (addend.digits[j]+reference.digits[j]+carry1)%10000;
      carry1 = (addend.digits[j]+reference.digits[j]+carry1)/10000;
      result1.digits[j] = newdigit;
      j=j+1;
    }
    result1.exponent= addend.exponent;
    result1.sign = (byte)resultSign;
    // Only a like-signed sum can outgrow five words; the carry becomes the new top word and the
    // word pushed out is rounded at once.
    if(carry1 != 0 && thisSign == otherSign) {
      final int lostDigitsLow = result1.digits[0];
      result1.shiftDown();
      result1.digits[4] = carry1;
      int statusBits = result1.applyRoundingMode(lostDigitsLow);
      if (statusBits != 0) {
        result1 = this.dispatchSignal(statusBits, "add", other, result1);
      }
    }
    /* Normalize while the top word is zero */
    int k=0;
    // Cancellation can leave leading zero words. The first shift brings the guard word in as the
    // new low word, since it is the next word of the exact result. In the example one shift gives
    // 5000 at exponent 0, which is 0.5.
    while(k<5 && result1.digits[4] == 0) {
        result1.shiftUp();
        if (k == 0) {
          result1.digits[0] = lostDigits1+lostDigits2;
          lostDigits1 = lostDigits2 = 0;
        }
        k=k+1;
    }
    // Still zero after five shifts means exact cancellation; exponent 0 and a positive sign make x
    // + (-x) equal +0.
    if (result1.digits[4] == 0) {
        result1.exponent = 0;
        if (thisSign != otherSign) {
          result1.sign = 1;
        }
    }
    // If normalization shifted at least once, both guard words were cleared, so this call can only
    // check the range.
    int status = result1.applyRoundingMode(lostDigits1+lostDigits2);
    if (status != 0) {
      result1 = this.dispatchSignal(status, "add", other, result1);
    }
    return result1;
  }

  /**
   * Flips the sign on a copy, including for zeros, infinities and NaNs.
   */
  public final CalcState negate() {
    CalcState result = this.copy(this);
    result.sign = (byte)(-result.sign);
    return result;
  }

  /**
   * Signs, infinities and rounding all follow add.
   */
  public final CalcState subtract(final CalcState other) {
    CalcState negated = other.negate();
    CalcState result = this.add(negated);
    return result;
  }

  /**
   * Rounds this in place using truncatedDigits, the first word dropped below digits[0]. 5000 is
   * half a unit of the last word, and lower words are not seen, so exactly 5000 counts as a tie.
   * It then checks the exponent range and returns one flag, also ORed into status: UNDERFLOW
   * before OVERFLOW before INEXACT, else 0.
   */
  public final int applyRoundingMode(final int truncatedDigits) {
    boolean bump = false;
    switch(CalcState.roundingMode) {
    case CalcState.ROUND_DOWN: {
      bump = false;
      break;
    }
    case CalcState.ROUND_UP: {
      bump = truncatedDigits != 0;
      break;
    }
    case CalcState.ROUND_HALF_UP: {
      bump = truncatedDigits >= 5000;
      break;
    }
    case CalcState.ROUND_HALF_DOWN: {
      bump = truncatedDigits > 5000;
      break;
    }
    case CalcState.ROUND_HALF_EVEN: {
      // digits[0] parity equals that of the last kept decimal digit because 10000 is even.
      if(truncatedDigits > 5000 || (truncatedDigits == 5000 && (digits[0]&1) == 1)) {
        bump = true;
      }
      break;
    }
    case CalcState.ROUND_HALF_ODD: {
      if(truncatedDigits > 5000 || (truncatedDigits == 5000 && (digits[0]&1) == 0)) {
        bump = true;
      }
      break;
    }
    case CalcState.ROUND_CEIL: {
      bump = sign == 1 && truncatedDigits != 0;
      break;
    }
    case CalcState.ROUND_FLOOR: {
      bump = sign == -1 && truncatedDigits != 0;
      break;
    }
    default: {
      break;
    }
    }
    // The added unit ripples up through the words. If all five words were 9999, they all become 0
    // and the carry becomes a new top word one exponent higher, giving 1|0|0|0|0.
    if (bump) {
      int carry = 1;
      int i=0;
      while(i<5) {
        int tmp = carry+digits[i];
        carry = tmp/10000;
        int newValue = tmp%10000;
        digits[i] = newValue;
        i=i+1;
      }
      if (carry != 0) {
        shiftDown();
        digits[4] = carry;
      }
    }
    // The range test comes after the bump because rounding up can raise the exponent by one.
    if(exponent < -CalcState.EXPONENT_LIMIT) {
      CalcState.status |= CalcState.UNDERFLOW;
      return CalcState.UNDERFLOW;
    }
    if (exponent > CalcState.EXPONENT_LIMIT+1) {
      CalcState.status |= CalcState.OVERFLOW;
      return CalcState.OVERFLOW;
    }
    if (truncatedDigits != 0) {
      CalcState.status |= CalcState.INEXACT;
      return CalcState.INEXACT;
    }
    return 0;
  }

  /**
   * Forms the schoolbook product of the two mantissas in ten words, keeps the five from the top
   * nonzero word down and rounds on the next word only. Signs multiply. Infinity times nonzero
   * stays infinite, and infinity times zero is invalid.
   */
  public final CalcState multiply(final CalcState other) {
    CalcState result = this.copy(CalcState.ZERO);
    if (kind != DECIMAL || other.kind != DECIMAL) {
      if (kind == sNaN || kind == NaN) {
        return this;
      }
      if (other.kind == sNaN || other.kind == NaN) {
        return other;
      }
      if (kind == INFINITY && other.kind == DECIMAL && other.digits[4] != 0) {
        CalcState temp = this.copy(this);
        temp.sign = (byte)(sign * other.sign);
        return temp;
      }
      if (other.kind == INFINITY && kind == DECIMAL && digits[4] != 0) {
        CalcState temp = this.copy(other);
        temp.sign = (byte)(sign * other.sign);
        return temp;
      }
      if (other.kind == INFINITY && kind == INFINITY) {
        CalcState temp = this.copy(this);
        temp.sign = (byte)(sign * other.sign);
        return temp;
      }
      if ((other.kind == INFINITY && kind == DECIMAL && digits[4] == 0) ||
          (kind == INFINITY && other.kind == DECIMAL && other.digits[4] == 0)) {
        CalcState nan;
        /* This is an invalid result */
        CalcState.status |= INVALID;
        nan = this.copy(CalcState.ZERO);
        nan.kind = sNaN;
        result = this.dispatchSignal(INVALID, "multiply", other, nan);
        return result;
      }
    }
    // Each step adds a word, a word product and a carry, at most 9999 + 9999*9999 + 9999, well
    // inside int range.
    int[] resultDigits = new int[5+5];
    int numDigits;
    int k=0;
    while(k<(5+5)) {
      resultDigits[k] = 0;
      k=k+1;
    }
    numDigits=5+5-1;
    int i=0;
    while(i<5) {
      int carry = 0;
      int j=0;
      while(j<5) {
        int tmp = resultDigits[i+j] + digits[i]*other.digits[j]+carry;
        int mod = tmp%10000;
        carry = tmp/10000;
        resultDigits[i+j] = mod;
        j=j+1;
      }
      resultDigits[i+5] = carry;
      i=i+1;
    }
    // For normalized operands the top nonzero word is at index 8 or 9. A zero product leaves
    // numDigits at 9, and the zero words then get exponent 0 below.
    int top=numDigits;
    while(top>=0) {
      if (resultDigits[top] != 0) {
        numDigits = top;
        break;
      }
      top=top-1;
    }
    int w=0;
    while(w<5) {
      result.digits[5-w-1] = resultDigits[numDigits-w];
      w=w+1;
    }
    // 1 times 1 leaves the product in word 8, so 1 + 1 + 8 - 10 + 1 = 1, the exponent of 1.
    result.exponent = this.exponent+other.exponent+numDigits-(5+5)+1;
    result.sign = (byte)(this.sign == other.sign ? 1 : -1);
    if (result.digits[4] == 0) {
      result.exponent = 0;
    }
    int status;
    // The word just below the five kept ones is the rounding word.
    if (numDigits > 5-1) {
      status = result.applyRoundingMode(resultDigits[numDigits-5]);
    }
    else {
      status = result.applyRoundingMode(0);
    }
    if (status != 0) {
      result = this.dispatchSignal(status, "multiply", other, result);
    }
    return result;
  }

  /**
   * Multiplies word by word by an int from 0 to 9999. A carry out of the top becomes a new top
   * word, and the word shifted out is used for rounding. Arguments outside that range give a
   * signaling NaN.
   */
  public final CalcState multiplyBySmall(final int other) {
    if (kind != DECIMAL) {
      if (kind == sNaN || kind == NaN) {
        return this;
      }
      if (kind == INFINITY && other != 0) {
        CalcState temp = this.copy(this);
        return temp;
      }
      if (kind == INFINITY && other == 0) {
        CalcState nan;
        /* This is an invalid result */
        CalcState.status |= INVALID;
        nan = this.copy(CalcState.ZERO);
        nan.kind = sNaN;
        CalcState result = this.dispatchSignal(INVALID, "multiply", this.copy(CalcState.ZERO), nan);
        return result;
      }
    }
    // The bound keeps each word product plus carry inside int range and the final carry within one
    // word.
    if (other < 0 || other >= 10000) {
       CalcState nan;
       /* This is an invalid result */
       CalcState.status |= INVALID;
       nan = this.copy(CalcState.ZERO);
       nan.kind = sNaN;
       CalcState result = this.dispatchSignal(INVALID, "multiply", nan, nan);
       return result;
    }
    CalcState result = this.copy(this);
    int carry = 0;
    int i=0;
    while(i<5) {
      int tmp = digits[i]*other + carry;
      int newdigit = tmp % 10000;
      carry = tmp / 10000;
      result.digits[i] = newdigit;
      i=i+1;
    }
    int sticky = 0;
    // Example: a top word of 6000 times 2 leaves 2000 and a carry of 1, so the words move down, 1
    // becomes the top word and the old low word is rounded.
    if (carry != 0) {
         sticky = result.digits[0];
         result.shiftDown();
         result.digits[4] = carry;
    }
    if (result.digits[4] == 0) {
        result.exponent = 0;
    }
    int status = result.applyRoundingMode(sticky);
    if (status != 0) {
      result = this.dispatchSignal(status, "multiply", result, result);
    }
    return result;
  }

  /**
   * Long division in base 10000, one quotient word per pass from index 6 down, with a six-word
   * partial remainder. Each quotient word comes from a search that tries a digit, subtracts
   * divisor times digit and adjusts its bounds. It ends when the remainder is nonnegative and
   * below the divisor. A zero divisor is detected from its top word alone, so the divisor is taken
   * to be normalized.
   */
  public final CalcState divide(final CalcState other) {
    CalcState result = this.copy(CalcState.ZERO);
    if (kind != DECIMAL || other.kind != DECIMAL) {
      if (kind == sNaN || kind == NaN) {
        return this;
      }
      if (other.kind == sNaN || other.kind == NaN) {
        return other;
      }
      if (kind == INFINITY && other.kind == DECIMAL) {
        CalcState temp = this.copy(this);
        temp.sign = (byte)(sign * other.sign);
        return temp;
      }
      if (other.kind == INFINITY && kind == DECIMAL) {
        CalcState temp = this.copy(CalcState.ZERO);
        temp.sign = (byte)(sign * other.sign);
        return temp;
      }
      if (other.kind == INFINITY && kind == INFINITY) {
        CalcState temp;
        /* Its an invalid result */
        CalcState.status |= INVALID;
        temp = this.copy(CalcState.ZERO);
        temp.kind = sNaN;
        result = this.dispatchSignal(INVALID, "divide", other, temp);
        return result;
      }
    }
    // dispatchSignal replaces this value: a nonzero dividend gives a signed infinity and a zero
    // dividend a signaling NaN.
    if (other.digits[4] == 0) {
        CalcState infin;
        /* Divide by zero */
        CalcState.status |= DIVIDE_BY_ZERO;
        infin = this.copy(CalcState.ZERO);
        infin.sign = (byte)(sign * other.sign);
        infin.kind = INFINITY;
        result = this.dispatchSignal(DIVIDE_BY_ZERO, "divide", other, infin);
        return result;
    }
    // The remainder starts as the dividend with an empty sixth word. With seven quotient slots,
    // the first pass can yield 0 when the dividend mantissa is the smaller.
    int[] tempdividend = new int[(6)];
    int[] resultDigits = new int[(6+1)];
    int[] temptrial = new int[(5+1)];
    tempdividend[5] = 0;
    resultDigits[5] = 0;
    resultDigits[6] = 0;
    temptrial[5] = 0;
    int i=0;
    while(i<5) {
        tempdividend[i] = digits[i];
        resultDigits[i] = 0;
        temptrial[i] = 0;
        i=i+1;
    }
    int digit = 0;
    /* Count of quotient words produced since the first nonzero one */
    int significant = 0;
    int word=6;
    while(word>=0) {
        int low;
        int high;
        int digitguess;
        // Both bounds come from the top two remainder words, since the divisor lies between
        // digits[4] and digits[4]+1 times 10000^4. Dividing by digits[4]+1 cannot overestimate the
        // quotient word, and dividing by digits[4] cannot underestimate it.
        int remainderHigh=tempdividend[5]*10000+tempdividend[5-1];
        low = remainderHigh/(other.digits[4]+1);
        high=(remainderHigh+1)/(other.digits[5-1]);
        int found = 0;
        // Example 1/2, second pass: the remainder top words are 1|0, so remainderHigh is 10000,
        // low is 3333 and high 5000. The successive guesses climb until 5000 leaves remainder 0.
        while(found == 0) {
          digit=(high+low)/2;
          int carry=0;
          int k=0;
          while(k<6) {
            int divisorWord;
            if (k < 5) {
              divisorWord = other.digits[k];
            }
            else {
              divisorWord = 0;
            }
            int nextCarry=(divisorWord*digit+carry)/10000;
            temptrial[k] = (divisorWord*digit+carry)%10000;
            carry=nextCarry;
            k=k+1;
          }
          int complementCarry=1;
          k=0;
          while(k<6) {
            int tmpq;
            int newq;
            // Subtracts the trial product from the partial dividend as a complement add.
            // complementCarry starts at 1 for the +1 of ten's complement; if no carry comes out of
            // the top, the digit guess was too large.
            tmpq = 9999-temptrial[k]+tempdividend[k]+complementCarry;
            newq = tmpq%10000;
            complementCarry = tmpq/10000;
            temptrial[k] = newq;
            k=k+1;
          }
          // No carry out of the top means the difference went negative, so the guess was too high.
          if(complementCarry == 0) {
            high=digit-1;
          }
          else {
            remainderHigh=temptrial[5]*10000+temptrial[5-1];
            // The new remainder's top words show how many more divisors at least still fit. When
            // that is two or more, the lower bound jumps by that amount.
            digitguess=remainderHigh/(other.digits[4]+1);
            if(digitguess >= 2) {
              low=digit+digitguess;
            }
            else {
              // Compares remainder and divisor from the top word down, and the first differing
              // word decides; a nonzero sixth word makes the remainder larger. A remainder below
              // the divisor ends the search; otherwise the next digit is tried.
              int smaller = 0;
              int w=4;
              while(w>=0) {
                if (other.digits[w] > temptrial[w]) {
                  smaller=1;
                }
                if (other.digits[w] < temptrial[w]) {
                    break;
                }
                w = w-1;
              }
              if (temptrial[5] != 0) {
                smaller = 0;
              }
              if(smaller == 1) {
                found = 1;
              }
              else {
                low=digit+1;
              }
            }
          }
        }
        resultDigits[word] = digit;
        // Counts words from the first nonzero quotient word on. Five suffice when truncating;
        // otherwise a sixth is kept as the rounding word.
        if(digit != 0 || significant != 0) {
          significant=significant+1;
        }
        if(roundingMode == ROUND_DOWN && significant == ( 5)) {
          break;
        }
        if(significant > ( 5)) {
          break;
        }
        // The remainder moves up one word with a zero entering at the bottom. Its sixth word is 0
        // here because it is below the divisor.
        tempdividend[0] = 0;
        int k=0;
        while(k<5) {
          tempdividend[k+1] = temptrial[k];
          k=k+1;
        }
        word=word-1;
    }
    // top stays 5 when every quotient word is zero.
    int top=5;
    word=6;
    while(word>=0) {
      if (resultDigits[word] != 0) {
        top = word;
        break;
      }
      word=word-1;
    }
    word=0;
    while(word<5) {
      // With both operands normalized, the first nonzero quotient word sits at index 6 or 5, so
      // top-5 and top-word stay in range.
      result.digits[5-word-1] = resultDigits[top-word];
      word=word+1;
    }
    // 1/1 puts the quotient in word 6, giving 1 - 1 + 6 - 5 = 1. 1/2 puts 5000 in word 5, giving
    // exponent 0, which is 0.5.
    result.exponent = this.exponent-other.exponent+top-5+1-1;
    result.sign = (byte)(this.sign == other.sign ? 1 : -1);
    if (result.digits[4] == 0) {
      result.exponent = 0;
    }
    int status;
    // The word below the five kept ones rounds the quotient; when the loop stopped after five
    // words under ROUND_DOWN, it is still 0.
    if (top > 5-1) {
      status = result.applyRoundingMode(resultDigits[top-(5)]);
    }
    else {
      status = result.applyRoundingMode(0);
    }
    if (status != 0) {
      result = this.dispatchSignal(status, "divide", other, result);
    }
    return result;
  }

  /**
   * Short division by an int from 1 to 9999 from the top word, carrying each remainder into the
   * next word. If the top word ends up zero, the words move up one and an extra low word is
   * computed from the remainder. The next quotient word after that is the rounding word. For 1/2
   * the words give 0|5000, the shift leaves 5000 at exponent 0, and the rounding word is 0.
   */
  public final CalcState divideBySmall(final int other) {
    int temp = 0;
    if (kind != DECIMAL) {
      if (kind == sNaN || kind == NaN) {
        return this;
      }
      if (kind == INFINITY) {
        CalcState resultTemp = this.copy(this);
        return resultTemp;
      }
    }
    // A zero divisor becomes an infinity with this sign, or a signaling NaN for a zero dividend
    // through dispatchSignal; negative or oversized divisors are invalid.
    if (other == 0) {
      CalcState infin;
      /* Divide by zero */
      CalcState.status |= DIVIDE_BY_ZERO;
      infin = this.copy(CalcState.ZERO);
      infin.sign = sign;
      infin.kind = INFINITY;
      CalcState resultTemp = this.dispatchSignal(DIVIDE_BY_ZERO, "divide", CalcState.ZERO, infin);
      return resultTemp;
    }
    else if (other < 0 || other >= 10000) {
      CalcState nan;
      /* This is a invalid result */
      CalcState.status |= INVALID;
      nan = this.copy(CalcState.ZERO);
      nan.kind = sNaN;
      CalcState resultTemp = this.dispatchSignal(INVALID, "divide", nan, nan);
      return resultTemp;
    }
    CalcState result = this.copy(this);
    int i=4;
    while(i>=0) {
      int dividend;
      int remainder;
      int quotient;
      // temp is always below other, so temp*10000 plus a word stays under 10^8.
      dividend=(temp*10000)+result.digits[i];
      quotient=dividend/other;
      remainder=dividend%other;
      temp=remainder;
      result.digits[i] = quotient;
      i=i-1;
    }
    if (result.digits[4] == 0) {
      result.shiftUp();
      int tmp = temp*10000;
      int nd = tmp/other;
      temp = tmp%other;
      result.digits[0] = nd;
    }
    int status = result.applyRoundingMode(temp*10000/other);
    if (status != 0) {
      result = this.dispatchSignal(status, "divide", result, result);
    }
    return result;
  }

  /**
   * Newton's iteration x := x + (this/x - x)/2 from a coarse first guess. Zeros and +Infinity
   * return a copy, sNaN passes through quietly, and NaN and any negative value, -Infinity
   * included, raise INVALID.
   */
  public final CalcState sqrt() {
    if (kind == DECIMAL && digits[4] == 0) {
      return this.copy(this);
    }
    if (kind == DECIMAL) {  }
    else if (kind == INFINITY && sign == 1) {
      return this.copy(this);
    }
    else if (kind == sNaN) {
      return this.copy(this);
    }
    else if (kind == NaN) {
      CalcState.status |= INVALID;
      return this.dispatchSignal(INVALID, "sqrt", null, this.copy(this));
    }
    if (sign == -1) {
          CalcState nan;
          /* This is a invalid result */
          CalcState.status |= INVALID;
          nan = this.copy(this);
          nan.kind = sNaN;
          return this.dispatchSignal(INVALID, "sqrt", null, nan);
    }
    CalcState a = this.copy(this);
    // Halving the word exponent roughly takes the square root of the scale; exponents from -1 to 1
    // are kept.
    if(a.exponent < -1 || a.exponent > (1)) {
      a.exponent = this.exponent/2;
    }
    // Sets a rough top word by the size of the current one in steps of 2000; the 2000 to 3999 band
    // keeps its word, and the iteration corrects the guess.
    switch(a.digits[4]/2000) {
    case 0:
    {
      a.digits[4] = a.digits[4]/2 + 1;
      break;
    }
    case 2:
    {
      a.digits[4] = 1500;
      break;
    }
    case 3:
    {
      a.digits[4] = 2200;
      break;
    }
    case 4:
    {
      a.digits[4] = 3000;
      break;
    }
    default: {
      break;
    }
    }
    CalcState x = this.copy(a);
    CalcState lastA;
    lastA = CalcState.ZERO;
    // lastA starts as ZERO so the first test passes; the loop ends when x stops changing or the
    // correction is zero, each step rounded by add and divide with the global mode.
    while(x.isNotEqualTo(lastA)) {
      CalcState y = this.copy(x);
      // x is positive, so setting the sign negates it for the difference this/x - x.
      y.sign = -1;
      CalcState diffAx = y.add(this.divide(x));
      CalcState delta = diffAx.divideBySmall(2);
      lastA = x;
      x = x.add(delta);
      if(delta.digits[4] == 0) {
        break;
      }
    }
    return x;
  }

  /**
   * Non-finite kinds are matched on sign times kind, so both NaN kinds print as NaN whatever the
   * sign. Finite values with word exponent from -1 to 5 are written plainly, others in scientific
   * form.
   */
  public final String toString() {
    if (kind != DECIMAL) {
      switch(sign*kind) {
        case(-sNaN):
        case(-NaN):
        case(NaN):
        case(sNaN):
            return "NaN";
        case(INFINITY):
            return "Infinity";
        case(-INFINITY):
            return "-Infinity";
      }
    }
    if (exponent > 5 || exponent < -1) {
      return this.toScientificString(this);
    }
    return this.toPlainString(this);
  }

  /**
   * Ignores this and formats a: writes all 20 digits, skips the leading zeros, then emits the
   * first significant digit, a point, the rest with trailing zeros kept, and the power of ten. The
   * power is exponent*4 minus the leading zeros minus one. 10^20 is 1 at exponent 6 with three
   * leading zeros, giving 24 - 3 - 1 = 20.
   */
  public final String toScientificString(final CalcState a) {
    char[] string = new char[5*4];
    char[] result = new char[5*4*2];
    int index = 0;
    int stringStart = 0;
    for(int i = 5-1; i >= 0; --i) {
        string[index++] = (char)('0'+ a.digits[i]/1000);
        string[index++] = (char)('0'+ (a.digits[i]/100)%10);
        string[index++] = (char)('0'+ (a.digits[i]/10)%10);
        string[index++] = (char)('0'+ (a.digits[i])%10);
    }
    while(stringStart < string.length && string[stringStart] == '0') {
      ++stringStart;
    }
    int s = stringStart; //Copy beginning before stringStart is modified
    index = 0;
    if (a.sign == -1) {
        result[index++] = '-';
    }
    if(stringStart != string.length) {
        result[index++] = string[stringStart++];
        result[index++] = '.';
        for(; stringStart < string.length; ) {
          result[index++] = string[stringStart++];
        }
    }
    else {
        // An all-zero mantissa is written from a fixed five characters.
        result[index++] = '0';
        result[index++] = '.';
        result[index++] = '0';
        result[index++] = 'e';
        result[index] = '0';
        return new String(result,0,5);
    }
    result[index++] = 'e';
    int exponent = ((a.exponent*4)-s-1);
    int tmp = exponent;
    if(exponent < 0) {
        exponent = -exponent;
    }
    // z shrinks to the largest power of ten not above the exponent's magnitude, so the digits come
    // out from the most significant one without leading zeros.
    int z = 1000000000;
    while(z > exponent) {
        z/=10;
    }
    if (tmp < 0) {
        result[index++] = '-';
    }
    while(z > 0) {
        result[index++] = (char)('0'+exponent/z);
        exponent = exponent%z;
        z/=10;
    }
    return new String(result,0,index);
  }

  /**
   * Ignores this and formats a in a 40-character buffer whose slot 0 is held for a minus sign. It
   * writes 0. and four zeros per negative word exponent, then all 20 digits, with the point after
   * the word where the exponent count reaches zero. Leading and trailing zeros are then cut. 0.05
   * is 500 at exponent 0, written 0.0500 plus zeros and trimmed to 0.05. The exponents toString
   * sends here, -1 to 5, need at most 27 characters.
   */
  public final String toPlainString(final CalcState a) {
    final char[] result = new char[5*4*2];
    int inspoint = 1;
    int shift = a.exponent;
    boolean decimal = false;
    result[0] = ' ';
    if (shift <= 0) {
      result[inspoint++] = '0';
      result[inspoint++] = '.';
      decimal = true;
    }
    while(shift < 0) {
        result[inspoint++] = '0';
        result[inspoint++] = '0';
        result[inspoint++] = '0';
        result[inspoint++] = '0';
        shift=shift+1;
    }
    for(int i = 5-1; i >= 0; --i) {
        result[inspoint++] = (char)('0'+ a.digits[i]/1000);
        result[inspoint++] = (char)('0'+ (a.digits[i]/100)%10);
        result[inspoint++] = (char)('0'+ (a.digits[i]/10)%10);
        result[inspoint++] = (char)('0'+ (a.digits[i])%10);
        if(--shift == 0) {
            result[inspoint++] = '.';
            decimal = true;
        }
    }
    while(shift > 0) {
        result[inspoint++] = '0';
        result[inspoint++] = '0';
        result[inspoint++] = '0';
        result[inspoint++] = '0';
        shift=shift-1;
    }
    if(decimal == false) {
        result[inspoint++] = '.';
    }
    // If the leading zeros run up to the point, the step back keeps one zero in front of it.
    int start = 1;
    for(; result[start] == '0'; start++) {
      ;
    }
    if(result[start] == '.') {
      start--;
    }
    for(; result[inspoint-1] == '0'; inspoint--) {
      ;
    }
    if (a.sign < 0) {
      start--;
      result[start] = '-';
    }
    String text = new String(result,start,(inspoint-start));
    if(text.length() > 0) {
        return text;
    }
    return "0";
  }

  /**
   * Reads an exponent after e or E. It then collects up to 21 digits, from the first nonzero one,
   * into a character buffer behind four '0' pads, noting where the point falls. The read start is
   * moved back by 0 to 3 pads so that the point sits on a word boundary, and five 4-digit words
   * are read from there. The 21st digit drives rounding. Characters other than digits, a point or
   * '-' are skipped.
   */
  public final CalcState parse(final String string) {
    int numStringDigits = 5*4;
    int address = 4;
    boolean afterDecimal = false;
    int decimalPosition = 0;
    int i=0;
    int j=0;
    int k=0;
    int exponent = 0;
    int exponentSign = 1;
    char[] digits = new char[numStringDigits+8];
    // Only these exact spellings are recognized.
    if (string.equals("Infinity")) {
        return this.make((byte)1, (byte)INFINITY);
    }
    else if (string.equals("-Infinity")) {
        return this.make((byte)-1, (byte)INFINITY);
    }
    else if (string.equals("NaN")) {
        return this.make((byte)1, (byte)sNaN);
    }

    CalcState result = this.copy(CalcState.ZERO);
    int pos = string.indexOf("e");
    if (pos == -1) {
        pos = string.indexOf("E");
    }
    String string2;
    if (pos != -1) {
        string2 = string.substring(0,pos);
        String exponentString = string.substring(pos+1);
        // Get exponent value from that substring
        pos = 0;
        exponent = 0;
        exponentSign = 1;
        // Any '-' in the exponent text negates it and other non-digits are ignored, so e+5 reads
        // as 5.
        while(pos < exponentString.length()) {
            if (exponentString.charAt(pos) == '-') {
              exponentSign = -1;
            }
            else if (exponentString.charAt(pos) >= '0' && exponentString.charAt(pos) <= '9') {
              exponent = exponent*10+exponentString.charAt(pos)-'0';
            }
            pos=pos+1;
        }
        if (exponentSign == -1) {
          exponent = -exponent;
        }
    }
    else {
        string2 = string;
    }
    // Any '-' in the mantissa text makes the result negative.
    pos = string2.indexOf("-");
    if(pos != -1) {
    	result.sign = -1;
    }
    pos = 0;
    // Skips to the first nonzero digit; each zero after the point lowers decimalPosition, so 0.05
    // reaches the 5 with decimalPosition -1.
    while(!(string2.charAt(pos) >= '1' && string2.charAt(pos) <= '9')) {
      if(afterDecimal == true && string2.charAt(pos) == '0') {
          --decimalPosition;
      }
      if(string2.charAt(pos) == '.') {
          afterDecimal = true;
      }
      pos++;
      if(pos==string2.length()) {
          break;
      }
    }
    address = 4;
    // These pads let the word boundary move left of the first digit by up to three places.
    digits[0] = '0';
    digits[1] = '0';
    digits[2] = '0';
    digits[3] = '0';
    i = 0;
    // Stops after 21 digits; a point records how many digits came before it.
    while(pos != string2.length() && address != numStringDigits+5) {
        if(string2.charAt(pos) == '.') {
            afterDecimal = true;
            decimalPosition = i;
            pos++;
            continue;
        }
        if(string2.charAt(pos) >= '0' && string2.charAt(pos) <= '9') {
            digits[address++] = string2.charAt(pos++);
            i++;
        }
        else {
            pos++;
        }
    }
    // Trailing zeros after a point are dropped from the count i.
    if(afterDecimal == true && address != 4) {
        k = address;
        while(--k != 4 && digits[k] == '0') {
          i--;
        }
    }
    if(afterDecimal == true && i == 0) {
        decimalPosition = 0;
    }
    // Without a point every digit is left of it, so 12345 gives 5.
    if(afterDecimal == false) {
        decimalPosition = address - 4;
    }
    i = (4+i-1);
    for(; i > (4) && digits[i] == '0'; i--) {
      ;
    }
    // mixdecimal is how many pad zeros put the point, after the exponent's remainder mod 4, on a
    // multiple of four digits; the 400 lifts negative positions before the %. For "1",
    // decimalPosition 1 gives mixdecimal 3 and adjust 1, the first word reads 0001, and the
    // exponent is (1+3)/4 = 1. For 0.05, -1 gives mixdecimal 1, word 0500 and exponent 0.
    int mixdecimal = (400-decimalPosition-(exponent%4))%4;
    int adjust = 4-mixdecimal;
    decimalPosition = decimalPosition + mixdecimal;
    /* Pad with zeros up to the full digit count */
    while(i-adjust < numStringDigits) {
        // Pads in groups of four past the last significant digit until at least 20 characters
        // follow adjust, so every word and the rounding digit read digit characters.
        int z=0;
        while(z<4) {
            digits[++i] = '0';
            z=z+1;
        }
    }
    j=4;
    while(j>=0) {
        result.digits[j] = ((int)digits[adjust  ]-'0')*1000 +
                           ((int)digits[adjust+1]-'0')*100 +
                           ((int)digits[adjust+2]-'0')*10 +
                           ((int)digits[adjust+3]-'0');
        adjust = adjust+4;
        j=j-1;
    }
    // decimalPosition+exponent is a multiple of four by construction, so this division is exact.
    result.exponent =  ((decimalPosition+exponent)/4);
    if (adjust < digits.length) {
      // Only the first digit past the 20 kept ones is seen, scaled to a word so that 5 means half;
      // the returned flag is dropped, but status still records INEXACT.
      result.applyRoundingMode((((int)digits[adjust])-'0')*1000);
    }
    return result;
  }

  /**
   * Zero words with the given sign and kind; parse builds its infinities and NaN this way.
   */
  public static final CalcState make(final byte sign, final byte kind) {
    CalcState result = new CalcState();
    result.sign = sign;
    result.kind = kind;
    return result;
  }

  /**
   * Copy of other carrying the sign of decimal.
   */
  public static final CalcState makeWithSign(final CalcState other, final CalcState decimal) {
    CalcState result = other.copy(other);
    result.sign = decimal.sign;
    return result;
  }

  public static final int getStatus() {
    return CalcState.status;
  }

  /**
   * Replaces the whole flag set; passing 0 clears it before an operation whose flags are to be
   * read.
   */
  public static final void setStatus(final int other) {
    CalcState.status = other;
  }

  /**
   * Chooses the value an operation returns for a condition. Overflow gives an infinity. Division
   * by zero gives an infinity or a signaling NaN, depending on this dividend. Invalid gives a
   * signaling NaN, underflow gives zero or the unchanged result, and anything else the result
   * itself. On overflow and underflow, result's exponent is also moved by 32760 before it goes,
   * with the chosen value, to raiseSignal, whose return is used.
   */
  public final CalcState dispatchSignal(final int status, final String functionName, final CalcState b, final CalcState result) {
    CalcState result2;
    switch(status) {
    case OVERFLOW: {
      result.exponent = result.exponent-32760;
      result2 = this.copy(CalcState.ZERO);
      result2.sign = result.sign;
      result2.kind = INFINITY;
      break;
    }
    case DIVIDE_BY_ZERO: {
      // Reads this as the dividend and b as the divisor, so the infinity's sign depends on both;
      // divideBySmall passes ZERO, whose sign is +1.
      if (kind == DECIMAL && digits[4] != 0) {
        result2 = this.copy(CalcState.ZERO);
        result2.sign = (byte)(sign * b.sign);
        result2.kind = INFINITY;
        break;
      }
      if (kind == DECIMAL && digits[4] == 0) {
        result2 = this.copy(CalcState.ZERO);
        result2.kind = sNaN;
        break;
      }
      // Infinite or NaN dividends divided by zero give a signaling NaN.
      if (kind == INFINITY || kind == sNaN) {
        result2 = this.copy(CalcState.ZERO);
        result2.kind = sNaN;
        break;
      }
      if (kind == NaN || kind == INFINITY) {
        result2 = this.copy(CalcState.ZERO);
        result2.kind = sNaN;
        break;
      }
      result2 = result;
      break;
    }
    case INVALID: {
      result2 = this.copy(CalcState.ZERO);
      result2.sign = result.sign;
      result2.kind = sNaN;
      break;
    }
    case UNDERFLOW: {
      // A result within five words below the limit keeps its words; anything lower becomes a zero
      // with the result's sign.
      if(result.exponent+5 < -EXPONENT_LIMIT)
      {
        result2 = this.copy(CalcState.ZERO);
        result2.sign = result.sign;
      }
      else
      {
        result2 = this.copy(result);
      }
      result.exponent = result.exponent+32760;
      break;
    }
    default: {
      result2 = result;
      break;
    }
    }
    return this.raiseSignal(status, functionName, b, result2, result);
  }

  /**
   * Receives the flag, the operation name, the other operand, the chosen value and the raw result,
   * and returns the chosen value unchanged, so every condition ends in its default outcome.
   */
  public final CalcState raiseSignal(final int statusFlag, final String functionName, final CalcState a, final CalcState result, final CalcState b) {
    return result;
  }

  /**
   * As compile-time constants these can serve as switch labels above despite being declared here.
   */
  public static final int DIVIDE_BY_ZERO = 2;
  public static final int UNDERFLOW = 8;
}
