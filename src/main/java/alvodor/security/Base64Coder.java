/*
 * Converts between raw bytes and standard Base64 text with '=' padding. The static block builds
 * both lookup tables once, before any call. Encoding turns each group of three bytes into four
 * characters. Decoding strips trailing '=', checks every character against the table, and rebuilds
 * the bytes. The String helpers go through the platform default charset.
 */
package alvodor.security;

public class Base64Coder
{
    /**
     * Maps each 6-bit value 0..63 to a character: 'A'-'Z' fill indexes 0-25, 'a'-'z' fill 26-51,
     * '0'-'9' fill 52-61, then '+' is 62 and '/' is 63.
     */
    private static char[] encodeTable = new char[64];
    /**
     * Indexed by character code 0..127 and holds that character's 6-bit value, or -1 for any
     * character outside the alphabet.
     */
    private static byte[] decodeTable;
    static {
        int ch = 65;
        int i;
        // Fills indexes 0-25; the two loops below carry on from the same i, so the table order
        // depends on running them in this sequence.
        for (i = 0; ch <= 90; ++ch) {
            encodeTable[i++] = (char)ch;
        }
        ch = 97;
        while (ch <= 122) {
            encodeTable[i++] = (char)ch;
            ++ch;
        }
        ch = 48;
        while (ch <= 57) {
            encodeTable[i++] = (char)ch;
            ++ch;
        }
        encodeTable[i++] = '+';
        encodeTable[i] = '/';
        decodeTable = new byte[128];
        // Every slot starts at -1 so that any character the next loop does not fill is rejected by
        // decode.
        for (i = 0; i < Base64Coder.decodeTable.length; ++i) {
            Base64Coder.decodeTable[i] = -1;
        }
        for (i = 0; i < 64; ++i) {
            Base64Coder.decodeTable[Base64Coder.encodeTable[i]] = (byte)i;
        }
    }
    
    private Base64Coder() {
    }
    
    public static String encodeString(final String message) {
        // getBytes uses the default charset, so the text only round-trips through decodeString
        // when both sides share that charset.
        return new String(encode(message.getBytes()));
    }
    
    public static char[] encode(final byte[] buf) {
        return encode(buf, buf.length);
    }
    
    public static char[] encode(final byte[] buf, final int size) {
        // number of output characters without '=' padding
        final int numEncodedChars = ((size << 2) + 2) / 3;
        final char[] encodedData = new char[(size + 2) / 3 << 2];
        int dataIndex = 0;
        int encodedIndex = 0;
        while (dataIndex < size) {
            final int i0 = buf[dataIndex++] & 0xff;
            // Missing bytes in the final group count as zero, so the group still yields four 6-bit
            // values; the checks against numEncodedChars below then turn the values made only of
            // padding into '='.
            final int i1 = (dataIndex < size) ? buf[dataIndex++] & 0xff : 0;
            final int i2 = (dataIndex < size) ? buf[dataIndex++] & 0xff : 0;
            final int value0 = i0 >>> 2;
            final int value2 = (i0 & 0x3) << 4 | i1 >>> 4;
            final int value3 = (i1 & 0xF) << 2 | i2 >>> 6;
            final int value4 = i2 & 0x3F;
            encodedData[encodedIndex++] = Base64Coder.encodeTable[value0];
            encodedData[encodedIndex++] = Base64Coder.encodeTable[value2];
            encodedData[encodedIndex] = ((encodedIndex < numEncodedChars) ? Base64Coder.encodeTable[value3] : '=');
            ++encodedIndex;
            encodedData[encodedIndex] = ((encodedIndex < numEncodedChars) ? Base64Coder.encodeTable[value4] : '=');
            ++encodedIndex;
        }
        return encodedData;
    }
    
    public static String decodeString(final String value) {
        // Builds the String with the default charset, which mirrors encodeString.
        return new String(decode(value));
    }
    
    public static byte[] decode(final String value) {
        return decode(value.toCharArray());
    }
    
    public static byte[] decode(final char[] base64data) {
        int numBase64Chars = base64data.length;
        // Input without padding is rejected, because the length must be a full number of
        // 4-character groups.
        if (numBase64Chars % 4 != 0) {
            throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
        }
        // Removes every trailing '=', not just two, so input made entirely of '=' decodes to an
        // empty array.
        while (numBase64Chars > 0 && base64data[numBase64Chars - 1] == '=') {
            --numBase64Chars;
        }
        // Example: "TWE=" leaves 3 characters, and 3*3/4 = 2 decoded bytes.
        final int numDecodedBytes = numBase64Chars * 3 / 4;
        final byte[] decodedData = new byte[numDecodedBytes];
        int encodedIndex = 0;
        int decodedIndex = 0;
        while (encodedIndex < numBase64Chars) {
            final char base64Char0 = base64data[encodedIndex++];
            final char base64Char = base64data[encodedIndex++];
            // 'A' decodes to 0, so a short final group is filled with zero bits.
            final char base64Char2 = (encodedIndex < numBase64Chars) ? base64data[encodedIndex++] : 'A';
            final char base64Char3 = (encodedIndex < numBase64Chars) ? base64data[encodedIndex++] : 'A';
            // Codes above 127 have to be rejected here, because decodeTable has only 128 entries
            // and indexing it with them would throw ArrayIndexOutOfBoundsException.
            if (base64Char0 > '\u007f' || base64Char > '\u007f' || base64Char2 > '\u007f' || base64Char3 > '\u007f') {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }
            final byte b0 = Base64Coder.decodeTable[base64Char0];
            final byte b2 = Base64Coder.decodeTable[base64Char];
            final byte b3 = Base64Coder.decodeTable[base64Char2];
            final byte b4 = Base64Coder.decodeTable[base64Char3];
            if (b0 < 0 || b2 < 0 || b3 < 0 || b4 < 0) {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }
            final int value0 = b0;
            final int value2 = b2;
            final int value3 = b3;
            final int value4 = b4;
            final int value5 = value0 << 2 | value2 >>> 4;
            final int value6 = (value2 & 0xF) << 4 | value3 >>> 2;
            final int value7 = (value3 & 0x3) << 6 | value4;
            decodedData[decodedIndex++] = (byte)value5;
            // Bytes are written only while under numDecodedBytes, which drops the zero bits that
            // the padding contributed.
            if (decodedIndex < numDecodedBytes) {
                decodedData[decodedIndex++] = (byte)value6;
            }
            if (decodedIndex < numDecodedBytes) {
                decodedData[decodedIndex++] = (byte)value7;
            }
        }
        return decodedData;
    }
}
