/*
 * Edits one user record and that user's per-port rights, then sends both to the device.
 * ShowUserInfo fills the first tab from config.userList. ShowAccessTree copies the saved rights
 * row Access2 into the working row Access and builds a station/port tree from it. The three right
 * buttons change Access through setSelectedAccess. saveUser validates the form, writes the
 * UserInfo, copies Access back to Access2, sends the user operation and the whole config, and
 * returns to the user tree.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Adds or modifies the user m_icardOSD.m_userIndex (m_rfb.m_nUserOperator 0 add, 1 modify).
 * Tab 0: name, description, password, type. Tab 1: per-port rights of that user, edited in
 * m_iCard.Access[index] (2 bits per port: 0 Full, 1 View only, 2 None). Save sends the user
 * operation and the whole config to the device.
 */
public class AddUserPanel extends JPanel
{
	/**
	 * Indexed by the 2-bit right value, so its order must match the 0 Full, 1 View only, 2 None
	 * encoding used by getPortAccess and by the button mapping in rightListener.
	 */
	static final String[] rightNames = {"Full Access", "View Only", "No Access Right"};

	private JTabbedPane tabbedPane;
	private JPanel infoPanel, accessPanel;
	private JLabel usernameLabel, descLabel, passwordLabel, confirmLabel, typeLabel;
	JTextField usernameField, descField;
	JPasswordField passwordField, confirmField;
	JRadioButton adminRadio, userRadio;
	private ButtonGroup typeGroup;
	private JScrollPane treeScroll;
	JTree accessTree;
	JButton fullButton, viewButton, noneButton, saveButton, cancelButton;
	public IcardDialog m_icardOSD;

	public AddUserPanel(IcardDialog osd)
	{
		m_icardOSD = osd;
		initComponents();
	}

