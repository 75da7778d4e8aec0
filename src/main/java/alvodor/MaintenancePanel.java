/*
 * Builds a four-tab Swing panel whose buttons turn user choices into requests on the shared
 * ClientFrame.m_rfb connection: device firmware upload, adapter firmware upgrade, configuration
 * backup and restore, and system operations. Device firmware is checked by validateFirmwareFile,
 * read whole and handed to ClientFrame for upload. Adapter upgrade runs in two steps: the Upgrade
 * button sends a request built from the ticked nodes of portTree, and onUpgradeDongleStatus later
 * uploads the file on a type-0 status and marks each ticked node OK or FAILED on a result status.
 * ShowTree rebuilds the tree from device state, loadVersionMap parses the adapter file into
 * versionMap, and formatTreeLabel rewrites the fixed-width node labels.
 */
package alvodor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * Maintenance panel: firmware upgrade, backup/restore and system operations.
 *
 */
public class MaintenancePanel extends JPanel
{
    /**
     * Last file picked in chooseFile, used as the starting point of the next chooser. It starts
     * null, which JFileChooser treats as the user's default directory.
     */
    File lastDirectory;
    private ButtonGroup restoreModeGroup;
    private JCheckBox checkVersionCheckBox;
    private JCheckBox portConfigCheckBox;
    private JButton clearPortNamesButton;
    private JButton resetDefaultButton;
    private JButton systemResetButton;
    private JButton backupButton;
    private JButton browseFirmwareButton;
    private JButton browseAdapterButton;
    private JButton browseRestoreButton;
    JButton restoreButton;
    JButton upgradeDeviceButton;
    JButton upgradeAdapterButton;
    JButton upgradeInfoButton;
    private JLabel firmwareFilenameLabel;
    private JLabel adapterFilenameLabel;
    private JLabel backupPasswordLabel;
    private JLabel restorePasswordLabel;
    private JLabel restoreFilenameLabel;
    private JPanel deviceFirmwarePanel;
    private JPanel adapterFirmwarePanel;
    private JPanel backupRestorePanel;
    private JPanel firmwareFilePanel;
    private JPanel backupPanel;
    private JPanel restorePanel;
    private JPanel systemOperationPanel;
    private JPanel systemOperationGroupPanel;
    private JPanel adapterFilePanel;
    private JScrollPane adapterTableScroll;
    private JScrollPane portTreeScroll;
    JTabbedPane tabbedPane;
    private JTable adapterTable;
    JTextField adapterFileField;
    JTree portTree;
    private JRadioButton allRadio;
    private JRadioButton userDefineRadio;
    private JRadioButton userAccountRadio;
    JPasswordField backupPasswordField;
    JTextField deviceFileField;
    JTextField restoreFileField;
    JPasswordField restorePasswordField;
    JCheckBox dateTimeCheckBox;
    JCheckBox dnsCheckBox;
    JCheckBox ipAddressCheckBox;
    JCheckBox deviceConfigCheckBox;
    JCheckBox securityCheckBox;
    JCheckBox anmsCheckBox;
    JCheckBox userAccountCheckBox;
    JCheckBox portInstallerCheckBox;
    
    /**
     * Dialog that hosts this panel; System Reset hides and disposes it.
     */
    public IcardDialog m_icardOSD;
    /**
     * While true, ShowTree returns without rebuilding, so the OK/FAILED labels written by
     * onUpgradeDongleStatus stay visible. The tab selection model clears it when the adapter tab
     * is left.
     */
    public boolean upgradeDongleFlag;
    
    //version map<String(station name), version digits>
    private Map versionMap = new LinkedHashMap();

