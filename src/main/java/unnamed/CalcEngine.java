/*
 * An RPN calculator engine: processKey takes one key code at a time and, depending on entryState,
 * either edits the number being typed, runs a function on the four-level stack x, y, z, t, or
 * completes a store/recall sequence on the 20 storage registers or the five TVM registers.
 * entryState 0 means ready, 1 typing a number, 2 just after key 40 or a constant key, 3 waiting
 * for a STO register, 4 waiting for a RCL register. Every path that does not return early ends in
 * updateDisplayStrings, which refreshes the four public text fields. loadState and saveState move
 * the whole state through a StateStore as five named records whose field order must match.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

/**
 * Contains state of the complete calculator.
 * There are two types of state:
 *      - physical, the values in te stack and several display strings. This
 *          kind of state is acutally represents the current physical state
 *      - operational state, what to do next or what actions are allowed.
 * All these functions are held in this state machine class.
 */
public final class CalcEngine {
    // stack display strings
    public transient String displayText,yText,zText,tText;
    // editing related stuff
    // mantissa editing buffer
    private transient char[] inputBuffer;
    /**
     * Number of used characters in inputBuffer; position 0 always holds the sign (space or '-'),
     * so an empty entry has length 1.
     */
    private transient int inputLength;
    /**
     * Index of the exponent sign character in inputBuffer; 0 means no exponent has been started
     * yet.
     */
    private transient int exponentIndex;
    /**
     * Set once a decimal point has been typed, so a second one is ignored.
     */
    private transient boolean hasDecimal;
    // entry state, changes behaviour of functions
    private transient int entryState;
    // trig mode DEG/RAD/GRAD
    public transient int angleMode;
    /**
     * Register number being built during a STO/RCL sequence; the key 10 prefix sets it to 10, so
     * registers 10 to 19 form a second bank.
     */
    private transient int storageIndex;
    /**
     * Arithmetic key (16 to 19) typed between STO and the register digit; 0 means a plain store.
     */
    private transient int storageOp;
    // used for creating new values
    private CalcState blankValue = new CalcState();
    // the undestroyable stack (*)
    private CalcState x, y, z, t;
    // TVM registers
    public CalcState tvmN, tvmI, tvmPv, tvmPmt, tvmFv;
    /**
     * Value x held before the last operation; key 37 brings it back.
     */
    private CalcState lastX;
    /**
     * Always 20 entries; getStorageRegister and saveState both rely on this size.
     */
    private CalcState[] storageRegisters;

    // (*) x,y,z,t represents the evaluation stack respectively
    /**
     * Creates a new instance of CalcEngine
     */
    public CalcEngine() {
        // reset builds every value, so no field is null once the constructor returns.
        reset();
    }

    /**
     * Prepare the object for default state.
     */
    public final void reset() {
        // initStack must run first: initStorageRegisters fills the registers by copying x.
        initStack();
        initStorageRegisters();
        initFinancialRegisters();
        resetMiscState();
        // Runs last because it reads t, z and y, which must all exist by now.
        updateDisplayStrings();
    }

    private void resetMiscState() {
        // Entry is capped at 40 characters; clearInput then fills it with spaces.
        inputBuffer = new char[40];
        clearInput();
        hasDecimal = false;
        entryState = 0;
        // 0 selects the degree conversions in the trig cases of executeFunction.
        angleMode = 0;
        storageIndex = 0;
        storageOp = 0;
    }

    private void initStorageRegisters() {
        storageRegisters = new CalcState[20];
        for (int i = 0; i < storageRegisters.length; i++) {
            // Each register gets its own copy of the fresh x built by initStack.
            storageRegisters[i] = x.copy(x);
        }
    }

    private void initFinancialRegisters() {
        // Each register gets a separate value from createValue rather than a shared one.
        tvmN = createValue();
        tvmI = createValue();
        tvmPv = createValue();
        tvmPmt = createValue();
        tvmFv = createValue();
    }

    private void initStack() {
        x = createValue();
        // y, z, t and lastX start as copies of the new x.
        y = x.copy(x);
        z = x.copy(x);
        t = x.copy(x);
        lastX = x.copy(x);
    }

