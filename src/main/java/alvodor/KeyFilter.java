/*
 * Rewrites a key event in place before it is sent. Numpad navigation codes are remapped first.
 * Then, for Japanese or UK English locales, a pair table may replace the key code and key char,
 * and the last column of the matched replacement row is returned. Callers invert their
 * press/release flag when the result is above 0. Korean gets one special case, and other locales
 * return 0.
 */
package alvodor;

import java.awt.event.KeyEvent;
import java.util.Locale;

public class KeyFilter
{
    /**
     * Seven match/replacement pairs, laid out as described for enGbKeyMap. For example, code 243
     * becomes code 192 with char 96 and returns 1, while 91 becomes 93 and returns 0.
     */
    private static int jaKeyMap[][] =
    {
        {243, 32, 32, 32, 1, 1}, {192, 96, 126, 63, 1, 1}, {244, 32, 32,
            32, 1, 1}, {192, 96, 126, 63, 1, 1}, {91, 32, 32, 32, 1, 0},
        {93, 32, 32, 32, 1, 0}, {93, 32, 32, 32, 1, 0}, {92, 32, 32, 32,
            1, 0}, {92, 32, 32, 32, 1, 0}, {ImgScrKBPanel.JAPANESE_KEYCODE, 32, 32, 32, 1, 0},
        {241, 32, 32, 32, 1, 1}, {241, 96, 126, 63, 1, 1}, {242, 32, 32,
            32, 1, 0}, {242, 96, 126, 63, 1, 0}
    };

    /*
     * Rows come in pairs: the key to match (VK code, or VK code 0 and one of
     * three key chars) followed by its replacement (VK code, key char, ...,
     * value returned by filterKeyboard in the last column)
     */
    private static int enGbKeyMap[][] = { 
        {520, 35, 126, 32, 1, 0},      { 92, 92, 124, 63, 1, 0},   
        { 92, 92, 124, 32, 1, 0},      { ImgScrKBPanel.EUROP0_KEYCODE, 63, 63, 32, 1, 0}
    };

    public static int filterKeyboard(KeyEvent keyevent, Locale locale)
    {
        int keyMap[][] = null;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        int keyCode = keyevent.getKeyCode();
        // This runs before the locale step, so the tables see the remapped code; for example, a
        // numpad event with code 33 leaves here as 105.
        if (keyevent.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD)
        {
            switch (keyCode)
            {
            case 12:
            case 65368:
                keyevent.setKeyCode(101);
                break;

            case 33:
                keyevent.setKeyCode(105);
                break;

            case 34:
                keyevent.setKeyCode(99);
                break;

            case 35:
                keyevent.setKeyCode(97);
                break;

            case 36:
                keyevent.setKeyCode(103);
                break;

            case 37:
                keyevent.setKeyCode(100);
                break;

            case 38:
                keyevent.setKeyCode(104);
                break;

            case 39:
                keyevent.setKeyCode(102);
                break;

            case 40:
                keyevent.setKeyCode(98);
                break;

            case 127:
                keyevent.setKeyCode(110);
                break;

            case 155:
                keyevent.setKeyCode(96);
                break;
            }
        }
        if (language.equals("ja"))
        {
            keyMap = jaKeyMap;
            // This code-92 case is given JAPANESE_VK_BACK_SLASH and skips the table, where pair 92
            // would turn it into JAPANESE_KEYCODE instead.
            if ((keyevent.getKeyCode() == 92) && ((keyevent.getKeyChar() == '_') || (keyevent.getKeyChar() == 65435)))
            {
                keyevent.setKeyCode(ImgScrKBPanel.JAPANESE_VK_BACK_SLASH);
                keyMap = null;
            }
        }
        else
        {
            if (country.equals("GB") && language.equals("en"))
                keyMap = enGbKeyMap;
            else
                if (language.equals("ko"))
                {
                    // Korean code-0 events with an undefined char are given KOREAN_VK_KANA; no
                    // table applies, so 0 is returned.
                    if ((keyevent.getKeyCode() == 0) && (keyevent.getKeyChar() == '\uFFFF'))
                        keyevent.setKeyCode(ImgScrKBPanel.KOREAN_VK_KANA);
                }
        }
        if (keyMap != null)
        {
            int map[][] = keyMap;
            KeyEvent target = keyevent;
            int currentCode = target.getKeyCode();
            char keyChar = target.getKeyChar();
            // Stepping by two keeps row on a match row, with its replacement at row + 1, so every
            // table needs an even row count; the first match returns. A code-0 event can only
            // match rows whose first column is 0, comparing its char against columns 1 to 3.
            for (int row = 0; row < map.length; row += 2)
                if (currentCode != 0)
                {
                    if (currentCode == map[row][0])
                    {
                        target.setKeyCode(map[row + 1][0]);
                        target.setKeyChar((char) map[row + 1][1]);
                        return map[row + 1][5];
                    }
                }
                else if (0 == map[row][0])
                {
                    if ((keyChar == map[row][1]) || (keyChar == map[row][2]) || (keyChar == map[row][3]))
                    {
                        target.setKeyCode(map[row + 1][0]);
                        target.setKeyChar((char) map[row + 1][1]);
                        return map[row + 1][5];
                    }
                }

        }
        return 0;
    }

}
