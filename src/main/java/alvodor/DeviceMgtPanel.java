/*
 * Lays out a seven-tab settings page with absolute positions and moves values between its controls
 * and the shared objects on ClientFrame.m_rfb. Each loadXxxTab copies CSysConfig, the OSD profile
 * or the current port's records into the controls, then calls the matching enable handlers so
 * dependent controls follow their check boxes and radio buttons. Each saveXxxTab checks every
 * field first and writes nothing unless all of them pass. startOperation, run by any Apply button,
 * saves only the selected tab and sends it to the device. The quick-view tab edits the QuickView
 * bit array in place, sends it on Save, and then copies it to QuickView2.
 */
package alvodor;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultTreeModel;

/**
 * Device Mgt page. Tabs 0-5 show the device settings (OSD profile, the settings of CSysConfig, the
 * configuration of the port selected in the tree) and send them with their Apply button; tab 6
 * holds the quick-view ports. The listeners and list models are top-level classes named
 * DeviceMgtPanel followed by the control they serve.
 */
public class DeviceMgtPanel extends JPanel {
	/**
	 * Owning dialog, used for range checks, error messages, saving the configuration and
	 * refreshing the port tree.
	 */
	IcardDialog m_icardOSD;
	JTabbedPane tabbedPane;
	/**
	 * First focusable control of each settings tab, as returned by endTab.
	 */
	Component firstTabFocus, secondTabFocus, thirdTabFocus, fourthTabFocus, fifthTabFocus, sixthTabFocus;
	/** steps of a running save; every save here is one step, so it stays 0 */
	int stepCount = 0;

	/** focus order of the tab being built */
	private Vector m_order;
	/**
	 * A single listener is shared by all six Apply buttons; startOperation decides what to save
	 * from the selected tab index.
	 */
	private ActionListener m_apply;
	private SimpleDateFormat m_date = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat m_time = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Used only when saving the manual date and time; strict parsing is enabled in the
	 * constructor.
	 */
	private SimpleDateFormat m_dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	JComboBox osdHotkeyCombo, quickHotkeyCombo, ptIdPositionCombo, kbLangCombo;
	JCheckBox quickHotkeyCheck, ptIdCheck, beepCheck, grayscaleCheck;
	JTextField ptIdDurationField, scanDurationField, screenBlankField, logoutTimeoutField, occupyTimeoutField;
	JRadioButton dhcpRadio, fixedIpRadio, dnsAutoRadio, dnsManualRadio;
	CIPEdit ipEdit, maskEdit, gatewayEdit, dns1Edit, dns2Edit, syslogEdit, snmpEdit;
	JTextField programPortField, httpPortField, httpsPortField;
	JCheckBox syslogCheck, snmpCheck, smtpCheck;
	JTextField smtpServerField, smtpPortField, smtpFromField, smtpToField;
	JCheckBox ipFilterCheck, macFilterCheck, loginFailCheck;
	JList ipList, macList;
	/**
	 * loadFourthTab replaces both models and installs the new ones in the lists, so a save reads
	 * exactly what the lists show.
	 */
	DefaultListModel ipModel = new DefaultListModel(), macModel = new DefaultListModel();
	JButton ipAddButton, ipEditButton, ipDeleteButton, macAddButton, macEditButton, macDeleteButton;
	JTextField loginFailAllowedField, loginFailTimeoutField;
	JTextField portNameField;
	JComboBox osCombo, osLangCombo, accessModeCombo, exitMacroCombo;
	JCheckBox ntpCheck;
	JTextField ntpServerField, ntpServer2Field, ntpIntervalField, dateField, timeField;
	JButton syncTimeButton;
	JTree qvTree;
	/** the selected quick-view node */
	private CheckNode m_qvNode;

