/*
 * Passes each action event on to one handler of the owning panel, with no checks and no state of
 * its own.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control10ActionPerformed on the owning panel.
 */
class DeviceMgtPanelDhcpRadioListener implements ActionListener {
    /**
     * Set only by the constructor; a null panel makes each event throw NullPointerException.
     */
    private DeviceMgtPanel panel;

    DeviceMgtPanelDhcpRadioListener(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control10ActionPerformed(event);
    }
}
