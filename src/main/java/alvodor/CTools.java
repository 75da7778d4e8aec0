/*
 * Static helpers shared by the client, with no state but the cached OS name and the trace switch.
 * They read and write 16- and 32-bit integers at byte offsets in either byte order, and copy,
 * compare and fill byte ranges. They move NUL-terminated UTF-8 text in and out of fixed buffers,
 * format and parse IPv4, IPv6 and MAC text, and show dialogs whose text goes through
 * ResourceManager. The rest is a short wait/notify pair, the per-user config directory, copying a
 * jar entry or URL to a file, and hex tracing.
 */
package alvodor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * Static helpers: byte order, byte arrays, strings, addresses, dialogs and platform.
 */
public class CTools {

    /**
     * Read once when the class loads and read again by init(). The empty default means a missing
     * property makes isMacOS and isSunOS return false instead of throwing.
     */
    private static String osName = System.getProperty("os.name", "");
    /** set to true to print the buffers given to traceBuffer */
    public static boolean trace = false;

    public static void init() {
        osName = System.getProperty("os.name", "");
    }

    public static boolean isMacOS() {
        return osName.startsWith("Mac");
    }

    public static boolean isSunOS() {
        return osName.startsWith("SunOS") || osName.startsWith("Solaris");
    }

    // ---- byte order ----

    public static int getIntBig(byte[] b, int off) {
        // Masking each byte with 0xFF stops sign extension before the shift. Bytes 12 34 56 78
        // give 0x12345678, and a first byte of 0x80 or more gives a negative int.
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    public static void putIntBig(byte[] b, int off, int v) {
        // The casts keep only the low 8 bits of each shift, so this writes exactly what getIntBig
        // reads back.
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    /** unsigned, 0..65535 */
    public static int getShortBig(byte[] b, int off) {
        // Masking keeps the result unsigned: bytes FF FE give 65534, not -2.
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    public static void putShortBig(byte[] b, int off, int v) {
        // Only the low 16 bits of v are stored, so 65536 is written as 00 00.
        b[off] = (byte) (v >>> 8);
        b[off + 1] = (byte) v;
    }

    public static int getIntLittle(byte[] b, int off) {
        // Same masking as getIntBig with the byte order reversed: bytes 78 56 34 12 give
        // 0x12345678.
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16) | ((b[off + 3] & 0xFF) << 24);
    }

    public static void putIntLittle(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >>> 8);
        b[off + 2] = (byte) (v >>> 16);
        b[off + 3] = (byte) (v >>> 24);
    }

    /** unsigned, 0..65535 */
    public static int getShortLittle(byte[] b, int off) {
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
    }

    public static void putShortLittle(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >>> 8);
    }

    // ---- byte arrays ----

    public static void memset(byte[] b, int off, int len, int value) {
        // Fills [off, off+len). The value is cut to its low 8 bits, so 0x1FF writes 0xFF.
        java.util.Arrays.fill(b, off, off + len, (byte) value);
    }

