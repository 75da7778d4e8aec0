package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control39ActionPerformed on the owning panel.
 */
class DeviceMgtPanel$39 implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanel$39(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control39ActionPerformed(event);
    }
}
