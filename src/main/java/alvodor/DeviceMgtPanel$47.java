package alvodor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Only clicks are forwarded; presses, releases and drags are ignored.
 */
class DeviceMgtPanel$47 extends MouseAdapter {
    private DeviceMgtPanel panel;

    DeviceMgtPanel$47(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    @Override
    public void mouseClicked(final MouseEvent event) {
        this.panel.onMouseClicked(event);
    }
}
