/*
 * Converts a user record to and from a fixed-width byte layout and holds its flag, name,
 * description and password. loadData and saveData each cover 196 bytes and return the offset just
 * past the record, so several records can be handled back to back. Static helpers map the flag
 * word to and from a user type and check username and password input, returning null when the
 * input is accepted or an error message otherwise.
 */
package alvodor;

public class UserInfo {
    
    /**
     * Widths in bytes of the name, password and description fields in a stored record.
     */
    public static final int SYS_USER_NAME_LEN = 36;
    public static final int SYS_USER_PASS_LEN = 36;
    public static final int SYS_USER_DESC_LEN = 84;
    
    private int flag;
    /**
     * 128-byte scratch buffers; only the first field-width bytes of each are read from or written
     * to a record.
     */
    private byte nameBytes[] = new byte[128];
    private byte[] descBytes = new byte[128];
    private byte[] passBytes = new byte[128]; 
    private byte[] reserved = new byte[128]; 
    
    private String userName;
    private String password;
    private String desc;
    
    public static final int USER_TYPE_ADMIN=0;
    public static final int USER_TYPE_USER=1;
    public static final int USER_TYPE_SELECTED=2;
    
    /**
     * Layout from offset: 4-byte flag via CTools.getIntLittle, 36-byte name, 84-byte description,
     * 36-byte password, then 36 bytes kept in reserved; the return value is offset + 196, e.g. 0
     * gives 196.
     */
    public int loadData(byte []buf, int offset)
    {
        int curpos=offset;
        
        this.flag = CTools.getIntLittle(buf, curpos);
        curpos += 4;
        
        // buf must hold at least 196 bytes from offset, or one of these arraycopy calls throws
        // IndexOutOfBoundsException.
        System.arraycopy(buf, curpos, nameBytes, 0, SYS_USER_NAME_LEN);
        curpos += SYS_USER_NAME_LEN;
        userName = CTools.convert2String(nameBytes, 0, SYS_USER_NAME_LEN);
                
        System.arraycopy(buf, curpos, descBytes, 0, SYS_USER_DESC_LEN);
        curpos += SYS_USER_DESC_LEN;
        desc=CTools.convert2String(descBytes, 0, SYS_USER_DESC_LEN);;
   
        System.arraycopy(buf, curpos, passBytes, 0, SYS_USER_PASS_LEN);
        curpos += SYS_USER_PASS_LEN;
        password=CTools.convert2String(passBytes, 0, SYS_USER_PASS_LEN);
        
        // The reserved bytes are kept and written back by saveData, so a load followed by a save
        // preserves them.
        System.arraycopy(buf, curpos, reserved, 0, SYS_USER_PASS_LEN);
        curpos += SYS_USER_PASS_LEN;
        
        return curpos;
        
    }
    
    /**
     * Writes the layout loadData reads and returns offset + 196. userName, desc and password must
     * all be non-null. getBytes uses the platform default charset, so widths count encoded bytes:
     * a string under 36 bytes is padded, one from 36 to 128 bytes is cut to the field width, and a
     * longer one makes arraycopy throw.
     */
    public int saveData(byte []buf, int offset)
    {
        int curpos=offset;
        
        CTools.putIntLittle(buf,curpos,flag);
        curpos += 4;
        
        byte[] nameBytesReal = userName.getBytes();

        // Each scratch array goes through CTools.memset over its full length before the new bytes
        // are copied in, so bytes past the string come from that call and not from an earlier,
        // longer value.
        CTools.memset(nameBytes, 0 , nameBytes.length, 0);
        System.arraycopy(nameBytesReal, 0, nameBytes, 0, nameBytesReal.length );
        System.arraycopy(nameBytes, 0, buf, curpos, SYS_USER_NAME_LEN);
        curpos += SYS_USER_NAME_LEN;

        byte[] descBytesReal = desc.getBytes();
        CTools.memset(descBytes, 0 , descBytes.length, 0);
        System.arraycopy(descBytesReal, 0, descBytes, 0, descBytesReal.length );
        System.arraycopy(descBytes, 0, buf, curpos,SYS_USER_DESC_LEN);
        curpos += SYS_USER_DESC_LEN;
        
        byte[] passBytesReal = password.getBytes();
        CTools.memset(passBytes, 0 , passBytes.length, 0);
        System.arraycopy(passBytesReal, 0, passBytes, 0, passBytesReal.length );
        System.arraycopy(passBytes, 0, buf, curpos, SYS_USER_PASS_LEN);
        curpos += SYS_USER_PASS_LEN;
        
        System.arraycopy(reserved, 0, buf, curpos, SYS_USER_PASS_LEN);
        curpos += SYS_USER_PASS_LEN;
        
        return curpos;
    }

