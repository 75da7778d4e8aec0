/*
 * Renders the Integer cell value. It returns a blank opaque label for -1 and otherwise this check
 * box, checked only for 1. Both get the table's normal or selection colours.
 */
package alvodor;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Check box cell of the "Write Mode" column. The cell value is an Integer: -1 shows no check box
 * (the row cannot be made writable), 0 an unchecked box, 1 a checked box. The text is the tip.
 */
public class CheckCellRenderer extends JCheckBox implements TableCellRenderer {
	/**
	 * Opaque so that the cell background is still painted for rows with no check box.
	 */
	private JLabel empty = new JLabel();

	public CheckCellRenderer(String text) {
		setToolTipText(text);
		setHorizontalAlignment(CENTER);
		empty.setOpaque(true);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		int mode = ((Integer) value).intValue();
		Component c = (mode == -1) ? empty : this;
		// The colours go to whichever component is returned, so blank cells match the row's
		// selection.
		c.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		c.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		setSelected(mode == 1);
		return c;
	}
}
