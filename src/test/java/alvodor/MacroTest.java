/*
 * Checks the device's macro list, recording, hotkeys, export/import and saving across exit, using
 * the macro manager opened from the frame's toolbar. Tests run in name order and build on each
 * other: b_ adds the macro that c_ and d_ use, e_ ends the session, and f_ reconnects and
 * restarts. Keys go through the frame's video-view listener and are checked as USB usages at the
 * device. Modal messages are answered from this thread while the action that raised them is posted
 * with invokeLater. Macro data is written under a temporary home directory, restored in teardown.
 */
package alvodor;

import static alvodor.TestUtil.*;
import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.*;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.*;
import javax.swing.*;
import org.junit.*;
import org.junit.runners.MethodSorters;

import stubs.DeviceStandIn;

/** Hotkeys and the macro manager, as the frame opens it, against the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MacroTest {
    static DeviceStandIn dev;
    static ClientFrame f;
    static MacroModFrame mm;
    static String home;
    /**
     * The manager's shared macro list, read again in f_ after the restart.
     */
    static Vector list = HotkeyManager.getInstance().getMacroDataList();

    @BeforeClass
    public static void up() throws Exception {
        // The real home is kept so teardown can restore it.
        home = System.getProperty("user.home"); // macro.dat goes to a scratch home
        System.setProperty("user.home", Files.createTempDirectory("mac").toString());
        dev = startDevice();
        reconnect(ClientFrame.m_rfb, dev);
        edt(() -> {
            f = ClientFrame.getInstance();
            f.initApplet();
            f.m_osdbar.dealButtonClicked(new ActionEvent(f, 0, "Macro"));
            mm = (MacroModFrame) ClientFrame.childWindow;
        });
    }

    @AfterClass
    public static void down() throws Exception {
        disconnectAndStop(ClientFrame.m_rfb, dev);
        list.clear();
        HotkeyManager.getInstance().convertHotkey2Ps2();
        System.setProperty("user.home", home);
    }

    static void later(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    static MacroData last() {
        return (MacroData) list.lastElement();
    }

    static void key(boolean down, int code, int location) throws Exception {
        videoKey(f, down, code, KeyEvent.CHAR_UNDEFINED, location);
    }

    static void stroke(int... codes) throws Exception {
        for (int c : codes) {
            key(true, c, 1);
            key(false, c, 1);
        }
    }

    static void expectKeys(Integer... words) throws Exception {
        // Up to 150 waits of 20 ms, about 3 s, then 100 ms more so extra words fail the
        // comparison.
        for (int i = 0; i < 150 && dev.keys.size() < words.length; i++)
            Thread.sleep(20);
        Thread.sleep(100);
        assertEquals(Arrays.asList(words), new ArrayList<>(dev.keys));
        dev.keys.clear();
    }

    /**
     * Depth-first by class, also matching the action command when cmd is given. Every child is
     * searched as a container.
     */
    static Component find(Container c, Class<?> k, String cmd) {
        for (Component x : c.getComponents()) {
            if (k.isInstance(x) && (cmd == null || cmd.equals(((AbstractButton) x).getActionCommand())))
                return x;
            Component y = find((Container) x, k, cmd);
            if (y != null)
                return y;
        }
        return null;
    }

    /** a shown window of class k, or a k in one */
    static Component await(Class<?> k) throws Exception {
        // Up to 200 tries at 25 ms, about 5 s. It returns the window itself if it is a k, or else
        // the first k inside it.
        for (int i = 0; i < 200; i++, Thread.sleep(25))
            for (Window w : Window.getWindows())
                if (w.isVisible() && (k.isInstance(w) || find(w, k, null) != null))
                    return k.isInstance(w) ? w : find(w, k, null);
        throw new AssertionError("no " + k.getSimpleName());
    }

    /** the message of the JOptionPane shown, answered with option i */
    static String answer(int i) throws Exception {
        JOptionPane p = (JOptionPane) await(JOptionPane.class);
        String msg = String.valueOf(p.getMessage());
        // A pane with no option list is answered with 0; otherwise option i is chosen.
        edt(() -> p.setValue(p.getOptions() == null ? 0 : p.getOptions()[i]));
        return msg;
    }

    static void click(Container c, String cmd) throws Exception {
        edt(() -> ((AbstractButton) find(c, AbstractButton.class, cmd)).doClick());
    }

    static void selectLast() throws Exception {
        int r = list.size() - 1;
        edt(() -> mm.m_table.setRowSelectionInterval(r, r));
    }

    /** the device list ("Greeting" types "hi") shows and plays; right-hand keys round-trip */
    @Test
    public void a_deviceMacros() throws Exception {
        assertEquals("Greeting", mm.m_devData.getValueAt(0, 2));
        dev.keys.clear();
        edt(() -> mm.m_devTable.setRowSelectionInterval(0, 0));
        click(mm, "DevicePlay");
        // "Greeting" types h and i, usages 11 and 12, each pressed and released.
        expectKeys(11, 11 | 0x8000, 12, 12 | 0x8000);
        int[] usb = {228, 229, 230, 231, 88, 227, 4, 0x8004};
        // Record layout: int 1, int 2, the two name bytes, then int 32, the byte count of the 8
        // usages (8*4). 4+4+2+4+32 = 46. The usages are the right-hand modifiers, keypad Enter,
        // left GUI, and A pressed then released.
        ByteBuffer b = ByteBuffer.allocate(46).putInt(1).putInt(2).put("rk".getBytes()).putInt(32);
        for (int u : usb)
            b.putInt(u);
        byte[] rec = b.array(), out = new byte[100];
        HotkeyManager hm = HotkeyManager.getInstance();
        hm.loadSystemMacro(rec, 0, rec.length);
        assertEquals(rec.length, hm.saveSystemMacro(out));
        assertArrayEquals(rec, Arrays.copyOf(out, rec.length));
        ClientFrame.m_rfb.saveSystemMacro(); // 0x47 back to the device
        for (int i = 0; i < 100 && !Arrays.equals(rec, dev.macroList()); i++)
            Thread.sleep(20);
        assertArrayEquals(rec, dev.macroList());
    }

    /** Add records the keys typed in the video view; Play sends them in order */
    @Test
    public void b_recordAndPlay() throws Exception {
        edt(() -> mm.dealCommand("Add"));
        assertTrue(mm.m_toolbar.isVisible());
        key(true, 16, KeyEvent.KEY_LOCATION_LEFT);
        stroke(72);
        key(false, 16, KeyEvent.KEY_LOCATION_LEFT);
        stroke(73);
        click(mm.m_toolbar, "Done");
        assertEquals(6, last().macroKey.size());
        Thread.sleep(200);
        dev.keys.clear();
        selectLast();
        click(mm, "Play");
        expectKeys(225, 11, 11 | 0x8000, 225 | 0x8000, 12, 12 | 0x8000);
    }

    /** F2 F3 clashes with Exit (F2 F3 F4) and is refused; F9 is taken and then plays the macro */
    @Test
    public void c_hotkey() throws Exception {
        MacroData md = last();
        selectLast();
        click(mm, "Hotkey");
        stroke(113, 114);
        // Posted because Done shows a message that blocks until answer() replies to it.
        later(() -> mm.dealCommand("Done"));
        assertTrue(answer(0).contains("conflicts"));
        // The refused hotkey leaves the macro with none.
        assertEquals("", md.getHotkeyString());
        selectLast();
        click(mm, "Hotkey");
        stroke(120);
        click(mm.m_toolbar, "Done");
        assertEquals("F9", md.getHotkeyString());
        Thread.sleep(300);
        dev.keys.clear();
        // F9 in the video view now plays the recorded macro.
        stroke(120);
        expectKeys(225, 11, 11 | 0x8000, 225 | 0x8000, 12, 12 | 0x8000);
    }

    /** an exported macro comes back by import; importing it again over itself asks first */
    @Test
    public void d_exportImport() throws Exception {
        File file = File.createTempFile("macros", ".dat");
        MacroData md = last();
        int n = list.size();
        selectLast();
        edt(() -> mm.exportMacros(file));
        click(mm, "Delete");
        assertEquals(n - 1, list.size());
        // Posted because the import dialog must stay open for the OK click that follows.
        later(() -> mm.importMacros(file));
        click((Container) await(MacroImportDialog.class), "OK");
        assertEquals(n, list.size());
        assertEquals(md.name, last().name);
        assertEquals(6, last().macroKey.size());
        later(() -> mm.importMacros(file));
        MacroImportDialog d = (MacroImportDialog) await(MacroImportDialog.class);
        // Posted because OK raises the replace question; option 1 declines it, so the list size is
        // unchanged.
        later(() -> ((AbstractButton) find(d, AbstractButton.class, "OK")).doClick()); // it asks
        assertTrue(answer(1).contains("already exists"));
        assertEquals(n, list.size());
    }

    /** the default Exit hotkey F2 F3 F4 in the video view ends the session */
    @Test
    public void e_exitHotkey() throws Exception {
        edt(() -> mm.dispose());
        // F2 F3 F4 ends the session. The device's user list empties and the main frame is cleared.
        stroke(113, 114, 115);
        for (int i = 0; i < 100 && !dev.sessionUsers().isEmpty(); i++)
            Thread.sleep(20);
        assertTrue(dev.sessionUsers().isEmpty());
        assertNull(ClientFrame.mainFrame);
    }

    /** a macro renamed in the manager's table is in macro.dat after exit, so the next start has it */
    @Test
    public void f_renameSurvivesExit() throws Exception {
        reconnect(ClientFrame.m_rfb, dev);
        edt(() -> {
            ClientFrame.getInstance().initApplet(); // reads macro.dat: nothing unsaved
            new MacroModFrame(ClientFrame.mainFrame).m_table.setValueAt("TyperX", 0, 1); // view column 1: Name
            // Exiting writes macro.dat, and the next initApplet reads it back.
            ClientFrame.mainFrame.exitApp();
            ClientFrame.getInstance().initApplet();
        });
        list = HotkeyManager.getInstance().getMacroDataList();
        assertEquals("TyperX", last().name);
    }
}
