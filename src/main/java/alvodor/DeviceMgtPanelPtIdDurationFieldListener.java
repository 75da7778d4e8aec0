/*
 * Routes the field's action event to a handler method of the owning DeviceMgtPanel, keeping only
 * the panel reference supplied when it is built.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control5ActionPerformed on the owning panel.
 */
class DeviceMgtPanelPtIdDurationFieldListener implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanelPtIdDurationFieldListener(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control5ActionPerformed(event);
    }
}
