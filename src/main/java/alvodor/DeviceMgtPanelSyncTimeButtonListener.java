/*
 * Relays the button's action event to a handler on the owning DeviceMgtPanel, which holds the
 * logic; only the panel reference is kept.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control46ActionPerformed on the owning panel.
 */
class DeviceMgtPanelSyncTimeButtonListener implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanelSyncTimeButtonListener(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control46ActionPerformed(event);
    }
}
