/*
 * Passes the field's action event to a handler method on the owning DeviceMgtPanel, keeping no
 * state other than that panel.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control7ActionPerformed on the owning panel.
 */
class DeviceMgtPanelScreenBlankFieldListener implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanelScreenBlankFieldListener(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control7ActionPerformed(event);
    }
}
