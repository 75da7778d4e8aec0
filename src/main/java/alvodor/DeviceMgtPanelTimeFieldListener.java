/*
 * Relays the field's action event to a handler on the owning DeviceMgtPanel, keeping only the
 * panel reference given at construction.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control45ActionPerformed on the owning panel.
 */
class DeviceMgtPanelTimeFieldListener implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanelTimeFieldListener(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
         this.panel.control45ActionPerformed(event);
    }
}
