/*
 * Holds ten single-byte display settings, along with bit masks for the hot-key mode and display
 * mode bytes. clone gives an independent copy, and equals compares every setting.
 */
package alvodor;

public class OSD_PROF implements Cloneable {
	public byte HotKeyMode;
	public byte RemoteConfig;
	public byte OsdPidMode;
	public byte PtIDispDuration;
	public byte OSDLangId;
	public byte ptIDHVposit;
	public byte zPosit_scanMd;
	public byte ScanDuration;
	public byte ScreenBlank;
	public byte LogoutTimeout;

	/**
	 * Masks for the HotKeyMode bits.
	 */
	public final static int quickHotkeyEnb = 0x0001;  /* bit0: quick HotKey Enable */
	public final static int quickHotKey = 0x0002;   /* bit1: quickHotKey selected */
	public final static int osdHotKey_1 = 0x0004;  /* bit2~3: osdHotKey_1 selected */
	public final static int osdHotKey_2 = 0x0008;

	/**
	 * Masks for the display-mode bits.
	 */
	public final static int viewerType = 0x0001;	  /* bit0: Log Display Type-pid or name */
	public final static int welcomeMsg = 0x0002;   /* bit1: afterLoggedIn is welcome msg or not */
	public final static int reserve = 0;

	public OSD_PROF clone() {
		OSD_PROF cr;
		try {
			// Every field is a primitive byte, so the copy made by super.clone shares nothing with
			// the source.
			cr = (OSD_PROF)super.clone();
		}catch(CloneNotSupportedException ex) {
			cr = null;
		}
		return cr;
	}
	/**
	 * This overloads rather than overrides Object.equals, so code that calls equals(Object), such
	 * as collections, still compares by identity. A null src throws NullPointerException.
	 */
	public boolean equals(OSD_PROF src) {
		if( 
			HotKeyMode == src.HotKeyMode &&
			RemoteConfig == src.RemoteConfig &&
			OsdPidMode == src.OsdPidMode &&
			PtIDispDuration == src.PtIDispDuration &&
			OSDLangId == src.OSDLangId &&
			ptIDHVposit == src.ptIDHVposit &&
			zPosit_scanMd == src.zPosit_scanMd &&
			ScanDuration == src.ScanDuration &&
			ScreenBlank == src.ScreenBlank &&
			LogoutTimeout == src.LogoutTimeout
		) {
			return true;
		}
			return false;
	}
}
