/*
 * Takes AWT key events and forwards them to a Keyboard as key-down/key-up records after hotkey
 * handling. dealUserInputKeyEvent is the entry point: it may remap substitute Alt/Ctrl keys, feeds
 * the macro listener, and runs matchHotkey, which advances per-hotkey progress counters. Events
 * that only partly match are copied into pendingKeyEvents and replayed by flushPendingKeys if the
 * sequence breaks or hotkeyTimer expires. The remaining events go to dealDirectKeyEvent or
 * dealKeyEvent, depending on directMode. idleTimer, started when the window deactivates, calls
 * flushKeyEvent once after a second.
 */
package alvodor;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.Timer;

public class KeyProcessor
{
    /**
     * Fixed at construction; when true, events go through dealDirectKeyEvent, which skips
     * KeyFilter.
     */
    private boolean directMode;

    SoftKeyboard softKeyboard;

    /**
     * -1 means nothing is pending. -2 means a code-0 press with an undefined char was seen and its
     * KEY_TYPED is awaited. 0 or more is the char from that KEY_TYPED, put back onto the matching
     * release.
     */
    private int pendingChar = -1;

    private Keyboard keyboard;

    Timer idleTimer;

    private Timer hotkeyTimer;
    private KeyListener macroKeyListener;

    /**
     * Time of the last release of the OSD hotkey; showOSDCtrlPanel measures the gap from it to the
     * next press.
     */
    private long lastKeyTime = ClientFrame.m_rfb.GetCurrentTime();
    private Locale locale;
    private Object eventSource;

    /**
     * Copies of events swallowed while a hotkey sequence was only partly matched, kept in arrival
     * order.
     */
    private Vector pendingKeyEvents = new Vector();
   
    /**
     * Refreshed from HotkeyManager on every matchHotkey call; flushPendingKeys resets counters
     * through it, so it relies on a prior match.
     */
    private Vector ps2Hotkeys=null;
    private long sequenceStartTime = 0;

    
    /**
     * b selects directMode. hotkeyTimer fires once, 2000 ms after its last restart; neither timer
     * is started here.
     */
    public KeyProcessor(Frame frame, boolean b)
    {
        directMode = b;

        softKeyboard = new SoftKeyboard(frame, this);
        keyboard = new Keyboard();
        idleTimer = new Timer(1000, new ReleaseHeldKeys(this));
        hotkeyTimer = new Timer(2000, new ReplayPendingKeys(this));
        hotkeyTimer.setRepeats(false);
    }
    public void close()
    {
        idleTimer.stop();
    }
    public void dealWindowDeactive()
    {
        idleTimer.start();
    }
    public SoftKeyboard getSoftKeyboard()
    {
        return softKeyboard;
    }

