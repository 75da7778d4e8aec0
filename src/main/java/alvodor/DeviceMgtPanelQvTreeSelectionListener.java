/*
 * Connects a tree's selection model to the owning DeviceMgtPanel so the panel handles selection
 * changes; the listener keeps only that panel reference.
 */
package alvodor;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * Forwards every tree selection change to treeValueChanged on the owning panel.
 */
class DeviceMgtPanelQvTreeSelectionListener implements TreeSelectionListener {
    private DeviceMgtPanel panel;

    DeviceMgtPanelQvTreeSelectionListener(final DeviceMgtPanel panel) {
        this.panel = panel;
    }

    public void valueChanged(final TreeSelectionEvent event) {
        this.panel.treeValueChanged(event);
    }
}
