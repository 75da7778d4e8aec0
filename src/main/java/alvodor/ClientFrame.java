/*
 * Main window and entry point. main logs in, then on the event thread shows the frame, runs
 * initApplet and starts updates. In the frame, keys go to KeyProcessor and mouse events go out as
 * pointer events with a button mask, coordinates mapped back to the remote screen. Painting draws
 * the canvas image at the zoom size, or the array panels on a grid. Shutdown runs through
 * dealExitFrame, which saves the settings and macros, ends the session and, in the standalone
 * program, exits; the applet instead drops the frame through releaseInstance.
 */
package alvodor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import com.obterel.javaclient.jni.JniInterfaceClass;

/**
 * The main window: the remote screen (m_Video) with the toolbar (m_osdbar) floating over it.
 * One instance (getInstance); the session itself is the static m_rfb.
 */
public class ClientFrame extends JFrame {

	public static TranslateManager translater = new TranslateManager();
	public static COption m_opt = new COption();
	public static CRfbClient m_rfb = new CRfbClient();
	/** the client whose m_chat is the open chat window: the same object as m_rfb */
	public static CRfbClient chatClient = m_rfb;
	public static ClientFrame mainFrame;
	/** the child window opened last; while it is active held keys are not flushed */
	public static Window childWindow;
	public static ServerDlg serverdlg = new ServerDlg();
	/** true = standalone program, false = applet */
	public static boolean m_bAP = false;
	public static boolean m_bAutoLogin = false;
	public static boolean m_bDongleUpgradeLauncher = false;
	/** the native key hook library loaded */
	static boolean m_bKeyHook = false;

	public JPanel m_Video;
	public COsdPanel m_osdbar;
	public KeyProcessor m_keyboard;
	/**
	 * The same UserConfig object as the session's.
	 */
	public UserConfig userconfig = m_rfb.userconfig;
	public IcardDialog m_icardOSD;
	CArrayCtrlPanel m_arrayPanel;
	JniInterfaceClass m_hook;
	/**
	 * Buttons now held, as the bit mask of buttonBit: set on press, cleared on release, and sent
	 * with every move.
	 */
	private int m_buttons = 0;

	/**
	 * What the standalone program does when the session is gone (system reset): it ends. The
	 * applet has nothing to do.
	 */
	public static class ServerDlg {
		public void switchButtonStatus(boolean connected) {
			// Only the standalone program with a live frame ends here. exit true also stops the
			// JVM.
			if (!connected && m_bAP && mainFrame != null)
				mainFrame.dealExitFrame(true);
		}
	}

	public static ClientFrame getInstance() {
		// The constructor assigns mainFrame itself, so the new object needs no separate
		// assignment.
		if (mainFrame == null)
			new ClientFrame();
		return mainFrame;
	}

	/** Null-safe: disposes the frame and the windows it opened. */
	public static void releaseInstance() {
		ClientFrame f = mainFrame;
		if (f == null)
			return;
		// Cleared before dispose, so the next getInstance builds a new frame.
		mainFrame = null;
		if (m_rfb.m_chat != null)
			m_rfb.m_chat.dispose();
		f.dispose();
	}

	public static void initKeyHook() {
		// m_bKeyHook decides in initApplet whether a hook object is made. Without one, dealKey
		// handles every AWT key.
		m_bKeyHook = JniInterfaceClass.initLibrary2(ClientFrame.class);
	}

