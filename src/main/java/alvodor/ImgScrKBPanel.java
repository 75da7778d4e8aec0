/*
 * Draws a picture-based on-screen keyboard and turns mouse clicks on it into synthetic KeyEvents
 * for a single registered KeyListener. The panel also highlights keys for physical key events and
 * relays them. drawKB builds a fixed 114-entry table of key rectangles, baseKeys. The Langlist
 * action listener copies that table into keys and patches it for the chosen layout. The mouse
 * handlers hit-test keys and report through FireKey, which also drives a repeat timer from the
 * shared lastEvent. Latching modifiers are tracked in DownKeys, and macro keys go out through
 * keyTyped. loadIcons must run first, because it is what calls drawKB and creates every KeyDef.
 */
package alvodor;

import java.awt.Component;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.Timer;

public class ImgScrKBPanel extends JDesktopPane {

    /**
     * Holds the KeyDef objects of latching modifier keys (keyType 1) that were clicked with the
     * mouse. dealWindowClosing walks this list to release the ones whose highlight is still
     * visible.
     */
    public Vector DownKeys = new Vector();

    /**
     * The event most recently built by FireKey. The repeat timer re-sends its code, char and
     * location, and FireKey sets it before starting the timer, so a tick never sees it unset.
     */
    KeyEvent lastEvent;

    private boolean toggled = false;

    /**
     * Supplies the modifier mask that FireKey stamps on every synthesized event.
     */
    public KeyModifier KeyMod = new KeyModifier();
    /**
     * Selects which code CntWidthPressed writes into keys[0].
     */
    public boolean JP_WIDTH = false;
    public JButton SeeKeypad = new JButton();



    public static final int VK_null = 0;


    /**
     * Key codes that the layout tables store in KeyDef.KeyCode and that FireKey hands to the
     * listener unchanged, so the listener must know how to map them.
     */
    public final static int LWINDOWS_KEYCODE = 0x4701;
    public final static int RWINDOWS_KEYCODE = 0x4702;
    public final static int MENU_KEYCODE = 0x020D;
    public final static int RIGHTSHIFT = 0x470A;
    public final static int RIGHTALT = 0x470B;
    public final static int RIGHTCONTROL = 0x470C;
    /**
     * Macro codes belong to keys whose keyType is Integer.MIN_VALUE. Those keys reach the listener
     * through keyTyped, not through press and release.
     */
    public final static int MACRO_RESET = 0x4600;
    public final static int MACRO_CTRL_ESC = 0x4601;
    public final static int MACRO_ALT_TAB = 0x4602;
    public final static int MACRO_CTRL_ALT = 0x4603;
    public final static int MACRO_USERDEF_BASE = 0x4620;
    public final static int JAPANESE0_KEYCODE=0x4705;
    public final static int JAPANESE_KEYCODE=0x4706;
    public final static int EUROP_KEYCODE=0x4707;
    public final static int EUROP0_KEYCODE=0x4708;
    public final static int UK_SW_KEYCODE=0x4709;
    public final static int KOREAN_VK_KANA=0x4712;
    /**
     * Tells FireKey where an event came from. A mouse press restarts the repeat timer, while a
     * mouse release or a keyboard press stops it. Timer ticks carry SOURCE_TIMER, which leaves the
     * timer running.
     */
    public final static int SOURCE_KEYBOARD=0;
    public final static int SOURCE_MOUSE=1;
    public final static int SOURCE_TIMER=2;

    /**
     * Full keyboard picture for the current layout. It is added to the panel last, so it sits at
     * the bottom of the Z-order beneath every highlight label.
     */
    public JLabel BgImage=new JLabel();
    /**
     * One label is reused for whichever key is under the pointer. HoverBg2 lights the other half
     * of the two-part Enter key.
     */
    public JLabel HoverBg = new JLabel();    // for hovering on
    public JLabel HoverBg2 = new JLabel();    // for hovering on
    /**
     * A single shared highlight moved to whichever ordinary key is clicked, so only one such key
     * shows as pressed at a time. EnterBg covers the second Enter half.
     */
    public JLabel ClickedBg = new JLabel();
    public JLabel EnterBg= new JLabel();
    public JLabel ClickedSclBg = new JLabel();
    public JLabel ClickedNlkBg = new JLabel();
    public JLabel KeyPadBg = new JLabel();
    public JLabel ClickedCapBg = new JLabel();
    /**
     * Each latching modifier has its own highlight label, so a latched Shift or Ctrl stays lit
     * while ClickedBg moves on to other keys.
     */
    public JLabel ClickedCtrlBg = new JLabel();
    public JLabel ClickedCtrlBg2 = new JLabel();
    public JLabel ClickedWndBg = new JLabel();
    public JLabel ClickedWndBg2 = new JLabel();
    public JLabel ClickedShiftBg = new JLabel();
    public JLabel ClickedShiftBg2 = new JLabel();
    public JLabel ClickedAltGrBg = new JLabel();
    public JLabel ClickedAltBg = new JLabel();
    public JLabel ClickedAltBg2 = new JLabel();
    public JPanel  MouseObject = new JPanel();
    public Locale[] locales={
            new Locale("en","US"),
            new Locale("ja","JP")
    };

    /**
     * There is room for only one receiver. FireKey and the macro path drop events while this is
     * null.
     */
    public KeyListener listener=null;
    /**
     * Template geometry built once in drawKB; keys is the live copy, reset from this table with
     * copyValues on every layout change and then patched. Index meanings are fixed: 27 and 40 are
     * the Enter halves, 41 and 54 the shifts. Zero-size entries (13, 53, 56-58) are slots that
     * only some layouts fill.
     */
    KeyDef[] baseKeys=new KeyDef[114];
    KeyDef[] keys=new KeyDef[114];
    public int InFocus;
    public int C_now;
    public String[] altString=new String[10];
    public int altStrIndex=0;
    /**
     * LED icons whose visibility setKB_LED_Status sets together with the matching lock key's
     * pressed highlight.
     */
    public JLabel NumLed =new JLabel();
    public JLabel CapLed =new JLabel();
    public JLabel SclLed=new JLabel();
    /**
     * Overlay on the keypad delete key, made visible only for the German, Hungarian, Russian and
     * Swedish layouts.
     */
    public JLabel German_Numpad_DelLbl= new JLabel();
    public static final int JAPANESE_VK_OPEN_BRACKET=0x470F;
    public static final int JAPANESE_VK_CLOSE_BRACKET=0x4710;
    public static final int JAPANESE_VK_BACK_SLASH=0x4711;
    /**
     * These values equal Langlist indices, and the layout switch compares the selected index
     * against them. Their order must match langNames, langCodes and getCurrentLocale.
     */
    public static final int CHINESE_C=0x0000;
    public static final int ENGLISH_UK=0x0001;
    public static final int ENGLISH_US=0x0002;
    public static final int FRENCH=0x0003;
    public static final int GERMANY=0x0004;
    public static final int HUNGARY=0x0005;
    public static final int ITALIAN=0x0006;
    public static final int JAPANESE=0x0007;
    public static final int KOREAN=0x0008;
    public static final int PORTUGUESE=0x0009;
    public static final int RUSSIAN=0x000A;
    public static final int SPANISH=0x000B;
    public static final int SWEDISH=0x000C;
    public static final int US_International=0x000D;

    public ImageIcon CN_KB;
    public ImageIcon FR_KB;
    public ImageIcon GE_KB;
    public ImageIcon HU_KB;
    public ImageIcon IT_KB;
    public ImageIcon JP_KB;
    public ImageIcon KO_KB;
    public ImageIcon SP_KB;
    public ImageIcon SW_KB;
    public ImageIcon UK_KB;
    public ImageIcon US_KB;
    public ImageIcon USInt_KB;
    public ImageIcon RU_KB;
    public ImageIcon PT_KB;

