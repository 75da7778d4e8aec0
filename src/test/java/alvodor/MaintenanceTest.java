/*
 * Exercises the admin dialog's maintenance page against one restartable DeviceStandIn, reached
 * through the frame's shared CRfbClient. The page covers firmware and adapter upgrades, backup and
 * restore, clearing port names and resets. The device keeps fixed ports for the whole class, so
 * tests that make it restart can call open() again to log back in and rebuild the dialog. Tests
 * click buttons later on the EDT and then, from the test thread, await and dismiss the message box
 * or file chooser that comes up. They check the device's own state, not just the labels. The
 * static fields are reassigned in every test, so the tests must run one at a time.
 */
package alvodor;

import static alvodor.TestUtil.*;
import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.*;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.swing.*;
import javax.swing.tree.TreePath;
import org.junit.*;
import stubs.DeviceStandIn;

/** The maintenance page as IcardDialog builds it, against the device stand-in. */
public class MaintenanceTest {
	static DeviceStandIn dev;
	static IcardDialog dlg;
	static MaintenancePanel panel;
	/**
	 * Read once when the class loads, so every test talks through the object ClientFrame.m_rfb
	 * held at that moment.
	 */
	static CRfbClient rfb = ClientFrame.m_rfb;
	/**
	 * Used as a wrong password: the panel answers it with "Wrong password" on restore and on
	 * backup alike.
	 */
	static final String LONG = "password.password.password"; // over 18 bytes

	@BeforeClass
	public static void up() throws Exception {
		dev = restartableDevice();
		// Because of this, the adapter upgrade test expects port 01-04 to be marked FAILED.
		dev.power[0] |= 8; // port 1-4 on, without an adapter
		dev.start();
		// Leaves the shared client empty, so the first open() logs in to this device and not to
		// whatever an earlier test class left connected.
		rfb.disconnect();
	}

	@AfterClass
	public static void down() throws Exception {
		rfb.disconnect();
		dev.stop();
	}

	/** logs in (again after a restart), builds the dialog */
	@Before
	public void open() throws Exception {
		// Tries up to 50 times, 250 ms apart, and only while the client is empty. After a restart
		// the device may still be coming up, so early logins fail and are retried. An existing
		// session is kept as it is.
		for (int i = 0; i < 50 && rfb.isNull(); i++)
			if (!login(rfb, "admin", "password"))
				Thread.sleep(250);
		// newOsdDialog throws away the frame's cached dialog, so each test works on a fresh dialog
		// and its maintenance page.
		edt(() -> {
			dlg = newOsdDialog();
			panel = dlg.m_maintenanceDlg;
		});
	}

	@After
	public void close() throws Exception {
		edt(() -> dlg.dispose());
	}

	static boolean login(CRfbClient c, String user, String pass) {
		// The && short-circuits: if the connect fails, no login is tried and the result is false.
		return c.connect("127.0.0.1", dev.mainPort) && c.login(user, pass);
	}

	/** up to 300 tries 20 ms apart */
	static void waitFor(BooleanSupplier ok) throws Exception {
		// Allows 300 tries instead of the shared default of 250, about 6 s.
		TestUtil.waitFor(300, ok);
	}

	/** k in a window that comes up */
	static <T> T await(Class<T> k) throws Exception {
		// Polls every 20 ms, up to about 6 s, over all showing windows. It skips the dialog itself
		// so that a component of the same class inside it is never returned. find runs a second
		// time only to return the hit. On timeout the AssertionError names the class.
		for (int i = 0; i < 300; i++, Thread.sleep(20))
			for (Window w : Window.getWindows())
				if (w.isShowing() && w != dlg && find(w, k, null) != null)
					return find(w, k, null);
		throw new AssertionError(k);
	}

	/** the text of the message box that comes up; OK closes it */
	static String answer() throws Exception {
		JOptionPane p = await(JOptionPane.class);
		// Setting the value makes the dialog that JOptionPane created hide itself, which ends the
		// modal wait in the code that showed it. The message is read afterwards.
		edt(() -> p.setValue(JOptionPane.OK_OPTION));
		return String.valueOf(p.getMessage());
	}

	/** a button or its text; later, as a message box may follow */
	static void click(Object b) {
		// invokeLater, not invokeAndWait, because the click may open a modal box that would block
		// the EDT call until it closes. The test thread must stay free to answer that box. Text is
		// looked up only inside the maintenance panel.
		SwingUtilities.invokeLater(() -> (b instanceof String ? find(panel, AbstractButton.class, (String) b) : (AbstractButton) b).doClick());
	}

	/** typed into the field (its key listener enables the buttons) */
	static void type(JTextField f, String text) throws Exception {
		edt(() -> {
			f.setText(text);
			// setText fires no key event, so a KEY_RELEASED is sent by hand to run the field's
			// listener as if the user had typed.
			f.dispatchEvent(new KeyEvent(f, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED));
		});
	}

