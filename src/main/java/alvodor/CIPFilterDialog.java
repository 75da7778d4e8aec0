/*
 * Dialog that collects a from/to IP range and accepts it only when both ends are valid IPv4
 * addresses or both are valid IPv6 addresses. A caller loads the fields with showAddresses, calls
 * showDialog, which blocks while the dialog is modal and returns confirmed, and then reads the
 * typed text back with readAddresses. Both address methods share one int-array layout: element 0
 * holds the version (4 or 6) and elements 1 to 4 hold the address words. For IPv4, only element 1
 * is used, and it holds the packed 32-bit address.
 */
package alvodor;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class CIPFilterDialog extends JDialog {

    /**
     * isModal decides whether showDialog blocks until OK or Cancel disposes the dialog, or returns
     * at once.
     */
    public CIPFilterDialog(Dialog parent, boolean isModal) {
        super(parent, isModal);
        initComponents();
    }

    private void initComponents() {
        fromLabel = new JLabel();
        toLabel = new JLabel();
        okButton = new JButton();
        cancelButton = new JButton();
        fromField = new JTextField();
        toField = new JTextField();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("IP Filter");
        setBounds(new Rectangle(0, 0, 0, 0));
        setMinimumSize(new Dimension(250, 120));
        setResizable(false);
        // With a null layout, every setBounds call below gives an absolute pixel position and size
        // inside the content pane.
        getContentPane().setLayout(null);

        fromLabel.setText("From");
        getContentPane().add(fromLabel);
        fromLabel.setBounds(20, 15, 60, 20);

        toLabel.setText("To");
        getContentPane().add(toLabel);
        toLabel.setBounds(20, 45, 60, 20);

        okButton.setText("OK");
        okButton.setIconTextGap(0);
        okButton.setMargin(new java.awt.Insets(2, 4, 2, 4));
        okButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // The text is stored in fromAddress/toAddress before validation, so these fields
                // hold the last attempt even when it is rejected.
                fromAddress = fromField.getText();
                toAddress = toField.getText();
                if (fromAddress == null || fromAddress.equals("") || toAddress == null || toAddress.equals("")) {
                    CTools.showMessageDialog(getParent(), "Invalid IP address. Please try again.", "Message", JOptionPane.INFORMATION_MESSAGE);
                    return;

                }
                if ((CTools.validateIPV6Address(fromAddress) && CTools.validateIPV6Address(toAddress)) || (CTools.validateIPV4Address(fromAddress) && CTools.validateIPV4Address(toAddress))) {
                    confirmed = true;
                    dispose();
                    return;
                }

                CTools.showMessageDialog(getParent(), "Invalid IP address. Please try again.", "Message", JOptionPane.INFORMATION_MESSAGE);
                toField.requestFocus();
            }
        });

        getContentPane().add(okButton);
        okButton.setBounds(40, 80, 80, 23);

        cancelButton.setText("Cancel");
        cancelButton.setIconTextGap(0);
        cancelButton.setMargin(new java.awt.Insets(2, 4, 2, 4));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                confirmed = false;
                dispose();
            }
        });

        getContentPane().add(cancelButton);
        cancelButton.setBounds(145, 80, 80, 23);

        // Registering this empty listener makes Enter in the From field fire it instead of the OK
        // default button. In toField, which has no listener, Enter still reaches OK.
        fromField.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
            }
        });

        getContentPane().add(fromField);
        fromField.setBounds(89, 15, 150, 20);

        getContentPane().add(toField);
        toField.setBounds(90, 45, 150, 20);

        pack();
        setBounds(0, 0, 260, 150);
        // The literal English texts set earlier act as the lookup keys here and are replaced by
        // the ResourceManager strings.
        setTitle(ResourceManager.getInstance().getString("IP Filter"));
        fromLabel.setText(ResourceManager.getInstance().getString("From"));
        toLabel.setText(ResourceManager.getInstance().getString("To"));
        getRootPane().setDefaultButton(okButton);
        setLocationRelativeTo(getParent());
        CTools.setDefaultButtons(this.getRootPane(), okButton, cancelButton);
    }

    final void showAddresses(int[] fromIP, int[] toIP) {
        String from = "";
        String to = "";
        int[] fIP = new int[4];
        int[] tIP = new int[4];

        System.arraycopy(fromIP, 1, fIP, 0, 4);
        System.arraycopy(toIP, 1, tIP, 0, 4);
        if (fromIP[0] == 6) {
            from = CTools.convertColonFormatIPv6(fIP);
            to = CTools.convertColonFormatIPv6(tIP);
        } else if (fromIP[0] == 4) {
            from = String.format("%d.%d.%d.%d", fIP[0] >>> 24, ((fIP[0] >> 16) & 0x000000FF), ((fIP[0] >> 8) & 0x000000FF), (fIP[0] & 0x000000FF));
            to = String.format("%d.%d.%d.%d", tIP[0] >>> 24, ((tIP[0] >> 16) & 0x000000FF), ((tIP[0] >> 8) & 0x000000FF), (tIP[0] & 0x000000FF));
        }
        fromField.setText(from);
        toField.setText(to);
    }

    /**
     * If neither family validates, element 0 of both arrays is left untouched, but elements 1 to 4
     * are still overwritten with zeros from fIP and tIP.
     */
    final void readAddresses(int[] fromIP, int[] toIP) {
        fromAddress = fromField.getText();
        toAddress = toField.getText();
        int[] fIP = new int[4];
        int[] tIP = new int[4];
        if (CTools.validateIPV6Address(fromAddress) && CTools.validateIPV6Address(toAddress)) {
            toIP[0] = 6;
            fromIP[0] = 6;
            CTools.get16BytesIPV6(fromAddress, fIP);
            CTools.get16BytesIPV6(toAddress, tIP);
        } else if (CTools.validateIPV4Address(fromAddress) && CTools.validateIPV4Address(toAddress)) {
            toIP[0] = 4;
            fromIP[0] = 4;
            fIP[0] = parseIPv4(fromAddress);
            tIP[0] = parseIPv4(toAddress);
        }
        System.arraycopy(fIP, 0, fromIP, 1, 4);
        System.arraycopy(tIP, 0, toIP, 1, 4);
    }

    private static int parseIPv4(final String ip) {
        String[] fields = ip.split("\\.");
        int address = 0;
        for (int i = 0; i < fields.length; ++i) {
            address = (address << 8) | Integer.parseInt(fields[i]);
        }
        return address;
    }

    /**
     * For a modal dialog, setVisible blocks until an OK or Cancel handler disposes the window.
     * Closing it by the window frame leaves confirmed at its prior value, false unless OK
     * succeeded earlier.
     */
    final boolean showDialog() {
        setVisible(true);
        return confirmed;
    }
    boolean confirmed = false;
    String fromAddress, toAddress;
    private JButton cancelButton;
    private JButton okButton;
    private JLabel fromLabel;
    private JLabel toLabel;
    JTextField fromField;
    JTextField toField;
}
