/*
 * Relays the field's action event to the owning DeviceMgtPanel, which holds the handling logic;
 * the listener keeps only the panel passed at construction.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control39ActionPerformed on the owning panel.
 */
class DeviceMgtPanelPortNameFieldListener implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanelPortNameFieldListener(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control39ActionPerformed(event);
    }
}
