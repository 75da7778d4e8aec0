/*
 * Shows a fixed-size about box whose labels, logo and OK button are placed by absolute bounds. The
 * version text set first is replaced after pack by a string built from the device message and the
 * product version, and a localized title replaces the initial one. OK and the window close box
 * both hide and dispose the dialog.
 */
package alvodor;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;

public class CAboutDialog extends Dialog {
    
    public CAboutDialog(Frame parent, boolean modal) {
        super(parent, modal);
        
        m_versionLabel = new javax.swing.JLabel();
        m_copyrightLabel = new javax.swing.JLabel();
        m_logoButton = new javax.swing.JButton();
        m_okButton = new javax.swing.JButton();

        setResizable(false);
        setTitle("About");
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });
        // With no layout manager, each component appears only where its own setBounds call puts
        // it.
        setLayout(null);

        m_versionLabel.setFont(new java.awt.Font("Tahoma", 0, 12));
        m_versionLabel.setText("JavaClient  V1.0.082");
        add(m_versionLabel);
        m_versionLabel.setBounds(80, 50, 240, 30);
        m_versionLabel.getAccessibleContext().setAccessibleName("JavaClient Version V1.0.083");

        m_copyrightLabel.setFont(new java.awt.Font("Tahoma", 0, 12));
        m_copyrightLabel.setText("Copyright (C) 2009-2012 Sample Devices Inc.");
        add(m_copyrightLabel);
        m_copyrightLabel.setBounds(80, 80, 340, 30);

        m_logoButton.setIcon(new ImageIcon(getClass().getResource("/res/aten.PNG")));
        m_logoButton.setAlignmentY(0);
        // Border and content fill are turned off so the button shows only the image.
        m_logoButton.setBorder(null);
        m_logoButton.setBorderPainted(false);
        m_logoButton.setContentAreaFilled(false);
        m_logoButton.setRequestFocusEnabled(false);
        add(m_logoButton);
        m_logoButton.setBounds(20, 60, 40, 40);

        m_okButton.setText("OK");
        m_okButton.setMargin(new java.awt.Insets(2, 4, 2, 4));
        m_okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });
        add(m_okButton);
        m_okButton.setBounds(320, 50, 70, 23);

        // pack sizes the dialog to its components, but the setBounds below then replaces that size
        // with a fixed 420 by 140.
        pack();
        
        m_versionLabel.setText(ClientFrame.m_rfb.getDeviceMsg(0) + " JavaClient " + SystemConfig.ProductVersion);
        
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        int w = 420;
        int h = 140;
        // Centers the dialog on the screen: on a 1920 by 1080 screen it lands at x 750, y 470.
        setBounds((d.width-w)/2, (d.height-h)/2, w, h);

        setTitle(ResourceManager.getInstance().getString("About"));
    }
    
    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
        setVisible(false);
        dispose();
    }

    /**
     * Called from the window listener when the close box is used. Disposing releases the native
     * window resources.
     */
    private void closeDialog(java.awt.event.WindowEvent evt) {
        setVisible(false);
        dispose();
    }

    private javax.swing.JLabel m_copyrightLabel;
    private javax.swing.JButton m_logoButton;
    private javax.swing.JButton m_okButton;
    private javax.swing.JLabel m_versionLabel;
    
    
}
