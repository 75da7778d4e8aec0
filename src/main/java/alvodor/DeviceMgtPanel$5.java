package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control5ActionPerformed on the owning panel.
 */
class DeviceMgtPanel$5 implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanel$5(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control5ActionPerformed(event);
    }
}
