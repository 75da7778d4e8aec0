/*
 * Holds the user list panel and the add/edit panel at the same bounds and on the same layer of a
 * JLayeredPane, and shows one of them by moving it to the front. updateDisplay(true) fills the
 * edit panel for m_icardOSD.m_userIndex and shows it; updateDisplay(false) refreshes the table and
 * shows the list.
 */
package alvodor;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JLayeredPane;
import javax.swing.JPanel;

public class UserMgtDlg extends JPanel{
    private JLayeredPane layeredPane;
    public UserListTablePanel m_userTableDlg;
    public AddUserPanel m_addUserDlg;
    
    public IcardDialog m_icardOSD;
    
    public UserMgtDlg(IcardDialog OSD)
    {
        m_icardOSD = OSD;
        
        initComponents();
    }
    private void initComponents() {
    layeredPane = new javax.swing.JLayeredPane();
    setPreferredSize(new java.awt.Dimension(625, 558));
    setLayout(null);
    
    layeredPane.setPreferredSize(new java.awt.Dimension(705, 590));
    add(layeredPane);
    layeredPane.setBounds(0, 0, 705, 590);
    
    // Bounds come from the layered pane's 705x590 preferred size; both panels get a height 14
    // pixels shorter, 576.
    Dimension dim = layeredPane.getPreferredSize();
    
    layeredPane.setBounds(0, 0, dim.width, dim.height);
    
    Rectangle bounds = layeredPane.getBounds();
    
    m_userTableDlg = new UserListTablePanel(m_icardOSD);
    
    m_addUserDlg = new AddUserPanel(m_icardOSD);
    
    // Both panels share layer 1, so moveToFront only changes their order within that layer.
    layeredPane.add(m_userTableDlg, new Integer(1));
    layeredPane.add(m_addUserDlg, new Integer(1));
    
    m_userTableDlg.setBounds(0, 0, bounds.width, bounds.height-14);
    m_addUserDlg.setBounds(0, 0, bounds.width, bounds.height-14);
    
    }
    
    public void updateDisplay(boolean usable)
    {

        if (usable) {
             
            
            m_addUserDlg.ShowUserInfo(m_icardOSD.m_userIndex);
            m_addUserDlg.ShowAccessTree();
            
            layeredPane.moveToFront(m_addUserDlg);
        }
        else
        {
            ((UserListTableModel)m_userTableDlg.getUserTable().getModel()).fireTableDataChanged();
            layeredPane.moveToFront(m_userTableDlg);
        }
    }
}
