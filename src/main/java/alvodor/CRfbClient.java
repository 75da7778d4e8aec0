/*
 * Holds the whole session with the device. connect() reads the RSA key frame. login() encrypts the
 * password, starts the reader thread and blocks until the login reply and eight initial messages
 * arrive. startUpdates() then begins framebuffer polling and pings. The reader thread feeds
 * dispatch(), which decodes each message into m_iCard, config, userconfig and the public fields
 * and hands UI work to the event thread; every message ends with notifyAll on m_lock, which
 * login() and uploadFirmware() wait on. Every send goes through send(), serialized by m_sendLock.
 * When an established session drops, the reconnect timer leads to reconnect(), which repeats
 * connect and login with the stored values.
 */
package alvodor;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import alvodor.security.CryptCenter;
import alvodor.security.RsaCipher;

/**
 * Main channel to the device: frames [u32 N][u16 type][N-2 bytes payload], big-endian. One
 * reader thread takes the device's messages; UI calls go to the event thread.
 */
public class CRfbClient {
	/** OS names by the DONGLE_INFO os code */
	public static final String[] osNames = { "Unknown", "Windows", "Linux", "Mac OS", "Solaris", "Other" };

	public CiCardOSDProfile m_iCard = new CiCardOSDProfile();
	public CSysConfig config = new CSysConfig();
	public CImageCenter canvas = new CImageCenter();
	public CryptCenter m_crypt = new CryptCenter();
	public UserConfig userconfig = new UserConfig();
	/**
	 * Eight slots for delayed key events; status 0 is free, 1 is pending, and writeKeyEventDelayed
	 * falls back to an immediate send when all are taken.
	 */
	public CRfbKeyEntry[] keyEntries = new CRfbKeyEntry[8];

	public int m_dwFlag = 0;
	public boolean inNormalProtocol = false;
	public int framebufferWidth = 0;
	public int framebufferHeight = 0;
	public boolean updateRequested = false;
	public boolean updateWaiting = false;
	public boolean waitTimedOut = false;
	/**
	 * Cleared whenever a new port arrives in array mode; while false, decodeUpdate does not copy
	 * frames into the panel images.
	 */
	public boolean m_bRefreshArray = false;
	public boolean m_bHostSwUpgrading = false;
	public boolean skipModeHotkeyPressed = false;
	public int m_nUserOperator = 0;
	/** the device's last LED state (0x06) */
	public int m_nLeds = 0;

	public Timer updateTimer;
	public Timer fullFrameTimer;
	public Timer waitTimer;
	public Timer refreshStartTimer;
	public Timer refreshStopTimer;
	public Timer m_PingTimer;
	public Timer m_ReconnectTimer;
	/** periodic incremental update requests; stopped and restarted by MaintenancePanel */
	public Timer incrementalUpdateTimer;

	/** the video view (ClientFrame.m_Video) */
	public Component videoView;
	/** the array toolbar, if the frame made one (its pause icon follows setArrayPauseStart) */
	public CArrayCtrlPanel m_arrayBar;
	public Vector m_panels = new Vector();

	/** login reply: -1 none (timeout/drop), 0 ok, 1 wrong user or password, 2 device upgrading */
	public int m_nLoginStatus = -1;
	public String m_sHost;
	public int m_nPort;
	public int m_nVSPort;
	String m_sUser;
	String m_sPass;
	/** access of the current port from 0x49: 0 full, 1 view only, 2 none */
	public int m_nPortAccess = 0;
	public String[] m_stationNames = new String[16];
	/** sessions (SessionInfor) from 0x4B */
	public Vector sessionList = new Vector();

	// chat and lock state
	public Vector userInfoList = new Vector();
	/** what CUserListRenderer gets: the same Vector as userInfoList (CUserInfo, index 0 = All Users) */
	public Vector userRenderInfo = userInfoList;
	public int userListVersion = 0;
	public DefaultListModel chatUserModel = new DefaultListModel();
	public boolean chatEnableFlag = false;
	public boolean kvmLocked = false;
	public boolean kmLocked = false;
	/** 0 free, 1 taken by another, 2 KVM mine, 3 KM mine */
	public int m_nLockStatus = 0;
	public int m_nUserCount = 0;
	public Document chatDoc = new PlainDocument();
	public CChatFrame m_chat;
	public CAutoSync m_autoSync;

	private Socket m_socket;
	private DataInputStream m_in;
	private DataOutputStream m_out;
	private RsaCipher m_rsa;
	private final Object m_lock = new Object();
	private final Object m_sendLock = new Object();
	private boolean m_bUpdating = false;
	/**
	 * Set by a system reset request or by an accepted device firmware upload, so the reader
	 * reports a restart instead of reconnecting when the socket drops.
	 */
	private boolean m_bExpectRestart = false;
	/**
	 * -1 until the device's 0x20 result arrives; uploadFirmware waits on it.
	 */
	private int m_nFwResult = -1;
	private int m_nKeyTimerId = 0;
	/**
	 * Key codes pressed but not yet released, so flushKeyEvent can release them all.
	 */
	private Vector m_heldKeys = new Vector();

