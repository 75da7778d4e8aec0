/*
 * Holds the DeviceMgtPanel given at construction but never calls it, so attaching this listener to
 * a combo box triggers no panel code.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener whose handler does nothing; events it receives have no effect.
 */
class DeviceMgtPanelPtIdPositionComboListener implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanelPtIdPositionComboListener(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
    }
}
