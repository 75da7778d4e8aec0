/*
 * Drives the device-management panel built inside the admin dialog against a running device and
 * checks each change at three points: the panel, the device's stored bytes, and a fresh login that
 * reads the configuration back. Controls are changed on the event thread with edt, and device-side
 * effects are polled with waitFor because they arrive asynchronously. Dialogs opened by the panel
 * are found by scanning showing windows, and the admin dialog itself is always excluded. All tests
 * share one dialog and one device, so state left by one test is visible to the next.
 */
package alvodor;

import static alvodor.TestUtil.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.DeviceStandIn;

/** DeviceMgtPanel as IcardDialog builds it, against the device stand-in. */
public class DeviceMgtTest {
	static DeviceStandIn dev;
	static IcardDialog dlg;
	static DeviceMgtPanel panel;

	@BeforeClass
	public static void up() throws Exception {
		dev = startDevice();
		logIn(ClientFrame.m_rfb, dev);
		edt(() -> {
			dlg = newOsdDialog();
			panel = dlg.m_deviceMgtDlg;
		});
	}

	@AfterClass
	public static void down() throws Exception {
		closeOsdDialog(dlg, dev);
	}

	/** clicks the button with this text on the tab */
	static void click(int tab, String text) throws Exception {
		edt(() -> {
			for (Component c : ((Container) panel.tabbedPane.getComponentAt(tab)).getComponents())
				if (c instanceof JButton && text.equals(((JButton) c).getText()))
					((JButton) c).doClick();
		});
	}

	/** a showing window of class k other than the admin dialog and not, if given, but */
	static Window showing(Class k, Window but) {
		for (Window w : Window.getWindows())
			if (w.isShowing() && k.isInstance(w) && w != dlg && w != but)
				return w;
		return null;
	}

	static CIPFilterDialog openIpDialog() throws Exception {
		// Posted rather than run with invokeAndWait, so this thread stays free to poll for the
		// dialog the handler opens.
		SwingUtilities.invokeLater(() -> panel.control29ActionPerformed(null));
		waitFor(() -> showing(CIPFilterDialog.class, null) != null);
		return (CIPFilterDialog) showing(CIPFilterDialog.class, null);
	}

	@Test
	public void settingSavedAndReadBackAfterNewLogin() throws Exception {
		edt(() -> {
			panel.setTabbedPaneSelectedPage(1);
			panel.httpPortField.setText("8080");
		});
		click(1, "Apply");
		// The HTTP port is stored high byte first at settings bytes 24 and 25: 8080 = 0x1F90, so
		// 31*256 + 144.
		waitFor(() -> (dev.settings()[24] & 255) * 256 + (dev.settings()[25] & 255) == 8080);
		// A new login reads the configuration from the device, proving the value was saved there
		// and is not just held in the panel.
		CRfbClient c = logIn(new CRfbClient(), dev);
		assertEquals(8080, c.config.httpPort);
		edt(() -> panel.loadSecondTab(c.config));
		assertEquals("8080", panel.httpPortField.getText());
		c.disconnect();
	}

	@Test
	public void ipRangeAddedThroughTheDialogIsSaved() throws Exception {
		edt(() -> {
			panel.setTabbedPaneSelectedPage(3);
			panel.ipFilterCheck.setSelected(true);
			panel.control27ActionPerformed(null);
		});
		CIPFilterDialog d = openIpDialog();
		edt(() -> {
			d.fromField.setText("10.0.0.1");
			d.toField.setText("10.0.0.9");
			d.getRootPane().getDefaultButton().doClick();
		});
		waitFor(() -> panel.ipModel.size() == 1);
		click(3, "Apply");
		waitFor(() -> dev.settings()[234] == 1);
		CRfbClient c = logIn(new CRfbClient(), dev);
		assertTrue(c.config.ipFilterEnable);
		// A saved range reads back as "from - to".
		assertEquals("10.0.0.1 - 10.0.0.9", c.config.ipFilters.get(0).toString());
		c.disconnect();
	}

	@Test
	public void invalidIpIsRefused() throws Exception {
		edt(() -> panel.setTabbedPaneSelectedPage(3));
		int before = panel.ipModel.size();
		CIPFilterDialog d = openIpDialog();
		// Posted so the error message raised by the default button does not block this thread,
		// which then waits for that message window.
		SwingUtilities.invokeLater(() -> {
			d.fromField.setText("10.0.0.300");
			d.toField.setText("10.0.0.1");
			d.getRootPane().getDefaultButton().doClick();
		});
		waitFor(() -> showing(JDialog.class, d) != null); // the message
		// Only the message is closed. The filter dialog must still be showing and unconfirmed, so
		// the bad range was not accepted.
		edt(() -> showing(JDialog.class, d).dispose());
		assertTrue(d.isShowing());
		assertFalse(d.confirmed);
		edt(() -> d.dispose());
		waitFor(() -> !d.isShowing());
		// An empty event-thread task flushes pending events, so the size check sees any update
		// still queued by the dispose.
		edt(() -> {});
		assertEquals(before, panel.ipModel.size());
	}

