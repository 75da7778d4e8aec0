/*
 * Marks the refresh array active and stops the start timer; when the current feed reports a
 * zero-sized framebuffer, it also clears the cached image of the panel for the current station and
 * port.
 */
package alvodor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CRfbStationRefreshAction extends AbstractAction
{
    private CRfbClient client;
    CRfbStationRefreshAction(CRfbClient c)
    {
        client = c;
    }

    public void actionPerformed(ActionEvent evt)
    {
        client.m_bRefreshArray = true;
        client.refreshStartTimer.stop();
        
        if(client.framebufferWidth==0&&client.framebufferHeight==0)//screen resolution of current feed is 0
		{
        	// Station and port must each lie in 0 to 15 for getPanelIndex to name a panel;
        	// otherwise there is nothing to clear.
        	if(ClientFrame.m_rfb.m_iCard.m_nCurrentStation < 0 || ClientFrame.m_rfb.m_iCard.m_nCurrentStation > 0x0F || ClientFrame.m_rfb.m_iCard.m_nCurrentPort < 0 || ClientFrame.m_rfb.m_iCard.m_nCurrentPort > 0x0F)
	            return; //no panel to dock on;
	         CPanelDef pnl = (CPanelDef)(client.m_panels.get(client.getPanelIndex( ClientFrame.m_rfb.m_iCard.m_nCurrentStation,ClientFrame.m_rfb.m_iCard.m_nCurrentPort)));
	         if(pnl.image != null)
	         {
	         	client.canvas.clearImage(pnl.image);
	         }

		}
    }

}
