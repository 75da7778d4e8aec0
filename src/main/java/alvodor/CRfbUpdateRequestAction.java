/*
 * Stops the stored client's full-frame timer if it exists, then requests a full, non-incremental
 * update of the whole framebuffer through ClientFrame.m_rfb rather than the stored client. The
 * request is sent only while that client is in its normal protocol phase and ISUpgrading is 0; I/O
 * errors are printed.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;

class CRfbUpdateRequestAction extends AbstractAction
{
    private CRfbClient client;
    CRfbUpdateRequestAction(CRfbClient c)
    {
        client = c;
    }

    public void actionPerformed(ActionEvent evt)
    {
        if (client.fullFrameTimer!=null)
            client.fullFrameTimer.stop();
        CRfbClient rfb = ClientFrame.m_rfb;
        if (rfb.inNormalProtocol)
        {
            try {
                if (rfb.m_iCard.ISUpgrading == 0)
                    rfb.writeFramebufferUpdateRequest(0, 0, rfb.framebufferWidth,
                                               rfb.framebufferHeight, false);
            } catch (IOException e)
                {
                    e.printStackTrace();
                }

        }
    }

}