    public ImageIcon CapLed1;
    public ImageIcon NumLed1;
    public ImageIcon SclLed1;
    public ImageIcon Clicked;
    public ImageIcon ClickedCap;
    public  ImageIcon Hover;
    public ImageIcon ClickedAltGr;
    public ImageIcon ClickedAlt;
    public ImageIcon ClickedWnd;
    public ImageIcon ClickedWnd2;
    public ImageIcon ClickedCtrl;
    public ImageIcon ClickedCtrl2;
    public ImageIcon ClickedShift;
    public ImageIcon ClickedShift2;
    public ImageIcon BackBtn;
    public ImageIcon NextBtn;
    public ImageIcon KeyPadPic;
    public JComboBox Langlist=new JComboBox();
    /**
     * These rectangles match the LED label bounds set in drawKB. The mouse handlers test them
     * before the key table, so a click on an LED sends the corresponding lock key.
     */
    static final Rectangle NumLedRect=new Rectangle(519,27,27,27);
    static final Rectangle CapLedRect=new Rectangle(546,27,27,27);
    static final Rectangle SclLedRect=new Rectangle(573,27,27,27);

    public int CntsetKB;
    private Timer repeatTimer; // the timer is working with SOURCE_TIMER

    /**
     * Replaces any earlier listener rather than adding a second one.
     */
    public void AddKeyListener(KeyListener newKeyListener){
        this.listener=newKeyListener;
    }

    /**
     * Maps the selected combo index to a locale by position. Indices 0 to 12 follow langNames,
     * while 13 (US International) and -1 (no selection) both fall through to en_US.
     */
    public Locale getCurrentLocale(){
        Locale UsLocale=new Locale("en","US");
        Locale ChineseLocale=new Locale("zh","CN");
        Locale UkLocale=new Locale("en","GB");
        Locale FrLocale=new Locale("fr","FR");
        Locale GeLocale=new Locale("de","DE");
        Locale HuLocale=new Locale("hu","HU");
        Locale ItLocale=new Locale("it","IT");
        Locale JapanLocale=new Locale("ja","JP");
        Locale KoLocale=new Locale("ko","KR");
        Locale PtLocale=new Locale("pt","PT");
        Locale RUlocale=new Locale("ru","RU");
        Locale SPlocale=new Locale("es","ES");
        Locale SwLocale=new Locale("sv","SE");
        Locale CurrentLocale=null;
        if ((Langlist.getSelectedIndex())==0)
            CurrentLocale=ChineseLocale;
        else if ((Langlist.getSelectedIndex())==1)
            CurrentLocale=UkLocale;
        else if ((Langlist.getSelectedIndex())==2)
            CurrentLocale=UsLocale;
        else if ((Langlist.getSelectedIndex())==3)
            CurrentLocale=FrLocale;
        else if ((Langlist.getSelectedIndex())==4)
            CurrentLocale=GeLocale;
        else if ((Langlist.getSelectedIndex())==5)
            CurrentLocale=HuLocale;
        else if ((Langlist.getSelectedIndex())==6)
            CurrentLocale=ItLocale;
        else if ((Langlist.getSelectedIndex())==7)
            CurrentLocale=JapanLocale;
        else if ((Langlist.getSelectedIndex())==8)
            CurrentLocale=KoLocale;
        else if ((Langlist.getSelectedIndex())==9)
            CurrentLocale=PtLocale;
        else if ((Langlist.getSelectedIndex())==10)
            CurrentLocale=RUlocale;
        else if ((Langlist.getSelectedIndex())==11)
            CurrentLocale=SPlocale;
        else if ((Langlist.getSelectedIndex())==12)
            CurrentLocale=SwLocale;
        else
            CurrentLocale=UsLocale;
        return CurrentLocale;
    }
    /**
     * The LED and the lock key's pressed highlight share one flag, so the key looks held down
     * exactly while its lock state is on.
     */
    public void setCntNlk(boolean aFlag){
        NumLed.setVisible(aFlag);
        ClickedNlkBg.setVisible(aFlag);
    }
    public void setCntScl(boolean aFlag){
        SclLed.setVisible(aFlag);
        ClickedSclBg.setVisible(aFlag);
    }
    public void setCntCap(boolean aFlag){
        CapLed.setVisible(aFlag);
        ClickedCapBg.setVisible(aFlag);
    }
    /**
     * Entries of the layout combo box; their order is the index contract used by the layout
     * constants and the switch in the Langlist listener.
     */
    private String[] langNames={
            "Chinese",
            "English UK",
            "English US",
            "French",
            "German",
            "Hungarian",
            "Italian",
            "Japanese",
            "Korean",
            "Portuguese",
            "Russian",
            "Spanish",
            "Swedish",
            "US International",
    };
    /**
     * Short names parallel to langNames, used by getKeyboardName and LoadKB(String). For example,
     * "de" sits at index 4, German.
     */
    private String[] langCodes={
            "zh",
            "en_GB",
            "en_US",
            "fr",
            "de",
            "hu",
            "it",
            "ja",
            "ko",
            "pt",
            "ru",
            "es",
            "sv",
            "en_INT",
    };