    public final CalcState getStorageRegister(int i) {
        // Indexes outside 0 to 19 give null rather than an exception.
        if (i >= 0 && i < 20) {
            return storageRegisters[i];
        } else {
            return null;
        }
    }

    private CalcState createValue() {
        // New values are copied from blankValue, never created afresh.
        return blankValue.copy(blankValue);
    }

    /**
     * The first key of a new entry clears the buffer; from state 0 it also lifts the stack so the
     * old x moves into y, while from state 2 the lift already happened, so the typed number
     * replaces the duplicated x.
     */
    private void appendInputChar(short key) {
        // handle digit, point, sign and exponent entry
        if (entryState != 1) {
            clearInput();
            if (entryState != 2) {
                pushStack();
            }
            entryState = 1;
        }

        // Digits beyond the buffer length are silently dropped.
        if (KeyCodes.isDigit(key) && inputLength < inputBuffer.length) {
            inputBuffer[inputLength++] = KeyCodes.toChar(key);
        }

        // decimal point
        if (key == 10 && inputLength < inputBuffer.length && !hasDecimal && exponentIndex == 0) {
            hasDecimal = true;
            inputBuffer[inputLength++] = '.';
        }

        // key 41 clears the entry
        if (key == 41) {
            clearInput();
            entryState = 1;
        }


        // handle negative sign
        if (key == 11 && exponentIndex == 0) {
            // Toggles the mantissa sign held in slot 0 between space and '-'.
            inputBuffer[0] = inputBuffer[0] == ' ' ? '-' : ' ';
        }

        // handle negative exponent
        if (key == 11 && exponentIndex != 0) {
            // After an exponent has started, the same key toggles the exponent sign instead of the
            // mantissa sign.
            inputBuffer[exponentIndex] = inputBuffer[exponentIndex] == '+' ? '-' : '+';
        }

        // Appends "e+" and points exponentIndex at the '+': " 12" with length 3 becomes " 12e+"
        // with exponentIndex 4 and length 5.
        if (key == 12 && exponentIndex == 0) {
            inputBuffer[inputLength++] = 'e';
            exponentIndex = inputLength;
            // starting positive '+' value
            inputBuffer[inputLength++] = '+';
        }
    }

    /**
     * Stack lift: the old t is lost and x is left in place, so x and y then refer to the same
     * object.
     */
    private void pushStack() {
        t = z;
        z = y;
        y = x;
    }

    private void clearInput() {
        for (int i = 0; i < inputBuffer.length; i++) {
            inputBuffer[i] = ' ';
        }
        // Starts at 1 so that slot 0 stays reserved for the sign.
        inputLength = 1;
        exponentIndex = 0;
        hasDecimal = false;
    }

    /**
     * Keys 60 to 64 compute one TVM value from the other four, store it in its register and show
     * it in x; key 67 clears all five registers.
     */
    private void solveFinancial(int key) {
        switch (key) {
            case 60:
                // TVM Solve
                lastX = x;
                tvmN = Solver.solvePeriods(tvmI, tvmPv, tvmPmt, tvmFv);
                x = tvmN;
                break;
            case 61:
                // TVM Solve
                lastX = x;
                tvmI = Solver.solveInterestRate(tvmN, tvmPv, tvmPmt, tvmFv);
                x = tvmI;
                break;
            case 62:
                // TVM Solve
                lastX = x;
                tvmPv = Solver.solvePresentValue(tvmN, tvmI, tvmPmt, tvmFv);
                x = tvmPv;
                break;
            case 63:
                // TVM Solve
                lastX = x;
                tvmPmt = Solver.solvePaymentValue(tvmN, tvmI, tvmPv, tvmFv);
                x = tvmPmt;
                break;
            case 64:
                // TVM Solve
                lastX = x;
                tvmFv = Solver.solveFutureValue(tvmN, tvmI, tvmPv, tvmPmt);
                x = tvmFv;
                break;
            case 67:
                // clear values
                initFinancialRegisters();
                lastX = x;
                clearInput();
                break;
            default:
                break;
        }
        // Keeps x non-null whatever a Solver call returned, since later display code calls
        // x.toString().
        if (x == null) {
            System.out.println("_nx: null");
            x = new CalcState();
        }
    }

