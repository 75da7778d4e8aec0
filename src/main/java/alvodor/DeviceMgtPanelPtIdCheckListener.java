/*
 * Passes the check box's action event straight to a handler on the owning DeviceMgtPanel; no state
 * is kept beyond the panel reference.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control4ActionPerformed on the owning panel.
 */
class DeviceMgtPanelPtIdCheckListener implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanelPtIdCheckListener(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control4ActionPerformed(event);
    }
}
