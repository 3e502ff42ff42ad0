/*
 * Boots MainMidlet once for the whole class in a headless emulator with an in-memory record store,
 * then drives it through simulated key presses and direct command calls. Every test shares that
 * one MIDlet, its canvas and its engine, so resetCalculator runs before each test to clear the
 * calculator and put the display back to mode 0. The keys helper turns a compact string of phone
 * keys into the engine's display text, and assertShown waits for screen switches that the emulator
 * applies later. Some tests go past the MIDlet to check its record store, its number formatter and
 * its painted pixels directly.
 */
package com.meldemex.horsepower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.CalcEngine;
import unnamed.CalculatorCanvas;
import unnamed.DataRecord;
import unnamed.NumberFormatter;
import unnamed.StateStore;
import unnamed.StorageException;

/**
 * Starts MainMidlet once in MicroEmulator, headless, and drives it with phone keys and its own
 * commands (../shared/keypad.md tells which phone key reaches which calculator key).
 */
public class MainMidletTest {
    /**
     * Set once by startInEmulator and shared by all tests; it stays null until the emulator's
     * current MIDlet is a MainMidlet.
     */
    static MainMidlet midlet;
    /**
     * Captured before any test runs, so the start-up test can check the first screen whatever
     * other tests have shown since.
     */
    static Displayable shownAtStart;

    /**
     * Runs once before any test, so all tests share the started MIDlet.
     */
    @BeforeClass
    public static void startInEmulator() throws Exception {
        // Launches MainMidlet by class name with no window; the rms option selects a record store
        // kept in memory.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "com.meldemex.horsepower.MainMidlet"});
        // The MIDlet may not be current yet when Headless.main returns, so this polls every 50 ms
        // for at most 200 rounds, about 10 seconds, until both the MIDlet and its first screen are
        // seen.
        for (int i = 0; i < 200 && (midlet == null || shownAtStart == null); i++) {
            if (MIDletBridge.getCurrentMIDlet() instanceof MainMidlet) {
                midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
                // getCurrent can still be null just after start-up; the loop condition keeps
                // polling until it is not.
                shownAtStart = midlet.getDisplay().getCurrent();
            }
            Thread.sleep(50);
        }
        // Only the MIDlet is asserted here; a null first screen would fail
        // startShowsCalculatorWithLedDisplay instead.
        assertNotNull("MainMidlet did not start", midlet);
    }

    /**
     * Tests share one MIDlet, so each one starts from a reset calculator in display mode 0, which
     * other tests change to 1.
     */
    @Before
    public void resetCalculator() {
        command(midlet.getResetCommand(), canvas());
        canvas().cancelPress();
        canvas().setMode(0);
    }

    static CalculatorCanvas canvas() {
        return midlet.getCalcCanvas();
    }

    static CalcEngine engine() {
        return midlet.getStateMachine();
    }

    /**
     * Calls commandAction directly on the test thread instead of going through the emulator; any
     * Display.setCurrent it makes may still lag, see assertShown.
     */
    static void command(Command c, Displayable d) {
        midlet.commandAction(c, d);
    }

    /** Presses and releases each phone key; spaces are skipped. Returns the display text. */
    static String keys(String phoneKeys) {
        // Each character is passed as the key code, so the digits, '*' and '#' reach the canvas as
        // their character values. Each key is released before the next is pressed;
        // changesKeypadPages relies on the return to the main page happening on release.
        for (int i = 0; i < phoneKeys.length(); i++) {
            char key = phoneKeys.charAt(i);
            if (key == ' ') continue;
            canvas().keyPressed(key);
            canvas().keyReleased(key);
        }
        // Returns the engine's text, not the painted screen, so digit entry shows with its leading
        // sign space, as in " 5".
        return engine().displayText;
    }

    /**
     * The tolerance is relative but never below 1e-14: expected 1628.89 allows about 1.6e-11,
     * expected 0.5 allows 1e-14. The display string doubles as the failure message.
     */
    static void assertNear(double expected, String actual) {
        assertEquals(actual, expected, Double.parseDouble(actual),
                Math.max(1, Math.abs(expected)) * 1e-14);
    }

