package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control44ActionPerformed on the owning panel.
 */
class DeviceMgtPanel$44 implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanel$44(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control44ActionPerformed(event);
    }
}
