/*
 * Relays the field's action event to the owning DeviceMgtPanel's handler method, keeping only the
 * panel given when it is created.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control24ActionPerformed on the owning panel.
 */
class DeviceMgtPanelSmtpPortFieldListener implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanelSmtpPortFieldListener(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control24ActionPerformed(event);
    }
}
