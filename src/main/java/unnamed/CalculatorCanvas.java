/*
 * Draws a calculator screen and turns phone key presses into calculator input. The screen is a
 * digit display strip across the top, drawn by an LED or LCD renderer, with a grid of three
 * columns and four rows of buttons below it. Each phone key maps to one grid cell through
 * cellKeys. The button in that cell comes from the keypad's current grid, and its key code goes
 * either to keypad.applyMove or to the attached engine. Button sizes, gaps and the label font are
 * computed on first use and cached, and resetDisplay clears those caches whenever the renderer is
 * replaced.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CalculatorCanvas extends Canvas
{

    /**
     * Key code of the key being held, or -9999 when none is held; paintButtons draws the button
     * whose cell key equals it in inverted colours.
     */
    private int lastKeyCode = -9999;

    /**
     * Set only after a key has gone to the engine, so that the matching release sends the cancel
     * move through cancelPress.
     */
    private boolean cancelOnRelease = false;

    private Game keypad;
    /**
     * Starts at -1 so the constructor's setMode(0) sees a change and builds the renderer, cell map
     * and buttons.
     */
    public int displayMode = -1;
    /**
     * Indexed [column][row] and holding character codes; MIDP's KEY_NUM0..KEY_NUM9, KEY_STAR and
     * KEY_POUND equal the codes of '0'..'9', '*' and '#', so a raw keyPressed code can be looked
     * up directly.
     */
    private int[][] cellKeys;
    private NumberFormatter formatter;
    private Renderer display;
    public CalcEngine engine;

    private Font labelFont = null;

    /**
     * A value of -1 means not yet computed; the getters fill these on first use.
     */
    private int cachedGapX = -1, cachedGapY = -1, cachedButtonHeight = -1,
            cachedButtonWidth = -1;

    public CalculatorCanvas()
    {
        // Passes through setMode(0), which builds the LED renderer and the whole keypad because
        // displayMode starts at -1.
        setEngine(null);
    }

    public final void refresh()
    {
        // Also calls setMode(0): if another mode is active the layout is rebuilt for the LED
        // renderer, otherwise only a repaint follows.
        setEngine(engine);
        repaint();
    }

    private void setEngine(CalcEngine engine)
    {
        this.engine = engine;
        setMode(0);
    }

    private void resetDisplay()
    {
        if (displayMode == 0)
            display = new LedRenderer();
        else
            display = new LcdRenderer();
        // The formatter is sized by how many characters the new renderer fits across the current
        // canvas width, so it is replaced together with the renderer.
        formatter = new NumberFormatter(display.getDigitCapacity(getWidth()));

        // Font, gaps and button sizes all depend on the renderer's height, so they are cleared
        // here and recomputed on the next paint.
        labelFont = null;
        cachedGapX = -1;
        cachedGapY = -1;
        cachedButtonHeight = -1;
        cachedButtonWidth = -1;
        // Creates a new keypad object, so it must run before buildButtons, which adds pieces to
        // that object.
        buildCellMap();
        buildButtons();
    }

    public final void setMode(int mode)
    {
        // Setting the mode that is already active does nothing, so the caches and keypad are kept.
        if (displayMode != mode)
        {
            displayMode = mode;
            resetDisplay();
        }
    }

    private void buildCellMap()
    {
        cellKeys = new int[KEYBOARD_WIDTH][KEYBOARD_HEIGHT];
        keypad = new Game((short) KEYBOARD_WIDTH, (short) KEYBOARD_HEIGHT);

        // Same layout as a phone keypad: rows 1-2-3, 4-5-6, 7-8-9 and *-0-#.
        setCell(0, 0, '1');
        setCell(1, 0, '2');
        setCell(2, 0, '3');

        setCell(0, 1, '4');
        setCell(1, 1, '5');
        setCell(2, 1, '6');

        setCell(0, 2, '7');
        setCell(1, 2, '8');
        setCell(2, 2, '9');

        setCell(0, 3, '*');
        setCell(1, 3, '0');
        setCell(2, 3, '#');
    }

    private void buildButtons()
    {
        addDigitButtons();
        addOperatorButtons();
        addFunctionButtons();
        addFinanceButtons();

        // finish is called only after every piece has been added to the keypad.
        keypad.dropPiece(new Piece("x<->y", (short) 35, (short) 0));
        keypad.dropPiece(new Piece("ROLL", (short) 36, (short) 0));
        keypad.finish();
    }

    private void addOperatorButtons()
    {
        // The four operators go down column 2, rows 0 to 3. addDigitButtons has already given
        // those cells to 3, 6, 9 and the decimal point.
        int i = 0;
        keypad.placePiece(
                new Piece("-", (short) 18, (short) 2),
                new Cell(2, i++));
        keypad.placePiece(
                new Piece("+", (short) 19, (short) 2),
                new Cell(2, i++));
        keypad.placePiece(
                new Piece("x", (short) 17, (short) 2),
                new Cell(2, i++));
        keypad.placePiece(
                new Piece("\u00f7", (short) 16,
                        (short) 2), new Cell(2, i++));

        keypad.dropPiece(new Piece("STO", (short) 38, (short) 0));
        keypad.dropPiece(new Piece("RCL", (short) 39, (short) 0));
        keypad.dropPiece(new Piece("ENTER", (short) 40, (short) 0));

        keypad.dropPiece(new Piece("CHS", (short) 11, (short) 0));
        keypad.dropPiece(new Piece("EEX", (short) 12, (short) 0));
        keypad.dropPiece(new Piece("CLx", (short) 41, (short) 0));
    }

    private void addDigitButtons()
    {
        keypad.placePiece(new Piece("0", (short) 0,
                (short) 1), findCell('0'));
        keypad.placePiece(new Piece("1", (short) 1,
                (short) 1), findCell('1'));
        keypad.placePiece(new Piece("2", (short) 2,
                (short) 1), findCell('2'));
        keypad.placePiece(new Piece("3", (short) 3,
                (short) 1), findCell('3'));
        keypad.placePiece(new Piece("4", (short) 4,
                (short) 1), findCell('4'));
        keypad.placePiece(new Piece("5", (short) 5,
                (short) 1), findCell('5'));
        keypad.placePiece(new Piece("6", (short) 6,
                (short) 1), findCell('6'));
        keypad.placePiece(new Piece("7", (short) 7,
                (short) 1), findCell('7'));
        keypad.placePiece(new Piece("8", (short) 8,
                (short) 1), findCell('8'));
        keypad.placePiece(new Piece("9", (short) 9,
                (short) 1), findCell('9'));
        // The decimal point takes the cell of the '#' key.
        keypad.placePiece(new Piece(".",
                (short) 10, (short) 1), findCell('#'));
    }

    private void addFunctionButtons()
    {
        // Each pair drops one piece and then places its partner with the dropped piece as the
        // target, for example e^x on LN.
        Piece lnPiece = new Piece("LN", (short) 23, (short) 0);
        keypad.dropPiece(lnPiece);
        keypad.placePiece(new Piece("e^x", (short) 24,
                (short) 0), lnPiece);

        Piece logPiece = new Piece("LOG", (short) 21, (short) 0);
        keypad.dropPiece(logPiece);
        keypad.placePiece(new Piece("10^x", (short) 22,
                (short) 0), logPiece);

        Piece sqrtPiece = new Piece("SQRT", (short) 25, (short) 0);
        keypad.dropPiece(sqrtPiece);
        keypad.placePiece(new Piece("x^2", (short) 26, (short) 0), sqrtPiece);

        Piece sinPiece = new Piece("SIN", (short) 27,
                (short) 7);
        keypad.dropPiece(sinPiece);
        keypad.placePiece(new Piece("ASIN", (short) 28,
                (short) 7), sinPiece);

        Piece cosPiece = new Piece("COS", (short) 29,
                (short) 7);
        keypad.dropPiece(cosPiece);
        keypad.placePiece(new Piece("ACOS", (short) 30,
                (short) 7), cosPiece);

        Piece tanPiece = new Piece("TAN", (short) 31,
                (short) 7);
        keypad.dropPiece(tanPiece);
        keypad.placePiece(new Piece("ATAN", (short) 32,
                (short) 7), tanPiece);

        Piece sinhPiece = new Piece("SINH", (short) 50,
                (short) 7);
        keypad.dropPiece(sinhPiece);
        keypad.placePiece(new Piece("ASINH", (short) 51,
                (short) 7), sinhPiece);
        Piece coshPiece = new Piece("COSH", (short) 52,
                (short) 7);
        keypad.dropPiece(coshPiece);
        keypad.placePiece(new Piece("ACOSH", (short) 53,
                (short) 7), coshPiece);
        Piece tanhPiece = new Piece("TANH", (short) 54,
                (short) 7);
        keypad.dropPiece(tanhPiece);
        keypad.placePiece(new Piece("ATANH", (short) 55,
                (short) 7), tanhPiece);

        Piece powPiece = new Piece("y^x", (short) 20, (short) 0);
        keypad.dropPiece(powPiece);
        keypad.placePiece(new Piece("1/x", (short) 33, (short) 0),
                powPiece);
    }

    private void addFinanceButtons()
    {
        keypad.dropPiece(
                new Piece("n", (short) 60, (short) 6));
        keypad.dropPiece(
                new Piece("n x 12", (short) 65, (short) 6));
        keypad.dropPiece(
                new Piece("PV", (short) 62, (short) 6));
        keypad.dropPiece(
                new Piece("i", (short) 61, (short) 6));
        keypad.dropPiece(
                new Piece("i \u00f7 12", (short) 66, (short) 6));
        keypad.dropPiece(
                new Piece("PMT", (short) 63, (short) 6));
        keypad.dropPiece(
                new Piece("FV", (short) 64, (short) 6));
        keypad.dropPiece(
                new Piece("CLf", (short) 67, (short) 6));
        keypad.dropPiece(new Piece("n!", (short) 34, (short) 0));
        keypad.dropPiece(new Piece("e", (short) 14, (short) 0));
    }

    private void paintButtons(Graphics g)
    {
        // Rows start one vertical gap below the display strip.
        int y = display.getHeight() + getVerticalGap();

        int buttonWidth = getButtonWidth();
        int buttonHeight = getButtonHeight();
        Grid buttonGrid = this.keypad.getCurrentGrid();

        for (int j = 0; j < KEYBOARD_WIDTH; j++)
        {
            for (int i = 0; i < KEYBOARD_HEIGHT; i++)
            {
                int key = getCell(j, i);
                Piece piece;
                // Cells with no piece in the current grid are left as background.
                if ((piece = buttonGrid.getPiece(j, i)) == null) continue;
                // Example: with a gap of 4 and a button width of 74, column 2 starts at x = 4 + 2
                // * 78 = 160.
                int x = getHorizontalGap()
                        + j * (buttonWidth + getHorizontalGap());
                int y2 = y + i * (buttonHeight + getVerticalGap());

                drawButton(g, x, y2, piece.label,
                        colorFor(piece), lastKeyCode == key);

            }
        }
    }

    private Range colorFor(Piece piece)
    {
        // Styles 1 to 5 pick their own colour pair; every other style value, such as 0, 6 or 7,
        // falls to brown.
        switch (piece.style)
        {
            case 1:
                return colorGrey;
            case 2:
                return colorWhite;
            case 3:
                return colorGold;
            case 4:
                return colorBlue;
            case 5:
                return colorBlack;
            default:
                return colorBrown;
        }
    }

    private void drawButton(Graphics g, int x, int y, String text, Range color,
            boolean invert)
    {
        if (invert)
        {
            // Subtracting from 0xFFFFFF flips every RGB channel; for example, fill 0x639AFF
            // becomes 0x9C6500.
            drawButtonColors(g, x, y, text, 0xFFFFFF - color.min,
                    0xFFFFFF - color.max, 0xFFFFFF - color.current);
        }
        else
        {
            drawButtonColors(g, x, y, text, color.min, color.max,
                    color.current);
        }
    }

    private void drawButtonColors(Graphics g, int x, int y, String text,
            int textColor, int brushColor, int brushStrokeColor)
    {
        final int w = getButtonWidth();
        final int h = getButtonHeight();
        final int arcSizes = getCornerRadius();

        g.setColor(brushColor);
        g.fillRoundRect(x, y, w, h, arcSizes, arcSizes);

        Font labelFont = chooseFont();
        g.setFont(labelFont);

        // textOffset is half the space left above and below the font. Example: h 30 and font
        // height 16 give textOffset 7, a label top of y + 2, and dotted lines at y + 3 and y + 19.
        int labelHeight = g.getFont().getHeight();
        int verticOffset = h - labelHeight;
        int textOffset = verticOffset / 2;

        g.setColor(textColor);
        g.drawString(text, x + w / 2, y + (h - labelFont.getHeight() - textOffset) / 2 - 1,
                Graphics.TOP | Graphics.HCENTER);

        g.setColor(brushStrokeColor);
        g.setStrokeStyle(Graphics.SOLID);
        // MIDP outlines cover one pixel more than their width and height, so w - 1 and h - 1 make
        // the border match the filled area.
        g.drawRoundRect(x, y, w - 1, h - 1, arcSizes, arcSizes);

        // Buttons with almost no room around the label get no dotted lines.
        if (textOffset <= 2) return;

        g.setStrokeStyle(Graphics.DOTTED);
        g.drawLine(x, y + textOffset / 2, x + w - 1, y + textOffset / 2);

        g.drawLine(x, y + h - textOffset * 3 / 2 - 1, x + w - 1,
                y + h - textOffset * 3 / 2 - 1);

    }

    private boolean fontFits(Font labelFont)
    {
        // A font fits only if three "ENTER"-wide buttons across and four rows down both leave gaps
        // of at least MIN_GAP pixels.
        return computeHorizontalGap(labelFont) >= MIN_GAP
                && computeVerticalGap(labelFont) >= MIN_GAP;
    }

    private int measureLabelWidth(Font labelFont, String text)
    {
        char[] data = text.toCharArray();
        // Example: a label 40 pixels wide measures 46 with the padding.
        return labelFont.charsWidth(data, 0, data.length) + BUTTON_TEXT_PADDING;
    }

    private int measureButtonHeight(Font labelFont)
    {
        return labelFont.getHeight() + BUTTON_TEXT_PADDING + 1;
    }

    private Font chooseFont()
    {
        // The choice is cached until resetDisplay or releaseResources clears it.
        if (labelFont != null) return labelFont;

        // try the largest font first and shrink until the buttons leave enough gap
        labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_LARGE);
        if (fontFits(labelFont)) return labelFont;

        labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM);
        if (fontFits(labelFont)) return labelFont;

        // The small font is used even when it does not fit, so a font is always returned.
        labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        return labelFont;
    }

    private int getButtonHeight()
    {
        // Four rows share the height below the display after five vertical gaps; example: 320
        // high, display 20, gap 4 gives (320 - 20 - 20) / 4 = 70.
        if (cachedButtonHeight == -1) cachedButtonHeight = (getHeight()
                - display.getHeight() - getVerticalGap() * 5) / KEYBOARD_HEIGHT;
        return cachedButtonHeight;
    }

    private int getButtonWidth()
    {
        // Three columns share the width after four gaps; example: 240 wide with gap 4 gives (240 -
        // 16) / 3 = 74.
        if (cachedButtonWidth == -1) cachedButtonWidth = (getWidth()
                - getHorizontalGap() * 4) / KEYBOARD_WIDTH;
        return cachedButtonWidth;
    }

    private int computeHorizontalGap(Font labelFont)
    {
        // Every column is sized for the widest label "ENTER". Example: 240 wide with ENTER
        // measuring 46 gives (240 - 138) / 4 = 25.
        return (getWidth() - measureLabelWidth(labelFont, "ENTER") * KEYBOARD_WIDTH)
                / (KEYBOARD_WIDTH + 1);
    }

    private int computeVerticalGap(Font labelFont)
    {
        int availH = getHeight() - display.getHeight();
        int btnsH = availH - measureButtonHeight(labelFont) * KEYBOARD_HEIGHT;
        // The leftover height is split five ways, one above each of the four button rows and one
        // below.
        return btnsH / (KEYBOARD_HEIGHT + 1);
    }

    private int clampGap(int value)
    {
        // Gaps of 1 or less become 1, 2 and 3 are kept, and larger gaps are roughly halved: 4
        // gives 3 and 25 gives 14.
        if (value <= 1) return 1;
        if (value > 3) value = (value + 3) / 2;
        return value;
    }

    private int getHorizontalGap()
    {
        if (cachedGapX == -1) cachedGapX = clampGap(
                computeHorizontalGap(chooseFont()));
        return cachedGapX;
    }

    private int getVerticalGap()
    {
        if (cachedGapY == -1) cachedGapY = clampGap(
                computeVerticalGap(chooseFont()));
        return cachedGapY;
    }

    private int getCornerRadius()
    {
        // A quarter of the shorter button side; for 74 by 70 this is 17.
        return (getButtonWidth() < getButtonHeight()
                ? getButtonWidth()
                : getButtonHeight()) / 4;
    }

    public final void paint(Graphics g)
    {
        g.setColor(0x6C6C64);
        g.fillRect(0, 0, getWidth(), getHeight());

        // With no engine attached the display shows a formatted "0".
        String value = engine != null ? formatter.format(engine.displayText)
                : formatter.format("0");
        // Needs a non-null renderer, so after releaseResources a call to ensureRenderer must come
        // before the next paint.
        display.drawLabel(g, getWidth(), value);

        paintButtons(g);
    }

    public final void ensureRenderer()
    {
        // Always recreates the LED renderer, whatever displayMode holds.
        if (display == null) display = new LedRenderer();
    }

    public final void releaseResources()
    {
        display = null;
        // Cached gaps and button sizes are kept; only the font is chosen again on next use.
        labelFont = null;
    }

    public final void keyPressed(int keyCode)
    {
        // Recorded before the lookup, so the pressed cell is highlighted on the next repaint.
        this.lastKeyCode = keyCode;

        Cell key = findCell(keyCode);
        Piece piece;

        if ((piece = keypad.getCurrentGrid().getPiece(key)) == null) return;

        // special keys, and every key while no engine is attached, change the keypad state
        if (KeyCodes.isSpecialKey(piece.keyCode) || engine == null)
            keypad.applyMove(piece.keyCode);
        else
        {
            engine.processKey(piece.keyCode);
            cancelOnRelease = true;
        }
        repaint();
    }

    public final void keyReleased(int keyCode)
    {
        // Sends the cancel move only when the press went to the engine.
        if (cancelOnRelease) cancelPress();

        lastKeyCode = -9999;
        repaint();
    }

    public final void cancelPress()
    {
        // -3 is one of the special key codes.
        keypad.applyMove((short) -3);
        cancelOnRelease = false;
    }

    private int getCell(int x, int y)
    {
        return cellKeys[x][y];
    }

    private void setCell(int x, int y, int key)
    {
        cellKeys[x][y] = key;
    }

    private Cell findCell(int keyCode)
    {
        // Searches column by column and returns the first cell holding the code, or null when no
        // cell maps to it.
        for (int i = 0; i < KEYBOARD_WIDTH; i++)
        {
            for (int j = 0; j < KEYBOARD_HEIGHT; j++)
            {
                if (cellKeys[i][j] == keyCode)
                {
                    return new Cell(i, j);
                }
            }
        }
        return null;
    }

        /**
         * Three button columns and four rows, matching a phone keypad.
         */
        private static final int KEYBOARD_WIDTH = 3;
        private static final int KEYBOARD_HEIGHT = 4;

    /**
     * Smallest gap in pixels that a font must leave for fontFits to accept it.
     */
    private static final int MIN_GAP = 3;

    private static final int BUTTON_TEXT_PADDING = 6;
    /**
     * The first value is used for the label and the second for the button fill.
     */
    private static final Range colorBlack = new Range(0xFFFFFF,
            0x000000);
    private static final Range colorBlue = new Range(0x000000, 0x639AFF);
    private static final Range colorWhite = new Range(0x000000, 0xFFFFFF);
    private static final Range colorBrown = new Range(0xFFFFFF,
            0x968D64);
    private static final Range colorGold = new Range(0x000000,
            0xFFCF31);
    private static final Range colorGrey = new Range(0x000000,
            0xDDDFCA);
}
