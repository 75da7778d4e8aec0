/*
 * Clears the pending-update flags, stops the update timer and requests a full, non-incremental
 * update of the whole framebuffer; failures are ignored.
 */
package alvodor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CRfbRetryUpdateAction extends AbstractAction {
	private CRfbClient client;

	CRfbRetryUpdateAction(CRfbClient c) {
		client = c;
	}

	public void actionPerformed(ActionEvent e) {
		client.updateRequested = false;
		client.updateWaiting = false;
		client.updateTimer.stop();
		try {
			client.writeFramebufferUpdateRequest(0, 0,
					client.framebufferWidth, client.framebufferHeight, false);
		} catch (Exception ex) {
			;
		}
	}

}