    public synchronized void dealMacroKey(int i)
    {
        keyboard.appendMacroKey(i);
    }
    public synchronized void sendKeyCode(int i, int j)
    {
        keyboard.sendKeyCode(i, j);
    }
    public void setMacroFrameKeyListener(KeyListener keylistener)
    {
        macroKeyListener = keylistener;
    }
    public void ProcessPredefinedHotkey(KeyEvent keyevent, Locale locale)
    {
        int keyCode = keyevent.getKeyCode();
        int usbCode = Keyboard.getUsbCode(keyCode);
        boolean pressed = false;
        if (keyevent.getID() == KeyEvent.KEY_PRESSED)
            pressed = true;

        // & binds tighter than |, so this moves bits 2 and 3 of HotKeyMode down to the range 0..3;
        // e.g. HotKeyMode 6 gives 4 >> 2 = 1.
        int hotkeyMode = (ClientFrame.m_rfb.m_iCard.OSDProfCfg.HotKeyMode & 4 | ClientFrame.m_rfb.m_iCard.OSDProfCfg.HotKeyMode & 8) >> 2;
        // Mode 1 uses USB codes 224/228, mode 0 uses 71 and mode 2 uses 226/230. A press asks
        // showOSDCtrlPanel to open the panel and a release stamps lastKeyTime, so it takes two
        // hotkey taps close together to open it.
        if ((usbCode == 224) || (usbCode == 228))
        {
            if (hotkeyMode == 1)
            {
                if (pressed)
                    showOSDCtrlPanel();
                else
                    lastKeyTime = ClientFrame.m_rfb.GetCurrentTime();
            }
        }
        else if (usbCode == 71)
        {
            if (hotkeyMode == 0)
            {
                if (pressed)
                    showOSDCtrlPanel();
                else
                    lastKeyTime = ClientFrame.m_rfb.GetCurrentTime();
            }
        }
        else if (((usbCode == 226) || (usbCode == 230)) && (hotkeyMode == 2))
        {
            if (pressed)
                showOSDCtrlPanel();
            else
                lastKeyTime = ClientFrame.m_rfb.GetCurrentTime();
        }
        if (pressed)
        {
            // In skip mode, a press of these USB codes hides the OSD panel or steps to the first,
            // next, previous or last valid port.
            if (ClientFrame.m_rfb.m_iCard.ISSkipMode == 1)
                switch (usbCode)
                {
                case 41:
                    ClientFrame.getInstance().setOSDPanelVisible(false);
                    break;

                case 82:
                case 96:
                    ClientFrame.m_rfb.getValidFirstPort();
                    return;

                case 79:
                case 94:
                    ClientFrame.m_rfb.getValidNextPort();
                    return;

                case 80:
                case 92:
                    ClientFrame.m_rfb.getValidPrevPort();
                    return;

                case 81:
                case 90:
                    ClientFrame.m_rfb.getValidLastPort();
                    return;
                }
        }
    }
    public void showOSDCtrlPanel()
    {
        if (ClientFrame.m_rfb.m_iCard.ISSkipMode == 1)
        {
            if (ClientFrame.m_bAP) 
            {                            
                ClientFrame.m_rfb.handleSkipModeHotkey();            	
                ClientFrame.m_rfb.skipModeHotkeyPressed=true;
            }
        }
        else
        {
            long elapsed = 0;
            // The panel opens only when the press comes more than 1 and less than 500
            // GetCurrentTime units after the last hotkey release; e.g. a release at 1000 and a
            // press at 1300 give 300, which opens it.
            if ((elapsed = ClientFrame.m_rfb.GetCurrentTime() - lastKeyTime) > 1
                && elapsed < 500)
                ClientFrame.getInstance().setOSDPanelVisible(true);
        }
    }
    public  synchronized void dealUserInputKeyEvent(KeyEvent inputEvent, Locale locale, boolean needHotkey)
    {
        KeyEvent keyevent = inputEvent;
        eventSource = inputEvent.getSource();
        this.locale = locale;
        // KEY_TYPED events bypass substitution, macro recording and hotkey matching.
        if (keyevent.getID() != KeyEvent.KEY_TYPED)
        {
            if (needHotkey)
            {
                if (keyevent.getSource() == eventSource)
                {
                    HotkeyManager mngr=HotkeyManager.getInstance();
                    int substituteCode = 0;
                    boolean substituted = false;
                    int modifiers = keyevent.getModifiers();
                    // A key configured as substitute Alt or Ctrl, at its configured location, is
                    // rebuilt as a left VK_ALT or VK_CONTROL event, with the matching down mask
                    // added on press. If both settings match, the Ctrl check runs second and wins.
                    if ((keyevent.getKeyCode() == mngr.getSubstituteAlt()) &&
                            (keyevent.getKeyLocation() == mngr.getSubstituteAltLocation()))
                    {
                        substituteCode = KeyEvent.VK_ALT;
                        substituted = true;
                        if (keyevent.getID() == KeyEvent.KEY_PRESSED)
                            modifiers |= InputEvent.ALT_DOWN_MASK;
                    }
                    if ((keyevent.getKeyCode() == mngr.getSubstituteCtrl()) &&
                            (keyevent.getKeyLocation() == mngr.getSubstituteCtrlLocation()))
                    {
                        substituteCode = KeyEvent.VK_CONTROL;
                        substituted = true;
                        if (keyevent.getID() == KeyEvent.KEY_PRESSED)
                            modifiers |= InputEvent.CTRL_DOWN_MASK;
                    }
                    if (substituted)
                        keyevent = new KeyEvent((Component) keyevent.getSource(), keyevent.getID(), keyevent.getWhen(), modifiers, substituteCode, ' ', KeyEvent.KEY_LOCATION_LEFT);
                }
            }
            if (macroKeyListener != null)
                if (keyevent.getID() == KeyEvent.KEY_PRESSED)
                    macroKeyListener.keyPressed(keyevent);
                else if (keyevent.getID() == KeyEvent.KEY_RELEASED)
                    macroKeyListener.keyReleased(keyevent);
            if (needHotkey)
            {
                boolean hotkeyHandled = true;
                int keyid = keyevent.getID();
                boolean isReleased = false;
                if (keyid == KeyEvent.KEY_RELEASED)
                    isReleased = true;
                // matchHotkey gets 1 for a release. A result of 0 or more means a hotkey
                // completed: the buffer is dropped and the event swallowed. -2 means a partial
                // match: the event is buffered and the 2 s replay timer restarts. -1 replays the
                // buffer first and then handles this event normally, keeping the original order.
                int hotkeyid = matchHotkey(isReleased== true?1:0, keyevent);
                if (hotkeyid >= 0)
                {
                    pendingKeyEvents.clear();
                    hotkeyTimer.stop();
                    HotkeyManager.getInstance().dealHotkeyDetected(hotkeyid);
                    sequenceStartTime = 0;
                }
                else if (hotkeyid == -2)
                {
                    KeyEvent pendingEvent = new KeyEvent(keyevent.getComponent(), keyevent.getID(), keyevent.getWhen(), 

                            keyevent.getModifiers(), keyevent.getKeyCode(), keyevent.getKeyChar(), keyevent.getKeyLocation());
                    pendingKeyEvents.add(pendingEvent);
                    hotkeyTimer.stop();
                    hotkeyTimer.start();
                }
                else
                {
                    flushPendingKeys();
                    hotkeyHandled=false;
                }
                if (hotkeyHandled) 
                    return;

            }
        }
        if (directMode)
        {
            dealDirectKeyEvent(keyevent, locale);
            return;
        }
        dealKeyEvent(keyevent, locale);
    }
    public void dealDirectKeyEvent(KeyEvent keyevent, Locale locale)
    {
        ProcessPredefinedHotkey(keyevent, locale);
        if (keyevent.getID() == KeyEvent.KEY_PRESSED)
        {
            int upFlag = 0;
            int keyCode = keyevent.getKeyCode();

            // For the Japanese locale, codes 192, 20 and 242 are sent with the up flag on press,
            // and 20 and 242 are first sent with flag 0, so one press yields both records.
            // Japanese 192 gets flag 0 on release.
            if (((keyCode != 192) && (keyCode != 20) && (keyCode != 242))
                    || !locale.getLanguage().equals("ja"))
                {}
            else
                upFlag = 1;
            // The flags are worked out first, but codes of 0 or less are dropped before anything
            // is highlighted or sent.
            if (keyCode <= 0)
                return;
            if (softKeyboard.isVisible())
                softKeyboard.imgkeyboard.highlightKey(keyevent, true);
            if (((keyCode == 20) || (keyCode == 242)) && locale.getLanguage().equals("ja"))
                keyboard.appendKey(0, keyCode, keyevent, locale);

            keyboard.appendKey(upFlag, keyCode, keyevent, locale);
            return;
        }
        if (keyevent.getID() == KeyEvent.KEY_RELEASED)
        {
            short keyUp = 1;
            int keyCode = keyevent.getKeyCode();

            if ((keyCode != 192) || !locale.getLanguage().equals("ja"))
                keyUp = 1;
            else
                keyUp = 0;
            if (keyCode <= 0)
                return;
            if (softKeyboard.isVisible())
                softKeyboard.imgkeyboard.highlightKey(keyevent, false);

            keyboard.appendKey(keyUp, keyCode, keyevent, locale);
        }
    }
    public void dealKeyEvent(KeyEvent keyevent, Locale locale)
    {
        ProcessPredefinedHotkey(keyevent, locale);
        if (keyevent.getID() == KeyEvent.KEY_PRESSED)
        {
            // A code-0 press with an undefined char is consumed and parked as -2 to wait for its
            // KEY_TYPED. Only Korean goes on from here, since KeyFilter gives it KOREAN_VK_KANA.
            if (keyevent.getKeyCode() == 0)
            {
                pendingChar = -1;
                if (keyevent.getKeyChar() == '\uFFFF')
                {
                    pendingChar = -2;
                    keyevent.consume();
                    if (!locale.getLanguage().equals("ko"))
                        return;
                }
            }
            int upFlag = 0;//false
            // A positive KeyFilter result inverts the flag, so this press goes out as a key-up.
            int filterResult = KeyFilter.filterKeyboard(keyevent, locale);
            if (filterResult > 0)
            upFlag = 1;
            int keyCode = keyevent.getKeyCode();
            if (keyCode <= 0)
            {
            	return;
            }
            if (softKeyboard.isVisible())
                softKeyboard.imgkeyboard.highlightKey(keyevent, true);

            keyboard.appendKey(upFlag, keyCode, keyevent, locale);
            // Codes 240, 241 and 242 from the current source get an immediate key-up after their
            // key-down.
            if ((keyevent.getSource() == eventSource) && ((keyCode == 240) || (keyCode == 242) || (keyCode == 241)))
            {
                keyboard.appendKey(1, keyCode, keyevent, locale);
                return;
            }
            return;
        }
        if (keyevent.getID() == KeyEvent.KEY_TYPED)
        {
            // Example: a press with code 0 and an undefined char sets -2. A KEY_TYPED with char 97
            // then stores 97 and sends a key-down with a null locale. The later release with an
            // undefined char gets 97 back and clears pendingChar.
            if ((keyevent.getKeyCode() == 0) && (pendingChar == -2))
            {
                pendingChar = keyevent.getKeyChar();
                KeyFilter.filterKeyboard(keyevent, locale);
                int keyCode = keyevent.getKeyCode();
                keyboard.appendKey(0, keyCode, keyevent, null);
            }
            return;
        }
        if (keyevent.getID() == KeyEvent.KEY_RELEASED)
        {
        	if (keyevent.getKeyCode() == 0 && keyevent.getKeyChar() == '\uFFFF')
            {
                // Without a char saved from a KEY_TYPED, the release is consumed and dropped.
                if (pendingChar < 0)
                {
                    keyevent.consume();
                    return;
                }
                keyevent.setKeyChar((char)pendingChar);
                pendingChar = -1;
            }
            int upFlag = 1;
            int filterResult = KeyFilter.filterKeyboard(keyevent, locale);
            if (filterResult > 0)
            	upFlag = 0;
            int keyCode = keyevent.getKeyCode();
            if (keyCode <= 0)
            	return;
            // A release of 154 from a JPanel is first sent as a key-down, so this single release
            // yields both records.
            if ((keyevent.getSource() instanceof JPanel) && (keyCode == 154))
            {
                softKeyboard.imgkeyboard.highlightKey(keyevent, true);
                keyboard.appendKey(0, keyCode, keyevent, locale);
            }
            if (softKeyboard.isVisible())
                softKeyboard.imgkeyboard.highlightKey(keyevent, false);
         
            keyboard.appendKey(upFlag, keyCode, keyevent, locale);
        }
    }
    /**
     * Called by ReplayPendingKeys on the timer thread and by dealUserInputKeyEvent after a failed
     * match. Counters are reset before the replay, and replayed events go through dealKeyEvent
     * whatever directMode is.
     */
    final synchronized void flushPendingKeys()
    {
        hotkeyTimer.stop(); 
        sequenceStartTime = 0;
        for(int sn = 0; sn < ps2Hotkeys.size(); sn++)
                ((HotkeyInformation)ps2Hotkeys.get(sn)).resetCounter();
        int maxSize = pendingKeyEvents.size();
        for(int k = 0; k < maxSize; k++)
            dealKeyEvent((KeyEvent)pendingKeyEvents.get(k), locale);
        pendingKeyEvents.clear();
    
    }
    /**
     * keybuf holds the target progress in byte 0, then 4-byte big-endian key entries from offset
     * 2, with release entries having bit 0x8000 set; count = (length - 2) / 4, so 18 bytes give 4
     * entries. nHotKeySum is the offset of the next expected press entry, and nHotKeyIndex is the
     * progress compared with keybuf[0].
     */
    private int matchHotkey(int keyflag, KeyEvent keyevent)
    {
        int retval = -1;
        int keyCode = keyevent.getKeyCode();
        int code = Keyboard.getUsbCode(keyCode);
        if (keyflag != 0) {
            code |= 0x8000;
        }

        ps2Hotkeys = HotkeyManager.getInstance().getPs2Hotkeys();

        int matched = -1;
        if (ps2Hotkeys != null)
        for(int n = 0; n < ps2Hotkeys.size(); n++)
        {
            HotkeyInformation hkinf = (HotkeyInformation)ps2Hotkeys.get(n);
            int sum = hkinf.nHotKeySum;
            int index = 0;
            byte keybuf[] = hkinf.keybuf;
            if (keybuf == null)
                index = 0;
            else
            {
                int length = keybuf.length;
                if (hkinf.nHotKeyIndex > length)
                    index = 0;
                else
                {
                    int count = (length - 2) / 4;
                    // A release keeps its progress (+4) only if its code appears anywhere in the
                    // hotkey and events are buffered; otherwise progress restarts.
                    if ((code & 0x8000) != 0 /* key released */)
                    {
                        int pos;
                        for(pos = 0; pos < count; pos++)
                            if (code == CTools.getIntBig(keybuf, 2 + pos * 4))
                            {
                                if (pendingKeyEvents.size() != 0)
                                    hkinf.nHotKeyIndex += 4;
                                else
                                    hkinf.nHotKeyIndex = 0;
                                break;
                            }

                        if (pos == count)
                        hkinf.nHotKeyIndex = 0;
                    }
                    else if (2 + sum + 4 <= length && code == CTools.getIntBig(keybuf, 2 + sum))
                    {
                        // The press matched the expected entry: both counters advance by 4, then
                        // release entries are skipped so nHotKeySum points at the next press entry
                        // or past the end.
                        hkinf.nHotKeyIndex += 4;
                        hkinf.nHotKeySum += 4;
                        for(; hkinf.nHotKeySum < length - 2; hkinf.nHotKeySum += 4)
                        {
                            int value = CTools.getIntBig(keybuf, 2 + hkinf.nHotKeySum);
                            if ((value & 0x8000) == 0)
                                break;
                        }

                    }
                    else
                    hkinf.nHotKeyIndex = 0;
                    index = hkinf.nHotKeyIndex;
                }
            }
            // Worked case: keybuf[0] = 8, length 10, entries press A then press B. Press A: sum 0
            // matches, index becomes 4 and sum 4, B stops the skip, so -2. Press B: 2 + 4 + 4 <=
            // 10 and it matches, index 8 equals keybuf[0], so this hotkey's list index is returned
            // and the scan stops.
            int hotkeyIndex = index;
            if (hotkeyIndex == 0) {
                hkinf.resetCounter();
            } else {
                matched = -2;//pending
                hkinf.nHotKeyIndex = hotkeyIndex;
                if (hkinf.nHotKeyIndex == hkinf.keybuf[0]) {
                matched = ps2Hotkeys.indexOf(hkinf);
                hkinf.resetCounter();
                break;
                }
            }
        }
        retval=matched;
        if (matched == -1)
            retval=-1;
        // -2 records when the first partial match began; -1 clears that time and every hotkey's
        // counter.
        switch (retval) {
        case -2:
            if (sequenceStartTime == 0L)
            sequenceStartTime = System.currentTimeMillis();
            break;

        case -1:
            sequenceStartTime = 0L;
            for(int mn=0; mn < ps2Hotkeys.size(); mn++)
            {
                HotkeyInformation hkf = (HotkeyInformation)ps2Hotkeys.get(mn);
                hkf.resetCounter();
            }        	
        default:
           break;
        }
        return retval;
    }

