/*
 * Paints every row with the same panel: the check box reads checked[index], and the label shows
 * the button's icon and translated tooltip. The checked array is shared with CheckListener, which
 * flips entries and repaints. It must therefore have an entry for every row of the list.
 */
package alvodor;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * A row of the Control Panel list: a check box (checked[row]), then the CPanelButtonInfo's button
 * icon and its translated tooltip.
 */
public class CheckListCellRenderer extends JPanel implements ListCellRenderer {
	private boolean[] checked;
	private JCheckBox check = new JCheckBox();
	private JLabel label = new JLabel();

	public CheckListCellRenderer(boolean[] checked) {
		this.checked = checked;
		setLayout(new BorderLayout());
		// Transparent, so the panel's row background shows behind the box.
		check.setOpaque(false);
		add(check, BorderLayout.WEST);
		add(label, BorderLayout.CENTER);
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		CPanelButtonInfo info = (CPanelButtonInfo) value;
		check.setSelected(checked[index]);
		label.setIcon(info.button.getIcon());
		label.setText(ResourceManager.getInstance().getString(info.toolTip));
		label.setFont(list.getFont());
		label.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
		setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
		return this;
	}
}