	public DeviceMgtPanel(IcardDialog osd) {
		m_icardOSD = osd;
		m_apply = new DeviceMgtPanelApplyButtonListener(this);
		// Strict parsing rejects values such as month 13 or minute 61 rather than rolling them
		// over into the next unit.
		m_dateTime.setLenient(false);
		// With no layout manager, every control depends on the bounds set in add and row.
		setLayout(null);
		tabbedPane = new JTabbedPane();

		// Each tab is built as newTab, then add and row calls, then endTab. The steps must stay in
		// this order because they share the m_order field.
		JPanel p = newTab();
		osdHotkeyCombo = row(p, "OSD Hotkey", new JComboBox(new String[] { "[Scroll Lock] [Scroll Lock]", "[Ctrl] [Ctrl]" }), 20, null);
		quickHotkeyCheck = add(p, new JCheckBox("Quick Hotkey"), 20, 50, 220, 22, new DeviceMgtPanelQuickHotkeyCheckListener(this));
		quickHotkeyCombo = add(p, new JComboBox(new String[] { "[Num Lock] + [-]", "[Ctrl] + [F12]" }), 250, 50, 200, 22, null);
		ptIdCheck = add(p, new JCheckBox("Port ID Display"), 20, 80, 220, 22, new DeviceMgtPanelPtIdCheckListener(this));
		ptIdPositionCombo = add(p, new JComboBox(new String[] { "Upper Left", "Upper Right", "Center", "Lower Left", "Lower Right" }),
				250, 80, 200, 22, new DeviceMgtPanelPtIdPositionComboListener(this));
		ptIdDurationField = row(p, "Port ID Display Duration (sec)", new JTextField(), 110, new DeviceMgtPanelPtIdDurationFieldListener(this));
		scanDurationField = row(p, "Scan Duration (sec)", new JTextField(), 140, new DeviceMgtPanelScanDurationFieldListener(this));
		screenBlankField = row(p, "Screen Blanker (min, 0 = off)", new JTextField(), 170, new DeviceMgtPanelScreenBlankFieldListener(this));
		logoutTimeoutField = row(p, "Logout Timeout (min, 0 = off)", new JTextField(), 200, new DeviceMgtPanelLogoutTimeoutFieldListener(this));
		occupyTimeoutField = row(p, "Occupy Timeout (sec)", new JTextField(), 230, new DeviceMgtPanelOccupyTimeoutFieldListener(this));
		// Combo index i stands for device code UIToLocalKBLan[i]; loading maps back through
		// LocalKBLanToUI, and saving indexes UIToLocalKBLan.
		String[] kbLang = new String[IcardDialog.UIToLocalKBLan.length];
		for (int i = 0; i < kbLang.length; i++)
			kbLang[i] = CiCardOSDProfile.languageNames[IcardDialog.UIToLocalKBLan[i]];
		kbLangCombo = row(p, "Keyboard Language", new JComboBox(kbLang), 260, new DeviceMgtPanelKbLangComboListener(this));
		beepCheck = add(p, new JCheckBox("Beeper"), 20, 290, 220, 22, null);
		grayscaleCheck = add(p, new JCheckBox("Grayscale"), 20, 320, 220, 22, null);
		// Tabs are added in the order 0 to 6, and startOperation depends on these indexes.
		firstTabFocus = endTab(p, "Operating Mode", true);

		p = newTab();
		ButtonGroup group = new ButtonGroup();
		dhcpRadio = add(p, new JRadioButton("Obtain IP address automatically (DHCP)"), 20, 20, 430, 22, new DeviceMgtPanelDhcpRadioListener(this));
		fixedIpRadio = add(p, new JRadioButton("Set IP address manually"), 20, 50, 430, 22, new DeviceMgtPanelFixedIpRadioListener(this));
		group.add(dhcpRadio);
		group.add(fixedIpRadio);
		ipEdit = row(p, "IP Address", new CIPEdit(), 80, null);
		maskEdit = row(p, "Subnet Mask", new CIPEdit(), 110, null);
		gatewayEdit = row(p, "Default Gateway", new CIPEdit(), 140, null);
		group = new ButtonGroup();
		dnsAutoRadio = add(p, new JRadioButton("Obtain DNS server address automatically"), 20, 170, 430, 22, new DeviceMgtPanelDnsAutoRadioListener(this));
		dnsManualRadio = add(p, new JRadioButton("Set DNS server address manually"), 20, 200, 430, 22, new DeviceMgtPanelDnsManualRadioListener(this));
		group.add(dnsAutoRadio);
		group.add(dnsManualRadio);
		dns1Edit = row(p, "Preferred DNS Server", new CIPEdit(), 230, null);
		dns2Edit = row(p, "Alternate DNS Server", new CIPEdit(), 260, null);
		programPortField = row(p, "Program Port", new JTextField(), 290, new DeviceMgtPanelProgramPortFieldListener(this));
		httpPortField = row(p, "HTTP Port", new JTextField(), 320, new DeviceMgtPanelHttpPortFieldListener(this));
		httpsPortField = row(p, "HTTPS Port", new JTextField(), 350, new DeviceMgtPanelHttpsPortFieldListener(this));
		secondTabFocus = endTab(p, "Network", true);

		p = newTab();
		syslogCheck = add(p, new JCheckBox("Enable Syslog"), 20, 20, 430, 22, new DeviceMgtPanelSyslogCheckListener(this));
		syslogEdit = row(p, "Syslog Server", new CIPEdit(), 50, null);
		snmpCheck = add(p, new JCheckBox("Enable SNMP Trap"), 20, 80, 430, 22, new DeviceMgtPanelSnmpCheckListener(this));
		snmpEdit = row(p, "SNMP Server", new CIPEdit(), 110, null);
		smtpCheck = add(p, new JCheckBox("Enable Report from SMTP Server"), 20, 140, 430, 22, new DeviceMgtPanelSmtpCheckListener(this));
		smtpServerField = row(p, "SMTP Server", new JTextField(), 170, new DeviceMgtPanelSmtpServerFieldListener(this));
		smtpPortField = row(p, "SMTP Port", new JTextField(), 200, new DeviceMgtPanelSmtpPortFieldListener(this));
		smtpFromField = row(p, "From", new JTextField(), 230, new DeviceMgtPanelSmtpFromFieldListener(this));
		smtpToField = row(p, "To", new JTextField(), 260, new DeviceMgtPanelSmtpToFieldListener(this));
		thirdTabFocus = endTab(p, "ANMS", true);

		p = newTab();
		ipFilterCheck = add(p, new JCheckBox("IP Filter Enable"), 20, 20, 300, 22, new DeviceMgtPanelIpFilterCheckListener(this));
		ipList = new JList(new DeviceMgtPanelIpListModel(this));
		add(p, new JScrollPane(ipList), 20, 50, 300, 200, null);
		ipAddButton = add(p, new JButton("Add"), 20, 260, 90, 25, new DeviceMgtPanelIpAddButtonListener(this));
		ipEditButton = add(p, new JButton("Edit"), 115, 260, 90, 25, new DeviceMgtPanelIpEditButtonListener(this));
		ipDeleteButton = add(p, new JButton("Delete"), 210, 260, 90, 25, new DeviceMgtPanelIpDeleteButtonListener(this));
		macFilterCheck = add(p, new JCheckBox("MAC Filter Enable"), 350, 20, 300, 22, new DeviceMgtPanelMacFilterCheckListener(this));
		macList = new JList(new DeviceMgtPanelMacListModel(this));
		add(p, new JScrollPane(macList), 350, 50, 300, 200, null);
		macAddButton = add(p, new JButton("Add"), 350, 260, 90, 25, new DeviceMgtPanelMacAddButtonListener(this));
		macEditButton = add(p, new JButton("Edit"), 445, 260, 90, 25, new DeviceMgtPanelMacEditButtonListener(this));
		macDeleteButton = add(p, new JButton("Delete"), 540, 260, 90, 25, new DeviceMgtPanelMacDeleteButtonListener(this));
		loginFailCheck = add(p, new JCheckBox("Login Failures Lockout"), 20, 310, 430, 22, new DeviceMgtPanelLoginFailCheckListener(this));
		loginFailAllowedField = row(p, "Allowed Attempts", new JTextField(), 340, new DeviceMgtPanelLoginFailAllowedFieldListener(this));
		loginFailTimeoutField = row(p, "Lockout Timeout (min)", new JTextField(), 370, new DeviceMgtPanelLoginFailTimeoutFieldListener(this));
		fourthTabFocus = endTab(p, "Security", true);

		p = newTab();
		portNameField = row(p, "Port Name", new JTextField(), 20, new DeviceMgtPanelPortNameFieldListener(this));
		osCombo = row(p, "OS", new JComboBox(CRfbClient.osNames), 50, null);
		String[] osLang = new String[IcardDialog.UItoOSLan.length];
		for (int i = 0; i < osLang.length; i++)
			osLang[i] = CiCardOSDProfile.languageNames[IcardDialog.UItoOSLan[i]];
		osLangCombo = row(p, "OS Language", new JComboBox(osLang), 80, null);
		accessModeCombo = row(p, "Access Mode", new JComboBox(CiCardOSDProfile.accessModeNames), 110, null);
		exitMacroCombo = row(p, "Exit Macro", new JComboBox(), 140, null);
		fifthTabFocus = endTab(p, "Port Configuration", true);

		p = newTab();
		ntpCheck = add(p, new JCheckBox("Enable Network Time (NTP)"), 20, 20, 430, 22, new DeviceMgtPanelNtpCheckListener(this));
		ntpServerField = row(p, "Preferred NTP Server", new JTextField(), 50, new DeviceMgtPanelNtpServerFieldListener(this));
		ntpServer2Field = row(p, "Alternate NTP Server", new JTextField(), 80, new DeviceMgtPanelNtpServer2FieldListener(this));
		ntpIntervalField = row(p, "Adjust Interval (hours)", new JTextField(), 110, new DeviceMgtPanelNtpIntervalFieldListener(this));
		dateField = row(p, "Date (yyyy-mm-dd)", new JTextField(), 140, new DeviceMgtPanelDateFieldListener(this));
		timeField = row(p, "Time (hh:mm:ss)", new JTextField(), 170, new DeviceMgtPanelTimeFieldListener(this));
		syncTimeButton = add(p, new JButton("Sync with PC"), 250, 200, 200, 25, new DeviceMgtPanelSyncTimeButtonListener(this));
		sixthTabFocus = endTab(p, "Date/Time", true);

		p = newTab();
		// Empty root until ShowQuickViewTree installs the real model.
		qvTree = new JTree(new DefaultTreeModel(new CheckNode(null, true, false)));
		qvTree.setRootVisible(false);
		qvTree.setShowsRootHandles(true);
		qvTree.setCellRenderer(new CheckRenderer());
		qvTree.addMouseListener(new DeviceMgtPanelQvTreeMouseListener(this));
		qvTree.addTreeSelectionListener(new DeviceMgtPanelQvTreeSelectionListener(this));
		qvTree.addKeyListener(new DeviceMgtPanelQvTreeKeyListener(this));
		add(p, new JScrollPane(qvTree), 20, 20, 650, 450, null);
		add(p, new JButton("Save"), 580, 490, 90, 25, new DeviceMgtPanelQvSaveButtonListener(this));
		// The quick-view tab has its own Save button instead of Apply, and its first control is
		// not kept.
		endTab(p, "Quick View", false);

		add(tabbedPane);
		tabbedPane.setBounds(0, 0, 700, 580);
		// installed after the tabs exist: it loads a tab each time it is selected
		tabbedPane.setModel(new DeviceMgtPanelTabSelectionModel(this));
	}

