/*
 * Holds a check state beside the user object; setSelected changes this node alone, never its
 * parent or children.
 */
package alvodor;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node with a check state. Setting it does not change the children.
 */
public class CheckNode extends DefaultMutableTreeNode {
	public boolean isSelected;

	public CheckNode(Object userObject, boolean allowsChildren, boolean isSelected) {
		super(userObject, allowsChildren);
		this.isSelected = isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public boolean isSelected() {
		return isSelected;
	}
}
