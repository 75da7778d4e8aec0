/*
 * Adapts mouse events from a tree into the owning DeviceMgtPanel's onMouseClicked handler, storing
 * only the panel it was built with.
 */
package alvodor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Only clicks are forwarded; presses, releases and drags are ignored.
 */
class DeviceMgtPanelQvTreeMouseListener extends MouseAdapter {
    private DeviceMgtPanel panel;

    DeviceMgtPanelQvTreeMouseListener(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    @Override
    public void mouseClicked(final MouseEvent event) {
        this.panel.onMouseClicked(event);
    }
}
