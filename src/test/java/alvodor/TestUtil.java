/*
 * Test threads hand UI work to the EDT with edt and poll for results with the waitFor overloads.
 * Each overload ends in an assertion, so a timeout fails the test instead of returning. Devices
 * come from startDevice or from restartableDevice, which picks fixed free ports. logIn, reconnect
 * and the dialog helpers tie the frame's shared client and admin dialog to them. find searches a
 * component tree depth first.
 */
package alvodor;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Random;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import stubs.DeviceStandIn;

/** Helpers the UI tests share: the EDT, waiting, finding components, the stand-in and logging in. */
final class TestUtil {
	private TestUtil() {
	}

	static void edt(Runnable r) throws Exception {
		// Blocks until r has run. It must not be called on the EDT itself, where invokeAndWait
		// throws. An assertion failing inside r reaches the caller wrapped in an
		// InvocationTargetException.
		SwingUtilities.invokeAndWait(r);
	}

	/** up to 250 tries 20 ms apart */
	static void waitFor(BooleanSupplier ok) throws Exception {
		waitFor(250, ok);
	}

	/** up to this many tries 20 ms apart */
	static void waitFor(int tries, BooleanSupplier ok) throws Exception {
		// The condition is judged once more after the loop, so a late success still passes. The
		// longest wait is tries × 20 ms.
		for (int i = 0; i < tries && !ok.getAsBoolean(); i++)
			Thread.sleep(20);
		assertTrue(ok.getAsBoolean());
	}

	/** until ok or ms have passed, looking every step ms; what is the failure message (may be null) */
	static void waitFor(String what, BooleanSupplier ok, long ms, long step) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// Time-based rather than counted, so a slow condition check does not stretch the deadline.
		while (!ok.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(step);
		assertTrue(what, ok.getAsBoolean());
	}

	/** first component under c of class k (and with this text, for buttons) */
	static <T> T find(Container c, Class<T> k, String text) {
		for (Component x : c.getComponents()) {
			// Checks each component before its children, in order. A text is only compared for
			// buttons, so pass text only when k is a button class.
			if (k.isInstance(x) && (text == null || text.equals(((AbstractButton) x).getText())))
				return k.cast(x);
			T t = x instanceof Container ? find((Container) x, k, text) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	/** a stand-in device, started */
	static DeviceStandIn startDevice() throws Exception {
		// The ports it binds are read from dev.mainPort once it has started.
		DeviceStandIn dev = new DeviceStandIn(0, 0);
		dev.start();
		return dev;
	}

	/**
	 * a stand-in, not started, on two ports that are free now and lie below the system's range for outgoing
	 * connections, so that none is handed them while it is down and it can start again on them
	 */
	static DeviceStandIn restartableDevice() throws Exception {
		// On Linux this file gives the lower bound of the outgoing-port range; elsewhere 32768 is
		// assumed.
		File range = new File("/proc/sys/net/ipv4/ip_local_port_range");
		int low = 32768;
		if (range.exists())
			try (Scanner s = new Scanner(range)) {
				low = s.nextInt();
			}
		Random r = new Random();
		while (true) {
			// p lies in [low/2, low - 2), so p + 1 stays below low. With low = 32768, p runs from
			// 16384 to 32765.
			int p = low / 2 + r.nextInt(low / 2 - 2);
			// Binding both ports on loopback proves they are free now. The sockets close before
			// the device binds them. On failure another pair is tried, with no limit.
			try (ServerSocket a = new ServerSocket(p, 1, InetAddress.getLoopbackAddress());
					ServerSocket b = new ServerSocket(p + 1, 1, InetAddress.getLoopbackAddress())) {
				return new DeviceStandIn(p, p + 1);
			} catch (IOException inUse) {
			}
		}
	}

	/** c connected to dev and logged in as admin */
	static CRfbClient logIn(CRfbClient c, DeviceStandIn dev) {
		assertTrue(c.connect("127.0.0.1", dev.mainPort));
		assertTrue(c.login("admin", "password"));
		return c;
	}

	/** c disconnected if it is connected, then logged in to dev as admin */
	static void reconnect(CRfbClient c, DeviceStandIn dev) {
		// An existing session is dropped first, so the login starts clean.
		if (!c.isNull())
			c.disconnect();
		logIn(c, dev);
	}

	/** c disconnected on the EDT, then the stand-in stopped */
	static void disconnectAndStop(CRfbClient c, DeviceStandIn dev) throws Exception {
		edt(() -> c.disconnect());
		dev.stop();
	}

	/** a new admin dialog as the frame builds it; call on the EDT */
	static IcardDialog newOsdDialog() {
		// Clearing the cached dialog makes showOSDDialog build a new one, which is then read back.
		ClientFrame.getInstance().m_icardOSD = null;
		ClientFrame.getInstance().showOSDDialog(true);
		return ClientFrame.getInstance().m_icardOSD;
	}

	/** the admin dialog disposed, the frame's client disconnected, the stand-in stopped */
	static void closeOsdDialog(IcardDialog dlg, DeviceStandIn dev) throws Exception {
		edt(() -> dlg.dispose());
		ClientFrame.m_rfb.disconnect();
		dev.stop();
	}

	/** a key pressed (down) or released in f's video view, through its key listeners */
	static void videoKey(ClientFrame f, boolean down, int code, char ch, int location) throws Exception {
		edt(() -> {
			// The listeners are called directly, so the view needs no focus, and the key location
			// is passed on.
			KeyEvent e = new KeyEvent(f.m_Video, down ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED,
					System.currentTimeMillis(), 0, code, ch, location);
			for (KeyListener l : f.m_Video.getKeyListeners())
				if (down)
					l.keyPressed(e);
				else
					l.keyReleased(e);
		});
	}
}