    /**
     * Two-operand keys (16 to 20) compute y op x and drop the stack through pushValue; one-operand
     * keys save x in lastX and replace x in place.
     */
    private void executeFunction(int key) {

        switch (key) {
            case 11:
                // Numeric Negate
                lastX = x;
                x = x.negate();
                break;
            case 16:
                pushValue(y.divide(x));
                break;
            case 17:
                pushValue(y.multiply(x));
                break;
            case 18:
                pushValue(y.subtract(x));
                break;
            case 19:
                pushValue(y.add(x));
                break;
            case 20:
                // Computes y to the power x, with x as the exponent.
                pushValue(PreciseMath.pow(y, x));
                break;

            case 21:
                // common log
                lastX = x;
                x = PreciseMath.log10(x);
                break;
            case 22:
                // antilog
                lastX = x;
                // Antilog is 10 raised to x, with 10 built by parsing the string.
                x = PreciseMath.pow(x.parse("10"),x);
                break;
            case 23:
                // natural log
                lastX = x;
                x = PreciseMath.ln(x);
                break;
            case 24:
                // e^
                lastX = x;
                x = PreciseMath.exp(x);
                break;
            case 25:
                // square root
                lastX = x;
                x = x.sqrt();
                break;
            case 26:
                lastX = x;
                // x times x
                x = x.multiply(x);
                break;
            case 27:
                lastX = x;
                // angleMode 1 passes x as radians; 0 and 2 convert from degrees or gradians first;
                // any other mode leaves x unchanged although lastX is still updated.
                switch (angleMode) {
                    case 1:
                        x = PreciseMath.sin(x);
                        break;
                    case 0:
                        x = PreciseMath.sin(PreciseMath.degreesToRadians(x));
                        break;
                    case 2:
                        x = PreciseMath.sin(PreciseMath.gradiansToRadians(x));
                        break;
                }
                break;
            case 28:
                lastX = x;
                switch (angleMode) {
                    case 1:
                        x = PreciseMath.asin(x);
                        break;
                    case 0:
                        // Inverse functions convert their radian result back into the current
                        // angle unit.
                        x = PreciseMath.radiansToDegrees(PreciseMath.asin(x));
                        break;
                    case 2:
                        x = PreciseMath.radiansToGradians(PreciseMath.asin(x));
                        break;
                }
                break;
            case 29:
                lastX = x;
                switch (angleMode) {
                    case 1:
                        x = PreciseMath.cos(x);
                        break;
                    case 0:
                        x = PreciseMath.cos(PreciseMath.degreesToRadians(x));
                        break;
                    case 2:
                        x = PreciseMath.cos(PreciseMath.gradiansToRadians(x));
                        break;
                }
                break;
            case 30:
                lastX = x;
                switch (angleMode) {
                    case 1:
                        x = PreciseMath.acos(x);
                        break;
                    case 0:
                        x = PreciseMath.radiansToDegrees(PreciseMath.acos(x));
                        break;
                    case 2:
                        x = PreciseMath.radiansToGradians(PreciseMath.acos(x));
                        break;
                }
                break;
            case 31:
                lastX = x;
                switch (angleMode) {
                    case 1:
                        x = PreciseMath.tan(x);
                        break;
                    case 0:
                        x = PreciseMath.tan(PreciseMath.degreesToRadians(x));
                        break;
                    case 2:
                        x = PreciseMath.tan(PreciseMath.gradiansToRadians(x));
                        break;
                }
                break;
            case 32:
                lastX = x;
                switch (angleMode) {
                    case 1:
                        x = PreciseMath.atanPrecise(x);
                        break;
                    case 0:
                        x = PreciseMath.radiansToDegrees(PreciseMath.atanPrecise(x));
                        break;
                    case 2:
                        x = PreciseMath.radiansToGradians(PreciseMath.atanPrecise(x));
                        break;
                }
                break;
            case 33:
                lastX = x;
                // One divided by x.
                x = x.copy(CalcState.ONE).divide(x);
                break;
            case 34:
                lastX = x;
                x = PreciseMath.factorial(x);
                break;
            case 50:
                // sinh
                lastX = x;
                x = PreciseMath.sinh(x);
                break;
            case 51:
                // arcsinh
                lastX = x;
                x = PreciseMath.arcsinh(x);
                break;
            case 52:
                // cosh
                lastX = x;
                x = PreciseMath.cosh(x);
                break;
            case 53:
                // arccosh
                lastX = x;
                x = PreciseMath.arccosh(x);
                break;
            case 54:
                // tanh
                lastX = x;
                x = PreciseMath.tanh(x);
                break;
            case 55:
                // arctanh
                lastX = x;
                x = PreciseMath.arctanh(x);
                break;
            // Keys 60 to 64 here store x into a TVM register; they are reached with the typed
            // value after an entry was parsed.
            case 60:
                // store x into a TVM register
                lastX = x;
                tvmN = x;
                break;
            case 61:
                lastX = x;
                tvmI = x;
                break;
            case 62:
                lastX = x;
                tvmPv = x;
                break;
            case 63:
                lastX = x;
                tvmPmt = x;
                break;
            case 64:
                lastX = x;
                tvmFv = x;
                break;
            case 65:
                lastX = x;
                // Stores x times 12 as the period count: x = 30 gives tvmN = 360.
                tvmN = x.multiplyBySmall(12);
                break;
            case 66:
                lastX = x;
                // Stores x divided by 12 as the rate: x = 6 gives tvmI = 0.5.
                tvmI = x.divideBySmall(12);
                break;
            default:
                break;
        }
    }

