/*
 * Holds the client's copy of a device profile: port names, port settings, quick-view and power
 * bytes, two OSD_PROF settings sets, two access matrices, per-user rights bitsets, dongle records
 * and single-byte flags. restoreOSDProfile fills these from one byte buffer by reading fixed-size
 * sections in a strict order. It moves a running offset forward and hands it through
 * restoreOSDProfCfg, CTools.arraycopy2 and DONGLE_INFO.restore, each of which returns the next
 * offset. saveOSDProfCfg writes the two settings sets in the order restoreOSDProfCfg reads them.
 * saveOSDProfile writes five settings. The static string tables list model, language, duration and
 * access-mode names.
 */
package alvodor;

import java.util.BitSet;

public class CiCardOSDProfile {
	static final String[] modelNames = {
		"NA","KA9120", "KA9570", "KA9170","KA9520", "KA9130", "KA9131", "KA9170B",
		"KA9570B", "NA", "NA", "NA", "NA",  "NA",  "NA", "NA",
		"KA7520", "KA7570", "KA7170","KA7130", "KA7120", "KA7175", "KA7176", "KA7920",
		"KA7970"}; 
	static final String[] languageNames = {
		"English US", "Japanese", "French", "German", "Spanish", "Korean", "Traditional Chinese", 
		"English UK", "Swedish", "Arbic","Belgian", "Canadian-Bilingual", "Canadian-French", "Czech Republic",
		"Danish", "Finnish", "Greek", "Hebrew", "Hungarian", "International(ISO)","Italian", "Latin American",
		"Netherlands/Dutch", "Norwegian", "Persian(Parsi)", "Poland", "Portuguese", "Russian", "Slovakia", "Swiss/French", 
		"Swiss_German", "Switzerland", "Reserved", "Turkish-Q", "Reserved", "Yogoslavia", "Turkish-F"};
	static final String[] durationNames = {"Short", "Medium", "Long"};
	static final String[] accessModeNames = {"Share", "Occupy", "Exclusive"};
	
	public 	OSD_PROF OSDProfCfg=new OSD_PROF();
 	public 	OSD_PROF OSDProfCfg2=new OSD_PROF();
	public  byte[] ModelString = new byte[16];
	
	public  char[] sVersion = new char[6]; 
	public  String[] strVersion = new String[16]; 
	
	public byte[] portNo = new byte[16];
	
	public byte userID;
	public 	byte[] Power = new byte[32];
	public 	byte[] QuickView= new byte[32];
	public byte[] QuickView2= new byte[32];
	public 	byte[] PortSetCfg= new byte[64];
	public byte[] PortSetCfg2= new byte[64];
    /**
     * A 64 by 64 byte matrix filled by CTools.arraycopy2 during restore; Access2 is the matching
     * second matrix and is read straight after it.
     */
    public  byte[][] Access= new byte[64][64];
	public byte[][] Access2= new byte[64][64];
	
	public  byte[] currentUserAccess=new byte[64];
	
	public String[][] PortName=new String[16][16];
	public DONGLE_INFO[][] DongInfo = new DONGLE_INFO[16][16];
 	/**
 	 * One bit per user index 0 to 63, rebuilt from packed bytes on each restore.
 	 */
 	public  BitSet userConfig = new BitSet(64);  
    public  BitSet userViewlog = new BitSet(64); 
    public  byte[][][] MacroNameList= new byte[16][16][64];
 
	public  byte ISOSDEnable=1; 
	public  byte ISAutoScan=1;
	public  byte ISUpgrading=0;
	public  byte ISUserListRestting=1;
	public  byte ISArrayMode=0;

    public  byte ISArrayMaster=0;
    public  byte NumArrayPanel=3;
    public  byte ArrayPlay=1;	
    public  byte RatioArrayPanel=0;
    public  byte ISSkipMode=0;
    public  byte KbLangID=0;
    public  byte beepEnb=0;
    public  byte OccupyTimeout=0;
    public  byte Grayscale=0;
    public byte AdapterId;
    
    public int m_nCurrentStation=255;
	public int m_nCurrentPort=255;
 
  
	public byte m_nCurrentField=0;
	public byte m_nOldScanMode=0x01;
	public byte m_nCurrentPanel=0;
 
