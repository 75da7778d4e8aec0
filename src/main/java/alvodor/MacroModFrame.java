/*
 * Manages three lists kept by HotkeyManager: system hotkeys, user macros and device macros, each
 * shown through its own MacTableModel and JTable. Every button, the filter and the MacroToolbar
 * send action strings to dealCommand. Recording runs in a fixed order: startRecord hides this
 * dialog, shows the toolbar and routes video-view keys to m_recorder, record appends KbMsData to
 * m_recorded, and stopRecord removes the routing and stores the keys as the target's macro keys or
 * hotkey. Device-list changes are written to the device at once; user-list changes go through
 * convertAndMarkChanged.
 */
package alvodor;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * The macro manager: the system hotkeys (enable, hotkey), the user macros (record, hotkey, edit,
 * play, delete, filter, import, export) and the macros kept on the device. Modeless, so that keys typed in the video view can be recorded
 * while the MacroToolbar shows.
 */
public class MacroModFrame extends JDialog {
	HotkeyManager m_hm = HotkeyManager.getInstance();
	MacTableModel m_sysData = new MacTableModel(this);
	JTable m_sysTable = new JTable();
	MacTableModel m_data = new MacTableModel(this);
	JTable m_table = new JTable();
	MacTableModel m_devData = new MacTableModel(this);
	JTable m_devTable = new JTable();
	JTextField m_filterText = new JTextField();
	JComboBox m_filterColumn = new JComboBox(new String[] { "Name", "Macro" });
	MacroToolbar m_toolbar;
	MacEditTableModel m_keysModel;

	/** the recording: its keys, the macro it is for, 0 = macro keys / 1 = hotkey, paused or not */
	Vector m_recorded;
	/**
	 * The macro being recorded; after Add it is not yet in the macro list and joins it only when
	 * the recording is kept.
	 */
	MacroData m_recordTarget;
	int m_recordFrom;
	/**
	 * False while paused; record drops keys then.
	 */
	boolean m_recording;
	/**
	 * Time of the last recorded key in milliseconds, 0 before the first so that key's delay is 0.
	 */
	long m_lastKeyTime;

	/** gets every key of the video view (KeyProcessor.setMacroFrameKeyListener) while recording */
	KeyListener m_recorder = new KeyListener() {
		public void keyPressed(KeyEvent e) {
			// 32769 marks a press and 32770 a release; playDeviceMacro treats every state other
			// than 32770 as a press.
			record(e, 32769);
		}

		public void keyReleased(KeyEvent e) {
			record(e, 32770);
		}

		public void keyTyped(KeyEvent e) {
		}
	};

