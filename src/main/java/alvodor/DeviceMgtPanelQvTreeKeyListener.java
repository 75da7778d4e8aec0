/*
 * Adapts key events from a tree into the owning DeviceMgtPanel's onKeyPressed handler, holding
 * nothing but the panel reference.
 */
package alvodor;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Only key presses are forwarded; releases and typed keys are ignored.
 */
class DeviceMgtPanelQvTreeKeyListener extends KeyAdapter {
    private DeviceMgtPanel panel;

    DeviceMgtPanelQvTreeKeyListener(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    @Override
    public void keyPressed(final KeyEvent event) {
        this.panel.onKeyPressed(event);
    }
}
