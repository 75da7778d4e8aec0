/*
 * Maps keys to USB HID keyboard usages and sends them. convertStandardKey2Internal turns a VK code
 * and its location into an internal code, getUsbCode looks that up in RUNS, and sendKeyCode passes
 * the usage with the up flag to ClientFrame.m_rfb.writeKeyEventNew. The reverse path, getKeyCode
 * and then convertInternal2StandardKey, turns a usage back into a VK code and location. All
 * lookups are static scans of the one RUNS table. An instance holds only the sending methods, and
 * appendMacroKey builds key chords out of single sends.
 */
package alvodor;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.Locale;

/**
 * End of the key path: turns a VK code (plus key location) into an internal code and that into a
 * USB HID usage code (keyboard page 7), and sends key downs and ups to the device. Internal codes
 * are the ImgScrKBPanel constants; keypad Enter has its own, KEYPAD_ENTER.
 */
public class Keyboard
{
    /** Internal code of the keypad Enter key (the main Enter is VK_ENTER). */
    public final static int KEYPAD_ENTER = 0x470D;

    /**
     * Runs of {first internal or VK code, its USB usage, run length}. getKeyCode takes the first
     * run that holds a usage, so the code that comes first is the one a usage maps back to.
     */
    private static final int[][] RUNS = {
        {65, 4, 26},                        // A-Z
        {49, 30, 9}, {48, 39, 1},           // 1-9, 0
        {10, 40, 1}, {27, 41, 1}, {8, 42, 1}, {9, 43, 1}, {32, 44, 1},
        {45, 45, 1}, {61, 46, 1}, {91, 47, 1}, {93, 48, 1}, {92, 49, 1},
        {ImgScrKBPanel.EUROP_KEYCODE, 50, 1}, {59, 51, 1}, {222, 52, 1}, {192, 53, 1},
        {44, 54, 1}, {46, 55, 1}, {47, 56, 1}, {20, 57, 1},
        {112, 58, 12},                      // F1-F12
        {154, 70, 1}, {145, 71, 1}, {19, 72, 1}, {155, 73, 1}, {36, 74, 1}, {33, 75, 1},
        {127, 76, 1}, {35, 77, 1}, {34, 78, 1}, {39, 79, 1}, {37, 80, 1}, {40, 81, 1},
        {38, 82, 1}, {144, 83, 1}, {111, 84, 1}, {106, 85, 1}, {109, 86, 1}, {107, 87, 1},
        {KEYPAD_ENTER, 88, 1}, {97, 89, 9}, {96, 98, 1}, {110, 99, 1},
        {ImgScrKBPanel.EUROP0_KEYCODE, 100, 1}, {ImgScrKBPanel.MENU_KEYCODE, 101, 1},
        {17, 224, 1}, {16, 225, 1}, {18, 226, 1}, {ImgScrKBPanel.LWINDOWS_KEYCODE, 227, 1},
        {ImgScrKBPanel.RIGHTCONTROL, 228, 1}, {ImgScrKBPanel.RIGHTSHIFT, 229, 1},
        {ImgScrKBPanel.RIGHTALT, 230, 1}, {ImgScrKBPanel.RWINDOWS_KEYCODE, 231, 1},
        // Japanese and Korean keys
        {ImgScrKBPanel.JAPANESE_VK_BACK_SLASH, 135, 1}, {241, 136, 1}, {ImgScrKBPanel.JAPANESE_KEYCODE, 137, 1},
        {28, 138, 1}, {29, 139, 1}, {ImgScrKBPanel.KOREAN_VK_KANA, 144, 1}, {263, 145, 1},
        // second names of a key, never the result of getKeyCode
        {512, 47, 1}, {243, 53, 2}, {242, 136, 1}, {ImgScrKBPanel.UK_SW_KEYCODE, 50, 1},
        {65406, 230, 1}, {524, 227, 1}
    };

    /**
     * A KeyEvent needs a non-null source, so every event built by convertInternal2StandardKey gets
     * this one Canvas; it serves only as that source.
     */
    private static final Component source = new Canvas();

