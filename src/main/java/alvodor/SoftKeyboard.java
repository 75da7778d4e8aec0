/*
 * Shows a non-modal on-screen keyboard dialog built around an ImgScrKBPanel and forwards the
 * panel's key events to a KeyProcessor. The constructor only creates the panel. init, guarded by
 * initialized so it runs once, loads the saved layout, sizes and places the window, and wires the
 * listeners. A toggle label switches the width between fullWidth and expandedWidth. On each
 * activation, the dialog's input method is aligned with the owner frame's locale.
 */
package alvodor;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;

import javax.swing.JDialog;

public class SoftKeyboard extends JDialog implements KeyListener {

    public ImgScrKBPanel imgkeyboard;
    private String layoutName = null;
    private Locale keyLocale = new Locale("en", "US");
    private boolean initialized = false;
    Frame owner;
    private KeyProcessor keyProcessor;
    private Point location = null;
    /**
     * Pixel sizes of the collapsed and expanded dialog; on macOS, init adds 20 to each of them
     * before first use.
     */
    int fullWidth = 423;
    int expandedWidth = 639;
    int height = 224;
    boolean expanded = false;

    SoftKeyboard(Frame owner, KeyProcessor keyProcessor) {
        super(owner, "On-screen Keyboard", false);
        this.owner = owner;
        imgkeyboard = new ImgScrKBPanel();
        this.keyProcessor = keyProcessor;
    }

    public boolean hasInited() {
        return initialized;
    }

    public void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        imgkeyboard.loadIcons();
        // A negative saved index falls back to layout 1.
        int keyIndex = ClientFrame.m_opt.getSoftkeyIndex();
        if (keyIndex < 0) {
            keyIndex = 1;
        }
        imgkeyboard.AddKeyListener(this);
        imgkeyboard.LoadKB(keyIndex);
        layoutName = imgkeyboard.getKeyboardName(keyIndex);
        imgkeyboard.SeeKeypad.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // Reads the width fields at click time, so the macOS additions made below still
                // apply. The label shows > while collapsed and < while expanded.
                int width;
                if (expanded) {
                    width = fullWidth;
                    imgkeyboard.SeeKeypad.setText(">");
                } else {
                    imgkeyboard.SeeKeypad.setText("<");
                    width = expandedWidth;

                }
                expanded = !expanded;
                setSize(width, height);
                imgkeyboard.toggleFlag();
                imgkeyboard.requestFocus();
            }
        });

        if (CTools.isMacOS()) {
            fullWidth += 20;
            expandedWidth += 20;
            height += 20;
        }
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        Container container = this.getContentPane();
        container.add(imgkeyboard);

        this.setSize(fullWidth, height);

        this.addWindowListener(new java.awt.event.WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                imgkeyboard.dealWindowClosing();
                setVisible(false);
            }
        });
        // An English input locale is widened to its full form, such as en_US, before the checks. A
        // Korean or Japanese input locale loads that layout; otherwise a saved Korean or Japanese
        // layout is replaced with one named by the current language.
        Locale locale = owner.getInputContext().getLocale();
        String lang = locale.getLanguage();
        if (lang.equals("en")) {
            lang = locale.toString();
        }
        if (lang.equals("ko") || lang.equals("ja")) {
            layoutName = lang;
            imgkeyboard.LoadKB(lang);
        } else if (layoutName.equals("ko") || layoutName.equals("ja")) {
            imgkeyboard.LoadKB(lang);
        }

        if (location == null) {
            Rectangle r = ClientFrame.getInstance().m_Video.getBounds();

            // Puts the dialog toward the lower right of the video area, using the expanded width.
            // For bounds 0,0,1024,768 on other systems, it lands at 365,464; negative results
            // clamp to 0.
            int x = r.x + r.width - expandedWidth - 20;
            int y = r.y + r.height - height - 80;
            if (x < 0) {
                x = 0;
            }
            if (y < 0) {
                y = 0;
            }
            location = new Point(x, y);
        }
        this.setLocation(location);
        this.setResizable(false);

        addWindowListener(new WindowAdapter() {

            @Override
            public void windowActivated(WindowEvent e) {
                // Switches the dialog's input method to the owner's locale whenever they differ,
                // so both windows use the same language.
                Locale jfLocale = owner.getInputContext().getLocale();
                Locale loc = getInputContext().getLocale();
                if (!loc.equals(jfLocale)) {
                    getInputContext().selectInputMethod(jfLocale);
                }
            }
        });
        setFocusable(false);
        ClientFrame.translater.addContainer(this);

    }

    /**
     * The panel takes the flags in caps, scroll, num order.
     */
    public void setLedStatus(boolean numLock, boolean capsLock, boolean scrollLock) {
        if (imgkeyboard != null) {
            imgkeyboard.setKB_LED_Status(capsLock, scrollLock, numLock);
        }
    }

    /**
     * Presses and releases alike pass on the fixed en_US locale set at construction, with false as
     * the last argument.
     */
    public void keyPressed(KeyEvent e) {
        keyProcessor.dealUserInputKeyEvent(e, keyLocale, false);
    }

    public void keyReleased(KeyEvent e) {
        keyProcessor.dealUserInputKeyEvent(e, keyLocale, false);
    }

    public void keyTyped(KeyEvent e) {
        keyProcessor.dealMacroKey(e.getKeyCode());
    }
}
