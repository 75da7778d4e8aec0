/*
 * Renders cells of the user access table with the default label styling and, in column 0, adds an
 * icon chosen from the row's user type. The user is looked up in the shared
 * ClientFrame.m_rfb.config.userList by view row. Administrators get the second icon and every
 * other user type gets the third.
 */
package alvodor;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class AccessTableCellRender extends DefaultTableCellRenderer
{
    public static ImageIcon[] userIcons = 
    {
        new ImageIcon(AccessTableCellRender.class.getResource("/res/users.gif")),
        new ImageIcon(AccessTableCellRender.class.getResource("/res/super.gif")),
        new ImageIcon(AccessTableCellRender.class.getResource("/res/user.gif")),
    };
    
    AccessTableCellRender()
    {
        
    }
    
    @Override
    public Component getTableCellRendererComponent(
            JTable icardTable, Object value,
            boolean isSelected, boolean hasFocus,
            int row, int column)
    {
        // The superclass fills in the text, colours and border from the value and selection state,
        // so only the icon is set here.
        super.getTableCellRendererComponent(icardTable, value, isSelected, hasFocus, row, column);
        if (column == 0)
        {
            // The view row is used directly as an index into config.userList, so rows must stay in that
            // list's order, unsorted and unfiltered.
            UserInfo ui = (UserInfo)ClientFrame.m_rfb.config.userList.elementAt(row);
            // The flag word is reduced to a user type, and only USER_TYPE_ADMIN selects the
            // administrator icon.
            if (UserInfo.getUserType(ui.getFlag()) == UserInfo.USER_TYPE_ADMIN)
            {
                this.setIcon(userIcons[1]);
            }
            else
            {
                this.setIcon(userIcons[2]);
            }
        }
        return this;
    }
}
