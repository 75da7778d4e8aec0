/*
 * Lets Swing text fields enforce a length cap at insertion time.
 */
package alvodor;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text document that holds at most maxLength characters; an insert that would go past it is
 * refused. mode 0 (the only one used) puts no limit on which characters are allowed.
 */
public class DocumentSizeFilter extends PlainDocument {
	private int maxLength;

	public DocumentSizeFilter(int maxLength, int mode) {
		this.maxLength = maxLength;
	}

	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		// An over-long insert is dropped whole, not cut; e.g. with maxLength 4 and "ab" held,
		// inserting "xyz" adds nothing.
		if (str == null || getLength() + str.length() > maxLength) {
			return;
		}
		super.insertString(offs, str, a);
	}
}
