/*
 * Sends each action event straight to one panel handler; the listener adds no checks and holds
 * only the panel reference.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control31ActionPerformed on the owning panel.
 */
class DeviceMgtPanelIpDeleteButtonListener implements ActionListener {
    /**
     * Never reassigned; a null panel makes each event throw NullPointerException.
     */
    private DeviceMgtPanel panel;

    DeviceMgtPanelIpDeleteButtonListener(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control31ActionPerformed(event);
    }
}
