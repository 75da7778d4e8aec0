package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control20ActionPerformed on the owning panel.
 */
class DeviceMgtPanel$20 implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanel$20(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control20ActionPerformed(event);
    }
}