	public void setTabbedPaneSelectedPage(int page) {
		tabbedPane.setSelectedIndex(page);
	}

	// ---- layout helpers ----

	private JPanel newTab() {
		// Starts a fresh focus-order list that the following add calls fill.
		m_order = new Vector();
		JPanel p = new JPanel();
		p.setLayout(null);
		return p;
	}

	/** adds the Apply button, the tab's focus order and the tab; returns the first control */
	private Component endTab(JPanel p, String title, boolean apply) {
		if (apply)
			add(p, new JButton("Apply"), 580, 490, 90, 25, m_apply);
		// Making the tab its own focus cycle root keeps Tab and Shift+Tab moving through m_order
		// inside the tab.
		p.setFocusCycleRoot(true);
		p.setFocusTraversalPolicy(new MyOwnFocusTraversalPolicy(m_order));
		tabbedPane.addTab(title, p);
		// Index 0 is the first focusable control added; a tab with no such control would throw
		// here.
		return (Component) m_order.get(0);
	}

	private <T extends JComponent> T row(JPanel p, String label, T c, int y, ActionListener l) {
		// A row puts a 220-pixel label at x 20 and the control at x 250 on the same line.
		add(p, new JLabel(label), 20, y, 220, 22, null);
		return add(p, c, 250, y, 200, 22, l);
	}

	private <T extends JComponent> T add(JPanel p, T c, int x, int y, int w, int h, ActionListener l) {
		p.add(c);
		c.setBounds(x, y, w, h);
		if (c instanceof CIPEdit) {
			CIPEdit e = (CIPEdit) c;
			// An IP editor adds its four octet fields, so Tab moves through them one at a time.
			m_order.addAll(Arrays.asList(e.m_ip1, e.m_ip2, e.m_ip3, e.m_ip4));
		} else if (c instanceof JScrollPane)
			m_order.add(((JScrollPane) c).getViewport().getView());
		else if (!(c instanceof JLabel))
			m_order.add(c);
		// Only buttons, combo boxes and text fields receive the listener; any other component
		// ignores l.
		if (c instanceof AbstractButton)
			((AbstractButton) c).addActionListener(l);
		else if (c instanceof JComboBox)
			((JComboBox) c).addActionListener(l);
		else if (c instanceof JTextField)
			((JTextField) c).addActionListener(l);
		return c;
	}

	private static void enable(boolean on, JComponent... list) {
		for (int i = 0; i < list.length; i++)
			list[i].setEnabled(on);
	}

	/** Enter in a text field moves on to the next control */
	private static void next(ActionEvent evt) {
		((Component) evt.getSource()).transferFocus();
	}

