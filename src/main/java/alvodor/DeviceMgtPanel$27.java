package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control27ActionPerformed on the owning panel.
 */
class DeviceMgtPanel$27 implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanel$27(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control27ActionPerformed(event);
    }
}
