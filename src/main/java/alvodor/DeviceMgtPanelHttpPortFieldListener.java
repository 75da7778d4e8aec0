/*
 * Hands each action event to one handler on the owning panel; nothing is filtered, changed or
 * remembered between events.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control16ActionPerformed on the owning panel.
 */
class DeviceMgtPanelHttpPortFieldListener implements ActionListener {
    /**
     * Set once; a null panel makes each event throw NullPointerException.
     */
    private DeviceMgtPanel panel;

    DeviceMgtPanelHttpPortFieldListener(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control16ActionPerformed(event);
    }
}
