/*
 * Lays out a scrollable tree of stations and their ports above four radio buttons that choose
 * which ports are listed. showTree rebuilds the whole model from ClientFrame.m_rfb.m_iCard,
 * expands every node and reselects the node matching the station and port held in IcardDialog's
 * static fields. Selecting a node writes those fields and asks the dialog to refresh its port
 * access and device tabs. A double-click or Enter switches to the stored port and closes the
 * on-screen display. Choosing a radio button stores the list mode in OSDProfCfg, rebuilds the tree
 * and saves the configuration.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

@SuppressWarnings("serial")
public class portTreePanel extends JPanel
{

	/** Creates the port tree panel */
	public portTreePanel(IcardDialog icardOSD)
	{
		m_icardOSD = icardOSD;
		buttonGroup = new javax.swing.ButtonGroup();
		scrollPane = new javax.swing.JScrollPane();
		tree = new javax.swing.JTree();
		allRadio = new javax.swing.JRadioButton();
		quickViewRadio = new javax.swing.JRadioButton();
		powerOnRadio = new javax.swing.JRadioButton();
		quickViewPowerOnRadio = new javax.swing.JRadioButton();

		setPreferredSize(new java.awt.Dimension(180, 580));
		// With a null layout, each child is placed only by its own setBounds call.
		setLayout(null);

		scrollPane.setPreferredSize(new java.awt.Dimension(88, 362));

		tree.setRowHeight(18);
		tree.setShowsRootHandles(true);
		tree.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if (e.getButton() == MouseEvent.BUTTON1)
				{
					if (e.getClickCount() == 2)
					{
						// The switch acts on whatever the last selection stored. A station row
						// stores port 255, which casts to byte -1 and fails the range check, so
						// only port rows switch.
						byte station = (byte)IcardDialog.m_currentStation;
						byte port = (byte)IcardDialog.m_currentPort;
						if (station >= 0 && station < 16 && port >= 0 && port < 16)
						{
							try
							{
								// The switch runs first, and the on-screen display is closed and
								// hidden only if it does not throw; a failure is printed and the
								// dialog stays open.
								ClientFrame.m_rfb.switchToPort(station, port, ClientFrame.m_rfb.m_iCard.ISAutoScan);
									ClientFrame.m_rfb.closeOSD();
										ClientFrame.getInstance().showOSDDialog(false);
							}
							catch (Exception ie)
							{
												ie.printStackTrace();
							}
						}
					}
				}
			}
		});
		// Fires on every selection change, including the selections showTree makes while
		// rebuilding, so a rebuild also refreshes the dialog's two tabs.
		tree.addTreeSelectionListener(new javax.swing.event.TreeSelectionListener()
		{

			public void valueChanged(javax.swing.event.TreeSelectionEvent evt)
			{
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) evt.getPath().getLastPathComponent();
				if (node != null)
				{
					iCardTreeNode nodeInfo = (iCardTreeNode) node.getUserObject();

					IcardDialog.m_currentStation = nodeInfo.station;
					IcardDialog.m_currentPort = nodeInfo.port;
					m_currentNode = node;
					m_icardOSD.updatePortAccessTab();
					m_icardOSD.updateDeviceMgtTab();
				}
			}
		});
		// Enter repeats the double-click action on the stored selection, with the same port-row
		// range check.
		tree.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
				{
					byte station = (byte)IcardDialog.m_currentStation;
					byte port = (byte)IcardDialog.m_currentPort;
					if (station >= 0 && station < 16 && port >= 0 && port < 16)
					{
						try
						{
							ClientFrame.m_rfb.switchToPort(station, port, ClientFrame.m_rfb.m_iCard.ISAutoScan);
								ClientFrame.m_rfb.closeOSD();
									ClientFrame.getInstance().showOSDDialog(false);
						}
						catch (Exception ex)
						{
											ex.printStackTrace();
						}
					}
				}
			}
		});
		scrollPane.setViewportView(tree);

		add(scrollPane);
		scrollPane.setBounds(5, 15, 200, 470);

		buttonGroup.add(allRadio);
		allRadio.setText("All");
		allRadio.setActionCommand("All");
		allRadio.setIconTextGap(2);

		add(allRadio);
		allRadio.setBounds(-3, 490, 210, 20);

		buttonGroup.add(quickViewRadio);
		quickViewRadio.setText("Quick View");
		quickViewRadio.setActionCommand("Quick View");
		quickViewRadio.setIconTextGap(2);

		add(quickViewRadio);
		quickViewRadio.setBounds(-3, 515, 170, 20);
		
		buttonGroup.add(powerOnRadio);
		powerOnRadio.setText("Power On");
		powerOnRadio.setActionCommand("Power On");
		powerOnRadio.setIconTextGap(2);

		add(powerOnRadio);
		powerOnRadio.setBounds(-3, 540, 170, 20);

		buttonGroup.add(quickViewPowerOnRadio);
		quickViewPowerOnRadio.setText("Quick View + Power On");
		quickViewPowerOnRadio.setActionCommand("Quick View + Power On");
		quickViewPowerOnRadio.setIconTextGap(1);

		add(quickViewPowerOnRadio);
		quickViewPowerOnRadio.setBounds(-3, 565, 240, 20);

		// Shows the mode already stored in the configuration. setSelected does not fire the action
		// listeners added below, so nothing is saved here.
		loadOSDListMode();

		ActionListener actionListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String cmd = e.getActionCommand();
				int mode = 0;
				if (cmd.equals("All"))
				{
					allRadio.setSelected(true);
					mode = 0;
				}	
				else if (cmd.equals("Quick View"))
				{
					quickViewRadio.setSelected(true);
					mode = 1;
				}
				else if (cmd.equals("Power On"))
				{
					powerOnRadio.setSelected(true);
					mode = 2;
				}
				else if (cmd.equals("Quick View + Power On"))
				{
					quickViewPowerOnRadio.setSelected(true);
					mode = 3;
				}
				// Keeps the low four bits and writes the mode into the high four: mode 3 on a
				// value of 0x25 gives 0x35.
				ClientFrame.m_rfb.m_iCard.OSDProfCfg.OsdPidMode &= 0x0F;
				ClientFrame.m_rfb.m_iCard.OSDProfCfg.OsdPidMode |= (byte)( mode << 4);
				// The tree is rebuilt before saving, so the new filter shows even when the save
				// throws and is only logged.
				showTree();
				try
				{
					ClientFrame.m_rfb.saveOSDProfCfg();
				}
				catch (Exception ex)
				{
			        Logger.getLogger(portTreePanel.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		};
		allRadio.addActionListener(actionListener);
		quickViewRadio.addActionListener(actionListener);
		powerOnRadio.addActionListener(actionListener);
		quickViewPowerOnRadio.addActionListener(actionListener);
		showTree();
	}

	/**
	 * Selects the radio button for modes 0 to 3; any other value leaves the group as it was.
	 */
	public void loadOSDListMode()
	{
		int mode = ClientFrame.m_rfb.getOSDListMode();
		if( mode == 0)
		{
			allRadio.setSelected(true);
		}
		else if(mode == 1)
		{
			quickViewRadio.setSelected(true);
		}
		else if(mode == 2)
		{
			powerOnRadio.setSelected(true);
		}
		else if(mode == 3)
		{
			quickViewPowerOnRadio.setSelected(true);
		}
	}
		
	/**
	 * Reads stations in index order and stops at the first one reporting zero ports, so later
	 * stations never appear. For each station, only ports accepted by isItemWanted become leaf
	 * nodes, appended in port order.
	 */
	public void createPortTreeData()
	{
		iCardTreeNode rootNodeInfo = new iCardTreeNode("root", 0xff, 0xff);

		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(rootNodeInfo, true);
		m_portTreeModel = new DefaultTreeModel(rootNode);
		for (int i = 0; i < 16; i++)
		{
			if (ClientFrame.m_rfb.m_iCard.portNo[i] == 0)
				break;
			String msg = ClientFrame.m_rfb.getDeviceMsg(i);
			iCardTreeNode nodeInfo = new iCardTreeNode(msg, i, 0xff);
			DefaultMutableTreeNode station = new DefaultMutableTreeNode(nodeInfo, true);
			// Index i is a valid insert position because the loop inserted every earlier station
			// before reaching this one.
			m_portTreeModel.insertNodeInto(station, rootNode, i);
			int portNum = ClientFrame.m_rfb.m_iCard.portNo[i];
			for (int j = 0; j < portNum; j++)
			{
				if (ClientFrame.m_rfb.isItemWanted(i, j))
				{
					String portName = ClientFrame.m_rfb.m_iCard.PortName[i][j] + "";
					iCardTreeNode portNodeInfo = new iCardTreeNode(portName, i, j);
					DefaultMutableTreeNode portnode = new DefaultMutableTreeNode(portNodeInfo, false);
					int childCount = station.getChildCount();
					m_portTreeModel.insertNodeInto(portnode, station, childCount);
				}
			}
		}

	}

	/**
	 * Builds a new model and renderer on each call, expands all rows and restores the selection.
	 * When no node matches the stored station and port, the first visible row is selected instead.
	 */
	public void showTree()
	{
		createPortTreeData();
		tree.setModel(m_portTreeModel);
		TreeCellRenderer renderer = new iCardPortTreeCellRender();
		tree.setCellRenderer(renderer);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		// The root is hidden, so row 0 is the first station.
		tree.setRootVisible(false);
		expandTree(tree);
		if (setSelectionNode() == false)
			tree.setSelectionRow(0);
	}

	/**
	 * Searches breadth-first for the node whose station and port equal the stored pair, then
	 * selects it and records it in m_currentNode. Returns false when no node matches.
	 */
	public boolean setSelectionNode()
	{
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		Enumeration all = root.breadthFirstEnumeration();
		int station = IcardDialog.m_currentStation;
		int port = IcardDialog.m_currentPort;
		// A stored port of 255 means a station row was selected, so the pair is replaced, in
		// IcardDialog as well, by the current station and port from m_iCard before the search.
		if (port == 255)
		{
			station = IcardDialog.m_currentStation = ClientFrame.m_rfb.m_iCard.m_nCurrentStation;
			port = IcardDialog.m_currentPort = ClientFrame.m_rfb.m_iCard.m_nCurrentPort;
		}
		while (all.hasMoreElements())
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) all.nextElement();
			if (!node.isRoot())
			{
				iCardTreeNode info = (iCardTreeNode) node.getUserObject();
				if ((byte) info.station == station && (byte) info.port == port)
				{
					TreeNode[] nodes = node.getPath();
					TreePath path = new TreePath(nodes);
					tree.setSelectionPath(path);
					m_currentNode = node;
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Expands every node below the model root, whether or not the root is shown.
	 */
	public static void expandTree(JTree tree)
	{
		TreeNode root = (TreeNode)tree.getModel().getRoot();
		expandNodes(tree, new TreePath(root), true);
	}

	/**
	 * Recurses into the children first and then expands or collapses the path itself, so on return
	 * the whole subtree is in the requested state.
	 */
	private static void expandNodes(JTree tree, TreePath path, boolean expand)
	{
		TreeNode node = (TreeNode)path.getLastPathComponent();
		if (node.getChildCount()>=0)
		{
			for (Enumeration e = node.children(); e.hasMoreElements();)
			{
				TreeNode n = (TreeNode)e.nextElement();
				TreePath p = path.pathByAddingChild(n);
				expandNodes(tree, p, expand);
			}
		}
		if (expand)
		{
			tree.expandPath(path);
		} else
		{
			tree.collapsePath(path);
		}
	}

	/** Rebuilds the tree from the port data; reselecting reloads the tabs. */
	public void updateTree()
	{
		showTree();
	}

	private javax.swing.ButtonGroup buttonGroup;
	JRadioButton allRadio, quickViewRadio, powerOnRadio, quickViewPowerOnRadio;
	private javax.swing.JScrollPane scrollPane;
	private javax.swing.JTree tree;
	public DefaultTreeModel m_portTreeModel;
	public DefaultMutableTreeNode m_currentNode;
	public IcardDialog m_icardOSD;
}
