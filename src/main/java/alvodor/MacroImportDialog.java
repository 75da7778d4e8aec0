/*
 * Lets the user pick macros from an imported list and merge the checked ones into HotkeyManager's
 * macro list. The table shows the imported vector through a MacTableModel with no parent frame, so
 * that model shows no duplicate-name messages. On OK, each checked macro does one of three things:
 * it replaces a same-named existing macro after a Yes/No prompt, goes to a conflict resolver in
 * MacroModFrame, or is appended. The dialog then closes and HotkeyManager converts and marks the
 * change.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

public class MacroImportDialog extends JDialog
{
	public Vector m_newmacrodatalist;
	private JButton okButton = new JButton("OK");
	private JButton cancelButton = new JButton("Cancel");
	private JScrollPane scrollPane = new JScrollPane();
	JTable macroTable;
	HotkeyManager hotkeyManager;

	protected MacTableModel m_data;

	public MacroImportDialog(JDialog parent)
	{
		super(parent, true);
		hotkeyManager = HotkeyManager.getInstance();
		macroTable = new JTable();
		m_data = new MacTableModel(null);
		// Column titles live in a static array in MacTableModel, so this title also appears in
		// other tables built on that model.
		m_data.setColumnName(1, "Select All");

		okButton.setBounds(270, 332, 90, 25);
		cancelButton.setBounds(370, 332, 90, 25);
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				int rowcount = m_newmacrodatalist.size();

				for (int i = 0; i < rowcount; i++)
				{
					MacroData macrodata = (MacroData)m_newmacrodatalist.get(i);
					// Rows whose userdata1 is 0, shown unchecked, are skipped.
					if (macrodata.getUserdata1() == 0)
					{
						continue;
					}

					boolean has_hotkey_dup = hotkeyManager.checkHotkeyConflict(
						macrodata);

					int existindex = -1;
					// The list is fetched again for each import, so a macro appended earlier in
					// this loop is found by name for a later one.
					Vector existingmacrolist = hotkeyManager.getMacroDataList();
					int macrocount = existingmacrolist.size();
					for (int j = 0; j < macrocount; j++)
					{
						MacroData existing = (MacroData)existingmacrolist.get(j);
						if (existing.getName().equals(macrodata.getName()))
						{
							existindex = j;
							break;
						}
					}

					if (existindex >= 0)
					{
						Object[] options =
							{
							"Yes",
							"No"};

						// Ask whether the existing macro with the same name should be overwritten
						int n = JOptionPane.showOptionDialog(MacroImportDialog.this,
							ResourceManager.getInstance().getString("Macro") +
							" " +
							macrodata.name + " " +
							ResourceManager.getInstance().getString(
							"already exists") + "," + "\n" +
							ResourceManager.getInstance().getString(
							"Do you want to replace it?"),
							ResourceManager.getInstance().getString("Confirm"),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE,
							null, //do not use a custom Icon
							options, //the titles of buttons
							options[1]);

						// The first option maps to YES_OPTION (0); choosing No or closing the
						// prompt leaves the existing macro as it is.
						if (n == JOptionPane.YES_OPTION) //if hit Yes, overwrite the macro
						{
							MacroData record = (MacroData)hotkeyManager.getMacroDataList().
								get(existindex);
							// If a conflict was found but the replaced macro's hotkeys do not
							// clash with the new ones, the conflict lies with some other macro and
							// the resolver handles it. When they do clash, the replacement goes
							// ahead in place.
							if (has_hotkey_dup && !HotkeyManager.hotkeysConflict(record.getHotkey(),
								macrodata.getHotkey()))
							{
								MacroModFrame.resolveReplaceConflict(MacroImportDialog.this,
									macrodata);
								continue;
							}
							hotkeyManager.getMacroDataList().setElementAt(
								macrodata, existindex);
						}
					}
					else if (has_hotkey_dup)
					{
						MacroModFrame.resolveAddConflict(MacroImportDialog.this,
							macrodata);
						continue;
					}
					else
					{
						hotkeyManager.getMacroDataList().add(macrodata);
					}

				}
				// The convert call runs after disposal, even when no macro was added or replaced.
				MacroImportDialog.this.dispose();
				hotkeyManager.convertAndMarkChanged();

			}
		});
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				MacroImportDialog.this.dispose();
			}
		});
		macroTable.getTableHeader().setReorderingAllowed(false);
		macroTable.setAutoCreateColumnsFromModel(false);
		macroTable.setModel(m_data);
		scrollPane.setSize(550, 150);
		scrollPane.getViewport().add(macroTable);

		scrollPane.setBounds(15, 15, 445, 310);
		MacroModFrame.DisplayTable(macroTable, 1, 5);

		//setting layout
		getContentPane().setLayout(null);
		getContentPane().add(scrollPane);
		getContentPane().add(okButton);
		getContentPane().add(cancelButton);

		JTableHeader header = macroTable.getTableHeader();

		header.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				MacroModFrame.tableHeaderClicked(macroTable, e);
			}
		});

		this.setResizable(false);
	}

	/**
	 * Must be called before the dialog is shown or OK is pressed, because both the table model and
	 * the OK handler read this vector.
	 */
	void setDataSource(Vector src)
	{
		m_newmacrodatalist = src;
		m_data.setDataSource(m_newmacrodatalist);
	}

}
