/*
 * Mutable request and result record that CryptCenter's EncryptData and DecryptData read and fill.
 */
package alvodor.security;

public class CryptData {
	public int datatype;
	public int algo;
	
	public byte[] datain;
	public int    inpos = 0;
	public int    inlen;
	public int    encrypted_size;
	
	public byte[] dataout;
	public int    outlen;
}
