/*
 * Holds the device's system configuration and converts it to and from one byte blob. load reads
 * the version, the users and the macro names, and reads the settings section through loadSettings
 * only when bytes remain. saveData writes the same sequence and always appends the settings
 * through saveSettings. Each step takes a cursor and returns the next position, so loadSettings
 * and saveSettings must keep the same field order and widths. Between a load and a save, callers
 * read and change the public fields directly.
 */
package alvodor;

import java.util.Vector;

/**
 * System configuration blob (0x41 from the device, 0x13 to it): 16-byte version text, u8 user
 * count, 196-byte UserInfo records, u8 macro count, 64-byte macro names, then the settings
 * section of the device management tabs (loadSettings/saveSettings). An empty settings section
 * keeps the defaults below.
 */
public class CSysConfig {
	/** users (UserInfo) */
	public Vector userList = new Vector();
	public byte[] version = new byte[16];
	public int macroCount = 0;
	public byte[][] macroNames = new byte[0][64];

	// ---- settings section (DeviceMgtPanel). IPv4 as 4 bytes a.b.c.d, u16/u32 big-endian,
	// texts UTF-8 zero-padded to 64 bytes.
	public boolean dhcp = false;
	/**
	 * get and put copy as many bytes as each array holds, so these address arrays must stay 4
	 * bytes long or every later field shifts.
	 */
	public byte[] ipAddress = { (byte) 192, (byte) 168, 0, 60 };
	public byte[] subnetMask = { (byte) 255, (byte) 255, (byte) 255, 0 };
	public byte[] gateway = { (byte) 192, (byte) 168, 0, 1 };
	public boolean dnsAuto = false;
	public byte[] dns1 = new byte[4];
	public byte[] dns2 = new byte[4];
	public int programPort = 9000;
	public int httpPort = 80;
	public int httpsPort = 443;
	public boolean syslogEnable = false;
	public byte[] syslogServer = new byte[4];
	public boolean snmpEnable = false;
	public byte[] snmpServer = new byte[4];
	public boolean smtpEnable = false;
	public String smtpServer = "";
	public int smtpPort = 25;
	public String smtpFrom = "";
	public String smtpTo = "";
	public boolean ipFilterEnable = false;
	/** CIPFilterData */
	public Vector ipFilters = new Vector();
	public boolean macFilterEnable = false;
	/** CMacFilterData */
	public Vector macFilters = new Vector();
	public boolean loginFailEnable = true;
	public int loginFailAllowed = 5;
	public int loginFailTimeout = 3;
	public boolean ntpEnable = false;
	public String ntpServer = "";
	public String ntpServer2 = "";
	public int ntpInterval = 24;
	/** manual date and time, seconds since 1970 (UTC); 0 = not set */
	public long dateTime = 0;

	public CSysConfig() {
	}

	/**
	 * Reads the blob at off; the Vector userList is refilled in place. Returns off + len.
	 */
	public int load(byte[] buf, int off, int len) {
		int pos = off;
		int end = off + len;
		System.arraycopy(buf, pos, version, 0, 16);
		pos += 16;
		int n = buf[pos++] & 0xFF;
		userList.removeAllElements();
		for (int i = 0; i < n; i++) {
			UserInfo ui = new UserInfo();
			// UserInfo.loadData returns the position after its own record, so the user records are
			// read back to back.
			pos = ui.loadData(buf, pos);
			userList.addElement(ui);
		}
		macroCount = buf[pos++] & 0xFF;
		macroNames = new byte[macroCount][64];
		for (int i = 0; i < macroCount; i++) {
			System.arraycopy(buf, pos, macroNames[i], 0, 64);
			pos += 64;
		}
		// The settings section is read only when bytes remain after the macro names. A blob that
		// ends there leaves every setting at its current value, which is the default on a new
		// object.
		if (pos < end)
			pos = loadSettings(buf, pos);
		return pos;
	}

