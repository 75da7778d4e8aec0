/*
 * Passes each action event on to one handler of the owning panel, unfiltered and unchanged, with
 * no state of its own.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control37ActionPerformed on the owning panel.
 */
class DeviceMgtPanelLoginFailAllowedFieldListener implements ActionListener {
    /**
     * Assigned once; a null panel makes every event throw NullPointerException.
     */
    private DeviceMgtPanel panel;

    DeviceMgtPanelLoginFailAllowedFieldListener(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control37ActionPerformed(event);
    }
}
