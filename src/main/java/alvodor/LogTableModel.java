/*
 * Serves log entries to a JTable in pages. The view starts at row pageIndex * pageSize of the rows
 * vector, and the page methods move that start and notify listeners. Column 0 shows the absolute
 * 1-based entry number, so numbering continues across pages.
 */
package alvodor;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class LogTableModel extends AbstractTableModel
{
	/**
	 * Package-visible so LogPanel can clear it directly; it holds LogInfo elements.
	 */
	Vector rows;
	private String[] columnNames;
	private int pageSize;
	private int pageIndex;

	public LogTableModel(int count)
	{
		columnNames = new String[3];
		columnNames[0] = "No.";
		columnNames[1] = "Date/Time";
		columnNames[2] = "Description";
		rows = new Vector();
		pageSize = count;
		pageIndex = 0;
	}

	public LogTableModel(Vector data, int count)
	{
		columnNames = new String[3];
		columnNames[0] = "No.";
		columnNames[1] = "Date/Time";
		columnNames[2] = "Description";
		rows = data;
		pageSize = count;
		pageIndex = 0;
	}

	public int getRowCount()
	{
		// The rows from the page's first one on; getRealRowCount gives them all.
		return Math.max(0, rows.size() - pageIndex * pageSize);
	}

	public int getColumnCount()
	{
		return columnNames.length;
	}

	public String getColumnName(int column)
	{
		return columnNames[column];
	}

	public Object getValueAt(int row, int column)
	{
		Object value = null;
		// Example with pageSize 1024 and pageIndex 1: view row 0 maps to element 1024, and column
		// 0 shows 1025; rows past the end give null.
		int rowNum = row + pageIndex * pageSize;
		if (rowNum < 0 || rowNum >= rows.size())
			return value;
		LogInfo info = (LogInfo)rows.elementAt(rowNum);
		switch (column)
		{
		  case 0:
			  value = rowNum + 1;
			  break;
		  case 1:
			  value = info.time;
			  break;
		  case 2:
			  value = info.description;
			  break;
		}
		return value;
	}

	public int getPageOffset()
	{
		return pageIndex;
	}

	public int getPageCount()
	{
		// Rounds up, so 2500 rows at 1024 per page give 3 pages, and an empty vector gives 0.
		return (int)Math.ceil((double)rows.size() / (double)this.pageSize);
	}

	public int getRealRowCount()
	{
		return rows.size();
	}

	public int getPageSize()
	{
		return pageSize;
	}

	public void pageDown()
	{
		if (pageIndex < getPageCount() - 1)
		{
			pageIndex++;
			fireTableDataChanged();
		}
	}

	public void pageUp()
	{
		if (pageIndex > 0)
		{
			pageIndex--;
			fireTableDataChanged();
		}
	}

	public void lastPage()
	{
		// Clamped, so an empty log leaves pageIndex at 0 rather than -1.
		pageIndex = Math.max(0, getPageCount() - 1);
		fireTableDataChanged();
	}

	public void firstPage()
	{
		pageIndex = 0;
		fireTableDataChanged();
	}

	public void addRow(LogInfo row)
	{
		rows.add(row);
		fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
	}

	public void removeAll()
	{
		rows.removeAllElements();
		fireTableDataChanged();
	}

	void setLogData(Vector rows)
	{
		this.rows.removeAllElements();
		this.rows = rows;
		fireTableDataChanged();
	}
}
