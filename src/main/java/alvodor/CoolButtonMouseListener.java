/*
 * Switches a flat button's border as the mouse enters, presses, releases and leaves it, through
 * one shared listener that is created on first request. Every handler hands the event's component
 * and a border to setBorder, which treats the component as an AbstractButton and leaves a disabled
 * button's border unchanged.
 */
package alvodor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

/**
 * Rollover look for flat toolbar buttons: raised while the mouse is over the button, lowered
 * while it is pressed, DEFAULT_BORDER (flat, same 2 px insets) otherwise. One shared instance.
 */
public class CoolButtonMouseListener extends MouseAdapter
{
    public static final Border DEFAULT_BORDER = BorderFactory.createEmptyBorder(2, 2, 2, 2);
    private static final Border RAISED_BORDER = BorderFactory.createBevelBorder(BevelBorder.RAISED);
    private static final Border LOWERED_BORDER = BorderFactory.createBevelBorder(BevelBorder.LOWERED);
    private static CoolButtonMouseListener instance;

    /**
     * Creates the listener on the first call and returns that same object on every later call.
     */
    public static MouseListener getInstance()
    {
        if (instance == null)
            instance = new CoolButtonMouseListener();
        return instance;
    }

    public void mouseEntered(MouseEvent e)
    {
        setBorder(e, RAISED_BORDER);
    }

    public void mouseExited(MouseEvent e)
    {
        setBorder(e, DEFAULT_BORDER);
    }

    public void mousePressed(MouseEvent e)
    {
        setBorder(e, LOWERED_BORDER);
    }

    public void mouseReleased(MouseEvent e)
    {
        // Released outside the button: the mouse has left it, so it goes flat.
        setBorder(e, e.getComponent().contains(e.getPoint()) ? RAISED_BORDER : DEFAULT_BORDER);
    }

    private static void setBorder(MouseEvent e, Border border)
    {
        // Adding this listener to a component that is not an AbstractButton makes this cast throw
        // ClassCastException on the first mouse event.
        AbstractButton button = (AbstractButton)e.getComponent();
        // A disabled button keeps whatever border it had, so the rollover effect stops while it is
        // disabled.
        if (button.isEnabled())
            button.setBorder(border);
    }
}