	/** LE magic, count, entries [u32 4][48-byte name][20 bytes] */
	static String fw(int magic, String... names) throws Exception {
		// The header takes 8 bytes and each entry 72: the int 4, then the name zero-padded or cut
		// to 68 bytes. Two names give 8 + 144 = 152 bytes.
		ByteBuffer b = ByteBuffer.allocate(8 + 72 * names.length).order(ByteOrder.LITTLE_ENDIAN).putInt(magic).putInt(names.length);
		for (String n : names)
			b.putInt(4).put(Arrays.copyOf(n.getBytes(), 68));
		// Returns the path of a new temporary file, ready to be typed into a file field.
		return Files.write(Files.createTempFile("img", ".fw"), b.array()).toString();
	}

	@Test
	public void deviceFirmwareTakenAndNewVersionAfterRestart() throws Exception {
		CRfbClient other = new CRfbClient(), third = new CRfbClient();
		assertTrue(login(other, "operator", "operator"));
		other.sendExtendProtocol(0x21, new byte[] { 0, 0, 0, 9, 0, 0, 0, 0, 1 }, 0, 9, false); // upload begun
		waitFor(() -> rfb.m_iCard.ISUpgrading == 1);
		// While the other client's upload is under way, a further login fails with status 2; a
		// wrong password gives 1 in SessionTest.
		assertFalse(login(third, "admin", "password"));
		assertEquals(2, third.m_nLoginStatus);
		// The first attempt comes while the operator still holds the upload, so the panel refuses
		// it as "being upgraded".
		type(panel.deviceFileField, fw(0x4B491516, "MAIN_VERSION_V12034.bin"));
		click(panel.upgradeDeviceButton);
		assertTrue(answer().contains("being upgraded"));
		// Dropping the operator's connection ends its upload, and the device clears the flag the
		// admin client sees.
		other.disconnect();
		waitFor(() -> rfb.m_iCard.ISUpgrading == 0);
		click("Check Main Firmware Version");
		click(panel.upgradeDeviceButton);
		assertTrue(answer().contains("restarting"));
		// After an accepted upgrade the device restarts: the frame closes and the client drops.
		waitFor(() -> ClientFrame.mainFrame == null && rfb.isNull());
		// Logging back in works because restartableDevice chose ports that no outgoing connection
		// is handed while the device is down.
		open();
		// The version is taken from the file name: "MAIN_VERSION_V12034.bin" becomes "V1.2.034".
		assertEquals("V1.2.034", rfb.config.getVersion());
	}

	@Test
	public void badFirmwareRefused() throws Exception {
		String v = dev.version;
		click("Check Main Firmware Version");
		// The first file carries the magic the adapter test uses and should be refused as a format
		// error. The second has the accepted magic but names V1.0.100, which should be lower than
		// the device's current version.
		for (String f : new String[] { fw(0x4B481516, "MAIN_VERSION_V12034.bin"), fw(0x4B491516, "MAIN_VERSION_V10100.bin") }) {
			type(panel.deviceFileField, f);
			click(panel.upgradeDeviceButton);
			assertTrue(answer().matches(".*(format Error|lower than current).*"));
		}
		// Neither refused file may change the device's version.
		assertEquals(v, dev.version);
	}

	static CheckNode node(int st, int i) {
		// The root's children are stations and theirs are ports; a negative i returns the station
		// node itself.
		CheckNode s = (CheckNode) ((CheckNode) panel.portTree.getModel().getRoot()).getChildAt(st);
		return i < 0 ? s : (CheckNode) s.getChildAt(i);
	}

	static String label(int st, int i) {
		return node(st, i).toString().trim();
	}

