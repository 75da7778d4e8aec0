/*
 * Holds the client's built-in hotkeys, user macros and server-supplied macros in one shared
 * instance, and turns the first two lists into encoded key buffers for hotkey detection.
 * convertHotkey2Ps2 rebuilds ps2Hotkeys from the system list and then the macro list. It tags each
 * entry with a list bit plus its list position, and during the system pass it records the
 * substitute Ctrl and Alt keys. dealHotkeyDetected maps a position in ps2Hotkeys back to an OSD
 * panel command, or to playMacro, which replays keys on a new thread. The system and macro lists
 * persist through Java serialization, while the server list uses its own byte layout in
 * loadSystemMacro and saveSystemMacro.
 */
package alvodor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.swing.JPanel;

public class HotkeyManager implements Serializable {
	public static final boolean Hotkey_Enable = true;

	public static final int Macro_Version = 1;
	/**
	 * Created on the first getInstance call and shared from then on.
	 */
	private static HotkeyManager instance = null;
	/**
	 * Built-in hotkeys; each entry's list position becomes its id in buildPs2Hotkeys and selects
	 * its action in dealHotkeyDetected, so entries must keep the order loadDefaultHotkeys gives
	 * them.
	 */
	private Vector systemHotkeys;
	/**
	 * User macros; the list position is the macro id and the idx that playMacro reads.
	 */
	private Vector macroDataList;
	/**
	 * Filled by loadSystemMacro and written by saveSystemMacro; loadMacroList and saveMacroList
	 * leave it out.
	 */
	private Vector serverMacroDataList;
	private boolean changed = false;
	/**
	 * Substitute key code and location, -1 when none; the system pass of buildPs2Hotkeys resets
	 * the codes to -1 and then takes them from the first key of entry 7 (Alt) and entry 6 (Ctrl).
	 */
	private int substituteAlt;
	private int substituteAltLocation;
	private int substituteCtrl;
	private int substituteCtrlLocation;

	/**
	 * Encoded hotkeys in build order; dealHotkeyDetected receives positions into this list, which
	 * stop matching ids once any entry is skipped.
	 */
	private Vector ps2Hotkeys;
	/**
	 * Set by the playback thread while it runs; playMacro refuses a new replay while it is true.
	 */
	boolean playing = false;

	public static HotkeyManager getInstance() {
		if (instance == null) {
			instance = new HotkeyManager();
		}
		return instance;
	}

	/**
	 * Display name of an internal key code: the two Windows key constants get fixed names, and any
	 * other code goes through its standard KeyEvent and KeyEvent.getKeyText.
	 */
	static String getKeyName(int keyCode) {
		String key;
		if (keyCode == ImgScrKBPanel.LWINDOWS_KEYCODE) {
			key = "L Win";
		} else {
			if (keyCode == ImgScrKBPanel.RWINDOWS_KEYCODE)
				key = "R Win";
			else
				key = KeyEvent.getKeyText(
						Keyboard.convertInternal2StandardKey(keyCode)
								.getKeyCode());
		}
		return key;
	}

	/**
	 * Concatenates the names of press entries (state 32769) only, so release entries add nothing;
	 * a null or press-free list gives the empty string. Example: press A, release A, press B gives
	 * the names of A and B back to back.
	 */
	static String getHotkeyText(Vector hotkeys) {
		String hKeyText = "";
		if (hotkeys != null) {
			int nItem = hotkeys.size();
			for (int i = 0; i < nItem; i++) {
				KbMsData key;
				if ((key = (KbMsData) hotkeys.get(i)).state == 32769) {
					hKeyText = hKeyText + getKeyName(key.keyCode);
				}
			}
		}
		return hKeyText;
	}

	HotkeyManager() {
		systemHotkeys = new Vector();
		macroDataList = new Vector();
		serverMacroDataList = new Vector();
		ps2Hotkeys = new Vector();
		substituteAlt = -1;
		substituteCtrl = -1;
	}

	public int getSubstituteAlt() {
		return substituteAlt;
	}

	public int getSubstituteCtrl() {
		return substituteCtrl;
	}

