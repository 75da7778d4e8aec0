/*
 * Panel that lists users in a single-selection table backed by ClientFrame.m_rfb.config.userList,
 * with Add, Modify and Delete buttons. Add and Modify set ClientFrame.m_rfb.m_nUserOperator to 0
 * or 1 and m_icardOSD.m_userIndex, then call m_icardOSD.m_userMgtDlg.updateDisplay(true) to bring
 * the editing panel forward. Delete uses operator 2: it sends the operation, removes the row
 * locally, refreshes table and tree and sends the whole configuration. Row 0 cannot be deleted,
 * and Add refuses once the list holds 64 users.
 */
package alvodor;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

public class UserListTablePanel extends javax.swing.JPanel implements TreeSelectionListener{
    
    /**
     * Owning dialog, used for m_userIndex, m_userMgtDlg and m_userTreeDlg.
     */
    public IcardDialog m_icardOSD;
    JTable userTable;
    
    public UserListTableModel m_userListTableModel;
    
    /** Creates new form UserListTablePanel */
    public UserListTablePanel(IcardDialog osd) {
        this.m_icardOSD=osd;
        
        // The model shares ClientFrame.m_rfb.config.userList, so the delete handler removes from that
        // Vector directly.
        m_userListTableModel = new UserListTableModel(ClientFrame.m_rfb.config.userList);
        // Must run after the model is created, because initComponents installs
        // m_userListTableModel on userTable, and JTable rejects a null model with
        // IllegalArgumentException.
        initComponents();
        
        JTableHeader header = userTable.getTableHeader();
        TableCellRenderer renderer = header.getDefaultRenderer();  //从此JTableHeader获取默认的渲染器
        ((JLabel)renderer).setHorizontalAlignment(SwingConstants.LEFT);
        
        // With single selection, getSelectedRow names the one row the buttons act on; that view
        // row is used directly as the userList index, which holds while the table has no sorter or
        // filter.
        userTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        userTable.setRowHeight(20);
        userTable.setShowGrid(false);
    }

    public JTable getUserTable()
    {
        return this.userTable;
    }
    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
    private void initComponents() {
    scrollPane = new javax.swing.JScrollPane();
    userTable = new javax.swing.JTable();
    addButton = new javax.swing.JButton();
    modifyButton = new javax.swing.JButton();
    deleteButton = new javax.swing.JButton();

    // AbsoluteLayout places each child at fixed coordinates: the table area takes 700x540 at
    // (0,2), and the buttons sit in one row at y=550.
    setPreferredSize(new java.awt.Dimension(650, 590));
    setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
    
    userTable.setModel(m_userListTableModel);
    scrollPane.setViewportView(userTable);
    
    add(scrollPane, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 2, 700, 540));
    
    addButton.setText("Add");
    addButton.setMargin(new java.awt.Insets(2, 4, 2, 4));
    addButton.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            addButtonActionPerformed(evt);
        }
    });
    
    add(addButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 550, 90, -1));
    
    modifyButton.setText("Modify");
    modifyButton.setMargin(new java.awt.Insets(2, 4, 2, 4));
    modifyButton.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            modifyButtonActionPerformed(evt);
        }
    });
    
    add(modifyButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(130, 550, 100, -1));
    
    deleteButton.setText("Delete");
    deleteButton.setMargin(new java.awt.Insets(2, 4, 2, 4));
    deleteButton.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            deleteButtonActionPerformed(evt);
        }
    });
    
    add(deleteButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(260, 550, 100, -1));
    
    }
    // </editor-fold>//GEN-END:initComponents

    private void deleteButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_deleteButtonActionPerformed
        // getSelectedRow returns -1 when nothing is selected, which falls to the final branch.
        int selrow = userTable.getSelectedRow();
        if (selrow == 0)
        {
            CTools.showMessageDialog(this, "Cannot remove Default User.", "Message", JOptionPane.INFORMATION_MESSAGE);
        }
        else if(selrow > 0)
        {
            int res = CTools.showConfirmationDialog(this, "Are you sure ?", "Message", JOptionPane.YES_NO_OPTION,   JOptionPane.WARNING_MESSAGE);
            if (res == JOptionPane.YES_OPTION) 
            {
                // The operator code and index are set before ClientFrame.m_rfb.sendUserOperation() is called. An
                // exception from that call is printed and the local removal still goes ahead.
                ClientFrame.m_rfb.m_nUserOperator = 2;
                m_icardOSD.m_userIndex = selrow;
                try
                {
                    ClientFrame.m_rfb.sendUserOperation();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                // Removes the row from the shared Vector, refreshes table and tree, then
                // serializes the whole config into a 30720-byte buffer and passes it with its
                // length to ClientFrame.m_rfb.sendSystemConfig.
                ClientFrame.m_rfb.config.userList.remove(selrow);
                m_userListTableModel.fireTableDataChanged();
                m_icardOSD.m_userTreeDlg.ShowTree();
                //写配置到服务器
                byte sbuf[] = new byte[30720];
                int length = ClientFrame.m_rfb.config.saveData(sbuf);
                ClientFrame.m_rfb.sendSystemConfig(sbuf, length);
            }
        }
        else
        {
              CTools.showMessageDialog(this, "Please select user.", "Message", JOptionPane.INFORMATION_MESSAGE);
        }
    }//GEN-LAST:event_deleteButtonActionPerformed

    /**
     * The form is filled for selrow here, and again by updateDisplay(true), which reads
     * m_userIndex; that is why m_userIndex is set before updateDisplay.
     */
    private void modifyButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_modifyButtonActionPerformed
        int selrow = userTable.getSelectedRow();
        if (selrow >= 0)
        {
            ClientFrame.m_rfb.m_nUserOperator=1;
            
            m_icardOSD.m_userMgtDlg.m_addUserDlg.ShowUserInfo(selrow);
            
            m_icardOSD.m_userIndex=selrow;
            m_icardOSD.m_userMgtDlg.updateDisplay(true);
        }
        else
        {
             CTools.showMessageDialog(this, "Please select user.", "Message", JOptionPane.INFORMATION_MESSAGE);
        }
    }//GEN-LAST:event_modifyButtonActionPerformed

    private void addButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_addButtonActionPerformed
        int count = ClientFrame.m_rfb.config.userList.size();
        // The new user's index is the current list size, one past the last row; e.g. with 3 users
        // the index is 3, and updateDisplay(true) passes it to ShowUserInfo.
        if (count < 64)
        {
            ClientFrame.m_rfb.m_nUserOperator = 0;
            m_icardOSD.m_userIndex = ClientFrame.m_rfb.config.userList.size();
            m_icardOSD.m_userMgtDlg.updateDisplay(true);
        }
        else
        {
            CTools.showMessageDialog(this, "You have created 64 user accounts. It's up to the maximum limitation.", "Message", JOptionPane.INFORMATION_MESSAGE);
        }
        
    }//GEN-LAST:event_addButtonActionPerformed
    
    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JButton addButton;
    private javax.swing.JButton deleteButton;
    private javax.swing.JButton modifyButton;
    private javax.swing.JScrollPane scrollPane;
    // End of variables declaration//GEN-END:variables
    
    public void valueChanged(TreeSelectionEvent e) {
        
    }
    
}
