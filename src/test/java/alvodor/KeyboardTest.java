/*
 * Checks the key table that maps a Java key code plus location to a USB HID usage and back, then
 * sends keys through the frame's video-view listener and reads what the device received. The
 * device records USB usages, with 0x8000 added on release, in the order they arrive. Each live
 * test clears that record afterwards so the next one starts empty. Setup connects the shared
 * client and builds the frame once for all tests.
 */
package alvodor;

import static alvodor.TestUtil.*;
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.DeviceStandIn;

/** The VK/USB table, and keys from the frame's KeyProcessor reaching the stand-in. */
public class KeyboardTest {
    static DeviceStandIn dev;
    static ClientFrame f;

    /**
     * Two steps: Java code and location to the internal code, then internal code to the USB usage.
     */
    private static int usb(int vk, int location) {
        return Keyboard.getUsbCode(Keyboard.convertStandardKey2Internal(vk, location));
    }

    /** Left/right modifiers and keypad keys keep their own USB usages, and map back. */
    @Test
    public void tableKeepsLeftRightAndKeypad() {
        int L = KeyEvent.KEY_LOCATION_LEFT, R = KeyEvent.KEY_LOCATION_RIGHT;
        int N = KeyEvent.KEY_LOCATION_NUMPAD, S = KeyEvent.KEY_LOCATION_STANDARD;
        // For example, Ctrl left gives 224 and right gives 228, and Enter gives 40 normally but 88
        // on the keypad.
        int[][] cases = { // vk, location, usb
            {17, L, 224}, {16, L, 225}, {18, L, 226}, {524, L, 227},
            {17, R, 228}, {16, R, 229}, {18, R, 230}, {524, R, 231},
            {10, S, 40}, {10, N, 88}, {97, N, 89}, {105, N, 97}, {96, N, 98}, {110, N, 99},
            {36, S, 74}, {36, N, 95}, {38, N, 96}, {155, N, 98}, {127, S, 76}, {127, N, 99},
            {65, S, 4}, {49, S, 30}, {48, S, 39}, {145, S, 71}, {27, S, 41}};
        for (int[] c : cases) {
            assertEquals(c[0] + "@" + c[1], c[2], usb(c[0], c[1]));
            // && binds tighter than ||, so Delete (127) is skipped only on the keypad, while Home,
            // Up and Insert are skipped at every location.
            if (c[0] == 36 || c[0] == 38 || c[0] == 155 || c[0] == 127 && c[1] == N)
                continue; // keypad navigation keys come back as the VK_NUMPAD codes
            int[] back = Keyboard.getKeyCode2(c[2]);
            assertEquals(c[0], back[0]);
            // Standard-location keys other than Enter are checked only for the code, not for the
            // location returned.
            if (c[1] != S || c[0] == 10)
                assertEquals(c[0] + " location", c[1], back[1]);
        }
        // Unknown codes give -1 in both directions, while the two-slot lookup returns 0 as the key
        // code.
        assertEquals(-1, Keyboard.getUsbCode(0));
        assertEquals(-1, Keyboard.getKeyCode(3));
        assertEquals(0, Keyboard.getKeyCode2(3)[0]);
        // Usage 227, the left GUI key, maps back to the soft keyboard's own left-Windows code.
        assertEquals(ImgScrKBPanel.LWINDOWS_KEYCODE, Keyboard.getKeyCode(227));
        assertEquals(90, Keyboard.convertInternal2StandardKey(90).getKeyCode());
    }

    @BeforeClass
    public static void up() throws Exception {
        dev = startDevice();
        reconnect(ClientFrame.m_rfb, dev);
        SwingUtilities.invokeAndWait(() -> {
            f = ClientFrame.getInstance();
            f.initApplet();
        });
    }

    @AfterClass
    public static void down() throws Exception {
        disconnectAndStop(ClientFrame.m_rfb, dev);
    }

    /** a key pressed (down) or released in the video view, through the frame's key listener */
    static void key(boolean down, int code, char ch, int location) throws Exception {
        videoKey(f, down, code, ch, location);
    }

    static void stroke(int code, char ch) throws Exception {
        key(true, code, ch, 1);
        key(false, code, ch, 1);
    }