	@Test
	public void portRenamedInTreeAndOnDevice() throws Exception {
		edt(() -> {
			// Station 0, port 1 is labelled "[01-02]" in the tree: both numbers are shown
			// one-based with two digits.
			IcardDialog.m_currentStation = 0;
			IcardDialog.m_currentPort = 1;
			dlg.m_portTreeDlg.setSelectionNode();
			panel.setTabbedPaneSelectedPage(4);
			panel.portNameField.setText("Mail-Server");
		});
		click(4, "Apply");
		// The tree label is already updated when the Apply click returns; the device's copy
		// arrives later, so it is polled.
		assertEquals("[01-02]Mail-Server", dlg.m_portTreeDlg.m_currentNode.getUserObject().toString());
		waitFor(() -> "Mail-Server".equals(dev.portNames[1]));
	}

	/**
	 * Path from the tree root to station st and then to its port pt.
	 */
	static TreePath qvPath(int st, int pt) {
		TreeNode root = (TreeNode) panel.qvTree.getModel().getRoot();
		return new TreePath(((DefaultMutableTreeNode) root.getChildAt(st).getChildAt(pt)).getPath());
	}

	@Test
	public void quickViewSavedIsKeptAndUnsavedIsRestored() throws Exception {
		CRfbClient rfb = ClientFrame.m_rfb;
		edt(() -> {
			panel.setTabbedPaneSelectedPage(6);
			panel.qvTree.setSelectionPath(qvPath(0, 1));
			// Space on the selected port turns its quick view on locally, giving mode 1 before
			// anything is saved.
			panel.onKeyPressed(new KeyEvent(panel.qvTree, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SPACE, ' '));
		});
		assertEquals(1, rfb.getQuickViewMode(0, 1));
		click(6, "Save");
		// Each station byte has one bit per port, 1 << port: port 1 is bit value 2 and port 2 is
		// 4.
		waitFor(() -> (dev.quickView[0] & 2) != 0);
		Thread.sleep(300); // the device's profile reply
		edt(() -> {
			Rectangle r = panel.qvTree.getPathBounds(qvPath(0, 2));
			// A click on port 2's row turns it off locally (mode 0). Port 2 is already on in the
			// device, as the check of bit value 4 below confirms.
			panel.onMouseClicked(new MouseEvent(panel.qvTree, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 1, false));
		});
		assertEquals(0, rfb.getQuickViewMode(0, 2));
		// Leaving the tab without saving restores port 2 to its saved mode 1, while port 1 stays
		// saved.
		edt(() -> panel.setTabbedPaneSelectedPage(0));
		assertEquals(1, rfb.getQuickViewMode(0, 2));
		assertEquals(1, rfb.getQuickViewMode(0, 1));
		assertTrue((dev.quickView[0] & 4) != 0);
		CRfbClient c = logIn(new CRfbClient(), dev);
		assertEquals(1, c.getQuickViewMode(0, 1));
		c.disconnect();
	}

	/**
	 * The timeout turns an endless search for an enabled control into a failure.
	 */
	@Test(timeout = 20000)
	public void tabWithEveryControlDisabledHasNoNextControl() throws Exception {
		Container tab = (Container) panel.tabbedPane.getComponentAt(6);
		JButton save = find(tab, JButton.class, "Save");
		edt(() -> {
			panel.qvTree.setEnabled(false);
			save.setEnabled(false);
		});
		FocusTraversalPolicy p = tab.getFocusTraversalPolicy();
		try {
			assertNull(p.getComponentAfter(tab, save)); // Tab
			assertNull(p.getComponentBefore(tab, save)); // Shift+Tab
		} finally {
			edt(() -> {
				panel.qvTree.setEnabled(true);
				save.setEnabled(true);
			});
		}
	}

	@Test
	public void comboWithEmptyOrNonTextItemIsTranslatedWhole() throws Exception {
		// The items include a non-string and an empty string. Translation must leave both in place
		// and keep the selected index and the listeners.
		JComboBox combo = new JComboBox(new Object[] { "None", Integer.valueOf(7), "" });
		ItemListener l = e -> {};
		edt(() -> {
			combo.setSelectedIndex(2);
			combo.addItemListener(l);
			JPanel p = new JPanel();
			p.add(combo);
			ClientFrame.translater.translateContainer(p);
		});
		assertEquals(7, combo.getItemAt(1));
		assertEquals(2, combo.getSelectedIndex());
		assertTrue(Arrays.asList(combo.getItemListeners()).contains(l));
	}
}