    /**
     * Stack drop after a two-operand result: with x=3, y=5, z=7, t=9 and add, the result is x=8,
     * y=7, z=9, and t keeps 9.
     */
    private void pushValue(CalcState res) {
        lastX = x;
        x = res;
        y = z;
        z = t;
    }

    /**
     * Clears any leftover register number and operation before a STO (3) or RCL (4) sequence.
     */
    private void setEntryState(int state) {
        storageIndex = 0;
        storageOp = 0;
        entryState = state;
    }

    /**
     * Copies a TVM register into x without lifting the stack; any other key returns and leaves
     * state 4 unchanged.
     */
    private void recallFinancialRegister(short key) {
        switch (key) {
            case 60:
                x = tvmN;
                break;
            case 61:
                x = tvmI;
                break;
            case 62:
                x = tvmPv;
                break;
            case 63:
                x = tvmPmt;
                break;
            case 64:
                x = tvmFv;
                break;
            default:
                return;
        }
        // Set here because processKey returns right after this call and skips
        // updateDisplayStrings.
        displayText = x.toString();
        entryState = 0;
    }

    /**
     * A digit key completes the sequence; its code is added to storageIndex, so after the key 10
     * prefix it selects a register from 10 upward.
     */
    private void storageRegisterInput(short key) {
        if (KeyCodes.isDigit(key)) {
            storageIndex += key;
            // In STO mode the register is combined with x by the recorded storageOp, for example
            // register minus x for 18; with no operation x simply replaces it.
            if (entryState == 3) {
                // STO pressed earlier
                switch (storageOp) {
                    case 16:
                        storageRegisters[storageIndex] = storageRegisters[storageIndex].divide(x);
                        break;
                    case 17:
                        storageRegisters[storageIndex] = storageRegisters[storageIndex].multiply(x);
                        break;
                    case 18:
                        storageRegisters[storageIndex] = storageRegisters[storageIndex].subtract(x);
                        break;
                    case 19:
                        storageRegisters[storageIndex] = storageRegisters[storageIndex].add(x);
                        break;
                    default:
                        storageRegisters[storageIndex] = x;
                        break;
                }
            } else {
                // RCL pressed earlier
                x = storageRegisters[storageIndex];
                displayText = x.toString();
            }
            entryState = 0;
            return;
        } else if (key == 10 && storageIndex == 0) {
            // register number range extension come here
            storageIndex = 10;
            return;
        } else if (key == 16 || key == 17
                || key == 18 || key == 19) {
            // The operation is recorded and the sequence keeps waiting for the register digit.
            storageOp = key;
            return;
        }

        // neither of the acceptable inputs were hit, operation cancelled
        entryState = 0;
    }

    /** Process calculator key entry.
     **/