    /** Display.setCurrent takes effect on the emulator's event thread. */
    static void assertShown(Displayable expected) throws InterruptedException {
        // Polls every 20 ms for at most 100 rounds, about 2 seconds, then asserts, so a switch
        // that never happens fails instead of hanging.
        for (int i = 0; i < 100 && midlet.getDisplay().getCurrent() != expected; i++) {
            Thread.sleep(20);
        }
        assertSame(expected, midlet.getDisplay().getCurrent());
    }

    /**
     * Assumes item i is a StringItem, as it is in the register, stack and financial forms read
     * here.
     */
    static String text(Form form, int i) {
        return ((StringItem) form.get(i)).getText();
    }

    @Test
    public void startShowsCalculatorWithLedDisplay() {
        assertSame(canvas(), shownAtStart);
        assertEquals(0, canvas().displayMode);
    }

    @Test
    public void entersNumbersWithExponentSignAndClear() {
        // # is the decimal point and *7 starts the exponent; ENTER (*4) turns 1.5e+3 into 1500. In
        // the next entry *5 after the exponent flips its sign, so 2e-2 gives 0.02, and *8 clears
        // the typed 12 before 3 is entered.
        assertEquals(" 1.5e+3", keys("1#5 *7 3"));
        assertEquals("1500.", keys("*4"));
        assertEquals("0.02", keys("2 *7 *5 2 *4"));
        keys("12 *8");
        assertEquals("3.", keys("3 *4"));
    }

    @Test
    public void movesTheStack() {
        // **01 exchanges X and Y: 3 ENTER 4 leaves 3 in X and 4 in Y.
        keys("3 *4 4 **01");
        assertEquals("3.", engine().displayText);
        assertEquals("4.", engine().yText);
        // With 1, 2, 3, 4 loaded, **02 rolls the stack down: X gets 3, Y 2, Z 1 and T the old X,
        // 4.
        keys("1 *4 2 *4 3 *4 4 **02");
        assertEquals("3.", engine().displayText);
        assertEquals("2.", engine().yText);
        assertEquals("1.", engine().zText);
        assertEquals("4.", engine().tText);
        // 12 ENTER 3 + gives 15; ***0 then brings back the operand 3 and lifts 15 into Y.
        keys("12 *4 3 *6 ***0");
        assertEquals("3.", engine().displayText);
        assertEquals("15.", engine().yText);
    }

    @Test
    public void doesArithmetic() {
        // Spaces are skipped, so "1 2 * 4" is the same as "12 *4". From 12 and 3, the keys *6, *3,
        // *9 and *# give 15, 9, 36 and 4, that is plus, minus, times and divide.
        assertEquals("15.", keys("1 2 * 4 3 * 6"));
        assertEquals("9.", keys("12 *4 3 *3"));
        assertEquals("36.", keys("12 *4 3 *9"));
        assertEquals("4.", keys("12 *4 3 *#"));
        // Dividing by zero shows Infinity rather than an error.
        assertEquals("Infinity", keys("1 *4 0 *#"));
    }

    @Test
    public void takesPowersRootsAndLogs() {
        // 2 ENTER 10 then **# raises Y to the power X: 2^10 = 1024. The one-operand keys that
        // follow act on X, for example ***9 gives 5! = 120.
        assertEquals("1024.", keys("2 *4 10 **#"));
        assertNear(Math.sqrt(2), keys("2 **3"));
        assertEquals("49.", keys("7 *03"));
        assertEquals("0.25", keys("4 *0#"));
        assertNear(Math.log(2), keys("2 **1"));
        assertNear(Math.E, keys("1 *01"));
        assertEquals("2.", keys("100 **2"));
        assertEquals("100.", keys("2 *02"));
        assertEquals("120.", keys("5 ***9"));
        // ln 0 shows NaN, while 0 raised to -1, where *5 changes the sign of 1, shows Infinity.
        assertEquals("NaN", keys("0 **1"));
        assertEquals("Infinity", keys("0 *4 1 *5 **#"));
    }