	public CRfbClient() {
		canvas.init(ClientFrame.m_opt);
		// Replaced by the 336-byte key carried in the 0x10 login reply.
		m_crypt.SetKey(new byte[336]);
		for (int i = 0; i < 8; i++)
			keyEntries[i] = new CRfbKeyEntry();
		for (int i = 0; i < 16; i++)
			m_stationNames[i] = "";
		// Index 0 is always the All Users entry with id 0xFF, the same entry receiveUserList puts
		// first when it rebuilds the list.
		userInfoList.addElement(new CUserInfo(0xFF, "All Users", 0));

		updateTimer = new Timer(3000, new CRfbRetryUpdateAction(this));
		fullFrameTimer = new Timer(300, new CRfbUpdateRequestAction(this));
		waitTimer = new Timer(10000, new CRfbTimerStopAction(this));
		refreshStartTimer = new Timer(200, new CRfbStationRefreshAction(this));
		refreshStopTimer = new Timer(1500, new CRfbStopRefreshAction(this));
		m_PingTimer = new Timer(5000, new CRfbPingAction(this));
		m_ReconnectTimer = new Timer(3000, new CRfbReconnectAction(this));
		// A single attempt per firing; reconnect() starts the timer again after a failed try.
		m_ReconnectTimer.setRepeats(false);
		incrementalUpdateTimer = new Timer(100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Skipped while a request is outstanding, during an upgrade, or before the screen
				// size is known, so requests never pile up.
				if (!inNormalProtocol || updateRequested || m_iCard.ISUpgrading != 0 || framebufferWidth == 0)
					return;
				try {
					writeFramebufferUpdateRequest(0, 0, framebufferWidth, framebufferHeight, true);
				} catch (IOException ex) {
				}
			}
		});
		initArray();
	}

	// ---------------------------------------------------------------- session

	/**
	 * Opens the socket and reads the device's RSA key (0x0F).
	 */
	public boolean connect(String host, int port) {
		m_sHost = host;
		m_nPort = port;
		m_bExpectRestart = false;
		try {
			Socket s = new Socket();
			// A 5 s connect timeout; unreachable hosts and refused connections end in the catch
			// and return false.
			s.connect(new InetSocketAddress(host, port), 5000);
			s.setTcpNoDelay(true);
			// The 5 s read timeout covers only the key frame; 0 at the end of the block lets the
			// reader thread block indefinitely.
			s.setSoTimeout(5000);
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			int n = in.readInt();
			int type = in.readUnsignedShort();
			// The length counts the 2-byte type, so the payload is n-2 bytes; an n below 2 throws
			// and connect returns false.
			byte[] key = new byte[n - 2];
			in.readFully(key);
			if (type != 0x0F) {
				s.close();
				return false;
			}
			s.setSoTimeout(0);
			m_rsa = new RsaCipher(key);
			m_in = in;
			m_out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			m_socket = s;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Sends the login and waits for the reply and the initial data. False when the device
	 * refuses (m_nLoginStatus 1 or 2) or does not answer.
	 */
	public boolean login(String user, String pass) {
		m_sUser = user;
		m_sPass = pass;
		if (m_socket == null)
			return false;
		m_nLoginStatus = -1;
		// All eight flags are cleared so initialDataOk waits for fresh copies of every initial
		// message, also on reconnect.
		m_iCard.m_bMsg3AOk = m_iCard.m_bMsg3DOk = m_iCard.m_bMsg41Ok = m_iCard.m_bMsg44Ok = false;
		m_iCard.m_bMsg47Ok = m_iCard.m_bMsg49Ok = m_iCard.m_bMsg4AOk = m_iCard.m_bMsg80Ok = false;
		try {
			// The password is copied into a 36-byte block and RSA-encrypted.
			byte[] pw = new byte[36];
			putString(pw, 0, pass, 36);
			byte[] enc = m_rsa.ecipher.doFinal(pw);
			// Payload layout is user name (36 bytes), u16 cipher length, cipher text, then a
			// one-byte client ID; a 128-byte cipher gives 36+2+128+1 = 167 bytes.
			byte[] buf = new byte[36 + 2 + enc.length + 1];
			putString(buf, 0, user, 36);
			CTools.putShortBig(buf, 36, enc.length);
			System.arraycopy(enc, 0, buf, 38, enc.length);
			buf[38 + enc.length] = (byte) SystemConfig.ClientID_JAVA;
			// The reader starts before the send because only dispatch sets m_nLoginStatus and the
			// initial-data flags.
			startReader(m_socket, m_in);
			send(0x10, buf, 0, buf.length);
		} catch (Exception e) {
			closeSocket();
			return false;
		}
		waitTimedOut = false;
		waitTimer.restart();
		long end = System.currentTimeMillis() + 10000;
		synchronized (m_lock) {
			try {
				// Two phases share one 10 s deadline: first the reply, then, on success, the eight
				// initial messages; wait(100) rechecks even when no notify comes.
				while (m_nLoginStatus < 0 && !waitTimedOut && m_socket != null && System.currentTimeMillis() < end)
					m_lock.wait(100);
				if (m_nLoginStatus == 0)
					while (!initialDataOk() && !waitTimedOut && m_socket != null && System.currentTimeMillis() < end)
						m_lock.wait(100);
			} catch (InterruptedException e) {
			}
		}
		waitTimer.stop();
		// A refusal (status 1 or 2), a timeout or a dropped socket all close the socket, so a
		// failed login leaves no half-open session.
		if (m_nLoginStatus != 0 || m_socket == null) {
			closeSocket();
			return false;
		}
		inNormalProtocol = true;
		return true;
	}

	private boolean initialDataOk() {
		CiCardOSDProfile p = m_iCard;
		return p.m_bMsg3AOk && p.m_bMsg3DOk && p.m_bMsg41Ok && p.m_bMsg44Ok && p.m_bMsg47Ok && p.m_bMsg49Ok
				&& p.m_bMsg4AOk && p.m_bMsg80Ok;
	}

	/** Starts the periodic updates, the ping and asks for the first full frame. */
	public void startUpdates() {
		// m_bUpdating tells reconnect() whether to restart updates after logging in again.
		m_bUpdating = true;
		incrementalUpdateTimer.start();
		m_PingTimer.start();
		try {
			// The first request is non-incremental and covers the whole screen.
			writeFramebufferUpdateRequest(0, 0, framebufferWidth, framebufferHeight, false);
		} catch (IOException e) {
		}
	}

	public void disconnect() {
		m_bUpdating = false;
		m_ReconnectTimer.stop();
		for (int i = 0; i < 8; i++) {
			if (keyEntries[i].timer != null)
				keyEntries[i].timer.cancel();
			resetKey(i);
		}
		m_heldKeys.removeAllElements();
		closeSocket();
	}

	/** Logs in again with the stored host, port, user and password, off the event thread; retries by the timer. */
	public void reconnect() {
		m_ReconnectTimer.stop();
		new Thread(new Runnable() {
			public void run() {
				// Read before trying and written back after a failure, so a later successful retry
				// still restarts updates.
				boolean updating = m_bUpdating;
				closeSocket();
				if (connect(m_sHost, m_nPort) && login(m_sUser, m_sPass)) {
					if (updating)
						startUpdates();
					return;
				}
				m_bUpdating = updating;
				m_ReconnectTimer.restart();
			}
		}, "rfb-reconnect").start();
	}

	public boolean isNull() {
		return m_socket == null || m_out == null;
	}

	public long GetCurrentTime() {
		return System.currentTimeMillis();
	}

	private void closeSocket() {
		Socket s = m_socket;
		// The fields are cleared before the close so the reader's s != m_socket check recognises a
		// deliberate close and does not reconnect.
		m_socket = null;
		m_out = null;
		m_in = null;
		inNormalProtocol = false;
		updateRequested = false;
		updateWaiting = false;
		incrementalUpdateTimer.stop();
		m_PingTimer.stop();
		updateTimer.stop();
		fullFrameTimer.stop();
		waitTimer.stop();
		try {
			if (s != null)
				s.close();
		} catch (IOException e) {
		}
		// Wakes login() and uploadFirmware(), whose loops then see m_socket == null and stop
		// waiting.
		synchronized (m_lock) {
			m_lock.notifyAll();
		}
	}

	private void startReader(final Socket s, final DataInputStream in) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						int n = in.readInt();
						int type = in.readUnsignedShort();
						// Each frame is read whole before dispatch, so a runtime error in one
						// message leaves the stream aligned on the next frame.
						byte[] p = new byte[n - 2];
						in.readFully(p);
						try {
							dispatch(type, p, p.length);
						} catch (RuntimeException e) {
							e.printStackTrace(); // a malformed message does not end the session
						}
					}
				} catch (Exception e) {
				}
				if (s != m_socket)
					return; // closed on purpose, or an old session
				// Captured before closeSocket clears inNormalProtocol; only a session that had
				// finished login is reconnected.
				boolean wasUp = inNormalProtocol;
				closeSocket();
				if (m_bExpectRestart) {
					m_bExpectRestart = false;
					m_bUpdating = false;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (ClientFrame.mainFrame != null)
								ClientFrame.mainFrame.onDeviceRestart();
						}
					});
				} else if (wasUp) {
					m_ReconnectTimer.restart();
				}
			}
		}, "rfb-reader");
		// A daemon thread, so an open session does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	// ---------------------------------------------------------------- sending

	private void send(int type, byte[] data, int off, int len) throws IOException {
		synchronized (m_sendLock) {
			DataOutputStream out = m_out;
			if (out == null)
				throw new IOException("not connected");
			// The length written includes the 2-byte type, matching how the reader subtracts it.
			out.writeInt(len + 2);
			out.writeShort(type);
			if (len > 0)
				out.write(data, off, len);
			out.flush();
		}
	}

	public void sendMessage(int type, byte[] data, int len, String text) throws IOException {
		// The text is UTF-8 and follows the first len bytes of data; a null text sends only those
		// bytes.
		byte[] t = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
		byte[] buf = new byte[len + t.length];
		System.arraycopy(data, 0, buf, 0, len);
		System.arraycopy(t, 0, buf, len, t.length);
		send(type, buf, 0, buf.length);
	}

	/** Sends a message without payload (0x71 clear log, 0x81 get log). */
	public void sendCommand(int type) throws IOException {
		send(type, null, 0, 0);
	}

	public void writeFramebufferUpdateRequest(int x, int y, int w, int h, boolean incremental) throws IOException {
		byte[] buf = new byte[9];
		// Layout is u8 incremental flag, then u16 x, y, w, h.
		buf[0] = (byte) (incremental ? 1 : 0);
		CTools.putShortBig(buf, 1, x);
		CTools.putShortBig(buf, 3, y);
		CTools.putShortBig(buf, 5, w);
		CTools.putShortBig(buf, 7, h);
		// updateRequested holds off the incremental timer until decodeUpdate clears it;
		// updateTimer is restarted after the send.
		updateRequested = true;
		updateWaiting = true;
		send(0x03, buf, 0, 9);
		updateTimer.restart();
	}

	/** keyState 0 = press, 1 = release; keyCode is the USB usage. */
	public void writeKeyEventNew(int keyCode, int keyState) {
		byte[] buf = new byte[4];
		// A release sets bit 0x8000 in the 32-bit value: usage 0x04 is sent as 0x0004 on press and
		// 0x8004 on release.
		CTools.putIntBig(buf, 0, keyState == 1 ? (keyCode | 0x8000) : keyCode);
		Integer k = Integer.valueOf(keyCode);
		// Presses are recorded once and releases remove the code, so m_heldKeys holds only keys
		// still down.
		if (keyState == 1)
			m_heldKeys.removeElement(k);
		else if (!m_heldKeys.contains(k))
			m_heldKeys.addElement(k);
		try {
			send(0x04, buf, 0, 4);
		} catch (IOException e) {
		}
	}

	/** Sends the key event after delay ms through a free key slot (at once if none is free). */
	public synchronized void writeKeyEventDelayed(int keyCode, int keyState, long delay) {
		// synchronized with flushKeyEvent, so a slot is never claimed while it is being flushed;
		// each claim gets a fresh timerId handed to KeyDownUpTask.
		for (int i = 0; i < 8; i++) {
			CRfbKeyEntry e = keyEntries[i];
			if (e.status == 0) {
				e.timerId = ++m_nKeyTimerId;
				e.keyCode = keyCode;
				e.keyState = keyState;
				e.status = 1;
				// Each slot gets its own daemon java.util.Timer, which disconnect and
				// flushKeyEvent cancel.
				e.timer = new java.util.Timer(true);
				e.timer.schedule(new KeyDownUpTask(e.timerId, this), delay);
				return;
			}
		}
		// Reached only when all eight slots are pending, so the event is sent at once without
		// delay.
		writeKeyEventNew(keyCode, keyState);
	}

	public void resetKey(int slot) {
		CRfbKeyEntry e = keyEntries[slot];
		e.status = 0;
		e.timer = null;
		e.timerId = 0;
		e.keyCode = 0;
		e.keyState = 0;
	}

	/** Sends the pending slot events, then releases every key still held. */
	public synchronized void flushKeyEvent() {
		for (int i = 0; i < 8; i++) {
			CRfbKeyEntry e = keyEntries[i];
			// Pending delayed events are sent first, in slot order, before any held key is
			// released.
			if (e.status == 1) {
				if (e.timer != null)
					e.timer.cancel();
				writeKeyEventNew(e.keyCode, e.keyState);
				resetKey(i);
			}
		}
		// A copy is iterated because each release call removes its code from m_heldKeys.
		Object[] held = m_heldKeys.toArray();
		for (int i = 0; i < held.length; i++)
			writeKeyEventNew(((Integer) held[i]).intValue(), 1);
	}

	/** buttons: bit0 left, bit1 middle, bit2 right, bit3 wheel up, bit4 wheel down */
	public void writePointerEvent(int x, int y, int buttons) {
		byte[] buf = new byte[5];
		buf[0] = (byte) buttons;
		CTools.putShortBig(buf, 1, x);
		CTools.putShortBig(buf, 3, y);
		try {
			send(0x05, buf, 0, 5);
		} catch (IOException e) {
		}
	}

	public void sendAutoSync() {
		try {
			send(0x1A, null, 0, 0);
		} catch (IOException e) {
		}
	}

	public void sendMouseSync() {
		try {
			send(0x1B, null, 0, 0);
		} catch (IOException e) {
		}
	}

	/** Switches the device to (station, port) with the scan mode (1 single, 2 array, 3 array paused). */
	public void switchToPort(byte station, byte port, byte scanMode) throws IOException {
		byte[] buf = { station, port, scanMode };
		send(0x11, buf, 0, 3);
	}

	public void connectPort(byte station, byte port, byte scanMode) throws IOException {
		switchToPort(station, port, scanMode);
	}

	public void closeOSD() {
		try {
			send(0x12, null, 0, 0);
		} catch (IOException e) {
		}
		refreshScreen();
	}

	/** Asks for a full screen refresh shortly. */
	public void refreshScreen() {
		fullFrameTimer.restart();
	}

	/** Sends the system configuration blob. */
	public void sendSystemConfig(byte[] data, int len) {
		try {
			send(0x13, data, 0, len);
		} catch (IOException e) {
		}
	}

	/** User operation m_nUserOperator on the dialog's m_userIndex, with that user's Access row. */
	public void sendUserOperation() throws IOException {
		// Index 0 is used when no OSD dialog exists; the 64-byte Access row is copied only for
		// indexes 0 to 63, otherwise those bytes stay zero.
		int index = 0;
		if (ClientFrame.mainFrame != null && ClientFrame.mainFrame.m_icardOSD != null)
			index = ClientFrame.mainFrame.m_icardOSD.m_userIndex;
		byte[] buf = new byte[66];
		buf[0] = (byte) m_nUserOperator;
		buf[1] = (byte) index;
		if (index >= 0 && index < 64)
			System.arraycopy(m_iCard.Access[index], 0, buf, 2, 64);
		send(0x19, buf, 0, 66);
	}

	public void saveOSDProfCfg() throws IOException {
		byte[] buf = new byte[20];
		m_iCard.saveOSDProfCfg(buf, 0);
		send(0x15, buf, 0, 20);
	}

	/** Sends the 5-byte OSD profile (CiCardOSDProfile.saveOSDProfile). */
	public void saveOSDProfile() throws IOException {
		byte[] buf = new byte[5];
		m_iCard.saveOSDProfile(buf, 0);
		send(0x1C, buf, 0, 5);
	}

	/** Sends m_iCard.QuickView (32 bytes). */
	public void saveQuickView() throws IOException {
		send(0x1D, m_iCard.QuickView, 0, 32);
	}

	/** Sends the port's configuration from PortName, DongInfo and MacroNameList. */
	public void savePortConfig(int station, int port) throws IOException {
		// 2 + 16 + 4 + 64 = 86 bytes; the four dongle bytes stay zero when the port has no
		// DONGLE_INFO.
		byte[] buf = new byte[2 + 16 + 4 + 64];
		buf[0] = (byte) station;
		buf[1] = (byte) port;
		putString(buf, 2, m_iCard.PortName[station][port], 16);
		DONGLE_INFO d = m_iCard.DongInfo[station][port];
		if (d != null) {
			buf[18] = (byte) d.os;
			buf[19] = (byte) d.osLanguage;
			buf[20] = (byte) d.accessMode;
			buf[21] = d.cableLength;
		}
		System.arraycopy(m_iCard.MacroNameList[station][port], 0, buf, 22, 64);
		send(0x14, buf, 0, buf.length);
	}

	/** Sends the device macro list (HotkeyManager.saveSystemMacro). */
	public void saveSystemMacro() throws IOException {
		// A 64 KiB buffer; saveSystemMacro returns how many bytes it filled.
		byte[] buf = new byte[65536];
		int len = HotkeyManager.getInstance().saveSystemMacro(buf);
		send(0x47, buf, 0, len);
	}

	public void sendControlMsg(int code) throws IOException {
		byte[] buf = { (byte) code };
		send(0x16, buf, 0, 1);
	}

	/** 1 reset to default, 2 clear port names, 3 system reset (the device restarts). */
	public void sendSystemOperation(byte op) {
		// The flag is set before sending so that the device dropping the connection is treated as
		// a restart.
		if (op == 3)
			m_bExpectRestart = true;
		byte[] buf = { op };
		try {
			send(0x17, buf, 0, 1);
		} catch (IOException e) {
		}
	}

	public void clearPortNames() {
		for (int i = 0; i < 16; i++)
			for (int j = 0; j < 16; j++)
				m_iCard.PortName[i][j] = "";
		sendSystemOperation((byte) 2);
		ClientFrame f = ClientFrame.mainFrame;
		if (f != null && f.m_icardOSD != null)
			f.m_icardOSD.m_portTreeDlg.showTree();
	}

	public void sendExtendProtocol(int code, byte[] buf, int off, int len, boolean flag) throws IOException {
		send(code, buf, off, len);
	}

	public void sendUpgradeDongleRequest(byte[] buf, int len) throws IOException {
		send(0x73, buf, 0, len);
	}

	/**
	 * Uploads a firmware image in 64 KiB chunks (type 0x20 device, 0x21 adapters). Blocking, off
	 * the event thread. For 0x20 waits for the device's result; true = accepted (the device then
	 * restarts and mainFrame.onDeviceRestart follows).
	 */
	public boolean uploadFirmware(byte[] img, int len, int type) {
		m_bHostSwUpgrading = (type == 0x20);
		m_nFwResult = -1;
		try {
			// A 150000-byte image goes out as chunks at offsets 0, 65536 and 131072 of 65536,
			// 65536 and 18464 bytes, each prefixed by u32 total length and u32 offset.
			for (int off = 0; off < len; off += 65536) {
				int n = Math.min(65536, len - off);
				byte[] buf = new byte[8 + n];
				CTools.putIntBig(buf, 0, len);
				CTools.putIntBig(buf, 4, off);
				System.arraycopy(img, off, buf, 8, n);
				send(type, buf, 0, buf.length);
			}
			// Adapter uploads (0x21) return true once sent, without waiting for any reply.
			if (type != 0x20)
				return true;
			// Waits up to 60 s for the 0x20 result; a dropped socket ends the wait early and
			// yields false.
			long end = System.currentTimeMillis() + 60000;
			synchronized (m_lock) {
				while (m_nFwResult < 0 && m_socket != null && System.currentTimeMillis() < end)
					m_lock.wait(100);
			}
			return m_nFwResult == 0;
		} catch (Exception e) {
			return false;
		} finally {
			m_bHostSwUpgrading = false;
		}
	}

	// upgrade request/status bits: bit n of the 16-bit field at off = byte off + (n >> 3), mask 1 << (n & 7)
	public static void setStationUpgradeFlag(byte[] buf, int off, int station, int value) {
		setBit(buf, off, station, value);
	}

	public static void setPortUpgradeFlag(byte[] buf, int off, int station, int port, int value) {
		setBit(buf, off, port, value);
	}

	public static boolean isStationUpgradeFailed(byte[] buf, int off, int station) {
		return (buf[off + (station >> 3)] & (1 << (station & 7))) != 0;
	}

	public static boolean isPortUpgradeFailed(byte[] buf, int off, int station, int port) {
		return (buf[off + (port >> 3)] & (1 << (port & 7))) != 0;
	}

	private static void setBit(byte[] buf, int off, int n, int value) {
		// For n = 10 the bit is in byte off+1 with mask 1 << 2 = 0x04.
		if (value != 0)
			buf[off + (n >> 3)] |= (byte) (1 << (n & 7));
		else
			buf[off + (n >> 3)] &= (byte) ~(1 << (n & 7));
	}

	// ---------------------------------------------------------------- chat

	/** cmd 0 text, 1/2 chat on/off, 3/4 occupy/release KVM, 5/6 occupy/release KM */
	public void sendChatCommand(int cmd, byte[] targets, int count, String text) throws IOException {
		// Text is sent only with command 0; the first count bytes of targets are the recipient
		// ids.
		byte[] t = (cmd == 0 && text != null) ? text.getBytes(StandardCharsets.UTF_8) : new byte[0];
		byte[] buf = new byte[2 + count + t.length];
		buf[0] = (byte) cmd;
		buf[1] = (byte) count;
		System.arraycopy(targets, 0, buf, 2, count);
		System.arraycopy(t, 0, buf, 2 + count, t.length);
		send(0x18, buf, 0, buf.length);
	}

	public boolean isChatEnable() {
		return chatEnableFlag;
	}

	public int isKVMOccupied() {
		return m_nLockStatus;
	}

	// ---------------------------------------------------------------- ports

	public int getOSDListMode() {
		// The list mode is the high nibble of OsdPidMode.
		return (m_iCard.OSDProfCfg.OsdPidMode >> 4) & 0x0F;
	}

	/** list filter: mode 0 all, 1 quick view, 2 power on, 3 both */
	public boolean isItemWanted(int s, int p) {
		int mode = getOSDListMode();
		// Mode bits combine: mode 3 keeps a port only when both its quick-view and power bits are
		// 1.
		if ((mode & 1) != 0 && getQuickViewMode(s, p) != 1)
			return false;
		if ((mode & 2) != 0 && getPowerStatus(s, p) != 1)
			return false;
		return true;
	}

	public int getPowerStatus(int s, int p) {
		return portBit(m_iCard.Power, s, p);
	}

	public int getQuickViewMode(int s, int p) {
		return portBit(m_iCard.QuickView, s, p);
	}

	private static int portBit(byte[] bits, int s, int p) {
		int n = 16 * s + p;
		if (n < 0 || n >= 256)
			return 0;
		// One bit per port in a 256-bit array; s=2, p=3 gives n=35, which is bit 3 of byte 4.
		// Out-of-range ports read as 0.
		return (bits[n >> 3] >> (n & 7)) & 1;
	}

	/** 0 full, 1 view only, 2 none */
	public int getUserAccess(int s, int p, int user) {
		int n = 16 * s + p;
		// An out-of-range port or user reads as 2, no access.
		if (n < 0 || n >= 256 || user < 0 || user >= 64)
			return 2;
		return (m_iCard.Access[user][n >> 2] >> ((n & 3) * 2)) & 3;
	}

	public String getDeviceMsg(int station) {
		if (station < 0 || station > 15)
			return "Unknown";
		return noSpace(m_stationNames[station]);
	}

	public String getMainVersion(int station) {
		if (station < 0 || station > 15)
			return "Unknown";
		return noSpace(m_iCard.strVersion[station]);
	}

	public String getAdapterType(int s, int p) {
		DONGLE_INFO d = dongle(s, p);
		if (d == null)
			return "Unknown";
		int t = d.adapterType & 0xFF;
		// Type 0, a type past the table, or a table entry of NA all give Unknown.
		if (t == 0 || t >= CiCardOSDProfile.modelNames.length || CiCardOSDProfile.modelNames[t].equals("NA"))
			return "Unknown";
		return CiCardOSDProfile.modelNames[t];
	}

	public String getAdapterTypeName(int s, int p) {
		return getAdapterType(s, p);
	}

	public String getAdapterVersion(int s, int p) {
		DONGLE_INFO d = dongle(s, p);
		return noSpace(d == null ? null : d.version);
	}

	public String getPortOSName(int s, int p) {
		DONGLE_INFO d = dongle(s, p);
		if (d == null || d.os < 0 || d.os >= osNames.length)
			return osNames[0];
		return osNames[d.os];
	}

	private DONGLE_INFO dongle(int s, int p) {
		if (s < 0 || s > 15 || p < 0 || p > 15)
			return null;
		return m_iCard.DongInfo[s][p];
	}

	private static String noSpace(String s) {
		if (s == null)
			return "Unknown";
		// All whitespace is removed, inner spaces included, so a name like Main Rack becomes
		// MainRack, and an empty result becomes Unknown.
		s = s.replaceAll("\\s+", "");
		return s.length() == 0 ? "Unknown" : s;
	}

	/** The ports of the list (stations until portNo 0, ports passing isItemWanted), as 16*s+p. */
	private Vector validPorts() {
		Vector v = new Vector();
		// Stations end at the first portNo of 0, and ports are capped at 16 per station.
		for (int i = 0; i < 16 && m_iCard.portNo[i] != 0; i++)
			for (int j = 0; j < (m_iCard.portNo[i] & 0xFF) && j < 16; j++)
				if (isItemWanted(i, j))
					v.addElement(Integer.valueOf(16 * i + j));
		return v;
	}

	/** which: 0 first, 1 previous, 2 next, 3 last */
	private void gotoValidPort(int which) {
		Vector v = validPorts();
		if (v.size() == 0)
			return;
		// cur is -1 when the current port is not in the list; previous then picks the last entry
		// and next picks (−1+1) % size = 0, the first.
		int cur = v.indexOf(Integer.valueOf(16 * m_iCard.m_nCurrentStation + m_iCard.m_nCurrentPort));
		int k;
		if (which == 0)
			k = 0;
		else if (which == 3)
			k = v.size() - 1;
		else if (which == 1)
			k = cur <= 0 ? v.size() - 1 : cur - 1;
		else
			k = (cur + 1) % v.size();
		int n = ((Integer) v.elementAt(k)).intValue();
		try {
			// Splits n back into station (n >> 4) and port (n & 15) and keeps the current
			// ISAutoScan mode.
			switchToPort((byte) (n >> 4), (byte) (n & 15), m_iCard.ISAutoScan);
		} catch (IOException e) {
		}
	}

	public void getValidFirstPort() {
		gotoValidPort(0);
	}

	public void getValidPrevPort() {
		gotoValidPort(1);
	}

	public void getValidNextPort() {
		gotoValidPort(2);
	}

	public void getValidLastPort() {
		gotoValidPort(3);
	}

	/** shows the device's last LED state (0x06) on the soft keyboard */
	void applyLeds(SoftKeyboard k) {
		k.setLedStatus((m_nLeds & 1) != 0, (m_nLeds & 2) != 0, (m_nLeds & 4) != 0);
	}

	/** asks the device to leave skip mode; its 0x4C answer sets ISSkipMode */
	public void handleSkipModeHotkey() {
		try {
			sendCommand(0x4C);
		} catch (IOException e) {
		}
	}

	// ---------------------------------------------------------------- array mode

	/** NumArrayPanel (1..10) panels, each image 1/cols of 1600x1200 on a square-ish grid. */
	public void initArray() {
		// The panel count is clamped to 1..10.
		int n = Math.max(1, Math.min(10, m_iCard.NumArrayPanel));
		// Columns are the rounded-up square root; 5 panels give 3 columns and images of 1600/3 by
		// 1200/3 = 533 by 400.
		int cols = (int) Math.ceil(Math.sqrt(n));
		Vector v = new Vector();
		for (int i = 0; i < n; i++) {
			CPanelDef d = new CPanelDef();
			d.image = new BufferedImage(1600 / cols, 1200 / cols, BufferedImage.TYPE_INT_RGB);
			v.addElement(d);
		}
		// The vector is replaced as a whole, and decodeUpdate reads one reference, so it never
		// sees a half-built list.
		m_panels = v;
	}

	/** the panel of (s,p): its position among the device's ports, modulo the panel count */
	public int getPanelIndex(int s, int p) {
		int k = p;
		// Counts the ports of all earlier stations; with portNo {4, 8}, port (1, 2) is position 6,
		// which with 4 panels is panel 2.
		for (int i = 0; i < s && i < 16; i++)
			k += m_iCard.portNo[i] & 0xFF;
		return Math.max(0, k) % m_panels.size();
	}

	/** toggles array cycling (ISAutoScan 2) and pause (3) */
	public void setArrayPauseStart() {
		// Toggles between 2 (cycling) and 3 (paused); any other value becomes 3.
		m_iCard.ISAutoScan = (byte) (m_iCard.ISAutoScan == 3 ? 2 : 3);
		try {
			switchToPort((byte) m_iCard.m_nCurrentStation, (byte) m_iCard.m_nCurrentPort, m_iCard.ISAutoScan);
		} catch (IOException e) {
		}
		if (m_arrayBar != null)
			m_arrayBar.setUI();
	}

	// ---------------------------------------------------------------- receiving

	private void dispatch(int type, byte[] p, int len) {
		switch (type) {
		case 0x02:
			decodeUpdate(p);
			break;
		case 0x06:
			// Only bits 0 to 2 are used, by applyLeds on the event thread.
			m_nLeds = p[0];
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					ClientFrame f = ClientFrame.mainFrame;
					if (f != null && f.m_keyboard != null)
						applyLeds(f.m_keyboard.getSoftKeyboard());
				}
			});
			break;
		case 0x10:
			// Layout: u8 status, then on success u8 user id, u32 flag at 2, u16 port at 6 and the
			// 336-byte key at 8.
			m_nLoginStatus = p[0];
			if (p[0] == 0) {
				m_iCard.userID = p[1];
				m_dwFlag = CTools.getIntBig(p, 2);
				m_nVSPort = CTools.getShortBig(p, 6);
				byte[] key = new byte[336];
				System.arraycopy(p, 8, key, 0, 336);
				m_crypt.SetKey(key);
			}
			break;
		case 0x18:
			receiveChat(p, len);
			break;
		case 0x1A: {
			final int result = p[0];
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (m_autoSync != null) {
						m_autoSync.dispose();
						m_autoSync = null;
						if (result != 0)
							CTools.showMessageDialog(null, "Sync failed !", "Message", JOptionPane.INFORMATION_MESSAGE);
					}
				}
			});
			break;
		}
		case 0x20:
			// Result 0 means the device accepted the image and will restart, so the coming drop is
			// reported through onDeviceRestart.
			if (p[0] == 0)
				m_bExpectRestart = true;
			m_nFwResult = p[0];
			break;
		case 0x23:
		case 0x24:
			receiveBackupRestore(type, p, len);
			break;
		case 0x3A:
			for (int i = 0; i < 16; i++) {
				// Layout: 16 one-byte port counts, 16 station names of 16 bytes from offset 16, 16
				// version strings of 16 bytes from offset 272.
				m_iCard.portNo[i] = p[i];
				m_stationNames[i] = CTools.convert2String(p, 16 + 16 * i, 16);
				m_iCard.strVersion[i] = CTools.convert2String(p, 272 + 16 * i, 16);
			}
			m_iCard.m_bMsg3AOk = true;
			refreshOSD();
			break;
		case 0x3D: {
			int oldArray = m_iCard.ISArrayMode;
			byte num = m_iCard.NumArrayPanel, ratio = m_iCard.RatioArrayPanel;
			boolean had = m_iCard.m_bMsg3DOk;
			m_iCard.restoreOSDProfile(p, 0, len);
			// After the first 0x3D, the local NumArrayPanel and RatioArrayPanel are kept instead
			// of the device's values.
			if (had) { m_iCard.NumArrayPanel = num; m_iCard.RatioArrayPanel = ratio; }
			m_iCard.m_bMsg3DOk = true;
			// The panels are rebuilt only when array mode turns on; the frame is told about the
			// change either way.
			if (oldArray != m_iCard.ISArrayMode) {
				final boolean on = m_iCard.ISArrayMode != 0;
				if (on)
					initArray();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (ClientFrame.mainFrame != null)
							ClientFrame.mainFrame.setArrayMode(on);
					}
				});
			}
			refreshOSD();
			break;
		}
		case 0x41:
			config.load(p, 0, len);
			m_iCard.m_bMsg41Ok = true;
			refreshOSD();
			break;
		case 0x44:
			userconfig.loadUserConfig(p, 0, len);
			m_iCard.m_bMsg44Ok = true;
			break;
		case 0x47:
			HotkeyManager.getInstance().loadSystemMacro(p, 0, len);
			m_iCard.m_bMsg47Ok = true;
			break;
		case 0x49:
			receiveCurrentPort(p);
			break;
		case 0x4A:
			receiveUserList(p);
			break;
		case 0x4B: {
			Vector v = new Vector();
			int n = p[0] & 0xFF;
			// Each session record is 94 bytes: u32 at 0, 36-byte name at 4, 48-byte address at 40,
			// 4-byte time at 88, and two single bytes at 92 and 93.
			for (int i = 0, pos = 1; i < n; i++, pos += 94) {
				byte[] ip = new byte[48];
				byte[] time = new byte[4];
				System.arraycopy(p, pos + 40, ip, 0, 48);
				System.arraycopy(p, pos + 88, time, 0, 4);
				v.addElement(new SessionInfor(CTools.getIntBig(p, pos), CTools.convert2String(p, pos + 4, 36), ip, time, p[pos + 92],
						p[pos + 93]));
			}
			sessionList = v;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					ClientFrame f = ClientFrame.mainFrame;
					if (f != null && f.m_icardOSD != null)
						f.m_icardOSD.m_portAccessDlg.updateSessionList();
				}
			});
			break;
		}
		case 0x4C:
			m_iCard.ISSkipMode = p[0];
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// When skip mode ends after the hotkey asked for it, the toolbar is shown
					// again and the request is cleared.
					if (m_iCard.ISSkipMode == 0 && skipModeHotkeyPressed) {
						skipModeHotkeyPressed = false;
						ClientFrame.getInstance().setOSDPanelVisible(true);
					}
				}
			});
			break;
		case 0x73: {
			final byte[] status = p;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					ClientFrame f = ClientFrame.mainFrame;
					if (f != null && f.m_icardOSD != null)
						f.m_icardOSD.m_maintenanceDlg.onUpgradeDongleStatus(status);
				}
			});
			break;
		}
		case 0x80:
			// 256 records of 64 bytes, station-major: port (i, j) starts at (16*i + j) * 64.
			for (int i = 0; i < 16; i++)
				for (int j = 0; j < 16; j++)
					System.arraycopy(p, (16 * i + j) * 64, m_iCard.MacroNameList[i][j], 0, 64);
			m_iCard.m_bMsg80Ok = true;
			break;
		case 0x81: {
			final Vector rows = new Vector();
			int n = CTools.getShortBig(p, 0);
			// u16 count followed by 128-byte rows, each a 20-byte field then a 108-byte text.
			for (int i = 0, pos = 2; i < n; i++, pos += 128)
				rows.addElement(new LogInfo(CTools.convert2String(p, pos, 20), CTools.convert2String(p, pos + 20, 108)));
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					ClientFrame f = ClientFrame.mainFrame;
					if (f != null && f.m_icardOSD != null)
						f.m_icardOSD.m_logDlg.m_logModel.setLogData(rows);
				}
			});
			break;
		}
		default:
			break;
		}
		// Runs after every message type, so waiting loops recheck their conditions after each one.
		synchronized (m_lock) {
			m_lock.notifyAll();
		}
	}

	/** 0x02: u16 n, n x {u16 x, y, w, h; w*h u32 0x00RRGGBB} into canvas. */
	private void decodeUpdate(byte[] p) {
		int n = CTools.getShortBig(p, 0);
		int pos = 2;
		if (n > 0) {
			BufferedImage img = canvas.getDecodeImage();
			// The decode image is written directly with a fixed stride of 1600 pixels per row.
			int[] data = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
			for (int r = 0; r < n; r++) {
				int x = CTools.getShortBig(p, pos), y = CTools.getShortBig(p, pos + 2);
				int w = CTools.getShortBig(p, pos + 4), h = CTools.getShortBig(p, pos + 6);
				pos += 8;
				// Each pixel takes 4 bytes, and its first byte is not used; pixels past 1600x1200
				// are skipped but pos still advances, so the next rectangle stays aligned.
				for (int row = 0; row < h; row++)
					for (int col = 0; col < w; col++, pos += 4)
						if (x + col < 1600 && y + row < 1200)
							data[x + col + (y + row) * 1600] = ((p[pos + 1] & 0xFF) << 16) | ((p[pos + 2] & 0xFF) << 8)
									| (p[pos + 3] & 0xFF);
				// The reported rectangle is clipped the same way: x = 1590 with w = 20 stores and
				// reports 10 columns.
				canvas.updateImageRect(x, y, Math.min(w, 1600 - x), Math.min(h, 1200 - y));
			}
			canvas.releaseDecodeImage();
			int s = m_iCard.m_nCurrentStation, pt = m_iCard.m_nCurrentPort;
			// The live screen is scaled into the current port's panel only in array mode and only
			// after the refresh flag is set again.
			if (m_bRefreshArray && m_iCard.ISArrayMode != 0 && s >= 0 && s < 16 && pt >= 0 && pt < 16
					&& framebufferWidth > 0) {
				Vector panels = m_panels; // initArray may replace it meanwhile
				CPanelDef pnl = (CPanelDef) panels.get(getPanelIndex(s, pt) % panels.size());
				Graphics2D g = pnl.image.createGraphics();
				g.drawImage(canvas.getRenderImage(), 0, 0, pnl.image.getWidth(), pnl.image.getHeight(), 0, 0,
						framebufferWidth, framebufferHeight, null);
				g.dispose();
			}
			if (videoView != null)
				videoView.repaint();
		}
		// Cleared even for an empty update so the incremental polling resumes.
		updateRequested = false;
		updateWaiting = false;
		updateTimer.stop();
	}

	/** 0x49: u8 station, u8 port, u16 width, u16 height, u8 access */
	private void receiveCurrentPort(byte[] p) {
		m_iCard.m_nCurrentStation = p[0] & 0xFF;
		m_iCard.m_nCurrentPort = p[1] & 0xFF;
		int w = CTools.getShortBig(p, 2), h = CTools.getShortBig(p, 4);
		m_nPortAccess = p[6];
		// A size change is passed to the frame on the event thread after the new size is stored.
		boolean changed = w != framebufferWidth || h != framebufferHeight;
		framebufferWidth = w;
		framebufferHeight = h;
		m_iCard.m_bMsg49Ok = true;
		if (m_iCard.ISArrayMode != 0) {
			final String t = "Port " + (m_iCard.m_nCurrentStation + 1) + "-" + (m_iCard.m_nCurrentPort + 1) + "  " + w + "x" + h
					+ "  " + new String[] { "Full Access", "View Only", "No Access Right" }[Math.min(Math.max(m_nPortAccess, 0), 2)];
			SwingUtilities.invokeLater(new Runnable() { public void run() { if (m_arrayBar != null) m_arrayBar.showText(t); } });
			// New port in array mode: panel copying stops and the start and stop refresh timers
			// restart.
			m_bRefreshArray = false;
			refreshStartTimer.restart();
			refreshStopTimer.restart();
		}
		if (inNormalProtocol)
			fullFrameTimer.restart();
		if (changed)
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (ClientFrame.mainFrame != null)
						ClientFrame.mainFrame.onScreenSizeChanged();
				}
			});
	}

	/** 0x4A: u8 chat enabled, u8 lock status, u8 n, n x {u8 id, u8 status, 36-byte name} */
	private void receiveUserList(byte[] p) {
		final boolean chat = p[0] != 0;
		m_nLockStatus = p[1];
		// Lock status 2 means KVM is held by this client and 3 means KM is; 1 (held by another)
		// disables the video setting buttons.
		kvmLocked = m_nLockStatus == 2;
		kmLocked = m_nLockStatus == 3;
		final int n = p[2] & 0xFF;
		final Vector users = new Vector();
		users.addElement(new CUserInfo(0xFF, "All Users", 0));
		// User records are 38 bytes: u8 id, u8 status, then a 36-byte name.
		for (int i = 0, pos = 3; i < n; i++, pos += 38)
			users.addElement(new CUserInfo(p[pos] & 0xFF, CTools.convert2String(p, pos + 2, 36), p[pos + 1]));
		m_nUserCount = n;
		m_iCard.m_bMsg4AOk = true;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				chatEnableFlag = chat;
				// The list is refilled in place, not replaced, so userRenderInfo, which is the
				// same Vector, sees the new users.
				userInfoList.removeAllElements();
				userInfoList.addAll(users);
				userListVersion++;
				if (m_chat != null) {
					m_chat.updateUserList();
					m_chat.setButtonStyle();
				}
				ClientFrame f = ClientFrame.mainFrame;
				if (f != null && f.m_osdbar != null)
					f.m_osdbar.showUserCountOnModePane(String.valueOf(n));
				if (f != null && f.m_osdbar != null)
					f.m_osdbar.setVideoSettingEnable(m_nLockStatus != 1);
			}
		});
	}

	/** 0x18: u8 sender id, 36-byte sender name, UTF-8 text */
	private void receiveChat(byte[] p, int len) {
		final String name = CTools.convert2String(p, 1, 36);
		// The text starts after the id byte and the 36-byte name; CRLF becomes LF.
		final String text = new String(p, 37, len - 37, StandardCharsets.UTF_8).replace("\r\n", "\n");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					chatDoc.insertString(chatDoc.getLength(), name + ":\n" + text, null);
				} catch (Exception e) {
				}
				if (m_chat != null)
					m_chat.scrollToEnd();
				ClientFrame f = ClientFrame.mainFrame;
				if (f != null && f.m_osdbar != null)
					f.m_osdbar.showChatMessage(name + ": " + text.trim());
			}
		});
	}

	/** 0x23 backup: u8 status then the file (saved where the user chooses); 0x24 restore: u8 result */
	private void receiveBackupRestore(final int type, byte[] p, int len) {
		final int status = p[0];
		// Everything after the status byte; for a restore reply it is not used.
		final byte[] data = new byte[len - 1];
		System.arraycopy(p, 1, data, 0, len - 1);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ClientFrame f = ClientFrame.mainFrame;
				// Dialogs attach to the OSD dialog when it exists, otherwise to the main frame.
				Component parent = f != null ? (f.m_icardOSD != null ? (Component) f.m_icardOSD : f) : null;
				String msg;
				if (status == 1)
					msg = "Wrong password!";
				else if (status != 0)
					msg = "Invalid file!";
				else if (type == 0x24)
					msg = "Restore succeeded.";
				else {
					JFileChooser fc = new JFileChooser();
					fc.setSelectedFile(new File("backup.conf"));
					// Cancelling the save dialog ends without any message.
					if (fc.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
						return;
					msg = "Backup succeeded.";
					try {
						FileOutputStream out = new FileOutputStream(fc.getSelectedFile());
						out.write(data);
						out.close();
					} catch (IOException e) {
						msg = "file open failed!";
					}
				}
				CTools.showMessageDialog(parent, msg, "Message", JOptionPane.INFORMATION_MESSAGE);
			}
		});
	}

	/** after new device data: rebuild the OSD dialog's port tree */
	private void refreshOSD() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ClientFrame f = ClientFrame.mainFrame;
				if (f != null && f.m_icardOSD != null)
					f.m_icardOSD.updatePortTree();
			}
		});
	}

	private static void putString(byte[] b, int off, String s, int max) {
		// A null string leaves the target bytes as they were.
		if (s != null)
			CTools.copyStringToBytes(s, b, off, max);
	}
}