	/** the UI index of a device code through one of IcardDialog's code-to-UI tables */
	private static int ui(int[] map, int code) {
		// Masking turns a signed byte into 0..255. A code outside the table, or one mapped to a
		// negative entry, falls back to UI index 0.
		code &= 0xFF;
		return code < map.length && map[code] >= 0 ? map[code] : 0;
	}

	private static int index(int value, JComboBox c) {
		// A value beyond the combo's items selects the first item instead of throwing.
		value &= 0xFF;
		return value < c.getItemCount() ? value : 0;
	}

	private static void setIP(CIPEdit e, byte[] ip) {
		// An all-zero address is shown as an empty field rather than as 0.0.0.0.
		if (ip[0] == 0 && ip[1] == 0 && ip[2] == 0 && ip[3] == 0)
			e.empty();
		else
			e.setIPAddress(ip);
	}

	/** the address, 0.0.0.0 for an empty optional field, or null (after a message) if invalid */
	private static byte[] ip(CIPEdit e, boolean optional) {
		// An empty optional field is stored as four zero bytes, which setIP shows as empty again.
		if (optional && e.isNullIPAddress())
			return new byte[4];
		byte[] b = e.getIPAddress();
		if (b == null) {
			IcardDialog.showErrorAndFocus(e.m_ip1, "Invalid IP address. Please try again.");
			return null;
		}
		// A copy is stored, so the configuration never holds the array the control returned.
		return b.clone();
	}

	/** the field's number, or -1 (after a message) if it is not in lo..hi */
	private int num(JTextField f, int lo, int hi) {
		try {
			// The value is parsed only after isFieldInRange accepts it. -1 can mark failure
			// because every lower bound used here is 0 or more.
			if (m_icardOSD.isFieldInRange(f, lo, hi))
				return Integer.parseInt(f.getText());
		} catch (NumberFormatException e) {
		}
		IcardDialog.showErrorAndFocus(f, "Please enter a number from " + lo + " to " + hi + ".");
		return -1;
	}

	// ---- tab 0: operating mode ----

	void loadFirstTab(CSysConfig cfg, CiCardOSDProfile prof) {
		OSD_PROF o = prof.OSDProfCfg;
		// Each HotKeyMode flag chooses combo item 1 when set and item 0 when clear.
		osdHotkeyCombo.setSelectedIndex((o.HotKeyMode & OSD_PROF.osdHotKey_1) != 0 ? 1 : 0);
		quickHotkeyCheck.setSelected((o.HotKeyMode & OSD_PROF.quickHotkeyEnb) != 0);
		quickHotkeyCombo.setSelectedIndex((o.HotKeyMode & OSD_PROF.quickHotKey) != 0 ? 1 : 0);
		// A duration of 0 means the port ID display is off, and the duration field is then left
		// empty.
		ptIdCheck.setSelected(o.PtIDispDuration != 0);
		ptIdPositionCombo.setSelectedIndex(index(o.ptIDHVposit, ptIdPositionCombo));
		ptIdDurationField.setText(o.PtIDispDuration == 0 ? "" : "" + (o.PtIDispDuration & 0xFF));
		scanDurationField.setText("" + (o.ScanDuration & 0xFF));
		screenBlankField.setText("" + (o.ScreenBlank & 0xFF));
		logoutTimeoutField.setText("" + (o.LogoutTimeout & 0xFF));
		occupyTimeoutField.setText("" + (prof.OccupyTimeout & 0xFF));
		kbLangCombo.setSelectedIndex(ui(IcardDialog.LocalKBLanToUI, prof.KbLangID));
		beepCheck.setSelected(prof.beepEnb != 0);
		grayscaleCheck.setSelected(prof.Grayscale != 0);
		// Passing null runs the enable handlers, which ignore the event, so the dependent controls
		// match the loaded check boxes.
		control3ActionPerformed(null);
		control4ActionPerformed(null);
	}

	private boolean saveFirstTab() {
		CiCardOSDProfile prof = ClientFrame.m_rfb.m_iCard;
		int dur = 0, scan, blank, logout, occupy;
		// The || chain stops at the first invalid field, so only one message is shown and nothing
		// is written. When Port ID Display is unchecked, dur stays 0, which stores the display as
		// off.
		if ((ptIdCheck.isSelected() && (dur = num(ptIdDurationField, 1, 255)) < 0) || (scan = num(scanDurationField, 1, 255)) < 0
				|| (blank = num(screenBlankField, 0, 30)) < 0 || (logout = num(logoutTimeoutField, 0, 180)) < 0
				|| (occupy = num(occupyTimeoutField, 0, 255)) < 0)
			return false;
		OSD_PROF o = prof.OSDProfCfg;
		// Clears the low four bits of HotKeyMode and ORs in the three choices; the higher bits are
		// kept as loaded.
		o.HotKeyMode = (byte) ((o.HotKeyMode & ~0x0F) | (quickHotkeyCheck.isSelected() ? OSD_PROF.quickHotkeyEnb : 0)
				| (quickHotkeyCombo.getSelectedIndex() == 1 ? OSD_PROF.quickHotKey : 0)
				| (osdHotkeyCombo.getSelectedIndex() == 1 ? OSD_PROF.osdHotKey_1 : 0));
		o.PtIDispDuration = (byte) dur;
		o.ptIDHVposit = (byte) ptIdPositionCombo.getSelectedIndex();
		o.ScanDuration = (byte) scan;
		o.ScreenBlank = (byte) blank;
		o.LogoutTimeout = (byte) logout;
		prof.OccupyTimeout = (byte) occupy;
		// Turns the combo index back into the device's keyboard language code.
		prof.KbLangID = (byte) IcardDialog.UIToLocalKBLan[kbLangCombo.getSelectedIndex()];
		prof.beepEnb = (byte) (beepCheck.isSelected() ? 1 : 0);
		prof.Grayscale = (byte) (grayscaleCheck.isSelected() ? 1 : 0);
		return true;
	}

	void control3ActionPerformed(ActionEvent evt) {
		enable(quickHotkeyCheck.isSelected(), quickHotkeyCombo);
	}