    /**
     * Class Construction
     */
    public MaintenancePanel(IcardDialog icardOSD)
    {
        // Every component is created before any is configured, so the anonymous listeners below,
        // which read these fields only when events fire, never meet a null one.
        m_icardOSD = icardOSD;
        restoreModeGroup = new ButtonGroup();
        tabbedPane=new JTabbedPane();
        deviceFirmwarePanel=new JPanel();
        firmwareFilePanel=new JPanel();
        firmwareFilenameLabel=new JLabel();
        deviceFileField=new JTextField();
        browseFirmwareButton=new JButton();
        checkVersionCheckBox=new JCheckBox();
        upgradeDeviceButton=new JButton();
        adapterFirmwarePanel=new JPanel();
        adapterFilePanel=new JPanel();
        adapterFilenameLabel=new JLabel();
        adapterFileField=new JTextField();
        browseAdapterButton=new JButton();
        portTreeScroll= new JScrollPane();
        portTree = new JTree();
        upgradeAdapterButton=new JButton();
        upgradeInfoButton=new JButton();
        adapterTableScroll=new JScrollPane();
        adapterTable=new JTable();
        backupRestorePanel=new JPanel();
        restorePanel=new JPanel();
        userDefineRadio=new JRadioButton();
        userAccountRadio=new JRadioButton();
        allRadio=new JRadioButton();
        deviceConfigCheckBox=new JCheckBox();
        portInstallerCheckBox=new JCheckBox();
        ipAddressCheckBox=new JCheckBox();
        dnsCheckBox=new JCheckBox();
        anmsCheckBox=new JCheckBox();
        securityCheckBox=new JCheckBox();
        portConfigCheckBox=new JCheckBox();
        restorePasswordLabel=new JLabel();
        restorePasswordField=new JPasswordField();
        restoreFilenameLabel=new JLabel();
        restoreFileField=new JTextField();
        dateTimeCheckBox=new JCheckBox();
        browseRestoreButton=new JButton();
        restoreButton=new JButton();
        userAccountCheckBox=new JCheckBox();
        backupPanel=new JPanel();
        backupPasswordLabel=new JLabel();
        backupButton=new JButton();
        backupPasswordField=new JPasswordField();
        systemOperationPanel=new JPanel();
        systemOperationGroupPanel=new JPanel();
        clearPortNamesButton=new JButton();
        resetDefaultButton=new JButton();
        systemResetButton=new JButton();

        // No layout managers are used here or in the sub-panels; each component is placed in
        // pixels by the setBounds call that follows it.
        setLayout(null);

        tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

        deviceFirmwarePanel.setLayout(null);

        firmwareFilePanel.setBorder(BorderFactory.createTitledBorder("Firmware File"));
        firmwareFilePanel.setLayout(null);

        firmwareFilenameLabel.setText("Filename");
        firmwareFilenameLabel.setIconTextGap(1);
        firmwareFilePanel.add(firmwareFilenameLabel);
        firmwareFilenameLabel.setBounds(20, 60, 280, 20);

        // Typing only checks that the path is non-empty; existence, size and format are checked by
        // validateFirmwareFile when Upgrade is pressed.
        deviceFileField.addKeyListener(new java.awt.event.KeyAdapter()
        {
            public void keyReleased(KeyEvent e)
            {
                String filename = deviceFileField.getText();
                if (!filename.equals(""))
                    upgradeDeviceButton.setEnabled(true);
                else
                    upgradeDeviceButton.setEnabled(false);
            }
        });
        firmwareFilePanel.add(deviceFileField);
        deviceFileField.setBounds(320, 60, 180, 25);

        browseFirmwareButton.setText("Browse...");
        browseFirmwareButton.setIconTextGap(1);
        browseFirmwareButton.setMargin(new Insets(2, 2, 2, 2));
        browseFirmwareButton.setPreferredSize(new Dimension(59, 25));
        browseFirmwareButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // A cancelled chooser returns null, turned into an empty path, so the field is
                // cleared and the exists test below disables Upgrade.
                String Filename = chooseFile(true, new MyFileFilter(".fw", "FW files(*.fw)"));
                if (Filename==null) Filename ="";
                deviceFileField.setText(Filename);
                File file = new File(Filename);
                if (file.exists())
                    upgradeDeviceButton.setEnabled(true);
                else
                    upgradeDeviceButton.setEnabled(false); 
            }
        });
        firmwareFilePanel.add(browseFirmwareButton);
        browseFirmwareButton.setBounds(520, 60, 150, 25);

        checkVersionCheckBox.setText("Check Main Firmware Version");
        firmwareFilePanel.add(checkVersionCheckBox);
        checkVersionCheckBox.setBounds(20, 30, 490, 20);

        upgradeDeviceButton.setText("Upgrade");
        upgradeDeviceButton.setEnabled(false);
        upgradeDeviceButton.setMargin(new Insets(2, 4, 2, 4));
        upgradeDeviceButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // An upgrade already running on the device blocks a new upload before the file is
                // even read.
                if(ClientFrame.m_rfb.m_iCard.ISUpgrading ==1)
                {
                	IcardDialog.showErrorAndFocus(upgradeDeviceButton, "Firmware is being upgraded by another device.");
                	return;
                }
                                                      
                // validateFirmwareFile shows its own message on failure; the null passed in is
                // only a starting value for the version it extracts and does not come back to this
                // caller.
                if (validateFirmwareFile(null))
                {
                    String filename = deviceFileField.getText();
                    File file = new File(filename);
                    long filesize = file.length();
                    // The cast to int stays in range because validateFirmwareFile has just
                    // rejected files over 0x800000 bytes (8 MiB).
                    byte[] ImgTemp = new  byte[(int)filesize];

                    try (FileInputStream   in=new FileInputStream(file))
                    {
                        // Incremental updates are paused before the upload. This handler restarts
                        // the timer only when reading or uploading throws, so after a successful
                        // hand-off the timer stays stopped here.
                        ClientFrame.m_rfb.incrementalUpdateTimer.stop();
                        in.read(ImgTemp);
                        ClientFrame.getInstance().dealUploadFirmware(ImgTemp, (int)filesize);
                    }
                    catch(Exception ex)
                    {
                        CTools.showMessageDialog(MaintenancePanel.this, "Firmware upgrade failed!", "Message", JOptionPane.INFORMATION_MESSAGE);
                        ClientFrame.m_rfb.incrementalUpdateTimer.start();
                    }
                }
            }
        });
        firmwareFilePanel.add(upgradeDeviceButton);
        upgradeDeviceButton.setBounds(320, 100, 180, 25);

        deviceFirmwarePanel.add(firmwareFilePanel);
        firmwareFilePanel.setBounds(10, 20, 680, 146);
        
        // Tabs are indexed in the order they are added: Device Firmware is 0 and Adapter Firmware,
        // added next, is 1, the index the custom selection model below treats specially.
        tabbedPane.addTab("Device Firmware", deviceFirmwarePanel);    
        adapterFirmwarePanel.setLayout(null);

            adapterFilePanel.setBorder(BorderFactory.createTitledBorder("Firmware File"));
            adapterFilePanel.setLayout(null);

            adapterFilenameLabel.setText("Filename");
            adapterFilePanel.add(adapterFilenameLabel);
            adapterFilenameLabel.setBounds(30, 25, 140, 20);

            // Upgrade and Upgrade Firmware Info both depend on the adapter file, so they are
            // enabled and disabled together, here on a non-empty path and in the browse handler on
            // an existing file.
            adapterFileField.addKeyListener(new java.awt.event.KeyAdapter()
            {
                public void keyReleased(KeyEvent e)
                {
                    String filename = adapterFileField.getText();
                    if (!filename.equals(""))
                    {
                        upgradeAdapterButton.setEnabled(true);
                        upgradeInfoButton.setEnabled(true);
                    }
                    else{
                        upgradeAdapterButton.setEnabled(false);
                        upgradeInfoButton.setEnabled(false);
                    }
                }
            });
            adapterFilePanel.add(adapterFileField);
            adapterFileField.setBounds(170, 25, 360, 25);

            browseAdapterButton.setText("Browse...");
            browseAdapterButton.setMargin(new Insets(2, 2, 2, 2));
            browseAdapterButton.setPreferredSize(new Dimension(79, 25));
            browseAdapterButton.addActionListener(new java.awt.event.ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    String Filename = chooseFile(true, new MyFileFilter(".fw", "FW files(*.fw)"));
                    if (Filename==null) Filename = ""; 
                    adapterFileField.setText(Filename);
                    File file = new File(Filename);
                    if (file.exists()){
                        upgradeAdapterButton.setEnabled(true);
                        upgradeInfoButton.setEnabled(true);
                    }
                    else{
                        upgradeAdapterButton.setEnabled(false);
                        upgradeInfoButton.setEnabled(false);
                    }
                }
            });
            adapterFilePanel.add(browseAdapterButton);
            browseAdapterButton.setBounds(540, 30, 130, 25);

        adapterFirmwarePanel.add(adapterFilePanel);
        adapterFilePanel.setBounds(10, 10, 680, 70);

        // Only the view is set up here; ShowTree installs the model and the CheckRenderer. Root
        // handles let station nodes be collapsed even though the root itself is hidden later.
        portTree.setShowsRootHandles(true);
        portTreeScroll.setViewportView(portTree);
        adapterFirmwarePanel.add(portTreeScroll);
        portTreeScroll.setBounds(10, 110, 680, 380);

        upgradeAdapterButton.setText("Upgrade");
        upgradeAdapterButton.setEnabled(false);
        upgradeAdapterButton.setMargin(new Insets(2, 4, 2, 4));
        upgradeAdapterButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if(ClientFrame.m_rfb.m_iCard.ISUpgrading ==1)
	            {
	            	IcardDialog.showErrorAndFocus(upgradeAdapterButton, "Firmware is being upgraded by another device.");
	            	return;
	            }
                
                // The adapter file is checked before anything is sent: a missing, empty, oversized
                // or malformed file stops here with a message. As a side effect versionMap is
                // refreshed.
                if (!loadVersionMap()) return;
                
                // Request layout: a little-endian count at offset 0, station flags passed with
                // offset 2, and each station's port flags at offset 4 + 2 × station. ShowTree
                // creates stations 0 to 15 at most, so port offsets run from 4 to 34 inside the 36
                // bytes; zero-filling first keeps every unticked entry clear.
                byte buffer[] = new byte[36];
                CTools.memset(buffer, 0,  36, (byte) 0);
                
                DefaultTreeModel model = (DefaultTreeModel) portTree.getModel();
                CheckNode root = (CheckNode) model.getRoot();
                Enumeration children = root.children();
                int count = 0;
                while (children.hasMoreElements())
                {
                   CheckNode iCardNode = (CheckNode) children.nextElement();
                   iCardTreeNode itn = null;
                   // A ticked station and each ticked port under it are counted separately, so a
                   // ticked station with two ticked ports adds 3 to count. Ports are visited
                   // whether or not their station is ticked.
                   if (iCardNode.isSelected == true)
                   {
                       itn = (iCardTreeNode) iCardNode.getUserObject();
                       CRfbClient.setStationUpgradeFlag(buffer, 2, itn.station, 1);
                       count++;
                   }
                   Enumeration ports = iCardNode.children();
                   while (ports.hasMoreElements())
                   {
                      iCardNode = (CheckNode) ports.nextElement();
                      if (iCardNode.isSelected == true)
                      {
                          itn = (iCardTreeNode) iCardNode.getUserObject();
                          CRfbClient.setPortUpgradeFlag(buffer, 4+(itn.station<<1), itn.station, itn.port, 1);
                          count++;
                      }
                   }
                }
                // The count is known only after the walk, so it is written into the first two
                // bytes last.
                CTools.putShortLittle(buffer, 0, count);
                
                // With nothing ticked no request is sent and a message asks for a selection. The
                // file itself is not sent here; onUpgradeDongleStatus uploads it when a type-0
                // status arrives.
                if(count != 0)
                {
	                try
	                {
	                    ClientFrame.m_rfb.sendUpgradeDongleRequest(buffer, buffer.length);
	                }
	                catch (Exception ex)
	                {
	                    System.out.println("Failed to send Msg 0x73");
	                }
                }
                else 
                {
	                CTools.showMessageDialog(MaintenancePanel.this,ResourceManager.getInstance().getString("Please select devices to be upgrade."), "Message", JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });
        adapterFirmwarePanel.add(upgradeAdapterButton);
        upgradeAdapterButton.setBounds(20, 510, 260, 23);

        upgradeInfoButton.setText("Upgrade Firmware Info");
        upgradeInfoButton.setEnabled(false);
        upgradeInfoButton.setMargin(new Insets(2, 4, 2, 4));
        upgradeInfoButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Fills the version column of every station and port label from the adapter file's
                // version table, without starting an upgrade.
                if (!loadVersionMap())
                    return;

                DefaultTreeModel model = (DefaultTreeModel) portTree.getModel();
                CheckNode root = (CheckNode) model.getRoot();
                Enumeration children = root.children();
                while (children.hasMoreElements())
                {
                    CheckNode stationNode = (CheckNode) children.nextElement();
                    iCardTreeNode itn = (iCardTreeNode) stationNode.getUserObject();
                    int station = itn.station;
                    String stationVersion;
                    // A station whose device message is "Unknown" shows "Unknown"; station 0 is
                    // looked up under "KH1516Ai" and the others under "KH1516A". A null from
                    // formatVersion, meaning an empty map or no such model, leaves the station
                    // label as it was.
                    if (ClientFrame.m_rfb.getDeviceMsg(station).equals("Unknown"))
                    {
                        stationVersion = "Unknown";
                    }
                    else if (station == 0)
                    {
                        stationVersion = formatVersion("KH1516Ai");
                    }
                    else
                    {
                        stationVersion = formatVersion("KH1516A");
                    }
                    String label = itn.getLabel();
                    if (stationVersion != null) 
                    {
                        // Passing true formats a station label; a dotted version such as "1.2.345"
                        // lands in its version column.
                        label = formatTreeLabel(label, stationVersion, true);
                        itn.setLabel(label);
                    }

                    Enumeration nodes = stationNode.children();
                    while (nodes.hasMoreElements())
                    {
                        CheckNode node = (CheckNode) nodes.nextElement();
                        itn = (iCardTreeNode) node.getUserObject();

                        station = itn.station;
                        int port = itn.port;
                        String portVersion;
                        if (ClientFrame.m_rfb.getDeviceMsg(station).equals("Unknown"))
                        {
                            portVersion = "Unknown";
                        }
                        else
                        {
                            // Each port's version is looked up by the adapter type the device
                            // reports for that station and port.
                            portVersion = formatVersion(ClientFrame.m_rfb.getAdapterType(station, port));
                        }
                        // Unlike stations, a port whose model has no version in the file is
                        // labelled "NA" instead of being left unchanged.
                        if (portVersion != null)
                        {
                            label = itn.getLabel();
                            label = formatTreeLabel(label, portVersion, false);
                            itn.setLabel(label);
                        }else{
                            label = itn.getLabel();
                            label = formatTreeLabel(label, "NA", false);
                            itn.setLabel(label);
                        }
                    }
                }

                //refresh
                // The labels were changed inside the user objects. Reload makes the tree
                // re-measure them, and since reloading collapses the nodes, the tree is expanded
                // again.
                model.reload();
                portTreePanel.expandTree(portTree);

            }
        });
        adapterFirmwarePanel.add(upgradeInfoButton);
        upgradeInfoButton.setBounds(300, 510, 290, 23);

        // The table has no rows and its scroll pane is only 18 pixels high, placed from y 93 to
        // 111, just over the tree's top at 110, so only its header row shows, titling the columns
        // of the tree labels.
        adapterTableScroll.setBorder(null);
        adapterTableScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);

        adapterTable.setModel(new DefaultTableModel(
            new Object [][]
            {

            },
            new String []
            {
                "Name", "Adapter Type", "Current F/W ver.", "Upgrade F/W ver.", "Status"
            }
        )
        {
            Class[] types = new Class []
            {
                java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class
            };
            boolean[] canEdit = new boolean []
            {
                false, false, false, false, false
            };

            // Every column reports String and no cell is editable, whatever the row.
            public Class getColumnClass(int columnIndex)
            {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex)
            {
                return canEdit [columnIndex];
            }
        }
);
        // White grid, no spacing, no row selection and fixed column order keep the header-only
        // table static.
        adapterTable.setGridColor(new Color(255, 255, 255));
        adapterTable.setIntercellSpacing(new Dimension(0, 0));
        adapterTable.setRowSelectionAllowed(false);
        adapterTable.setShowHorizontalLines(false);
        adapterTable.getTableHeader().setReorderingAllowed(false);
        adapterTableScroll.setViewportView(adapterTable);

        adapterFirmwarePanel.add(adapterTableScroll);
        adapterTableScroll.setBounds(10, 93, 680, 18);

        tabbedPane.addTab("Adapter Firmware", adapterFirmwarePanel);

        backupRestorePanel.setLayout(null);

        restorePanel.setBorder(BorderFactory.createTitledBorder("Restore"));
        restorePanel.setLayout(null);

        // The three radio buttons share restoreModeGroup, so exactly one mode is on; each calls
        // updateRestoreOptions. User Define starts selected, which matches the enabled, ticked
        // option boxes created below.
        restoreModeGroup.add(userDefineRadio);
        userDefineRadio.setSelected(true);
        userDefineRadio.setText("User Define");
        userDefineRadio.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                updateRestoreOptions();
            }
        });
        restorePanel.add(userDefineRadio);
        userDefineRadio.setBounds(460, 130, 200, 30);

        restoreModeGroup.add(userAccountRadio);
        userAccountRadio.setText("User Account");
        userAccountRadio.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                updateRestoreOptions();
            }
        });
        restorePanel.add(userAccountRadio);
        userAccountRadio.setBounds(230, 130, 230, 23);

        restoreModeGroup.add(allRadio);
        allRadio.setText("All");
        allRadio.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                updateRestoreOptions();
            }
        });
        restorePanel.add(allRadio);
        allRadio.setBounds(30, 130, 160, 23);

        deviceConfigCheckBox.setSelected(true);
        deviceConfigCheckBox.setText("Device Configuration");
        restorePanel.add(deviceConfigCheckBox);
        deviceConfigCheckBox.setBounds(30, 170, 280, 23);

        portInstallerCheckBox.setSelected(true);
        portInstallerCheckBox.setText("Network-Port & Installer");
        restorePanel.add(portInstallerCheckBox);
        portInstallerCheckBox.setBounds(380, 170, 280, 23);

        ipAddressCheckBox.setSelected(true);
        ipAddressCheckBox.setText("Network-IP Address");
        restorePanel.add(ipAddressCheckBox);
        ipAddressCheckBox.setBounds(380, 200, 280, 23);

        dnsCheckBox.setSelected(true);
        dnsCheckBox.setText("Network-DNS Server");
        restorePanel.add(dnsCheckBox);
        dnsCheckBox.setBounds(30, 200, 280, 23);

        anmsCheckBox.setSelected(true);
        anmsCheckBox.setText("ANMS");
        restorePanel.add(anmsCheckBox);
        anmsCheckBox.setBounds(30, 230, 280, 23);

        securityCheckBox.setSelected(true);
        securityCheckBox.setText("Security");
        restorePanel.add(securityCheckBox);
        securityCheckBox.setBounds(380, 230, 280, 23);

        portConfigCheckBox.setText("Port Configuration");
        restorePanel.add(portConfigCheckBox);
        portConfigCheckBox.setBounds(380, 290, 280, 23);

        restorePasswordLabel.setText("Password");
        restorePanel.add(restorePasswordLabel);
        restorePasswordLabel.setBounds(20, 80, 230, 20);

        restorePasswordField.setPreferredSize(new Dimension(6, 25));
        restorePasswordField.addKeyListener(new java.awt.event.KeyAdapter()
        {
            public void keyTyped(KeyEvent e)
            {

            }
        });
        restorePanel.add(restorePasswordField);
        restorePasswordField.setBounds(270, 80, 250, 25);

        restoreFilenameLabel.setText("Filename");
        restorePanel.add(restoreFilenameLabel);
        restoreFilenameLabel.setBounds(20, 44, 220, 20);

        restoreFileField.setPreferredSize(new Dimension(6, 25));
        // As with firmware, only a non-empty path is required to enable Restore; the Restore
        // handler checks that the file exists.
        restoreFileField.addKeyListener(new java.awt.event.KeyAdapter()
        {
            public void keyReleased(KeyEvent e)
            {
                String filename = restoreFileField.getText();
                if (!filename.equals(""))
                    restoreButton.setEnabled(true);
                else
                    restoreButton.setEnabled(false);
            }
        });
        restorePanel.add(restoreFileField);
        restoreFileField.setBounds(270, 40, 250, 25);

        dateTimeCheckBox.setSelected(true);
        dateTimeCheckBox.setText("Date/Time");
        restorePanel.add(dateTimeCheckBox);
        dateTimeCheckBox.setBounds(380, 260, 280, 23);

        browseRestoreButton.setText("Browse...");
        browseRestoreButton.setMargin(new Insets(2, 2, 2, 2));
        browseRestoreButton.setPreferredSize(new Dimension(59, 25));
        browseRestoreButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Unlike the firmware browse buttons, a cancelled chooser here keeps the previous
                // path and button state.
                String Filename =chooseFile(true, new MyFileFilter(".conf", "Restore File(*.conf)"));
                if(Filename == null)
                {
                    return;
                }   
                restoreFileField.setText(Filename);
                restoreButton.setEnabled(true);
            }
        });
        restorePanel.add(browseRestoreButton);
        browseRestoreButton.setBounds(530, 40, 130, 25);

        restoreButton.setText("Restore");
        restoreButton.setEnabled(false);
        restoreButton.setMargin(new Insets(2, 4, 2, 4));
        restoreButton.setPreferredSize(new Dimension(51, 25));
        restoreButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                int FileLength;
                // One message is built: bytes 0 to 17 hold the password, byte 18 the option flags,
                // byte 19 stays zero, and the restore file follows from byte 20. A 1000-byte file
                // therefore goes out as 1020 bytes with command 0x24.
                String restoreFilePath = restoreFileField.getText();
                String restorePasswd = new String(restorePasswordField.getPassword());
                
                // An empty path returns silently; the key listener also keeps Restore disabled
                // while the field is empty.
                if(restoreFilePath.length() == 0)
                    return;
                
                File file = new File(restoreFilePath);
                if(!file.exists())
                {
                    CTools.showMessageDialog(MaintenancePanel.this,"file open failed!", "Message", JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                    
                try (FileInputStream in = new FileInputStream(restoreFilePath))
                {
                    // available() supplies the length used both for sizing the buffer and for the
                    // read at offset 20.
                    FileLength = in.available();
                    byte[] buffer = new byte[20 + FileLength];
                    in.read(buffer, 20, FileLength);
                    
                    if(restorePasswd.length() != 0)
                    {
                        // getBytes() uses the platform default charset; a password longer than 18
                        // bytes is cut, and a shorter one leaves the rest of the field zero.
                        System.arraycopy (restorePasswd.getBytes(), 0, buffer, 0, Math.min(restorePasswd.getBytes().length, 18));
                    }
                    
                    // Each ticked option sets one bit, from 0x01 for device configuration up to
                    // 0x80 for date/time. With every box ticked (All mode) Flag is 0xFF; in User
                    // Account mode only the user account box stays ticked, giving 0x40. The
                    // compound assignment keeps 0x80 as the top bit of the signed byte.
                    byte Flag = 0;
                    if(deviceConfigCheckBox.isSelected()) //device configuration
                        Flag |= 0x01;
                    if(portInstallerCheckBox.isSelected()) //port and installer
                        Flag |= 0x02;
                    if(dnsCheckBox.isSelected()) //DNS server
                        Flag |= 0x04;
                    if(ipAddressCheckBox.isSelected()) //ip address
                        Flag |= 0x08;
                    if(anmsCheckBox.isSelected()) //anms
                        Flag |= 0x10;
                    if(securityCheckBox.isSelected()) //Security
                        Flag |= 0x20;
                    if(userAccountCheckBox.isSelected()) //user account
                        Flag |= 0x40;
                    if(dateTimeCheckBox.isSelected()) //datetime
                        Flag |= 0x80;
                    
                    buffer[18] = Flag;
                    ClientFrame.m_rfb.sendExtendProtocol(0x24, buffer, 0,  buffer.length, false);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    CTools.showMessageDialog(MaintenancePanel.this, "Restore failed!", "Message", JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });
        restorePanel.add(restoreButton);
        restoreButton.setBounds(250, 370, 180, 25);

        userAccountCheckBox.setSelected(true);
        userAccountCheckBox.setText("User Account");
        restorePanel.add(userAccountCheckBox);
        userAccountCheckBox.setBounds(30, 260, 280, 23);

        backupRestorePanel.add(restorePanel);
        restorePanel.setBounds(10, 110, 680, 420);

        backupPanel.setBorder(BorderFactory.createTitledBorder("Backup"));
        backupPanel.setLayout(null);

        backupPasswordLabel.setText("Password");
        backupPanel.add(backupPasswordLabel);
        backupPasswordLabel.setBounds(20, 30, 230, 20);

        backupButton.setText("Backup");
        backupButton.setMargin(new Insets(2, 4, 2, 4));
        backupButton.setPreferredSize(new Dimension(47, 25));
        backupButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Backup sends only an 18-byte password field with command 0x23, zero-filled when
                // the password is empty or short and cut to 18 bytes as for Restore.
                String backupPasswd = new String(backupPasswordField.getPassword());
                byte buffer[] = new byte[18];

                if(backupPasswd.length() != 0)
                {
                    System.arraycopy (backupPasswd.getBytes(), 0, buffer, 0, Math.min(backupPasswd.getBytes().length, 18));
                }
                try
                {
                    ClientFrame.m_rfb.sendExtendProtocol(0x23, buffer, 0, buffer.length, false);
                }
                catch (Exception ex)
                {
                    // A send failure is only logged; unlike Restore, no dialog is shown.
                    Logger.getLogger(MaintenancePanel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        backupPanel.add(backupButton);
        backupButton.setBounds(530, 30, 130, 25);

        backupPasswordField.setPreferredSize(new Dimension(6, 25));
        backupPanel.add(backupPasswordField);
        backupPasswordField.setBounds(270, 30, 250, 25);

        backupRestorePanel.add(backupPanel);
        backupPanel.setBounds(10, 10, 680, 83);

        tabbedPane.addTab("Backup/Restore", backupRestorePanel);

        systemOperationPanel.setLayout(null);

        systemOperationGroupPanel.setBorder(BorderFactory.createTitledBorder("System Operation"));
        systemOperationGroupPanel.setLayout(null);

        clearPortNamesButton.setText("Clear Port Names");
        clearPortNamesButton.setMargin(new Insets(2, 4, 2, 4));
        clearPortNamesButton.setPreferredSize(new Dimension(95, 25));
        clearPortNamesButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {

                // Clear Port Names and Reset to Default act at once without confirmation; only
                // System Reset asks first.
                ClientFrame.m_rfb.clearPortNames();
            }
        });
        systemOperationGroupPanel.add(clearPortNamesButton);
        clearPortNamesButton.setBounds(200, 50, 320, 25);

        resetDefaultButton.setText("Reset to Default");
        resetDefaultButton.setMargin(new Insets(2, 4, 2, 4));
        resetDefaultButton.setPreferredSize(new Dimension(91, 25));
        resetDefaultButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                ClientFrame.m_rfb.sendSystemOperation((byte)1);
            }
        });
        systemOperationGroupPanel.add(resetDefaultButton);
        resetDefaultButton.setBounds(200, 120, 320, 25);

        systemResetButton.setText("System Reset");
        systemResetButton.setMargin(new Insets(2, 4, 2, 4));
        systemResetButton.setPreferredSize(new Dimension(79, 25));
        systemResetButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The dialog title is the device message of station 0.
                int response = JOptionPane.showConfirmDialog(MaintenancePanel.this,
                                                             ResourceManager.getInstance().getString("Are you sure you want to reset?"),
                                                             ClientFrame.m_rfb.getDeviceMsg(0),
                                                             JOptionPane.OK_CANCEL_OPTION);
                if (response == JOptionPane.OK_OPTION)
                {
                    // On OK the reset (system operation 3, against 1 for Reset to Default) is sent
                    // first; closing the dialog, exitRfb, the server dialog update and
                    // releaseInstance follow in that order.
                    ClientFrame.m_rfb.closeOSD();
                    ClientFrame.m_rfb.sendSystemOperation((byte)3);
                    m_icardOSD.setVisible(false);
                    m_icardOSD.dispose();
                    ClientFrame.getInstance().exitRfb();
                    ClientFrame.serverdlg.switchButtonStatus(false);
                    ClientFrame.releaseInstance();
                }
            }
        });
        systemOperationGroupPanel.add(systemResetButton);
        systemResetButton.setBounds(200, 190, 320, 25);

        systemOperationPanel.add(systemOperationGroupPanel);
        systemOperationGroupPanel.setBounds(20, 10, 660, 380);

        tabbedPane.addTab("System Operation", systemOperationPanel);

        add(tabbedPane);
        tabbedPane.setBounds(0, 0, 700, 580);

        portConfigCheckBox.setVisible(false);
        // rebuild the port tree whenever the adapter firmware tab is selected
        DefaultSingleSelectionModel defaultModel = new DefaultSingleSelectionModel()
        {
            @Override
            public void setSelectedIndex(int index)
            {
                // The index still selected is read before super changes it. Being on tab 1 when
                // any selection is made clears upgradeDongleFlag, and selecting tab 1 calls
                // ShowTree before the switch so the tab opens on a fresh tree; since the flag is
                // cleared first, reselecting tab 1 also rebuilds it and drops OK/FAILED labels.
                int i = tabbedPane.getSelectedIndex();
                if (i == 1) upgradeDongleFlag=false;  //leaving the adapter firmware tab
                if (index == 1) ShowTree();
                super.setSelectedIndex(index); 
            }
        };
        
        // setModel swaps only the selection model; tabs added earlier stay, and every later
        // selection, including setTabbedPaneSelectedPage, runs through the override above.
        tabbedPane.setModel(defaultModel);
        // check box selection by mouse click
        portTree.addMouseListener(new NodeSelectionListener(this, portTree));
        // With the root hidden, station nodes form the top level and row 0 is the first station.
        portTree.setRootVisible(false);
        
        
        // initial the firmware upgrade flag
        upgradeDongleFlag = false;
        // The flag was just cleared, so the first build always fills the tree at construction.
        ShowTree();
    }

    public void setTabbedPaneSelectedPage(int pageNum)
    {
        // Routed through the custom selection model, so choosing page 1 rebuilds the port tree.
        tabbedPane.setSelectedIndex(pageNum);
    }

    
    /**
     * 
     * Show dev status on the tree
     */
    public void ShowTree()
    {
    	// Each call builds a new model instead of updating the old one, so earlier ticks are lost.
    	// Stations are read from 0 to 15 and the scan stops at the first station reporting no
    	// ports, hiding any after it; each port with power status 1 gets a child node and other
    	// ports get none.
    	if (upgradeDongleFlag) return;
    	
        iCardTreeNode rootInfo = new iCardTreeNode("root",0xFF,0xFF);
        CheckNode checkRoot = new CheckNode(rootInfo, true, false);
        
        for (int i = 0;i < 16;i++)
        {
            if (ClientFrame.m_rfb.m_iCard.portNo[i] == 0) break;
            
            String iCardType = ClientFrame.m_rfb.getDeviceMsg(i);
            String iCardMainVer = "";
            if(iCardType.equals("Unknown")){
            	iCardMainVer = "Unknown";
            }else{
	            iCardMainVer = ClientFrame.m_rfb.getMainVersion(i);
            }
            // Station labels carry three fields, type, type again in the product column, and main
            // version, which formatTreeLabel later splits on whitespace. Left-aligning the first
            // field means the split yields exactly three tokens from index 0, provided no value
            // contains spaces; Unknown stations only get wider columns.
            String stationLabel = "";
            if(iCardType.equals("Unknown")){
	            stationLabel = String.format("%-33s%30s%30s", iCardType, iCardType,  iCardMainVer);
            }else{
            	stationLabel = String.format("%-15s%15s%30s", iCardType, iCardType,  iCardMainVer);
            }

            iCardTreeNode stationInfo = new iCardTreeNode(stationLabel, i, 0xFF);
            
            CheckNode stationNode = new CheckNode(stationInfo, true, false);
            
            checkRoot.add(stationNode);
            for (int j = 0; j < ClientFrame.m_rfb.m_iCard.portNo[i]; j++)
            {
                if(ClientFrame.m_rfb.getPowerStatus(i,j)==1)
                {
                    String adapterType = "";
                    String adapterVersion = "";
                    // Ports of an Unknown station are labelled Unknown without querying adapter
                    // type or version.
                    if(iCardType.equals("Unknown")){
                    	adapterType = "Unknown";
                    	adapterVersion = "Unknown";
                    }else{
	                	adapterType = ClientFrame.m_rfb.getAdapterType(i, j);
	                    adapterVersion = ClientFrame.m_rfb.getAdapterVersion(i, j);
                    }
                    // Port labels start with a right-aligned type and end with 30 blanks, so
                    // splitting on whitespace gives an empty first token, as in ["", type,
                    // version]; formatTreeLabel therefore reads port fields from index 1.
                    String portLabel = "";
                    if(adapterType.equals("Unknown")){
                    	portLabel = String.format("%20s%30s%30s",   adapterType,   adapterVersion, "");
                    }else{
	                    portLabel = String.format("%20s%33s%30s",   adapterType,   adapterVersion, "");
                    }
                    
                    iCardTreeNode portInfo = new iCardTreeNode(portLabel,i,j);
                    CheckNode portNode = new CheckNode(portInfo,false,false);
                    stationNode.add(portNode);
                }
            }
        }

        // The renderer is set on every rebuild; NodeSelectionListener casts the tree's renderer to
        // CheckRenderer, and single selection keeps one highlighted row.
        DefaultTreeModel model = new DefaultTreeModel(checkRoot);
        portTree.setModel(model);
        portTree.setCellRenderer(new CheckRenderer());
        portTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        portTreePanel.expandTree(portTree);
    }
    
    /**
     * Shows an open dialog to choose a file
     *
     * @param open boolean,
     *        FileFilter fileNameFilter,
     * @return filename, or null if cancelled.
     */
    final String chooseFile(boolean open,  FileFilter fileNameFilter)
    {
        // A new chooser is created on every call; the filter, when given, is added to the
        // choosable filters without removing the all-files option.
        JFileChooser fileChooser = new JFileChooser();

        fileChooser.setCurrentDirectory (lastDirectory);

        if (fileNameFilter != null)
            fileChooser.addChoosableFileFilter(fileNameFilter);

        int returnValue = fileChooser.showOpenDialog(this);

        if (returnValue == JFileChooser.APPROVE_OPTION)
        {
            // The chosen file itself is kept; setCurrentDirectory on a path that is not a
            // directory uses its parent, so the next dialog opens in the folder of the last pick.
            lastDirectory = fileChooser.getSelectedFile();
            return fileChooser.getSelectedFile().getPath();
        }
        return null;
    }

    /**
     * As user input a file for iCard, firstly to validate it
     *
     * @param version initial version, replaced by the version found in the file
     * @return is the file successfully validated
     */
    final boolean validateFirmwareFile(String version)
    {
        // Checks run in this order: the file exists, is non-empty, is at most 0x800000 bytes, can
        // be read, starts with the expected little-endian magic word, lists 1 to 16 entries, and
        // one entry name contains VERSION_V. Each failure shows a message and returns false; on
        // success the caller reads the file again.
        String filename = deviceFileField.getText();
        
        File file = new File(filename);
        if(!file.exists())
        {
            CTools.showMessageDialog(this, "file open failed!", "Message", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        long filesize = file.length();
        if(filesize == 0)
        {
            CTools.showMessageDialog(this, "Firmware file format Error.", "Message", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        
        if (filesize > 0x800000)
        {
            CTools.showMessageDialog(this, "Firmware file too large!", "Message", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        
        byte[] ImgTemp = new byte[(int) filesize];

        try (FileInputStream in = new FileInputStream(file))
        {
            in.read(ImgTemp);
        }
        catch (Exception e)
        {
            System.out.println("Failed to read the icard upgrade file!");
            e.printStackTrace();
            CTools.showMessageDialog(this, "file open failed!", "Message", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        
        int index = 0;
        int nID = CTools.getIntLittle(ImgTemp, 0);
        if (nID != 0x4B491516)
        {
            CTools.showMessageDialog(this, "Firmware file format Error.", "Message",JOptionPane.INFORMATION_MESSAGE);
            return false;
         }
        index += 4;

        int filenum = CTools.getIntLittle(ImgTemp, 4);
        if (filenum <= 0 || filenum > 16)/*not more than 16*/
        {
            CTools.showMessageDialog(this, "File number invalid!", "Message",JOptionPane.INFORMATION_MESSAGE);
            return false;
         }
        index += 4;

        int len = 0;
        int nameLength = 48;
        // The array always has 16 slots, and filenum was capped at 16 above, so the loop stays
        // inside it.
        String FileNameList[] = new String[16];//filelist
        // Entry layout: a 4-byte little-endian data length, a 48-byte name, then the length plus
        // 16 more bytes. For an entry at offset 8 with length 1000, the name is read at 12 and the
        // next entry starts at 12 + 1000 + 48 + 16 = 1076.
        for(int j=0; j<filenum; j++)
        {
            //len = length of firmware
            len = CTools.getIntLittle(ImgTemp, index);
            index += 4;
            FileNameList[j] = CTools.convert2String(ImgTemp, index, nameLength);
            index += (len + nameLength + 16); //jump to  next
        }
        // The first name containing VERSION_V supplies the five characters after the tag, so a
        // name ending "VERSION_V12345" gives "12345"; later matching names are ignored.
        String versionTag = "VERSION_V";
        index = 0;
        for(int i=0; i<filenum; i++)
        {
            index = FileNameList[i].indexOf(versionTag);
            if (index != -1)
            {
                index += versionTag.length();
                version = FileNameList[i].substring(index, index+5);
                break;
            }
        }
        
        if(version == null)
        {
            CTools.showMessageDialog(this, "Firmware file format Error.", "Message",JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        
        //check version
        if (checkVersionCheckBox.isSelected())
        {
            // The file version is read as digit, digit, three digits; the current version takes
            // digits at positions 1, 3 and 5 to 7, so a current string shaped like "v1.2.003"
            // gives 1, 2 and 3. Both are rebuilt as one integer and compared: file "12004" gives
            // 12004 against 12003 and passes, while an equal or lower version is refused.
            String curVer = ClientFrame.m_rfb.config.getVersion();
                
            int ver1 = Integer.parseInt(version.substring(0, 1));
            int ver2 = Integer.parseInt(version.substring(1, 2));
            int ver3 = Integer.parseInt(version.substring(2, 5));
            
            int cur1 = Integer.parseInt(curVer.substring(1, 2));
            int cur2 = Integer.parseInt(curVer.substring(3, 4));
            int cur3 = Integer.parseInt(curVer.substring(5, 8));
            
            int curv = Integer.parseInt(String.format("%d%d%03d", cur1, cur2, cur3));
            
            int confv = Integer.parseInt(String.format("%d%d%03d", ver1, ver2, ver3));
            
            if (confv <= curv)
            {
                CTools.showMessageDialog(this, "New Firmware version is lower than current.", "Message",JOptionPane.INFORMATION_MESSAGE);
                return false;
            }
        }
        return true;
    }

    /**
     * As user changes restore mode, correspondingly enables and selects the option check boxes
     *
     * @param
     * @return
     */
    final void updateRestoreOptions()
    {
        // User Define enables the boxes and ticks them all; All disables them with all ticked;
        // User Account disables them and unticks all but the user account box, which every mode
        // leaves ticked. Returning to User Define therefore re-ticks everything and discards
        // earlier custom choices.
        boolean enable = false;
        boolean select = true;
        
        if(userDefineRadio.isSelected())
            enable = true;
        
        if(userAccountRadio.isSelected())
            select = false;
        
        deviceConfigCheckBox.setEnabled(enable);
        portInstallerCheckBox.setEnabled(enable);
        ipAddressCheckBox.setEnabled(enable);
        dnsCheckBox.setEnabled(enable);
        anmsCheckBox.setEnabled(enable);
        securityCheckBox.setEnabled(enable);
        dateTimeCheckBox.setEnabled(enable);
        userAccountCheckBox.setEnabled(enable);
        
        deviceConfigCheckBox.setSelected(select);
        portInstallerCheckBox.setSelected(select);
        ipAddressCheckBox.setSelected(select);
        dnsCheckBox.setSelected(select);
        anmsCheckBox.setSelected(select);
        securityCheckBox.setSelected(select);
        dateTimeCheckBox.setSelected(select);
        userAccountCheckBox.setSelected(true);
    }
    
    /**
     * Handles the dongle upgrade status message.
     * @param buffer
     */
    public void onUpgradeDongleStatus(byte buffer[])
    {
        // The status type is the top three bits of the little-endian short at offset 0: 0x0000
        // gives type 0, 0x2000 type 1 and 0x4000 type 2. Type 0 uploads the adapter file, type 1
        // is ignored, and every type from 2 to 7 is handled as the final result.
        int nCic = CTools.getShortLittle(buffer, 0);
        
        int type = ((nCic >> 13) & 7);

        if (type == 0)
        {
            boolean bTooLarge = false;
            
            // The path is read from the field when the status arrives, not when Upgrade was
            // pressed. The 0x500000-byte (5 MiB) cap matches loadVersionMap and keeps the int cast
            // in range; a file that cannot be opened lands in the failure message below.
            String filename = adapterFileField.getText();
            File file = new File(filename);
            long filesize = file.length();
            if (filesize > 0x500000)
            {
                bTooLarge = true;
            }
            else
            {
                byte[] ImgTemp = new byte[(int) filesize];
                try (FileInputStream in = new FileInputStream(file))
                {
                    ClientFrame.m_rfb.incrementalUpdateTimer.stop();
                    in.read(ImgTemp);
                    // Marks this client as the one that started the upload; only with this set is
                    // a later result status handled.
                    ClientFrame.m_bDongleUpgradeLauncher = true;
                    ClientFrame.getInstance().dealUploadDongleFirmware(ImgTemp, (int)filesize);
                }
                catch (Exception ex)
                {
                    // read or upload failure: as a failed upload
                    CTools.showMessageDialog(this, "Firmware upgrade failed!", "Message", JOptionPane.INFORMATION_MESSAGE);
                    ClientFrame.m_rfb.incrementalUpdateTimer.start();
                }
            }
            
            if (bTooLarge == true)
            {
                CTools.showMessageDialog(this, "Firmware file too large!", "Message", JOptionPane.INFORMATION_MESSAGE);
            }
        }
        else if (type == 1)
        {
            // nothing to do
        }
        else
        {
            // A result without a preceding upload from this client is ignored. Clearing the flag
            // makes each result handled once, and setting upgradeDongleFlag stops ShowTree from
            // wiping the OK/FAILED labels until the adapter tab is left.
            if (!ClientFrame.m_bDongleUpgradeLauncher) return;
            
            ClientFrame.m_bDongleUpgradeLauncher = false;
            
            upgradeDongleFlag =true;
            
            ClientFrame.m_rfb.m_dwFlag|=0x100;
            
            // The result buffer uses the request's offsets: station results at 2, port results at
            // 4 + 2 × station. Only ticked nodes get a status, and the ticks are read as they are
            // now, not as they were when the request went out.
            DefaultTreeModel model = (DefaultTreeModel) portTree.getModel();
            CheckNode root = (CheckNode) model.getRoot();
            Enumeration children = root.children();
            boolean bError = false;
            while (children.hasMoreElements())
            {
                CheckNode iCardNode = (CheckNode) children.nextElement();
                iCardTreeNode itn = null;
                if (iCardNode.isSelected == true)
                {
                    itn = (iCardTreeNode) iCardNode.getUserObject();
                    boolean bFailed = CRfbClient.isStationUpgradeFailed(buffer, 2, itn.station);
                    String infoStatus = "OK";
                    if (bFailed)
                    {
                        bError = true;
                        infoStatus = "FAILED";
                    }
                    String label = itn.getLabel();
                    // "OK" and "FAILED" contain no dot, so formatTreeLabel puts them in the status
                    // column.
                    label = formatTreeLabel(label, infoStatus, true);
                    itn.setLabel(label);
                }
                Enumeration ports = iCardNode.children();
                while (ports.hasMoreElements())
                {
                    iCardNode = (CheckNode) ports.nextElement();
                    if (iCardNode.isSelected == true)
                    {
                        itn = (iCardTreeNode) iCardNode.getUserObject();
                        
                        int station = itn.station;
                        int port = itn.port;
                        boolean bFailed = CRfbClient.isPortUpgradeFailed(buffer, 4 + (station << 1), station, port);

                        String infoStatus = "OK";
                        if (bFailed)
                        {
                            bError = true;
                            infoStatus = "FAILED";
                        }
                        String label = itn.getLabel();
                        label = formatTreeLabel(label, infoStatus, false);
                        itn.setLabel(label);
                    }
                }
            }
            
            model.reload();
            portTreePanel.expandTree(portTree);
            
            // Any failed node reports 1 to onDongleUpgradeFinished, otherwise 0; the update timer
            // stopped before the upload is then restarted.
            ClientFrame.getInstance().onDongleUpgradeFinished(bError ? 1 : 0);
            ClientFrame.m_rfb.incrementalUpdateTimer.start();
        }
    }

    /**
     * According to adapterFileField.getText(), to read ImgFile from IO, and parse file and set the main container:
     * versionMap.
     *
     * @param
     * @return  Is the map successfully loaded.
     */
    final boolean loadVersionMap()
    {
        // The adapter file uses the same entry layout as device firmware, but with a different
        // magic word, up to 256 entries and at most 0x500000 bytes. Any exception returns false
        // with a message, including a name without '_' or '.'.
        String filename =adapterFileField.getText();
        // status stays true unless the catch runs or the close in finally fails. The early returns
        // inside the try still pass through the finally block.
        boolean status = true;
        File file = new File(filename);
        if(!file.exists())
        {
            CTools.showMessageDialog(this, "file open failed!", "Message", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        long filesize = file.length();
        if(filesize == 0)
        {
            CTools.showMessageDialog(this, "Firmware file format Error.", "Message", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        
        if (filesize > 0x500000)
        {
            CTools.showMessageDialog(this, "Firmware file too large!", "Message", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        
        byte[] ImgTemp = new byte[(int) filesize];
        FileInputStream in = null;
        try
        {
             in = new FileInputStream(file);
             in.read(ImgTemp);
             in.close();
        
            int index = 0;
            int nID = CTools.getIntLittle(ImgTemp, 0);
            if (nID != 0x4B481516)
            {
                CTools.showMessageDialog(this, "Firmware file format Error.", "Message", JOptionPane.INFORMATION_MESSAGE);
                return false;
            }
            index += 4;

            int filenum = CTools.getIntLittle(ImgTemp, 4);
            if (filenum <= 0 || filenum > 256)/*not more than 256*/
            {
                CTools.showMessageDialog(this, "File number invalid!", "Message", JOptionPane.INFORMATION_MESSAGE);
                return false;
            }
            index += 4;

            int len = 0;
            int nameLength = 48;
            String FileNameList[] = new String[256];  //filelist
            for (int j = 0; j < filenum; j++)
            {
                //len=length of the firmware
                len = CTools.getIntLittle(ImgTemp, index);
                index += 4;
                FileNameList[j] = CTools.convert2String(ImgTemp, index, nameLength);
                index += (len + nameLength + 16); //jump to next firmware
            }
            
            // The map is cleared only after the header and all entry names have been parsed, so a
            // file failing before this point keeps the previous map, while one failing in the loop
            // below leaves it partly filled.
            versionMap.clear();
            
            for (int i = 0; i < filenum; i++)
            {
                String entryName = FileNameList[i];
                
                // Names containing KA or KH map the text before the first '_' to the five
                // characters before the first '.'; a name like "KA7120_X_12345.bin" gives KA7120 →
                // 12345. Other entries add nothing.
                if (entryName.contains("KA") || entryName.contains("KH"))
                {
                    String modelName = entryName.substring(0, entryName.indexOf('_'));
                    
                    int dot = entryName.indexOf('.');
                    String verString = entryName.substring(dot-5, dot);
                    
                    versionMap.put(modelName, verString);
                }
                // Each pair of models shares one version: whichever member is known is copied to
                // the other. This runs after every entry, and when both are present the first
                // member's value wins and overwrites the second's own entry.
                String version;
                if ((version =(String)versionMap.get("KA7120")) != null)
                    versionMap.put("KA9120", version);
                else if ((version =(String)versionMap.get("KA9120")) != null)
                    versionMap.put("KA7120", version);
                if ((version =(String)versionMap.get("KA7170")) != null)
                    versionMap.put("KA9171", version);
                else if ((version =(String)versionMap.get("KA9171")) != null)
                    versionMap.put("KA7170", version);
                if ((version =(String)versionMap.get("KA7130")) != null)
                    versionMap.put("KA9130", version);
                else if ((version =(String)versionMap.get("KA9130")) != null)
                    versionMap.put("KA7130", version);
            }
        }
        catch (Exception e)
        {
            CTools.showMessageDialog(this, e instanceof java.io.IOException ? "file open failed!" : "Firmware file format Error.", "Message", JOptionPane.INFORMATION_MESSAGE);
            status = false;
        } finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                } catch (Exception e)
                {
                    System.out.println("failed to close file.");
                    status = false;
                }
            }
        }
        return status;
    }
    
    /**
     * According the input parameter, to format version key-value pair inverse map's value.
     *
     * @param modelName,
     * @return  Formatted version.
     */
    final String formatVersion(String modelName)
    {
        // KA9170B is looked up under KA7170's entry.
        if (modelName.equals("KA9170B"))
             modelName = "KA7170";
         // An empty map, or a model that is not in it, gives null; callers treat null as no
         // version.
         if(versionMap.size() == 0)
             return null;

         String version = (String) versionMap.get(modelName);
         if (version != null)
         {
             // Dots go after the first and second characters, so "12345" becomes "1.2.345";
             // versions from loadVersionMap are always five characters.
             int len = version.length();
             char[] buffer = new char[len+2];
             version.getChars(0, 1, buffer, 0);
             buffer[1] = '.';
             version.getChars(1, 2, buffer, 2);
             buffer[3] = '.';
             version.getChars(2, len, buffer, 4);
             version = new String(buffer);
         }
         return version;
    }
    
    /**
     * Format label size,in order to align the status.
     *
     * @param label, rawStatus, isStation.
     * @return  Formatted status.
     */
    static String formatTreeLabel(String label, String rawStatus, boolean isStation)
    {
        // Labels are rebuilt from whitespace-split tokens, so each field must be one word. A value
        // containing a dot or "Unknown" counts as a version and goes in the version column; other
        // text such as "OK" or "FAILED" is a status and goes in the status column. A label whose
        // token count matches no case is returned unchanged.
        String status = label;
        String REGEX = "\\s+";
        if (isStation)
        {
            if(rawStatus.equals("Unknown"));
            
                // Station columns: type left-aligned in 15, product 15, main version 30, firmware
                // version 35, status 35. A fresh three-token label gets either the version or the
                // status. With four tokens the other column keeps what it had: "T T 1.2.3 OK"
                // given "1.2.345" becomes version "1.2.345" followed by status "OK".
                String formatter =  "%-15s%15s%30s%35s%35s";
                
                if (label != null)
                {
                    String iCardType;
                    String iCardProductName;
                    String iCardMainVer;
                    String[] stationArray = label.split(REGEX);
                    switch (stationArray.length)
                    {
                        case 3:
                            iCardType = stationArray[0];
                            iCardProductName = stationArray[1];
                            iCardMainVer = stationArray[2];
                            if (rawStatus.contains(".") || rawStatus.contains("Unknown"))
                            {
                                status = String.format(formatter, iCardType, iCardProductName, iCardMainVer, rawStatus, "");
                            }else{
                            	status = String.format(formatter, iCardType, iCardProductName, iCardMainVer, "", rawStatus);
                            }
                            break;
                        case 4:
                            iCardType = stationArray[0];
                            iCardProductName = stationArray[1];
                            iCardMainVer = stationArray[2];
                            String preFwVer = stationArray[3];
                            if (!rawStatus.contains(".") && !rawStatus.contains("Unknown"))
                            {
                                if(preFwVer.contains(".") || preFwVer.contains("Unknown")){
                                	status = String.format(formatter, iCardType, iCardProductName, iCardMainVer, preFwVer, rawStatus);
                                }else{
                                	status = String.format(formatter, iCardType, iCardProductName, iCardMainVer, "", rawStatus);
                                }
                            }else{
                            	if(preFwVer.contains(".") || preFwVer.contains("Unknown")){
                            		status = String.format(formatter, iCardType, iCardProductName, iCardMainVer, rawStatus, "");
                                }else{
                                	status = String.format(formatter, iCardType, iCardProductName, iCardMainVer, rawStatus, preFwVer);
                                }
                            }
                            break;
                    }
                }
        }
        else
        {
          
                // Port columns are type, current version, upgrade version and status, with
                // narrower widths when rawStatus is Unknown. Fields start at index 1 because the
                // right-aligned type leaves an empty first token.
                String formatter;
                if(rawStatus.equals("Unknown")){
                	formatter =  "%20s%30s%33s%35s";
                }else{
                	formatter =  "%20s%33s%35s%35s";
                }
                
                if (label != null)
                {
                    String adapterType;
                    String adapterVersion;
                    String upgradeVersion;
                    String updateStatus;
                    String[] portArray = label.split(REGEX);
                    switch (portArray.length)
                    {
                        // A fresh port label has just type and version; besides dotted versions
                        // and Unknown, "NA" also goes into the upgrade-version column here.
                        case 3:
                            adapterType = portArray[1];
                            adapterVersion = portArray[2];
                            if (!rawStatus.contains(".") && !rawStatus.contains("Unknown") && !rawStatus.contains("NA"))
                            {
                                 status = String.format(formatter, adapterType, adapterVersion, "", rawStatus);
                            }else{
                            	 status = String.format(formatter, adapterType, adapterVersion, rawStatus, "");
                            }
                            break;
                        // One extra column is already filled; as with stations, the new value
                        // takes its own column and the other column keeps its token.
                        case 4:
                            adapterType = portArray[1];
                            adapterVersion = portArray[2];
                            updateStatus = portArray[3];
                            if (!updateStatus.contains(".") && !updateStatus.contains("Unknown"))
                            {
                                if(!rawStatus.contains(".") && !rawStatus.contains("Unknown")){
                                    status = String.format(formatter, adapterType, adapterVersion, "", rawStatus);
                                }else{
                                    status = String.format(formatter, adapterType, adapterVersion, rawStatus, updateStatus);
                                }
                            }else{
                            	if(!rawStatus.contains(".") && !rawStatus.contains("Unknown")){
                                    status = String.format(formatter, adapterType, adapterVersion, updateStatus, rawStatus);
                                }else{
                                    status = String.format(formatter, adapterType, adapterVersion, rawStatus, "");
                                }
                            }
                            break;
                        // With both columns filled, the token is swapped in place: a status
                        // replaces the old status text and a version the old upgrade version,
                        // keeping the existing spacing.
                        case 5:
                            upgradeVersion = portArray[3];
                            updateStatus = portArray[4];
                            if (!rawStatus.contains(".") && !rawStatus.contains("Unknown"))
                            {
                                 status = label.replace(updateStatus, rawStatus);
                            }else{
                            	 status = label.replace(upgradeVersion, rawStatus);
                            }
                            break;
                    }
                }
            }
        return status;
    }
}
