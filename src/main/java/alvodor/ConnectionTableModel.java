/*
 * Backs a five-column Swing table with a Vector of PortInformation rows. getValueAt builds each
 * cell from the row, and status and operation text come from ResourceManager by key. Each change
 * fires a full data-changed event, so the whole view redraws.
 */
package alvodor;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class ConnectionTableModel extends AbstractTableModel
{
	private Vector rows;
	private String[] columnNames = 
	{
			"Port Number",
			"Port Name",
			"Device Name",
			"Status",
			"Operation"
	};
	
	public ConnectionTableModel()
	{
		rows = new Vector();
	}
	
	public int getRowCount()
	{
		return rows.size();
	}

	public int getColumnCount()
	{
		return columnNames.length;
	}

	public Object getValueAt(int rowIndex, int columnIndex)
	{
		// Rows outside the list give an empty string, and so does a column index outside 0 to 4,
		// because strText starts empty.
		if(rowIndex >= 0 && rowIndex < rows.size())
		{
			String strText = "";
			PortInformation portInfo = (PortInformation)rows.elementAt(rowIndex);
			switch(columnIndex)
			{
				case 0:
					// The indices are zero-based and shown one-based with two digits, so station
					// 0, port 9 gives "[01-10]".
					strText = String.format("[%02d-%02d]", portInfo.stationIndex + 1, portInfo.portIndex + 1);
					break;
				case 1:
					strText = portInfo.portName;
					break;
				case 2:
					strText = portInfo.deviceName;
					break;
				case 3:
					strText = ResourceManager.getInstance().getString(portInfo.statusKey);
					break;
				case 4:
					strText = ResourceManager.getInstance().getString(portInfo.operationKey);
					break;
			}	
			return strText;
		}
		else
		{
			return "";	
		}
	}

	public String getColumnName(int index)
	{
		 return columnNames[index];
	}

	public void addRow(PortInformation portInfo)
	{
		rows.add(portInfo);
		fireTableDataChanged();
	}

	public void deleteRow(int rowIndex)
	{
		// An index at or past the end is ignored, and no event is fired.
		if(rows.size() > rowIndex)
		{
			rows.remove(rowIndex);
			fireTableDataChanged();
		}
	}

	public void deleteAll()
	{
		if(rows.size() > 0)
		{
			rows.clear();
			fireTableDataChanged();
		}
	}

	public void updateRow(PortInformation portInfo, int rowIndex)
	{
		if(rowIndex < rows.size())
		{
			rows.setElementAt(portInfo, rowIndex);
			fireTableDataChanged();
		}
	}

	/**
	 * There is no range check, so an index outside the list makes elementAt throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public PortInformation getRow(int rowIndex)
	{
		return (PortInformation)rows.elementAt(rowIndex);
	}
}
