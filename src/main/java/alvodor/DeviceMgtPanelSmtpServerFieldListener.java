/*
 * Sends the field's action event to a handler on the owning DeviceMgtPanel; the listener itself
 * stores nothing but that panel.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control22ActionPerformed on the owning panel.
 */
class DeviceMgtPanelSmtpServerFieldListener implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanelSmtpServerFieldListener(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control22ActionPerformed(event);
    }
}
