/*
 * Routes both key presses and key releases to dealKeyEvent with SOURCE_KEYBOARD, which highlights
 * the key and stops any mouse-started repeat.
 */
package alvodor;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ImgScrKBPanelKeyAdapter extends KeyAdapter
{
    public void keyPressed(KeyEvent event)
    {
        ImgScrKBPanel imgScrKBPanel = null;
        imgScrKBPanel.dealKeyEvent(event,ImgScrKBPanel.SOURCE_KEYBOARD);
    }

    public void keyReleased(KeyEvent event)
    {
        ImgScrKBPanel imgScrKBPanel = null;
        imgScrKBPanel.dealKeyEvent(event,ImgScrKBPanel.SOURCE_KEYBOARD);
    }
}
