/*
 * Sorts short calculator key codes into groups: digits 0 to 9, the special codes -1 to -3,
 * financial keys 60 to 67 and constant keys 14 and 15. toChar maps a digit code to its character,
 * for example 7 to '7', and every other code to a space.
 */
package unnamed;

public final class KeyCodes
{
    public static final boolean isDigit(short keyCode)
    {
        return keyCode >= 0 && keyCode <= 9;
    }

    public static final boolean isSpecialKey(short keyCode)
    {
        return keyCode == -1 || keyCode == -2
                || keyCode == -3;
    }

    public static final boolean isFinancialKey(short keyCode)
    {
        return keyCode >= 60 && keyCode <= 67;
    }

    public static final boolean isConstantKey(short keyCode)
    {
        return keyCode == 15 || keyCode == 14;
    }

    public static final char toChar(short keyCode)
    {
        if (isDigit(keyCode)) return (char) ('0' + keyCode);
        return ' ';
    }
}
