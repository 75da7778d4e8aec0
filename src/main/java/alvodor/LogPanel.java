/*
 * Builds a single "System Log" tab holding a log table and two buttons, placed with absolute
 * bounds because the panel and the tab page use null layouts. The table shows a LogTableModel
 * built with a page size of 1024, exposed through m_logModel. Clear Log sends command 113 through
 * ClientFrame.m_rfb and then empties the local rows. Refresh empties the model held by the frame's
 * dialog and then sends command 129. The remaining setup fixes the row height, single-row
 * selection and column widths.
 */
package alvodor;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

public class LogPanel extends JPanel
{
	private JScrollPane scrollPane;
	private JTabbedPane tabbedPane;
	private JButton clearButton;
	private JButton refreshButton;
	private JTable logTable;
	private JPanel tabPanel;
	public LogTableModel m_logModel;
	public IcardDialog m_icardOSD;

	public LogPanel(IcardDialog icardOSD)
	{
		m_icardOSD = icardOSD;
		m_logModel = new LogTableModel(1024);
		tabbedPane = new JTabbedPane();
		tabPanel = new JPanel();
		scrollPane = new JScrollPane();
		logTable = new JTable();
		clearButton = new JButton();
		refreshButton = new JButton();

		setLayout(null);
		tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		tabbedPane.setPreferredSize(new Dimension(605, 528));
		tabPanel.setPreferredSize(new Dimension(600, 500));
		tabPanel.setLayout(null);
		logTable.setModel(m_logModel);
		scrollPane.setViewportView(logTable);
		tabPanel.add(scrollPane);
		scrollPane.setBounds(10, 10, 670, 490);
		clearButton.setText("Clear Log");
		clearButton.setPreferredSize(new Dimension(33, 23));
		clearButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The local rows are cleared and the table is notified once command 113 is sent.
				// If the send fails, the error is printed and the table keeps its rows.
				try
				{
					ClientFrame.m_rfb.sendCommand(113);
					m_logModel.rows.clear();
					m_logModel.fireTableDataChanged();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}

			}
		});
		tabPanel.add(clearButton);
		clearButton.setBounds(420, 510, 180, 24);
		refreshButton.setText("Refresh");
		refreshButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					(ClientFrame.getInstance()).m_icardOSD.m_logDlg.m_logModel.removeAll();
					// The rows are emptied before the send, so if sendCommand throws, the table
					// stays empty. The model emptied here is taken from the frame's dialog, not
					// from this panel's m_logModel field.
					ClientFrame.m_rfb.sendCommand(129);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
		tabPanel.add(refreshButton);
		refreshButton.setBounds(60, 510, 200, 24);
		tabbedPane.addTab("System Log", tabPanel);
		add(tabbedPane);
		tabbedPane.setBounds(0, 0, 700, 580);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		logTable.setShowGrid(false);
		logTable.setColumnSelectionAllowed(false);
		logTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		logTable.setRowHeight(20);
		JTableHeader header = logTable.getTableHeader();
		((JLabel)header.getDefaultRenderer()).setHorizontalAlignment(JLabel.LEFT);
		// With auto-resize off, the preferred widths below stay as set. The scroll pane adds a
		// horizontal bar when their sum is wider than the view.
		logTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		TableColumn column = logTable.getColumnModel().getColumn(0);
		column.setPreferredWidth(75);
		column = logTable.getColumnModel().getColumn(1);
		column.setPreferredWidth(150);
		// Column 2 gets 250 plus the viewport width measured at this point, so its width depends
		// on the scroll pane's size when the constructor runs.
		Rectangle viewBounds = scrollPane.getViewportBorderBounds();
		column = logTable.getColumnModel().getColumn(2);
		column.setPreferredWidth(250 + viewBounds.width);
	}

	/**
	 * Only index 0 exists here; JTabbedPane throws IndexOutOfBoundsException for any other index
	 * except -1.
	 */
	public void setTabbedPaneSelectedPage(int page)
	{
		tabbedPane.setSelectedIndex(page);
	}
}
