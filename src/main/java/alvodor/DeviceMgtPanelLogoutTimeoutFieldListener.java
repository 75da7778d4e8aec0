/*
 * Delegates every action event to one panel handler unchanged, so all handling rules live in the
 * panel.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control8ActionPerformed on the owning panel.
 */
class DeviceMgtPanelLogoutTimeoutFieldListener implements ActionListener {
    /**
     * Assigned by the constructor only; a null value makes each event throw NullPointerException.
     */
    private DeviceMgtPanel panel;

    DeviceMgtPanelLogoutTimeoutFieldListener(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control8ActionPerformed(event);
    }
}
