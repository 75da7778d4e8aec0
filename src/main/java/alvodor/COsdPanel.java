/*
 * Builds one toolbar button per buttonTable row and sends every click, by its action command
 * string, through dealButtonClicked. That method opens dialogs, sends device commands through
 * CRfbClient or changes the local view. Button visibility, icon mode and the user-count display
 * follow the stored COption values through applyOptions, and the Options command saves them. The
 * CursorDot, CursorShow and CursorHide commands have no buttons; the Cursor button reaches them by
 * calling dealButtonClicked again.
 */
package alvodor;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JButton;
import javax.swing.JOptionPane;

/**
 * The toolbar over the video view. One CPanelButtonInfo per row of buttonTable; the buttons and
 * the system hotkeys both land in dealButtonClicked.
 */
public class COsdPanel extends COsdPanelTemplate {

	/** icon, tooltip key, action command; COption keeps one visible flag per row */
	static final String[][] buttonTable = {
			{ "/res/tb_exit.gif", "Exit", "Exit" },
			{ "/res/tb_osd.gif", "Toggle OSD", "ToggleOsd" },
			{ "/res/tb_macro.gif", "Macros", "Macro" },
			{ "/res/tb_vm.gif", "Virtual Media", "VirtualMedia" },
			{ "/res/tb_chat.gif", "Message Board", "Chat" },
			{ "/res/tb_keyboard.gif", "On-screen Keyboard", "SoftKeyboard" },
			{ "/res/tb_video.gif", "Adjust Video", "Settings" },
			{ "/res/tb_autosync.gif", "Video Auto-Sync", "AUTO_SYNC" },
			{ "/res/tb_mouse.gif", "Adjust Mouse", "CaliMouse" },
			{ "/res/tb_cursor.gif", "Show/Hide Local Cursor", "Cursor" },
			{ "/res/tb_zoom.gif", "Zoom", "Zoom" },
			{ "/res/tb_fullscreen.gif", "Full Screen", "FullScreen" },
			{ "/res/tb_snapshot.gif", "Snapshot", "Snapshot" },
			{ "/res/tb_array.gif", "Panel Array Mode", "ArrayMode" },
			{ "/res/tb_option.gif", "Control Panel Configuration", "Options" } };

	/** local cursor over the video: 0 dot, 1 normal, 2 hidden (index = COption.getCursorMode()) */
	public static final String[] cmds_cursor = { "CursorDot", "CursorShow", "CursorHide" };

	public CPanelButtonInfo[] buttonInfos;

