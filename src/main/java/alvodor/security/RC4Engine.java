/*
 * RC4 stream cipher. init copies a 256-byte key and runs the key schedule; processBytes XORs the
 * input with the keystream and advances the shared state, so successive calls continue one stream.
 * Encryption and decryption are the same operation, and reset restarts the stream from the saved
 * key.
 */
package alvodor.security;

import java.security.InvalidKeyException;

import javax.crypto.ShortBufferException;

public class RC4Engine {
	private byte[] stateBox = null;
	private int index1 = 0;
	private int index2 = 0;
	private byte[] key = null;

	public void init(byte[] keyValue) throws InvalidKeyException {
		// Accepts only 256-byte keys and throws InvalidKeyException for any other length.
		if (keyValue.length != 256) {
			throw new InvalidKeyException();
		}
		key = new byte[keyValue.length];
		System.arraycopy(keyValue, 0, key, 0, keyValue.length);
		setKey(key);
	}

	public String getAlgorithmName() {
		return "RC4";
	}

	/**
	 * Advances the same state as processBytes, so mixing the two methods uses up one shared
	 * keystream.
	 */
	public byte returnByte(byte in) {

		index1 = (index1 + 1) & 0xff;
		index2 = (stateBox[index1] + index2) & 0xff;
		// swap the bytes at the current indexes
		byte tmp = stateBox[index1];
		stateBox[index1] = stateBox[index2];
		stateBox[index2] = tmp;

		int idx = (stateBox[index1] + stateBox[index2]) & 0xff;

		return (byte) (in ^ stateBox[idx]);
	}

	public void processBytes(byte[] in, int inOff, int len, byte[] out, int outOff) throws ShortBufferException {
		// Both bounds checks run before any state changes, so a rejected call leaves the keystream
		// position where it was.
		if ((inOff + len) > in.length) {
			throw new ShortBufferException();
		}
		if ((outOff + len) > out.length) {
			throw new ShortBufferException();
		}

		for (int x = 0; x < len; x++) {
			index1 = (index1 + 1) & 0xFF;
			index2 = (stateBox[index1] + index2) & 0xFF;
			byte tmp = stateBox[index1];
			stateBox[index1] = stateBox[index2];
			stateBox[index2] = tmp;

			int idx = (stateBox[index1] + stateBox[index2]) & 0xFF;

			// in and out may be the same array at the same offset, because each byte is read
			// before its output is written.
			out[x + outOff] = (byte)(in[x + inOff] ^ stateBox[idx] );
		}
	}

	public void reset() {
		setKey(key);
	}

	private void setKey(byte[] keyBytes) {
		key = keyBytes;

		// Resetting the indexes together with the state box is what makes reset restart the
		// keystream from its first byte.
		index1 = 0;
		index2 = 0;

		if (stateBox == null) {
			stateBox = new byte[256];
		}

		for (int i = 0; i < 256; i++) {
			stateBox[i] = (byte) i;
		}

		int i1 = 0;
		int i2 = 0;

		for (int i = 0; i < 256; i++) {
			i2 = ((keyBytes[i1] & 0xff) + stateBox[i] + i2) & 0xff;
			// swap the bytes
			byte tmp = stateBox[i];
			stateBox[i] = stateBox[i2];
			stateBox[i2] = tmp;

			// cycle the key boundaries
			i1 = (i1 + 1) % keyBytes.length;
		}
	}
}
