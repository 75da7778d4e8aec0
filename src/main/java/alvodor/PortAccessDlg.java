/*
 * Builds a two-tab panel with absolute layout. The port tab stacks PortInforPanel and a scrolled
 * station table in the same place, and showPortInformationPanel makes one of them visible. The
 * session tab shows SessionTableModel. All data comes from the shared ClientFrame.m_rfb: its
 * m_iCard profile and status calls fill the station table, and its sessionList fills the session
 * table, loaded once at construction too.
 */
package alvodor;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Port Access page: tab 0 shows PortInforPanel for a selected port, or the table of the selected
 * station's ports; tab 1 lists the device's user sessions (ClientFrame.m_rfb.sessionList).
 */
public class PortAccessDlg extends JPanel
{
	private JTabbedPane tabbedPane;
	private JPanel portPanel;
	private JPanel sessionPanel;
	private JScrollPane stationScroll;
	private JScrollPane sessionScroll;
	JTable stationTable;
	JTable sessionTable;
	public PortInforPanel m_portInforPanel;
	public ConnectionTableModel m_connectionModel;
	public SessionTableModel m_sessionModel;
	public IcardDialog m_icardOSD;

	public PortAccessDlg(IcardDialog osd)
	{
		m_icardOSD = osd;
		tabbedPane = new JTabbedPane();
		portPanel = new JPanel();
		sessionPanel = new JPanel();
		m_portInforPanel = new PortInforPanel(osd);
		m_connectionModel = new ConnectionTableModel();
		m_sessionModel = new SessionTableModel();
		stationTable = new JTable(m_connectionModel);
		sessionTable = new JTable(m_sessionModel);
		stationScroll = new JScrollPane(stationTable);
		sessionScroll = new JScrollPane(sessionTable);

		setLayout(null);
		portPanel.setLayout(null);
		portPanel.add(m_portInforPanel);
		m_portInforPanel.setBounds(0, 0, 690, 545);
		portPanel.add(stationScroll);
		stationScroll.setBounds(10, 10, 670, 490);
		// Hidden at first, so PortInforPanel shows until showPortInformationPanel is called with
		// false.
		stationScroll.setVisible(false);

		sessionPanel.setLayout(null);
		sessionPanel.add(sessionScroll);
		sessionScroll.setBounds(10, 10, 670, 490);

		stationTable.setRowHeight(20);
		stationTable.setShowGrid(false);
		sessionTable.setRowHeight(20);
		sessionTable.setShowGrid(false);

		tabbedPane.addTab("Port Information", portPanel);
		tabbedPane.addTab("Sessions", sessionPanel);
		// The session list is picked up again each time a tab is chosen.
		tabbedPane.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				updateSessionList();
			}
		});
		add(tabbedPane);
		tabbedPane.setBounds(0, 0, 700, 580);
		updateSessionList();
	}

	public void setTabbedPaneSelectedPage(int page)
	{
		tabbedPane.setSelectedIndex(page);
	}

	/**
	 * valid: a port is selected, show its information. Otherwise list the ports of the selected
	 * station (none for the hidden root).
	 */
	public void showPortInformationPanel(boolean valid)
	{
		if (valid)
		{
			m_portInforPanel.setportInfor();
		}
		else
		{
			// Rows are rebuilt from nothing on each call, so another station leaves no old ports
			// behind.
			m_connectionModel.deleteAll();
			CiCardOSDProfile card = ClientFrame.m_rfb.m_iCard;
			int s = IcardDialog.m_currentStation;
			// Only stations 0 to 15 are listed; any other current station leaves the table empty.
			if (s >= 0 && s < 16)
			{
				// The 0xff mask keeps the port count in 0..255.
				for (int p = 0; p < (card.portNo[s] & 0xff); p++)
				{
					PortInformation info = new PortInformation();
					info.stationIndex = s;
					info.portIndex = p;
					info.portName = card.PortName[s][p];
					info.deviceName = ClientFrame.m_rfb.getAdapterTypeName(s, p);
					// A power status of 1 shows Online, any other value Offline; both are
					// ResourceManager keys.
					info.statusKey = ClientFrame.m_rfb.getPowerStatus(s, p) == 1 ? "Online" : "Offline";
					// Only the port the profile holds as current, m_nCurrentStation and
					// m_nCurrentPort, is marked Connected.
					info.operationKey = (s == card.m_nCurrentStation && p == card.m_nCurrentPort) ? "Connected" : "";
					m_connectionModel.addRow(info);
				}
			}
		}
		// Both views fill the same area, so exactly one is visible.
		m_portInforPanel.setVisible(valid);
		stationScroll.setVisible(!valid);
	}

	/**
	 * Shows the session list the device sent last (message 0x4B).
	 */
	public void updateSessionList()
	{
		m_sessionModel.setData(ClientFrame.m_rfb.sessionList);
	}
}
