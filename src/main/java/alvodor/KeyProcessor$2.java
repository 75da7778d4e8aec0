package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class KeyProcessor$2 implements ActionListener 
{
    KeyProcessor$2(KeyProcessor keyprocessor) 
    {
        processor = keyprocessor;
    }

    /**
     * Timeout: replays the keys held for an unfinished hotkey sequence.
     */
    public void actionPerformed(ActionEvent actionevent) 
    {
        processor.flushPendingKeys();                              
    }
    private KeyProcessor processor;
}
