package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control35ActionPerformed on the owning panel.
 */
class DeviceMgtPanel$35 implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanel$35(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control35ActionPerformed(event);
    }
}
