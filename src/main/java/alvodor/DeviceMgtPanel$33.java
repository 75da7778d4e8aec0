package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control33ActionPerformed on the owning panel.
 */
class DeviceMgtPanel$33 implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanel$33(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control33ActionPerformed(event);
    }
}
