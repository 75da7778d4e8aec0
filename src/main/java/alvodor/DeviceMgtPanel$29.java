package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control29ActionPerformed on the owning panel.
 */
class DeviceMgtPanel$29 implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanel$29(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control29ActionPerformed(event);
    }
}
