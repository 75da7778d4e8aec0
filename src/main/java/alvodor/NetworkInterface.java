/*
 * Declares offset-based byte-buffer reads and writes, plus short and int reads.
 */
package alvodor;

public interface NetworkInterface {
	public int readBytes(byte[] buffer,int off);
	public int writeBytes(byte[] buffer, int offset);
	public int readShort();
	public int readInt();
}
