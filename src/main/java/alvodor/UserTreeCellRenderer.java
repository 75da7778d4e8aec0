package alvodor;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders the user tree with one of three icons. The icon depends on whether a node is a leaf that
 * disallows children, on its user type, and on its position among its siblings.
 */
public class UserTreeCellRenderer extends DefaultTreeCellRenderer
{
	public ImageIcon[] userIcons = {
		new ImageIcon(getClass().getResource("/res/users.gif")), new ImageIcon(getClass().getResource("/res/super.gif")), new ImageIcon(getClass().getResource("/res/user.gif"))
	};
	public Component getTreeCellRendererComponent(JTree jTree1, Object obj, boolean flag, boolean flag1, boolean flag2, int i, boolean flag3)
	{
		super.getTreeCellRendererComponent(jTree1, obj, flag, flag1, flag2, i, flag3);
		DefaultMutableTreeNode defaultmutabletreenode;
		// Every node must be a DefaultMutableTreeNode whose user object is a UserInfo or null,
		// otherwise the casts throw ClassCastException.
		UserInfo userInfo = (UserInfo) (defaultmutabletreenode = (DefaultMutableTreeNode) obj).getUserObject();
		ImageIcon imageIcon;
		if (defaultmutabletreenode.isLeaf() && !defaultmutabletreenode.getAllowsChildren())
		{
			int flag1_;
			// User type 0 gets userIcons[1]; every other type gets userIcons[2].
			if (UserInfo.getUserType(flag1_ = userInfo.getFlag()) == 0)
			{
				imageIcon = userIcons[1];
			}
			else
			{
				imageIcon = userIcons[2];
			}
		}
		else
			if (defaultmutabletreenode.isRoot())
			{
				imageIcon = userIcons[0];
			}
			else
			{
				DefaultMutableTreeNode defaultmutabletreenode1;
				// Among non-root group nodes, only the last sibling gets userIcons[2].
				if ((defaultmutabletreenode1 = (DefaultMutableTreeNode)defaultmutabletreenode.getNextSibling()) == null)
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
