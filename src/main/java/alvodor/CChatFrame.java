/*
 * Builds the Swing chat window for a CRfbClient session: a read-only message history bound to a
 * shared Document, a selectable user list, an input box, and a toolbar with chat-enable and lock
 * buttons. Each button handler turns a click into a sendChatCommand call with a command code and a
 * target byte list, and shows any exception in a dialog. The owner keeps the window current by
 * calling updateUserList, setButtonStyle and scrollToEnd, which read state held in
 * ClientFrame.m_rfb and rfbClient rather than in the frame. Closing disposes the window and clears
 * ClientFrame.chatClient.m_chat, while Exit only hides it.
 */
package alvodor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.text.Document;

public class CChatFrame extends JFrame
{
	/** 用户列表的最后修改版本 */
	private int lastUserListVersion = -1;
	private JButton exitButton;
	private JPanel leftPanel;
	private JPanel inputPanel;
	private JPanel buttonPanel;
	private JScrollPane messageScroll;
	private JScrollPane userScroll;
	private JScrollPane inputScroll;
	private JSplitPane splitPane;
	private JToolBar toolBar;
	/** Chat Enable按钮 */
	public JButton m_btnEnable;
	/** KM Lock按钮 */
	public JButton m_btnKMLock;
	/** KVM Lock按钮 */
	public JButton m_btnKVMLock;
	private JButton sendButton;

	/** 用户列表 */
	JList userList;
	/** 消息历史记录 */
	private JTextArea messageArea;
	/** 输入窗口 */
	JTextArea inputArea;
	/** RFB连接 */
	CRfbClient rfbClient;

