/*
 * Routes every action event it receives to a single panel handler, passing the event object on as
 * received.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards this action to control36ActionPerformed on the owning panel.
 */
class DeviceMgtPanelLoginFailCheckListener implements ActionListener {
    /**
     * Fixed at construction; if null, actionPerformed throws NullPointerException on the first
     * event.
     */
    private DeviceMgtPanel panel;

    DeviceMgtPanelLoginFailCheckListener(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        this.panel.control36ActionPerformed(event);
    }
}