    @Test
    public void takesTrigonometryInEachAngleMode() {
        // In degrees the asserted values are sin 30, atan 1, asin 0.5, cos 60, acos 0.5 and tan
        // 45.
        assertNear(0.5, keys("30 **4"));
        assertNear(45, keys("1 *06"));
        assertNear(30, keys("0#5 *04"));
        assertNear(0.5, keys("60 **5"));
        assertNear(60, keys("0#5 *05"));
        assertNear(1, keys("45 **6"));
        // angleMode is set straight on the engine: 1 is radians and 2 is grads, so sin 100 grads
        // is 1 and atan 1 is 50 grads.
        engine().angleMode = 1;
        assertNear(Math.sin(1), keys("1 **4"));
        engine().angleMode = 2;
        assertNear(1, keys("100 **4"));
        assertNear(50, keys("1 *06"));
    }

    @Test
    public void takesHyperbolicFunctions() {
        // The expected constants are sinh 1, acosh 2 and atanh 0.5.
        assertNear(1.1752011936438014, keys("1 **7"));
        assertNear(1.3169578969248166, keys("2 *08"));
        assertNear(0.5493061443340549, keys("0#5 *09"));
    }

    @Test
    public void liftsTheStackForConstants() {
        // Constants lift the stack: 5 moves to Y when pi appears, then pi moves to Y when e
        // appears. Both show 17 significant digits.
        assertEquals("3.1415926535897932", keys("5 *00"));
        assertEquals("5.", engine().yText);
        assertEquals("2.7182818284590452", keys("***#"));
        assertEquals("3.1415926535897932", engine().yText);
    }

    @Test
    public void changesKeypadPages() {
        // f makes 4 ENTER; the page is back on the main one once ENTER is released
        assertEquals(" 5", keys("7 *4 5"));
        // ENTER copied 7 into Y, and the 5 that followed started a new entry in X.
        assertEquals("7.", engine().yText);
        // f g, then c goes back to the main page, where 9 is a digit
        assertEquals(" 59", keys("*0 * 9"));
    }

    @Test
    public void storesAndRecallsRegisters() throws Exception {
        // 7 STO 3; then 5 is stored in R.2. *1 followed by an operator key does register
        // arithmetic on R3: 7+2=9, 9-4=5, 5*3=15, 15/5=3. *2 3 then recalls the final 3.
        keys("7 *1 3");
        keys("5 *1 # 2");
        keys("2 *1 *6 3");
        assertEquals("9.", engine().getStorageRegister(3).toString());
        keys("4 *1 *3 3");
        keys("3 *1 *9 3");
        keys("5 *1 *# 3");
        assertEquals("3.", keys("0 *2 3"));
        // The view holds 20 registers, R0 to R9 at indexes 0 to 9 and R.0 to R.9 at 10 to 19, so
        // R.2 is at index 12.
        command(midlet.getViewStorageRegistersCommand(), canvas());
        Form form = midlet.getViewStorageRegistersForm();
        assertShown(form);
        assertEquals(20, form.size());
        assertEquals("R3", form.get(3).getLabel());
        assertEquals("3.", text(form, 3));
        assertEquals("R.2", form.get(12).getLabel());
        assertEquals("5.", text(form, 12));
        // Cancel on the register view must bring the calculator canvas back.
        command(midlet.getCancelReturnToCalcCommand(), form);
        assertShown(canvas());
    }

