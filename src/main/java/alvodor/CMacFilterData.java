/*
 * Holds a copy of a six-byte MAC address and caches its text form from CTools.convertMac2String2,
 * which toString returns.
 */
package alvodor;

public class CMacFilterData {

    CMacFilterData(byte[] mac) {
        setMacFilter(mac);
    }

    /**
     * mac needs at least six bytes, and the cached string is rebuilt on every call.
     */
    void setMacFilter(byte[] mac) {
        System.arraycopy(mac, 0, macAddress, 0, 6);
        macString = CTools.convertMac2String2(macAddress);
    }

    /**
     * Returns the internal array itself, so changing it alters the stored bytes but not the cached
     * string.
     */
    byte[] getMacFilter() {
        return macAddress;
    }

    final void copyMacTo(byte[] mac) {
        System.arraycopy(macAddress, 0, mac, 0, 6);
    }

    @Override
    public final String toString() {
        return macString;
    }
    private byte[] macAddress = new byte[6];
    private String macString;
}
