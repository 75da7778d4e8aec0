/*
 * Table model that shows a Vector of UserInfo as two columns, Username and Description. It keeps
 * the Vector reference passed in, so changes to that Vector appear after fireTableDataChanged.
 * getValueAt returns null for an out-of-range row or column. updateUserList swaps the backing
 * Vector without firing an event, so callers must fire one afterwards.
 */
package alvodor;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class UserListTableModel extends AbstractTableModel{
    private String[] columnNames={"Username","Description"};
    private Vector    users;
    
    public UserListTableModel(Vector rusers)
    {
        users=rusers;
    }
    
    @Override
    public String getColumnName(int index)
    {
        return columnNames[index];
    }
    
    public int getRowCount() {
        return users.size();
    }
    
    public int getColumnCount() {
        return columnNames.length;
    }
    
    public Object getValueAt(int row, int col) {
        String obj=null;
        
        if (row < 0 || row >= users.size())
        {
            obj=null;
        }
        else
        {
            UserInfo r = (UserInfo)users.elementAt(row);
            switch (col) {
                case 0:
                    obj = r.getUserName();
                    break;
                case 1:
                    obj = r.getDesc();
                    break;
                default:
                    obj = null;
            }
        }
        return obj;
    }
    
    public void updateUserList(Vector rusers)
    {
        this.users=rusers;
    }
}
