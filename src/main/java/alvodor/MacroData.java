/*
 * Holds one macro: its name, playback mode index, hotkey and macro key vectors, and flags that the
 * table models read and set. userdata1 holds the checkbox state shown in the table's column 1, and
 * the macro table filter writes hidden.
 */
package alvodor;

import java.io.Serializable;
import java.util.Vector;

public class MacroData implements Serializable
{
	String name;
	int playbackMode;
	Vector hotkey;
	Vector macroKey;
	private int userdata1;
	int hidden;
	int extra1;
	int extra2;

	public MacroData()
	{
		hotkey = new Vector();
		macroKey = new Vector();
		extra1 = 0;
		extra2 = 0;
		hidden = 0;
		userdata1 = 0;
	}

	public MacroData(String name)
	{
		this.name = name;
		playbackMode = 0;
		hotkey = new Vector();
		macroKey = new Vector();
		hidden = 0;
		userdata1 = 0;
		extra1 = 0;
		extra2 = 0;
	}

	/**
	 * The copy gets its own hotkey and macro key vectors, but their elements are shared with the
	 * source record.
	 */
	public MacroData(MacroData record)
	{
		name = record.getName();
		playbackMode = record.playbackMode;
		userdata1 = record.userdata1;
		hidden = record.hidden;
		extra1 = record.extra1;
		extra2 = record.extra2;

		hotkey = new Vector(record.getHotkey());
		macroKey = new Vector(record.getMacrokey());
	}

	String getHotkeyString()
	{
		return HotkeyManager.getHotkeyText(hotkey);
	}

	String getMacroKeyString()
	{
		return HotkeyManager.getHotkeyText(macroKey);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	Vector getHotkey()
	{
		return hotkey;
	}

	void setHotkey(Vector hotkey)
	{
		this.hotkey = hotkey;
	}

	Vector getMacrokey()
	{
		return macroKey;
	}

	void setMacrokey(Vector macroKey)
	{
		this.macroKey = macroKey;
	}

	void setUserdata1(int data1, boolean needConvert)
	{
		userdata1 = data1;
		// With needConvert true, HotkeyManager converts and marks changes, as table edits do; with
		// false, the value is only stored.
		if (needConvert)
		{
			HotkeyManager.getInstance().convertAndMarkChanged();
		}

	}

	int getUserdata1()
	{
		return userdata1;
	}

}
