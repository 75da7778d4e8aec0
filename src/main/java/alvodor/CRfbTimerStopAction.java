/*
 * Fires when the client's wait runs out: it sets waitTimedOut and stops waitTimer so it fires only
 * once.
 */
package alvodor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CRfbTimerStopAction extends AbstractAction
{
    private CRfbClient client;
    CRfbTimerStopAction(CRfbClient c)
    {
        client = c;
    }

	public void actionPerformed(ActionEvent e)
    {
        client.waitTimedOut = true;
        client.waitTimer.stop();

	}


}
