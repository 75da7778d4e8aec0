/*
 * Routes the check box's action event to the owning DeviceMgtPanel's handler; all handling happens
 * in the panel, not here.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control21ActionPerformed on the owning panel.
 */
class DeviceMgtPanelSmtpCheckListener implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanelSmtpCheckListener(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control21ActionPerformed(event);
    }
}
