/*
 * Relays the check box's action event to the owning DeviceMgtPanel's handler; the listener stores
 * only the panel given to its constructor.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control3ActionPerformed on the owning panel.
 */
class DeviceMgtPanelQuickHotkeyCheckListener implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanelQuickHotkeyCheckListener(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control3ActionPerformed(event);
    }
}
