/*
 * Hands the field's action event to a handler on the owning DeviceMgtPanel; the only state kept is
 * the panel reference from the constructor.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control25ActionPerformed on the owning panel.
 */
class DeviceMgtPanelSmtpFromFieldListener implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanelSmtpFromFieldListener(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control25ActionPerformed(event);
    }
}
