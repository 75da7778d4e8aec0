/*
 * Tests CRfbClient directly. It covers login, framebuffer transfer and automatic reconnect against
 * a restartable DeviceStandIn, then offline parsing of a profile record, the getters' fallbacks
 * and the split between encrypted and plain data. The device runs for the whole class, and each
 * network test makes and disconnects its own client. The reconnect test stops and restarts the
 * device on its fixed ports.
 */
package alvodor;

import static alvodor.TestUtil.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import alvodor.security.CryptCenter;
import alvodor.security.CryptData;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.DeviceStandIn;

/** CRfbClient against the device stand-in, plus the profile record and the info getters' rules. */
public class SessionTest {
	static DeviceStandIn dev;

	@BeforeClass
	public static void up() throws Exception {
		dev = restartableDevice();
		dev.start();
	}

	@AfterClass
	public static void down() {
		dev.stop();
	}

	static CRfbClient loggedIn() {
		return logIn(new CRfbClient(), dev);
	}

	static void waitFor(java.util.function.BooleanSupplier ok, long ms) throws Exception {
		// No failure message; polls every 20 ms until ms have passed.
		TestUtil.waitFor(null, ok, ms, 20);
	}

	@Test
	public void loginGoodAndWrongPassword() {
		CRfbClient c = loggedIn();
		assertTrue(c.inNormalProtocol);
		// All three bits of 0x01C00000 must be set once logged in.
		assertEquals(0x01C00000, c.m_dwFlag & 0x01C00000);
		assertEquals(dev.vmPort, c.m_nVSPort);
		assertEquals("KVM-S1", c.getDeviceMsg(0));
		assertEquals("Web-Server", c.m_iCard.PortName[0][0]);
		assertEquals(2, c.config.userList.size());
		assertEquals(800, c.framebufferWidth);
		c.disconnect();
		assertTrue(c.isNull());

		CRfbClient w = new CRfbClient();
		assertTrue(w.connect("127.0.0.1", dev.mainPort));
		assertFalse(w.login("admin", "wrong"));
		// A wrong password gives status 1 and leaves the client empty.
		assertEquals(1, w.m_nLoginStatus);
		assertTrue(w.isNull());
	}

	@Test
	public void framebufferUpdateLandsInCanvas() throws Exception {
		final CRfbClient c = loggedIn();
		// A non-incremental request for the whole screen. updateRequested clears once the update
		// has been handled.
		c.writeFramebufferUpdateRequest(0, 0, c.framebufferWidth, c.framebufferHeight, false);
		waitFor(() -> !c.updateRequested, 5000);
		BufferedImage want = dev.screen(0), got = c.canvas.getRenderImage();
		// Samples every 7th row and 5th column and ignores alpha.
		for (int y = 0; y < 600; y += 7)
			for (int x = 0; x < 800; x += 5)
				assertEquals(want.getRGB(x, y) & 0xFFFFFF, got.getRGB(x, y) & 0xFFFFFF);
		c.disconnect();
	}

	@Test
	public void reconnectRestoresTheSession() throws Exception {
		final CRfbClient c = loggedIn();
		c.startUpdates();
		dev.stop();
		// Stopping the device must drop the client out of its normal protocol.
		waitFor(() -> !c.inNormalProtocol, 5000);
		dev.start();
		// Without any call from the test, the client should reconnect and restart its update timer
		// within 15 s; the fixed ports make that possible.
		waitFor(() -> c.inNormalProtocol && c.incrementalUpdateTimer.isRunning(), 15000);
		assertEquals("KVM-S1", c.getDeviceMsg(0));
		c.disconnect();
	}

