/*
 * Hands each action event to one handler on the owning panel; nothing is filtered, changed or
 * remembered between events.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control11ActionPerformed on the owning panel.
 */
class DeviceMgtPanelFixedIpRadioListener implements ActionListener {
    /**
     * Set once; a null panel makes each event throw NullPointerException.
     */
    private DeviceMgtPanel panel;

    DeviceMgtPanelFixedIpRadioListener(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control11ActionPerformed(event);
    }
}
