/*
 * Presents a read-only, two-column table of KbMsData records from a vector set through
 * setDataSource: a key label and its delay. getRowCount reads that vector, so setDataSource must
 * be called before the table asks for rows.
 */
package alvodor;

import java.text.SimpleDateFormat;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class MacEditTableModel extends AbstractTableModel
{
	public static final ColumnData m_columns[] =
		{
		new ColumnData("Key", 100,
					   2),
		new ColumnData("Time Interval", 80, 2)};

	protected SimpleDateFormat m_frm;
	protected Vector m_vector;

	public void setDataSource(Vector data)
	{
		m_vector = data;
		fireTableDataChanged();
	}

	public int getRowCount()
	{
		return m_vector.size();
	}

	public int getColumnCount()
	{
		return m_columns.length;
	}

	public String getColumnName(int column)
	{
		return m_columns[column].title;
	}

	void setNameColumnEditable(boolean editable)
	{

	}

	public boolean isCellEditable(int nRow, int nCol)
	{
		return false;
	}

	public Object getValueAt(int nRow, int nCol)
	{
		if (nRow < 0 || nRow >= getRowCount())
		{
			return "";
		}
		KbMsData record = (KbMsData)m_vector.elementAt(nRow);
		switch (nCol)
		{
		  case 0:
			  String s;
			  // Only the two state values tested here get a Pressed or Released prefix; any other
			  // state puts a single space before the key name.
			  if (record.state == 32769)
			  {
				  s = "Pressed ";
			  }
			  else if (record.state == 32770)
			  {
				  s = "Released ";
			  }
			  else
			  {
				  s = " ";
			  }
			  return (s + HotkeyManager.getKeyName(record.keyCode));
		  case 1:
			  return new Integer(record.delay);
		}
		return ("");
	}
}
