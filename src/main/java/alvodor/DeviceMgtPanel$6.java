package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control6ActionPerformed on the owning panel.
 */
class DeviceMgtPanel$6 implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanel$6(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control6ActionPerformed(event);
    }
}
