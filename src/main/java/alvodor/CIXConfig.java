/*
 * Writes and reads an encrypted configuration blob laid out as "DeviceID=", the device ID, a zero
 * byte, a 4-byte big-endian offset, 1024 random bytes, then AES ciphertext. The 32-byte key is
 * never stored. It is picked from the random buffer by a walk that starts at the offset and
 * advances each step by the byte just taken plus one. The key is optionally XORed with a
 * caller-supplied ID. readEncryptedConfig repeats the walk, so it recovers the key only with the
 * same device ID and the same XOR bytes.
 */
package alvodor;

import alvodor.security.AES;

import java.security.SecureRandom;
import java.util.Random;

public class CIXConfig {

    static final public int KEYSIZE = 32;
    static final public int KEYBUFFERSIZE = 1024;
    static final public String CFG_DID_S = "DeviceID=";
    static private Random random = new SecureRandom();

    /**
     * Sums bytes as unsigned values without wrapping, so bytes 0xFF and 0x01 give 256.
     */
    static long Checksum(byte ptr[], int offset, int size) {
        long checksum = 0;

        while (size > 0) {
            checksum += ptr[offset++] & 0xFF;
            size--;
        }

        return checksum;
    }

    /**
     * dest must have room for the header, KEYBUFFERSIZE bytes and up to srcLen + 32 ciphertext
     * bytes. The return value is the position just past the ciphertext, which is the total length
     * when pos starts at 0.
     */
    static long writeEncryptedConfig(byte[] src, int srcLen, byte[] dest, int pos, byte[] devID) {
        // Write device ID
        CTools.copyStringToBytes(CFG_DID_S, dest, pos, CFG_DID_S.length());
        pos += CFG_DID_S.length();

        CTools.copyStringToBytes(SystemConfig.DeviceID, dest, pos, SystemConfig.DeviceID.length());
        pos += SystemConfig.DeviceID.length();

        dest[pos++] = 0;

        // Write the start offset of the key inside the random buffer
        int buf_pos = (random.nextInt(KEYBUFFERSIZE) + 1) % KEYBUFFERSIZE;
        CTools.putIntBig(dest, pos, buf_pos);
        pos += 4;

        byte[] buf = new byte[KEYBUFFERSIZE];
        byte[] key = new byte[KEYSIZE];
        // Generate a random key
        for (int i = 0; i < KEYBUFFERSIZE; i++) {
            buf[i] = (byte) (random.nextInt() + 1);
        }

        // Pick the key bytes from the buffer
        //       + 1 to avoid staying on the same position in case of 0
        for (int i = 0, pos_ = buf_pos; i < KEYSIZE; i++) {
            key[i] = buf[pos_];
            // Example: at position 10 with buf[10] = 0x05, the walk moves to 10 + 5 + 1 = 16, and
            // the index wraps modulo 1024.
            pos_ = (pos_ + (key[i] & 0xFF) + 1) % KEYBUFFERSIZE;
        }

        // Write the buffer to the dest
        System.arraycopy(buf, 0, dest, pos, KEYBUFFERSIZE);
        pos += KEYBUFFERSIZE;

        // Only the first devID.length key bytes are changed.
        if (devID != null && devID.length > 0) {
            for (int i = 0; i < devID.length; i++) {
                key[i] = (byte) ((key[i] & 0xFF) ^ (devID[i] & 0xFF));
            }
        }
        // Encrypt actual data with our new key
        AES aes = new AES();
        aes.init(1, key, 2, null);
        // The extra 32 bytes leave room for the padding that padEncrypt adds.
        byte[] tbuf = new byte[srcLen + 32];
        int len = aes.padEncrypt(src, srcLen, tbuf);
        System.arraycopy(tbuf, 0, dest, pos, len);
        pos += len;

        return pos;
    }

    /**
     * Returns -1 when the stored device ID differs from SystemConfig.DeviceID or the offset is out
     * of range; otherwise it returns padDecrypt's result. The "DeviceID=" prefix is skipped
     * without being checked.
     */
    static int readEncryptedConfig(final byte[] src, int srcLen, byte[] dest, byte[] userID) {
        int pos = CFG_DID_S.length();
        byte[] tmp = SystemConfig.DeviceID.getBytes();
        if (!CTools.memcmp(src, pos, tmp, 0, tmp.length)) {//проверяем deviceid в конфиге
            return -1;
        }
        // Reread key
        pos += tmp.length;//пропускаем
        // Skips the zero byte that ends the device ID.
        pos++;
        int buf_pos = CTools.getIntBig(src, pos);
        pos += 4;

        byte[] key = new byte[KEYSIZE];
        int valid = 1;
        if (buf_pos < 0 || buf_pos > KEYBUFFERSIZE) {
            valid = 0;
        } else {

            for (int i = 0; i < KEYSIZE; i++) {
                // buf_pos is relative to the start of the random buffer, which begins at pos, so
                // the reader retraces the same walk as the writer.
                key[i] = src[buf_pos + pos];
                buf_pos = (buf_pos + (key[i] & 0xFF) + 1) % KEYBUFFERSIZE;
            }
        }
        if (valid == 0) {
            return -1;
        }
        pos += KEYBUFFERSIZE;

        // userID must equal the devID given when the blob was written, or the derived key and the
        // decryption will differ.
        if (userID != null && userID.length > 0) {
            for (int i = 0; i < userID.length; i++) {
                key[i] = (byte) ((key[i] & 0xFF) ^ (userID[i] & 0xFF));
            }
        }

        // Decrypt file
        AES aes = new AES();
        aes.init(1, key, 2, null);
        byte[] tbuf = new byte[srcLen];
        // The ciphertext runs from the end of the random buffer to srcLen.
        int len2 = srcLen - pos;
        System.arraycopy(src, pos, tbuf, 0, len2);
        return aes.padDecrypt(tbuf, len2, dest);
    }
}
