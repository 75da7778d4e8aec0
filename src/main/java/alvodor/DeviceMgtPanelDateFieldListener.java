/*
 * Passes each action event on to one handler of the owning panel, unfiltered and unchanged, and
 * keeps no state of its own.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control44ActionPerformed on the owning panel.
 */
class DeviceMgtPanelDateFieldListener implements ActionListener {
    /**
     * Assigned once; a null panel makes every event throw NullPointerException.
     */
    private DeviceMgtPanel panel;

    DeviceMgtPanelDateFieldListener(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control44ActionPerformed(event);
    }
}