    public Keyboard()
    {
    }

    /** USB usage of an internal or VK code, -1 when the key has no mapping. */
    static int getUsbCode(int code)
    {
        // Linear scan in table order; a code inside a run is offset from the run's first usage,
        // e.g. code 67 in the run {65, 4, 26} gives 4 + 67 - 65 = 6.
        for (int i = 0; i < RUNS.length; i++)
            if (code >= RUNS[i][0] && code < RUNS[i][0] + RUNS[i][2])
                return RUNS[i][1] + code - RUNS[i][0];
        // Codes in no run end here, and sendKeyCode then drops the key.
        return -1;
    }

    /** Internal code of a USB usage, -1 when unknown. */
    static int getKeyCode(int usb)
    {
        // Scans by usage, in the same order, so a usage listed twice maps back to its earlier run:
        // usage 47 hits {91, 47, 1} before the second name {512, 47, 1} and returns 91.
        for (int i = 0; i < RUNS.length; i++)
            if (usb >= RUNS[i][1] && usb < RUNS[i][1] + RUNS[i][2])
                return RUNS[i][0] + usb - RUNS[i][1];
        return -1;
    }

    /** {VK code, key location} of a USB usage; VK_UNDEFINED and KEY_LOCATION_UNKNOWN when unknown. */
    static int[] getKeyCode2(int usb)
    {
        int code = getKeyCode(usb);
        if (code < 0)
            return new int[] {KeyEvent.VK_UNDEFINED, KeyEvent.KEY_LOCATION_UNKNOWN};
        // The internal code may stand for a right modifier, a Windows key or keypad Enter, so it
        // goes through convertInternal2StandardKey to be split back into a VK code and a location.
        KeyEvent e = convertInternal2StandardKey(code);
        return new int[] {e.getKeyCode(), e.getKeyLocation()};
    }

    /**
     * Right modifiers, the Windows keys and keypad keys get their own internal codes; keypad
     * navigation keys (Num Lock off) become the VK_NUMPAD codes, as KeyFilter does.
     */
    static int convertStandardKey2Internal(int vk, int keyLocation)
    {
        // Checked before the location test so both Windows keys get their own code; any location
        // other than right counts as left.
        if (vk == KeyEvent.VK_WINDOWS)
            return keyLocation == KeyEvent.KEY_LOCATION_RIGHT ? ImgScrKBPanel.RWINDOWS_KEYCODE : ImgScrKBPanel.LWINDOWS_KEYCODE;
        // Only Shift, Control and Alt have right-hand codes; another key reported at the right
        // location falls through with its VK code.
        if (keyLocation == KeyEvent.KEY_LOCATION_RIGHT)
        {
            if (vk == KeyEvent.VK_SHIFT)
                return ImgScrKBPanel.RIGHTSHIFT;
            if (vk == KeyEvent.VK_CONTROL)
                return ImgScrKBPanel.RIGHTCONTROL;
            if (vk == KeyEvent.VK_ALT)
                return ImgScrKBPanel.RIGHTALT;
        }
        // Keypad keys that report navigation VK codes become the digit codes so they hit the
        // keypad runs: vk 35 at the numpad location returns 97, which the run {97, 89, 9} sends as
        // usage 89. Other numpad VK codes leave the switch unchanged.
        if (keyLocation == KeyEvent.KEY_LOCATION_NUMPAD)
            switch (vk)
            {
            // Keypad Enter gets KEYPAD_ENTER so it is sent as usage 88 instead of the main Enter's
            // 40.
            case 10: return KEYPAD_ENTER;
            case 12:
            case 65368: return 101;
            case 33: return 105;
            case 34: return 99;
            case 35: return 97;
            case 36: return 103;
            case 37: return 100;
            case 38: return 104;
            case 39: return 102;
            case 40: return 98;
            case 127: return 110;
            case 155: return 96;
            }
        return vk;
    }

