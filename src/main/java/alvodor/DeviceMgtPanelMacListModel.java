/*
 * Gives a Swing list five constant strings; the entries never change here, and no list change
 * events are fired.
 */
package alvodor;

import javax.swing.AbstractListModel;

/**
 * Fixed five-entry list model; the panel argument is not kept.
 */
class DeviceMgtPanelMacListModel extends AbstractListModel {
    /**
     * Built in the constructor and never replaced, so getSize always returns 5 and valid indexes
     * run 0 to 4.
     */
    private String[] items;

    DeviceMgtPanelMacListModel(final DeviceMgtPanel panel) {
        this.items = new String[] { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
    }

    public int getSize() {
        return this.items.length;
    }

    /**
     * Indexes outside 0 to 4 throw ArrayIndexOutOfBoundsException.
     */
    public Object getElementAt(final int i) {
        return this.items[i];
    }
}