    /** true when the two ranges are equal; false also when a range runs past its array */
    public static boolean memcmp(byte[] a, int aOff, byte[] b, int bOff, int len) {
        // The bounds are checked first, so a range past either array gives false instead of an
        // exception. A zero length inside bounds gives true.
        if (aOff < 0 || bOff < 0 || aOff + len > a.length || bOff + len > b.length) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (a[aOff + i] != b[bOff + i]) {
                return false;
            }
        }
        return true;
    }

    /** copies len bytes from src to dst (source first, like System.arraycopy) */
    public static void copyByteArray(byte[] src, byte[] dst, int len) {
        // Both arrays are always used from index 0. dst must hold at least len bytes.
        System.arraycopy(src, 0, dst, 0, len);
    }

    /** fills rows x cols bytes of dst row by row from src at pos; returns the position after them */
    public static int arraycopy2(byte[] src, int pos, byte[][] dst, int rows, int cols) {
        // Each row takes the next cols bytes. With rows 2, cols 3 and pos 10, dst[0] gets
        // src[10..13), dst[1] gets src[13..16), and 16 is returned, ready for the next field.
        for (int i = 0; i < rows; i++) {
            System.arraycopy(src, pos, dst[i], 0, cols);
            pos += cols;
        }
        return pos;
    }

    public static void copyStringToBytes(String s, byte[] dst, int len) {
        copyStringToBytes(s, dst, 0, len);
    }

    public static void copyStringToBytes(String s, byte[] dst, int pos, int len) {
        // At most len bytes are copied and no NUL is added. A long string is cut, possibly inside
        // a multi-byte character, and bytes past a short string keep their old content unless dst
        // was cleared first (memset).
        byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        System.arraycopy(b, 0, dst, pos, Math.min(len, b.length));
    }

    // ---- strings ----

    /** the UTF-8 text up to the first NUL within maxLen bytes */
    public static String convert2String(byte[] b, int off, int maxLen) {
        int n = 0;
        // The scan stops at a NUL, at maxLen or at the end of the array, whichever comes first.
        // "ab", NUL, "c" with maxLen 4 gives "ab".
        while (n < maxLen && off + n < b.length && b[off + n] != 0) {
            n++;
        }
        return new String(b, off, n, java.nio.charset.StandardCharsets.UTF_8);
    }

    /** UTF-8 text up to the first NUL or the end of the array */
    public static String getStringNameUTF8(byte[] b) {
        int n = 0;
        while (n < b.length && b[n] != 0) {
            n++;
        }
        return new String(b, 0, n, StandardCharsets.UTF_8);
    }

    // ---- addresses ----

    public static String convertIP2String(byte[] ip) {
        // Masking prints byte 0xC0 as 192 rather than -64. Only the first four bytes are read.
        return (ip[0] & 0xFF) + "." + (ip[1] & 0xFF) + "." + (ip[2] & 0xFF) + "." + (ip[3] & 0xFF);
    }

    public static String convertMac2String2(byte[] mac) {
        // Upper-case hex of the first six bytes, joined by dashes.
        return String.format("%02X-%02X-%02X-%02X-%02X-%02X", mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
    }

    /** four decimal fields 0..255 separated by dots */
    public static boolean validateIPV4Address(String s) {
        // The limit -1 keeps empty trailing fields. "1.2.3." therefore splits into four fields,
        // and its empty last field fails the digit test below.
        String[] fields = s.split("\\.", -1);
        if (fields.length != 4) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            // One to three digits, so the parse cannot overflow. Leading zeros pass: "010" counts
            // as 10.
            if (!fields[i].matches("[0-9]{1,3}") || Integer.parseInt(fields[i]) > 255) {
                return false;
            }
        }
        return true;
    }

    /** the 8 groups of a textual IPv6 address (with at most one "::"), or null when it is not one */
    private static int[] parseIPV6Groups(String s) {
        // Two "::" would make the position of the zero run ambiguous, so they are rejected.
        // Searching from dc+1 also rejects ":::".
        int dc = s.indexOf("::");
        if (dc >= 0 && s.indexOf("::", dc + 1) >= 0) {
            return null;
        }
        // The split keeps empty fields, so an empty group between single colons fails the hex
        // test. A "::" at either end leaves a lone empty field, which the next two checks drop.
        String[] head = (dc >= 0 ? s.substring(0, dc) : s).split(":", -1);
        String[] tail = dc >= 0 ? s.substring(dc + 2).split(":", -1) : new String[0];
        if (dc >= 0 && head.length == 1 && head[0].isEmpty()) {
            head = new String[0];
        }
        if (dc >= 0 && tail.length == 1 && tail[0].isEmpty()) {
            tail = new String[0];
        }
        // With "::" at least one group must be zero, so at most 7 may be written. Without it,
        // exactly 8 must be written.
        int n = head.length + tail.length;
        if (dc >= 0 ? n > 7 : n != 8) {
            return null;
        }
        int[] groups = new int[8];
        for (int i = 0; i < n; i++) {
            String g = i < head.length ? head[i] : tail[i - head.length];
            if (!g.matches("[0-9a-fA-F]{1,4}")) {
                return null;
            }
            // Head groups fill from the left and tail groups are right-aligned. For "1::2:3", head
            // [1] goes to index 0 and tail [2,3] goes to 8-2+0=6 and 7. Indexes 1 to 5 stay 0.
            groups[i < head.length ? i : 8 - tail.length + i - head.length] = Integer.parseInt(g, 16);
        }
        return groups;
    }

    public static boolean validateIPV6Address(String s) {
        return parseIPV6Groups(s) != null;
    }

    /** out[i] = groups 2i and 2i+1, big-endian */
    public static void get16BytesIPV6(String s, int[] out) {
        // Call only with text that validateIPV6Address accepts. Otherwise groups is null.
        int[] groups = parseIPV6Groups(s);
        for (int i = 0; i < 4; i++) {
            // Two 16-bit groups per int, the first one high. Groups 2001 and 0db8 give out[0] =
            // 0x20010db8.
            out[i] = (groups[2 * i] << 16) | groups[2 * i + 1];
        }
    }

    public static String convertColonFormatIPv6(int[] in) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            if (i > 0) {
                sb.append(':');
            }
            // Writes all eight groups in lower-case hex without leading zeros and never compresses
            // zeros to "::". A zero group prints as "0", so the result parses back through
            // get16BytesIPV6.
            sb.append(Integer.toHexString(in[i] >>> 16)).append(':').append(Integer.toHexString(in[i] & 0xFFFF));
        }
        return sb.toString();
    }

    // ---- dialogs ----

    private static Object translate(Object msg) {
        // Only String messages are looked up for translation. Components and other objects go to
        // JOptionPane unchanged.
        return msg instanceof String ? ResourceManager.getInstance().getString((String) msg) : msg;
    }

    public static void showMessageDialog(Component parent, Object msg, String title, int type) {
        JOptionPane.showMessageDialog(parent, translate(msg), ResourceManager.getInstance().getString(title), type);
    }

    public static int showConfirmationDialog(Component parent, Object msg, String title, int optionType, int messageType) {
        return JOptionPane.showConfirmDialog(parent, translate(msg), ResourceManager.getInstance().getString(title), optionType, messageType);
    }

    /** Enter presses ok, Esc presses cancel */
    public static void setDefaultButtons(JRootPane root, JButton ok, final JButton cancel) {
        root.setDefaultButton(ok);
        // WHEN_IN_FOCUSED_WINDOW makes Esc work whichever component in the window has focus.
        // doClick runs cancel's listeners as if the button were clicked.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        root.getActionMap().put("cancel", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                cancel.doClick();
            }
        });
    }

    // ---- threads ----

    /** waits (at most 100 ms) for unlock on the same object */
    public static void lock(Object o) {
        // wait releases the monitor so unlock can take it. The call returns on notify, on the 100
        // ms timeout or on interrupt, and the caller cannot tell which.
        synchronized (o) {
            try {
                o.wait(100);
            } catch (InterruptedException e) {
            }
        }
    }

    public static void unlock(Object o) {
        synchronized (o) {
            // Wakes every thread waiting in lock on this object. A notify with no waiter is not
            // remembered.
            o.notifyAll();
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // ---- files ----

    /** the per-user directory for config files, ending in a separator; created if missing */
    public static String getConfigFilePath() {
        // The path is returned even if mkdirs could not create the directory.
        File dir = new File(System.getProperty("user.home"), ".alvodor");
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }

    /** copies the entry (no leading '/') of the jar file to destPath */
    public static void extractFileFromJAR(String jarPath, String entry, String destPath) throws Exception {
        // The finally block closes the jar on every path, including a missing entry, which throws
        // FileNotFoundException carrying the entry name.
        JarFile jar = new JarFile(jarPath);
        try {
            ZipEntry e = jar.getEntry(entry);
            if (e == null) {
                throw new FileNotFoundException(entry);
            }
            InputStream in = jar.getInputStream(e);
            // REPLACE_EXISTING overwrites a file already at destPath.
            Files.copy(in, Paths.get(destPath), StandardCopyOption.REPLACE_EXISTING);
            in.close();
        } finally {
            jar.close();
        }
    }

    /** copies the resource at url to destPath; a null url throws FileNotFoundException */
    public static void extractFileFromJAR2(URL url, String destPath) throws Exception {
        if (url == null) {
            throw new FileNotFoundException(destPath);
        }
        InputStream in = url.openStream();
        try {
            Files.copy(in, Paths.get(destPath), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            in.close();
        }
    }

    /** hex dump of b[off..off+len) when trace is on */
    public static void traceBuffer(byte[] b, int off, int len) {
        if (!trace) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            // Two hex digits per byte, a space between bytes and a line break after every 16th
            // byte.
            sb.append(String.format(i % 16 == 15 ? "%02X\n" : "%02X ", b[off + i]));
        }
        System.out.println(sb);
    }
}