    @Test
    public void solvesTimeValueOfMoney() {
        // A loan over 30 years: ***2 stores 30*12 = 360 periods, ***5 stores 6/12 = 0.5 per
        // period, PV is 100000 and FV 0, and ***6 solves a payment of about -599.55. The lines
        // after enter that payment and solve PV, then n, then i back from the others.
        assertNear(-599.5505251527526, keys("30 ***2 6 ***5 100000 ***3 0 ***7 ***6"));
        assertEquals("360.", engine().tvmN.toString());
        assertEquals("0.5", engine().tvmI.toString());
        keys("599#55 *5 ***6");
        assertEquals(99999.9, Double.parseDouble(keys("***3")), 0.05);
        assertEquals("360.", keys("100000 ***3 ***1"));
        assertEquals(0.5, Double.parseDouble(keys("***4")), 1e-5);

        // 10 periods at 5% on -1000 with no payment gives FV = 1000*1.05^10 = 1628.89. Then *2
        // ***1 recalls n instead of solving it.
        assertNear(1628.8946267774413, keys("10 ***1 5 ***4 1000 *5 ***3 0 ***6 ***7"));
        assertEquals("10.", keys("*2 ***1"));
        // The form lists n, i, PV, PMT and FV in that order. Its text is read at once, without
        // assertShown.
        command(midlet.getViewFinancialRegistersCommand(), canvas());
        Form form = midlet.getViewFinancialRegistersForm();
        assertEquals("10.", text(form, 0));
        assertEquals("5.", text(form, 1));
        assertEquals("-1000.", text(form, 2));
        assertEquals("0.", text(form, 3));
        assertNear(1628.8946267774413, text(form, 4));
        // ***8 clears the financial registers; the view command is sent again so the form shows
        // the cleared values.
        keys("***8");
        command(midlet.getViewFinancialRegistersCommand(), canvas());
        for (int i = 0; i < 5; i++) {
            assertEquals("0.", text(form, i));
        }
    }

    @Test
    public void showsTheStack() throws Exception {
        // The last 4 is still being typed, so the view shows it as the entry text " 4". Items run
        // T, Z, Y, X from index 0.
        keys("1 *4 2 *4 3 *4 4");
        command(midlet.getViewStackCommand(), canvas());
        Form form = midlet.getViewStackForm();
        assertShown(form);
        assertEquals("1.", text(form, 0));
        assertEquals("2.", text(form, 1));
        assertEquals("3.", text(form, 2));
        assertEquals(" 4", text(form, 3));
    }

