/*
 * Passes the check box's action event to the owning DeviceMgtPanel's handler; the listener holds
 * nothing but that panel.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control18ActionPerformed on the owning panel.
 */
class DeviceMgtPanelSyslogCheckListener implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanelSyslogCheckListener(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control18ActionPerformed(event);
    }
}
