/*
 * Describes one key of the on-screen keyboard: its code, character, type, group, bounds and label.
 * getKeyBgLbl applies the current bounds to the label on every call, so MovX and UpdateRect take
 * effect at the next fetch. copyValues gives the copy its own Rectangle but shares the source's
 * label.
 */
package alvodor;

import java.awt.Rectangle;

import javax.swing.JLabel;

public class KeyDef {
	public int KeyCode;
	char keyChar;
	int keyType;
	int keyGroup;
	private JLabel keyLabel = new JLabel();
	Rectangle bounds;

	public JLabel getKeyBgLbl() {
		this.keyLabel.setBounds(this.bounds);
		return this.keyLabel;
	}

	public void UpdateRect(int x, int y, int w, int h) {
		bounds = new Rectangle(x, y, w, h);
	}

	public void SetRect(int x, int y, int w, int h, int keyCode, char keyChar,
			int keyGroup, int keyType, JLabel image) {
		bounds = new Rectangle(x, y, w, h);
		KeyCode = keyCode;
		this.keyChar = keyChar;
		this.keyType = keyType;
		this.keyGroup = keyGroup;
		this.keyLabel = image;
	}

	public void copyValues(KeyDef src) {
		bounds = new Rectangle(src.bounds);

		KeyCode = src.KeyCode;
		keyChar = src.keyChar;
		keyType = src.keyType;
		keyGroup = src.keyGroup;
		keyLabel = src.keyLabel;
	}

	public void MovX(int offset) {
		bounds.translate(offset, 0);
	}

	public int getX() {
		return (int) bounds.getX();
	}
}
