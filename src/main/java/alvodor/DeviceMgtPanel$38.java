package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control38ActionPerformed on the owning panel.
 */
class DeviceMgtPanel$38 implements ActionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanel$38(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control38ActionPerformed(event);
    }
}