	void control4ActionPerformed(ActionEvent evt) {
		enable(ptIdCheck.isSelected(), ptIdPositionCombo, ptIdDurationField);
	}

	void control5ActionPerformed(ActionEvent evt) {
		// Enter in a text field moves focus on to the next control.
		next(evt);
	}

	void control6ActionPerformed(ActionEvent evt) {
		next(evt);
	}

	void control7ActionPerformed(ActionEvent evt) {
		next(evt);
	}

	void control8ActionPerformed(ActionEvent evt) {
		next(evt);
	}

	void control9ActionPerformed(ActionEvent evt) {
		next(evt);
	}

	// ---- tab 1: network ----

	void loadSecondTab(CSysConfig cfg) {
		(cfg.dhcp ? dhcpRadio : fixedIpRadio).setSelected(true);
		// Addresses are loaded even under DHCP; the edits are only disabled.
		setIP(ipEdit, cfg.ipAddress);
		setIP(maskEdit, cfg.subnetMask);
		setIP(gatewayEdit, cfg.gateway);
		enable(!cfg.dhcp, ipEdit, maskEdit, gatewayEdit);
		(cfg.dnsAuto ? dnsAutoRadio : dnsManualRadio).setSelected(true);
		setIP(dns1Edit, cfg.dns1);
		setIP(dns2Edit, cfg.dns2);
		enable(!cfg.dnsAuto, dns1Edit, dns2Edit);
		programPortField.setText("" + cfg.programPort);
		httpPortField.setText("" + cfg.httpPort);
		httpsPortField.setText("" + cfg.httpsPort);
	}

	private boolean saveSecondTab(CSysConfig cfg) {
		boolean fixed = fixedIpRadio.isSelected(), dns = dnsManualRadio.isSelected();
		byte[] a, m, g, d1, d2;
		int pp, hp, sp;
		// Under DHCP the address and mask may be left empty, and they are then stored as 0.0.0.0.
		// The gateway and both DNS servers are always optional. Ports must be 1..65535.
		if ((a = ip(ipEdit, !fixed)) == null || (m = ip(maskEdit, !fixed)) == null || (g = ip(gatewayEdit, true)) == null
				|| (d1 = ip(dns1Edit, true)) == null || (d2 = ip(dns2Edit, true)) == null
				|| (pp = num(programPortField, 1, 65535)) < 0 || (hp = num(httpPortField, 1, 65535)) < 0
				|| (sp = num(httpsPortField, 1, 65535)) < 0)
			return false;
		cfg.dhcp = !fixed;
		cfg.ipAddress = a;
		cfg.subnetMask = m;
		cfg.gateway = g;
		cfg.dnsAuto = !dns;
		cfg.dns1 = d1;
		cfg.dns2 = d2;
		cfg.programPort = pp;
		cfg.httpPort = hp;
		cfg.httpsPort = sp;
		return true;
	}

	void control10ActionPerformed(ActionEvent evt) {
		// DHCP chosen: the manual address fields cannot be edited.
		enable(false, ipEdit, maskEdit, gatewayEdit);
	}

	void control11ActionPerformed(ActionEvent evt) {
		enable(true, ipEdit, maskEdit, gatewayEdit);
	}

	void control12ActionPerformed(ActionEvent evt) {
		// Automatic DNS chosen: the manual DNS fields cannot be edited.
		enable(false, dns1Edit, dns2Edit);
	}

	void control13ActionPerformed(ActionEvent evt) {
		enable(true, dns1Edit, dns2Edit);
	}

	void control14ActionPerformed(ActionEvent evt) {
		next(evt);
	}

	void control16ActionPerformed(ActionEvent evt) {
		next(evt);
	}

	void control17ActionPerformed(ActionEvent evt) {
		next(evt);
	}

	// ---- tab 2: ANMS ----

	void loadThirdTab(CSysConfig cfg) {
		syslogCheck.setSelected(cfg.syslogEnable);
		setIP(syslogEdit, cfg.syslogServer);
		snmpCheck.setSelected(cfg.snmpEnable);
		setIP(snmpEdit, cfg.snmpServer);
		smtpCheck.setSelected(cfg.smtpEnable);
		smtpServerField.setText(cfg.smtpServer);
		smtpPortField.setText("" + cfg.smtpPort);
		smtpFromField.setText(cfg.smtpFrom);
		smtpToField.setText(cfg.smtpTo);
		control18ActionPerformed(null);
		control20ActionPerformed(null);
		control21ActionPerformed(null);
	}

	private boolean saveThirdTab(CSysConfig cfg) {
		byte[] sys, snmp;
		// Starts from the stored port, so a disabled SMTP section keeps its old port and its field
		// is not checked.
		int port = cfg.smtpPort;
		// A server address is required only when its check box is on; otherwise an empty field
		// becomes 0.0.0.0.
		if ((sys = ip(syslogEdit, !syslogCheck.isSelected())) == null || (snmp = ip(snmpEdit, !snmpCheck.isSelected())) == null
				|| (smtpCheck.isSelected() && (port = num(smtpPortField, 1, 65535)) < 0))
			return false;
		cfg.syslogEnable = syslogCheck.isSelected();
		cfg.syslogServer = sys;
		cfg.snmpEnable = snmpCheck.isSelected();
		cfg.snmpServer = snmp;
		cfg.smtpEnable = smtpCheck.isSelected();
		cfg.smtpServer = smtpServerField.getText();
		cfg.smtpPort = port;
		cfg.smtpFrom = smtpFromField.getText();
		cfg.smtpTo = smtpToField.getText();
		return true;
	}

	void control18ActionPerformed(ActionEvent evt) {
		enable(syslogCheck.isSelected(), syslogEdit);
	}

	void control20ActionPerformed(ActionEvent evt) {
		enable(snmpCheck.isSelected(), snmpEdit);
	}

	void control21ActionPerformed(ActionEvent evt) {
		enable(smtpCheck.isSelected(), smtpServerField, smtpPortField, smtpFromField, smtpToField);
	}

	void control22ActionPerformed(ActionEvent evt) {
		next(evt);
	}

	void control24ActionPerformed(ActionEvent evt) {
		next(evt);
	}

