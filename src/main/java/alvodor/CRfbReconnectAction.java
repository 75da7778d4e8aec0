/*
 * Swing action that passes straight to the client's reconnect method.
 */
package alvodor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CRfbReconnectAction extends AbstractAction
{
    private CRfbClient client;
    CRfbReconnectAction(CRfbClient c)
    {
        client = c;
    }

	public void actionPerformed(ActionEvent arg0) {
		client.reconnect();
	}

}