	/**
	 * Writes the blob from index 0 and returns its length.
	 */
	public int saveData(byte[] buf) {
		int pos = 0;
		System.arraycopy(version, 0, buf, pos, 16);
		pos += 16;
		// The count takes one byte, so at most 255 users can be written and read back.
		buf[pos++] = (byte) userList.size();
		for (int i = 0; i < userList.size(); i++)
			pos = ((UserInfo) userList.elementAt(i)).saveData(buf, pos);
		buf[pos++] = (byte) macroCount;
		for (int i = 0; i < macroCount; i++) {
			System.arraycopy(macroNames[i], 0, buf, pos, 64);
			pos += 64;
		}
		// buf must have room for the whole blob, settings included. Writing starts at 0, so the
		// returned position is the total length.
		return saveSettings(buf, pos);
	}

	private int loadSettings(byte[] b, int pos) {
		dhcp = b[pos++] != 0;
		pos = get(b, pos, ipAddress);
		pos = get(b, pos, subnetMask);
		pos = get(b, pos, gateway);
		dnsAuto = b[pos++] != 0;
		pos = get(b, pos, dns1);
		pos = get(b, pos, dns2);
		// The three u16 ports sit at pos, pos+2 and pos+4, so the cursor advances by 6 once for
		// all three.
		programPort = CTools.getShortBig(b, pos);
		httpPort = CTools.getShortBig(b, pos + 2);
		httpsPort = CTools.getShortBig(b, pos + 4);
		pos += 6;
		syslogEnable = b[pos++] != 0;
		pos = get(b, pos, syslogServer);
		snmpEnable = b[pos++] != 0;
		pos = get(b, pos, snmpServer);
		smtpEnable = b[pos++] != 0;
		// The SMTP block is 194 bytes: the server text takes 64 bytes, the port 2 bytes at +64,
		// the sender text 64 bytes at +66 and the recipient text 64 bytes at +130.
		smtpServer = CTools.convert2String(b, pos, 64);
		smtpPort = CTools.getShortBig(b, pos + 64);
		smtpFrom = CTools.convert2String(b, pos + 66, 64);
		smtpTo = CTools.convert2String(b, pos + 130, 64);
		pos += 194;
		ipFilterEnable = b[pos++] != 0;
		int n = b[pos++] & 0xFF;
		// A new Vector replaces the list, so code still holding the old Vector keeps the previous
		// filters.
		ipFilters = new Vector();
		for (int i = 0; i < n; i++) {
			int[] from = new int[5];
			int[] to = new int[5];
			// Each IP filter record is 33 bytes: one signed type byte shared by both ends, four
			// big-endian ints for the start at pos to pos+15, and four for the end at pos+16 to
			// pos+31. For example, j=1 reads offsets pos and pos+16, and j=4 reads pos+12 and
			// pos+28.
			from[0] = to[0] = b[pos++];
			for (int j = 1; j < 5; j++) {
				from[j] = CTools.getIntBig(b, pos + 4 * j - 4);
				to[j] = CTools.getIntBig(b, pos + 12 + 4 * j);
			}
			pos += 32;
			ipFilters.addElement(new CIPFilterData(from, to));
		}
		macFilterEnable = b[pos++] != 0;
		n = b[pos++] & 0xFF;
		macFilters = new Vector();
		for (int i = 0; i < n; i++) {
			byte[] mac = new byte[6];
			pos = get(b, pos, mac);
			macFilters.addElement(new CMacFilterData(mac));
		}
		loginFailEnable = b[pos++] != 0;
		loginFailAllowed = b[pos++] & 0xFF;
		loginFailTimeout = b[pos++] & 0xFF;
		ntpEnable = b[pos++] != 0;
		ntpServer = CTools.convert2String(b, pos, 64);
		ntpServer2 = CTools.convert2String(b, pos + 64, 64);
		pos += 128;
		ntpInterval = b[pos++] & 0xFF;
		// The mask turns the signed int into its unsigned value, so times beyond 2^31 seconds stay
		// positive.
		dateTime = CTools.getIntBig(b, pos) & 0xFFFFFFFFL;
		return pos + 4;
	}