	void control25ActionPerformed(ActionEvent evt) {
		next(evt);
	}

	void control26ActionPerformed(ActionEvent evt) {
		next(evt);
	}

	// ---- tab 3: security ----

	void loadFourthTab(CSysConfig cfg) {
		ipFilterCheck.setSelected(cfg.ipFilterEnable);
		// New models are built on every load, so list edits that were not applied are dropped when
		// the tab loads again.
		ipModel = new DefaultListModel();
		for (int i = 0; i < cfg.ipFilters.size(); i++)
			ipModel.addElement(cfg.ipFilters.elementAt(i));
		ipList.setModel(ipModel);
		macFilterCheck.setSelected(cfg.macFilterEnable);
		macModel = new DefaultListModel();
		for (int i = 0; i < cfg.macFilters.size(); i++)
			macModel.addElement(cfg.macFilters.elementAt(i));
		macList.setModel(macModel);
		loginFailCheck.setSelected(cfg.loginFailEnable);
		loginFailAllowedField.setText("" + cfg.loginFailAllowed);
		loginFailTimeoutField.setText("" + cfg.loginFailTimeout);
		control27ActionPerformed(null);
		control32ActionPerformed(null);
		control36ActionPerformed(null);
	}

	private boolean saveFourthTab(CSysConfig cfg) {
		// With lockout off, the stored values are kept and the two fields are not checked.
		int allowed = cfg.loginFailAllowed, timeout = cfg.loginFailTimeout;
		if (loginFailCheck.isSelected()
				&& ((allowed = num(loginFailAllowedField, 1, 255)) < 0 || (timeout = num(loginFailTimeoutField, 1, 255)) < 0))
			return false;
		cfg.ipFilterEnable = ipFilterCheck.isSelected();
		// The models are copied into new Vectors, so later list edits do not reach cfg until the
		// next Apply.
		cfg.ipFilters = new Vector(Arrays.asList(ipModel.toArray()));
		cfg.macFilterEnable = macFilterCheck.isSelected();
		cfg.macFilters = new Vector(Arrays.asList(macModel.toArray()));
		cfg.loginFailEnable = loginFailCheck.isSelected();
		cfg.loginFailAllowed = allowed;
		cfg.loginFailTimeout = timeout;
		return true;
	}

	/** adds (index -1) or replaces an IP range through CIPFilterDialog */
	private void editIpFilter(int index) {
		CIPFilterDialog dlg = new CIPFilterDialog(m_icardOSD, true);
		if (index >= 0) {
			CIPFilterData d = (CIPFilterData) ipModel.get(index);
			dlg.showAddresses(d.getFromFilter(), d.getToFilter());
		}
		// Cancelling the dialog leaves the list unchanged.
		if (!dlg.showDialog())
			return;
		// Filled by readAddresses; a new CIPFilterData is built from them whether the entry is
		// added or replaced.
		int[] from = new int[5], to = new int[5];
		dlg.readAddresses(from, to);
		if (index < 0)
			ipModel.addElement(new CIPFilterData(from, to));
		else
			ipModel.set(index, new CIPFilterData(from, to));
	}

