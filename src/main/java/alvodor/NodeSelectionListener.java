/*
 * Toggles the tick of a port-tree node when a click lands on its check box, and refuses ticks on
 * nodes whose station reports an "Unknown" device. It relies on the tree using CheckRenderer with
 * CheckNode nodes holding iCardTreeNode objects, as MaintenancePanel.ShowTree sets up.
 */
package alvodor;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

class NodeSelectionListener extends MouseAdapter {
	private JTree tree;
	private MaintenancePanel panel;
	
	NodeSelectionListener(MaintenancePanel panel, JTree tree) {
		this.panel = panel;
		this.tree = tree;
	}

	public void mouseClicked(MouseEvent e) {
		int x = e.getX();
		int y = e.getY();
		int row = tree.getRowForLocation(x, y);
		if (row < 0) {
			return;
		}
		
		TreePath path = tree.getPathForRow(row);
		CheckRenderer renderer = (CheckRenderer) tree.getCellRenderer();
		Rectangle checkBoxBound = renderer.getCheckBoxSize();
		Rectangle rowBound = tree.getRowBounds(row);
		// The check box is taken to sit at the row's left edge with the renderer's size; clicks on
		// the label text change nothing.
		Rectangle checkBound = new Rectangle(rowBound.x, rowBound.y, checkBoxBound.width, checkBoxBound.height);

		if (!checkBound.contains(new Point(x, y))) {
			return;
		}
		
		if (path != null) {
			CheckNode node = (CheckNode) path.getLastPathComponent();
			
			boolean bUnknown =false;
			if (node != null)
			{
				iCardTreeNode itn = (iCardTreeNode) node.getUserObject();
		        int station = itn.station;               
		        String deviceMsg = ClientFrame.m_rfb.getDeviceMsg(station);
		        if (deviceMsg.equals("Unknown"))
		        	bUnknown = true;
			}
	        // Nodes of an Unknown station, ports included, are forced unticked, with an error
	        // shown.
	        if(bUnknown){
	        	IcardDialog.showErrorAndFocus(tree, "Unknown device can't be selected to do upgrade!"); 
	        	node.setSelected(false);
	        }else{
	        	node.setSelected(!node.isSelected());
	        }

			((DefaultTreeModel) tree.getModel()).nodeChanged(node);
			if (row == 0)
			{
				tree.revalidate();
				tree.repaint();
			}
		}
	}
}
