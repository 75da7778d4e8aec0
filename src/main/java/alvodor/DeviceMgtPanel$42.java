package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control42ActionPerformed on the owning panel.
 */
class DeviceMgtPanel$42 implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanel$42(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control42ActionPerformed(event);
    }
}
