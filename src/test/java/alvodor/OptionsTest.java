/*
 * Drives the main frame's toolbar against a started DeviceStandIn: hiding a button through the
 * options dialog, snapshots, red gain, clicks at half zoom, and the auto-sync and mouse-sync
 * commands. up() points user.home at a temporary directory, logs the frame's shared client in,
 * then builds and starts the frame on the EDT. down() disconnects and puts user.home back.
 * Commands go straight to dealButtonClicked by their command strings, and the dialogs they open
 * are found among the showing windows. Several tests first wait for same(), so the canvas already
 * shows the device's screen.
 */
package alvodor;

import static alvodor.TestUtil.*;
import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.DeviceStandIn;

/** The toolbar's options, snapshot, zoom, video adjustment and sync jobs against the stand-in. */
public class OptionsTest {
    static DeviceStandIn dev;
    static ClientFrame f;
    static String home;

    @BeforeClass
    public static void up() throws Exception {
        // Saved so that down() can restore it after the run.
        home = System.getProperty("user.home"); // COption's file goes to a scratch home
        System.setProperty("user.home", Files.createTempDirectory("opt").toString());
        dev = startDevice();
        reconnect(ClientFrame.m_rfb, dev);
        edt(() -> {
            f = ClientFrame.getInstance();
            f.initApplet();
            f.startRfb();
        });
    }

    @AfterClass
    public static void down() throws Exception {
        disconnectAndStop(ClientFrame.m_rfb, dev);
        System.setProperty("user.home", home);
    }

    static void click(String cmd) throws Exception {
        // Waits on the EDT until the command is handled. Options and the auto-sync button are
        // clicked with invokeLater instead, which leaves the test thread free to reach the windows
        // they open.
        edt(() -> f.m_osdbar.dealButtonClicked(new ActionEvent(f, 0, cmd)));
    }

    static <T> T window(Class<T> k) throws Exception {
        // Polls about 5 s, 20 ms apart, for the first showing window of class k.
        for (int i = 0; i < 250; i++, Thread.sleep(20))
            for (Window w : Window.getWindows())
                if (k.isInstance(w) && w.isShowing())
                    return k.cast(w);
        throw new AssertionError("no " + k);
    }

    /** the client shows the device's screen as it is */
    static boolean same() {
        CRfbClient c = ClientFrame.m_rfb;
        // The device keeps one screen per port at 16 * station + port; station 1 port 2 reads
        // screen 18.
        BufferedImage want = dev.screen(16 * dev.station + dev.port);
        int w = want.getWidth(), h = want.getHeight();
        // Compares the width and then every pixel of the device screen with the canvas's render
        // image.
        return c.framebufferWidth == w && java.util.Arrays.equals(want.getRGB(0, 0, w, h, null, 0, w),
                c.canvas.getRenderImage().getRGB(0, 0, w, h, null, 0, w));
    }

