/*
 * Draws the display as an LCD strip 20 pixels high using digit images 12 pixels apart, loaded once
 * by the constructor. A decimal point takes no cell: the image after each digit is the decimal
 * image when a '.' follows that digit, and the half image otherwise.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LcdRenderer implements Renderer
{
    public Image digit9;
    public Image digit8;
    public Image digit7;
    public Image digit6;
    public Image digit5;
    public Image digit4;

    public final void drawLabel(Graphics g, int width, String label)
    {
        // One '.' is left out of the count because it takes no cell. Example: "3.14" on a width of
        // 240 gives 3 cells and x = (240 - 36) / 2 = 102.
        int digitCount = label.indexOf(".") < 0 ? label.length() : label.length() - 1;
        int x = (width - 12 * digitCount) / 2;

        g.setColor(214, 215, 231);g.fillRect(0, 0, width, getHeight());

        // Two inset rounded panels, 4 and 8 pixels in from each side, sit over the background
        // fill.
        g.setColor(173, 174, 198);g.fillRoundRect(4, 2, width - 8, getHeight() - 4, 2, 2);
        g.setColor(214, 215, 214);g.fillRoundRect(8, 2, width - 16, getHeight() - 4, 2, 2);

        int offs = 0;
        for (int i = 0; i < label.length(); i++)
        {
            // 0 stands for "no next character" at the end of the label.
            char next = i < label.length() - 1 ? label.charAt(i + 1) : 0;
            char ich;

            // A '.' is shown through the decimal image drawn after the preceding digit, so it gets
            // no cell here.
            if ((ich = label.charAt(i)) == '.') continue;

            g.drawImage(imageFor(ich), x + offs * 12, 4, Graphics.TOP | Graphics.LEFT);
            // a decimal point takes no cell of its own; it fills the gap after its digit
            g.drawImage(next == '.' ? decimal : half, x + offs * 12 + 8, 4, Graphics.TOP | Graphics.LEFT);
            // Counts cells drawn, not characters read, so a skipped '.' does not move later
            // digits.
            offs++;
        }
    }

    private Image imageFor(char ch)
    {
        // Characters with no image, such as a space, draw the blank image.
        switch (ch)
        {
            case '-':
                return minus;
            case '.':
                return decimal;
            case '0':
                return digit0;
            case '1':
                return digit1;
            case '2':
                return digit2;
            case '3':
                return digit3;
            case '4':
                return digit4;
            case '5':
                return digit5;
            case '6':
                return digit6;
            case '7':
                return digit7;
            case '8':
                return digit8;

            case '9':
                return digit9;

            default:
            {
                return blank;
            }
        }
    }

    public final int getHeight()
    {
        return 20;
    }

    public final int getDigitCapacity(int width)
    {
        // 16 pixels go to the panel insets; example: a width of 240 fits 18 cells.
        return (width - 16) / 12;
    }

    public final void loadImages()
    {
        // On an IOException the images after the failing one stay null.
        try
        {
            digit0 = Image.createImage("/lcd/lcd-0.png");
            digit1 = Image.createImage("/lcd/lcd-1.png");
            digit2 = Image.createImage("/lcd/lcd-2.png");
            digit3 = Image.createImage("/lcd/lcd-3.png");
            digit4 = Image.createImage("/lcd/lcd-4.png");
            digit5 = Image.createImage("/lcd/lcd-5.png");
            digit6 = Image.createImage("/lcd/lcd-6.png");
            digit7 = Image.createImage("/lcd/lcd-7.png");
            digit8 = Image.createImage("/lcd/lcd-8.png");
            digit9 = Image.createImage("/lcd/lcd-9.png");
            decimal = Image.createImage("/lcd/lcd-decimal.png");
            minus = Image.createImage("/lcd/lcd-minus.png");
            blank = Image.createImage("/lcd/lcd.png");
            half = Image.createImage("/lcd/lcd-half.png");
        }
        catch (IOException e)
        {
            System.out.println(e);
        }
    }

    public Image blank;
    public Image minus;
    public Image decimal;
    public Image digit3;
    public Image digit0;
    public Image digit1;
    public Image digit2;
    public Image half;

    public LcdRenderer()
    {
        loadImages();
    }

}
