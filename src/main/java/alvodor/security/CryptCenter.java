/*
 * Holds one key set for DES, Triple DES, AES and RC4, loaded from a 336-byte key block, and
 * encrypts or decrypts CryptData payloads by chaining whichever algorithms are chosen for each
 * data type. SetKey must run first; until it succeeds, EncryptData and DecryptData return null.
 * Encryption applies RC4, then AES, then rounds up to 8-byte blocks, then 3DES, then DES, and
 * decryption undoes these in reverse order. The algorithm bits and the block padding count travel
 * in CryptData.algo so the receiving side can undo each step. Both methods are synchronized
 * because the RC4 engines keep their keystream position between calls.
 */
package alvodor.security;

import alvodor.CTools;

import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptCenter
{
   private AES                      aesEncryptor;
    private AES                      aesDecryptor;
    /**
     * Separate RC4 engines let each direction keep its own keystream position, so the peer has to
     * process the same bytes in the same order to stay in step.
     */
    private RC4Engine                rc4Encryptor;
    private RC4Engine                rc4Decryptor;
    private Cipher                   desedeEncryptCipher;
    private Cipher                   desedeDecryptCipher;
    private Cipher                   desEncryptCipher;
    private Cipher                   desDecryptCipher;
    /**
     * Each of these three fields is a bitmask of the ENCRYPT_* flags and selects the algorithms
     * for one data type.
     */
    private int                      videoAlgorithm;
    private int                      kbmsAlgorithm;
    private int                      vmAlgorithm;
    /**
     * Set to true only at the end of SetKey, after every cipher has been initialized without an
     * exception.
     */
    private boolean                  keySet;
    /**
     * Copied only on the first SetKey; later calls leave this copy as it is but re-key the ciphers
     * from the new argument.
     */
    private byte[]                   keyData;
    /**
     * Zero means no limit; otherwise only the first maxCryptDataSize bytes are encrypted and the
     * rest is appended in the clear.
     */
    private int                      maxCryptDataSize;
    /**
     * These are bit flags that can be combined, for example ENCRYPT_AES | ENCRYPT_DES = 5.
     */
    public  static final int         ENCRYPT_DES    = 1;
    public  static final int         ENCRYPT_3DES   = 2;
    public  static final int         ENCRYPT_AES    = 4;
    public  static final int         ENCRYPT_RC4    = 8;
    public  static final int         ENCRYPT_RANDOM = 128;
    public  static final int         DATA_VIDEO     = 1;
    public  static final int         DATA_KBMS      = 2;
    public  static final int         DATA_VM        = 3;
    
    public CryptCenter() {
        this.keySet = false;
        this.keyData = null;
        this.videoAlgorithm = 0;
        this.kbmsAlgorithm = 0;
        this.vmAlgorithm = 0;
    }
    
    public CryptCenter(final CryptCenter center) {
        this.keySet = false;
        this.keyData = null;
        this.videoAlgorithm = 0;
        this.kbmsAlgorithm = 0;
        this.vmAlgorithm = 0;
        if (center == this) {
            return;
        }
        // The copy builds its own cipher objects from the other center's key block, so the two
        // share no cipher state; if the other has no key, SetKey fails inside its own catch and
        // this copy stays unkeyed.
        this.SetKey(center.keyData);
    }
    
    public void SetAlgorithm(final int video, final int kbms, final int vm) {
        this.videoAlgorithm = video;
        this.kbmsAlgorithm = kbms;
        this.vmAlgorithm = vm;
        // nextInt(14)+1 gives 1..14, a nonzero mix of the DES, 3DES, AES and RC4 bits. Only the VM
        // value is fixed here; video and KBMS keep the random flag and are re-rolled on each
        // EncryptData call.
        if ((this.vmAlgorithm & ENCRYPT_RANDOM) != 0x0) {
            final Random r = new Random();
            this.vmAlgorithm = (r.nextInt(14) + 1 & 0xFF);
        }
    }
    
    public void SetMaxCryptDataSize(final int max) {
        this.maxCryptDataSize = max;
    }
    
    /**
     * Key block layout: bytes 0-3 hold the size limit, 4-7 KBMS, 8-11 video and 12-15 VM (each
     * read with CTools.getIntBig), 16-23 the DES key, 24-47 the 3DES key, 48-79 the AES key and
     * 80-335 the RC4 key. Exceptions, such as from a short block, are printed and swallowed.
     */
    public void SetKey(final byte[] key) {
        try {
            if (this.keyData == null) {
                System.arraycopy(key, 0, this.keyData = new byte[336], 0, 336);
            }
            // The cipher objects are created only once; later calls re-initialize the same
            // objects.
            if (this.desedeEncryptCipher == null) {
                this.desEncryptCipher = Cipher.getInstance("DES/ECB/NoPadding");
                this.desDecryptCipher = Cipher.getInstance("DES/ECB/NoPadding");
                this.desedeEncryptCipher = Cipher.getInstance("DESede/ECB/NoPadding");
                this.desedeDecryptCipher = Cipher.getInstance("DESede/ECB/NoPadding");
                this.aesEncryptor = new AES();
                this.aesDecryptor = new AES();
                this.rc4Encryptor = new RC4Engine();
                this.rc4Decryptor = new RC4Engine();
            }
            this.SetMaxCryptDataSize(CTools.getIntBig(key, 0));
            this.kbmsAlgorithm = CTools.getIntBig(key, 4);
            this.videoAlgorithm = CTools.getIntBig(key, 8);
            this.vmAlgorithm = CTools.getIntBig(key, 12);
            // Running the values back through SetAlgorithm resolves a random VM flag read from the
            // key block.
            this.SetAlgorithm(this.videoAlgorithm, this.kbmsAlgorithm, this.vmAlgorithm);
            final byte[] desKey = new byte[8];
            System.arraycopy(key, 16, desKey, 0, 8);
            final SecretKeySpec specDes = new SecretKeySpec(desKey, "DES");
            this.desEncryptCipher.init(Cipher.ENCRYPT_MODE, specDes);
            this.desDecryptCipher.init(Cipher.DECRYPT_MODE, specDes);
            final byte[] desedeKey = new byte[24];
            System.arraycopy(key, 24, desedeKey, 0, 24);
            final SecretKeySpec specDesede = new SecretKeySpec(desedeKey, "DESede");
            this.desedeEncryptCipher.init(Cipher.ENCRYPT_MODE, specDesede);
            this.desedeDecryptCipher.init(Cipher.DECRYPT_MODE, specDesede);
            final byte[] aesKey = new byte[32];
            System.arraycopy(key, 48, aesKey, 0, 32);
            this.aesEncryptor.init(1, aesKey, 2, null);
            this.aesDecryptor.init(1, aesKey, 2, null);
            final byte[] rc4Key = new byte[256];
            System.arraycopy(key, 80, rc4Key, 0, 256);
            // RC4Engine.init accepts only exactly 256 bytes and restarts the keystream, so both
            // sides' RC4 positions return to zero on every re-key.
            this.rc4Encryptor.init(rc4Key);
            this.rc4Decryptor.init(rc4Key);
            this.keySet = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns data.dataout, or null when there is no key or a step fails. It overwrites
     * data.inlen, algo, outlen, encrypted_size and dataout.
     */
    public synchronized byte[] EncryptData(final int dataType, final CryptData data) {
        if (!this.keySet) {
            return null;
        }
        int lefLength = 0;
        // Example: with inlen 1000 and max 600, 600 bytes are encrypted and 400 are copied after
        // them unchanged; data.inlen itself becomes 600.
        if (this.maxCryptDataSize != 0 && data.inlen > this.maxCryptDataSize) {
            lefLength = data.inlen - this.maxCryptDataSize;
            data.inlen = this.maxCryptDataSize;
        }
        int algorithm = 0;
        // An unknown dataType leaves algorithm at 0, so the bytes are copied out unencrypted with
        // algo 0.
        switch (dataType) {
            case DATA_VIDEO:
                algorithm = this.videoAlgorithm;
                break;
            case DATA_KBMS:
                algorithm = this.kbmsAlgorithm;
                break;
            case DATA_VM:
                algorithm = this.vmAlgorithm;
                break;
        }
        if ((algorithm & ENCRYPT_RANDOM) != 0x0) {
            final Random rand = new Random();
            final int rnd = rand.nextInt(14) + 1;
            algorithm = (rnd & 0x1FFF);
        }
        // Video never uses RC4, even when the random pick includes it; a random 8 for video
        // becomes 0, which means no encryption.
        if (dataType == DATA_VIDEO) {
            algorithm &= ~ENCRYPT_RC4;
        }
        final int orginLength = data.inlen;
        int newLen;
        // Both buffers are 256 bytes longer than the input, so rounding up to 8-byte blocks reads
        // the zero-filled tail instead of running past the array.
        byte[] newData = new byte[data.inlen + 256];
        byte[] orgData = new byte[newData.length];
        System.arraycopy(data.datain, data.inpos, orgData, 0, data.inlen);
        int iLen = orginLength;
        int paddingCount = 0;
        try {
            if ((algorithm & ENCRYPT_RC4) != 0x0) {
                // RC4 writes into newData, and orgData then points at that same array.
                this.rc4Encryptor.processBytes(orgData, 0, iLen, newData, 0);
                orgData = newData;
            }
            if ((algorithm & ENCRYPT_AES) != 0x0) {
                // Gives AES 32 bytes of headroom; padEncrypt returns the new length, and a
                // negative result is treated as failure.
                newLen = iLen + 32;
                final byte[] newData2 = new byte[newLen];
                if ((iLen = this.aesEncryptor.padEncrypt(orgData, iLen, newData2)) < 0) {
                    return null;
                }
                orgData = newData2;
            }
            if ((algorithm & ENCRYPT_3DES) != 0x0 || (algorithm & ENCRYPT_DES) != 0x0) {
                // Example: iLen 21 rounds up to 24, so paddingCount is 3 and three trailing buffer
                // bytes are encrypted too.
                final int tempLen = ((iLen + 7) / 8 << 3);
                paddingCount = tempLen - iLen;
                iLen = tempLen;
            }
            if ((algorithm & ENCRYPT_3DES) != 0x0) {
                // The NoPadding ECB cipher needs whole 8-byte blocks, which the rounding above
                // provides. When both DES flags are set, 3DES runs first and DES runs over its
                // output.
                final byte[] newData2 = this.desedeEncryptCipher.doFinal(orgData, 0, iLen);
                if (newData2 == null) {
                    return null;
                }
                iLen = newData2.length;
                orgData = newData2;
            }
            if ((algorithm & ENCRYPT_DES) != 0x0) {
                final byte[] newData2 = this.desEncryptCipher.doFinal(orgData, 0, iLen);
                if (newData2 == null) {
                    return null;
                }
                iLen = newData2.length;
                orgData = newData2;
            }
            newData = orgData;
            // The low bits hold the algorithm flags and bits 13-15 hold the padding count (0..7).
            // Example: AES|DES = 5 with padding 3 gives 5 | 3<<13 = 24581.
            data.algo = (algorithm | (paddingCount << 13));
            data.outlen = iLen;
            // Records the ciphertext length so the receiver can tell where the clear tail begins.
            data.encrypted_size = iLen;
            data.dataout = new byte[iLen + lefLength];
            System.arraycopy(newData, 0, data.dataout, 0, iLen);
            if (lefLength > 0) {
                // Copies the untouched tail from the original input, starting right after the
                // bytes that were encrypted.
                System.arraycopy(data.datain, data.inpos + orginLength, data.dataout, iLen, lefLength);
                data.outlen += lefLength;
            }
            return data.dataout;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Expects datain, inpos, inlen (the total length), encrypted_size and algo as EncryptData set
     * them; returns null when there is no key, the sizes are out of range, or a step fails.
     */
    public synchronized byte[] DecryptData(final CryptData data) {
        if (!this.keySet) {
            return null;
        }
        // Worked out before inlen is overwritten; this is the count of clear bytes after the
        // ciphertext.
        final int lenLeft = data.inlen - data.encrypted_size;
        // Rejects negative sizes and sizes over 2 MiB before any buffer is allocated.
        if (data.inlen < 0 || data.encrypted_size < 0 || data.inlen > 2097152 || data.encrypted_size > 2097152) {
            return null;
        }
        data.inlen = data.encrypted_size;
        final int orginLength = data.inlen;
        int newLen;
        byte[] newData = new byte[data.inlen + 256];
        System.arraycopy(data.datain, data.inpos, newData, 0, data.inlen);
        int iLen = orginLength;
        // Reads back the 3-bit padding count that EncryptData stored from bit 13.
        final int paddingCount = data.algo >> 13 & 0x7;
        int algorithm = data.algo;
        try {
            // DES is undone first because it was applied last during encryption.
            if ((algorithm & ENCRYPT_DES) != 0x0) {
                final byte[] newData2 = this.desDecryptCipher.doFinal(newData, 0, iLen);
                if (newData2 == null) {
                    return null;
                }
                newData = newData2;
                iLen = newData2.length;
            }
            if ((algorithm & ENCRYPT_3DES) != 0x0) {
                newData = this.desedeDecryptCipher.doFinal(newData, 0, iLen);
            }
            // Example: 24 decrypted bytes minus padding 3 gives back the 21-byte length as it was
            // before block rounding.
            iLen -= paddingCount;
            if ((algorithm & ENCRYPT_AES) != 0x0) {
                newLen = iLen + 32;
                final byte[] newData2 = new byte[newLen];
                if ((iLen = this.aesDecryptor.padDecrypt(newData, iLen, newData2)) < 0) {
                    return null;
                }
                newData = newData2;
            }
            if ((algorithm & ENCRYPT_RC4) != 0x0) {
                // RC4 decrypts in place, since XOR with the same keystream reverses encryption.
                this.rc4Decryptor.processBytes(newData, 0, iLen, newData, 0);
            }
            data.outlen = iLen;
            data.dataout = new byte[iLen + lenLeft];
            System.arraycopy(newData, 0, data.dataout, 0, iLen);
            if (lenLeft > 0) {
                System.arraycopy(data.datain, data.inpos + data.encrypted_size, data.dataout, iLen, lenLeft);
                data.outlen += lenLeft;
            }
            return data.dataout;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * A video type counts as unencrypted when its value is exactly RC4, because EncryptData strips
     * RC4 for video. A value carrying only the random flag still counts as needing encryption, and
     * an unknown type returns false.
     */
    public boolean needEncrypt(final int dataType) {
        boolean ret = false;
        switch (dataType) {
            case DATA_VIDEO:
                if (this.videoAlgorithm != 0 && this.videoAlgorithm != ENCRYPT_RC4) {
                    ret = true;
                    break;
                }
                break;
            case DATA_KBMS:
                if (this.kbmsAlgorithm != 0) {
                    ret = true;
                    break;
                }
                break;
            case DATA_VM:
                if (this.vmAlgorithm != 0) {
                    ret = true;
                    break;
                }
                break;
        }
        return ret;
    }
}
