/*
 * Checks CTools' fixed-order integer packing, its 2-D copy and compare helpers, and its IPv4/IPv6
 * text validation and conversion. Each value is written, then read back or printed back, so both
 * directions are tested together.
 */
package alvodor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CToolsTest {

    @Test
    public void byteOrderHelpers() {
        byte[] b = new byte[8];
        CTools.putIntBig(b, 1, 0x81020304);
        assertArrayEquals(new byte[] {0, (byte) 0x81, 2, 3, 4, 0, 0, 0}, b);
        assertEquals(0x81020304, CTools.getIntBig(b, 1));
        CTools.putShortBig(b, 6, 0xFFFE);
        // The 16-bit getter returns an unsigned value, so 0xFFFE comes back as 65534 and not -2.
        assertEquals(0xFFFE, CTools.getShortBig(b, 6)); // unsigned

        CTools.putIntLittle(b, 0, 0x01020384);
        assertArrayEquals(new byte[] {(byte) 0x84, 3, 2, 1}, java.util.Arrays.copyOf(b, 4));
        assertEquals(0x01020384, CTools.getIntLittle(b, 0));
        CTools.putShortLittle(b, 4, 65535); // e.g. BPB totalSectors16
        assertEquals(65535, CTools.getShortLittle(b, 4));

        byte[][] rows = new byte[2][3];
        // The source is read from index 1 and fills 2 rows of 3, giving 1+6 = 7, the index after
        // the last byte copied. The second row gets source bytes 4..6.
        assertEquals(7, CTools.arraycopy2(new byte[] {9, 1, 2, 3, 4, 5, 6}, 1, rows, 2, 3));
        assertArrayEquals(new byte[] {4, 5, 6}, rows[1]);
        // memcmp returns true on equal ranges. Asking for 2 bytes where the first array holds only
        // 1 gives false rather than an exception.
        assertTrue(CTools.memcmp(new byte[] {0, 1, 2}, 1, new byte[] {1, 2}, 0, 2));
        assertFalse(CTools.memcmp(new byte[] {0, 1, 2}, 0, new byte[] {1, 2}, 0, 2));
        assertFalse(CTools.memcmp(new byte[] {1}, 0, new byte[] {1}, 0, 2));
    }

    @Test
    public void addressHelpers() {
        assertTrue(CTools.validateIPV4Address("192.168.0.255"));
        assertFalse(CTools.validateIPV4Address("192.168.0.256"));
        assertFalse(CTools.validateIPV4Address("192.168.0"));
        assertFalse(CTools.validateIPV4Address("1.2.3.x"));
        assertEquals("192.168.0.1", CTools.convertIP2String(new byte[] {(byte) 192, (byte) 168, 0, 1}));

        assertTrue(CTools.validateIPV6Address("fe80::1"));
        assertTrue(CTools.validateIPV6Address("::"));
        assertTrue(CTools.validateIPV6Address("2001:db8:0:0:0:0:2:1"));
        assertFalse(CTools.validateIPV6Address("192.168.0.1"));
        assertFalse(CTools.validateIPV6Address("1::2::3"));
        assertFalse(CTools.validateIPV6Address("1:2:3:4:5:6:7"));
        // A group longer than four hex digits is refused even though the "::" form is otherwise
        // valid.
        assertFalse(CTools.validateIPV6Address("12345::"));

        int[] ip = new int[4];
        // Each int holds two 16-bit groups, high group first. 2001 and db8 become 0x20010db8, and
        // "::" expands to the zero groups between.
        CTools.get16BytesIPV6("2001:db8::ff00:42", ip);
        assertArrayEquals(new int[] {0x20010db8, 0, 0, 0xff000042}, ip);
        String text = CTools.convertColonFormatIPv6(ip);
        // Printing drops leading zeros and writes every zero group out rather than compressing
        // them, and the text parses back to the same ints.
        assertEquals("2001:db8:0:0:0:0:ff00:42", text);
        int[] back = new int[4];
        CTools.get16BytesIPV6(text, back);
        assertArrayEquals(ip, back);
    }
}
