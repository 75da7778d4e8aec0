/*
 * Timer action that sends message type 14 with the one-byte payload 255 through the client; any
 * failure stops the client's ping timer.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CRfbPingAction implements ActionListener {
	private CRfbClient client;

	CRfbPingAction(CRfbClient c) {
		client = c;
	}

	public void actionPerformed(ActionEvent arg0) {
		byte[] b = new byte[1];
		b[0] = (byte) 255;
		try {
			client.sendMessage(14, b, 1, "");
		} catch (Exception e) {
			client.m_PingTimer.stop();
		}

	}
}
