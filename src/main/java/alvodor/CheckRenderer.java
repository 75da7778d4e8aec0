/*
 * Paints a CheckNode with one reused panel: the node's check state in a box at the left, then its
 * text in the tree's font and colours. getCheckBoxSize gives the box's area from the row's left
 * edge.
 */
package alvodor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

/**
 * Draws a CheckNode as a check box at the left edge of the row, followed by the node text.
 */
public class CheckRenderer extends JPanel implements TreeCellRenderer {
	private JCheckBox check = new JCheckBox();
	private JLabel label = new JLabel();

	public CheckRenderer() {
		setLayout(new BorderLayout());
		// Non-opaque panel and box let the tree background show, so only the label paints the
		// selection.
		setOpaque(false);
		check.setOpaque(false);
		// A 2-pixel gap on the right separates the box from the text.
		check.setMargin(new Insets(0, 0, 0, 2));
		label.setOpaque(false);
		add(check, BorderLayout.WEST);
		add(label, BorderLayout.CENTER);
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		check.setSelected(((CheckNode) value).isSelected());
		label.setFont(tree.getFont());
		// valueOf calls the node's toString, which gives its user object's text.
		label.setText(String.valueOf(value));
		// The label is opaque only when selected, so the selection colour covers the text and not
		// the check box.
		label.setOpaque(selected);
		label.setBackground(UIManager.getColor("Tree.selectionBackground"));
		label.setForeground(UIManager.getColor(selected ? "Tree.selectionForeground" : "Tree.textForeground"));
		return this;
	}

	/** the check box area; it sits at the left edge of the row */
	public Rectangle getCheckBoxSize() {
		// Uses the preferred size with origin 0,0, since the box sits at the row's left edge.
		return new Rectangle(check.getPreferredSize());
	}
}