    /**
     * Runs once per idleTimer start. Unless a child window or the soft keyboard is active, it
     * closes the soft keyboard's image window if visible, clears highlights and calls
     * flushKeyEvent; the timer is stopped either way.
     */
    static class ReleaseHeldKeys implements ActionListener
    {

        ReleaseHeldKeys(KeyProcessor keyprocessor)
        {
            processor = keyprocessor;
        }

        public void actionPerformed(ActionEvent actionevent)
        {
            int releaseKeys = 1;
            if ((ClientFrame.childWindow != null) && ClientFrame.childWindow.isActive())
                releaseKeys = 0;
            if (!((processor.softKeyboard == null) || !processor.softKeyboard.isActive()))
                releaseKeys = 0;
            if (releaseKeys != 0)
            {
                if (processor.softKeyboard.isVisible())
                    processor.softKeyboard.imgkeyboard.dealWindowClosing();
                processor.softKeyboard.imgkeyboard.deHighlightAll();
                ClientFrame.m_rfb.flushKeyEvent();
            }
            processor.idleTimer.stop();
        }
        private KeyProcessor processor;
    }

    /**
     * Fires when no key has extended a partial hotkey for 2 s, and replays whatever was buffered.
     */
    static class ReplayPendingKeys implements ActionListener 
    {
        ReplayPendingKeys(KeyProcessor keyprocessor) 
        {
            processor = keyprocessor;
        }

        public void actionPerformed(ActionEvent actionevent) 
        {
            processor.flushPendingKeys();                              
        }
        private KeyProcessor processor;
    }
}