    /**
     * Only sets up key repeat and Tab capture. Icons and key tables do not exist until loadIcons
     * runs.
     */
    public ImgScrKBPanel() {
        // The first tick comes 500 ms after a restart, then one every 30 ms. Each tick re-sends
        // lastEvent as a press. Holding the mouse for one second therefore yields the initial
        // press plus about (1000-500)/30 ≈ 16 repeats.
        repeatTimer = new Timer(30, new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                FireKey(ImgScrKBPanel.SOURCE_TIMER, lastEvent.getKeyCode(), lastEvent.getKeyChar(), lastEvent.getKeyLocation(), true);
            }
        });
        repeatTimer.setInitialDelay(500);
        this.setFocusable(true);
        // Keyboard TAB is normally used for focus switching, but it must be detected here. Below code stops TAB from moving the focus.
        KeyStroke tab = KeyStroke.getKeyStroke (KeyEvent.VK_TAB, 0);
        AbstractAction newTabAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                return;
            }};
        // An empty set clears only the forward traversal keys; backward traversal keys are left as
        // they were.
        this.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, new HashSet());
        InputMap inputMap = this.getInputMap();
        // getInputMap() is the WHEN_FOCUSED map, so Tab pressed while this panel has focus is
        // bound to the no-op action.
        inputMap.put(tab, "newtab");
        this.getActionMap().put("newtab", newTabAction);
    }

    /**
     * Resolves a file under /res/softkey/ on the classpath; each file named in loadIcons has to
     * exist there.
     */
    private ImageIcon loadIcon(String filename) {
        return new ImageIcon(
                getClass().getResource("/res/softkey/" + filename));
    }

    /**
     * Must run before the panel is used: it loads every image, then calls drawKB, which creates
     * the KeyDef objects the mouse handlers and highlightKey index.
     */
    final void loadIcons(){
        Hover = loadIcon("hover.png");
        Clicked = loadIcon("clicked.png");
        // Each modifier gets its own ImageIcon around the same clicked Image, so every label holds
        // a distinct icon object.
        ClickedAltGr=new ImageIcon(Clicked.getImage());
        ClickedAlt=new ImageIcon(Clicked.getImage());
        ClickedCap=new ImageIcon(Clicked.getImage());
        ClickedShift=new ImageIcon(Clicked.getImage());
        ClickedShift2=new ImageIcon(Clicked.getImage());
        ClickedCtrl=new ImageIcon(Clicked.getImage());
        ClickedCtrl2=new ImageIcon(Clicked.getImage());
        ClickedWnd=new ImageIcon(Clicked.getImage());
        ClickedWnd2=new ImageIcon(Clicked.getImage());
        ImageIcon delete = loadIcon("german_numpad_del.gif");
        German_Numpad_DelLbl.setIcon(delete);
        CapLed1 = loadIcon("caps1.gif");
        NumLed1 = loadIcon("num1.gif");
        SclLed1 = loadIcon("scroll1.gif");
        BackBtn = loadIcon("backbtn.gif");
        NextBtn = loadIcon("nextbtn.gif");
        KeyPadPic = loadIcon("keypad.png");
        CN_KB = loadIcon("cn_kb.png");
        FR_KB = loadIcon("fr_kb.png");
        GE_KB = loadIcon("ge_kb.png");
        HU_KB = loadIcon("hu_kb.png");
        IT_KB = loadIcon("it_kb.png");
        JP_KB = loadIcon("jp_kb.png");
        KO_KB = loadIcon("ko_kb.png");
        SP_KB = loadIcon("sp_kb.png");
        SW_KB = loadIcon("sw_kb.png");
        UK_KB = loadIcon("uk_kb.png");
        US_KB = loadIcon("us_kb.png");
        USInt_KB = loadIcon("usint_kb.png");
        RU_KB = loadIcon("ru_kb.png");
        PT_KB = loadIcon("pt_kb.png");
        drawKB();
    }
    /**
     * Uses the panel itself as the event source.
     */
    public synchronized void FireKey(int source, int kc,char kchar,int group,boolean isPressed){
        FireKey(this, source, kc, kchar, group, isPressed);
    }

    /**
     * Builds a KEY_PRESSED or KEY_RELEASED event with time 0, the KeyMod modifiers, and group as
     * the key location. KeyEvent rejects a location that is not one of its KEY_LOCATION_ values.
     * lastEvent is recorded even when no listener is set.
     */
    public synchronized void FireKey(Component src,final int source,int kc,char kchar,int group,boolean isPressed){

        int id = isPressed ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED;
        KeyEvent event=new KeyEvent(src,id,0,KeyMod.getModifier(),kc,kchar,group);
        lastEvent=event;
        if(listener!=null){
            if(isPressed){
                // A mouse press restarts repetition of the key just clicked. A keyboard press
                // stops it, leaving repeat to the physical key. A SOURCE_TIMER press touches
                // neither, and a keyboard release does not stop the timer.
                if (source == SOURCE_MOUSE)
                    repeatTimer.restart();
                else if (source == SOURCE_KEYBOARD)
                    repeatTimer.stop();
                listener.keyPressed(event);
            }else{
                if (source == SOURCE_MOUSE)
                    repeatTimer.stop();
                listener.keyReleased(event);
            }
        }
    }
    /**
     * Rewrites only the live keys[0]. The next layout change restores the code from baseKeys.
     */
    public void CntWidthPressed(){
        if (this.JP_WIDTH){
            this.keys[0].KeyCode=0x00F3;
            return;
        }
        this.keys[0].KeyCode=0x00F4;
    }

    /**
     * Hides every key's highlight label without sending releases or changing DownKeys.
     */
    public void deHighlightAll(){
        for (int i=0;i<this.keys.length;i++){
            if(this.keys[i]!=null){
                this.keys[i].getKeyBgLbl().setVisible(false);
            }
        }
    }

    /** Releases every key that is still shown as pressed */
    public void dealWindowClosing(){
        // Sends a release with SOURCE_MOUSE, which also stops the repeat timer, for each listed
        // key whose highlight is visible, then hides that highlight. Entries are not removed from
        // DownKeys.
        KeyDef curKey;

        for (int i=0;i<this.DownKeys.size();i++){
            curKey=(KeyDef) this.DownKeys.get(i);
            if(curKey.getKeyBgLbl().isVisible()){
                this.FireKey(this.SOURCE_MOUSE,curKey.KeyCode,curKey.keyChar,curKey.keyGroup,false);
                curKey.getKeyBgLbl().setVisible(false);
            }

        }
    }

    /**
     * Returns -1 when nothing is selected.
     */
    public int getCurrentKeyboardIndex(){
        return this.Langlist.getSelectedIndex();
    }
    /**
     * Indices at or past the end of langCodes are logged and replaced by 0, so 14 yields "zh".
     */
    public String getKeyboardName(int index){
        if(index>=langCodes.length) {
            System.out.println("Lang index overflow: " + index);
            index=0;
        }
        return langCodes[index];
    }

    /**
     * Changing the selection fires the Langlist action listener, which rebuilds keys for that
     * layout. An index outside the list makes JComboBox throw IllegalArgumentException.
     */
    public void LoadKB(int index){
        this.Langlist.setSelectedIndex(index);
        this.Langlist.setFocusable(false);
    }

    /**
     * Requires an exact match. A name not in langCodes, such as "en", leaves ind at 0 and loads
     * the first layout.
     */
    public void LoadKB(String name){
        int ind = 0;
        for( int i=0; i<langCodes.length; i++ ) {
            if( name.equals(langCodes[i]) ) {
                ind = i;
                break;
            }
        }
        this.LoadKB(ind);
    }

    final void toggleFlag() {
        if (toggled) {
            toggled = false;
        } else {
            toggled = true;
        }
    }
    /**
     * Positions the LEDs, fills baseKeys and adds every label in Z-order. It then attaches the
     * mouse, motion and combo listeners that drive the whole panel.
     */
    public void drawKB(){
        /** Each button has an image associated with it. */

        this.setFocusable(true);
        // With no layout manager, every child is placed by setBounds, and all numbers below are
        // pixel positions in panel space.
        this.setLayout(null);

        HoverBg.setIcon(Hover);
        HoverBg2.setIcon(Hover);
        ClickedShiftBg2.setIcon(ClickedShift);
        ClickedShiftBg.setIcon(ClickedShift);
        ClickedAltGrBg.setIcon(ClickedAltGr);
        ClickedAltBg.setIcon(ClickedAlt);
        ClickedAltBg2.setIcon(ClickedAlt);
        ClickedShiftBg.setVisible(false);
        ClickedShiftBg2.setVisible(false);
        ClickedCtrlBg.setIcon(Clicked);
        ClickedCtrlBg2.setIcon(Clicked);
        ClickedWndBg.setIcon(Clicked);
        ClickedWndBg2.setIcon(Clicked);
        ClickedBg.setIcon(Clicked);
        EnterBg.setIcon(Clicked);
        ClickedSclBg.setIcon(Clicked);
        ClickedNlkBg.setIcon(Clicked);
        ClickedCapBg.setIcon(ClickedCap);
        KeyPadBg.setIcon(KeyPadPic);


        SeeKeypad.setMargin(new Insets(0, 0, 0, 0));
        SeeKeypad.setText(">");


        // Components added earlier sit higher in the Z-order, so LEDs and lock highlights paint
        // over the keyboard picture added at the end.
        this.add(CapLed);
        this.add(SclLed);
        this.add(NumLed);
        this.add(ClickedSclBg);
        this.add(ClickedNlkBg);

        CapLed.setIcon(CapLed1);
        SclLed.setIcon(SclLed1);
        NumLed.setIcon(NumLed1);
        NumLed.setBounds(519, 27, 27, 27);
        CapLed.setBounds(546, 27, 27, 27);
        SclLed.setBounds(573, 27, 27, 27);

        German_Numpad_DelLbl.setVisible(true);
        German_Numpad_DelLbl.setBounds(575, 169, 19, 19);
        // keys only receives baseKeys' values when the Langlist listener runs copyValues, for
        // example through LoadKB.
        for (int i=0;i<this.baseKeys.length;i++){
            this.baseKeys[i]=new KeyDef();
            this.keys[i]=new KeyDef();
        }
        // x, y, width, height, key code, key char, key location, key type, pressed background
        baseKeys[0].SetRect(0,54,27,27,0xc0,'`',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[1].SetRect(27,54, 27,27,0x31,'1',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[2].SetRect(54,54,27,27,0x32,'2',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[3].SetRect(81,54,27,27,0x33,'3',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[4].SetRect(108,54,27,27,0x34,'4',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[5].SetRect(135,54,27,27,0x35,'5',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[6].SetRect(162,54,27,27,0x36,'6',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[7].SetRect(189,54,27,27,0x37,'7',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[8].SetRect(216,54,27,27,0x38,'8',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[9].SetRect(243,54,27,27,0x39,'9',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[10].SetRect(270,54,27,27,0x30,'0',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);	//0-9
        baseKeys[11].SetRect(297,54,27,27,0x2d,'-',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[12].SetRect(324,54,27,27,0x3d,'=',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        // A zero-width rectangle contains no point, so this slot cannot be clicked or hovered
        // until a layout gives it real bounds.
        baseKeys[13].SetRect(0,0,0,0,0x00,'?',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[14].SetRect(351,54,60,27,0x08,'\b',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);                            //english:Backspace
        baseKeys[15].SetRect(41,81,27,27,0x51,'q',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[16].SetRect(68,81,27,27,0x57,'w',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[17].SetRect(95,81,27,27,0x45,'e',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[18].SetRect(122,81,27,27,0x52,'r',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[19].SetRect(149,81,27,27,0x54,'t',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[20].SetRect(176,81,27,27,0x59,'y',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[21].SetRect(203,81,27,27,0x55,'u',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[22].SetRect(230,81,27,27,0x49,'i',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[23].SetRect(257,81,27,27,0x4f,'o',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[24].SetRect(284,81,27,27,0x50,'p',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[25].SetRect(311,81,27,27,0x5b,'[',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[26].SetRect(338,81,27,27,0x5d,']',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        // Enter is split into two rectangles, 27 and 40, with the same code. Pressing or hovering
        // either one also lights the other.
        baseKeys[27].SetRect(365,81,46,27,0x0a,'\n',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);                            //main keypad Enter
        baseKeys[28].SetRect(48,108,27,27,0x41,'a',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[29].SetRect(75,108,27,27,0x53,'s',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[30].SetRect(102,108,27,27,0x44,'d',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[31].SetRect(129,108,27,27,0x46,'f',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[32].SetRect(156,108,27,27,0x47,'g',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[33].SetRect(183,108,27,27,0x48,'h',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[34].SetRect(210,108,27,27,0x4a,'j',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[35].SetRect(237,108,27,27,0x4b,'k',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[36].SetRect(264,108,27,27,0x4c,'l',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[37].SetRect(291,108,27,27,0x3b,';',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[38].SetRect(318,108,27,27,0xde,'\'',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[39].SetRect(345,108,27,27,0x5c,'\\',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[40].SetRect(372,108,39,27,0x0a,'\n',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);                            //main keypad Enter, lower part
        // Left Shift is 34 wide to leave x 34 for key 42. Layouts without that key widen Shift to
        // 62 and zero key 42.
        baseKeys[41].SetRect(0,135,34,27,0x10,'?',KeyEvent.KEY_LOCATION_LEFT,1,this.ClickedShiftBg); //left Shift
        baseKeys[42].SetRect(34,135,27,27,EUROP0_KEYCODE,'<',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[43].SetRect(62,135,27,27,0x5a,'z',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[44].SetRect(89,135,27,27,0x58,'x',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[45].SetRect(116,135,27,27,0x43,'c',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[46].SetRect(143,135,27,27,0x56,'v',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[47].SetRect(170,135,27,27,0x42,'b',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[48].SetRect(197,135,27,27,0x4e,'n',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[49].SetRect(224,135,27,27,0x4d,'m',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[50].SetRect(251,135,27,27,0x2c,',',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[51].SetRect(278,135,27,27,0x2e,'.',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[52].SetRect(305,135,27,27,0x2f,'/',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[53].SetRect(0,0,0,0,0x00,'?',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[54].SetRect(332,135,79,27,0x10,(char)255,KeyEvent.KEY_LOCATION_RIGHT,1,this.ClickedShiftBg2);                         //right Shift
        baseKeys[55].SetRect(109,162,165,27,0x20,' ',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);											//space
        baseKeys[56].SetRect(0,0,0,0,0x00,'?',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[57].SetRect(0,0,0,0,0x00,'?',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[58].SetRect(0,0,0,0,0x00,'?',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[59].SetRect(274,162,41,27,0x12,(char)255,KeyEvent.KEY_LOCATION_RIGHT,1,this.ClickedAltBg2);                         //right Alt
        baseKeys[60].SetRect(315,162,27,27,RWINDOWS_KEYCODE,'?',KeyEvent.KEY_LOCATION_RIGHT,1,this.ClickedWndBg2);    //right Windows
        baseKeys[61].SetRect(342,162,27,27,MENU_KEYCODE,'?',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);         //MENU - Right SHortcut
        baseKeys[62].SetRect(369,162,42,27,0x11,(char)255,KeyEvent.KEY_LOCATION_RIGHT,1,this.ClickedCtrlBg2);                        //right Ctrl
        baseKeys[63].SetRect(0,27,27,27,0x1b,'?',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);       //esc
        baseKeys[64].SetRect(41,27,27,27,0x70,'?',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[65].SetRect(68,27,27,27,0x71,'?',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[66].SetRect(95,27,27,27,0x72,'?',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[67].SetRect(122,27,27,27,0x73,'?',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[68].SetRect(164,27,27,27,0x74,'?',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[69].SetRect(191,27,27,27,0x75,'?',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[70].SetRect(218,27,27,27,0x76,'?',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[71].SetRect(246,27,27,27,0x77,'?',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[72].SetRect(287,27,27,27,0x78,'?',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[73].SetRect(314,27,27,27,0x79,'?',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[74].SetRect(341,27,27,27,0x7a,'?',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[75].SetRect(368,27,27,27,0x7b,'?',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);

        // The navigation block starts at x 425, right of the main block, which ends at x 411.
        baseKeys[76].SetRect(425,27,27,27,0x9a,'?',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[77].SetRect(452,27,27,27,0x91,'?',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[78].SetRect(479,27,27,27,0x13,'?',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[79].SetRect(425,54,27,27,0x9b,'?',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[80].SetRect(452,54,27,27,0x24,'?',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[81].SetRect(479,54,27,27,0x21,'?',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[82].SetRect(0,81,41,27,0x09,'\t',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);   //TAB

        baseKeys[83].SetRect(425,81,27,27,0x7f,(char)127,KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[84].SetRect(452,81,27,27,0x23,'?',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[85].SetRect(479,81,27,27,0x22,'?',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[86].SetRect(0,108,48,27,0x14,'?',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedCapBg);            //CAPS
        baseKeys[87].SetRect(452,135,27,27,0x26,'?',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);
        baseKeys[88].SetRect(0,162,41,27,0x11,'?',KeyEvent.KEY_LOCATION_LEFT,1,this.ClickedCtrlBg);           //Left Control
        baseKeys[89].SetRect(41,162,27,27,LWINDOWS_KEYCODE,'?',KeyEvent.KEY_LOCATION_LEFT,1,this.ClickedWndBg);           //LEFT Windows
        baseKeys[90].SetRect(68,162,41,27,0x12,'?',KeyEvent.KEY_LOCATION_LEFT,1,this.ClickedAltBg);        //Left Alt
        baseKeys[91].SetRect(425,162,27,27,0x25,'?',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);      //<-
        baseKeys[92].SetRect(452,162,27,27,0x28,'?',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);      //v
        baseKeys[93].SetRect(479,162,27,27,0x27,'?',KeyEvent.KEY_LOCATION_STANDARD,0,this.ClickedBg);      //->

        // The keypad occupies x 519 to 627, which the mouse handlers' pos.x > 519 test relies on.
        // A click exactly at x 519 on keypad 0 is therefore reported as STANDARD.
        baseKeys[94].SetRect(519,162,54,27,0x60,'?',KeyEvent.KEY_LOCATION_NUMPAD,0,this.ClickedBg);      //keypad 0
        baseKeys[95].SetRect(573,162,27,27,0x6e,(char)127,KeyEvent.KEY_LOCATION_NUMPAD,0,this.ClickedBg);    //keypad del
        baseKeys[96].SetRect(519,135,27,27,0x61,'?',KeyEvent.KEY_LOCATION_NUMPAD,0,this.ClickedBg);      //keypad 1
        baseKeys[97].SetRect(546,135,27,27,0x62,'?',KeyEvent.KEY_LOCATION_NUMPAD,0,this.ClickedBg);      //keypad 2
        baseKeys[98].SetRect(573,135,27,27,0x63,'?',KeyEvent.KEY_LOCATION_NUMPAD,0,this.ClickedBg);      //keypad 3
        baseKeys[99].SetRect(519,108,27,27,0x64,'?',KeyEvent.KEY_LOCATION_NUMPAD,0,this.ClickedBg);      //keypad 4
        baseKeys[100].SetRect(546,108,27,27,0x65,'?',KeyEvent.KEY_LOCATION_NUMPAD,0,this.ClickedBg);     //keypad 5
        baseKeys[101].SetRect(573,108,27,27,0x66,'?',KeyEvent.KEY_LOCATION_NUMPAD,0,this.ClickedBg);    //keypad 6
        baseKeys[102].SetRect(519,81,27,27,0x67,'?',KeyEvent.KEY_LOCATION_NUMPAD,0,this.ClickedBg);     //keypad 7
        baseKeys[103].SetRect(546,81,27,27,0x68,'?',KeyEvent.KEY_LOCATION_NUMPAD,0,this.ClickedBg);    //keypad 8
        baseKeys[104].SetRect(573,81,27,27,0x69,'?',KeyEvent.KEY_LOCATION_NUMPAD,0,this.ClickedBg);    //keypad 9
        baseKeys[105].SetRect(519,54,27,27,0x0090,'?',KeyEvent.KEY_LOCATION_NUMPAD,0,this.ClickedBg);  //Num Lock
        baseKeys[106].SetRect(546,54,27,27,0x6f,'/',KeyEvent.KEY_LOCATION_NUMPAD,0,this.ClickedBg);  //keypad /
        baseKeys[107].SetRect(573,54,27,27,0x6a,'*',KeyEvent.KEY_LOCATION_NUMPAD,0,this.ClickedBg);  //keypad *
        baseKeys[108].SetRect(600,54,27,27,0x6d,'-',KeyEvent.KEY_LOCATION_NUMPAD,0,this.ClickedBg);  //keypad -
        baseKeys[109].SetRect(600,81,27,54,0x6b,'+',KeyEvent.KEY_LOCATION_NUMPAD,0,this.ClickedBg);  //keypad +
        baseKeys[110].SetRect(600,135,27,54,0x0a,'\n',KeyEvent.KEY_LOCATION_NUMPAD,0,this.ClickedBg);  //keypad Enter


        // The Integer.MIN_VALUE keyType routes these keys to keyTyped instead of FireKey.
        baseKeys[111].SetRect(0,0,48,27,MACRO_RESET,'?',KeyEvent.KEY_LOCATION_STANDARD,Integer.MIN_VALUE,this.ClickedBg);   //RESET
        baseKeys[112].SetRect(62,0,48,27,MACRO_CTRL_ESC,'?',KeyEvent.KEY_LOCATION_STANDARD,Integer.MIN_VALUE,this.ClickedBg);   //Ctrl+ESC
        baseKeys[113].SetRect(124,0,48,27,MACRO_ALT_TAB,'?',KeyEvent.KEY_LOCATION_STANDARD,Integer.MIN_VALUE,this.ClickedBg);   //ALT+TAB


        // The combo listener is registered further down, so setting the model here does not
        // rebuild keys.
        this.Langlist.setModel(new DefaultComboBoxModel<String>(langNames));

        add(ClickedAltBg);
        add(ClickedAltBg2);
        add(ClickedAltGrBg);
        add(ClickedShiftBg);
        add(ClickedShiftBg2);
        add(ClickedCtrlBg);
        add(ClickedCtrlBg2);
        add(ClickedWndBg);
        add(ClickedWndBg2);
        add(ClickedCapBg);
        // The modifier highlights start at base positions. Only the Japanese layout moves the
        // right-hand ones again.
        this.ClickedCtrlBg.setBounds(this.baseKeys[88].bounds);
        this.ClickedCapBg.setBounds(this.baseKeys[86].bounds);
        this.ClickedShiftBg.setBounds(this.baseKeys[41].bounds);
        this.ClickedWndBg.setBounds(this.baseKeys[89].bounds);
        this.ClickedAltBg.setBounds(this.baseKeys[90].bounds);
        this.ClickedCtrlBg2.setBounds(this.baseKeys[62].bounds);
        this.ClickedAltBg2.setBounds(this.baseKeys[59].bounds);
        this.ClickedShiftBg2.setBounds(this.baseKeys[54].bounds);
        this.ClickedWndBg2.setBounds(this.baseKeys[60].bounds);
        this.ClickedCtrlBg.setVisible(false);
        this.ClickedShiftBg.setVisible(false);
        this.ClickedAltBg.setVisible(false);
        this.ClickedWndBg.setVisible(false);
        this.ClickedCtrlBg2.setVisible(false);
        this.ClickedShiftBg2.setVisible(false);
        this.ClickedAltBg2.setVisible(false);
        this.ClickedWndBg2.setVisible(false);
        this.ClickedSclBg.setBounds(this.baseKeys[77].bounds);
        this.ClickedNlkBg.setBounds(this.baseKeys[105].bounds);
        this.ClickedCapBg.setBounds(this.baseKeys[86].bounds);
        // Added after the modifier labels, so those labels paint above ClickedBg and EnterBg.
        add(ClickedBg);
        add(EnterBg);
        ClickedBg.setVisible(false);
        EnterBg.setVisible(false);
        add(HoverBg);
        add(HoverBg2);
        KeyPadBg.setIcon(KeyPadPic);
        add(German_Numpad_DelLbl);
        add(KeyPadBg);
        // The keypad picture spans x 412 to 628, beside BgImage, which spans x 0 to 420.
        KeyPadBg.setBounds(412, 0, 216, 190);
        SeeKeypad.setText(">");
        add(SeeKeypad);
        SeeKeypad.setBounds(400,0,14,27);
        Langlist.setBounds(190,0,210,18);
        add(Langlist);
        add(BgImage);
        BgImage.setBounds(0,0,420,190);
        this.HoverBg.setVisible(false);
        this.HoverBg2.setVisible(false);


        // Overrides the earlier setFocusable(true). Focus is handed back to the client frame after
        // every click.
        this.setFocusable(false);

        // Final alias so the anonymous listeners can reach the panel's fields.
        final ImgScrKBPanel panel = this;



        this.addMouseListener(new MouseAdapter() {
            // Gives input focus back to the client frame as soon as the pointer enters, so typing
            // keeps going there.
            public void mouseEntered(MouseEvent e){
                e.consume();
                ClientFrame.getInstance().requestInputFocus();
            }

            /**
             * Invoked when a mouse button has been pressed on a component.
             */
            public void mousePressed(MouseEvent e) {
                // First check for led keys
                boolean flag = true;
                // flag means pressed. The same body appears in mouseReleased with flag false, and
                // a second click on a latched modifier flips it to false here.
                int KeyCode=0;
                char CurKeyChar=' ';
                int keyType = 0, loc = KeyEvent.KEY_LOCATION_UNKNOWN;
                Point pos=e.getPoint();
                // Saved before any early return, so the release handler targets the same LED or
                // key even if the pointer moved.
                panel.pressedPos=pos;
                // LED areas are tested before the key table. Caps Lock uses baseKeys[86]'s code,
                // and Num Lock also lights ClickedBg on key 105.
                if (CapLedRect.contains(pos))
                {
                    flag = true;
                    panel.FireKey(panel.SOURCE_MOUSE,panel.baseKeys[86].KeyCode, '?',KeyEvent.KEY_LOCATION_STANDARD,flag);
                    ClientFrame.getInstance().requestInputFocus();
                    return;
                } else if (SclLedRect.contains(pos))
                {
                    flag = true;
                    panel.FireKey(panel.SOURCE_MOUSE,0x0091, '?',KeyEvent.KEY_LOCATION_STANDARD,flag);
                    ClientFrame.getInstance().requestInputFocus();
                    return;
                }else if (NumLedRect.contains(pos))
                {
                    flag = true;
                    panel.FireKey(panel.SOURCE_MOUSE,0x0090,'?',KeyEvent.KEY_LOCATION_NUMPAD,flag);
                    panel.ClickedBg.setBounds(panel.baseKeys[105].bounds);
                    panel.ClickedBg.setVisible(flag);
                    ClientFrame.getInstance().requestInputFocus();
                    return;
                }
                /** Find which key is pressed */
                for (int i=0;i<panel.keys.length;i++){
                    if(panel.keys[i].bounds.contains(pos)){
                        if(flag){
                            panel.pressedIndex=i;
                        }else{
                            if(i!=panel.pressedIndex)
                                i=panel.pressedIndex;
                        }
                        KeyCode=panel.keys[i].KeyCode;
                        CurKeyChar=panel.keys[i].keyChar;
                        keyType=panel.keys[i].keyType;

                        /** The Enter key has two parts; show the other one too */
                        if (i==27){
                            panel.EnterBg.setBounds(panel.keys[40].bounds);
                            panel.EnterBg.setVisible(flag);
                        }else if (i==40){
                            panel.EnterBg.setBounds(panel.keys[27].bounds);
                            panel.EnterBg.setVisible(flag);
                        }
                        // ClickedBg moves even for modifiers, whose own label is handled further
                        // down.
                        panel.ClickedBg.setBounds(panel.keys[i].bounds);
                        panel.ClickedBg.setVisible(flag);
                        /** Find out which group this key belongs to */
                        if ((pos.x)>519){
                            loc = KeyEvent.KEY_LOCATION_NUMPAD;
                        }else if ((panel.keys[88].bounds.contains(pos))||(panel.keys[90].bounds.contains(pos))||(panel.keys[41].bounds.contains(pos)))
                        {
                            loc = KeyEvent.KEY_LOCATION_LEFT;
                        }else if((panel.keys[54].bounds.contains(pos))||(panel.keys[59].bounds.contains(pos))||(panel.keys[62].bounds.contains(pos)))
                        {
                            loc = KeyEvent.KEY_LOCATION_RIGHT;
                        }else
                            loc = KeyEvent.KEY_LOCATION_STANDARD;

                        if (keyType==1){
                            if (!flag){
                                ClientFrame.getInstance().requestInputFocus();
                                return;
                            }
                            // A modifier already lit is being clicked a second time: flag turns
                            // false, so the label hides and a release is sent below. The key is
                            // then added to DownKeys again by the next check.
                            if(panel.keys[i].getKeyBgLbl().isVisible()){
                                flag=false;
                                panel.DownKeys.remove(panel.keys[i]);
                            }
                            panel.keys[i].getKeyBgLbl().setVisible(flag);
                            if (!panel.DownKeys.contains(panel.keys[i]))
                                panel.DownKeys.add(panel.keys[i]);
                        }
                        break;
                    }


                }
                if (keyType == Integer.MIN_VALUE)
                {
                    // Macro keys are sent once, on release.
                    if (!flag) {
                        if (panel.listener != null)
                        {
                            // Built with id 0 and no modifiers, and delivered directly, bypassing
                            // FireKey, so lastEvent and the repeat timer are untouched.
                            KeyEvent x = new KeyEvent(panel, 0, 0, 0, KeyCode, '?', KeyEvent.KEY_LOCATION_UNKNOWN);
                            panel.listener.keyTyped(x);
                        }
                    }
                    ClientFrame.getInstance().requestInputFocus();
                    return;
                }
                // If no key was hit, KeyCode 0, a space and KEY_LOCATION_UNKNOWN are still sent,
                // and that press starts the repeat timer too.
                panel.FireKey(panel.SOURCE_MOUSE, KeyCode, CurKeyChar, loc, flag);
                ClientFrame.getInstance().requestInputFocus();
            }

            /**
             * Invoked when a mouse button has been released on a component.
             */
            public void mouseReleased(MouseEvent e) {
                // First check for led keys
                boolean flag = false;
                int KeyCode=0;
                char CurKeyChar=' ';
                int keyType = 0, loc = KeyEvent.KEY_LOCATION_UNKNOWN;
                // The press point, not the release point, so a key dragged off is still released.
                Point pos=panel.pressedPos;
                // Sends the LED's release, matching the press sent by mousePressed for the same
                // saved point.
                if (CapLedRect.contains(pos))
                {
                    flag = false;
                    panel.FireKey(panel.SOURCE_MOUSE,panel.baseKeys[86].KeyCode, '?',KeyEvent.KEY_LOCATION_STANDARD,flag);
                    ClientFrame.getInstance().requestInputFocus();
                    return;
                }else if (SclLedRect.contains(pos))
                {
                    flag = false;
                    panel.FireKey(panel.SOURCE_MOUSE, 0x0091, '?',KeyEvent.KEY_LOCATION_STANDARD,flag);
                    ClientFrame.getInstance().requestInputFocus();
                    return;
                }else if (NumLedRect.contains(pos))
                {
                    flag = false;
                    panel.FireKey(panel.SOURCE_MOUSE,0x0090,'?',KeyEvent.KEY_LOCATION_NUMPAD,flag);
                    panel.ClickedBg.setBounds(panel.baseKeys[105].bounds);
                    panel.ClickedBg.setVisible(flag);
                    ClientFrame.getInstance().requestInputFocus();
                    return;
                }
                /** Find which key is pressed */
                for (int i=0;i<panel.keys.length;i++){
                    if(panel.keys[i].bounds.contains(pos)){
                        if(flag){
                            panel.pressedIndex=i;
                        }else{
                            if(i!=panel.pressedIndex)
                                i=panel.pressedIndex;
                        }
                        KeyCode=panel.keys[i].KeyCode;
                        CurKeyChar=panel.keys[i].keyChar;
                        keyType=panel.keys[i].keyType;

                        /** The Enter key has two parts; hide the other one too */
                        if (i==27){
                            panel.EnterBg.setBounds(panel.keys[40].bounds);
                            panel.EnterBg.setVisible(flag);
                        }else if (i==40){
                            panel.EnterBg.setBounds(panel.keys[27].bounds);
                            panel.EnterBg.setVisible(flag);
                        }
                        // Hides the shared highlight that mousePressed showed on this key.
                        panel.ClickedBg.setBounds(panel.keys[i].bounds);
                        panel.ClickedBg.setVisible(flag);
                        /** Find out which group this key belongs to */
                        if ((pos.x)>519){
                            loc = KeyEvent.KEY_LOCATION_NUMPAD;
                        }else if ((panel.keys[88].bounds.contains(pos))||(panel.keys[90].bounds.contains(pos))||(panel.keys[41].bounds.contains(pos)))
                        {
                            loc = KeyEvent.KEY_LOCATION_LEFT;
                        }else if((panel.keys[54].bounds.contains(pos))||(panel.keys[59].bounds.contains(pos))||(panel.keys[62].bounds.contains(pos)))
                        {
                            loc = KeyEvent.KEY_LOCATION_RIGHT;
                        }else
                            loc = KeyEvent.KEY_LOCATION_STANDARD;

                        // Modifier keys return before FireKey on mouse release, so the latch holds
                        // until the next click on that key. The repeat their press started stops.
                        if (keyType==1){
                            if (!flag){
                                panel.repeatTimer.stop();
                                ClientFrame.getInstance().requestInputFocus();
                                return;
                            }
                            if(panel.keys[i].getKeyBgLbl().isVisible()){
                                flag=false;
                                panel.DownKeys.remove(panel.keys[i]);
                            }
                            panel.keys[i].getKeyBgLbl().setVisible(flag);
                            if (!panel.DownKeys.contains(panel.keys[i]))
                                panel.DownKeys.add(panel.keys[i]);
                        }
                        break;
                    }


                }
                // The press handler sent nothing for a macro. This release is where the single
                // keyTyped event goes out.
                if (keyType == Integer.MIN_VALUE)
                {
                    // Macro keys are sent once, on release.
                    if (!flag) {
                        if (panel.listener != null)
                        {
                            KeyEvent x = new KeyEvent(panel, 0, 0, 0, KeyCode, '?', KeyEvent.KEY_LOCATION_UNKNOWN);
                            panel.listener.keyTyped(x);
                        }
                    }
                    ClientFrame.getInstance().requestInputFocus();
                    return;
                }
                // Sent with SOURCE_MOUSE, so FireKey stops the repeat timer before notifying the
                // listener.
                panel.FireKey(panel.SOURCE_MOUSE, KeyCode, CurKeyChar, loc, flag);
                ClientFrame.getInstance().requestInputFocus();
            }

            /**
             * Invoked when the mouse exits a component.
             */
            public void mouseExited(MouseEvent e) {
                // Only hover labels are hidden. A key still held down is released by mouseReleased
                // through pressedPos.
                panel.HoverBg.setVisible(false);
                panel.HoverBg2.setVisible(false);
            }
        });

        /** Moves the hover highlight to the key under the mouse */
        this.addMouseMotionListener(
                new MouseMotionAdapter() {
                    // HoverBg2 is reset each move and shown only over an Enter half. HoverBg is
                    // not hidden when the pointer is over no key, so it stays on the last key
                    // until mouseExited.
                    public void mouseMoved(MouseEvent evt) {
                        Point pos=evt.getPoint();
                        panel.HoverBg2.setVisible(false);
                        if(panel.keys[27].bounds.contains(pos)){
                            panel.HoverBg2.setVisible(true);
                            panel.HoverBg2.setBounds(panel.keys[40].bounds);
                        }else if(panel.keys[40].bounds.contains(pos)){
                            panel.HoverBg2.setVisible(true);
                            panel.HoverBg2.setBounds(panel.keys[27].bounds);
                        }
                        for (int i=0;i<panel.keys.length;i++){
                            if(panel.keys[i].bounds.contains(pos)){
                                panel.HoverBg.setBounds(panel.keys[i].bounds);
                                panel.HoverBg.setVisible(true);
                                break;
                            }
                        }



                    }
                }
        );
        /** Listener for changing keyboard language */
        this.Langlist.addActionListener(new ActionListener() {
            // Order matters. dealWindowClosing must release latched modifiers while keys still
            // hold the old layout's codes, and only then does copyValues reset keys to baseKeys
            // before this layout's overrides apply.
            public void actionPerformed(ActionEvent e) {
                int index = panel.Langlist.getSelectedIndex();
                panel.German_Numpad_DelLbl.setVisible(false);
                panel.dealWindowClosing();
                for(int i=0;i<baseKeys.length;i++)
                    panel.keys[i].copyValues(baseKeys[i]);
                // A selection of -1 or any unknown index reaches default and gets the US
                // International layout.
                switch (index){
                    case CHINESE_C:
                        panel.BgImage.setIcon(CN_KB);
                        // Fills slot 13 beside a narrowed Backspace and drops key 39. It widens
                        // the lower Enter to 66 pixels (345 to 411), widens left Shift and removes
                        // key 42.
                        panel.keys[13].SetRect(351,54,27,27,0x5c,'?',KeyEvent.KEY_LOCATION_STANDARD,0,panel.ClickedBg);
                        panel.keys[14].SetRect(378,54,33,27,0x08,'?',KeyEvent.KEY_LOCATION_STANDARD,0,panel.ClickedBg);
                        panel.keys[39].UpdateRect(0,0,0,0);
                        panel.keys[40].SetRect(345,108,66,27,0x0a,'\n',KeyEvent.KEY_LOCATION_STANDARD,0,panel.ClickedBg);
                        panel.keys[41].UpdateRect(0,135,62,27);
                        panel.keys[42].UpdateRect(0,0,0,0);
                        break;
                    // Same as the base geometry except that left Shift absorbs key 42's space,
                    // leaving slot 13 zero-size.
                    case ENGLISH_US:
                        panel.BgImage.setIcon(US_KB);
                        panel.keys[41].UpdateRect(0,135,62,27);
                        panel.keys[42].UpdateRect(0,0,0,0);
                        break;
                    case ENGLISH_UK:
                        panel.BgImage.setIcon(UK_KB);
                        break;
                    case FRENCH:
                        panel.BgImage.setIcon(FR_KB);
                        break;
                    case GERMANY:
                        panel.German_Numpad_DelLbl.setVisible(true);
                        panel.BgImage.setIcon(GE_KB);
                        break;
                    case HUNGARY:
                        panel.German_Numpad_DelLbl.setVisible(true);
                        panel.BgImage.setIcon(HU_KB);
                        break;
                    case ITALIAN:
                        panel.BgImage.setIcon(IT_KB);
                        break;
                    case JAPANESE:
                        panel.BgImage.setIcon(JP_KB);
                        // Fills slots 13, 53 and 56-58, narrows Backspace, right Shift and the
                        // space bar, and shifts the right-hand modifiers left to make room.
                        panel.keys[13].SetRect(351,54,27,27,JAPANESE_KEYCODE,'?',KeyEvent.KEY_LOCATION_STANDARD,0,panel.ClickedBg);
                        panel.keys[27].UpdateRect(365,81,46,27);
                        panel.keys[39].SetRect(345,108,27,27,0x5c,'?',KeyEvent.KEY_LOCATION_STANDARD,0,panel.ClickedBg);
                        panel.keys[40].UpdateRect(372,108,39,27);
                        panel.keys[41].UpdateRect(0,135,62,27);
                        panel.keys[14].UpdateRect(378,54,33,27);
                        panel.keys[25].SetRect(311,81,27,27,0x200,'?',KeyEvent.KEY_LOCATION_STANDARD,0,panel.ClickedBg);
                        panel.keys[26].SetRect(338,81,27,27,0x5d,'?',KeyEvent.KEY_LOCATION_STANDARD,0,panel.ClickedBg);
                        panel.keys[53].SetRect(331,135,27,27,JAPANESE_VK_BACK_SLASH,'?',KeyEvent.KEY_LOCATION_STANDARD,0,panel.ClickedBg);
                        panel.keys[54].UpdateRect(358,135,52,27);
                        panel.keys[55].UpdateRect(135,162,94,27);
                        panel.keys[56].SetRect(109,162,27,27,0x1d,'?',KeyEvent.KEY_LOCATION_LEFT,0,panel.ClickedBg);
                        panel.keys[57].SetRect(229,162,27,27,0x1c,'?',KeyEvent.KEY_LOCATION_RIGHT,0,panel.ClickedBg);
                        panel.keys[58].SetRect(256,162,27,27,241,'?',KeyEvent.KEY_LOCATION_RIGHT,0,panel.ClickedBg);
                        panel.keys[59].SetRect(284,162,27,27,0x12,(char)255,KeyEvent.KEY_LOCATION_RIGHT,1,panel.ClickedAltBg2);                         //right Alt
                        panel.keys[60].SetRect(310,162,27,27,RWINDOWS_KEYCODE,'?',KeyEvent.KEY_LOCATION_RIGHT,1,panel.ClickedWndBg2);    //right Windows
                        panel.keys[61].SetRect(337,162,27,27,MENU_KEYCODE,'?',KeyEvent.KEY_LOCATION_RIGHT,0,panel.ClickedBg);         //MENU - Right SHortcut
                        panel.keys[62].SetRect(362,162,48,27,0x11,(char)255,KeyEvent.KEY_LOCATION_RIGHT,1,panel.ClickedCtrlBg2);                        //right Ctrl
                        // Modifier highlights are positioned only in drawKB and here. The moved
                        // right-hand modifiers need their labels moved too, or a latched key would
                        // light at its base position.
                        panel.ClickedShiftBg2.setBounds(panel.keys[54].bounds);
                        panel.ClickedAltBg2.setBounds(panel.keys[59].bounds);
                        panel.ClickedWndBg2.setBounds(panel.keys[60].bounds);
                        panel.ClickedCtrlBg2.setBounds(panel.keys[62].bounds);
                        break;
                    case KOREAN:
                        panel.BgImage.setIcon(KO_KB);
                        // Like Chinese, this drops key 39 and stretches lower Enter to 66 pixels.
                        // It also puts keys 56 and 57 on either side of a narrower space bar.
                        panel.keys[27].SetRect(365,81,46,27,0x0a,'\n',KeyEvent.KEY_LOCATION_STANDARD,0,panel.ClickedBg);
                        panel.keys[39].UpdateRect(0,0,0,0);
                        panel.keys[40].SetRect(345,108,66,27,10,'\n',KeyEvent.KEY_LOCATION_STANDARD,0,panel.ClickedBg);                            //main keypad Enter, lower part
                        panel.keys[41].SetRect(0,135,62,27,0x10,'?',KeyEvent.KEY_LOCATION_LEFT,1,panel.ClickedShiftBg); //left Shift
                        panel.keys[42].SetRect(0,0,0,0,0x00,'?',KeyEvent.KEY_LOCATION_STANDARD,0,panel.ClickedBg);
                        panel.keys[13].SetRect(351,54,27,27,0x5c,'\\',KeyEvent.KEY_LOCATION_RIGHT,0,panel.ClickedBg);
                        panel.keys[14].SetRect(378,54,33,27,0x08,'?',KeyEvent.KEY_LOCATION_RIGHT,0,panel.ClickedBg);
                        panel.keys[52].SetRect(305,135,27,27,0x2f,'/',KeyEvent.KEY_LOCATION_RIGHT,0,panel.ClickedBg);
                        panel.keys[55].SetRect(136,162,111,27,0x20,' ',KeyEvent.KEY_LOCATION_RIGHT,0,panel.ClickedBg);
                        panel.keys[56].SetRect(109,162,27,27,0x107,(char)255,KeyEvent.KEY_LOCATION_RIGHT,0,panel.ClickedBg);
                        panel.keys[57].SetRect(247,162,27,27,KOREAN_VK_KANA,(char)255,KeyEvent.KEY_LOCATION_STANDARD,0,panel.ClickedBg);
                        panel.keys[59].SetRect(274,162,41,27,0x12,(char)255,KeyEvent.KEY_LOCATION_STANDARD,1,panel.ClickedAltBg2);                         //right Alt
                        break;
                    case RUSSIAN:
                        panel.German_Numpad_DelLbl.setVisible(true);
                        panel.BgImage.setIcon(RU_KB);
                        panel.keys[39].SetRect(345,108,27,27,0x5c,'*',KeyEvent.KEY_LOCATION_STANDARD,0,panel.ClickedBg);
                        break;
                    case SPANISH:
                        panel.BgImage.setIcon(SP_KB);
                        panel.keys[0].SetRect(0,54,27,27,0xc0,'`',KeyEvent.KEY_LOCATION_STANDARD,0,panel.ClickedBg);
                        break;
                    case PORTUGUESE:
                        panel.BgImage.setIcon(PT_KB);
                        panel.keys[39].SetRect(345,108,27,27,0x5c,'*',KeyEvent.KEY_LOCATION_STANDARD,0,panel.ClickedBg);
                        break;
                    case SWEDISH:
                        panel.German_Numpad_DelLbl.setVisible(true);
                        panel.BgImage.setIcon(SW_KB);
                        panel.keys[39].SetRect(345,108,27,27,0x5c,'}',KeyEvent.KEY_LOCATION_STANDARD,0,panel.ClickedBg);
                        break;
                    // Also the default branch, so US International is the fallback layout.
                    case US_International:
                    default:
                        panel.BgImage.setIcon(USInt_KB);
                        panel.keys[39].SetRect(345,108,27,27,0x5c,'}',KeyEvent.KEY_LOCATION_STANDARD,0,panel.ClickedBg);
                        panel.keys[41].UpdateRect(0,135,62,27);
                        panel.keys[42].UpdateRect(0,0,0,0);
                }
            }
        });
    }

    /**
     * -1 until the first key press. After that it holds the index of the last key pressed with the
     * mouse.
     */
    int pressedIndex=-1;
    /**
     * Where the mouse was last pressed; the release handler looks up this point.
     */
    Point pressedPos=new Point(-1,-1);
    /**
     * Picks the first keys entry whose code matches and whose keyGroup equals the event's
     * location, so physical right Ctrl (RIGHT) skips key 88 and lights key 62. If no entry matches
     * on both, nothing is highlighted.
     */
    public void highlightKey(KeyEvent event, boolean isPressed) {
        int kc = event.getKeyCode();
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].KeyCode == kc) {
                if (keys[i].keyGroup == event.getKeyLocation()) {
                    if (i == 27) {
                        EnterBg.setBounds(keys[40].bounds);
                        EnterBg.setVisible(isPressed);
                    } else if (i == 40) {
                        EnterBg.setBounds(keys[27].bounds);
                        EnterBg.setVisible(isPressed);
                    }
                    JLabel label = keys[i].getKeyBgLbl();
                    label.setBounds(keys[i].bounds);
                    // While the Caps LED is visible, the Caps Lock highlight stays shown even on
                    // release.
                    if(kc == KeyEvent.VK_CAPS_LOCK){
                        /** Caps Lock key keeps bg when it is on */
                        label.setVisible(isPressed);
                        if(CapLed.isVisible()){
                            label.setVisible(true);
                        }
                    }else{
                        label.setVisible(isPressed);
                    }
                    break;
                }
            }
        }
    }
    /**
     * Any event ID other than KEY_RELEASED, KEY_TYPED included, counts as a press. The key is
     * highlighted first, then forwarded through FireKey.
     */
    public void dealKeyEvent(KeyEvent event, int source) {
        boolean isPressed = true;
        if (event.getID() == KeyEvent.KEY_RELEASED)
            isPressed = false;

        highlightKey(event, isPressed);
        FireKey(source, event.getKeyCode(), event.getKeyChar(), event.getKeyLocation(), isPressed);
    }
    /**
     * Each flag sets both an LED and that lock key's pressed highlight. The argument order (caps,
     * scroll, num) differs from the call order.
     */
    public void setKB_LED_Status(boolean caps,boolean scrl,boolean numlk){
        this.setCntCap(caps);
        this.setCntNlk(numlk);
        this.setCntScl(scrl);
    }
}