	@Test
	public void profileRecordParsing() {
		CRfbClient c = new CRfbClient();
		// Profile bytes plus 256 dongle entries of 16 bytes each. Port names take 16 bytes each,
		// 16 per station, so PortName[1][2] starts at (16 + 2) * 16 = 288.
		byte[] t = new byte[12625 + 256 * 16];
		System.arraycopy("Abc".getBytes(), 0, t, (16 * 1 + 2) * 16, 3); // PortName[1][2]
		int n = 18; // station 1 port 2
		// Port n = 18 sits in bit 18 & 7 = 2 of byte 4224 + 18 / 8 = 4226; Power works the same
		// way.
		t[4224 + (n >> 3)] |= 1 << (n & 7); // QuickView
		t[4288 + (n >> 3)] |= 1 << (n & 7); // Power
		// Access uses two bits per port: byte 4340 + 64 + 18 / 4 = 4408, shift (18 & 3) * 2 = 4,
		// so value 1 there means view only for user 1.
		t[4340 + 64 * 1 + (n >> 2)] = (byte) (1 << ((n & 3) * 2)); // Access[1]: view only
		t[12596] = 2; // userConfig bit 1
		t[12604 + 1] = 1; // userViewlog bit 8
		// Dongle entries take 16 bytes each: type and OS bytes at d and d + 1, the version text at
		// d + 8. The getters turn the first two into "KA9570" and "Windows".
		int d = 12612 + 16 * 3; // DongInfo[0][3]
		t[d] = 2;
		t[d + 1] = 1;
		System.arraycopy("1.2.003".getBytes(), 0, t, d + 8, 7);
		t[12612 + 4096 + 4] = 1; // ISArrayMode
		// The return value is the bytes consumed, which must be the whole record.
		assertEquals(t.length, c.m_iCard.restoreOSDProfile(t, 0, t.length));
		assertEquals("Abc", c.m_iCard.PortName[1][2]);
		assertEquals(1, c.getPowerStatus(1, 2));
		assertEquals(1, c.getQuickViewMode(1, 2));
		assertEquals(0, c.getPowerStatus(1, 3));
		assertEquals(1, c.getUserAccess(1, 2, 1));
		assertEquals(0, c.getUserAccess(1, 2, 0));
		assertTrue(c.m_iCard.userConfig.get(1) && !c.m_iCard.userConfig.get(0));
		assertTrue(c.m_iCard.userViewlog.get(8));
		assertEquals("KA9570", c.getAdapterType(0, 3));
		assertEquals("1.2.003", c.getAdapterVersion(0, 3));
		assertEquals("Windows", c.getPortOSName(0, 3));
		assertEquals(1, c.m_iCard.ISArrayMode);
	}

	@Test
	public void infoGettersFallBack() {
		CRfbClient c = new CRfbClient();
		// A client with no profile answers "Unknown" for device, version, adapter and OS queries.
		assertEquals("Unknown", c.getDeviceMsg(0));
		assertEquals("Unknown", c.getDeviceMsg(16));
		assertEquals("Unknown", c.getMainVersion(3));
		assertEquals("Unknown", c.getAdapterType(0, 0));
		assertEquals("Unknown", c.getAdapterVersion(0, 0));
		assertEquals("Unknown", c.getPortOSName(0, 0));
		// Access for user 64 falls back to 2.
		assertEquals(2, c.getUserAccess(0, 0, 64));
		assertEquals("V0.0.000", c.config.getVersion());
		c.m_stationNames[1] = "KVM S 2";
		// Spaces are dropped from station names: "KVM S 2" comes back as "KVMS2".
		assertEquals("KVMS2", c.getDeviceMsg(1));
	}

	@Test
	public void dataPastTheCryptSizeFollowsTheEncryptedPartAsItIs() {
		byte[] key = new byte[336];
		// The key block is read big-endian: the first int is the crypt size and the second the
		// algorithm.
		CTools.putIntBig(key, 0, 16); // at most 16 bytes are encrypted
		CTools.putIntBig(key, 4, CryptCenter.ENCRYPT_AES); // keyboard and mouse
		CryptCenter cc = new CryptCenter();
		cc.SetKey(key);
		byte[] text = "0123456789abcdef and the rest in clear".getBytes();
		CryptData d = new CryptData();
		d.datain = new byte[3 + text.length];
		// The 38-byte text starts at offset 3 to show that inpos is honoured.
		System.arraycopy(text, 0, d.datain, 3, text.length);
		d.inpos = 3;
		d.inlen = text.length;
		CryptData r = new CryptData();
		r.datain = cc.EncryptData(CryptCenter.DATA_KBMS, d);
		r.inlen = d.outlen;
		// Decryption needs the encrypted size and algorithm reported for the encryption, so they
		// are copied from d.
		r.encrypted_size = d.encrypted_size;
		r.algo = d.algo;
		// Only the first 16 bytes are encrypted, and the remaining 22 must come back unchanged
		// after them.
		assertArrayEquals(text, cc.DecryptData(r));
	}
}
