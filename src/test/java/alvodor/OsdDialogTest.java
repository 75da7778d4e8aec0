/*
 * Checks the OSD admin dialog's port tree, user management, log and filter pages against a
 * DeviceStandIn, plus offline checks of access bits, list filtering and log paging. One device and
 * one dialog serve the whole class and are torn down together by closeOsdDialog. Tests change
 * shared state such as users, filter mode and log page, and some put it back. UI steps run on the
 * EDT through edt(), then waitFor polls the device or the model until the change arrives. Extra
 * logins use throwaway clients, so the frame's session stays up.
 */
package alvodor;

import static alvodor.TestUtil.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.DeviceStandIn;

/** The OSD dialog's port, user and log jobs, as the frame builds the dialog, against the stand-in. */
public class OsdDialogTest {
	static DeviceStandIn dev;
	static IcardDialog dlg;

	@BeforeClass
	public static void up() throws Exception {
		dev = startDevice();
		logIn(ClientFrame.m_rfb, dev);
		edt(() -> dlg = newOsdDialog());
	}

	@AfterClass
	public static void down() throws Exception {
		closeOsdDialog(dlg, dev);
	}

	static void select(JTree tree, int... childIdx) {
		// Walks down from the root by child index; with no index the root itself is selected.
		TreeNode n = (TreeNode) tree.getModel().getRoot();
		for (int i : childIdx)
			n = n.getChildAt(i);
		tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) n).getPath()));
	}

	static boolean login(String user, String pass) {
		CRfbClient c = new CRfbClient();
		// A throwaway client per check, disconnected whatever the result.
		assertTrue(c.connect("127.0.0.1", dev.mainPort));
		boolean ok = c.login(user, pass);
		c.disconnect();
		return ok;
	}

	/** Add, name and rights as a user fills them in, then Save */
	static int addUser(String name, String pass) throws Exception {
		// The new user is appended, so its index is the list's current size.
		int idx = ClientFrame.m_rfb.config.userList.size();
		edt(() -> {
			find(dlg.m_userMgtDlg.m_userTableDlg, AbstractButton.class, "Add").doClick();
			AddUserPanel p = dlg.m_userMgtDlg.m_addUserDlg;
			p.usernameField.setText(name);
			p.passwordField.setText(pass);
			p.confirmField.setText(pass);
			// Station 0 port 1 gets View. Station 1 as a whole gets None, stored as 2 (see
			// accessBitsPerPortAndUser). Port 01-01 is left at 0.
			select(p.accessTree, 0, 1);
			p.viewButton.doClick();
			select(p.accessTree, 1);
			p.noneButton.doClick();
			p.saveButton.doClick();
		});
		// Returns once Save has reached the device.
		waitFor(() -> dev.userNames().contains(name));
		return idx;
	}

	@Test
	public void switchFromTheTreeReachesTheDevice() throws Exception {
		JTree tree = find(dlg.m_portTreeDlg, JTree.class, null);
		edt(() -> {
			// The dialog is shown so that Enter can hide it at the end.
			ClientFrame.getInstance().showOSDDialog(true);
			select(tree, 1);
		});
		// Selecting station 1 fills the connection table: 4 rows, the first named "Router".
		assertEquals(4, dlg.m_portAccessDlg.m_connectionModel.getRowCount());
		assertEquals("Router", dlg.m_portAccessDlg.m_connectionModel.getValueAt(0, 1));
		edt(() -> {
			select(tree, 1, 2);
			// Enter goes straight to the tree's key listeners, so no focus is needed. It should
			// show the port info, switch the device to station 1 port 2 and hide the dialog.
			for (KeyListener l : tree.getKeyListeners())
				l.keyPressed(new KeyEvent(tree, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
		});
		assertTrue(dlg.m_portAccessDlg.m_portInforPanel.isVisible());
		waitFor(() -> dev.station == 1 && dev.port == 2);
		assertFalse(dlg.isVisible());
	}

	@Test
	public void userAddedInTheDialogLogsInWithItsRights() throws Exception {
		int idx = addUser("TESTER", "Secret1");
		// Rights are checked with a wait, as they may reach the device after the name.
		waitFor(() -> dev.access(idx, 0, 1) == 1);
		assertEquals(2, dev.access(idx, 1, 3));
		assertEquals(0, dev.access(idx, 0, 0));
		assertTrue(login("TESTER", "Secret1"));
		assertFalse(login("TESTER", "wrong"));
	}

	@Test
	public void deletedUserCannotLogIn() throws Exception {
		int idx = addUser("GONE", "gone1");
		assertTrue(login("GONE", "gone1"));
		// The frame's own user list must hold the new row before it can be selected.
		waitFor(() -> ClientFrame.m_rfb.config.userList.size() > idx);
		edt(() -> dlg.m_userMgtDlg.m_userTableDlg.getUserTable().setRowSelectionInterval(idx, idx));
		// invokeLater, because Delete opens a modal confirmation that would block an
		// invokeAndWait.
		SwingUtilities.invokeLater(() -> find(dlg.m_userMgtDlg.m_userTableDlg, AbstractButton.class, "Delete").doClick());
		waitFor(() -> confirm() != null);
		edt(() -> find(confirm(), AbstractButton.class, "Yes").doClick());
		waitFor(() -> !dev.userNames().contains("GONE"));
		assertFalse(login("GONE", "gone1"));
	}

	static JDialog confirm() {
		// The first showing JDialog other than the OSD dialog, or null if there is none.
		for (Window w : Window.getWindows())
			if (w.isShowing() && w instanceof JDialog && w != dlg)
				return (JDialog) w;
		return null;
	}

	@Test
	public void logRequestFillsTheTable() throws Exception {
		LogTableModel m = dlg.m_logDlg.m_logModel;
		// Refresh asks the device for its log, and the rows arrive later.
		edt(() -> find(dlg.m_logDlg, AbstractButton.class, "Refresh").doClick());
		waitFor(() -> m.getRowCount() > 0);
		boolean found = false;
		for (int i = 0; i < m.getRowCount(); i++)
			found |= String.valueOf(m.getValueAt(i, 2)).contains("User admin logged in");
		assertTrue(found);
	}

	@Test
	public void filterModeIsSavedAndFiltersTheTree() throws Exception {
		portTreePanel t = dlg.m_portTreeDlg;
		edt(() -> t.quickViewRadio.doClick());
		// The high nibble of byte 2 of the device's OSD config holds the list mode: 1 for quick
		// view, 0 for all.
		waitFor(() -> (dev.osdConfig()[2] >> 4 & 15) == 1);
		waitFor(() -> firstStationPorts(t) == 2); // quick view: 01-01, 01-03
		edt(() -> t.allRadio.doClick());
		waitFor(() -> (dev.osdConfig()[2] >> 4 & 15) == 0);
		waitFor(() -> firstStationPorts(t) == 8);
	}

	/** the ports under the first station of the tree, read on the EDT, where it is rebuilt */
	static int firstStationPorts(portTreePanel t) {
		// A one-element array lets the lambda hand back a result; -1 stays if the tree has no
		// station yet.
		int[] n = { -1 };
		try {
			edt(() -> {
				TreeNode root = (TreeNode) t.m_portTreeModel.getRoot();
				if (root.getChildCount() > 0)
					n[0] = root.getChildAt(0).getChildCount();
			});
		} catch (Exception e) {
			// Rethrown unchecked, because a BooleanSupplier cannot throw edt's checked exceptions.
			throw new AssertionError(e);
		}
		return n[0];
	}

	@Test
	public void accessBitsPerPortAndUser() {
		CRfbClient rfb = ClientFrame.m_rfb; // stand-in: operator (1) views 01-05..08, none on 02-01..04
		assertEquals(0, rfb.getUserAccess(0, 4, 0));
		assertEquals(1, rfb.getUserAccess(0, 4, 1));
		assertEquals(2, rfb.getUserAccess(1, 0, 1));
		assertEquals(0, rfb.getUserAccess(0, 3, 1));
		// A 64-byte access row. Setting port 1-3 and then 1-2, and clearing 1-3 again, shows that
		// each port has its own field and that untouched port 1-4 reads 0.
		byte[] row = new byte[64];
		AddUserPanel.setPortAccess(row, 1, 3, 2);
		AddUserPanel.setPortAccess(row, 1, 2, 1);
		assertEquals(2, AddUserPanel.getPortAccess(row, 1, 3));
		assertEquals(1, AddUserPanel.getPortAccess(row, 1, 2));
		assertEquals(0, AddUserPanel.getPortAccess(row, 1, 4));
		AddUserPanel.setPortAccess(row, 1, 3, 0);
		assertEquals(0, AddUserPanel.getPortAccess(row, 1, 3));
		assertEquals(1, AddUserPanel.getPortAccess(row, 1, 2));
		// The user type must survive a round trip through getUserFlag and getUserType.
		assertEquals(UserInfo.USER_TYPE_ADMIN, UserInfo.getUserType(UserInfo.getUserFlag(UserInfo.USER_TYPE_ADMIN, 0)));
	}

	@Test
	public void listFilter() {
		CRfbClient c = new CRfbClient();
		c.m_iCard.Power[0] = 0x03;     // 01-01, 01-02 on
		c.m_iCard.QuickView[0] = 0x05; // 01-01, 01-03 in quick view
		// Mode 0 wants every port, 1 only quick view (01-01, 01-03), 2 only powered (01-01,
		// 01-02), and 3 both, which leaves only 01-01.
		int[][] wanted = {{1, 1, 1}, {1, 0, 1}, {1, 1, 0}, {1, 0, 0}}; // ports 01-01..03 per mode
		for (int mode = 0; mode < 4; mode++) {
			// The mode sits in the high nibble; the low nibble 5 shows it is ignored by
			// getOSDListMode.
			c.m_iCard.OSDProfCfg.OsdPidMode = (byte) (mode << 4 | 5);
			assertEquals(mode, c.getOSDListMode());
			for (int p = 0; p < 3; p++)
				assertEquals("mode " + mode + " port " + p, wanted[mode][p] == 1, c.isItemWanted(0, p));
		}
	}

	@Test
	public void emptyUserListShowsTheRootAsTheList() throws Exception {
		// The live list. A copy is restored in finally, so later tests still see every user.
		Vector users = ClientFrame.m_rfb.config.userList;
		Vector saved = new Vector(users);
		try {
			edt(() -> {
				users.clear();
				dlg.m_userTreeDlg.ShowTree();
			});
			assertTrue(dlg.m_userTreeDlg.isRootSelected());
		} finally {
			edt(() -> {
				users.addAll(saved);
				dlg.m_userTreeDlg.ShowTree();
			});
		}
	}

	@Test
	public void logPagedDownListsNoRowsPastTheEnd() throws Exception {
		LogTableModel m = dlg.m_logDlg.m_logModel;
		Vector rows = new Vector();
		// 1030 rows. The checks imply 1024 rows per page: the second page holds rows 1024 to 1029,
		// six rows, with "row 1029" last.
		for (int i = 0; i < 1030; i++)
			rows.add(new LogInfo("2026-01-01 00:00:00", "row " + i));
		edt(() -> {
			m.setLogData(rows);
			m.pageDown();
		});
		assertEquals(6, m.getRowCount());
		assertEquals("row 1029", m.getValueAt(5, 2));
		// Back to the first page for later tests.
		edt(() -> m.firstPage());
	}
}
