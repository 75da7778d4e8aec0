/*
 * Hooks the field's action event to a handler method on the owning DeviceMgtPanel; all behaviour
 * lives in the panel, this class only holds its reference.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control14ActionPerformed on the owning panel.
 */
class DeviceMgtPanelProgramPortFieldListener implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanelProgramPortFieldListener(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control14ActionPerformed(event);
    }
}
