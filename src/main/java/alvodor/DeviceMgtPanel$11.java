package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control11ActionPerformed on the owning panel.
 */
class DeviceMgtPanel$11 implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanel$11(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control11ActionPerformed(event);
    }
}
