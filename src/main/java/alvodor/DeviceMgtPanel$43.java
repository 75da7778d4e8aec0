package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control43ActionPerformed on the owning panel.
 */
class DeviceMgtPanel$43 implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanel$43(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control43ActionPerformed(event);
    }
}
