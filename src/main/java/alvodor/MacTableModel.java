/*
 * Backs the macro list table over a vector of MacroData, with an optional filter that hides rows.
 * setFilter marks each record's hidden flag by a case-insensitive regular-expression search on its
 * name or macro key text. fireTableDataChanged then rebuilds filteredRows, which maps view rows to
 * vector indexes. Every read and write first turns the view row into a vector index through
 * toModelRow. Edits to the enable, name and playback mode columns update the record and set the
 * changed flag.
 */
package alvodor;

import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.table.AbstractTableModel;

class MacTableModel extends AbstractTableModel
{

	/**
	 * Static and shared by every instance, so setColumnName renames a column for all tables built
	 * on this model class.
	 */
	public static final ColumnData[] columns =
		{
		new ColumnData(" ", 0,
					   2),
		new ColumnData("Enable", 60, 2),
		new ColumnData("Name", 100, 2),
		new ColumnData("Hotkey", 80,
					   2),
		new ColumnData("Macro", 80, 2),
		new ColumnData("Playback Mode", 160, 2)};

	private String filterText = "";
	private int filterColumn = 0;
	private boolean filterActive = false;
	/**
	 * Keys are view rows and values are vector indexes, both as Integer; it is only filled while
	 * filterActive is true.
	 */
	private LinkedHashMap filteredRows = new LinkedHashMap();

	private static String defaultPlaybackModes[] =
		{
		"NoWait",
		"TimeCtrl"};

	public static String playbackModes[] =
		{
		"NoWait",
		"TimeCtrl"};

	private Vector macroList;

	private boolean nameEditable = true;
	private MacroModFrame parentFrame = null;

	private boolean changed = false;

	public MacTableModel(MacroModFrame parent)
	{
		parentFrame = parent;

		// playbackModes is public and static, so each new model restores its entries from the
		// defaults.
		for (int i = 0; i < playbackModes.length; i++)
		{
			playbackModes[i] = defaultPlaybackModes[i];
		}

	}

	final void resetChanged()
	{
		changed = false;
	}

	boolean isChanged()
	{
		return changed;
	}

	public void setDataSource(Vector newData)
	{
		macroList = newData;
		fireTableDataChanged();
		// Reset after the refresh, so loading new data never counts as a change.
		changed = false;
	}

	public int getRowCount()
	{
		if (filterActive)
		{
			return filteredRows.size();
		}
		else
		{
			return macroList.size();
		}
	}

	public int getColumnCount()
	{
		return columns.length;
	}

	public String getColumnName(int col)
	{
		return columns[col].title;
	}

	void setColumnName(int col, String name)
	{
		columns[col].title = name;
	}

	void setNameColumnEditable(boolean editable)
	{
		nameEditable = editable;
	}

	public boolean isCellEditable(int nRow, int nCol)
	{
		return (((nCol == 3) || (nCol == 4)) ? false :
				((nCol == 2) ? nameEditable : true));
	}

	/**
	 * 将视图中的行数转换成真是的行数
	 * @param row 视图中的行数
	 * @return 真实的行数
	 */
	final int toModelRow(int row)
	{
		// A view row with no entry in the map is returned unchanged.
		if (filterActive)
		{
			Integer n = (Integer)filteredRows.get(new Integer(row));
			if (n != null)
			{
				row = n.intValue();
			}
		}

		return row;
	}

	public Object getValueAt(int nRow, int nCol)
	{
		if (nRow < 0 || nRow >= getRowCount())
		{
			return "";
		}
		nRow = toModelRow(nRow);

		MacroData record = (MacroData)macroList.elementAt(nRow);
		switch (nCol)
		{
		  case 0:
			  return new Integer(0);
		  case 1:
			  return record.getUserdata1() == 0 ? Boolean.FALSE :
				  Boolean.TRUE;
		  case 2:
			  return record.name;
		  case 3:
			  return record.getHotkeyString();
		  case 4:
			  return record.getMacroKeyString();
		  case 5:
			  // The stored index picks the key, which is then looked up as a localized string;
			  // index 0 gives NoWait and 1 gives TimeCtrl before lookup.
			  return ResourceManager.getInstance().getString(playbackModes[record.
				  playbackMode]);
		}
		return ("");
	}

