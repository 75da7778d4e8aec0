/*
 * Sends the button's action event on to a handler of the owning DeviceMgtPanel, which does all the
 * work; only the panel reference is stored.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control50ActionPerformed on the owning panel.
 */
class DeviceMgtPanelQvSaveButtonListener implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanelQvSaveButtonListener(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control50ActionPerformed(event);
    }
}
