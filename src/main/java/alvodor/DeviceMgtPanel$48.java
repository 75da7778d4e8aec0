package alvodor;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * Forwards every tree selection change to treeValueChanged on the owning panel.
 */
class DeviceMgtPanel$48 implements TreeSelectionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanel$48(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void valueChanged(final TreeSelectionEvent event) {
        this.panel.treeValueChanged(event);
    }
}