	private int saveSettings(byte[] b, int pos) {
		b[pos++] = (byte) (dhcp ? 1 : 0);
		pos = put(b, pos, ipAddress);
		pos = put(b, pos, subnetMask);
		pos = put(b, pos, gateway);
		b[pos++] = (byte) (dnsAuto ? 1 : 0);
		pos = put(b, pos, dns1);
		pos = put(b, pos, dns2);
		CTools.putShortBig(b, pos, programPort);
		CTools.putShortBig(b, pos + 2, httpPort);
		CTools.putShortBig(b, pos + 4, httpsPort);
		pos += 6;
		b[pos++] = (byte) (syslogEnable ? 1 : 0);
		pos = put(b, pos, syslogServer);
		b[pos++] = (byte) (snmpEnable ? 1 : 0);
		pos = put(b, pos, snmpServer);
		b[pos++] = (byte) (smtpEnable ? 1 : 0);
		putStr(b, pos, smtpServer);
		CTools.putShortBig(b, pos + 64, smtpPort);
		putStr(b, pos + 66, smtpFrom);
		putStr(b, pos + 130, smtpTo);
		pos += 194;
		b[pos++] = (byte) (ipFilterEnable ? 1 : 0);
		b[pos++] = (byte) ipFilters.size();
		for (int i = 0; i < ipFilters.size(); i++) {
			CIPFilterData d = (CIPFilterData) ipFilters.elementAt(i);
			// Only slot 0 of the start array is stored as the type. loadSettings copies that one
			// byte into slot 0 of both ends.
			b[pos++] = (byte) d.getFromFilter()[0];
			for (int j = 1; j < 5; j++) {
				CTools.putIntBig(b, pos + 4 * j - 4, d.getFromFilter()[j]);
				CTools.putIntBig(b, pos + 12 + 4 * j, d.getToFilter()[j]);
			}
			pos += 32;
		}
		b[pos++] = (byte) (macFilterEnable ? 1 : 0);
		b[pos++] = (byte) macFilters.size();
		for (int i = 0; i < macFilters.size(); i++)
			pos = put(b, pos, ((CMacFilterData) macFilters.elementAt(i)).getMacFilter());
		b[pos++] = (byte) (loginFailEnable ? 1 : 0);
		b[pos++] = (byte) loginFailAllowed;
		b[pos++] = (byte) loginFailTimeout;
		b[pos++] = (byte) (ntpEnable ? 1 : 0);
		putStr(b, pos, ntpServer);
		putStr(b, pos + 64, ntpServer2);
		pos += 128;
		b[pos++] = (byte) ntpInterval;
		// The cast keeps the low 32 bits, matching the unsigned u32 that loadSettings reads back.
		CTools.putIntBig(b, pos, (int) dateTime);
		return pos + 4;
	}

	private static int get(byte[] b, int pos, byte[] dst) {
		System.arraycopy(b, pos, dst, 0, dst.length);
		return pos + dst.length;
	}

	private static int put(byte[] b, int pos, byte[] src) {
		System.arraycopy(src, 0, b, pos, src.length);
		return pos + src.length;
	}

	/** a 64-byte field: the UTF-8 text (cut at 63 bytes), zero-padded */
	private static void putStr(byte[] b, int pos, String s) {
		// Clearing first removes bytes left from a longer earlier text, and the 63-byte cap leaves
		// at least the last byte zero.
		java.util.Arrays.fill(b, pos, pos + 64, (byte) 0);
		CTools.copyStringToBytes(s, b, pos, 63);
	}

	/** "Vx.y.zzz"; "V0.0.000" before the device sent one */
	public String getVersion() {
		String v = CTools.convert2String(version, 0, 16);
		// Any text shorter than the 8 characters of the version format falls back to the
		// placeholder.
		if (v.length() < 8)
			return "V0.0.000";
		return v;
	}
}
