/*
 * Hands the check box's action event to the owning DeviceMgtPanel's handler; the panel reference
 * is the listener's only state.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control20ActionPerformed on the owning panel.
 */
class DeviceMgtPanelSnmpCheckListener implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanelSnmpCheckListener(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control20ActionPerformed(event);
    }
}