    String getUserName()
    {
        return userName;
    }
    void setUserName(String username)
    {
        this.userName=username;
    }
    public int getFlag() {
		return flag;
	}
	
	public void setFlag(int flag){
		this.flag = flag;
	}

    public UserInfo()
    {

    }
   
    public String getDesc() {
		return desc;
	}
    
    public void setDesc(String desc){
		this.desc = desc;
	}
    
    public String getPass() {
		return password;
    }
    
    public void setPass(String password) {
		this.password = password;
	}
    
    /**
     * Components that render a UserInfo through toString show the user name.
     */
    @Override
    public final String toString() {
        return getUserName();
    }
    
    /**
     * Only bit 25 decides: set gives USER_TYPE_ADMIN, clear gives USER_TYPE_USER, and
     * USER_TYPE_SELECTED is never returned; e.g. 0xcb has bit 25 clear and maps to USER.
     */
    public static int getUserType(int flag)
    {
        if ((flag & (1 << 25)) == (1 << 25)) {
            return UserInfo.USER_TYPE_ADMIN;
        } else {
            return UserInfo.USER_TYPE_USER;
        }
    }
    
    /**
     * For the admin and user types the whole flag is replaced and curflag discarded; any other
     * type, such as USER_TYPE_SELECTED, returns curflag unchanged. 0xcb leaves bit 25 clear, so
     * both results map back to their type through getUserType.
     */
    public static int getUserFlag(int type, int curflag)
    {
        int flag=curflag;
        
        if (type == UserInfo.USER_TYPE_ADMIN) {
            // Bit 25 marks the admin type (see getUserType).
            flag=0xc08ff | (1 << 25);
        }
        else if (type ==UserInfo.USER_TYPE_USER) 
        {
            flag = 0xcb;
        }
        return flag;
    }
    
    /**
     * Checks run in order: null or empty, fewer than minLength bytes, then characters. The
     * character check upper-cases first, so lower-case letters pass; e.g. "ab-1" is accepted while
     * "a_b" fails on '_'.
     */
    static public String checkUsername(String username, int minLength, int passFeature) {
        if (username == null || username.equals(""))
        {
            return "Please input User name.";
        }
        byte[] usernameBytes = username.getBytes();
        
        if (usernameBytes.length < minLength) {
            return "User name is too short, please try again.";
        }
        
        String validString = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-()+?:/,. ";
        username = username.toUpperCase();
        
        for(int i=0;i<username.length();i++)
        {
            String intchar = username.substring(i, i + 1);
            if (!validString.contains(intchar)) {
                return "Invalid characters in Username,only 0-9, A-Z and SPACE +-/:,.()? are acceptable!";
            }
        }
        return null;
    }
    
    /**
     * password must be non-null. Bits 0, 1 and 2 of passFeature require at least one ASCII
     * upper-case letter, lower-case letter and digit, tested in that order; e.g. passFeature 5
     * with "abc1" fails the upper-case rule. The final character check upper-cases first, so
     * lower-case letters pass it.
     */
    static public String checkPassword(String password, int minLength, int passFeature) {
        byte[] passwordBytes = password.getBytes();
        
        if (passwordBytes.length < minLength) {
            return "Password is too short, please try again.";
        }
        int i=0;
        if ((passFeature & (1 << 0)) != 0) {
            boolean okay = false;
            for (i = 0; i < passwordBytes.length; i++) {
                if (passwordBytes[i] >= 'A' && passwordBytes[i] <= 'Z') {
                    okay = true;
                    break;
                }
            }
            if (!okay) {
                return "Please make sure the password is at lease one upper letter.";            	
            }
        }
        if ((passFeature & (1 << 1)) != 0) {
            boolean okay = false;
            for (i = 0; i < passwordBytes.length; i++) {
            	if (passwordBytes[i] >= 'a' && passwordBytes[i] <= 'z') {
                    okay = true;
                    break;
                }
            }
            if (!okay) {
                return "Please make sure the password is at lease one lower letter.";
            }
        }
        if ((passFeature & (1 << 2)) != 0) {
            boolean okay = false;
            for (i = 0; i < passwordBytes.length; i++) {
                if (passwordBytes[i] >= '0' && passwordBytes[i] <= '9') {
                    okay = true;
                    break;
                }
            }
            if (!okay) {
                return "Please make sure the password is at lease one number.";
            }
        }
        String validString = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-()+?:/,. ";
        password = password.toUpperCase();
        for(int j=0;j<password.length();j++)
        {
            String intchar = password.substring(j, j + 1);
            if (!validString.contains(intchar)) {
                return "Invalid characters in Password,only 0-9, A-Z and SPACE +-/:,.()? are acceptable!";
            }
        }
        return null;
    }    
}
