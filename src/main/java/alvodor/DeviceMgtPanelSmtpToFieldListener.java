/*
 * Routes the field's action event to the owning DeviceMgtPanel's handler; only the panel reference
 * from construction is held.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control26ActionPerformed on the owning panel.
 */
class DeviceMgtPanelSmtpToFieldListener implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanelSmtpToFieldListener(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control26ActionPerformed(event);
    }
}