    @Test
    public void setsOptionsOnOkOnly() {
        // Options change only on save: the form is edited and saved, reopened to show the saved
        // choices, then edited and cancelled, which must leave the engine and canvas as they were.
        command(midlet.getEditOptionsCommand(), canvas());
        Form form = midlet.getOptionsForm();
        ((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        command(midlet.getOptionsSaveCommand(), form);
        assertEquals(1, engine().angleMode);
        assertEquals(1, canvas().displayMode);
        // The saved angle choice 1 makes the sine key work in radians.
        assertNear(Math.sin(1), keys("1 **4"));

        command(midlet.getEditOptionsCommand(), canvas());
        assertEquals(1, ((ChoiceGroup) form.get(0)).getSelectedIndex());
        assertEquals(1, ((ChoiceGroup) form.get(1)).getSelectedIndex());
        ((ChoiceGroup) form.get(0)).setSelectedIndex(2, true);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
        command(midlet.getCancelReturnToCalcCommand(), form);
        assertEquals(1, engine().angleMode);
        assertEquals(1, canvas().displayMode);
    }

    @Test
    public void resetClearsStackAndRegisters() {
        // Fills R3, Y and X so the reset has something to clear.
        keys("7 *1 3 42 *4 5");
        command(midlet.getResetCommand(), canvas());
        assertEquals("0.", engine().displayText);
        assertEquals("0.", engine().yText);
        assertEquals("0.", engine().getStorageRegister(3).toString());
    }

    @Test
    public void savesAndRestoresState() throws Exception {
        // Builds state to save: R3 = -7, n = 360, Y = 12 and X part-way through entry as " 34".
        // The canvas is then switched to LCD mode.
        keys("7 *5 *1 3 360 ***1 12 *4 34");
        canvas().setMode(1);
        // After the pause and restart, the state is read back from the "options" record store into
        // a new engine, apart from the MIDlet.
        midlet.pauseApp();
        midlet.startApp();

        CalcEngine restored = new CalcEngine();
        StateStore store = new StateStore("options");
        restored.loadState(store);
        assertEquals(" 34", restored.displayText);
        assertEquals("12.", restored.yText);
        assertEquals("-7.", restored.getStorageRegister(3).toString());
        assertEquals("360.", restored.tvmN.toString());
        // Key code 5 goes on with the restored entry to " 345", so the entry in progress is
        // restored, not just its value.
        restored.processKey((short) 5);
        assertEquals(" 345", restored.displayText);
        // The canvas keeps its display mode as the first int of the "canvasOptions" record, here 1
        // for LCD.
        assertEquals(1, store.readRecord("canvasOptions").readIntArray(1)[0]);
        store.close();
    }

    @Test
    public void paintsBothDisplaysAndFormatsTheField() {
        keys("15");
        // Paints into an image the size of the canvas, then counts pixels of one colour in the top
        // 20 rows.
        Image image = Image.createImage(canvas().getWidth(), canvas().getHeight());
        canvas().paint(image.getGraphics());
        // In LED mode the strip must not be entirely opaque black; in LCD mode at least one pixel
        // must be the grey 0xFF202020.
        assertTrue(countInStrip(image, 0xFF000000) < canvas().getWidth() * 20);
        canvas().setMode(1);
        canvas().paint(image.getGraphics());
        assertTrue(countInStrip(image, 0xFF202020) > 0);

        // The 13-character field is a sign, a mantissa of up to 9 characters with its point, then
        // padding or a space and a two-digit exponent: 123456789012 becomes 1.2345678 with
        // exponent 11.
        NumberFormatter formatter = new NumberFormatter(13);
        assertEquals(" 3.14159     ", formatter.format("3.14159"));
        assertEquals(" 1.2345678 11", formatter.format("123456789012"));
        assertEquals(" 1.234    -09", formatter.format("0.000000001234"));
    }

    /** Pixels of the given colour in the 20-pixel display strip. */
    static int countInStrip(Image image, int argb) {
        // getRGB copies width*20 ARGB ints from the top-left corner, one scanline per image width.
        int[] strip = new int[image.getWidth() * 20];
        image.getRGB(strip, 0, image.getWidth(), 0, 0, image.getWidth(), 20);
        int count = 0;
        for (int i = 0; i < strip.length; i++) {
            if (strip[i] == argb) count++;
        }
        return count;
    }

    @Test
    public void limitsEntryAndCancelsStorageKeys() {
        // A second decimal point is ignored, so 1#2#3 shows 1.23.
        assertEquals(" 1.23", keys("1#2#3"));
        // After a clear, 45 digits are typed, but the display text stops at 40 characters.
        assertEquals(40, keys("*8 1234567890 1234567890 1234567890 1234567890 12345").length());
        keys("9 *1 5");
        // ENTER right after *2 cancels the recall, so 5 is typed as a digit; in the same way *1 *4
        // 3 stores nothing in R3.
        assertEquals(" 5", keys("*2 *4 5"));
        keys("*1 *4 3");
        assertEquals("0.", engine().getStorageRegister(3).toString());
    }

    @Test
    public void storesRecordsOncePerName() throws Exception {
        // Its own store name keeps this test's records apart from the MIDlet's "options" store.
        StateStore store = new StateStore("rules");
        // Reading a name that is not there returns null instead of throwing.
        assertNull(store.readRecord("missing"));
        DataRecord first = new DataRecord("name");
        first.writeIntArray(new int[] {1});
        store.writeRecord(first);
        DataRecord again = new DataRecord("name");
        again.writeIntArray(new int[] {2});
        store.writeRecord(again);
        // Writing the same name again overwrites the first record and reuses its recordId, so each
        // name has one record.
        assertEquals(first.recordId, again.recordId);
        DataRecord read = store.readRecord("name");
        assertEquals(2, read.readIntArray(1)[0]);
        // Asking for two ints from a record that holds one throws StorageException.
        try {
            read.readIntArray(2);
            fail("read past the end");
        } catch (StorageException expected) {
        }
        store.close();
    }
}
