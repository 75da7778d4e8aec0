package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control3ActionPerformed on the owning panel.
 */
class DeviceMgtPanel$3 implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanel$3(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control3ActionPerformed(event);
    }
}
