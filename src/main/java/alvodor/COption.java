/*
 * Keeps the client's local preferences in memory and stores them as one serialized Object[] of 18
 * values, passed through CIXConfig into client.cfg. The constructor sets defaults, marks every
 * toolbar button visible and then calls load(), which overwrites fields when the file decodes. The
 * put methods save at once, while the plain set methods only change memory, so a caller must call
 * save() afterwards, as COsdPanel does after its options dialog.
 */
package alvodor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The client's own settings, kept between runs in an encrypted file (CIXConfig) under
 * CTools.getConfigFilePath(), since it holds the remembered password.
 */
public class COption {

	private String username = "";
	private String password = "";
	private boolean savePassword = false;
	private int softkeyIndex = -1;
	private int cursorMode = 1;
	private int redGain = 0;
	private int greenGain = 0;
	private int blueGain = 0;
	/**
	 * One curve of two points, (0,0) and (255,255); curveIndex selects among the curves.
	 */
	private int[][][] curveData = { { { 0, 0 }, { 255, 255 } } };
	private int curveIndex = 0;
	private int scaleMode = 0;
	private boolean stretch = false;
	private String snapPath = ".";
	private int snapFormat = 1;
	private int snapQuality = 75;
	private boolean iconMode = false;
	private boolean showUserInfo = true;
	private byte[] osdVisibles;

	public COption() {
		// One flag per toolbar row, 1 meaning visible, so the stored array's length is tied to
		// COsdPanel.buttonTable.
		osdVisibles = new byte[COsdPanel.buttonTable.length];
		java.util.Arrays.fill(osdVisibles, (byte) 1);
		load();
	}

	static String getFileName() {
		// The file name is appended directly to the string from CTools.getConfigFilePath().
		return CTools.getConfigFilePath() + "client.cfg";
	}

	/**
	 * Keeps the defaults when the file is missing or unreadable.
	 */
	void load() {
		try {
			File f = new File(getFileName());
			// The whole file is read into a buffer sized by its length; a missing file has length
			// 0 and the FileInputStream constructor throws, leaving the defaults.
			byte[] src = new byte[(int) f.length()];
			FileInputStream in = new FileInputStream(f);
			in.read(src);
			in.close();
			byte[] data = new byte[src.length];
			// The plain data is decoded into a buffer as large as the encrypted input; a length of
			// 0 or less leaves every default in place.
			int len = CIXConfig.readEncryptedConfig(src, src.length, data, null);
			if (len <= 0)
				return;
			// Indexes 0 to 17 must follow the order written by save(); a cast or index failure
			// throws, and only the fields assigned before it keep their loaded values.
			Object[] v = (Object[]) new ObjectInputStream(new ByteArrayInputStream(data, 0, len)).readObject();
			username = (String) v[0];
			password = (String) v[1];
			savePassword = (Boolean) v[2];
			softkeyIndex = (Integer) v[3];
			cursorMode = (Integer) v[4];
			redGain = (Integer) v[5];
			greenGain = (Integer) v[6];
			blueGain = (Integer) v[7];
			curveData = (int[][][]) v[8];
			curveIndex = (Integer) v[9];
			scaleMode = (Integer) v[10];
			stretch = (Boolean) v[11];
			snapPath = (String) v[12];
			snapFormat = (Integer) v[13];
			snapQuality = (Integer) v[14];
			iconMode = (Boolean) v[15];
			showUserInfo = (Boolean) v[16];
			byte[] vis = (byte[]) v[17];
			// A stored array of another length, for example after rows are added to buttonTable,
			// is ignored and the default all-visible flags stay.
			if (vis.length == osdVisibles.length)
				System.arraycopy(vis, 0, osdVisibles, 0, vis.length);
		} catch (Exception e) {
		}
	}

	public void save() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			// The element order here is the file format that load() reads back by index.
			oos.writeObject(new Object[] { username, password, savePassword, softkeyIndex, cursorMode, redGain,
					greenGain, blueGain, curveData, curveIndex, scaleMode, stretch, snapPath, snapFormat,
					snapQuality, iconMode, showUserInfo, osdVisibles });
			oos.close();
			byte[] src = bos.toByteArray();
			// writeEncryptedConfig gets 2048 bytes of room beyond the plain length, and only the
			// len bytes it reports are written to the file.
			byte[] dest = new byte[src.length + 2048];
			int len = (int) CIXConfig.writeEncryptedConfig(src, src.length, dest, 0, null);
			FileOutputStream out = new FileOutputStream(getFileName());
			out.write(dest, 0, len);
			out.close();
		} catch (Exception e) {
		}
	}

	public String getUsername() {
		return username;
	}

	public void putUsername(String s) {
		username = s;
		save();
	}

	public boolean getSavePassword() {
		return savePassword;
	}

	/** false also forgets the stored password */
	public void putSavePassword(boolean b) {
		savePassword = b;
		if (!b)
			password = "";
		save();
	}

	public String getPassword() {
		return password;
	}

	public void putPassword(String s) {
		password = s;
		save();
	}

	public int getSoftkeyIndex() {
		return softkeyIndex;
	}

	public void setSoftkeyIndex(int i) {
		softkeyIndex = i;
	}

	public int getCursorMode() {
		return cursorMode;
	}

	public void setCursorMode(int i) {
		cursorMode = i;
	}

	public int getRedGain() {
		return redGain;
	}

	public void setRedGain(int i) {
		redGain = i;
	}

	public int getGreenGain() {
		return greenGain;
	}

	public void setGreenGain(int i) {
		greenGain = i;
	}

	public int getBlueGain() {
		return blueGain;
	}

	public void setBlueGain(int i) {
		blueGain = i;
	}

	public int[][][] getCurveData() {
		return curveData;
	}

	public int getCurveIndex() {
		return curveIndex;
	}

	public int getScaleMode() {
		return scaleMode;
	}

	public void setScaleMode(int i) {
		scaleMode = i;
	}

	public boolean isStretch() {
		return stretch;
	}

	public void setStretch(boolean b) {
		stretch = b;
	}

	public String getSnapPath() {
		return snapPath;
	}

	public void setSnapPath(String s) {
		snapPath = s;
	}

	public int getSnapFormat() {
		return snapFormat;
	}

	public void setSnapFormat(int i) {
		snapFormat = i;
	}

	public int getSnapQuality() {
		return snapQuality;
	}

	public void setSnapQuality(int i) {
		snapQuality = i;
	}

	public boolean getIconMode() {
		return iconMode;
	}

	public void setIconMode(boolean b) {
		iconMode = b;
	}

	public boolean isShowUserInfo() {
		return showUserInfo;
	}

	public void setShowUserInfo(boolean b) {
		showUserInfo = b;
	}

	/** the stored array itself: CGraphicOption writes the check states into it */
	public byte[] getOsdPanelVisibles() {
		return osdVisibles;
	}
}