    static void expectKeys(Integer... words) throws Exception {
        List<Integer> want = Arrays.asList(words);
        // Waits up to 3 s for enough words, then 100 ms more, so extra words also fail the
        // comparison. The record is cleared afterwards.
        long end = System.currentTimeMillis() + 3000;
        while (dev.keys.size() < want.size() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        Thread.sleep(100);
        assertEquals(want, new ArrayList<>(dev.keys));
        dev.keys.clear();
    }

    @Test
    public void typingWithShiftReachesTheDevice() throws Exception {
        dev.keys.clear();
        key(true, 16, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT);
        stroke(65, 'A');
        key(false, 16, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT);
        stroke(66, 'b');
        stroke(49, '1');
        // Shift is sent only around A (225 wraps 4), b is 5 and 1 is 30, each pressed and
        // released; the device's typed text ends "Ab1".
        expectKeys(225, 4, 4 | 0x8000, 225 | 0x8000, 5, 5 | 0x8000, 30, 30 | 0x8000);
        assertTrue(dev.typedText(), dev.typedText().endsWith("Ab1"));
    }

    /** auto-repeat of the last key of the default hotkey F2 F3 F4 used to read past its buffer */
    @Test
    public void holdingAHotkeyKeyDoesNotThrow() throws Exception {
        // 115 twice is an auto-repeated press; the test passes if no exception escapes the key
        // handling.
        for (int vk : new int[] {113, 114, 115, 115})
            key(true, vk, KeyEvent.CHAR_UNDEFINED, 1);
        for (int vk : new int[] {115, 114, 113})
            key(false, vk, KeyEvent.CHAR_UNDEFINED, 1);
        Thread.sleep(300);
        dev.keys.clear();
    }

    @Test
    public void osdHotkeyDoublePress() throws Exception {
        // Bits 2-3 of HotKeyMode pick the OSD hotkey, and 0 is Scroll Lock.
        assertEquals(0, ClientFrame.m_rfb.m_iCard.OSDProfCfg.HotKeyMode >> 2 & 3); // Scroll Lock
        SwingUtilities.invokeAndWait(() -> f.setOSDPanelVisible(false));
        Thread.sleep(600);
        stroke(145, KeyEvent.CHAR_UNDEFINED);
        // The 700 ms gap separates the first stroke from what follows, so the next press counts as
        // a first press and must not show the bar.
        Thread.sleep(700);
        key(true, 145, KeyEvent.CHAR_UNDEFINED, 1);
        assertFalse(f.m_osdbar.isVisible());
        key(false, 145, KeyEvent.CHAR_UNDEFINED, 1);
        Thread.sleep(100);
        // A press 100 ms after the previous release is the double press that shows the bar.
        key(true, 145, KeyEvent.CHAR_UNDEFINED, 1);
        assertTrue(f.m_osdbar.isVisible());
        key(false, 145, KeyEvent.CHAR_UNDEFINED, 1);
        Thread.sleep(300);
        dev.keys.clear();
    }

    /** the device's skip hotkey puts the client in skip mode, Right switches port, the OSD hotkey leaves it */
    @Test
    public void skipModeFromTheDevice() throws Exception {
        // Reset in finally so the other tests run with it false.
        ClientFrame.m_bAP = true;
        try {
            edt(() -> f.setOSDPanelVisible(false));
            int port = dev.port;
            // Ctrl+Shift+S is recognized by the device as its skip hotkey and is reported back,
            // which sets ISSkipMode.
            key(true, 17, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT);
            key(true, 16, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT);
            stroke(83, 'S');
            key(false, 16, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT);
            key(false, 17, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT);
            waitFor(() -> ClientFrame.m_rfb.m_iCard.ISSkipMode == 1);
            // Right arrow (39) moves the device to the next port; Scroll Lock then leaves skip
            // mode and shows the bar.
            stroke(39, KeyEvent.CHAR_UNDEFINED);
            waitFor(() -> dev.port == port + 1);
            stroke(145, KeyEvent.CHAR_UNDEFINED);
            waitFor(() -> ClientFrame.m_rfb.m_iCard.ISSkipMode == 0 && !dev.skipMode && f.m_osdbar.isVisible());
        } finally {
            ClientFrame.m_bAP = false;
            Thread.sleep(300);
            dev.keys.clear();
        }
    }

    @Test
    public void softKeyboardCtrlEsc() throws Exception {
        dev.keys.clear();
        final ImgScrKBPanel p = f.m_keyboard.getSoftKeyboard().imgkeyboard;
        SwingUtilities.invokeAndWait(() -> {
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
                // A click at (86,13) on the image is expected to send left Ctrl with Esc: 224 then
                // 41, released in reverse order.
                MouseEvent e = new MouseEvent(p, id, 0, 0, 86, 13, 1, false, MouseEvent.BUTTON1);
                for (MouseListener l : p.getMouseListeners())
                    if (id == MouseEvent.MOUSE_PRESSED)
                        l.mousePressed(e);
                    else
                        l.mouseReleased(e);
            }
        });
        expectKeys(224, 41, 41 | 0x8000, 224 | 0x8000);
    }

    /** a mouse press or release at x,y on the soft keyboard's panel, through its listeners; call on the EDT */
    static void mouse(ImgScrKBPanel p, int id, int x, int y) {
        MouseEvent e = new MouseEvent(p, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1);
        for (MouseListener l : p.getMouseListeners())
            if (id == MouseEvent.MOUSE_PRESSED)
                l.mousePressed(e);
            else
                l.mouseReleased(e);
    }

    /** W pressed with the mouse, dragged off to empty space and released there is released */
    @Test
    public void softKeyDraggedOffIsReleased() throws Exception {
        dev.keys.clear();
        final ImgScrKBPanel p = f.m_keyboard.getSoftKeyboard().imgkeyboard;
        edt(() -> {
            mouse(p, MouseEvent.MOUSE_PRESSED, 80, 90);
            mouse(p, MouseEvent.MOUSE_RELEASED, 200, 200);
        });
        // W is usage 26. Releasing away from any key still sends its release and hides the
        // pressed-key highlight.
        expectKeys(26, 26 | 0x8000);
        assertFalse(p.ClickedBg.isVisible());
    }

    @Test
    public void portugueseLayoutLocale() throws Exception {
        Locale[] got = new Locale[1];
        edt(() -> {
            // A panel not attached to the frame; loading layout "pt" must set the locale pt_PT.
            ImgScrKBPanel p = new ImgScrKBPanel();
            p.loadIcons();
            p.LoadKB("pt");
            got[0] = p.getCurrentLocale();
        });
        assertEquals(new Locale("pt", "PT"), got[0]);
    }
}