	public boolean m_bMsg4AOk=false;
	public boolean m_bMsg47Ok=false;
	public boolean m_bMsg49Ok=false;
	public boolean m_bMsg3AOk=false;
	public boolean m_bMsg3DOk=false;
	public boolean m_bMsg44Ok=false;
	public boolean m_bMsg41Ok=false;
	public boolean m_bMsg80Ok=false;

    public CiCardOSDProfile() {
 
    }
    
	/**
	 * Parses a full profile record starting at pos and returns the offset just past its last byte,
	 * so a caller can keep reading; the buffer must hold the whole record from pos, otherwise an
	 * index exception is thrown partway, leaving some fields updated and others not.
	 */
	public int restoreOSDProfile(byte[] buffer, int pos, int size)
	{
		int i, j;
 
		// Port names are stored station-major in 16-byte slots, so the name for station 1, port 2
		// starts at pos + (1*16+2)*16 = pos + 288, and the block takes 4096 bytes.
		for(i=0;i<16;i++)
	 		for(j=0;j<16;j++)
			{
	 			// The slot is a fixed width, so pos moves 16 bytes whatever the length of the
	 			// decoded name.
	 			PortName[i][j] = CTools.convert2String(buffer, pos, 16);
				pos += 16;
			}
  
		// Each array is copied at its full length (64, 64, 32, 32, 32, 224 bytes in all), which
		// makes its length part of the record layout; changing a size here shifts every later
		// field.
		System.arraycopy(buffer, pos, PortSetCfg, 0, PortSetCfg.length);
		pos += PortSetCfg.length;
		System.arraycopy(buffer, pos, PortSetCfg2, 0, PortSetCfg2.length);
		pos += PortSetCfg2.length;		
		
		System.arraycopy(buffer, pos, QuickView, 0, QuickView.length);
		pos += QuickView.length;
		System.arraycopy(buffer, pos, QuickView2, 0, QuickView2.length);
		pos += QuickView2.length;		
		
		System.arraycopy(buffer, pos, Power, 0, Power.length);
		pos += Power.length;
		 
		// The two settings sets take 20 bytes, so the access matrices start 4340 bytes after the
		// starting pos.
		pos = restoreOSDProfCfg(buffer, pos);
		pos = CTools.arraycopy2(buffer, pos, Access, Access.length, Access[0].length);
		pos = CTools.arraycopy2(buffer, pos, Access2, Access2.length, Access2[0].length);
		
		System.arraycopy(buffer, pos, currentUserAccess, 0, 64);
		pos += 64;

		// the per-user config and view-log rights: 8 bytes each, bit u (byte u>>3, mask 1<<(u&7))
		// for user u
		userConfig.clear();
		// Both sets are cleared first so a user whose bit is 0 in this buffer loses any right set
		// by an earlier restore.
		userViewlog.clear();
		for(i=0;i<64;i++)
		{
			if ((buffer[pos + (i >> 3)] & (1 << (i & 7))) != 0)
				userConfig.set(i);
			if ((buffer[pos + 8 + (i >> 3)] & (1 << (i & 7))) != 0)
				userViewlog.set(i);
		}
		// Skips both 8-byte bitmaps read above.
		pos += 16;
	 
  		for(i=0;i<16;i++)
	 		for(j=0;j<16;j++){
				// Records are created on the first restore and reused afterwards; each record's
				// restore decides how many bytes it takes and returns the new offset.
				if (DongInfo[i][j] == null)
					DongInfo[i][j] = new DONGLE_INFO();
				pos = DongInfo[i][j].restore(buffer, pos);
			} 
		
  		// The record ends with 13 single-byte flags in this exact order, which is not the order
  		// the fields are declared in: RatioArrayPanel comes straight after NumArrayPanel.
  		ISOSDEnable = buffer[pos++]; 

		ISAutoScan = buffer[pos++];  
		ISUpgrading = buffer[pos++]; 
		ISUserListRestting = buffer[pos++]; 		
		ISArrayMode = buffer[pos++];
		
		ISArrayMaster = buffer[pos++];  
		NumArrayPanel = buffer[pos++]; 
		RatioArrayPanel = buffer[pos++];		
		
		KbLangID= buffer[pos++];
		beepEnb= buffer[pos++];			
		OccupyTimeout=buffer[pos++];	
		Grayscale=buffer[pos++];	
		
		AdapterId = buffer[pos++];	
        
		return pos;
	}	
   
