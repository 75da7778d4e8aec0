/*
 * Picks each tree row's icon from the node's position and, for user leaves, the user's type, after
 * the default renderer has set the text and colours. Every node's user object must be a UserInfo.
 * Each renderer instance loads the three icons from class-path resources once.
 */
package alvodor;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class UserTreeCellRenderer extends DefaultTreeCellRenderer
{
	public ImageIcon[] userIcons = {
		new ImageIcon(getClass().getResource("/res/users.gif")), new ImageIcon(getClass().getResource("/res/super.gif")), new ImageIcon(getClass().getResource("/res/user.gif"))
	};
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
		UserInfo userInfo = (UserInfo) node.getUserObject();
		ImageIcon imageIcon;
		if (node.isLeaf() && !node.getAllowsChildren())
		{
			if (UserInfo.getUserType(userInfo.getFlag()) == UserInfo.USER_TYPE_ADMIN)
			{
				imageIcon = userIcons[1];
			}
			else
			{
				imageIcon = userIcons[2];
			}
		}
		else
			if (node.isRoot())
			{
				imageIcon = userIcons[0];
			}
			else
			{
				// A non-root group node gets the user.gif icon when it is the last of its siblings
				// and super.gif otherwise, whatever its user type.
				if (node.getNextSibling() == null)
				{
					imageIcon = userIcons[2];
				}
				else
				{
					imageIcon = userIcons[1];
				}
			}
		setIcon(imageIcon);
		return this;
	}
}