	public int getSubstituteAltLocation() {
		return substituteAltLocation;
	}

	public int getSubstituteCtrlLocation() {
		return substituteCtrlLocation;
	}

	public Vector getSystemHotkeyList() {
		return systemHotkeys;
	}

	public Vector getMacroDataList() {
		return macroDataList;
	}

	public Vector getServerMacroDataList() {
		return serverMacroDataList;
	}

	/**
	 * Rebuilds ps2Hotkeys from both lists before flagging the change, so detection uses the edited
	 * keys.
	 */
	final void convertAndMarkChanged() {
		convertHotkey2Ps2();
		changed = true;
	}

	final void markChanged() {
		changed = true;
	}

	public boolean isChanged() {
		return changed;
	}

	/**
	 * Display names per system hotkey, looked up through ResourceManager; index i pairs with
	 * hotkeyKeyCodes[i] and becomes that hotkey's id.
	 */
	final String[] hotkeyNames = { "Exit Remote Location",
			"Adjust Video",
			"Toggle OSD",
			"Adjust Mouse",
			"Video Auto-Sync",
			"Show/Hide Local Cursor", "Substitute Ctrl Key",
			"Substitute Alt Key" };

	private int[][] hotkeyKeyCodes = { { 113, 114, 115 },
			{ 116, 117, 118 },
			{ 114, 115, 116 },
			{ 119, 118, 117 },
			{ 117, 118, 119 },
			{ 115, 116 }, { 122 }, { 123 } };

	/**
	 * Replaces the system list with one MacroData per hotkeyNames entry. Each key code adds a
	 * press entry followed by a release copy, so {115, 116} becomes press 115, release 115, press
	 * 116, release 116.
	 */
	public void loadDefaultHotkeys() {
		systemHotkeys.clear();

		for (int i = 0; i < this.hotkeyNames.length; i++) {
			MacroData hk = new MacroData();
			hk.name = ResourceManager.getInstance().getString(this.hotkeyNames[i]);
			Vector hotkey = hk.hotkey;
			hotkey.clear();
			KbMsData key;
			for (int j = 0; j < this.hotkeyKeyCodes[i].length; j++) {
				key = new KbMsData();
				key.keyCode = this.hotkeyKeyCodes[i][j];
				key.keyLocation = 1;
				// Key code 17 is given location 2; every other default key uses location 1.
				if (key.keyCode == 17) {
					key.keyLocation = 2;
				}

				key.state = 32769;
				hotkey.add(key);

				// The copy keeps code and location; only the state changes.
				key = new KbMsData(key);
				key.state = 32770;
				hotkey.add(key);
			}

			// Entries 0 and 7 get userdata1 1, entries 1 to 5 get 0, and entry 6 keeps what
			// MacroData starts with; buildPs2Hotkeys skips system entries whose userdata1 is 0.
			// Entries 6 and 7 also get extra1 2.
			if ((i == 7) || (i == 6)) {
				if (i == 7) {
					hk.setUserdata1(1, false);
				}
				hk.extra1 = 2;
			} else if (i == 0)
				hk.setUserdata1(1, false);
			else {
				hk.setUserdata1(0, false);
			}

			this.systemHotkeys.add(hk);
		}
	}

	/**
	 * Reads the system list and then the macro list, the order saveMacroList writes them. Any
	 * failure returns false and sets changed; if only the second read fails, the system list has
	 * already been replaced.
	 */
	public boolean loadMacroList(ObjectInputStream objectInputStream) {
		try {
			systemHotkeys = ((Vector) objectInputStream.readObject());
			macroDataList = ((Vector) objectInputStream.readObject());
			changed = false;
			return true;
		} catch (Exception e) {
			changed = true;
		}
		return false;
	}

