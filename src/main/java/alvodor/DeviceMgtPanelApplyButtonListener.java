/*
 * Starts the owning panel's operation on an action event, but only while the panel and the shared
 * ClientFrame.m_rfb state allow it.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DeviceMgtPanelApplyButtonListener implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanelApplyButtonListener(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    /**
     * The checks run left to right and stop at the first false one, so stepCount 4 skips
     * startOperation without reading ClientFrame.m_rfb.
     */
    public void actionPerformed(final ActionEvent event) {
        // Only act while no host software or iCard upgrade is running.
        if (this.panel.stepCount <= 3 && !ClientFrame.m_rfb.m_bHostSwUpgrading && ClientFrame.m_rfb.m_iCard.ISUpgrading == 0) {
            this.panel.startOperation();
        }
    }
}
