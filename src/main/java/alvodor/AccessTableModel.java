/*
 * Serves a Vector of UserInfo rows to a JTable in one of two layouts, picked by how many column
 * names setColumnData was given. With two columns it shows each user's name and access level for
 * the station and port currently selected in IcardDialog. With any other count it shows the name
 * and Yes/No for two per-user flags held in ClientFrame.m_rfb.m_iCard. Every value is read from
 * that shared state at the moment it is asked for, and nothing is cached.
 */
package alvodor;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class AccessTableModel extends AbstractTableModel
{
    /**
     * Held by reference, so outside changes alter the row count, but nothing here tells the table
     * about them.
     */
    private Vector users;
    private String[] columnNames;
    /**
     * Stays zero until setColumnData is called, so the table shows no columns before then.
     */
    private int columnCount = 0;
    
    public AccessTableModel(Vector v)
    {
        users = v; 
    }
    
    public int getRowCount()
    {
        return users.size();
    }
    
    public int getColumnCount()
    {
        return columnCount;
    }
    
    public Object getValueAt(int iRow, int iColumn)
    {
        // For example, two names give the access view, while three give the name, config and
        // view-log view.
        if (columnCount == 2)
        {
            Object value = null;
            // Read on every call, so changing the selected station or port and repainting updates
            // column 1.
            int station = IcardDialog.m_currentStation;
            int port = IcardDialog.m_currentPort;

            // A row outside the vector yields a null cell instead of an exception.
            if (iRow >= 0 && iRow < users.size())
            {
                UserInfo user = (UserInfo)users.elementAt(iRow);
                switch (iColumn)
                {
                    case 0 :
                        value = user.getUserName();
                        break;
                    case 1 :
                        // Codes 0, 1 and 2 map to localized labels, and any other code leaves the
                        // cell null.
                        int access = ClientFrame.m_rfb.getUserAccess(station, port, iRow);
                        if (access == 0)
                            value = ResourceManager.getInstance().getString("Full Access");
                        else if (access == 1)
                            value = ResourceManager.getInstance().getString("View Only");
                        else if (access == 2)
                            value = ResourceManager.getInstance().getString("No Access Right");
                        break;
                    default :
                }
            }
            
            return value;
        }
        else
        {
            Object value = null;
            if (iRow >= 0 && iRow < users.size())
            {
                UserInfo user = (UserInfo)users.elementAt(iRow);
                switch (iColumn)
                {
                    case 0 :
                        value = user.getUserName();
                        break;
                    case 1 :
                    {
                        // Both flag sets are indexed by the same row number as users, so they must
                        // stay in step with the vector.
                        boolean isconfig = ClientFrame.m_rfb.m_iCard.userConfig.get(iRow);
                        if (isconfig)
                        {
                            value = ResourceManager.getInstance().getString("Yes");
                        }
                        else
                        {
                            value = ResourceManager.getInstance().getString("No");
                        }
                        break;
                    }
                    case 2 :
                    {
                        boolean isviewlog = ClientFrame.m_rfb.m_iCard.userViewlog.get(iRow);
                        if (isviewlog)
                        {
                            value = ResourceManager.getInstance().getString("Yes");
                        }
                        else
                        {
                            value = ResourceManager.getInstance().getString("No");
                        }
                        break;
                    }
                    default :
                }
            }
            return value;
        }
    }
    
    @Override
    public String getColumnName(int iColumn)
    {
        return columnNames[iColumn];
    }
    
    public void setColumnData(String[] columnNames)
    {
        this.columnNames = columnNames;
        this.columnCount = this.columnNames.length;
        // Makes the JTable rebuild its columns and headers from the new count and names.
        fireTableStructureChanged();
    }
}
