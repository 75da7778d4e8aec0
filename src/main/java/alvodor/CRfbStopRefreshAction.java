/*
 * Swing action that ends array refreshing by clearing the client's refresh flag and stopping its
 * stop timer.
 */
package alvodor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CRfbStopRefreshAction extends AbstractAction
{
    private CRfbClient client;
    CRfbStopRefreshAction(CRfbClient c)
    {
        client = c;
    }

	public void actionPerformed(ActionEvent e)
    {
        client.m_bRefreshArray = false;
        client.refreshStopTimer.stop();

	}

}