    @Test
    public void untickedButtonIsHiddenAndStaysHidden() throws Exception {
        final int row = 8; // "Adjust Mouse"
        // Made visible first, so that hiding it is a real change.
        ClientFrame.m_opt.getOsdPanelVisibles()[row] = 1;
        // A snap path the dialog accepts, so OK closes it.
        ClientFrame.m_opt.setSnapPath(".");
        edt(() -> f.m_osdbar.applyOptions());
        assertTrue(f.m_osdbar.buttonInfos[row].button.isVisible());
        SwingUtilities.invokeLater(() -> f.m_osdbar.dealButtonClicked(new ActionEvent(f, 0, "Options")));
        final CGraphicOption d = window(CGraphicOption.class);
        edt(() -> {
            JList list = find(d, JList.class, null);
            Rectangle r = list.getCellBounds(row, row);
            // A click 8,5 px inside row 8's cell toggles its tick off.
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 8, r.y + 5, 1, false,
                    MouseEvent.BUTTON1));
            find(d, JButton.class, "OK").doClick();
        });
        // An empty EDT call lets the events queued by OK run before the checks.
        edt(() -> {});
        assertFalse(d.isDisplayable()); // the path "." was accepted
        assertFalse(f.m_osdbar.buttonInfos[row].button.isVisible());
        // A new COption reads the stored options, which shows the hidden state was saved and not
        // only applied.
        assertEquals(0, new COption().getOsdPanelVisibles()[row]);
        // Shown again, so later tests find the button as before.
        ClientFrame.m_opt.getOsdPanelVisibles()[row] = 1;
        edt(() -> f.m_osdbar.applyOptions());
    }

    @Test
    public void snapshotWritesTheScreenAsPng() throws Exception {
        File dir = Files.createTempDirectory("snap").toFile();
        ClientFrame.m_opt.setSnapPath(dir.getPath());
        // Format 1 should write PNG files, which ImageIO reads back below.
        ClientFrame.m_opt.setSnapFormat(1);
        waitFor(OptionsTest::same);
        click("Snapshot");
        // Each synchronous click writes one file, so exactly two should exist.
        click("Snapshot");
        File[] files = dir.listFiles();
        assertEquals(2, files.length);
        // Both snapshots show the same screen, so either file will do.
        BufferedImage img = ImageIO.read(files[0]), want = dev.screen(16 * dev.station + dev.port);
        int w = want.getWidth(), h = want.getHeight();
        assertEquals(w, img.getWidth());
        assertEquals(h, img.getHeight());
        assertArrayEquals(want.getRGB(0, 0, w, h, null, 0, w), img.getRGB(0, 0, w, h, null, 0, w));
    }

    @Test
    public void redGainChangesTheRenderedPixels() throws Exception {
        waitFor(OptionsTest::same);
        // The live render image, read again after each change.
        final BufferedImage img = ClientFrame.m_rfb.canvas.getRenderImage();
        int before = img.getRGB(5, 5);
        click("Settings");
        final CVideoSettingDialog d = window(CVideoSettingDialog.class);
        edt(() -> d.gains[0].setValue(100));
        int after = img.getRGB(5, 5);
        // The gain adds 100 to red only: a red of 40 reads 140, while the low 16 bits (green and
        // blue) stay the same.
        assertEquals(((before >> 16) & 255) + 100, (after >> 16) & 255);
        assertEquals(before & 0xFFFF, after & 0xFFFF);
        assertEquals(100, ClientFrame.m_opt.getRedGain());
        edt(() -> d.gains[0].setValue(0));
        // Gain 0 must give back the original pixel exactly.
        assertEquals(before, img.getRGB(5, 5));
        edt(() -> d.dispose());
    }

    @Test
    public void clickAtHalfZoomLandsAtTwiceTheViewPosition() throws Exception {
        edt(() -> {
            // Each Zoom click advances the scale mode, so it is clicked until 50 % comes up.
            while (ScaleConfig.getScaleMode() != ScaleConfig.SCALE_50)
                f.m_osdbar.dealButtonClicked(new ActionEvent(f, 0, "Zoom"));
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
                MouseEvent e = new MouseEvent(f.m_Video, id, 0, 0, 100, 60, 1, false, MouseEvent.BUTTON1);
                // The video view's own listeners get the press and release at (100, 60). At half
                // zoom they should reach the device as (200, 120).
                for (MouseListener l : f.m_Video.getMouseListeners())
                    if (id == MouseEvent.MOUSE_PRESSED)
                        l.mousePressed(e);
                    else
                        l.mouseReleased(e);
            }
            // Zoom goes back to 100 % so other tests see the screen at full size.
            ScaleConfig.setZoomSize(ScaleConfig.SCALE_100);
        });
        waitFor(() -> dev.pointerX == 200 && dev.pointerY == 120 && dev.pointerButtons == 0);
        assertTrue(dev.clicks.get(dev.clicks.size() - 1).endsWith("left at 200,120"));
    }

    @Test
    public void autoSyncClosesWhenTheDeviceAnswers() throws Exception {
        // Counts are taken first, so each command is checked for adding exactly one.
        int syncs = dev.autoSyncs, mouse = dev.mouseSyncs;
        click("Settings");
        final CVideoSettingDialog d = window(CVideoSettingDialog.class);
        SwingUtilities.invokeLater(() -> d.autoSyncButton.doClick());
        waitFor(() -> ClientFrame.m_rfb.m_autoSync != null && ClientFrame.m_rfb.m_autoSync.isShowing());
        final CAutoSync s = ClientFrame.m_rfb.m_autoSync;
        // The client drops m_autoSync once the device answers; the window must be disposed by
        // then.
        waitFor(() -> ClientFrame.m_rfb.m_autoSync == null); // answered after ~2 s, well before the 20 s timeout
        assertEquals(syncs + 1, dev.autoSyncs);
        assertFalse(s.isDisplayable());
        edt(() -> d.dispose());
        // CaliMouse should make the device count one mouse sync.
        click("CaliMouse");
        waitFor(() -> dev.mouseSyncs == mouse + 1);
    }
}