	private void initComponents()
	{
		tabbedPane = new JTabbedPane();
		infoPanel = new JPanel();
		accessPanel = new JPanel();
		usernameLabel = new JLabel("Username");
		descLabel = new JLabel("Description");
		passwordLabel = new JLabel("Password");
		confirmLabel = new JLabel("Confirm Password");
		typeLabel = new JLabel("User Type");
		usernameField = new JTextField();
		descField = new JTextField();
		passwordField = new JPasswordField();
		confirmField = new JPasswordField();
		adminRadio = new JRadioButton("Administrator");
		userRadio = new JRadioButton("User");
		typeGroup = new ButtonGroup();
		// Starts with a bare root; ShowAccessTree replaces the whole model each time it runs.
		accessTree = new JTree(new DefaultMutableTreeNode("Ports"));
		treeScroll = new JScrollPane(accessTree);
		fullButton = new JButton("Full Access");
		viewButton = new JButton("View Only");
		noneButton = new JButton("No Access Right");
		saveButton = new JButton("Save");
		cancelButton = new JButton("Cancel");

		// Null layouts: every component is placed only by the setBounds call that follows its add,
		// so moving or resizing one means editing those numbers.
		setLayout(null);
		infoPanel.setLayout(null);
		accessPanel.setLayout(null);

		// The fields hold what the 36/84-byte record fields and the login dialog accept.
		usernameField.setDocument(new DocumentSizeFilter(32, 0));
		passwordField.setDocument(new DocumentSizeFilter(32, 0));
		confirmField.setDocument(new DocumentSizeFilter(32, 0));
		descField.setDocument(new DocumentSizeFilter(40, 0));
		typeGroup.add(adminRadio);
		typeGroup.add(userRadio);

		infoPanel.add(usernameLabel);
		usernameLabel.setBounds(30, 30, 200, 20);
		infoPanel.add(usernameField);
		usernameField.setBounds(250, 30, 250, 22);
		infoPanel.add(descLabel);
		descLabel.setBounds(30, 70, 200, 20);
		infoPanel.add(descField);
		descField.setBounds(250, 70, 250, 22);
		infoPanel.add(passwordLabel);
		passwordLabel.setBounds(30, 110, 200, 20);
		infoPanel.add(passwordField);
		passwordField.setBounds(250, 110, 250, 22);
		infoPanel.add(confirmLabel);
		confirmLabel.setBounds(30, 150, 200, 20);
		infoPanel.add(confirmField);
		confirmField.setBounds(250, 150, 250, 22);
		infoPanel.add(typeLabel);
		typeLabel.setBounds(30, 190, 200, 20);
		infoPanel.add(adminRadio);
		adminRadio.setBounds(250, 190, 150, 22);
		infoPanel.add(userRadio);
		userRadio.setBounds(410, 190, 150, 22);

		accessTree.setRowHeight(18);
		accessPanel.add(treeScroll);
		treeScroll.setBounds(10, 10, 480, 480);
		ActionListener rightListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Maps the clicked button to a right value: fullButton 0, viewButton 1, any other
				// source 2.
				setSelectedAccess(e.getSource() == fullButton ? 0 : (e.getSource() == viewButton ? 1 : 2));
			}
		};
		fullButton.addActionListener(rightListener);
		viewButton.addActionListener(rightListener);
		noneButton.addActionListener(rightListener);
		accessPanel.add(fullButton);
		fullButton.setBounds(510, 10, 160, 24);
		accessPanel.add(viewButton);
		viewButton.setBounds(510, 45, 160, 24);
		accessPanel.add(noneButton);
		noneButton.setBounds(510, 80, 160, 24);

		tabbedPane.addTab("User Information", infoPanel);
		tabbedPane.addTab("Access Right", accessPanel);
		add(tabbedPane);
		tabbedPane.setBounds(0, 0, 700, 530);

		saveButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				saveUser();
			}
		});
		add(saveButton);
		saveButton.setBounds(420, 540, 120, 24);
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Back to the list; ShowAccessTree reloads the rights from Access2 next time.
				m_icardOSD.m_userTreeDlg.ShowTree();
			}
		});
		add(cancelButton);
		cancelButton.setBounds(560, 540, 120, 24);
	}

	public void setTabbedPaneSelectedPage(int page)
	{
		tabbedPane.setSelectedIndex(page);
	}

	/**
	 * Fills the form from config.userList[index]; index == size gives a blank form for a new user.
	 */
	public void ShowUserInfo(int index)
	{
		Vector users = ClientFrame.m_rfb.config.userList;
		// An index equal to the list size (or larger) means a new user, so the form is cleared and
		// User is the default type.
		if (index < users.size())
		{
			UserInfo ui = (UserInfo)users.elementAt(index);
			usernameField.setText(ui.getUserName());
			descField.setText(ui.getDesc());
			passwordField.setText(ui.getPass());
			confirmField.setText(ui.getPass());
			if (UserInfo.getUserType(ui.getFlag()) == UserInfo.USER_TYPE_ADMIN)
				adminRadio.setSelected(true);
			else
				userRadio.setSelected(true);
		}
		else
		{
			usernameField.setText("");
			descField.setText("");
			passwordField.setText("");
			confirmField.setText("");
			userRadio.setSelected(true);
		}
	}

	/**
	 * Builds the station/port tree of user m_userIndex's rights, starting from the saved copy
	 * Access2. Station i is child i of the root, port j child j of its station.
	 */
	public void ShowAccessTree()
	{
		CiCardOSDProfile card = ClientFrame.m_rfb.m_iCard;
		int index = m_icardOSD.m_userIndex;
		// The saved 64-byte row overwrites the working row first, so edits not stored by saveUser
		// are dropped each time the tree is rebuilt.
		System.arraycopy(card.Access2[index], 0, card.Access[index], 0, 64);
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Ports");
		// Stations are listed until the first one with portNo 0, so every station after a gap is
		// hidden; & 0xff reads the port count as unsigned.
		for (int s = 0; s < 16 && card.portNo[s] != 0; s++)
		{
			DefaultMutableTreeNode station = new DefaultMutableTreeNode(ClientFrame.m_rfb.getDeviceMsg(s));
			root.add(station);
			for (int p = 0; p < (card.portNo[s] & 0xff); p++)
				station.add(new DefaultMutableTreeNode(portLabel(card.Access[index], s, p)));
		}
		accessTree.setModel(new DefaultTreeModel(root));
		portTreePanel.expandTree(accessTree);
	}

	static String portLabel(byte[] row, int s, int p)
	{
		// Station and port are shown 1-based: s=1, p=4 gives a label starting [02-05], followed by
		// the port name and the translated right.
		return String.format("[%02d-%02d] %s : %s", s + 1, p + 1, ClientFrame.m_rfb.m_iCard.PortName[s][p],
				ResourceManager.getInstance().getString(rightNames[getPortAccess(row, s, p)]));
	}

	/** Right of port (s,p) in an Access row: 0 Full, 1 View only, 2 None (3 reads as None). */
	static int getPortAccess(byte[] row, int s, int p)
	{
		// Four ports per byte, two bits each. For s=1, p=5, n is 21, which lands in byte 21>>2 = 5
		// with shift (21&3)*2 = 2, so bits 2-3 of row[5].
		int n = 16 * s + p;
		int v = (row[n >> 2] >> ((n & 3) * 2)) & 3;
		return v > 2 ? 2 : v;
	}

	static void setPortAccess(byte[] row, int s, int p, int right)
	{
		int n = 16 * s + p;
		int shift = (n & 3) * 2;
		// The port's two bits are cleared before right is ORed in; right is expected in 0..3,
		// since a larger value would reach the neighbouring port's bits.
		row[n >> 2] = (byte)((row[n >> 2] & ~(3 << shift)) | (right << shift));
	}

	/**
	 * Sets the right of every port under the selected nodes (root, stations or ports).
	 */
	void setSelectedAccess(int right)
	{
		TreePath[] paths = accessTree.getSelectionPaths();
		// With no selection, no right changes.
		if (paths == null)
			return;
		byte[] row = ClientFrame.m_rfb.m_iCard.Access[m_icardOSD.m_userIndex];
		DefaultTreeModel model = (DefaultTreeModel)accessTree.getModel();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)model.getRoot();
		for (int i = 0; i < paths.length; i++)
		{
			// Walks the whole subtree of each selected node, so selecting the root or a station
			// changes every port under it.
			Enumeration e = ((DefaultMutableTreeNode)paths[i].getLastPathComponent()).depthFirstEnumeration();
			while (e.hasMoreElements())
			{
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.nextElement();
				// Only depth-2 nodes are ports; the root (level 0) and stations (level 1) are
				// passed over.
				if (node.getLevel() != 2)
					continue;
				// A node's position equals its station and port number because ShowAccessTree adds
				// children in index order, so the indices map straight back into the Access row.
				int s = root.getIndex(node.getParent());
				int p = node.getParent().getIndex(node);
				setPortAccess(row, s, p, right);
				// The label is rebuilt from the updated row, and nodeChanged makes the tree
				// repaint it.
				node.setUserObject(portLabel(row, s, p));
				model.nodeChanged(node);
			}
		}
		// Cleared after any edit; saveUser sets it again once Access has been copied to Access2.
		m_icardOSD.accessLoaded = false;
	}

	/**
	 * Checks the form, stores the user and its rights and sends them: sendUserOperation() first,
	 * then the whole config, as the delete in UserListTablePanel does.
	 */
	void saveUser()
	{
		Vector users = ClientFrame.m_rfb.config.userList;
		int index = m_icardOSD.m_userIndex;
		UserConfig uc = ClientFrame.m_rfb.userconfig;
		String name = usernameField.getText();
		String pass = new String(passwordField.getPassword());

		String err = UserInfo.checkUsername(name, 1, 0);
		// The duplicate check skips the edited user's own index, so keeping the same name while
		// modifying passes.
		for (int i = 0; err == null && i < users.size(); i++)
		{
			if (i != index && name.equals(((UserInfo)users.elementAt(i)).getUserName()))
				err = "User name already exists.";
		}
		if (err != null)
		{
			setTabbedPaneSelectedPage(0);
			IcardDialog.showErrorAndFocus(usernameField, err);
			return;
		}
		// Password rules come from the device's UserConfig, and the confirm field is compared only
		// after the password itself passes them.
		err = UserInfo.checkPassword(pass, uc.min_password, uc.password_feature);
		if (err == null && !pass.equals(new String(confirmField.getPassword())))
			err = "Password and confirm password do not match.";
		if (err != null)
		{
			setTabbedPaneSelectedPage(0);
			IcardDialog.showErrorAndFocus(passwordField, err);
			return;
		}

		// Modify changes the existing UserInfo in place; add creates one and appends it, which
		// lines up with index only when index equals the list size.
		UserInfo ui = index < users.size() ? (UserInfo)users.elementAt(index) : new UserInfo();
		int type = adminRadio.isSelected() ? UserInfo.USER_TYPE_ADMIN : UserInfo.USER_TYPE_USER;
		ui.setUserName(name);
		ui.setDesc(descField.getText());
		ui.setPass(pass);
		ui.setFlag(UserInfo.getUserFlag(type, ui.getFlag()));
		if (index >= users.size())
			users.add(ui);

		CiCardOSDProfile card = ClientFrame.m_rfb.m_iCard;
		// Access2 is written only here, which is what makes the rights edits persist; when the
		// edited user is the logged-in one (card.userID), currentUserAccess gets the same row.
		System.arraycopy(card.Access[index], 0, card.Access2[index], 0, 64);
		if (index == card.userID)
			System.arraycopy(card.Access[index], 0, card.currentUserAccess, 0, 64);
		m_icardOSD.accessLoaded = true;

		try
		{
			// A failed user-operation send is only printed; saveConfig and the return to the list
			// still happen.
			ClientFrame.m_rfb.sendUserOperation();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		m_icardOSD.saveConfig();
		// Selects the root again, which refreshes the list and brings it to the front.
		m_icardOSD.m_userTreeDlg.ShowTree();
	}
}
