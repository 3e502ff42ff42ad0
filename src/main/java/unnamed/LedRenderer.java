package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the display as an LED strip 20 pixels high on black, with one 13-pixel image for every
 * character, the decimal point included, and the text centred. The digit, sign, point and blank
 * images are loaded once by the constructor from resource files.
 */
public final class LedRenderer implements Renderer
{
    public Image digit9;
    public Image digit8;
    public Image digit7;
    public Image digit6;
    public Image digit5;
    public Image digit4;

    public final void drawLabel(Graphics g, int width, String label)
    {

        // Example: "3.14" on a width of 240 starts at x = (240 - 52) / 2 = 94.
        int x = (width - 13 * label.length()) / 2;

        g.setColor(0);
        g.fillRect(0, 0, width, getHeight());

        for (int i = 0; i < label.length(); i++)
        {
            g.drawImage(imageFor(label.charAt(i)), x + i * 13, 1, Graphics.TOP | Graphics.LEFT);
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
        // Example: a width of 240 fits (238) / 13 = 18 characters.
        return (width - 2) / 13;
    }
    public final void loadImages()
    {
        // On an IOException the images after the failing one stay null.
        try
        {
            digit0 = Image.createImage("/led-0.png");
            digit1 = Image.createImage("/led-1.png");
            digit2 = Image.createImage("/led-2.png");
            digit3 = Image.createImage("/led-3.png");
            digit4 = Image.createImage("/led-4.png");
            digit5 = Image.createImage("/led-5.png");
            digit6 = Image.createImage("/led-6.png");
            digit7 = Image.createImage("/led-7.png");
            digit8 = Image.createImage("/led-8.png");
            digit9 = Image.createImage("/led-9.png");
            decimal = Image.createImage("/led-decimal.png");
            minus = Image.createImage("/led-minus.png");
            blank = Image.createImage("/led.png");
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

    public LedRenderer()
    {
        loadImages();

    }

}