	/**
	 * 构造器，创建聊天窗口，初始化聊天/挂载解挂窗口图标
	 * @param userListModel
	 * @param document
	 * @param client
	 */
	public CChatFrame(DefaultListModel userListModel, Document document, CRfbClient client)
	{
		splitPane = new JSplitPane();

		userScroll = new JScrollPane();
		userList = new JList();

		leftPanel = new JPanel();

		messageScroll = new JScrollPane();
		messageArea = new JTextArea();

		inputPanel = new JPanel();

		inputScroll = new JScrollPane();
		inputArea = new JTextArea();

		buttonPanel = new JPanel();
		sendButton = new JButton();
		exitButton = new JButton();

		toolBar = new JToolBar();
		m_btnEnable = new JButton();
		m_btnKVMLock = new JButton();
		m_btnKMLock = new JButton();

		// Closing disposes the frame, which fires windowClosed below; the Exit button only hides
		// the frame, so that handler does not run and ClientFrame.chatClient keeps its reference.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Message Board");
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		addWindowListener(new WindowAdapter()
		{
			public void windowClosed(WindowEvent evt)
			{
				// 关闭窗口时清除聊天窗口引用
				if (ClientFrame.chatClient != null)
					ClientFrame.chatClient.m_chat = null;
			}
		});
		getContentPane().setLayout(new BorderLayout(2, 2));
		// With the 508-pixel frame width set at the end of the constructor, this gives the message
		// side on the left about 320 pixels and the user list on the right the rest.
		splitPane.setDividerLocation(320);
		splitPane.setForeground(java.awt.Color.white);
		splitPane.setOneTouchExpandable(true);
		userScroll.setViewportView(userList);
		splitPane.setRightComponent(userScroll);

		leftPanel.setLayout(new BorderLayout(2, 2));

		messageArea.setColumns(20);
		messageArea.setEditable(false);
		messageArea.setRows(5);
		messageScroll.setViewportView(messageArea);
		leftPanel.add(messageScroll, java.awt.BorderLayout.CENTER);

		inputPanel.setLayout(new BorderLayout(2, 2));
		inputArea.setColumns(10);
		inputArea.setRows(3);
		inputArea.addKeyListener(new java.awt.event.KeyAdapter()
		{
			public void keyPressed(KeyEvent evt)
			{
			}
		});

		inputScroll.setViewportView(inputArea);
		inputPanel.add(inputScroll, java.awt.BorderLayout.CENTER);

		buttonPanel.setLayout(new BorderLayout());

		sendButton.setText("Send");
		sendButton.setMargin(new Insets(2, 4, 2, 4));
		sendButton.setMaximumSize(new Dimension(70, 23));
		sendButton.setMinimumSize(new Dimension(37, 50));
		sendButton.setPreferredSize(new Dimension(90, 23));
		sendButton.addActionListener(new ActionListener()
		{
			// 发送消息
			public void actionPerformed(ActionEvent evt)
			{
				CChatFrame chatFrame = CChatFrame.this;
				// Holds one byte per selected user id. The cast keeps only the low 8 bits of each
				// id, and k ends as the number of ids filled, which is passed as the count.
				byte[] user = new byte[256];
				int k = 0;
				String text;
				// 输入数据不符合格式
				if ((text = chatFrame.inputArea.getText()).length() == 0 || text.length() > 512)
				{
					CTools.showMessageDialog(chatFrame, "Please input message with length from 1 to 512 characters.",
							"Message", JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				// 判断要发送的用户列表
				Object sel[] = chatFrame.userList.getSelectedValues();
				for (int i = 0; i < sel.length; i++)
				{
					CUserInfo u = (CUserInfo) sel[i];
					user[k++] = (byte) u.id;
				}
				if (k == 0)
				{
					// 没有选择用户
					CTools.showMessageDialog(chatFrame, "Please select user.", "Message", JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				// Indents each line by two spaces and ends it with CRLF, e.g. "hi\nyo" becomes "
				// hi\r\n  yo\r\n"; the 1 to 512 length check above applies to the text before this
				// padding.
				text = "  " + text;
				text = text.replaceAll("\n", "\r\n  ");
				text += "\r\n";
				try
				{
					// 给选定的用户发送消息
					chatFrame.rfbClient.sendChatCommand(0, user, k, text);
				}
				catch (Exception e)
				{
					CTools.showMessageDialog(chatFrame, e.toString(), "Message", JOptionPane.INFORMATION_MESSAGE);
				}
				// The input is cleared and refocused after the attempt whether or not
				// sendChatCommand threw.
				chatFrame.inputArea.setText("");
				chatFrame.inputArea.requestFocusInWindow();
			}
		});

		buttonPanel.add(sendButton, java.awt.BorderLayout.NORTH);

		sendButton.getAccessibleContext().setAccessibleParent(buttonPanel);

		exitButton.setText("Exit");
		exitButton.setMargin(new Insets(2, 4, 2, 4));
		exitButton.setMaximumSize(new Dimension(70, 23));
		exitButton.setMinimumSize(new Dimension(50, 23));
		exitButton.setPreferredSize(new Dimension(90, 23));
		// 隐藏窗口
		exitButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				CChatFrame.this.setVisible(false);
			}
		});

		buttonPanel.add(exitButton, java.awt.BorderLayout.SOUTH);

		exitButton.getAccessibleContext().setAccessibleParent(buttonPanel);

		inputPanel.add(buttonPanel, java.awt.BorderLayout.EAST);

		leftPanel.add(inputPanel, java.awt.BorderLayout.SOUTH);

		splitPane.setLeftComponent(leftPanel);

		getContentPane().add(splitPane, java.awt.BorderLayout.CENTER);

		toolBar.setFloatable(false);
		toolBar.setBorderPainted(false);

		m_btnEnable.setIcon(new ImageIcon(getClass().getResource("/res/chaten.PNG")));
		m_btnEnable.setToolTipText("Enable/Disable Chat");
		m_btnEnable.setDisabledIcon(new ImageIcon(getClass().getResource("/res/nochaten.PNG")));
		m_btnEnable.setDisabledSelectedIcon(new ImageIcon(getClass().getResource("/res/nochaten.PNG")));
		// 打开/关闭聊天
		m_btnEnable.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				CChatFrame chatFrame = CChatFrame.this;
				try
				{
					// The target list is the single byte -1. Command 2 is sent when chat is
					// currently enabled, and 1 otherwise.
					byte[] all = new byte[1];
					all[0] = -1;
					if (chatFrame.rfbClient.isChatEnable())
						chatFrame.rfbClient.sendChatCommand(2, all, 1, "");
					else
						chatFrame.rfbClient.sendChatCommand(1, all, 1, "");
					// The local flag is flipped only after the send returns, so a thrown exception
					// leaves it as it was.
					chatFrame.rfbClient.chatEnableFlag = !chatFrame.rfbClient.chatEnableFlag;
				}
				catch (Exception e)
				{
					CTools.showMessageDialog(chatFrame, e.toString(), "Message", JOptionPane.INFORMATION_MESSAGE);
				}
			}
		});

		toolBar.add(m_btnEnable);

		m_btnKVMLock.setIcon(new ImageIcon(getClass().getResource("/res/kvmlock.PNG")));
		m_btnKVMLock.setToolTipText("Occupy Keyboard/Mouse/Video");
		// 挂载键盘/鼠标/视频
		m_btnKVMLock.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				CChatFrame chatFrame = CChatFrame.this;
				try
				{
					byte[] all = new byte[1];
					all[0] = -1;
					// Sends 3 when kvmLocked is false and 4 when it is true; this handler does not
					// change kvmLocked itself.
					if (!chatFrame.rfbClient.kvmLocked)
					{
						System.out.println("Send KVM Lock");
						chatFrame.rfbClient.sendChatCommand(3, all, 1, "");
						return;
					}
					System.out.println("Send KVM UnLock");
					chatFrame.rfbClient.sendChatCommand(4, all, 1, "");
				}
				catch (Exception e)
				{
					CTools.showMessageDialog(chatFrame, e.toString(), "Message", JOptionPane.INFORMATION_MESSAGE);
				}
			}
		});

		toolBar.add(m_btnKVMLock);

		m_btnKMLock.setIcon(new ImageIcon(getClass().getResource("/res/kmlock.PNG")));
		m_btnKMLock.setToolTipText("Occupy Keyboard/Mouse");
		// 挂载键盘/鼠标
		m_btnKMLock.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				CChatFrame chatFrame = CChatFrame.this;
				try
				{
					byte[] all = new byte[1];
					all[0] = -1;
					// Sends 5 when kmLocked is false and 6 when it is true; this handler does not
					// change kmLocked itself.
					if (!chatFrame.rfbClient.kmLocked)
					{
						chatFrame.rfbClient.sendChatCommand(5, all, 1, "");
						return;
					}
					chatFrame.rfbClient.sendChatCommand(6, all, 1, "");
				}
				catch (Exception e)
				{
					CTools.showMessageDialog(chatFrame, e.toString(), "Message", JOptionPane.INFORMATION_MESSAGE);
				}
			}
		});

		toolBar.add(m_btnKMLock);

		getContentPane().add(toolBar, java.awt.BorderLayout.NORTH);

		Toolkit kit = Toolkit.getDefaultToolkit();
		Dimension screenSize = kit.getScreenSize();

		// Centers the window, e.g. on a 1920x1080 screen x = (1920 - 508) / 2 = 706 and y = (1080
		// - 411) / 2 = 334.
		int width = 508;
		int height = 411;
		// 聊天窗口居中
		this.setBounds((screenSize.width - width) / 2, (screenSize.height - height) / 2, width, height);
		// rfbClient must be set before the renderer below reads rfbClient.userRenderInfo; the
		// button handlers read it only when clicked.
		rfbClient = client;
		userList.setModel(userListModel);
		// 设置新渲染器，显示用户列表信息
		userList.setCellRenderer(new CUserListRenderer((rfbClient.userRenderInfo)));
		// 显示消息历史记录
		messageArea.setDocument(document);
		// Registers the frame with ClientFrame.translater, then translates its texts at once.
		ClientFrame.translater.addContainer(this);
		ClientFrame.translater.translateContainer(this);
	}

	/** 将消息历史记录窗口滚动条滚动到最底部 */
	public void scrollToEnd()
	{
		// Moving the caret to the document length makes the text area scroll to its last line, so
		// this is useful after text has been appended to the shared document.
		Document doc = messageArea.getDocument();
		int pos;
		pos = doc.getLength();
		messageArea.setCaretPosition(pos); // 将消息显示文本向上滚动，将末尾的消息滚动显示在消息区
	}

	/** 更新用户列表显示 */
	public void updateUserList()
	{
		// The selection is read before any rebuild so the same index can be selected again
		// afterwards.
		int i = userList.getSelectedIndex();
		// 如果用户列表发生变化
		if (lastUserListVersion != ClientFrame.m_rfb.userListVersion)
		{
			// Rebuilds only when userListVersion differs from the last version seen. The model is
			// filled with new CUserInfo copies, so edits to its entries, such as the renaming in
			// updateUI, leave the objects in userInfoList unchanged.
			ClientFrame.m_rfb.chatUserModel.removeAllElements();
			// 将rfb连接中的用户列表复制到聊天窗口中
			for (int k = 0; k < ClientFrame.m_rfb.userInfoList.size(); k++)
			{
				CUserInfo ui = (CUserInfo) ClientFrame.m_rfb.userInfoList.get(k);
				ClientFrame.m_rfb.chatUserModel.addElement(new CUserInfo(ui.id, ui.name, ui.status));
			}
			// Starting from -1, the first call rebuilds unless userListVersion is itself -1; later
			// calls skip the rebuild until the version changes again.
			lastUserListVersion = ClientFrame.m_rfb.userListVersion;
		}
		// 选中项越界时选中首项
		if (i < 0 || i >= userList.getModel().getSize())
			i = 0;
		userList.setSelectedIndex(i);
		// Relabels entry 0 after every call, including calls that did not rebuild.
		updateUI();
	}

	/** 设置Chat Enable按钮的状态 */
	public void setButtonStyle()
	{
		// 对象为null则不进行操作
		if (rfbClient.isNull())
			return;

		// Both early returns leave every button and icon as it was.
		if (!rfbClient.inNormalProtocol)
			return;

		// 设置Chat Enable按钮图标为当前是否有权聊天的状态
		if (rfbClient.isChatEnable())
			m_btnEnable.setIcon(new ImageIcon(getClass().getResource("/res/chaten.PNG")));
		else
			m_btnEnable.setIcon(new ImageIcon(getClass().getResource("/res/nochaten.PNG")));

		// Outcomes by the 2 bit of m_dwFlag and lockStatus: bit set with 0 enables both buttons
		// with lock icons, with 3 enables only the KM button with its unlock icon, with 2 enables
		// only the KVM button with its unlock icon. Bit set with 1, or bit clear, disables both,
		// and bit set with any other value changes neither button.
		int lockStatus = rfbClient.isKVMOccupied(); // 查询锁定状态

		// 具有标志位2且KVM未被占用
		if (((rfbClient.m_dwFlag & 2) == 2) && (lockStatus == 0))
		{
			// setVideoSettingEnable(true) is called only in the 0, 2 and 3 cases, and nothing in
			// this method disables it.
			ClientFrame.getInstance().m_osdbar.setVideoSettingEnable(true);

			//设置按钮可用
			m_btnKMLock.setEnabled(true);
			m_btnKVMLock.setEnabled(true);
			//恢复图标
			m_btnKVMLock.setIcon(new ImageIcon(getClass().getResource("/res/kvmlock.PNG")));
			m_btnKMLock.setIcon(new ImageIcon(getClass().getResource("/res/kmlock.PNG")));
			return;
		}
		if ((lockStatus != 1) && ((rfbClient.m_dwFlag & 2) == 2))
		{
			if (lockStatus == 3)
			{
				//设置挂载键鼠按钮可用，挂载视频不可用
				m_btnKMLock.setEnabled(true);
				m_btnKMLock.setIcon(new ImageIcon(getClass().getResource("/res/kmunlock.PNG")));
				m_btnKVMLock.setEnabled(false);
				ClientFrame.getInstance().m_osdbar.setVideoSettingEnable(true);
			}
			if (lockStatus == 2)
			{
				//设置按钮可用
				ClientFrame.getInstance().m_osdbar.setVideoSettingEnable(true);
				m_btnKMLock.setEnabled(false);
				m_btnKVMLock.setEnabled(true);
				m_btnKVMLock.setIcon(new ImageIcon(getClass().getResource("/res/kvmunlock.PNG")));
			}
		}
		else
		{
			//设置按钮不可用
			m_btnKMLock.setEnabled(false);
			m_btnKVMLock.setEnabled(false);
		}
	}

	/** 界面更新时设置用户列表显示 */
	public void updateUI()
	{
		// Entry 0 is taken as a CUserInfo. Its name is re-read from ResourceManager on each call,
		// and set(0, ...) notifies the list so the new text is shown. An empty model makes
		// getElementAt(0) throw.
		CUserInfo ui = (CUserInfo) (userList.getModel().getElementAt(0)); // 获取用户列表中第一项 为All Users
		ui.name = ResourceManager.getInstance().getString("All Users");
		((DefaultListModel) (userList.getModel())).set(0, ui); // 将首项设置为该用户信息
	}
}
