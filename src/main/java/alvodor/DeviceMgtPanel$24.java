package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control24ActionPerformed on the owning panel.
 */
class DeviceMgtPanel$24 implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanel$24(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control24ActionPerformed(event);
    }
}
