package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control40ActionPerformed on the owning panel.
 */
class DeviceMgtPanel$40 implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanel$40(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control40ActionPerformed(event);
    }
}
