/*
 * Modal login dialog prefilled from ClientFrame.m_opt. OK copies the entered username and password
 * into m_sUser and m_sPass, clears m_bCancel and writes the username back to the options. When
 * Remember is checked, it also stores the password and sets the save flag. Both buttons only hide
 * the dialog, so the caller's setVisible(true) returns and the public fields stay readable
 * afterwards.
 */
package alvodor;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class CLoginDlg extends JDialog {

    public CLoginDlg(Frame parent) {
        super(parent, "Login", true);
        initComponents();
        
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        this.setBounds((screenSize.width - 318) / 2, (screenSize.height - 182) / 2, 318, 182);
        
        // The documents are replaced before the setText calls below, so the prefilled values go
        // into the new documents.
        usernameField.setDocument(new DocumentSizeFilter(32, 0));
        passwordField.setDocument(new DocumentSizeFilter(32, 0));
        usernameField.setText(ClientFrame.m_opt.getUsername());
        // The stored password is prefilled and Remember ticked only when the save flag is set.
        if (ClientFrame.m_opt.getSavePassword()) {
            passwordField.setText(ClientFrame.m_opt.getPassword());
            rememberCheckBox.setSelected(true);
        }
        
        setLocationRelativeTo(null);
        // This overrides the DO_NOTHING_ON_CLOSE set in initComponents, so closing the window
        // disposes it with m_bCancel still true.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        ClientFrame.translater.translateContainer(this);
        // The button texts are set after translateContainer, so these ResourceManager strings are
        // the ones shown.
        cancelButton.setText(ResourceManager.getInstance().getString("Cancel"));
        okButton.setText(ResourceManager.getInstance().getString("OK"));
         
    }

    /**
     * Stays true unless OK is pressed, because Cancel and the window close never change it.
     */
    public boolean m_bCancel = true;
    public String m_sUser, m_sPass;

    private void initComponents() {
        usernameLabel = new JLabel();
        passwordLabel = new JLabel();
        usernameField = new JTextField();
        passwordField = new JPasswordField();
        okButton = new JButton();
        cancelButton = new JButton();
        rememberCheckBox = new JCheckBox();

        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setLocationByPlatform(true);
        setResizable(false);
        getContentPane().setLayout(null);

        usernameLabel.setText("Username:");
        getContentPane().add(usernameLabel);
        usernameLabel.setBounds(20, 20, 120, 20);

        passwordLabel.setText("Password:");
        getContentPane().add(passwordLabel);
        passwordLabel.setBounds(20, 50, 120, 20);

        getContentPane().add(usernameField);
        usernameField.setBounds(150, 20, 110, 20);

        getContentPane().add(passwordField);
        passwordField.setBounds(150, 50, 110, 20);

        okButton.setText("OK");
        getRootPane().setDefaultButton(okButton);
        okButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                m_bCancel = false;
                m_sUser = usernameField.getText();
                // getPassword returns a char array, which is turned into a String here for
                // storage.
                m_sPass = new String(passwordField.getPassword());
                ClientFrame.m_opt.putUsername(m_sUser);
                if (rememberCheckBox.isSelected()) {
                    ClientFrame.m_opt.putPassword(m_sPass);
                    ClientFrame.m_opt.putSavePassword(true);
                } else {
                    // Only the save flag is cleared; putPassword is not called on this path.
                    ClientFrame.m_opt.putSavePassword(false);
                }
                setVisible(false);
            }
        });

        getContentPane().add(okButton);
        okButton.setBounds(30, 110, 100, 23);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                // m_bCancel stays true, and m_sUser and m_sPass keep whatever they held before.
                setVisible(false);
            }
        });

        getContentPane().add(cancelButton);
        cancelButton.setBounds(140, 110, 110, 23);

        rememberCheckBox.setText("Remember password");
        rememberCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        rememberCheckBox.setMargin(new Insets(0, 0, 0, 0));

        getContentPane().add(rememberCheckBox);
        rememberCheckBox.setBounds(70, 80, 190, 20);
        
    }

    private JLabel usernameLabel;
    private JLabel passwordLabel;
    private JButton cancelButton;
    private JButton okButton;
    JCheckBox rememberCheckBox;
    JPasswordField passwordField;
    JTextField usernameField;
}