	/**
	 * Reads 10 bytes for each settings set, first OSDProfCfg and then OSDProfCfg2, in the same
	 * field order, and returns pos + 20; for example, pos 100 returns 120.
	 */
	public int restoreOSDProfCfg(byte[] buffer, int pos){ 
		
		OSDProfCfg.HotKeyMode=buffer[pos++];
		OSDProfCfg.RemoteConfig=buffer[pos++];
		OSDProfCfg.OsdPidMode=buffer[pos++];
		OSDProfCfg.PtIDispDuration=buffer[pos++];
		OSDProfCfg.OSDLangId=buffer[pos++];
		OSDProfCfg.ptIDHVposit=buffer[pos++];
		OSDProfCfg.zPosit_scanMd=buffer[pos++];
		OSDProfCfg.ScanDuration=buffer[pos++];
		OSDProfCfg.ScreenBlank=buffer[pos++];
		OSDProfCfg.LogoutTimeout=buffer[pos++];
		
		OSDProfCfg2.HotKeyMode=buffer[pos++];
		OSDProfCfg2.RemoteConfig=buffer[pos++];
		OSDProfCfg2.OsdPidMode=buffer[pos++];
		OSDProfCfg2.PtIDispDuration=buffer[pos++];
		OSDProfCfg2.OSDLangId=buffer[pos++];
		OSDProfCfg2.ptIDHVposit=buffer[pos++];
		OSDProfCfg2.zPosit_scanMd=buffer[pos++];
		OSDProfCfg2.ScanDuration=buffer[pos++];
		OSDProfCfg2.ScreenBlank=buffer[pos++];
		OSDProfCfg2.LogoutTimeout=buffer[pos++];
		
		return pos;
	}		
	 
	/**
	 * Writes OccupyTimeout, KbLangID, beepEnb, Grayscale and AdapterId at indices 0 to 4 and
	 * returns 5; this order differs from the order restoreOSDProfile reads these five bytes.
	 */
	public int saveOSDProfile(byte[] buffer, int pos)
	{
		buffer[0]=OccupyTimeout;
		buffer[1]=KbLangID;
		buffer[2]=beepEnb;
		buffer[3]=Grayscale;
		buffer[4]=AdapterId;

		return 5;
	}
	/**
	 * Mirrors restoreOSDProfCfg byte for byte, so saving and then restoring at the same pos gives
	 * back the same 20 values; the buffer needs room for pos + 20 bytes.
	 */
	public int saveOSDProfCfg(byte[] buffer, int pos){ 
		
		buffer[pos++]=OSDProfCfg.HotKeyMode;
		buffer[pos++]=OSDProfCfg.RemoteConfig;
		buffer[pos++]=OSDProfCfg.OsdPidMode;
		buffer[pos++]=OSDProfCfg.PtIDispDuration;
		buffer[pos++]=OSDProfCfg.OSDLangId;
		buffer[pos++]=OSDProfCfg.ptIDHVposit;
		buffer[pos++]=OSDProfCfg.zPosit_scanMd;
		buffer[pos++]=OSDProfCfg.ScanDuration;
		buffer[pos++]=OSDProfCfg.ScreenBlank;		
 		buffer[pos++]=OSDProfCfg.LogoutTimeout;
 		
		buffer[pos++]=OSDProfCfg2.HotKeyMode;
		buffer[pos++]=OSDProfCfg2.RemoteConfig;
		buffer[pos++]=OSDProfCfg2.OsdPidMode;
		buffer[pos++]=OSDProfCfg2.PtIDispDuration;
		buffer[pos++]=OSDProfCfg2.OSDLangId;
		buffer[pos++]=OSDProfCfg2.ptIDHVposit;
		buffer[pos++]=OSDProfCfg2.zPosit_scanMd;
		buffer[pos++]=OSDProfCfg2.ScanDuration;
		buffer[pos++]=OSDProfCfg2.ScreenBlank;		
		buffer[pos++]=OSDProfCfg2.LogoutTimeout;
		return pos;
	} 
	
}
