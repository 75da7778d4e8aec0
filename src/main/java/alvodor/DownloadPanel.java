/*
 * Builds a fixed-layout panel with one Download tab that holds an explanatory label and a
 * clickable link label.
 */
package alvodor;

import java.awt.Cursor;
import java.awt.Desktop;
import java.net.URI;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Download page: a link that opens the device's own web page, at the host the user connected
 * to, in the system browser.
 */
public class DownloadPanel extends JPanel
{
	private JTabbedPane tabbedPane;
	private JPanel tabPanel;
	private JLabel textLabel;
	private JLabel linkLabel;
	public IcardDialog m_icardOSD;

	public DownloadPanel(IcardDialog osd)
	{
		m_icardOSD = osd;
		tabbedPane = new JTabbedPane();
		tabPanel = new JPanel();
		textLabel = new JLabel();
		linkLabel = new JLabel();

		// Absolute positioning: every child is placed by setBounds.
		setLayout(null);
		tabPanel.setLayout(null);
		textLabel.setText("The client programs can be downloaded from the device's web page:");
		tabPanel.add(textLabel);
		textLabel.setBounds(20, 20, 640, 20);

		// The host is read once, at construction, so the link shows the host held by
		// ClientFrame.m_rfb at that time.
		final String url = "http://" + ClientFrame.m_rfb.m_sHost + "/";
		linkLabel.setText("<html><a href=\"" + url + "\">" + url + "</a></html>");
		linkLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// A JLabel does not follow HTML links by itself, so this click handler passes the URL to
		// the desktop browser; any failure, such as no Desktop support or a malformed URI, is only
		// printed.
		linkLabel.addMouseListener(new java.awt.event.MouseAdapter()
		{
			public void mouseClicked(java.awt.event.MouseEvent evt)
			{
				try
				{
					Desktop.getDesktop().browse(new URI(url));
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
		tabPanel.add(linkLabel);
		linkLabel.setBounds(20, 50, 640, 20);

		tabbedPane.addTab("Download", tabPanel);
		add(tabbedPane);
		tabbedPane.setBounds(0, 0, 700, 580);
	}
}
