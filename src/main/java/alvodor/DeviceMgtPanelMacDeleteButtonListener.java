/*
 * Relays each action event, as received, to one handler of the owning panel, which decides what
 * the event changes.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control35ActionPerformed on the owning panel.
 */
class DeviceMgtPanelMacDeleteButtonListener implements ActionListener {
    /**
     * Fixed at construction; if null, every event throws NullPointerException.
     */
    private DeviceMgtPanel panel;

    DeviceMgtPanelMacDeleteButtonListener(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control35ActionPerformed(event);
    }
}
