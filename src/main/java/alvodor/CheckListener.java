/*
 * Flips checked[row] in the array shared with CheckListCellRenderer and repaints the list. Array
 * changes fire no model event, so the list only shows the new state through that repaint.
 */
package alvodor;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;

/**
 * Toggles checked[row] of the list: a click on a row, or Space on the selected row.
 */
public class CheckListener extends MouseAdapter implements KeyListener {
	private JList list;
	private boolean[] checked;

	public CheckListener(JList list, boolean[] checked) {
		this.list = list;
		this.checked = checked;
	}

	private void toggle(int index) {
		// getSelectedIndex gives -1 when no row is selected, which is ignored.
		if (index < 0)
			return;
		checked[index] = !checked[index];
		list.repaint();
	}

	public void mouseClicked(MouseEvent e) {
		int index = list.locationToIndex(e.getPoint());
		// locationToIndex returns the nearest row even for a click below the last one. The bounds
		// test makes only clicks on a row count.
		if (index >= 0 && list.getCellBounds(index, index).contains(e.getPoint()))
			toggle(index);
	}

	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_SPACE)
			toggle(list.getSelectedIndex());
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}
}