     public final void processKey(short key) {
        // RCL mode, accepts only indexes and pop out
        if (entryState == 4 && KeyCodes.isFinancialKey(key)) {
            // In RCL mode a financial key recalls a TVM register rather than a storage register.
            recallFinancialRegister(key);
            return;
        }
        // STO or STO+, or -
        if (entryState == 3 || entryState == 4) {
            // While STO or RCL is pending every key is consumed here; none of the later handling
            // runs.
            storageRegisterInput(key);
            return;
        }


        // Digits and the point go to the edit buffer; the first one may lift the stack.
        if (KeyCodes.isDigit(key) || key == 10) {
            appendInputChar(key);
        }

        // A financial key in state 0 solves for that value; during typing the state is 1, so the
        // solve is skipped and executeFunction later stores the typed value instead.
        if (entryState == 0 && KeyCodes.isFinancialKey(key)) {
            solveFinancial(key);
        }

        // During typing, keys 41, 11 and 12 edit the buffer; any other non-digit key ends the
        // entry by parsing the buffer into x and then runs below as a state 0 function, so "1",
        // "2", key 19 adds y + 12.
        if (entryState == 1) {
            // check if function key was pressed
            if (key == 41 || key == 11 || key == 12) {
                appendInputChar(key);
            } else if (!KeyCodes.isDigit(key) && key != 10) {
                // it was a function key, convert string into number
                x = x.parse(new String(inputBuffer, 0, inputLength));
                entryState = 0;
            }
        }

        // A digit in state 2 would already have moved to state 1, so reaching here means a
        // function key, which then acts as in state 0.
        if (entryState == 2) {
            // make it same as #'0'
            entryState = 0;
        }

        if (entryState == 0) {
            executeFunction(key);

            // Key 40 or a constant key duplicates x into y, copies x's text into the buffer after
            // the sign slot and enters state 2, so the next digit replaces x rather than lifting
            // again.
            if (key == 40 || KeyCodes.isConstantKey(key)) {
                pushStack();

                String xRaw = x.toString();
                inputBuffer[0] = ' ';
                for (int i = 0; i < xRaw.length(); i++) {
                    inputBuffer[i + 1] = xRaw.charAt(i);
                }
                inputLength = xRaw.length();
                exponentIndex = 0;
                hasDecimal = true;
                entryState = 2;
            }

            // handle CONST operations
            if (key == 14) {
                // 'e'
                x = PreciseMath.E;
                entryState = 0;
            }

            if (key == 15) {
                // 'PI'
                x = PreciseMath.PI;
                entryState = 0;
            }

            if (key == 35) {
                // X<->Y
                swapXY();
            }

            if (key == 36) {
                // R
                rollStack();
            }

            // Lifts first so the current x is kept in y under the recalled value.
            if (key == 37) {
                // recall last x
                pushStack();
                x = lastX;
            }

            // Key 38 starts a STO sequence and key 39 a RCL sequence; the following keys go to
            // storageRegisterInput.
            if (key == 38) {
                setEntryState(3);
            }

            if (key == 39) {
                setEntryState(4);
            }
            
        }
        // Reached on every path that did not return early above.
        updateDisplayStrings();
    }

    private void swapXY() {
        CalcState swp = x;
        x = y;
        y = swp;
    }

    /**
     * In states 3 and 4 displayText is left as it was, so the previous number stays visible during
     * STO/RCL.
     */
    private void updateDisplayStrings() {
        tText = t.toString();
        zText = z.toString();
        yText = y.toString();
        if (entryState == 0 || entryState == 2) {
            displayText = x.toString();
        }
        if (entryState == 1) {
            displayText = new String(inputBuffer,0,inputLength);
        }
    }

    /**
     * Rotates downward: x=1, y=2, z=3, t=4 becomes x=2, y=3, z=4, t=1.
     */
    private void rollStack() {
        // R
        CalcState swp = x;
        x = y;
        y = z;
        z = t;
        t = swp;
    }

