/*
 * Relays the field's action event to a handler on the owning DeviceMgtPanel; the listener holds
 * only the panel passed at construction.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control6ActionPerformed on the owning panel.
 */
class DeviceMgtPanelScanDurationFieldListener implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanelScanDurationFieldListener(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control6ActionPerformed(event);
    }
}
