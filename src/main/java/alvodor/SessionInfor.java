/*
 * Carries one session's id, user name, fixed-size raw address and login-time bytes, client type
 * and category, and turns the type and category codes into display names.
 */
package alvodor;

public class SessionInfor {
    int sessionId;
    String userName = null;
    byte ipAddress[] = new byte[48];
    byte loginTime[] = new byte[4];
    byte clientType;
    byte category;

    public SessionInfor() {

    }

    /**
     * The address and login arrays must hold at least 48 and 4 bytes, or arraycopy throws
     * IndexOutOfBoundsException. Only those lengths are copied.
     */
    public SessionInfor(int id, String uname, byte[] ipaddr, byte[] logintime, byte clienttype, byte category) {
        sessionId = id;
        userName = uname;
        System.arraycopy(ipaddr, 0, this.ipAddress, 0, 48);
        System.arraycopy(logintime, 0, this.loginTime, 0, 4);
        clientType = clienttype;
        this.category = category;
    }

    public void setClient(byte type) {
        clientType = type;
    }

    /**
     * Names the code passed in, not this object's clientType. Codes 1 to 4 name a client kind, and
     * any other code, including a negative byte, gives " Unknown Client" with its leading space.
     */
    public String getClientName(byte type) {
        String client;
        switch (type) {
            case 1:
                client = "WinClient";
                break;
            case 2:
                client = "JavaClient";
                break;
            case 3:
                client = "Browser";
                break;
            case 4:
                client = "VNC Client";
                break;
            default:
                client = " Unknown Client";
                break;
        }
        return client;
    }

    /**
     * Only code 1 is Administrator; every other value, 0 included, reads as User.
     */
    public String getCategoryName(byte type) {
        String category;
        if (type == 1) {
            category = "Administrator";
        } else {
            category = "User";
        }
        return category;
    }
}
