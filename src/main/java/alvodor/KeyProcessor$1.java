package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Idle timer handler. Unless a child window or the soft keyboard is active, it closes the soft
 * keyboard, clears highlights and calls flushKeyEvent. It always stops the timer.
 */
class KeyProcessor$1 implements ActionListener
{

    KeyProcessor$1(KeyProcessor keyprocessor)
    {
        processor = keyprocessor;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        int i = 1;
        if ((ClientFrame.childWindow != null) && ClientFrame.childWindow.isActive())
            i = 0;
        if (!((processor.softKeyboard == null) || !processor.softKeyboard.isActive()))
            i = 0;
        if (i != 0)
        {
            if (processor.softKeyboard.isVisible())
                processor.softKeyboard.imgkeyboard.dealWindowClosing();
            processor.softKeyboard.imgkeyboard.deHighlightAll();
            ClientFrame.m_rfb.flushKeyEvent();
        }
        processor.idleTimer.stop();
    }
    private KeyProcessor processor;
}
