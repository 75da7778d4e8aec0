/*
 * Writes a config string through CIXConfig's encrypted writer for one device id, then checks that
 * it reads back intact for that device and that the reader returns -1 once a byte in the stored
 * device id is altered.
 */
package alvodor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

public class CIXConfigTest {

    private static final byte[] DATA = "user=admin;quality=80;curve=3;snapshot=/tmp/a.png".getBytes();
    private static final byte[] DEV = "DEV-0042".getBytes();

    private static byte[] write() {
        byte[] file = new byte[2048];
        // DATA is 49 bytes, so 49/16+1 = 4 blocks and the expected length is 1076 + 64 = 1140. A
        // 48-byte payload would still get a whole extra block.
        int len = (int) CIXConfig.writeEncryptedConfig(DATA, DATA.length, file, 0, DEV);
        // header 1076 bytes, then the AES text padded to whole 16-byte blocks
        assertEquals(1076 + (DATA.length / 16 + 1) * 16, len);
        // Trimmed to the returned length so the reader gets exactly the written file and no
        // trailing zeros.
        return Arrays.copyOf(file, len);
    }

    @Test
    public void writeThenReadGivesBackTheData() {
        byte[] file = write();
        byte[] out = new byte[file.length];
        int n = CIXConfig.readEncryptedConfig(file, file.length, out, DEV);
        assertEquals(DATA.length, n);
        assertArrayEquals(DATA, Arrays.copyOf(out, n));
    }

    @Test
    public void fileOfAnotherDeviceIsRefused() {
        byte[] file = write();
        file[9 + 5] ^= 0x01; // one character of the device id string
        assertEquals(-1, CIXConfig.readEncryptedConfig(file, file.length, new byte[file.length], DEV));
    }
}