    /**
     * Load state of machine from a persistent storage.
     * @param stateStore the store to load the state from
     */
    public final void loadState(StateStore stateStore) {

        // Each record group is loaded on its own; a RecordStoreException resets only that group to
        // defaults.
        DataRecord drec;
        CalcState[] rd;
        try {
            drec = stateStore.readRecord("stack");
            // Five values in the order saveState writes them: x, y, z, t, lastX.
            rd = drec.readStateArray(5);
            if (rd != null) {
                int i = 0;
                x = rd[i++];
                y = rd[i++];
                z = rd[i++];
                t = rd[i++];
                lastX = rd[i++];
            }
        } catch (RecordStoreException ex) {
            System.out.println("Stack load error: " + ex);
            initStack();
        }

        try {
            drec = stateStore.readRecord("fin_registers");
            rd = drec.readStateArray(5);
            if (rd != null) {
                int i = 0;
                tvmN = rd[i++];
                tvmI = rd[i++];
                tvmPv = rd[i++];
                tvmPmt = rd[i++];
                tvmFv = rd[i++];
            }
        } catch (RecordStoreException ex) {
            System.out.println("Financial Register load error: " + ex);
            initFinancialRegisters();
        }

        try {
            drec = stateStore.readRecord("sto_registers");
            rd = drec.readStateArray(20);
            if (rd != null) {
                // do not reset state if nothing is found
                storageRegisters = rd;
            }
        } catch (RecordStoreException ex) {
            System.out.println("Storage Register load error: " + ex);
            initStorageRegisters();
        }

        try {
            drec = stateStore.readRecord("xtext");
            char[] data = drec.readCharArray(inputBuffer.length);
            if (data != null) {
                inputBuffer = data;
            }
            drec = stateStore.readRecord("miscIntOptions");
            // Seven ints whose order must match the array written in saveState.
            int[] rdx = drec.readIntArray(7);
            if (rdx != null) {
                int i = 0;
                inputLength = rdx[i++];
                exponentIndex = rdx[i++];
                hasDecimal = rdx[i++] != 0;
                entryState = rdx[i++];
                angleMode = rdx[i++];
                storageIndex = rdx[i++];
                storageOp = rdx[i];
            }
        } catch (RecordStoreException ex) {
            System.out.println("Misc state load error: " + ex);
            resetMiscState();
        }
        // Rebuilds the text fields from the loaded stack and entry state.
        updateDisplayStrings();
    }

    /**
     * Obtain the calculator state and save it to persistent storage.
     * Saves the stack, the registers, the editing buffer and the entry state.
     * @param stateStore the store to save the state to
     */
    public final void saveState(StateStore stateStore) {

        // Each group has its own try, so a failed write does not stop the later groups.
        DataRecord drec;
        try {
            drec = new DataRecord("stack");
            drec.writeStateArray(new CalcState[]{
                        x, y, z, t, lastX,
                    });
            stateStore.writeRecord(drec);
        } catch (RecordStoreException ex) {
            System.out.println("Stack persist failed: " + ex);
        }

        try {
            drec = new DataRecord("fin_registers");
            drec.writeStateArray(new CalcState[]{
                        tvmN, tvmI, tvmPv, tvmPmt, tvmFv,
                    });
            stateStore.writeRecord(drec);
        } catch (RecordStoreException ex) {
            System.out.println("Financial Register persist failed: " + ex);
        }
        // Replaces any null register with zero so that all 20 entries are written.
        for (int i = 0; i < 20; i++) {
            if (storageRegisters[i] == null) {
                System.out.println("Register null [" + i + "]");
                storageRegisters[i] = new CalcState("0");
            }
        }

        try {
            drec = new DataRecord("sto_registers");
            drec.writeStateArray(storageRegisters);
            stateStore.writeRecord(drec);
        } catch (RecordStoreException ex) {
            System.out.println("Register persist failed: " + ex);
        }
        try {
            drec = new DataRecord("xtext");
            drec.writeCharArray(inputBuffer);
            stateStore.writeRecord(drec);
            drec = new DataRecord("miscIntOptions");
            // Order must match the reads in loadState: length, exponent index, decimal flag, entry
            // state, angle mode, register index, register operation.
            drec.writeIntArray(new int[]{
                        // int
                        inputLength, exponentIndex, hasDecimal ? 1 : 0, entryState,
                        angleMode,
                        // for STO/RCL index
                        storageIndex, storageOp,
                    });
            stateStore.writeRecord(drec);
        } catch (RecordStoreException ex) {
            System.out.println("Misc state persist failed: " + ex);
        }
    }
}