	/** adds (index -1) or replaces a MAC address typed as six hex bytes */
	private void editMacFilter(int index) {
		// When editing, the dialog starts with the existing entry's string form.
		String s = JOptionPane.showInputDialog(m_icardOSD, "MAC Address (XX-XX-XX-XX-XX-XX)", index < 0 ? "" : macModel.get(index));
		if (s == null)
			return;
		// Fields may be separated by - or :, so 00-1A-2B-3C-4D-5E and 00:1A:2B:3C:4D:5E both give
		// the same six bytes.
		String[] f = s.trim().split("[-:]");
		byte[] mac = new byte[6];
		try {
			if (f.length != 6)
				throw new NumberFormatException();
			for (int i = 0; i < 6; i++) {
				int v = Integer.parseInt(f[i], 16);
				// Fields parsed as negative or above 0xFF (for example "100", which is 256) are
				// rejected with the same message as a wrong field count.
				if (v < 0 || v > 255)
					throw new NumberFormatException();
				mac[i] = (byte) v;
			}
		} catch (NumberFormatException e) {
			CTools.showMessageDialog(m_icardOSD, "Invalid MAC address. Please try again.", "Message", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		if (index < 0)
			macModel.addElement(new CMacFilterData(mac));
		else
			macModel.set(index, new CMacFilterData(mac));
	}

	void control27ActionPerformed(ActionEvent evt) {
		// The list and its buttons are usable only while the IP filter is enabled.
		enable(ipFilterCheck.isSelected(), ipList, ipAddButton, ipEditButton, ipDeleteButton);
	}

	void control29ActionPerformed(ActionEvent evt) {
		editIpFilter(-1);
	}

	void control30ActionPerformed(ActionEvent evt) {
		// Edit and Delete do nothing when no row is selected.
		if (ipList.getSelectedIndex() >= 0)
			editIpFilter(ipList.getSelectedIndex());
	}

	void control31ActionPerformed(ActionEvent evt) {
		if (ipList.getSelectedIndex() >= 0)
			ipModel.remove(ipList.getSelectedIndex());
	}

	void control32ActionPerformed(ActionEvent evt) {
		enable(macFilterCheck.isSelected(), macList, macAddButton, macEditButton, macDeleteButton);
	}

	void control33ActionPerformed(ActionEvent evt) {
		editMacFilter(-1);
	}

	void control34ActionPerformed(ActionEvent evt) {
		if (macList.getSelectedIndex() >= 0)
			editMacFilter(macList.getSelectedIndex());
	}

	void control35ActionPerformed(ActionEvent evt) {
		if (macList.getSelectedIndex() >= 0)
			macModel.remove(macList.getSelectedIndex());
	}

	void control36ActionPerformed(ActionEvent evt) {
		enable(loginFailCheck.isSelected(), loginFailAllowedField, loginFailTimeoutField);
	}

	void control37ActionPerformed(ActionEvent evt) {
		next(evt);
	}

	void control38ActionPerformed(ActionEvent evt) {
		next(evt);
	}

	// ---- tab 4: port configuration of the port selected in the tree ----

	void loadFifthTab() {
		// Port 255 marks a station or the root being selected in the tree.
		updatePortConfigPage(IcardDialog.m_currentPort != 255);
	}

	/** reloads the page; a station or the root (valid false) leaves it empty and disabled */
	public void updatePortConfigPage(boolean valid) {
		int s = IcardDialog.m_currentStation, p = IcardDialog.m_currentPort;
		CiCardOSDProfile card = ClientFrame.m_rfb.m_iCard;
		CSysConfig cfg = ClientFrame.m_rfb.config;
		// Indexes outside 0..15, or a port with no dongle record, also count as invalid.
		valid = valid && s >= 0 && s < 16 && p >= 0 && p < 16 && card.DongInfo[s][p] != null;
		enable(valid, portNameField, osCombo, osLangCombo, accessModeCombo, exitMacroCombo);
		// The macro list is rebuilt on every call: "None" at index 0, then macroCount names, so
		// combo index m stands for macroNames[m - 1].
		exitMacroCombo.removeAllItems();
		exitMacroCombo.addItem("None");
		for (int i = 0; i < cfg.macroCount; i++)
			exitMacroCombo.addItem(CTools.getStringNameUTF8(cfg.macroNames[i]));
		if (!valid) {
			portNameField.setText("");
			return;
		}
		DONGLE_INFO d = card.DongInfo[s][p];
		portNameField.setText(card.PortName[s][p]);
		osCombo.setSelectedIndex(index(d.os, osCombo));
		osLangCombo.setSelectedIndex(ui(IcardDialog.OSLanToUI, d.osLanguage));
		accessModeCombo.setSelectedIndex(index(d.accessMode, accessModeCombo));
		// Selects by name. After the rebuild "None" is selected, and a name that is not in the
		// list leaves it that way.
		exitMacroCombo.setSelectedItem(CTools.getStringNameUTF8(card.MacroNameList[s][p]));
	}

	private boolean saveFifthTab() {
		int s = IcardDialog.m_currentStation, p = IcardDialog.m_currentPort;
		CiCardOSDProfile card = ClientFrame.m_rfb.m_iCard;
		// The field is disabled exactly when updatePortConfigPage found no valid port, so nothing
		// is saved or sent.
		if (!portNameField.isEnabled())
			return false;
		String name = portNameField.getText();
		// The limit counts UTF-8 bytes, not characters: 16 ASCII letters pass, but nine two-byte
		// letters (18 bytes) fail.
		if (name.getBytes(StandardCharsets.UTF_8).length > 16) {
			IcardDialog.showErrorAndFocus(portNameField, "The port name can have at most 16 bytes.");
			return false;
		}
		card.PortName[s][p] = name;
		DONGLE_INFO d = card.DongInfo[s][p];
		d.os = (byte) osCombo.getSelectedIndex();
		d.osLanguage = (byte) IcardDialog.UItoOSLan[osLangCombo.getSelectedIndex()];
		d.accessMode = (byte) accessModeCombo.getSelectedIndex();
		int m = exitMacroCombo.getSelectedIndex();
		// The whole name buffer is cleared first, so "None" (index 0) stores all zeros and a
		// shorter name leaves no old bytes behind.
		Arrays.fill(card.MacroNameList[s][p], (byte) 0);
		if (m > 0)
			System.arraycopy(ClientFrame.m_rfb.config.macroNames[m - 1], 0, card.MacroNameList[s][p], 0, 64);
		return true;
	}

	void control39ActionPerformed(ActionEvent evt) {
		next(evt);
	}

	// ---- tab 5: date and time ----

	void loadSixthTab(CSysConfig cfg) {
		ntpCheck.setSelected(cfg.ntpEnable);
		ntpServerField.setText(cfg.ntpServer);
		ntpServer2Field.setText(cfg.ntpServer2);
		ntpIntervalField.setText("" + cfg.ntpInterval);
		// A stored time of 0 shows the PC's current time instead. The stored value is in seconds
		// and Date takes milliseconds.
		Date t = cfg.dateTime == 0 ? new Date() : new Date(cfg.dateTime * 1000);
		dateField.setText(m_date.format(t));
		timeField.setText(m_time.format(t));
		control40ActionPerformed(null);
	}

	private boolean saveSixthTab(CSysConfig cfg) {
		int interval = cfg.ntpInterval;
		long t = cfg.dateTime;
		// The interval is checked only when NTP is on; otherwise the stored value is kept.
		if (ntpCheck.isSelected() && (interval = num(ntpIntervalField, 1, 255)) < 0)
			return false;
		if (!ntpCheck.isSelected()) {
			try {
				// The manual date and time are parsed only when NTP is off, and are stored as
				// seconds since the epoch.
				t = m_dateTime.parse(dateField.getText() + " " + timeField.getText()).getTime() / 1000;
			} catch (ParseException e) {
				IcardDialog.showErrorAndFocus(dateField, "Invalid date or time.");
				return false;
			}
		}
		cfg.ntpEnable = ntpCheck.isSelected();
		cfg.ntpServer = ntpServerField.getText();
		cfg.ntpServer2 = ntpServer2Field.getText();
		cfg.ntpInterval = interval;
		cfg.dateTime = t;
		return true;
	}

	void control40ActionPerformed(ActionEvent evt) {
		// NTP fields and manual date/time fields are never enabled together.
		enable(ntpCheck.isSelected(), ntpServerField, ntpServer2Field, ntpIntervalField);
		enable(!ntpCheck.isSelected(), dateField, timeField, syncTimeButton);
	}

	void control41ActionPerformed(ActionEvent evt) {
		next(evt);
	}

	void control42ActionPerformed(ActionEvent evt) {
		next(evt);
	}

	void control43ActionPerformed(ActionEvent evt) {
		next(evt);
	}

	void control44ActionPerformed(ActionEvent evt) {
		next(evt);
	}

	void control45ActionPerformed(ActionEvent evt) {
		next(evt);
	}

	/** Sync with PC: the local date and time */
	void control46ActionPerformed(ActionEvent evt) {
		// Fills in the fields only; the device changes only when Apply is pressed.
		Date now = new Date();
		dateField.setText(m_date.format(now));
		timeField.setText(m_time.format(now));
	}

	// ---- Apply (DeviceMgtPanelApplyButtonListener) ----

	/** saves the visible tab: the OSD profile (tab 0), the port configuration (tab 4) or the configuration */
	void startOperation() {
		// A save method that rejects a field returns false after its own message, and then nothing
		// is sent. The quick-view tab (6) is not handled here.
		CSysConfig cfg = ClientFrame.m_rfb.config;
		int tab = tabbedPane.getSelectedIndex();
		try {
			if (tab == 0 && saveFirstTab()) {
				// The OSD tab sends two separate pieces of data, the profile config and the
				// profile.
				ClientFrame.m_rfb.saveOSDProfCfg();
				ClientFrame.m_rfb.saveOSDProfile();
			} else if (tab == 4 && saveFifthTab()) {
				ClientFrame.m_rfb.savePortConfig(IcardDialog.m_currentStation, IcardDialog.m_currentPort);
				// The port tree is refreshed because the port name may have changed.
				m_icardOSD.updatePortTree();
			} else if ((tab == 1 && saveSecondTab(cfg)) || (tab == 2 && saveThirdTab(cfg)) || (tab == 3 && saveFourthTab(cfg))
					|| (tab == 5 && saveSixthTab(cfg)))
				m_icardOSD.saveConfig();
		} catch (IOException e) {
			// A failed send is only printed; the user sees no message.
			e.printStackTrace();
		}
	}

	// ---- tab 6: quick view ----

	/** check boxes of stations and ports from the working copy QuickView */
	void ShowQuickViewTree() {
		CiCardOSDProfile card = ClientFrame.m_rfb.m_iCard;
		CheckNode root = new CheckNode(new QvTreeNode("root", 255, 255), true, false);
		// Stations are listed in order until the first one with no ports, up to 16.
		for (int i = 0; i < 16 && card.portNo[i] != 0; i++) {
			CheckNode st = new CheckNode(new QvTreeNode(ClientFrame.m_rfb.getDeviceMsg(i), i, 255), true, false);
			for (int j = 0; j < card.portNo[i]; j++)
				st.add(new CheckNode(new QvTreeNode(card.PortName[i][j], i, j), false, ClientFrame.m_rfb.getQuickViewMode(i, j) == 1));
			root.add(st);
			stationState(st);
		}
		// The old selection belongs to the replaced model, so it is cleared.
		m_qvNode = null;
		qvTree.setModel(new DefaultTreeModel(root));
		portTreePanel.expandTree(qvTree);
	}

	/** a station is checked when all its ports are */
	private static void stationState(CheckNode st) {
		// A station with no ports stays unchecked.
		boolean all = st.getChildCount() > 0;
		for (Enumeration e = st.children(); e.hasMoreElements();)
			all &= ((CheckNode) e.nextElement()).isSelected();
		st.setSelected(all);
	}

	/** toggles a port, or all ports of a station, in QuickView */
	private void toggle(CheckNode node) {
		// A station node (one that allows children) toggles all of its ports; a port node toggles
		// only itself. on is the opposite of the clicked node's state, so clicking an unchecked,
		// partly filled station checks every port.
		CheckNode st = node.getAllowsChildren() ? node : (CheckNode) node.getParent();
		boolean on = !node.isSelected();
		byte[] qv = ClientFrame.m_rfb.m_iCard.QuickView;
		for (Enumeration e = st.children(); e.hasMoreElements();) {
			CheckNode n = (CheckNode) e.nextElement();
			if (node == st || node == n) {
				QvTreeNode q = (QvTreeNode) n.getUserObject();
				// One bit per port, 16 per station. Station 2, port 5 gives bit 37, which is byte
				// 4, bit 5.
				int bit = 16 * q.station + q.port;
				qv[bit >> 3] = (byte) (on ? qv[bit >> 3] | (1 << (bit & 7)) : qv[bit >> 3] & ~(1 << (bit & 7)));
				n.setSelected(on);
			}
		}
		// Recomputed after every change, so the station shows checked only while all of its ports
		// are.
		stationState(st);
		// Marks QuickView as changed but not yet saved.
		m_icardOSD.quickViewLoaded = false;
		qvTree.repaint();
		m_icardOSD.m_portTreeDlg.repaint();
	}

	void onMouseClicked(MouseEvent e) {
		int row = qvTree.getRowForLocation(e.getX(), e.getY());
		if (row < 0)
			return;
		Rectangle r = qvTree.getRowBounds(row);
		// Only a click inside the check box area of a row toggles it; a click elsewhere on the row
		// only selects it.
		if (e.getX() < r.x + ((CheckRenderer) qvTree.getCellRenderer()).getCheckBoxSize().width)
			toggle((CheckNode) qvTree.getPathForRow(row).getLastPathComponent());
	}

	void treeValueChanged(TreeSelectionEvent e) {
		m_qvNode = (CheckNode) qvTree.getLastSelectedPathComponent();
	}

	void onKeyPressed(KeyEvent e) {
		// Space toggles the node last selected in the tree.
		if (e.getKeyCode() == KeyEvent.VK_SPACE && m_qvNode != null)
			toggle(m_qvNode);
	}

	/** Save: sends QuickView and makes it the saved copy QuickView2 */
	void control50ActionPerformed(ActionEvent evt) {
		CiCardOSDProfile card = ClientFrame.m_rfb.m_iCard;
		try {
			ClientFrame.m_rfb.saveQuickView();
		} catch (IOException e) {
			e.printStackTrace();
			// On failure it returns before the copy, so QuickView2 still holds the last saved
			// state.
			return;
		}
		// 32 bytes hold 256 bits, enough for 16 stations of 16 ports each.
		CTools.copyByteArray(card.QuickView, card.QuickView2, 32);
		m_icardOSD.quickViewLoaded = true;
		m_icardOSD.m_portTreeDlg.showTree();
	}
}
