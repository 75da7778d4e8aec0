package alvodor;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Draws each port tree node with the icon chosen by its iCardTreeNode.
 */
public class iCardPortTreeCellRender extends DefaultTreeCellRenderer
{
	public iCardPortTreeCellRender()
	{
	}

	/**
	 * Tell JTree what icon to use, depending on the contents of each node.
	 */

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		// Every node must carry an iCardTreeNode, or the cast throws ClassCastException.
		iCardTreeNode nodeInfo = (iCardTreeNode) ((DefaultMutableTreeNode) value).getUserObject();

		// Set icon
		setIcon(nodeInfo.getNodeIcon());
		return this;
	}
}
