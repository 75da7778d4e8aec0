/*
 * Checks the chat board between two logged-in sessions on one device: the frame's own client as
 * admin and a second connection as operator. The board is opened once from the toolbar in setup,
 * and every test then reads it through me.m_chat. Swing state is read on the event thread via
 * onEdt, and each remote effect is polled with waitFor because replies arrive asynchronously. The
 * tests share the session and the lock state, so the occupy test frees each lock again before it
 * ends.
 */
package alvodor;

import static alvodor.TestUtil.*;
import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.DeviceStandIn;

/**
 * Two clients on one stand-in: the program's own (frame, toolbar, CChatFrame) as admin, and a
 * second CRfbClient as operator.
 */
public class ChatTest {
    static DeviceStandIn dev;
    static ClientFrame f;
    /**
     * me is the frame's shared client; other is a separate connection made in setup.
     */
    static CRfbClient me = ClientFrame.m_rfb, other;
    static CChatFrame chat;

    @BeforeClass
    public static void up() throws Exception {
        dev = startDevice();
        reconnect(me, dev);
        other = new CRfbClient();
        assertTrue(other.connect("127.0.0.1", dev.mainPort));
        assertTrue(other.login("operator", "operator"));
        SwingUtilities.invokeAndWait(() -> {
            f = ClientFrame.getInstance();
            f.initApplet();
            // Chat is clicked twice on purpose, so the checks that follow see what a repeated
            // click leaves behind.
            f.m_osdbar.dealButtonClicked(new ActionEvent(f.m_osdbar, 0, "Chat"));
            f.m_osdbar.dealButtonClicked(new ActionEvent(f.m_osdbar, 0, "Chat"));
            chat = me.m_chat;
        });
    }

    @AfterClass
    public static void down() throws Exception {
        other.disconnect();
        disconnectAndStop(me, dev);
    }

    static void waitFor(String what, BooleanSupplier ok) throws Exception {
        // Polls for up to 3 s at 20 ms steps.
        TestUtil.waitFor(what, ok, 3000, 20);
    }

    static String text(javax.swing.text.Document d) {
        try {
            return d.getText(0, d.getLength());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * invokeAndWait runs the check on the event thread and blocks until it is done. The
     * one-element array carries the result out of the lambda.
     */
    static boolean onEdt(BooleanSupplier b) {
        boolean[] r = new boolean[1];
        try {
            SwingUtilities.invokeAndWait(() -> r[0] = b.getAsBoolean());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return r[0];
    }

    @Test
    public void boardOpensOnceWithTheUsers() throws Exception {
        assertNotNull(chat);
        // Three entries are the "All Users" entry, id 255 and listed first, plus the two sessions.
        waitFor("All Users and both sessions", () -> onEdt(() -> chat.userList.getModel().getSize() == 3
                && ((CUserInfo) chat.userList.getModel().getElementAt(0)).id == 255));
        assertTrue(onEdt(() -> chat.userList.getCellRenderer() instanceof CUserListRenderer
                && chat.userList.getSelectedIndex() == 0));
    }

    /**
     * Depth-first search for the first button labelled "Send". A match inside a nested container
     * is found once to test it and again to return it.
     */
    static javax.swing.JButton sendButton(java.awt.Container c) {
        for (java.awt.Component k : c.getComponents()) {
            if (k instanceof javax.swing.JButton && "Send".equals(((javax.swing.JButton) k).getText()))
                return (javax.swing.JButton) k;
            if (k instanceof java.awt.Container && sendButton((java.awt.Container) k) != null)
                return sendButton((java.awt.Container) k);
        }
        return null;
    }

    @Test
    public void messagesGoBothWays() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            chat.userList.setSelectedIndex(0);
            chat.inputArea.setText("hello from admin");
            sendButton(chat.getContentPane()).doClick();
        });
        // The receiving side shows a message as "name:" on one line and the text indented by two
        // spaces on the next.
        waitFor("admin's text at operator", () -> text(other.chatDoc).contains("admin:\n  hello from admin\n"));
        // Command 0 sends chat text. The target byte 0xFF is the same id 255 as the All Users
        // entry.
        other.sendChatCommand(0, new byte[] {(byte) 0xFF}, 1, "  hi from operator\r\n");
        waitFor("operator's text on the board", () -> onEdt(() -> text(me.chatDoc).contains("operator:\n  hi from operator\n")));
    }

    /** occupy by one side shows as taken on the other and its keys are dropped; release frees it */
    @Test
    public void occupyAndRelease() throws Exception {
        SwingUtilities.invokeAndWait(() -> chat.m_btnKVMLock.doClick());
        // isKVMOccupied reads 2 on the holder's side, 1 on the other side and 0 when free.
        waitFor("KVM mine", () -> me.isKVMOccupied() == 2 && other.isKVMOccupied() == 1);
        assertEquals("KVM admin", dev.occupied());
        waitFor("holder marked in the list", () -> onEdt(() -> {
            javax.swing.JList l = chat.userList;
            for (int i = 0; i < l.getModel().getSize(); i++)
                if (((javax.swing.JLabel) l.getCellRenderer().getListCellRendererComponent(l, l.getModel().getElementAt(i),
                        i, false, false)).getText().equals("admin (KVM)"))
                    return true;
            return false;
        }));
        // Snapshot of the device's drop counter, so the later checks count only the drops caused
        // here.
        int dropped = dev.droppedEvents;
        other.writeKeyEventNew(4, 0);
        other.writeKeyEventNew(4, 1);
        waitFor("operator's keys dropped", () -> dev.droppedEvents == dropped + 2);
        SwingUtilities.invokeAndWait(() -> chat.m_btnKVMLock.doClick());
        waitFor("KVM free", () -> me.isKVMOccupied() == 0 && other.isKVMOccupied() == 0);

        // Command 5 from the operator takes the KM lock; command 6 below releases it. While it is
        // held, both lock buttons on the admin board are disabled.
        other.sendChatCommand(5, new byte[] {(byte) 0xFF}, 1, "");
        waitFor("KM taken by operator", () -> onEdt(() -> me.isKVMOccupied() == 1 && !chat.m_btnKVMLock.isEnabled()
                && !chat.m_btnKMLock.isEnabled()));
        // Cleared so that the final check counts only the two keys sent after the release.
        dev.keys.clear();
        me.writeKeyEventNew(5, 0);
        me.writeKeyEventNew(5, 1);
        waitFor("admin's keys dropped", () -> dev.droppedEvents == dropped + 4);
        other.sendChatCommand(6, new byte[] {(byte) 0xFF}, 1, "");
        waitFor("free again", () -> onEdt(() -> me.isKVMOccupied() == 0 && chat.m_btnKVMLock.isEnabled()
                && chat.m_btnKMLock.isEnabled()));
        me.writeKeyEventNew(5, 0);
        me.writeKeyEventNew(5, 1);
        waitFor("admin's keys applied", () -> dev.keys.size() == 2);
    }
}
