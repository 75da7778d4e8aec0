/*
 * Holds a hotkey's ID, index, running sum and key bytes, with a counter reset.
 */
package alvodor;

import java.io.Serializable;

public class HotkeyInformation implements  Serializable{
	
	public int  nHotKeyID=0;
	public int  nHotKeyIndex=0;
	public int  nHotKeySum=0;
	public byte[] keybuf;
	
	public void resetCounter()
	{
		nHotKeySum=0;
		nHotKeyIndex=0;
	}

}
