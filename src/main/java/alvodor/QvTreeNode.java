/*
 * Tree node that renders as a station-port tag followed by its label.
 */
package alvodor;

public class QvTreeNode extends iCardTreeNode {
	public QvTreeNode() {
		super();
	}
	public QvTreeNode(String label,int port,int type) {
		super(label,port,type);
	}

	/**
	 * A real station with port 255 shows that station's port count; otherwise port + 1 is shown,
	 * so station 0, port 3 gives "[01-04]".
	 */
	public final String toString() {
		int p = 0;
		// 255 marks a dummy station or port
		if (station != 255 && port == 255)
			p = ClientFrame.m_rfb.m_iCard.portNo[station];
		else
			p = port+1;
		String text = String.format("[%02d-%02d]", station+1,p);
		// The tag is padded to 100 columns, so the label always starts after a run of spaces.
		text = String.format("%-100s%s", text,label);
		return 	text;
	}
}
