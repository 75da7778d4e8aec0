/*
 * Supplies a fixed focus order taken from the caller's vector, which the constructor copies into
 * its own vector. Next and previous walk that list cyclically and skip disabled components. First
 * and default return the head of the list, and last returns its tail.
 */
package alvodor;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.Vector;

public class MyOwnFocusTraversalPolicy extends FocusTraversalPolicy {
    private Vector components;
    public MyOwnFocusTraversalPolicy(Vector order) {
            components = new Vector(order.size());
            components.addAll(order);
    }
    public Component getComponentAfter(Container focusCycleRoot, 
                                       Component aComponent) {
        // indexOf gives -1 for a component not in the list, and -1 % size stays -1 in Java, so the
        // first step lands on index 0. An empty list makes the modulo throw ArithmeticException.
        int idx = components.indexOf(aComponent) % components.size();
        // Each entry is looked at once at most; with none enabled there is no next component.
        int left = components.size();
        // With three entries, a start at index 0, and entries 1 and 2 disabled, the loop visits 1,
        // 2 and then 0, so the starting component itself comes back if it is enabled.
        do {
        	idx = (idx + 1) % components.size();
        }while(!((Component)components.get(idx)).isEnabled() && --left > 0);
        return left > 0 ? (Component)components.get(idx) : null;
    }

    public Component getComponentBefore(Container focusCycleRoot, 
                                        Component aComponent) {
        // For a component not in the list, -1 is decremented to -2 and wraps to the last index, so
        // the backward search starts from the tail.
        int idx = components.indexOf(aComponent);
        int left = components.size();
        do {
        	if (--idx < 0) {
        		idx = components.size() - 1;
        	}
        }while(!((Component)components.get(idx)).isEnabled() && --left > 0);
        return left > 0 ? (Component)components.get(idx) : null;
    }

    /**
     * get(0) and lastElement throw on an empty list.
     */
    public Component getFirstComponent(Container focusCycleRoot) {
        return (Component)components.get(0);
    }

    public Component getLastComponent(Container focusCycleRoot) {
        return (Component)components.lastElement();
    }

    public Component getDefaultComponent(Container focusCycleRoot) {
        return (Component)components.get(0);
    }
}