	public void setValueAt(Object value, int nRow, int nCol)
	{
		if (nRow < 0 || nRow >= getRowCount())
		{
			return;
		}

		nRow = toModelRow(nRow);

		MacroData record = (MacroData)macroList.elementAt(nRow);
		String sValue = value.toString();

		switch (nCol)
		{
		  case 0:
			  break;

		  case 1:
			  if ( ( (Boolean) value).booleanValue())
			  {
				  record.setUserdata1(1, true);
			  }
			  else
			  {
				  record.setUserdata1(0, true);
			  }

			  changed = true;
			  break;

		  case 2:
			  String newName = sValue;

			  if (sValue == null)
			  {
				  if (parentFrame != null)
				  {
					  parentFrame.showMessage(sValue +
										  " is not valid");

				  }
				  return;
			  }

			  // A duplicate name is rejected with no change; the message appears only when a
			  // parent frame was given.
			  if (HotkeyManager.getInstance().checkNameDup(macroList, record,
				  newName))
			  {
				  if (parentFrame != null)
				  {
					  parentFrame.showMessage(
						  ResourceManager.getInstance().getString(
						  "Name") + " \"" + sValue + "\" " +
										  ResourceManager.getInstance().getString(
						  "already exists") + "!");
				  }
				  return;
			  }

			  changed = true;
			  record.name = newName;
			  HotkeyManager.getInstance().markChanged();
			  break;

		  case 3:
			  break;

		  case 4:
			  break;

		  case 5:
			  // The value is matched against the untranslated mode names; a string matching none
			  // leaves the record and the changed flag as they were.
			  for (int i = 0; i < playbackModes.length; i++)
			  {
				  if (sValue.
						  equals(playbackModes[i]))
				  {
					  record.playbackMode = i;
					  changed = true;
					  HotkeyManager.getInstance().markChanged();
					  break;
				  }
			  }
			  break;

		}
	}

	public void fireTableDataChanged()
	{
		filteredRows.clear();
		int pos = 0;

		// Example: with four records whose hidden flags are 0, 1, 0, 0, the map becomes view 0 to
		// index 0, 1 to 2 and 2 to 3, and the table shows three rows.
		if (filterActive)
		{
			for (int i = 0; i < macroList.size(); i++)
			{
				MacroData record = (MacroData)macroList.get(i);
				if (record.hidden == 0)
				{
					filteredRows.put(new Integer(pos), new Integer(i));
					pos++;
				}
			}
		}

		super.fireTableDataChanged();
	}

	final void setFilter(int filterColumn, String filterText)
	{
		this.filterText = filterText;
		this.filterColumn = filterColumn;
		if (filterText.equals(""))
		{
			filterActive = false;
		}
		else
		{
			filterActive = true;
		}

		if (!filterActive)
		{
			for (int i = 0; i < macroList.size(); i++)
			{
				MacroData record = (MacroData)macroList.get(i);
				record.hidden = 0;
			}
		}
		else
		{
			for (int i = 0; i < macroList.size(); i++)
			{
				MacroData record = (MacroData)macroList.get(i);
				String target;
				if (this.filterColumn == 0)
				{
					target = record.name;
				}
				else
				{
					target = record.getMacroKeyString();
				}

				target = target.toLowerCase();

				Pattern p = Pattern.compile(this.
					filterText.toLowerCase()); //下面两行可能抛出异常
				Matcher matchresult = null;

				if (target != null)
				{
					matchresult = p.matcher(target);
				}
				// find matches anywhere in the text. For example, filter "ab" keeps the name "Grab
				// It" once both are lowercased; an empty filter instead turns filtering off and
				// unhides all records.
				if (matchresult == null || (!matchresult.find()))
				{
					record.hidden = 1;
				}
				else
				{
					record.hidden = 0;
				}
			}

		}
		fireTableDataChanged();
	}
}
