/*
 * Shows a modal "Auto Sync" dialog reading "Please wait ..." and starts a one-shot 20-second timer
 * in the constructor. If the timer fires, it shows a "Sync failed !" message and closes the
 * dialog. Disposing the dialog earlier stops the timer, so no failure message follows.
 */
package alvodor;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.Timer;

public class CAutoSync extends JDialog
{
    private Timer timer;

    /** Creates new form CAutoSync */
    public CAutoSync(Dialog parent)
    {
        super(parent, "Auto Sync", true);
        initComponents();
        final CAutoSync sync = this;

        // The 20000 ms count starts at construction, not when the dialog becomes visible.
        timer = new Timer(20000,
                new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                CTools.showMessageDialog(sync, "Sync failed !",
                        "Message", JOptionPane.INFORMATION_MESSAGE);
                dispose();
            }
        });
        timer.setRepeats(false);
        timer.start();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Called after pack, so the fixed 320x90 size wins. Example: on a 1920x1080 screen the
        // top-left corner is (860, 506).
        setBounds((screenSize.width - 200) / 2, (screenSize.height - 68) / 2, 320, 90);
        // Runs after initComponents, so the label already exists to be translated.
        ClientFrame.translater.translateContainer(this);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private JLabel messageLabel = new JLabel();
    private void initComponents()//GEN-BEGIN:initComponents
    {
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Auto Sync");
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        getContentPane().setLayout(null);

        messageLabel.setText("Please wait ...");
        getContentPane().add(messageLabel);
        messageLabel.setBounds(30, 10, 240, 30);

        pack();
    }//GEN-END:initComponents

    /**
     * The timer's own handler also calls this; stopping an already fired one-shot timer is
     * harmless.
     */
    public void dispose()
    {
        timer.stop();
        super.dispose();
    }
}