	ActionListener m_listener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			dealCommand(e.getActionCommand());
		}
	};

	public MacroModFrame(Frame parent) {
		super(parent, "Macros", false);
		getContentPane().setLayout(null);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		m_data.setColumnName(1, "Enable"); // MacroImportDialog renames the shared title
		addLabel("System Hotkeys", 10, 200);
		// The system hotkey names cannot be edited in the table.
		m_sysData.setNameColumnEditable(false);
		m_sysData.setDataSource(m_hm.getSystemHotkeyList());
		addTable(m_sysTable, m_sysData, 35, 150);
		// Model columns 1 to 3 are shown for system hotkeys, 1 to 5 for user macros and 2 to 4 for
		// device macros, so the device table has no Enable checkbox.
		MacroModFrame.DisplayTable(m_sysTable, 1, 3);
		addButton("Hotkey", "SystemHotkey", 10, 190, 64);

		addLabel("Filter", 225, 50);
		m_filterColumn.setBounds(60, 225, 90, 22);
		m_filterText.setBounds(155, 225, 200, 22);
		// A new column choice and Enter in the text field both rerun the filter through the same
		// Filter command.
		m_filterColumn.addActionListener(m_listener);
		m_filterText.addActionListener(m_listener);
		m_filterColumn.setActionCommand("Filter");
		m_filterText.setActionCommand("Filter");
		getContentPane().add(m_filterColumn);
		getContentPane().add(m_filterText);
		m_data.setDataSource(m_hm.getMacroDataList());
		addTable(m_table, m_data, 255, 150);
		MacroModFrame.DisplayTable(m_table, 1, 5);
		m_table.getTableHeader().addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				MacroModFrame.tableHeaderClicked(m_table, e);
			}
		});
		String[] cmds = { "Add", "Record", "Hotkey", "Edit", "Delete", "Play", "Import", "Export" };
		// Eight buttons of width 64, placed 66 pixels apart in one row.
		for (int i = 0; i < cmds.length; i++)
			addButton(cmds[i], cmds[i], 10 + 66 * i, 410, 64);

		addLabel("Device Macros", 445, 200);
		m_devData.setNameColumnEditable(false);
		m_devData.setDataSource(m_hm.getServerMacroDataList());
		addTable(m_devTable, m_devData, 470, 110);
		MacroModFrame.DisplayTable(m_devTable, 2, 4);
		addButton("Play", "DevicePlay", 10, 585, 64);
		addButton("Delete", "DeviceDelete", 76, 585, 64);
		addButton("Copy to Device", "DeviceCopy", 142, 585, 130);
		addButton("Close", "Close", 466, 585, 64);

		setResizable(false);
		setSize(550, 650);
		setLocationRelativeTo(parent);
		// The dialog is registered with ClientFrame.translater and translated at once, before it
		// is first shown.
		ClientFrame.translater.addContainer(this);
		ClientFrame.translater.translateContainer(this);
	}

	private void addLabel(String text, int y, int w) {
		JLabel label = new JLabel(text);
		label.setBounds(10, y, w, 22);
		getContentPane().add(label);
	}

	private void addTable(JTable t, TableModel m, int y, int h) {
		t.getTableHeader().setReorderingAllowed(false);
		// Turned off before setModel so the table makes no columns of its own; DisplayTable adds
		// only the chosen ones.
		t.setAutoCreateColumnsFromModel(false);
		t.setModel(m);
		JScrollPane sp = new JScrollPane(t);
		sp.setBounds(10, y, 525, h);
		getContentPane().add(sp);
	}

	private void addButton(String text, String cmd, int x, int y, int w) {
		JButton b = new JButton(text);
		b.setMargin(new java.awt.Insets(0, 0, 0, 0));
		b.setActionCommand(cmd);
		b.addActionListener(m_listener);
		b.setBounds(x, y, w, 25);
		getContentPane().add(b);
	}

	/** the selected user macro, null (with a message) when none */
	private MacroData selected() {
		int row = m_table.getSelectedRow();
		if (row < 0) {
			showMessage(ResourceManager.getInstance().getString("Please select a macro"));
			return null;
		}
		// The view row is turned into a model row because the filter can hide rows, so the two
		// indices can differ.
		return (MacroData) m_hm.getMacroDataList().get(m_data.toModelRow(row));
	}

	void dealCommand(String cmd) {
		Vector list = m_hm.getMacroDataList();
		Vector devList = m_hm.getServerMacroDataList();
		MacroData md;
		if (cmd.equals("Filter")) {
			String text = m_filterText.getText();
			m_data.setFilter(m_filterColumn.getSelectedIndex(), text.length() == 0 ? "" : text);
		} else if (cmd.equals("Add")) {
			md = new MacroData();
			// Picks the first free default name: md.name starts null so the loop runs at least
			// once, trying Macro plus n from list size + 1 upward while checkNameDup reports the
			// name; with 3 macros and Macro4 taken the name becomes Macro5.
			for (int n = list.size() + 1; md.name == null || m_hm.checkNameDup(list, md, md.name); n++)
				md.name = "Macro" + n;
			md.setUserdata1(1, false);
			// The new macro goes straight into recording its keys; it joins the list only when the
			// recording ends with Done.
			startRecord(md, 0);
		} else if (cmd.equals("Record") || cmd.equals("Hotkey")) {
			if ((md = selected()) != null)
				startRecord(md, cmd.equals("Hotkey") ? 1 : 0);
		} else if (cmd.equals("SystemHotkey")) {
			if (m_sysTable.getSelectedRow() >= 0)
				startRecord((MacroData) m_hm.getSystemHotkeyList().get(m_sysTable.getSelectedRow()), 1);
		} else if (cmd.equals("Edit")) {
			if ((md = selected()) != null)
				showKeys(md.getMacrokey());
		} else if (cmd.equals("Delete")) {
			int[] rows = m_table.getSelectedRows();
			// Removed from the last selected row backward so the smaller indices stay valid while
			// removing.
			for (int i = rows.length - 1; i >= 0; i--)
				list.remove(m_data.toModelRow(rows[i]));
			m_hm.convertAndMarkChanged();
			m_data.fireTableDataChanged();
		} else if (cmd.equals("Play")) {
			if (m_table.getSelectedRow() >= 0)
				m_hm.playMacro(this, HotkeyManager.PLAY_USERDEF, m_data.toModelRow(m_table.getSelectedRow()));
		} else if (cmd.equals("Import") || cmd.equals("Export")) {
			JFileChooser fc = new JFileChooser();
			boolean imp = cmd.equals("Import");
			if ((imp ? fc.showOpenDialog(this) : fc.showSaveDialog(this)) != JFileChooser.APPROVE_OPTION)
				return;
			if (imp)
				importMacros(fc.getSelectedFile());
			else
				exportMacros(fc.getSelectedFile());
		} else if (cmd.equals("DevicePlay")) {
			if (m_devTable.getSelectedRow() >= 0)
				playDeviceMacro((MacroData) devList.get(m_devTable.getSelectedRow()));
		} else if (cmd.equals("DeviceDelete") || cmd.equals("DeviceCopy")) {
			if (cmd.equals("DeviceDelete")) {
				if (m_devTable.getSelectedRow() < 0)
					return;
				devList.remove(m_devTable.getSelectedRow());
			} else {
				if ((md = selected()) == null)
					return;
				// A copy is refused when the device list already holds a macro of that name.
				if (m_hm.checkNameDup(devList, null, md.name)) {
					showMessage(ResourceManager.getInstance().getString("Name") + " \"" + md.name + "\" "
							+ ResourceManager.getInstance().getString("already exists") + "!");
					return;
				}
				devList.add(new MacroData(md));
			}
			m_devData.fireTableDataChanged();
			// Every change to the device list goes to the device at once through saveSystemMacro;
			// an IOException is only shown, and the list keeps the change.
			try {
				ClientFrame.m_rfb.saveSystemMacro();
			} catch (IOException e) {
				showMessage(e.toString());
			}
		} else if (cmd.equals("Close")) {
			dispose();
		} else if (cmd.equals("RecordControl")) {
			// a hotkey recording starts over ("Clear"), a macro recording pauses or goes on
			if (m_recordFrom == 1) {
				m_recorded.clear();
			} else {
				m_recording = !m_recording;
				m_toolbar.PauseBtn.setText(ResourceManager.getInstance().getString(m_recording ? "Pause" : "Record"));
			}
			// m_keysModel belongs to the last key list opened, which is refreshed after the
			// change.
			if (m_keysModel != null)
				m_keysModel.fireTableDataChanged();
			// Input focus goes back to ClientFrame after the toolbar click has taken it.
			ClientFrame.getInstance().requestInputFocus();
		} else if (cmd.equals("Done") || cmd.equals("Cancel")) {
			stopRecord(cmd.equals("Done"));
		} else if (cmd.equals("Show")) {
			showKeys(m_recorded);
		}
	}

	/** hides the manager and records the keys of the video view into a new list */
	void startRecord(MacroData md, int from) {
		m_recordTarget = md;
		m_recordFrom = from;
		// A new Vector each time, so a cancelled recording leaves the target's keys as they were.
		m_recorded = new Vector();
		m_recording = true;
		m_lastKeyTime = 0;
		// The toolbar is created once and reused; closing its window ends the recording as Cancel.
		if (m_toolbar == null) {
			m_toolbar = new MacroToolbar(ClientFrame.getInstance(), m_listener);
			m_toolbar.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					stopRecord(false);
				}
			});
		}
		// A macro recording resets the pause button's text, which a paused earlier recording may
		// have left reading Record.
		if (from == 1)
			m_toolbar.setFrom(from);
		else
			m_toolbar.PauseBtn.setText(ResourceManager.getInstance().getString("Pause"));
		// Hotkey detection stays off until stopRecord, and the video view's keys go to m_recorder
		// meanwhile.
		m_hm.setHotkeyDetectEnable(false);
		ClientFrame.getInstance().m_keyboard.setMacroFrameKeyListener(m_recorder);
		// The dialog stays hidden during recording; stopRecord shows it again.
		setVisible(false);
		m_toolbar.setVisible(true);
		ClientFrame.getInstance().requestInputFocus();
	}

	void record(KeyEvent e, int state) {
		if (!m_recording)
			return;
		KbMsData key = new KbMsData();
		long now = System.currentTimeMillis();
		// The delay is the milliseconds since the previous recorded key: keys at 1000 and 1250 ms
		// get delays 0 and 250. Keys dropped while paused do not move m_lastKeyTime, so the first
		// key after a pause carries the paused time in its delay.
		key.delay = m_lastKeyTime == 0 ? 0 : (int) (now - m_lastKeyTime);
		m_lastKeyTime = now;
		key.keyCode = e.getKeyCode();
		key.keyLocation = e.getKeyLocation();
		key.state = state;
		m_recorded.add(key);
		// Keeps an open key list current while keys arrive.
		if (m_keysModel != null)
			m_keysModel.fireTableDataChanged();
	}

	/** keep: Done (the keys become the macro's keys or hotkey; a clashing hotkey is refused) */
	void stopRecord(boolean keep) {
		// The routing is removed first whatever keep is, so Cancel and closing the toolbar also
		// restore normal key handling.
		ClientFrame.getInstance().m_keyboard.setMacroFrameKeyListener(null);
		m_hm.setHotkeyDetectEnable(true);
		m_toolbar.setVisible(false);
		MacroData md = m_recordTarget;
		if (keep && m_recordFrom == 1) {
			// The new hotkey is set before the check because checkHotkeyConflict takes the macro
			// itself; on a clash the old hotkey is put back.
			Vector old = md.getHotkey();
			md.setHotkey(m_recorded);
			if (m_hm.checkHotkeyConflict(md)) {
				md.setHotkey(old);
				showMessage(ResourceManager.getInstance().getString("Hotkey") + " \"" + HotkeyManager.getHotkeyText(m_recorded)
						+ "\" " + ResourceManager.getInstance().getString("conflicts with another hotkey") + "!");
			}
		} else if (keep) {
			md.setMacrokey(m_recorded);
			// The macro made by Add is appended here; a macro already in the list is only updated.
			if (!m_hm.getMacroDataList().contains(md))
				m_hm.getMacroDataList().add(md);
		}
		if (keep)
			m_hm.convertAndMarkChanged();
		// Both tables are refreshed and the dialog reappears on every path, kept or not.
		m_data.fireTableDataChanged();
		m_sysData.fireTableDataChanged();
		setVisible(true);
	}

	/** the keys (MacEditTableModel) with a Delete button for the selected ones */
	void showKeys(final Vector keys) {
		JDialog dlg = new JDialog(this, ResourceManager.getInstance().getString("Macro"), false);
		// Replaces the previous model so record and RecordControl refresh the most recent key
		// list.
		m_keysModel = new MacEditTableModel();
		m_keysModel.setDataSource(keys);
		final JTable t = new JTable(m_keysModel);
		JScrollPane sp = new JScrollPane(t);
		sp.setBounds(10, 10, 260, 250);
		JButton del = new JButton(ResourceManager.getInstance().getString("Delete"));
		del.setBounds(190, 270, 80, 25);
		del.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int[] rows = t.getSelectedRows();
				// Removed from the last selected row backward so the smaller indices stay valid.
				for (int i = rows.length - 1; i >= 0; i--)
					keys.remove(rows[i]);
				m_keysModel.fireTableDataChanged();
				m_hm.markChanged();
				m_data.fireTableDataChanged();
			}
		});
		dlg.getContentPane().setLayout(null);
		dlg.getContentPane().add(sp);
		dlg.getContentPane().add(del);
		dlg.setSize(290, 335);
		dlg.setVisible(true);
	}

	/** plays a device macro through the soft keyboard path, like HotkeyManager.playMacro */
	void playDeviceMacro(final MacroData md) {
		// The keys are sent on their own thread so the dialog stays responsive.
		new Thread(new Runnable() {
			public void run() {
				Vector keys = md.getMacrokey();
				for (int i = 0; i < keys.size(); i++) {
					KbMsData key = (KbMsData) keys.get(i);
					// FireKey gets true for a press (any state but 32770) and false for a release,
					// with a space as the character.
					ClientFrame.getInstance().m_keyboard.getSoftKeyboard().imgkeyboard.FireKey(MacroModFrame.this, 0,
							key.keyCode, ' ', key.keyLocation, key.state != 32770);
				}
			}
		}).start();
	}

	/** writes the selected macros (all when none is selected) as one serialized Vector */
	void exportMacros(File file) {
		Vector v = new Vector();
		int[] rows = m_table.getSelectedRows();
		// Selected rows are taken in view order through toModelRow; with no selection every macro
		// is exported.
		for (int i = 0; i < rows.length; i++)
			v.add(m_hm.getMacroDataList().get(m_data.toModelRow(rows[i])));
		if (rows.length == 0)
			v.addAll(m_hm.getMacroDataList());
		try {
			// The whole Vector is written as one object, which importMacros reads back with
			// readObject.
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			out.writeObject(v);
			out.close();
		} catch (IOException e) {
			showMessage(e.toString());
		}
	}

	/** reads a file of exportMacros into the (modal) MacroImportDialog */
	void importMacros(File file) {
		Vector v;
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			v = (Vector) in.readObject();
			in.close();
		} catch (Exception e) {
			showMessage(e.toString());
			return;
		}
		MacroImportDialog dlg = new MacroImportDialog(this);
		dlg.setTitle(ResourceManager.getInstance().getString("Import"));
		dlg.setDataSource(v);
		dlg.setSize(485, 400);
		dlg.setLocationRelativeTo(this);
		dlg.setVisible(true);
		// The modal dialog has returned by now; its change to the shared column title is undone
		// and the table refreshed with any imported macros.
		m_data.setColumnName(1, "Enable");
		m_data.fireTableDataChanged();
	}

	void showMessage(String s) {
		CTools.showMessageDialog(this, s, "Message", JOptionPane.INFORMATION_MESSAGE);
	}

	/** one TableColumn per model column firstCol..lastCol, titles and widths from MacTableModel.columns */
	static void DisplayTable(JTable t, int firstCol, int lastCol) {
		for (int i = firstCol; i <= lastCol; i++) {
			// Each column keeps model index i, so the model columns not shown keep their numbers.
			TableColumn c = new TableColumn(i, MacTableModel.columns[i].width);
			c.setHeaderValue(ResourceManager.getInstance().getString(MacTableModel.columns[i].title));
			// Model column 1 holds Booleans and is shown and edited as a checkbox.
			if (i == 1) {
				c.setCellRenderer(t.getDefaultRenderer(Boolean.class));
				c.setCellEditor(t.getDefaultEditor(Boolean.class));
			} else if (i == 5) {
				// setValueAt matches the untranslated mode names
				c.setCellEditor(new DefaultCellEditor(new JComboBox(MacTableModel.playbackModes)));
			}
			t.addColumn(c);
		}
	}

	/** a click on the Enable / "Select All" header checks every row, or clears them all when all are checked */
	static void tableHeaderClicked(JTable t, MouseEvent e) {
		int col = t.getColumnModel().getColumnIndexAtX(e.getX());
		// Only the header of model column 1 reacts; a click outside every column gives -1.
		if (col < 0 || t.getColumnModel().getColumn(col).getModelIndex() != 1)
			return;
		// A running edit is stopped first so its value is committed before the rows are read.
		if (t.isEditing())
			t.getCellEditor().stopCellEditing();
		TableModel m = t.getModel();
		boolean all = true;
		// If every row is checked all are cleared, otherwise all are checked: true, false becomes
		// true, true, and true, true becomes false, false. An empty table leaves all true and
		// changes nothing.
		for (int r = 0; r < m.getRowCount(); r++)
			all &= Boolean.TRUE.equals(m.getValueAt(r, 1));
		for (int r = 0; r < m.getRowCount(); r++)
			m.setValueAt(Boolean.valueOf(!all), r, 1);
		t.repaint();
	}

	/** an imported macro whose hotkey clashes replaces its namesake without the hotkey */
	static void resolveReplaceConflict(Component parent, MacroData md) {
		Vector list = HotkeyManager.getInstance().getMacroDataList();
		// Every entry with the same name is replaced, then the hotkey is taken off the new entry.
		for (int i = 0; i < list.size(); i++)
			if (((MacroData) list.get(i)).getName().equals(md.getName()))
				list.setElementAt(md, i);
		resolveConflict(parent, md);
	}

	/** an imported macro whose hotkey clashes is added without the hotkey */
	static void resolveAddConflict(Component parent, MacroData md) {
		HotkeyManager.getInstance().getMacroDataList().add(md);
		resolveConflict(parent, md);
	}

	private static void resolveConflict(Component parent, MacroData md) {
		// An empty Vector clears the hotkey while the macro keys stay.
		md.setHotkey(new Vector());
		CTools.showMessageDialog(parent, ResourceManager.getInstance().getString("Macro") + " \"" + md.getName() + "\": "
				+ ResourceManager.getInstance().getString("the hotkey conflicts with another hotkey and is removed"),
				"Message", JOptionPane.INFORMATION_MESSAGE);
	}
}
