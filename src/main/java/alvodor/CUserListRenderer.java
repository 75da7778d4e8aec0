/*
 * Draws one chat-list row. The superclass sets the name and the selection colours, and the code
 * then picks the icon and note from the user's status. The status comes from the shared info
 * Vector when its row exists, so the view follows the session list rather than the model's copy.
 */
package alvodor;

import java.awt.Component;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

/**
 * Renders the chat user list: the name, with an icon and a note for a user who occupies the KVM
 * (status 2) or the keyboard and mouse (status 3). The status is read from info, the session's
 * user list (CRfbClient.userRenderInfo), whose rows the list model mirrors in the same order.
 */
public class CUserListRenderer extends DefaultListCellRenderer
{
    private ImageIcon allUsersIcon = new ImageIcon(getClass().getResource("/res/users.gif"));
    private ImageIcon userIcon = new ImageIcon(getClass().getResource("/res/user.gif"));
    private ImageIcon kvmIcon = new ImageIcon(getClass().getResource("/res/kvmlock.PNG"));
    private ImageIcon kmIcon = new ImageIcon(getClass().getResource("/res/kmlock.PNG"));
    private Vector info;

    public CUserListRenderer(Vector info)
    {
        this.info = info;
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus)
    {
        // The superclass sets the text to value's toString (the name), the colours and the
        // selection look. The lines below only override the icon and text.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        CUserInfo user = (CUserInfo)value;
        int status = user.status;
        // The row at the same index in info takes precedence. An index outside info falls back to
        // the status stored in the model's own CUserInfo.
        if (index >= 0 && index < info.size())
            status = ((CUserInfo)info.get(index)).status;
        // The All Users entry gets its icon whatever its status. A plain user keeps the name text
        // set by the superclass.
        if (user.id == 255)
            setIcon(allUsersIcon);
        else if (status == 2)
        {
            setIcon(kvmIcon);
            setText(user.name + " (KVM)");
        }
        else if (status == 3)
        {
            setIcon(kmIcon);
            setText(user.name + " (KM)");
        }
        else
            setIcon(userIcon);
        return this;
    }
}
