/*
 * Routes every action event it receives to a single panel handler, passing the event object on as
 * received.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control12ActionPerformed on the owning panel.
 */
class DeviceMgtPanelDnsAutoRadioListener implements ActionListener {
    /**
     * Fixed at construction; if null, actionPerformed throws NullPointerException on the first
     * event.
     */
    private DeviceMgtPanel panel;

    DeviceMgtPanelDnsAutoRadioListener(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control12ActionPerformed(event);
    }
}
