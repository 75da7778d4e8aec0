package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control18ActionPerformed on the owning panel.
 */
class DeviceMgtPanel$18 implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanel$18(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control18ActionPerformed(event);
    }
}
