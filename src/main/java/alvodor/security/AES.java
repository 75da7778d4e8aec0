/*
 * Wraps the javax.crypto Cipher: init keeps the mode and builds the key and iv specs, and
 * padEncrypt and padDecrypt both go through run, which builds a new Cipher on each call, handles
 * inLen bytes in one doFinal and copies the result into out.
 */
package alvodor.security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with PKCS#7 padding over javax.crypto. init(mode, key, keyLength, iv): mode 0 = ECB, 1 = CBC;
 * keyLength 0, 1, 2 = 16, 24, 32 key bytes; a null iv is 16 zero bytes. Every call starts again
 * from the iv: nothing chains between calls.
 */
public class AES {
	private int mode;
	private SecretKeySpec keySpec;
	private IvParameterSpec ivSpec;

	public void init(int mode, byte[] key, int keyLength, byte[] iv) {
		this.mode = mode;
		// Takes the first 16 + 8 * keyLength bytes of key: keyLength 2 gives 32, so key must hold
		// at least that many.
		keySpec = new SecretKeySpec(key, 0, 16 + 8 * keyLength, "AES");
		ivSpec = new IvParameterSpec(iv != null ? iv : new byte[16]);
	}

	private int run(int direction, byte[] in, int inLen, byte[] out) {
		// Empty or negative input returns 0 and leaves out untouched.
		if (inLen <= 0) {
			return 0;
		}
		try {
			Cipher c;
			if (mode == 0) {
				// Java's PKCS5Padding pads to the 16-byte AES block, which here is the same as
				// PKCS#7.
				c = Cipher.getInstance("AES/ECB/PKCS5Padding");
				c.init(direction, keySpec);
			} else {
				c = Cipher.getInstance("AES/CBC/PKCS5Padding");
				c.init(direction, keySpec, ivSpec);
			}
			byte[] r = c.doFinal(in, 0, inLen);
			// out must hold r.length bytes; a shorter out throws inside the try, and the call
			// returns -1.
			System.arraycopy(r, 0, out, 0, r.length);
			return r.length;
		} catch (Exception e) {
			// Every failure, such as wrong padding or an out that is too short, returns -1 instead
			// of throwing.
			return -1;
		}
	}

	/** returns the ciphertext length (a whole number of 16-byte blocks, 1..16 bytes longer), or -1 */
	public int padEncrypt(byte[] in, int inLen, byte[] out) {
		// For example, 20 input bytes pad to 32, and exactly 16 bytes still gain a whole block and
		// give 32.
		return run(Cipher.ENCRYPT_MODE, in, inLen, out);
	}

	/** returns the plaintext length, or -1 on a bad length or padding */
	public int padDecrypt(byte[] in, int inLen, byte[] out) {
		return run(Cipher.DECRYPT_MODE, in, inLen, out);
	}
}
