/*
 * A user's id, name and status; toString returns the name, which is what lists display.
 */
package alvodor;

/**
 * One entry of the chat user list; id 255 is "All Users".
 */
public class CUserInfo {
	public int id;
	public String name;
	public int status;

	public CUserInfo(int id, String name, int status) {
		this.id = id;
		this.name = name;
		this.status = status;
	}

	public String toString() {
		return name;
	}
}
