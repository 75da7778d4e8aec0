/*
 * Holds seven single-byte user settings read in a fixed order from a buffer, plus a flag telling
 * whether that load has happened.
 */
package alvodor;

public class UserConfig {
    
    public byte min_password;
    public byte password_feature;
    public byte vm_mode;
    public byte langid;
    public byte force_all_to_grayscale;
    public byte vm_status;
    public byte controlbox_status;
    public byte reserved[] = new byte[13];
    
    private boolean inited = false;
    
    public UserConfig()
    {
        
    }
    
    /**
     * Reads buf[offset] through buf[offset+6] in field order; offset is a local copy, so the
     * caller's index does not move, and reserved is left as allocated.
     */
    public void loadUserConfig(byte[] buf, int offset, int len)
    {
        
        min_password = buf[offset++];
        password_feature=buf[offset++];
        vm_mode=buf[offset++];
        langid=buf[offset++];        
        force_all_to_grayscale=buf[offset++];
        vm_status=buf[offset++];   
        controlbox_status = buf[offset++];
        
        inited = true;
    }
    
    public boolean hasInited()
    {
        return inited;
    }
    
}
