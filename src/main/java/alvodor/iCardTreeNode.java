/*
 * Carries a label with station and port indices for one row of the port tree, and supplies that
 * row's display text and icon. A port of 255 marks a station row. For port rows the icon reflects
 * quick-view and power state read from ClientFrame.m_rfb on every call, so repaints pick up
 * changes without rebuilding nodes.
 */
package alvodor;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Stores the data of one station or port node in the port tree.
 */

public class iCardTreeNode
{
	public ImageIcon[] icons = {	new ImageIcon(getClass().getResource("/res/station.gif")),
									new ImageIcon(getClass().getResource("/res/porton.gif")),
									new ImageIcon(getClass().getResource("/res/portoff.gif")),
									new ImageIcon(getClass().getResource("/res/quickview.gif")),
									new ImageIcon(getClass().getResource("/res/quickviewoff.gif"))
								};

	public String label;
	public int station;
	public int port;
	public boolean max_port = false;

	/**
	 * Default constructor with no parameters.
	 */

	public iCardTreeNode()
	{
		// Both indices start at 255, which getNodeIcon shows with the station icon.
		this("", 0xff, 0xff);
	}

	/**
	 * Constructor with a label.
	 */

	public iCardTreeNode(String aLabel, int aStation, int aPort)
	{
		label = aLabel;
		station = aStation;
		port = aPort;
	}

	public iCardTreeNode(String aLabel, int aStation, int aPort, boolean aMax)
	{
		label = aLabel;
		station = aStation;
		port = aPort;
		max_port = aMax;
	}

	public void setLabel(String aLabel)
	{
		label = aLabel;
	}

	public String getLabel()
	{
		return (label);
	}

	/**
	 * Return a string representation, needed to display nodes in the JTree.
	 */

	public String toString()
	{
		String retStr;
		// Indices print one-based and two digits wide: station 2, port 4 and label "PC" give
		// "[03-05]PC". A station row shows only its label.
		if (station != 255 && port == 255)
		{
			retStr = String.format("%s", label);
		}
		else
		{
			retStr = String.format("[%02d-%02d]%s", station+1, port+1, label);
		}
		return retStr;
	}

	public Icon getNodeIcon()
	{
		ImageIcon icon;
		if (station == 255)
		{
			icon = icons[0];
		}
		else
			if (port == 255)
			{
				icon = icons[0];
			}
			else
			{
				int nQuickViewMode = ClientFrame.m_rfb.getQuickViewMode(station,port);
				int nPowerStatus = ClientFrame.m_rfb.getPowerStatus(station, port);
				if (nQuickViewMode == 1)
				{
					if (nPowerStatus == 1)
						icon = icons[3];
					else
						icon = icons[4];
				}
				else if (nPowerStatus == 1)
						icon = icons[1];
					else
						icon = icons[2];
			}

		return icon;
	}
}
