/*
 * Decodes one port's fixed 16-byte adapter record from a byte buffer. restore reads the byte
 * fields as unsigned values, reads the version string, and always returns pos + 16.
 */
package alvodor;

/**
 * The adapter (dongle) record of one port, 16 bytes: [0] adapter type (index into
 * CiCardOSDProfile.modelNames, 0 = none), [1] OS, [2] OS language, [3] cable length,
 * [4] access mode, [5..7] 0, [8..15] version ASCII, zero-padded.
 */
public class DONGLE_INFO {
	public int adapterType;
	public int os;
	public int osLanguage;
	public byte cableLength;
	public int accessMode;
	public String version = "";

	/** reads the record at pos and returns the position after it */
	public int restore(byte[] buf, int pos) {
		adapterType = buf[pos] & 0xFF;
		os = buf[pos + 1] & 0xFF;
		osLanguage = buf[pos + 2] & 0xFF;
		// Unlike the fields around it, cableLength keeps the signed byte without masking.
		cableLength = buf[pos + 3];
		accessMode = buf[pos + 4] & 0xFF;
		version = CTools.convert2String(buf, pos + 8, 8);
		return pos + 16;
	}
}