    /** Inverse of convertStandardKey2Internal; a plain VK code comes back as itself. Never null. */
    static KeyEvent convertInternal2StandardKey(int code)
    {
        int vk = code;
        int location = KeyEvent.KEY_LOCATION_STANDARD;
        // Left modifiers are stored as plain VK codes, so VK_SHIFT, VK_CONTROL and VK_ALT get the
        // left location here, and a round trip through convertStandardKey2Internal gives back the
        // same code.
        switch (code)
        {
        case ImgScrKBPanel.LWINDOWS_KEYCODE: vk = KeyEvent.VK_WINDOWS; location = KeyEvent.KEY_LOCATION_LEFT; break;
        case ImgScrKBPanel.RWINDOWS_KEYCODE: vk = KeyEvent.VK_WINDOWS; location = KeyEvent.KEY_LOCATION_RIGHT; break;
        case ImgScrKBPanel.RIGHTSHIFT: vk = KeyEvent.VK_SHIFT; location = KeyEvent.KEY_LOCATION_RIGHT; break;
        case ImgScrKBPanel.RIGHTCONTROL: vk = KeyEvent.VK_CONTROL; location = KeyEvent.KEY_LOCATION_RIGHT; break;
        case ImgScrKBPanel.RIGHTALT: vk = KeyEvent.VK_ALT; location = KeyEvent.KEY_LOCATION_RIGHT; break;
        case KEYPAD_ENTER: vk = KeyEvent.VK_ENTER; location = KeyEvent.KEY_LOCATION_NUMPAD; break;
        case KeyEvent.VK_SHIFT:
        case KeyEvent.VK_CONTROL:
        case KeyEvent.VK_ALT: location = KeyEvent.KEY_LOCATION_LEFT; break;
        default:
            // Codes from VK_NUMPAD0 to VK_DIVIDE are keypad keys; everything else keeps the
            // standard location.
            if (code >= KeyEvent.VK_NUMPAD0 && code <= KeyEvent.VK_DIVIDE)
                location = KeyEvent.KEY_LOCATION_NUMPAD;
        }
        // Modifiers and timestamp are 0; getKeyCode2 reads only the key code and location.
        return new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, 0, vk, KeyEvent.CHAR_UNDEFINED, location);
    }

    /**
     * upFlag 0 sends a key down, 1 a key up. Keys with no USB usage are dropped. The locale is not
     * used: KeyFilter has already applied the layout fixes.
     */
    void appendKey(int upFlag, int keyCode, KeyEvent ev, Locale locale)
    {
        // The location comes from the event but the key code from the parameter, so a code the
        // caller has changed keeps the location of the real key.
        sendKeyCode(convertStandardKey2Internal(keyCode, ev.getKeyLocation()), upFlag);
    }

    /** Sends one internal or VK code, upFlag as in appendKey. */
    void sendKeyCode(int code, int upFlag)
    {
        int usb = getUsbCode(code);
        // A key with no usage gets -1 and is dropped, with nothing sent for either its down or its
        // up.
        if (usb >= 0)
            ClientFrame.m_rfb.writeKeyEventNew(usb, upFlag);
    }

    /** The soft keyboard's RESET (Ctrl+Alt+Del), Ctrl+Esc and Alt+Tab keys. */
    void appendMacroKey(int macroCode)
    {
        int[] keys;
        // An unknown macro code returns before anything is sent.
        if (macroCode == ImgScrKBPanel.MACRO_RESET)
            keys = new int[] {17, 18, 127};
        else if (macroCode == ImgScrKBPanel.MACRO_CTRL_ESC)
            keys = new int[] {17, 27};
        else if (macroCode == ImgScrKBPanel.MACRO_ALT_TAB)
            keys = new int[] {18, 9};
        else
            return;
        // Downs go out in order and ups in reverse, so the modifiers stay held until the last key
        // is released: RESET sends 17, 18, 127 down, then 127, 18, 17 up.
        for (int i = 0; i < keys.length; i++)
            sendKeyCode(keys[i], 0);
        for (int i = keys.length - 1; i >= 0; i--)
            sendKeyCode(keys[i], 1);
    }
}