	/**
	 * Clears changed on success; an IOException is printed and returns false with changed left as
	 * it was.
	 */
	public boolean saveMacroList(ObjectOutputStream objectOutputStream) {
		try {
			objectOutputStream.writeObject(systemHotkeys);
			objectOutputStream.writeObject(macroDataList);
			changed = false;
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public Vector getPs2Hotkeys() {
		return ps2Hotkeys;
	}

	/**
	 * Speed value telling playMacro to use the macro's own playbackMode.
	 */
	public static final int PLAY_USERDEF = 100;

	/**
	 * Starts replay of macro idx on a new thread and returns 1 after a 100 ms pause, without
	 * waiting for the replay to finish. Returns -1 when a replay is running or the entry is null.
	 * idx must lie within macroDataList.
	 */
	public int playMacro(Component receivedComponent, int userSpeed, int idx) {
		if (this.playing) {
			return -1;
		}
		final MacroData hkData = (MacroData) macroDataList.get(idx);

		if (hkData == null) {
			return -1;
		}

		if (userSpeed == PLAY_USERDEF)
			userSpeed = hkData.playbackMode;
		final Vector macrokey = hkData.getMacrokey();

		final int speed = userSpeed;
		new Thread(new Runnable() {
			public void run() {
				int size = macrokey.size();
				HotkeyManager.this.playing = true;
				for (int i = 0; i < size; i++) {
					KbMsData key = (KbMsData) macrokey.get(i);
					// Speed 1 waits each key's recorded delay first; any other speed waits 300 ms
					// before the 10th, 20th, 30th key and so on (i = 9, 19, ...) and otherwise
					// runs without pauses.
					if (speed == 1)
						CTools.sleep(key.getdelay());
					else if (i % 10 == 9) {
						CTools.sleep(300L);
					}
					// Only entries with bit 0x8000 in their state are fired, 32770 as a release
					// and any other such state as a press.
					if ((key.getstate() & 0x8000) != 0) {
						boolean pressed = true;
						if (key.getstate() == 32770)
							pressed = false;
						ClientFrame.getInstance().m_keyboard.getSoftKeyboard().imgkeyboard.FireKey(receivedComponent, 0, key.getkeycode(), ' ', key.getkeylocation(), pressed);
					}
				}
				HotkeyManager.this.playing = false;
			}
		})
				.start();
		CTools.sleep(100L);
		return 1;
	}

	/**
	 * Writes each mappable key as one 4-byte code at pos, with bit 32768 set for release entries,
	 * and returns the bytes written; keys with no code are skipped. Example: four keys with one
	 * unmappable gives 12. buf needs room for 4 bytes per key.
	 */
	static int encodeHotkeys(Vector hotkey, byte[] buf, int pos) {
		int itemCount = hotkey.size();
		int retLen = 0;
		for (int j = 0; j < itemCount; j++) {
			KbMsData key = (KbMsData) hotkey.get(j);
			int keyCode = Keyboard.convertStandardKey2Internal(key.getkeycode(),
					key.getkeylocation());
			int ps2Code = Keyboard.getUsbCode(keyCode);

			if (ps2Code >= 0) {
				if (key.getstate() == 32770) {
					ps2Code |= 32768;
				}
				CTools.putIntBig(buf, pos, ps2Code);
				retLen += 4;
				pos += 4;
			}
		}

		return retLen;
	}

	/**
	 * Appends one HotkeyInformation per usable entry of hotKeyList to ps2Hotkeys, with id = list
	 * position | bits. Each keybuf holds a payload-length byte, a checksum byte, then a 4-byte
	 * code per mappable key. Example: six mappable entries give a 24-byte payload, so buf[0] = 24
	 * and keybuf is 26 bytes long.
	 */
	private void buildPs2Hotkeys(int bits, Vector hotKeyList) {
		byte[] buf = new byte[256];

		int itemCount = hotKeyList.size();
		int pos;

		// Bit -2147483648 (0x80000000) marks the system pass, which clears both substitute keys
		// before finding them again.
		if (bits == -2147483648) {
			substituteCtrl = -1;
			substituteAlt = -1;
		}

		for (int j = 0; j < itemCount; j++) {
			MacroData hkData = (MacroData) hotKeyList.get(j);

			if (bits == -2147483648) {
				if (hkData.getUserdata1() == 0)
					continue;
				int skeycd = -1;
				int skeyclocation = -1;
				// Entries 6 and 7 are cut down to their first key in the stored list itself, and
				// that key becomes the substitute Ctrl or Alt; an empty list leaves the substitute
				// at -1.
				if ((j == 7) || (j == 6)) {
					Vector hk = hkData.getHotkey();
					if (hk.size() > 1) {
						Object first = hk.get(0);
						hk.removeAllElements();
						hk.add(first);
					}

					KbMsData hkey = hk.isEmpty() ? null : (KbMsData) hk.get(0);
					if (hkey != null) {
						skeycd = hkey.getkeycode();
						skeyclocation = hkey.getkeylocation();
					}
					if (j == 7) {
						this.substituteAlt = skeycd;
						this.substituteAltLocation = skeyclocation;
					}

					if (j == 6) {
						this.substituteCtrl = skeycd;
						this.substituteCtrlLocation = skeyclocation;
					}
				}
			}

			int dataLen = hkData.hotkey.size();
			// Entries with no keys add nothing to ps2Hotkeys, so later positions shift down.
			if (dataLen <= 0) {
				continue;
			}
			pos = 2;

			for (int i = 0; i < dataLen; i++) {
				KbMsData key = (KbMsData) hkData.hotkey.get(i);
				int keyCode = Keyboard.convertStandardKey2Internal(key.getkeycode(),
						key.getkeylocation());
				int ps2Code = Keyboard.getUsbCode(keyCode);
				if (ps2Code < 0) {
					continue;
				}
				if (key.getstate() == 32770) {
					ps2Code |= 32768;
				}
				CTools.putIntBig(buf, pos, ps2Code);
				pos += 4;
			}

			// The checksum is the sum of all payload bytes, kept as its low 8 bits in buf[1].
			int checksum = 0;
			for (int i = 2; i < pos; i++) {
				checksum += (buf[i] & 0xFF);
			}
			buf[0] = (byte) (pos - 2);
			buf[1] = (byte) checksum;

			HotkeyInformation hotkeyinfo = new HotkeyInformation();
			hotkeyinfo.keybuf = new byte[pos];
			System.arraycopy(buf, 0, hotkeyinfo.keybuf, 0, pos);

			// Example: system entry 5 gets 0x80000005 and macro entry 2 gets 0x40000002;
			// dealHotkeyDetected reads the list from the high bits and the position from the low
			// 24 bits.
			hotkeyinfo.nHotKeyID = (j | bits);

			this.ps2Hotkeys.add(hotkeyinfo);
		}
	}

	/**
	 * Clears and rebuilds the whole list with system entries first, so the substitute keys are
	 * refreshed on every call.
	 */
	public void convertHotkey2Ps2() {
		this.ps2Hotkeys.clear();
		buildPs2Hotkeys(-2147483648, this.systemHotkeys);
		buildPs2Hotkeys(1073741824, this.macroDataList);
	}

	private int cursorMode = -1;

	private boolean detectEnabled = true;

	/**
	 * position is in ps2Hotkeys, not a hotkey id. Out-of-range positions, and calls while
	 * detection is disabled, are ignored.
	 */
	public void dealHotkeyDetected(int position) {
		if ((position < 0) || (position >= ps2Hotkeys.size())) {
			return;
		}
		if (!detectEnabled) {
			return;
		}
		HotkeyInformation info = (HotkeyInformation) ps2Hotkeys.get(position);
		if (info == null) {
			return;
		}
		int hotkeyId = info.nHotKeyID;
		// System hotkey: the low 24 bits select the OSD command, and ids without a case, such as 6
		// and 7, produce no event.
		if ((hotkeyId & 0x80000000) != 0) {
			int id = hotkeyId & 0xFFFFFF;
			COsdPanel osdPanel = ClientFrame.getInstance().m_osdbar;
			ActionEvent ev = null;
			switch (id) {
			// cursorMode is taken from the cursor option on first use (option 2 gives 1, anything
			// else 0) and then flips on each press: mode 0 sends cmds_cursor[2] and moves to 1,
			// and mode 1 sends cmds_cursor[1] and moves to 0.
			case 5:
				if (cursorMode == -1) {
					if (ClientFrame.m_opt.getCursorMode() == 2)
						cursorMode = 1;
					else {
						cursorMode = 0;
					}
				}
				if (cursorMode == 0) {
					ev = new ActionEvent(this, 0,
							COsdPanel.cmds_cursor[2]);
					cursorMode = 1;
				} else {
					ev = new ActionEvent(this, 0,
							COsdPanel.cmds_cursor[1]);

					cursorMode = 0;
				}
				break;
			case 1:
				ev = new ActionEvent(this, 0, "Settings");
				break;
			case 4:
				ev = new ActionEvent(this, 0, "AUTO_SYNC");
				break;
			case 0:
				ev = new ActionEvent(this, 0, "Exit");
				break;
			case 2:
				ev = new ActionEvent(this, 0, "ToggleOsd");
				break;
			case 3:
				ev = new ActionEvent(this, 0, "CaliMouse");
			}

			if (ev != null) {
				osdPanel.dealButtonClicked(ev);
			}
		} else if ((hotkeyId & 0x40000000) != 0) {
			playMacro(new JPanel(), PLAY_USERDEF,
					hotkeyId & 0xFFFFFF);
		}
	}

	/**
	 * Two key lists conflict when the press names of one start with those of the other. Example:
	 * texts AB and ABC conflict, while AB and BA do not; a list with no press entries conflicts
	 * with nothing.
	 */
	static boolean hotkeysConflict(Vector hks1, Vector hks2) {
		String hkDescs1 = getHotkeyText(hks1);
		String hkDescs2 = getHotkeyText(hks2);
		if ((hkDescs1 == "") || (hkDescs2 == ""))
			return false;
		if (hkDescs1.indexOf(hkDescs2) == 0)
			return true;
		if (hkDescs2.indexOf(hkDescs1) == 0) {
			return true;
		}
		return false;
	}

	private boolean conflictsWithOthers(Vector macros, MacroData hk) {
		int count = macros.size();
		for (int i = 0; i < count; i++) {
			MacroData vhk;
			// hk itself is skipped by identity, so an entry already in the list does not clash
			// with itself.
			if ((vhk = (MacroData) macros.get(i)) == hk)
				continue;
			Vector hks = vhk.getHotkey();
			if (hotkeysConflict(hks, hk.getHotkey())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks hkData against both the system hotkeys and the user macros.
	 */
	public boolean checkHotkeyConflict(MacroData hkData) {
		if (conflictsWithOthers(this.systemHotkeys, hkData)) {
			return true;
		}

		return conflictsWithOthers(this.macroDataList, hkData);
	}

	/**
	 * True when an entry other than hk (compared by identity) has exactly the given name.
	 */
	public boolean checkNameDup(Vector macros, MacroData hk, String name) {
		int count = macros.size();
		for (int i = 0; i < count; i++) {
			MacroData vhk;
			if ((vhk = (MacroData) macros.get(i)) != hk) {
				String vname = vhk.name;
				if (vname.equals(name)) {
					return true;
				}
			}
		}
		return false;
	}

	public void setHotkeyDetectEnable(boolean enable) {
		detectEnabled = enable;
	}

	/**
	 * Parses a macro count, then per macro a name length, a UTF-8 name, a hotkey byte size (0 to
	 * 512) and 4-byte key codes, with all integers read by CTools.getIntBig. Any length that runs
	 * past the data returns early and keeps the macros already added.
	 */
	public void loadSystemMacro(byte[] data, int offset, int len) {
		serverMacroDataList.clear();
		int position = offset;
		if (data == null || offset < 0 || len < 0) {
			return;
		}
		// end is computed as a long so that offset + len cannot overflow, and it is capped at the
		// array length.
		long end = Math.min((long) offset + len, (long) data.length);

		if ((long) position + 4 > end) {
			return;
		}
		int macroCount = CTools.getIntBig(data, position);
		position += 4;
		for (int i = 0; i < macroCount; i++) {
			MacroData hk = new MacroData();
			if ((long) position + 4 > end) {
				return;
			}
			int nameLength = CTools.getIntBig(data, position);
			position += 4;
			if (nameLength < 0 || nameLength > end - position) {
				return;
			}
			try {
				hk.name = new String(data, position, nameLength, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				hk.name = new String(data, position, nameLength);
			} catch (Exception e) {
			}
			position += nameLength;

			if ((long) position + 4 > end) {
				return;
			}
			int hotkeyDataSize = CTools.getIntBig(data, position);
			position += 4;
			if (hotkeyDataSize < 0 || hotkeyDataSize > 512) {
				return;
			}
			// Reads one code per 4 bytes of hotkeyDataSize, rounding up, so a size of 6 reads two
			// codes.
			for (int j = 0; j < hotkeyDataSize; j += 4) {
				KbMsData hkdata = new KbMsData();
				if ((long) position + 4 > end) {
					return;
				}
				int keyPressed = CTools.getIntBig(data, position);

				position += 4;
				// Bit 0x8000 marks a release; the low 15 bits are the key code, mapped back
				// through Keyboard.getKeyCode2.
				if ((keyPressed & 0x8000) == 0)
					hkdata.state = 32769;
				else {
					hkdata.state = 32770;
				}

				int keyCode = keyPressed & 0x7FFF;
				hkdata.delay = 0;

				int[] internalKey = Keyboard.getKeyCode2(keyCode);
				hkdata.keyCode = internalKey[0];
				hkdata.keyLocation = internalKey[1];

				hk.macroKey.add(hkdata);
			}

			serverMacroDataList.add(hk);
		}
	}

	/**
	 * Writes serverMacroDataList in the layout loadSystemMacro reads and returns the bytes used;
	 * data must be large enough for all of it. The key size field is the key count times 4.
	 */
	public int saveSystemMacro(byte[] data) {
		int offset = 0;
		int macroCount = serverMacroDataList.size();
		CTools.putIntBig(data, offset, macroCount);
		offset += 4;
		for (int i = 0; i < macroCount; i++) {
			MacroData hk = (MacroData) serverMacroDataList.get(i);

			byte[] name;
			try {
				name = hk.name.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				name = hk.name.getBytes();
			}
			CTools.putIntBig(data, offset, name.length);
			offset += 4;

			System.arraycopy(name, 0, data, offset, name.length);
			offset += name.length;

			int hotkeyCount = hk.macroKey.size();
			CTools.putIntBig(data, offset, hotkeyCount << 2);
			offset += 4;
			for (int j = 0; j < hotkeyCount; j++) {
				KbMsData hkdata = (KbMsData) hk.macroKey.get(j);
				int usbcode = Keyboard.getUsbCode(Keyboard.convertStandardKey2Internal(hkdata.keyCode, hkdata.keyLocation));
				if (hkdata.getstate() == 32770) {
					usbcode |= 32768;
				}
				CTools.putIntBig(data, offset, usbcode);
				offset += 4;
			}
		}

		return offset;
	}

	/**
	 * Appends a KbMsData for each 4-byte code in data[offset, offset+len). Bit 0x8000 gives state
	 * 32770, and its absence gives 32769; codes that Keyboard.getKeyCode maps to -1 are dropped.
	 */
	public static void convertPS2ToKbMsData(Vector kbmsDatas, byte[] data,
			int offset, int len) {
		int datalen = offset + len;
		KbMsData kbmsData = null;
		int keyPressed = 0;
		int keyCode = 0;
		for (int i = offset; i < datalen; i += 4) {
			keyPressed = CTools.getIntBig(data, i);
			keyCode = keyPressed & 0x7FFF;
			int state = 32769;

			if ((keyPressed & 0x8000) != 0) {
				state = 32770;
			}
			keyCode = Keyboard.getKeyCode(keyCode);
			if (keyCode != -1) {
				KeyEvent keyEvent = Keyboard
						.convertInternal2StandardKey(keyCode);
				kbmsData = new KbMsData();
				kbmsData.keyCode = keyEvent.getKeyCode();
				kbmsData.keyLocation = keyEvent.getKeyLocation();
				kbmsData.state = state;

				kbmsDatas.add(kbmsData);
			}
		}
	}
}
