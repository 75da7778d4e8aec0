/*
 * Swing panel that shows the users in ClientFrame.m_rfb.config.userList as leaves under a "Users"
 * root. The tree model is rebuilt from scratch on every ShowTree. Selecting a user stores its
 * index in the dialog's m_userIndex, sets the operator flag and has the user management dialog
 * refresh. setSelectedNode restores a selection by that index after a rebuild.
 */
package alvodor;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

// 用户管理的树显示面板
public class userTreePanel extends JPanel
{
	private JScrollPane scrollPane;
	private JTree tree;
	public DefaultTreeModel m_userTreeModel;
	public IcardDialog m_icardOSD;
	public DefaultMutableTreeNode m_selectedNode = null;

	
	public userTreePanel(IcardDialog d)
	{
		m_icardOSD = d;
		scrollPane = new JScrollPane();
		tree = new JTree();

		
		this.setPreferredSize(new Dimension(180, 580));
		// With the null layout, the scroll pane is placed only by the setBounds call below.
		setLayout(null);
		tree.setRowHeight(18);
		tree.setShowsRootHandles(true);


		// 添加树选择事件
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				// A path that leaves the selection (a new model clears it) is not a selection.
				if (!e.isAddedPath())
					return;
				TreePath path = e.getPath();
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
				// Users are the nodes that allow no children; the root allows them even with no users.
				if (!node.getAllowsChildren())
				{
					ClientFrame.m_rfb.m_nUserOperator = 1;
					// The position among the root's children matches the position in userList,
					// because the tree is built in list order.
					m_icardOSD.m_userIndex = node.getParent().getIndex(node);
					m_icardOSD.m_userMgtDlg.updateDisplay(true);	
				}
				else
					m_icardOSD.m_userMgtDlg.updateDisplay(false);	
				// This is updated for both users and the root, and isRootSelected reads it.
				m_selectedNode = node;
			}
		});		
		
		scrollPane.setViewportView(tree);
		add(scrollPane);
		scrollPane.setBounds(5, 15, 200, 540);


		ShowTree();
	}

	public void createUserTreeData()
	{
		UserInfo rootUser = new UserInfo();
		rootUser.setUserName("Users");
		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode( rootUser, true);
		
		// A raw Vector, so each element is cast to UserInfo and any other type throws
		// ClassCastException.
		Vector vec = ClientFrame.m_rfb.config.userList;

		for (int i = 0; i < vec.size(); i++) {
			UserInfo user = (UserInfo) vec.elementAt(i);
			rootNode.add(new DefaultMutableTreeNode(user,false));
		}
		// Each rebuild creates new node objects, so m_selectedNode points into the old tree until
		// the next selection event.
		m_userTreeModel = new DefaultTreeModel( rootNode );
	}

	public void ShowTree(){
		ShowTree(false);
	}
	public void ShowTree(boolean bSetNode)
	{
		createUserTreeData();
		tree.setModel(m_userTreeModel);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		UserTreeCellRenderer r = new UserTreeCellRenderer();
		tree.setCellRenderer(r);
		portTreePanel.expandTree(tree);
		if (bSetNode)
			setSelectedNode();
		else
			tree.setSelectionRow( 0 );
	}
	
	public void setSelectedNode()
	{
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		int userCount = root.getChildCount();

		// An index at or beyond the current user count selects nothing, and the previous tree's
		// selection is already gone with the new model.
		if(m_icardOSD.m_userIndex < userCount)
		{
			DefaultMutableTreeNode   user = (DefaultMutableTreeNode) root.getChildAt(m_icardOSD.m_userIndex);
			TreeNode[] nodes = user.getPath();
			TreePath treePath = new TreePath(nodes);
			tree.setSelectionPath(treePath);
		}
	
	}
	
	boolean isRootSelected(){
		// Only the root allows children, so this is true exactly when the last selection was the
		// root.
		if(m_selectedNode.getAllowsChildren())
			return true;
		else
			return false;	
	}
	
}
