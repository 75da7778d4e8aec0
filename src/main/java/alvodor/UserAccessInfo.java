/*
 * Value type built from one string and three integer arguments.
 */
package alvodor;

public class UserAccessInfo {
    public UserAccessInfo(String str, int flag, int icon, int flag2 )
    {
    }
}