	/** kind 1: an image file (CDImageFileFilter), 2: a folder. Null on cancel. */
	public static String chooseFile2(Component parent, int mode, int kind) {
		JFileChooser fileChooser = new JFileChooser();
		if (kind == 2)
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		else
			fileChooser.setFileFilter(new CDImageFileFilter());
		// mode is not read. Cancel or closing the chooser returns null.
		if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION)
			return fileChooser.getSelectedFile().getPath();
		return null;
	}

	private ClientFrame() {
		// Set first so code reached during construction already finds the instance.
		mainFrame = this;
		setTitle(SystemConfig.ProductName);
		// Closing runs windowClosing, which calls exitApp, instead of letting Swing close the
		// frame.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		m_Video = new JPanel() {
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				paintVideo(g);
			}
		};
		m_Video.setBackground(Color.black);
		m_Video.setFocusable(true);
		// Without this, Tab and Shift+Tab would move focus instead of reaching the key listener
		// and the remote screen.
		m_Video.setFocusTraversalKeysEnabled(false);
		// Lets the session repaint this panel.
		m_rfb.videoView = m_Video;
		getContentPane().add(m_Video);

		m_osdbar = new COsdPanel();
		// The palette layer keeps the toolbar above the video in the content pane.
		getLayeredPane().add(m_osdbar, JLayeredPane.PALETTE_LAYER);
		m_keyboard = new KeyProcessor(this, false);

		m_Video.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				dealKey(e);
			}

			public void keyReleased(KeyEvent e) {
				dealKey(e);
			}

			public void keyTyped(KeyEvent e) {
				dealKey(e);
			}
		});
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				requestInputFocus();
				// Pressing another button keeps the held ones. With left held, pressing right
				// sends mask 5.
				m_buttons |= buttonBit(e);
				sendPointer(e, m_buttons);
			}

			public void mouseReleased(MouseEvent e) {
				m_buttons &= ~buttonBit(e);
				sendPointer(e, m_buttons);
			}

			public void mouseMoved(MouseEvent e) {
				sendPointer(e, m_buttons);
				m_osdbar.processMouseMove(e.getX(), e.getY());
			}

			public void mouseDragged(MouseEvent e) {
				sendPointer(e, m_buttons);
			}

			public void mouseWheelMoved(MouseWheelEvent e) {
				// A wheel step is sent as a press of bit 8 for a negative rotation or bit 16
				// otherwise, then at once a report of the held buttons alone, releasing it.
				sendPointer(e, m_buttons | (e.getWheelRotation() < 0 ? 8 : 16));
				sendPointer(e, m_buttons);
			}
		};
		m_Video.addMouseListener(mouse);
		m_Video.addMouseMotionListener(mouse);
		m_Video.addMouseWheelListener(mouse);

		addWindowListener(new WindowAdapter() {
			public void windowActivated(WindowEvent e) {
				requestInputFocus();
				if (m_hook != null)
					m_hook.setKeyHook(true);
			}

			public void windowDeactivated(WindowEvent e) {
				// The hook is only active while this frame is the active window.
				m_keyboard.dealWindowDeactive();
				if (m_hook != null)
					m_hook.setKeyHook(false);
			}

			public void windowClosing(WindowEvent e) {
				exitApp();
			}
		});
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				// Keeps the toolbar placed after every resize of the frame.
				m_osdbar.rePositionOSD();
			}
		});
		m_Video.setPreferredSize(getViewSize());
		pack();
		setLocationRelativeTo(null);
		// Placed again after pack, once the frame has its real size.
		m_osdbar.rePositionOSD();
	}

	private void dealKey(KeyEvent e) {
		// while the hook delivers the keys, the plain AWT copies are dropped
		if (m_hook != null && (e.getModifiers() & JniInterfaceClass.Hook_Event_Mask) != JniInterfaceClass.Hook_Event_Flag)
			return;
		// The input locale is passed for mapping keys to the remote keyboard. Consuming stops
		// Swing from handling the key locally.
		m_keyboard.dealUserInputKeyEvent(e, getInputContext().getLocale(), true);
		e.consume();
	}

	private static int buttonBit(MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON1)
			return 1;
		if (e.getButton() == MouseEvent.BUTTON2)
			return 2;
		if (e.getButton() == MouseEvent.BUTTON3)
			return 4;
		return 0;
	}

	private void sendPointer(MouseEvent e, int buttons) {
		// In stretch mode the panel size, not the zoom factor, decides the mapping. With a panel
		// 800 wide and a framebuffer 1600 wide, x 100 becomes 200. Math.max avoids a division by
		// zero for a panel not yet laid out.
		int x = ScaleConfig.unscaleX(e.getX()), y = ScaleConfig.unscaleY(e.getY());
		if (ScaleConfig.isStretch()) {
			x = e.getX() * m_rfb.framebufferWidth / Math.max(1, m_Video.getWidth());
			y = e.getY() * m_rfb.framebufferHeight / Math.max(1, m_Video.getHeight());
		}
		m_rfb.writePointerEvent(x, y, buttons);
	}

	/** the remote screen at the zoom size, 640x480 while there is no signal */
	Dimension getViewSize() {
		int w = m_rfb.framebufferWidth, h = m_rfb.framebufferHeight;
		// Zero width or height means no screen is received yet.
		if (w == 0 || h == 0)
			return new Dimension(640, 480);
		switch (ScaleConfig.getScaleMode()) {
		case ScaleConfig.SCALE_75:
			// 1280x1024 at SCALE_75 gives 960x768. Any other mode gives the full size.
			return new Dimension(w * 3 / 4, h * 3 / 4);
		case ScaleConfig.SCALE_50:
			return new Dimension(w / 2, h / 2);
		case ScaleConfig.SCALE_25:
			return new Dimension(w / 4, h / 4);
		}
		return new Dimension(w, h);
	}

	/** the screen, or in array mode the panels on a grid (4:3 cells when RatioArrayPanel is 1) */
	void paintVideo(Graphics g) {
		int w = m_rfb.framebufferWidth, h = m_rfb.framebufferHeight;
		if (m_rfb.m_iCard.ISArrayMode != 0) {
			java.util.Vector panels = m_rfb.m_panels; // initArray may replace it meanwhile
			int n = panels.size();
			// A square grid: 5 panels give 3 columns and rows of 3. In a 900x600 view a cell is
			// 300x200, or 300x225 when RatioArrayPanel is 1. Each image is drawn 2 pixels smaller
			// to leave a gap.
			int cols = (int) Math.ceil(Math.sqrt(n));
			int cw = m_Video.getWidth() / cols, ch = m_Video.getHeight() / cols;
			if (m_rfb.m_iCard.RatioArrayPanel == 1)
				ch = cw * 3 / 4;
			for (int i = 0; i < n; i++) {
				CPanelDef pnl = (CPanelDef) panels.get(i);
				g.drawImage(pnl.image, (i % cols) * cw, (i / cols) * ch, cw - 2, ch - 2, null);
			}
			return;
		}
		if (w == 0 || h == 0)
			return;
		// Scales the framebuffer rectangle to the whole panel in stretch mode, otherwise to the
		// zoom size.
		Dimension d = ScaleConfig.isStretch() ? m_Video.getSize() : getViewSize();
		g.drawImage(m_rfb.canvas.getRenderImage(), 0, 0, d.width, d.height, 0, 0, w, h, null);
	}

	/** Start-up after login (also for the standalone program). */
	public void initApplet() {
		ResourceManager.getInstance().loadDataFile();
		HotkeyManager hm = HotkeyManager.getInstance();
		boolean loaded = false;
		try {
			// A missing or unreadable macro.dat, or a list that loadMacroList rejects, falls back
			// to the default hotkeys. The PS/2 conversion runs in both cases.
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(CTools.getConfigFilePath() + "macro.dat"));
			loaded = hm.loadMacroList(in);
			in.close();
		} catch (Exception e) {
		}
		if (!loaded)
			hm.loadDefaultHotkeys();
		hm.convertHotkey2Ps2();
		ScaleConfig.loadConfig(m_opt);
		m_keyboard.getSoftKeyboard().init();
		m_rfb.applyLeds(m_keyboard.getSoftKeyboard());
		// Made only when the native library loaded. While m_hook is set, dealKey drops the AWT key
		// copies.
		if (m_bKeyHook) {
			m_hook = new JniInterfaceClass();
			m_hook.setHookComponent(m_Video);
			m_hook.setCatchSystemKey(true);
		}
		m_osdbar.showTextOnIPPane(m_rfb.m_sHost);
		m_osdbar.showUserCountOnModePane(String.valueOf(m_rfb.m_nUserCount));
		m_osdbar.applyOptions();
		m_Video.setCursor(COsdPanel.getLocalCursor(m_opt.getCursorMode()));
		translater.addContainer(this);
		// Sets the mode pane and view size for the current resolution before the first update
		// arrives.
		onScreenSizeChanged();
		if (m_rfb.m_iCard.ISArrayMode != 0)
			setArrayMode(true);
		requestInputFocus();
	}

	public void startRfb() {
		m_rfb.startUpdates();
	}

	/** Ends the session; the frame stays. */
	public void exitRfb() {
		// Closes the virtual media, the keyboard and chat before the session disconnects.
		CVMManager.getInstance().close();
		m_keyboard.close();
		m_keyboard.getSoftKeyboard().setVisible(false);
		if (m_rfb.m_chat != null)
			m_rfb.m_chat.dispose();
		m_rfb.disconnect();
	}

	public void exitApp() {
		// In the standalone program this exits the JVM. The applet continues and drops the frame
		// so a later getInstance builds a new one.
		dealExitFrame(m_bAP);
		if (!m_bAP)
			releaseInstance();
	}

	/** Saves the settings, ends the session and closes the frame; exit ends the program. */
	public void dealExitFrame(boolean exit) {
		ScaleConfig.saveConfig(m_opt);
		SoftKeyboard sk = m_keyboard.getSoftKeyboard();
		// The keyboard index is saved only once the soft keyboard is initialised.
		if (sk.hasInited())
			m_opt.setSoftkeyIndex(sk.imgkeyboard.getCurrentKeyboardIndex());
		m_opt.save();
		HotkeyManager hm = HotkeyManager.getInstance();
		// macro.dat is written only after a change. A failed write is ignored, and the other
		// settings are already saved.
		if (hm.isChanged()) {
			try {
				ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(CTools.getConfigFilePath() + "macro.dat"));
				hm.saveMacroList(out);
				out.close();
			} catch (Exception e) {
			}
		}
		// Saving comes first, so the settings are on disk even though the session ends next.
		exitRfb();
		JniInterfaceClass.closeLibrary();
		dispose();
		if (exit)
			System.exit(0);
	}

	public void requestInputFocus() {
		m_Video.requestFocusInWindow();
	}

	public void setOSDPanelVisible(boolean b) {
		m_osdbar.setVisible(b);
		if (b) {
			// The visible end state is always the stored m_osdbar.alwaysShow flag.
			m_osdbar.setOSDAlwaysShow(true);
			m_osdbar.setOSDAlwaysShow(m_osdbar.alwaysShow);
		}
	}

	public void showOSDDialog(boolean show) {
		if (!show) {
			if (m_icardOSD != null)
				m_icardOSD.setVisible(false);
			return;
		}
		// Made on first use and reused, so its state survives hide and show.
		if (m_icardOSD == null)
			m_icardOSD = new IcardDialog(this, false);
		m_icardOSD.showPortAccessTab();
		m_icardOSD.setVisible(true);
		// Recorded as the child window opened last.
		childWindow = m_icardOSD;
	}

	public void dealUploadFirmware(byte[] image, int length) {
		uploadFirmware(image, length, 0x20);
	}

	public void dealUploadDongleFirmware(byte[] image, int length) {
		uploadFirmware(image, length, 0x21);
	}

	/**
	 * Off the event thread. A device image accepted makes the device restart (onDeviceRestart);
	 * the adapter result comes later through MaintenancePanel.
	 */
	private void uploadFirmware(final byte[] image, final int length, final int type) {
		final WaitWin win = new WaitWin(this, false, false);
		win.setWaitText("Uploading firmware ...");
		win.setLocationRelativeTo(this);
		win.setVisible(true);
		// The upload runs off the event thread so the wait window can paint. The result returns to
		// the event thread through invokeLater.
		new Thread(new Runnable() {
			public void run() {
				final boolean ok = m_rfb.uploadFirmware(image, length, type);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						win.dispose();
						if (!ok) {
							CTools.showMessageDialog(ClientFrame.this, "Firmware upgrade failed!", "Message",
									JOptionPane.INFORMATION_MESSAGE);
							// After a failure incrementalUpdateTimer is started here. After a
							// success nothing is started, since the device restarts.
							m_rfb.incrementalUpdateTimer.start();
						}
					}
				});
			}
		}).start();
	}

	public void onDongleUpgradeFinished(int failed) {
		// Reports on the port dialog when it exists, otherwise on this frame; any nonzero failed
		// means failure.
		CTools.showMessageDialog(m_icardOSD != null ? (Component) m_icardOSD : this,
				failed != 0 ? "Adapter firmware upgrade failed!" : "Adapter firmware upgrade succeeded.", "Message",
				JOptionPane.INFORMATION_MESSAGE);
	}

	/** after a resolution change or zoom: view size, mode pane */
	public void onScreenSizeChanged() {
		int w = m_rfb.framebufferWidth, h = m_rfb.framebufferHeight;
		// "No signal" appears only when both sizes are 0.
		m_osdbar.showTextOnModePane(w == 0 && h == 0 ? "No signal" : w + "x" + h);
		m_Video.setPreferredSize(getViewSize());
		m_Video.invalidate();
		// Repacking would undo the size of a maximised, undecorated or stretched window or the
		// array grid, so only a normal decorated window is resized.
		if (!isUndecorated() && !ScaleConfig.isStretch() && getExtendedState() == NORMAL && m_rfb.m_iCard.ISArrayMode == 0)
			pack();
		m_osdbar.rePositionOSD();
		m_Video.repaint();
	}

	/** shows the array toolbar over the video while the device is in panel array mode */
	public void setArrayMode(boolean on) {
		// The array toolbar is made once, registered with the session as m_arrayBar and then only
		// shown or hidden.
		if (on && m_arrayPanel == null) {
			m_arrayPanel = new CArrayCtrlPanel(m_rfb);
			m_rfb.m_arrayBar = m_arrayPanel;
			getLayeredPane().add(m_arrayPanel, JLayeredPane.PALETTE_LAYER);
			m_arrayPanel.setBounds(10, 10, 226, 45);
		}
		if (m_arrayPanel != null)
			m_arrayPanel.setVisible(on);
		if (!on)
			onScreenSizeChanged();
		m_Video.repaint();
	}

	/** the device dropped the session after a firmware upgrade or system reset */
	public void onDeviceRestart() {
		CTools.showMessageDialog(this, "The device is restarting. The session has ended.", "Message",
				JOptionPane.INFORMATION_MESSAGE);
		exitRfb();
		// In the standalone program this ends the JVM. In the applet the frame is then released.
		serverdlg.switchButtonStatus(false);
		releaseInstance();
	}

	/**
	 * Standalone start: java alvodor.ClientFrame host port [user password]. Without user and
	 * password the login dialog asks (again after a refused login; Cancel ends the program).
	 */
	public static void main(String[] args) {
		CTools.init();
		SystemConfig.init();
		m_bAP = true;
		String host = args[0];
		int port = Integer.parseInt(args[1]);
		// Auto login needs both user and password. With three arguments the third is ignored and
		// the dialog asks.
		m_bAutoLogin = args.length >= 4;
		String user = m_bAutoLogin ? args[2] : null, pass = m_bAutoLogin ? args[3] : null;
		while (true) {
			if (!m_bAutoLogin) {
				CLoginDlg dlg = new CLoginDlg(null);
				dlg.setVisible(true);
				if (dlg.m_bCancel)
					System.exit(0);
				user = dlg.m_sUser;
				pass = dlg.m_sPass;
			}
			// A new connection is made on every attempt. Failure to connect always ends the
			// program with status 1.
			if (!m_rfb.connect(host, port)) {
				CTools.showMessageDialog(null, "Cannot connect to " + host + ":" + port, "Message",
						JOptionPane.ERROR_MESSAGE);
				System.exit(1);
			}
			if (m_rfb.login(user, pass))
				break;
			// A refused login shows a message and loops back to the dialog. With auto login there
			// is no retry.
			CTools.showMessageDialog(null, m_rfb.m_nLoginStatus == 2 ? "The device is being upgraded."
					: "Invalid username or password!", "Message", JOptionPane.ERROR_MESSAGE);
			if (m_bAutoLogin)
				System.exit(1);
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Order matters: the frame must exist and be set up by initApplet before startRfb
				// starts the updates that draw into it.
				getInstance().setVisible(true);
				getInstance().initApplet();
				getInstance().startRfb();
			}
		});
	}
}
