package alvodor;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Only key presses are forwarded; releases and typed keys are ignored.
 */
class DeviceMgtPanel$49 extends KeyAdapter {
    private DeviceMgtPanel panel;

    DeviceMgtPanel$49(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    @Override
    public void keyPressed(final KeyEvent event) {
        this.panel.onKeyPressed(event);
    }
}
