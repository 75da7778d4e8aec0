/*
 * Holds fixed identifiers for the server and the client kinds, plus product strings filled in by
 * init. init must run before ProductName, ProductVersion or PropertyName_SN are read, because they
 * start as null. init also installs the key hook on systems other than macOS.
 */
package alvodor;

public class SystemConfig {
    public static final int ServerID = 8735;
    public static final String DeviceID = "CFG-KH1516Ai-0mWjo3k461jWq3Moz7iEn80w4";
    public static final int ClientID_JAVA = 16;
    public static final int ClientID_WIN = 32;

    public static final boolean Enable_KeyHook = true;

    public static String ProductName = null;
    public static String ProductVersion = null;
    public static String PropertyName_SN = null;

    public static void init()
    {
        ProductName = "KH1516Ai";
        ProductVersion = "V1.1.108";
        PropertyName_SN = "SN_KH1516Ai";
        if (!CTools.isMacOS()) {
             ClientFrame.initKeyHook();
        }
    }
}
