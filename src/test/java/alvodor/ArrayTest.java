/*
 * Runs the frame's array mode end to end against the test device, checking both the device side
 * (array mode, scan state, current port) and the client side (panels, the bar, CRfbClient fields).
 * Setup starts the device, reconnects the shared ClientFrame.m_rfb and starts the frame on the
 * event thread; teardown disconnects and stops the device. A second test checks
 * CoolButtonMouseListener borders on a plain button.
 */
package alvodor;

import static alvodor.TestUtil.*;
import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.DeviceStandIn;

/** Panel array mode from the toolbar button, with the bar the frame shows, against the stand-in. */
public class ArrayTest {
    static DeviceStandIn dev;
    static ClientFrame f;
    /**
     * Read from ClientFrame.m_rfb when the class loads, so it is the same client the frame uses.
     */
    static CRfbClient rfb = ClientFrame.m_rfb;

    @BeforeClass
    public static void up() throws Exception {
        dev = startDevice();
        reconnect(rfb, dev);
        // Creating and starting the frame runs on the event thread, and invokeAndWait blocks until
        // it is done, so the tests begin with a running frame.
        SwingUtilities.invokeAndWait(() -> {
            f = ClientFrame.getInstance();
            f.setVisible(true);
            f.initApplet();
            f.startRfb();
        });
    }

    @AfterClass
    public static void down() throws Exception {
        disconnectAndStop(rfb, dev);
    }

    static void waitFor(String what, BooleanSupplier ok, long ms) throws Exception {
        // Polls every 50 ms until ok holds or ms runs out.
        TestUtil.waitFor(what, ok, ms, 50);
    }

    /** the bottom-right pixel of panel (s,p) has this colour of the stand-in's screen of that port */
    static boolean panelShows(int s, int p, int want) {
        BufferedImage img = ((CPanelDef) rfb.m_panels.get(rfb.getPanelIndex(s, p))).image;
        // Samples the pixel 3 in from the bottom-right corner and masks off alpha so only RGB is
        // compared; corner reads the same pixel of the device's screen n.
        return (img.getRGB(img.getWidth() - 3, img.getHeight() - 3) & 0xFFFFFF) == want;
    }

    static int corner(int n) {
        BufferedImage im = dev.screen(n);
        return im.getRGB(im.getWidth() - 3, im.getHeight() - 3) & 0xFFFFFF;
    }

    /** bar buttons in the order CArrayCtrlPanel adds them: first, prev, pause, next, last, +, -, ratio, close */
    static void click(int i) throws Exception {
        SwingUtilities.invokeAndWait(() -> ((JButton) f.m_arrayPanel.getComponent(i)).doClick());
    }

    @Test
    public void arrayModeFillsPanelsPausesAndCloses() throws Exception {
        // Sent as the ArrayMode action of the OSD bar, as a click on its button would be.
        SwingUtilities.invokeAndWait(() -> f.m_osdbar.dealButtonClicked(new ActionEvent(f.m_osdbar, 0, "ArrayMode")));
        waitFor("device in array mode", () -> dev.arrayMode() && dev.autoScan() == 2, 3000);
        waitFor("bar shown", () -> f.m_arrayPanel != null && f.m_arrayPanel.isShowing(), 3000);
        assertSame(f.m_arrayPanel, rfb.m_arrayBar);
        // The two ports need different panels and screens that differ at the sampled pixel, or the
        // panel check below could pass by chance.
        assertTrue(rfb.getPanelIndex(0, 0) != rfb.getPanelIndex(0, 1));
        int c0 = corner(0), c1 = corner(1);
        assertTrue(c0 != c1);
        waitFor("ports 1 and 2 in their own panels", () -> panelShows(0, 0, c0) && panelShows(0, 1, c1), 8000);

        click(2); // pause
        waitFor("paused", () -> dev.autoScan() == 3 && rfb.m_iCard.ISAutoScan == 3, 3000);
        // Station and port in one number, 16 ports per station.
        int port = 16 * dev.station + dev.port;
        // After more than 3 seconds the port must be unchanged, which shows the scan has stopped.
        Thread.sleep(3200);
        assertEquals(port, 16 * dev.station + dev.port);
        assertTrue(f.m_arrayPanel.isShowing());

        int n = rfb.m_panels.size();
        click(5); // more panels
        // The click runs through invokeAndWait, so the new panel is there at once with no waiting.
        assertEquals(n + 1, rfb.m_panels.size());

        click(8); // close
        waitFor("single view again", () -> !dev.arrayMode() && rfb.m_iCard.ISArrayMode == 0, 3000);
        waitFor("bar hidden", () -> !f.m_arrayPanel.isVisible(), 3000);
        // After closing, the port must still be the one from the pause.
        Thread.sleep(3200);
        assertEquals(port, 16 * dev.station + dev.port);
    }

    /** the bar's hover look: raised on enter, lowered on press, flat again on exit */
    @Test
    public void coolButtonBorders() {
        JButton b = new JButton();
        b.setBorder(CoolButtonMouseListener.DEFAULT_BORDER);
        b.addMouseListener(CoolButtonMouseListener.getInstance());
        assertSame(CoolButtonMouseListener.getInstance(), CoolButtonMouseListener.getInstance());
        int[] ids = {MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_EXITED};
        // -1 marks the exit step, where the default border must be back.
        int[] bevel = {BevelBorder.RAISED, BevelBorder.LOWERED, -1};
        for (int i = 0; i < 3; i++) {
            // Dispatched straight to the button, so the listener runs at once without a real
            // mouse.
            b.dispatchEvent(new MouseEvent(b, ids[i], 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            if (bevel[i] < 0)
                assertSame(CoolButtonMouseListener.DEFAULT_BORDER, b.getBorder());
            else
                assertEquals(bevel[i], ((BevelBorder) b.getBorder()).getBevelType());
        }
    }
}