	@Test
	public void adapterUpgradeMarksOkAndFailedNodes() throws Exception {
		// Page 1 holds the adapter tree. Each click lands 4 px inside the row's bounds, on its
		// check box, ticking station 0, ports 01-01 and 01-04, and port 02-01.
		edt(() -> {
			panel.setTabbedPaneSelectedPage(1);
			for (CheckNode n : new CheckNode[] { node(0, -1), node(0, 0), node(0, 3), node(1, 0) }) {
				JTree t = panel.portTree;
				Rectangle r = t.getPathBounds(new TreePath(n.getPath()));
				t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 4, r.y + 4, 1, false)); // on the box
			}
		});
		// The checks below expect port 01-01 to take the 1.0.200 image and port 02-01 the 1.0.300
		// image.
		type(panel.adapterFileField, fw(0x4B481516, "KA9120_10200.fw", "KA7520_10300.fw"));
		// Upgrade info writes the versions to be installed into the labels, so the test waits
		// until 01-01's label shows one.
		click(panel.upgradeInfoButton);
		waitFor(() -> label(0, 0).endsWith("1.0.200"));
		click(panel.upgradeAdapterButton);
		// A single failed port makes the overall answer report failure. 01-04, which has no
		// adapter, and its station are marked FAILED, while the others end in OK.
		assertTrue(answer().contains("failed"));
		assertTrue(label(0, -1).endsWith("FAILED") && label(0, 3).endsWith("FAILED"));
		assertTrue(label(0, 0).matches(".*1\\.0\\.200\\s+OK"));
		assertTrue(label(1, 0).matches(".*1\\.0\\.300\\s+OK"));
		assertEquals("1.0.200", dev.adapterVersion(0, 0));
	}

	/** a backup through the panel into a new file */
	File backup() throws Exception {
		// The file exists before the chooser selects it, so the backup overwrites an empty
		// temporary file.
		File conf = File.createTempFile("backup", ".conf");
		// Page 2 holds backup and restore.
		edt(() -> panel.setTabbedPaneSelectedPage(2));
		panel.backupPasswordField.setText("password");
		click("Backup");
		JFileChooser fc = await(JFileChooser.class);
		edt(() -> {
			fc.setSelectedFile(conf);
			fc.approveSelection();
		});
		assertTrue(answer().contains("Backup succeeded"));
		return conf;
	}

	@Test
	public void backupThenRestoreWithTheRightPasswordOnly() throws Exception {
		// Port name 5 serves as a marker: "Before" goes into the backup and "After" is set after
		// it, so each restore shows which state won.
		dev.portNames[5] = "Before";
		File conf = backup();
		dev.portNames[5] = "After";
		type(panel.restoreFileField, conf.getPath());
		panel.restorePasswordField.setText(LONG);
		click(panel.restoreButton);
		assertTrue(answer().contains("Wrong password"));
		// A refused restore must leave the device untouched.
		assertEquals("After", dev.portNames[5]);
		panel.restorePasswordField.setText("password");
		click(panel.restoreButton);
		assertTrue(answer().contains("Restore succeeded"));
		assertEquals("Before", dev.portNames[5]);
		// The frame's client only sees the restored name after it reads the profile again, hence
		// the wait.
		waitFor(() -> "Before".equals(rfb.m_iCard.PortName[0][5]));
		panel.backupPasswordField.setText(LONG);
		click("Backup");
		assertTrue(answer().contains("Wrong password"));
	}

	@Test
	public void restoreOfTheIpAddressLeavesTheDns() throws Exception {
		File conf = backup();
		// Changes the last octet of the IP from the 60 held in the backup to 61, and of DNS 1 to
		// 9; the device keeps them at settings()[4] and settings()[17].
		rfb.config.ipAddress[3] = 61;
		rfb.config.dns1[3] = 9;
		edt(() -> dlg.saveConfig());
		waitFor(() -> dev.settings()[4] == 61);
		type(panel.restoreFileField, conf.getPath());
		panel.restorePasswordField.setText("password");
		edt(() -> {
			// Ticks only the IP box among its sibling check boxes and unticks the others, so the
			// restore takes the IP address alone.
			for (Component c : panel.ipAddressCheckBox.getParent().getComponents())
				if (c instanceof JCheckBox)
					((JCheckBox) c).setSelected(c == panel.ipAddressCheckBox);
		});
		click(panel.restoreButton);
		assertTrue(answer().contains("Restore succeeded"));
		// The IP address is back at its backed-up 60, while DNS 1 keeps the 9 set after the
		// backup.
		assertEquals(60, dev.settings()[4]);
		assertEquals(9, dev.settings()[17]);
	}

	@Test
	public void clearPortNamesEmptiesTreeLabels() throws Exception {
		// The tree in the dialog's port-tree page, not in the maintenance panel.
		JTree t = find(dlg.m_portTreeDlg, JTree.class, null);
		click("Clear Port Names");
		// Device names 0 and 17 sample the first and second stations, with 16 names per station.
		waitFor(() -> dev.portNames[0].isEmpty() && dev.portNames[17].isEmpty());
		edt(() -> {
			// Once the names are cleared, every row is a bare port label such as "[01-02]" or a
			// station label such as "KVM-S1".
			for (int r = 0; r < t.getRowCount(); r++)
				assertTrue(t.getPathForRow(r).getLastPathComponent().toString().matches("\\[\\d\\d-\\d\\d\\]|KVM-S\\d"));
		});
	}

	@Test
	public void resetToDefaultThenSystemReset() throws Exception {
		// Clears station 1's quick-view bits; the default is 5, bits 0 and 2, which puts ports
		// 01-01 and 01-03 in quick view, so the client should then report 01-03 (index 2) as in
		// quick view.
		dev.quickView[0] = 0;
		click("Reset to Default");
		waitFor(() -> dev.quickView[0] == 5 && rfb.getQuickViewMode(0, 2) == 1);
		click("System Reset");
		answer(); // OK to "Are you sure"
		// The reset closes the frame and ends every session on the device.
		waitFor(() -> ClientFrame.mainFrame == null && dev.sessionUsers().isEmpty());
		assertTrue(dev.log.toString().contains("System reset by admin"));
	}
}