	public COsdPanel() {
		initWnd();
		// buttonInfos[i] belongs to buttonTable[i] and to COption's visible flag i.
		buttonInfos = new CPanelButtonInfo[buttonTable.length];
		for (int i = 0; i < buttonTable.length; i++) {
			CPanelButtonInfo info = new CPanelButtonInfo(0, true, false, new JButton(), buttonTable[i][0],
					buttonTable[i][1], buttonTable[i][2]);
			buttonInfos[i] = info;
			setButtonAttributes(info);
			info.button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dealButtonClicked(e);
				}
			});
			addButton(info.button);
		}
		// The dock button is added last and is not in buttonInfos, so applyOptions and
		// setVideoSettingEnable never touch it.
		addButton(dockButton);
	}

	/** shows the buttons, icon mode and user count as m_opt says */
	void applyOptions() {
		byte[] vis = ClientFrame.m_opt.getOsdPanelVisibles();
		// Needs vis to have at least buttonInfos.length entries, which COption keeps by sizing the
		// array from buttonTable.
		for (int i = 0; i < buttonInfos.length; i++)
			buttonInfos[i].button.setVisible(vis[i] != 0);
		setIconMode(ClientFrame.m_opt.getIconMode());
		setUserCountVisible(ClientFrame.m_opt.isShowUserInfo());
		// Repositions only once the toolbar has been added to a container.
		if (getParent() != null)
			rePositionOSD();
	}

	public void dealButtonClicked(ActionEvent e) {
		String cmd = e.getActionCommand();
		ClientFrame frame = ClientFrame.getInstance();
		CRfbClient rfb = ClientFrame.m_rfb;
		if (cmd.equals("Exit")) {
			frame.exitApp();
		} else if (cmd.equals("ToggleOsd")) {
			// Shows the OSD dialog when it is absent or hidden; otherwise the device is told to
			// close its OSD before the dialog is hidden.
			boolean show = frame.m_icardOSD == null || !frame.m_icardOSD.isVisible();
			if (!show)
				rfb.closeOSD();
			frame.showOSDDialog(show);
		} else if (cmd.equals("Macro")) {
			MacroModFrame macros = new MacroModFrame(frame);
			ClientFrame.childWindow = macros;
			macros.setVisible(true);
		} else if (cmd.equals("VirtualMedia")) {
			// Opens the mount dialog when nothing is mounted; otherwise it asks yes or no before
			// unmounting.
			if (!CVMManager.getInstance().mounted)
				new CVMDialog(frame, false).setVisible(true);
			else if (CTools.showConfirmationDialog(frame, "Unmount the virtual media?", "Virtual Media",
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
				CVMManager.getInstance().close();
		} else if (cmd.equals("Chat")) {
			// The chat window is created once and kept in rfb.m_chat, sharing rfb's user model and
			// document, so earlier messages stay.
			if (rfb.m_chat == null)
				rfb.m_chat = new CChatFrame(rfb.chatUserModel, rfb.chatDoc, rfb);
			rfb.m_chat.updateUserList();
			rfb.m_chat.setButtonStyle();
			rfb.m_chat.setVisible(true);
			ClientFrame.childWindow = rfb.m_chat;
		} else if (cmd.equals("SoftKeyboard")) {
			SoftKeyboard sk = frame.m_keyboard.getSoftKeyboard();
			// Each press flips the soft keyboard between shown and hidden.
			sk.init();
			sk.setVisible(!sk.isVisible());
		} else if (cmd.equals("Settings")) {
			new CVideoSettingDialog(frame).setVisible(true);
		} else if (cmd.equals("AUTO_SYNC")) {
			rfb.sendAutoSync();
			new WaitWin(frame, false).setVisible(true);
		} else if (cmd.equals("CaliMouse")) {
			rfb.sendMouseSync();
		} else if (cmd.equals("Cursor")) {
			// Cycles 0, 1, 2, 0 by re-dispatching the next cursor command; with mode 1
			// (CursorShow), (1+1)%3 = 2 selects CursorHide.
			dealButtonClicked(new ActionEvent(this, 0, cmds_cursor[(ClientFrame.m_opt.getCursorMode() + 1) % 3]));
		} else if (cmd.equals("Zoom")) {
			if (!ScaleConfig.supportZoom())
				return;
			// Steps through five scale modes in turn; only SCALE_AUTO turns stretching on.
			int mode = (ScaleConfig.getScaleMode() + 1) % 5;
			ScaleConfig.setZoomSize(mode);
			ScaleConfig.setZoomStretch(mode == ScaleConfig.SCALE_AUTO);
			frame.onScreenSizeChanged();
		} else if (cmd.equals("FullScreen")) {
			boolean full = !frame.isUndecorated();
			// The frame is disposed first because Swing allows setUndecorated only on a frame that
			// is not displayable; going full screen then takes the bounds of the frame's screen.
			frame.dispose();
			frame.setUndecorated(full);
			if (full)
				frame.setBounds(frame.getGraphicsConfiguration().getBounds());
			frame.setVisible(true);
			frame.onScreenSizeChanged();
		} else if (cmd.equals("Snapshot")) {
			snapshot();
		} else if (cmd.equals("ArrayMode")) {
			try {
				// With array mode on, the current port is switched to scan mode 1 (single); with
				// it off, to 2 (array).
				rfb.switchToPort((byte) rfb.m_iCard.m_nCurrentStation, (byte) rfb.m_iCard.m_nCurrentPort,
						(byte) (rfb.m_iCard.ISArrayMode != 0 ? 1 : 2));
			} catch (IOException ex) {
			}
		} else if (cmd.equals("Options")) {
			CGraphicOption dlg = new CGraphicOption(frame, true, ClientFrame.m_opt);
			dlg.setVisible(true);
			// The setters the dialog uses do not save, so the options are applied and saved only
			// when it reports a change.
			if (dlg.isConfigChanged()) {
				applyOptions();
				ClientFrame.m_opt.save();
			}
		} else {
			// Index i of cmds_cursor is both the local cursor mode and the value stored in
			// COption.
			for (int i = 0; i < cmds_cursor.length; i++)
				if (cmd.equals(cmds_cursor[i])) {
					frame.m_Video.setCursor(getLocalCursor(i));
					ClientFrame.m_opt.setCursorMode(i);
				}
		}
	}

	/** 0 a 3x3 dot, 1 the normal arrow, 2 an empty cursor */
	static Cursor getLocalCursor(int mode) {
		if (mode == 1)
			return Cursor.getDefaultCursor();
		// A new ARGB image is fully transparent, so mode 2 stays empty and mode 0 gets only a
		// white 3x3 block in the corner, whose centre is the hotspot (1,1).
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		if (mode == 0)
			for (int x = 0; x < 3; x++)
				for (int y = 0; y < 3; y++)
					img.setRGB(x, y, 0xFFFFFFFF);
		return Toolkit.getDefaultToolkit().createCustomCursor(img, new Point(1, 1), "local" + mode);
	}

	/** writes the remote screen to a new file in the snapshot path, PNG or JPEG */
	void snapshot() {
		CRfbClient rfb = ClientFrame.m_rfb;
		// Nothing is saved before a port's screen size has arrived.
		if (rfb.framebufferWidth == 0 || rfb.framebufferHeight == 0)
			return;
		BufferedImage img = new BufferedImage(rfb.framebufferWidth, rfb.framebufferHeight, BufferedImage.TYPE_INT_RGB);
		// The render image is drawn at its own size onto an RGB image of the framebuffer's size.
		img.getGraphics().drawImage(rfb.canvas.getRenderImage(), 0, 0, null);
		COption opt = ClientFrame.m_opt;
		boolean png = opt.getSnapFormat() == 1;
		// An empty snapshot path falls back to the working directory.
		String dir = opt.getSnapPath().equals("") ? "." : opt.getSnapPath();
		// The name carries a millisecond timestamp, so shots taken in quick succession get
		// separate files.
		File file = new File(dir, "snapshot_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date())
				+ (png ? ".png" : ".jpg"));
		try {
			if (png) {
				ImageIO.write(img, "png", file);
			} else {
				ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
				ImageWriteParam param = writer.getDefaultWriteParam();
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				// The stored quality is a percentage turned into 0..1; the default 75 gives 0.75.
				param.setCompressionQuality(opt.getSnapQuality() / 100f);
				ImageOutputStream out = ImageIO.createImageOutputStream(file);
				writer.setOutput(out);
				writer.write(null, new IIOImage(img, null, null), param);
				out.close();
				writer.dispose();
			}
		} catch (IOException ex) {
			CTools.showMessageDialog(ClientFrame.getInstance(), ex.toString(), "Message",
					JOptionPane.INFORMATION_MESSAGE);
		}
	}

	public void setVideoSettingEnable(boolean b) {
		// Found by action command, so only the video adjust and auto-sync buttons are enabled or
		// disabled.
		for (int i = 0; i < buttonInfos.length; i++)
			if (buttonInfos[i].actionCommand.equals("Settings") || buttonInfos[i].actionCommand.equals("AUTO_SYNC"))
				buttonInfos[i].button.setEnabled(b);
	}

	/** translateAll puts back the keys it saw first; the state-dependent dock tooltip follows alwaysShow */
	public void translateButtonTooltips() {
		ResourceManager rm = ResourceManager.getInstance();
		for (int i = 0; i < buttonInfos.length; i++)
			buttonInfos[i].button.setToolTipText(rm.getString(buttonInfos[i].toolTip));
		dockButton.setToolTipText(rm.getString(alwaysShow ? "Auto Hide" : "Always On Top"));
	}
}
