/*
 * Builds the main settings window: a black top bar holding six tab labels plus help and logout,
 * and two layered panes below it, with tree panels on the left and content panels on the right.
 * Every panel is created once in the constructor and stacked. Clicking a tab runs selectComponent,
 * which swaps icons, hides tabs whose bits are clear in ClientFrame.m_rfb.m_dwFlag and respaces
 * the rest. The handler then brings the matching content panel and tree to the front. State is
 * shared through ClientFrame statics (m_rfb, its m_iCard and config), and the class also holds
 * paired index tables, input range checks, a config sender and byte-array copy helpers.
 */
package alvodor;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class IcardDialog extends javax.swing.JDialog {

    private JLabel logoLabel,deviceMgtLabel,downloadLabel,helpLabel,logLabel,logoutLabel,maintenanceLabel,portAccessLabel,userMgtLabel;
    private JSeparator separator;
    private javax.swing.JPanel topPanel;
    /** Component Numbers. */
    public static final int PORT_ACCESS_COMP = 0;

    public static final int USER_MGT_COMP = 1;

    public static final int DEVICE_MGT_COMP = 2;

    public static final int LOG_COMP = 3;

    public static final int DEVICE_MAINTENACE_COMP = 4;

    public static final int APP_DOWNLOAD_COMP = 5;

    /**
     * tabLabels, selectedIcons and unselectedIcons are parallel arrays indexed by the *_COMP
     * constants; the length 6 is hard-coded in the constructor and in both selectComponent loops,
     * so adding a tab means changing all of them.
     */
    private JLabel tabLabels[];
    private ImageIcon[] selectedIcons;
    private ImageIcon[] unselectedIcons;
    

    JLayeredPane leftPane, rightPane;
        public PortAccessDlg m_portAccessDlg;
        public UserMgtDlg m_userMgtDlg;
        public LogPanel m_logDlg;
        public DeviceMgtPanel m_deviceMgtDlg;
        public MaintenancePanel m_maintenanceDlg;
        public portTreePanel m_portTreeDlg;
        public userTreePanel m_userTreeDlg;
	public DownloadPanel m_downloadDlg;

    	/** Current chosen Station. */
	public static int m_currentStation = 0;
	
	/** Current chosen Port. */
	public static int m_currentPort = 255;
        /** User Index. */
        public int m_userIndex;

	/**
	 * Allocated by saveConfig on first use at 30720 bytes and then reused for every later save.
	 */
	private byte[] configData = null;  // buffer for storing data
	
        /** Is access copy loaded. */
        boolean accessLoaded = true;
	
	/** User tab state flag. */
	boolean userTabActive = false;
	
	/** Status of the quick view loading. */
	boolean quickViewLoaded = true;
	
	/** Device quick view modification flag. */
	boolean deviceSettingsChanged = false;

    	/**
	 * The current selected label.
	 */
	public int selectedcomp = PORT_ACCESS_COMP;

    	
	/**
	 * Inverts UItoOSLan: OSLanToUI[UItoOSLan[u]] == u for each u from 0 to 12. For example,
	 * OSLanToUI[2] is 4 and UItoOSLan[4] is 2. Every other slot holds -1. It has 37 entries,
	 * indices 0 to 36, so any larger index throws ArrayIndexOutOfBoundsException.
	 */
	public static int[] OSLanToUI = {
		0,
		0x07,
		0x04,
		0x02,
		0x0A,
		0x08,
		0x0C,
		0x01,
		0x0B,
		-1,		
		-1,
		-1,		
		-1,		
		-1,
		-1,		
		-1,
		-1,		
		-1,
		0x05,
		-1,
		0x06,
		-1,		
		-1,
		-1,
		-1,		
		-1,
		-1,		
		0x09,
		-1,		
		-1,
		0x03,
		-1,		
		-1,
		-1,
		-1,		
		-1,
		-1,		
	};
    
	/**
	 * It has 13 entries indexed by UI position 0 to 12, and each value is a slot of OSLanToUI that
	 * points back to that position.
	 */
	public static int[] UItoOSLan = {
		0x00,
		0x07,
		0x03,
		0x1E,
		0x02,
		0x12,
		0x14,
		0x01,
		0x05,
		0x1B,
		0x04,
		0x08,
		0x06
	};
	
	/**
	 * Inverts UIToLocalKBLan: LocalKBLanToUI[UIToLocalKBLan[u]] == u for u from 0 to 13. For
	 * example, LocalKBLanToUI[3] is 5 and UIToLocalKBLan[5] is 3. The remaining slots are -1, and
	 * its 38 entries cover indices 0 to 37.
	 */
	public static int[] LocalKBLanToUI = {
		0,
		1,
		2,
		5,
		3,
		8,
		11,
		9,
		13,
		12,
		-1,		
		-1,
		-1,		
		-1,
		-1,		
		-1,
		-1,		
		-1,
		-1,
		6,
		-1,
		7,
		-1,		
		-1,
		-1,
		-1,		
		-1,
		-1,		
		10,
		-1,		
		-1,
		4,
		-1,		
		-1,
		-1,
		-1,		
		-1,
		-1,		
	};
    
	/**
	 * It has 14 entries, UI positions 0 to 13, one more than UItoOSLan, so the two table pairs are
	 * not interchangeable.
	 */
	public static int[] UIToLocalKBLan = {
		0x00,
		0x01,
		0x02,
		0x04,
		0x1F,
		0x03,
		0x13,
		0x15,
		0x05,
		0x07,
		0x1C,
		0x06,
		0x09,
		0x08
	};

    public  IcardDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        // Preferred and maximum size stay at 925 by 700. initComponents later lowers the minimum
        // to 800 by 600 and makes the dialog non-resizable, and pack sizes the window from the
        // preferred size.
        Dimension  curSize =  new Dimension(925,700);
        this.setPreferredSize(curSize);
        this.setMaximumSize(curSize);
        this.setMinimumSize(curSize);
        // Must run first, because the labels and topPanel it creates are read below, both for
        // tabLabels and for the pane geometry.
        initComponents();
        
        // initializing labels to an array and creating icons based on tabnumber
        // selected / unselected array have the index number for which type of image needs to be choosed
        
        String selected[]={"/res/t_portaccess_oranhtm.gif","/res/t_usermanage_oranhtm.gif",
                          "/res/t_devicemanage_oranhtm.gif","/res/t_log_oranhtm.gif",
                          "/res/t_maintenance_oranhtm.gif","/res/t_download_oranhtm.gif"};

        String unselected[]={"/res/t_portaccess.gif","/res/t_usermanage.gif",
                          "/res/t_devicemanage.gif","/res/t_log.gif",
                          "/res/t_maintenance.gif","/res/t_download.gif"};
        tabLabels=new JLabel[6];
        selectedIcons=new ImageIcon[6];
        unselectedIcons=new ImageIcon[6];
        tabLabels[PORT_ACCESS_COMP]=portAccessLabel;
        tabLabels[USER_MGT_COMP]=userMgtLabel;
        tabLabels[DEVICE_MGT_COMP]=deviceMgtLabel;
        tabLabels[LOG_COMP]=logLabel;
        tabLabels[DEVICE_MAINTENACE_COMP]=maintenanceLabel;
        tabLabels[APP_DOWNLOAD_COMP]=downloadLabel;
        for(int i=0;i<6;i++){
            selectedIcons[i]=new ImageIcon(this.getClass().getResource(selected[i])) ;
            unselectedIcons[i]=new ImageIcon(this.getClass().getResource(unselected[i])) ;
        }
        // Needs tabLabels filled and ClientFrame.m_rfb set, since selectComponent reads m_dwFlag.
        // No content panel exists yet, and selectComponent does not touch any.
        selectComponent(PORT_ACCESS_COMP);
        // Get the current station and port
        m_currentStation = ClientFrame.m_rfb.m_iCard.m_nCurrentStation;
        m_currentPort = ClientFrame.m_rfb.m_iCard.m_nCurrentPort;
        // Build our Layered Panes. 
        leftPane = new JLayeredPane();
        rightPane = new JLayeredPane();
        add(leftPane);
        add(rightPane);
        // Setup the bounds of the panes.
        Rectangle bounds = getBounds();
        Insets insets = getInsets();
        Rectangle paneBounds=topPanel.getBounds();
        int width = bounds.width - (insets.left + insets.right);
        int height = bounds.height - (insets.top + insets.bottom);
        // Worked example: with bounds of 925 by 700 and zero insets, the top panel height of 70
        // gives a left pane at (0,70) sized 209 by 630 and a right pane at (209,70) sized 716 by
        // 630.
        height=height-paneBounds.height;
        int ypos= paneBounds.height;
        int xpos=paneBounds.x;
        leftPane.setBounds(xpos,ypos, 209, height);
        paneBounds = leftPane.getBounds();
        width = bounds.width - (insets.left + insets.right);
        height=paneBounds.height;
        width = width - paneBounds.width;

        // The left pane's width serves as the right pane's x. That equals the left pane's right
        // edge only because xpos, the top panel's x, is 0.
        rightPane.setBounds(paneBounds.width,paneBounds.y, width, height);
        paneBounds=rightPane.getBounds();
        // Now that the panes have been set. Start adding actual pane data.
        m_portAccessDlg = new PortAccessDlg(this);
        m_userMgtDlg = new UserMgtDlg(this);
        m_deviceMgtDlg = new DeviceMgtPanel(this);
        m_logDlg = new LogPanel(this);
        m_maintenanceDlg = new MaintenancePanel(this);
        m_downloadDlg = new DownloadPanel(this);
        
        // All six panels share layer 1 and stay added. Which one shows is decided only by
        // moveToFront within that layer, so switching tabs neither removes nor hides any panel.
        rightPane.add(m_portAccessDlg,new Integer(1));
        rightPane.add(m_userMgtDlg,new Integer(1));
        rightPane.add(m_deviceMgtDlg,new Integer(1));
        rightPane.add(m_logDlg,new Integer(1));
        rightPane.add(m_maintenanceDlg,new Integer(1));
        rightPane.add(m_downloadDlg,new Integer(1));
        // In the example above, each content panel is placed at (10,10) with a size of 711 by 625.
        m_portAccessDlg.setBounds(10,10, paneBounds.width-5,paneBounds.height-5);
        m_userMgtDlg.setBounds(10,10, paneBounds.width-5,paneBounds.height-5);
        m_deviceMgtDlg.setBounds(10,10, paneBounds.width-5,paneBounds.height-5);
        m_logDlg.setBounds(10,10, paneBounds.width-5,paneBounds.height-5);
        m_maintenanceDlg.setBounds(10,10, paneBounds.width-5,paneBounds.height-5);
        m_downloadDlg.setBounds(10,10, paneBounds.width-5,paneBounds.height-5);

        m_portTreeDlg=new portTreePanel(this);
        m_userTreeDlg=new userTreePanel(this);
        // Both trees sit on layer 2 and each fills the whole left pane, so moveToFront again picks
        // the visible one.
        leftPane.add(m_portTreeDlg,new Integer(2));
        leftPane.add(m_userTreeDlg,new Integer(2));
         m_portTreeDlg.setBounds(0,0, leftPane.getWidth(),leftPane.getHeight());
        m_userTreeDlg.setBounds(0,0, leftPane.getWidth(),leftPane.getHeight());
        
        this.pack();
        // Sets the same starting view as showPortAccessTab.
        this.m_portAccessDlg.setTabbedPaneSelectedPage(0);
        rightPane.moveToFront(this.m_portAccessDlg);
        leftPane.moveToFront(m_portTreeDlg);
        
        // The dialog is registered and translated first, and tooltips are then set from
        // ResourceManager by updateTooltipText.
        ClientFrame.translater.addContainer(this);
        ClientFrame.translater.translateAll();
        ClientFrame.getInstance().m_osdbar.translateButtonTooltips();
        updateTooltipText();
    }	

    public void switchPort(int station, int port){
      	try {
            // station and port are narrowed to byte, so 255 becomes -1. Any exception is printed
            // and dropped, and the caller gets no signal.
            ClientFrame.m_rfb.switchToPort((byte)station, (byte)port, ClientFrame.m_rfb.m_iCard.ISAutoScan);
        } catch(Exception e){
            e.printStackTrace();
          }
    }
	
	public void updatePortAccessTab() {
		
		boolean valid = true;
		// check the port is valid or not
		if (m_currentPort == 255) {
			valid = false;
		}
		m_portAccessDlg.showPortInformationPanel(valid);
	}

	public void updateDeviceMgtTab() {
		boolean valid = true;
		// check the port is valid or not
		if (m_currentPort == 255) {
			valid = false;
		}
		m_deviceMgtDlg.updatePortConfigPage(valid);
	}

	public void updatePortTree() {
		m_portTreeDlg.updateTree();
	}
	
  
     /**
	 * Display a message and focus to component
	 * 
	 * @param comp javax.swing.JComponent The GUI Component where the error
	 * occurs
	 * @param description java.lang.String Error description
	 */
  	static void showErrorAndFocus(javax.swing.JComponent comp, String description) {
		// The message is shown with comp's parent as owner. Focus then returns to comp, and for a
		// text field the whole text is selected, so typing replaces it.
		CTools.showMessageDialog(comp.getParent(), description, "Message", JOptionPane.INFORMATION_MESSAGE);
		comp.requestFocus();
		if (comp instanceof JTextField) {
			((JTextField) comp).selectAll();
		}
	}

/** select label */
final void selectComponent(int index) {
            for(int i=0;i<6;i++) {
                if(i==index)  
                    tabLabels[i].setIcon(selectedIcons[i]);
                else
                    tabLabels[i].setIcon(unselectedIcons[i]);
            }
            // old comp index
            if (this.selectedcomp == DEVICE_MGT_COMP) {
                if (!quickViewLoaded) {
                    copyQuickView();
                    quickViewLoaded = true;
                }
                deviceSettingsChanged = false;
            }
			selectedcomp = index;
            //turing off disabled options
            if( (ClientFrame.m_rfb.m_dwFlag & 0x800000) == 0 ){
                  tabLabels[USER_MGT_COMP].setEnabled(false);
                  tabLabels[USER_MGT_COMP].setVisible(false);
            }
            if((ClientFrame.m_rfb.m_dwFlag & 0x400000) == 0x0) {
                    tabLabels[DEVICE_MGT_COMP].setEnabled(false);
                    tabLabels[DEVICE_MGT_COMP].setVisible(false);
            }
            if((ClientFrame.m_rfb.m_dwFlag & 0x10) == 0x0) {
                    tabLabels[LOG_COMP].setEnabled(false);
                    tabLabels[LOG_COMP].setVisible(false);
            }
            if((ClientFrame.m_rfb.m_dwFlag & 0x1000000) == 0x0) {
                    tabLabels[DEVICE_MAINTENACE_COMP].setEnabled(false);
                    tabLabels[DEVICE_MAINTENACE_COMP].setVisible(false);
            }
            
            // The port access label's bounds supply both the row origin and the unit width for the
            // layout. That label is never disabled here, so it always stays in slot 0.
            Rectangle bounds = portAccessLabel.getBounds();

            int activetabs=0;
            for(int i=0;i<6;i++)   
                if(tabLabels[i].isEnabled()) activetabs++;
            // getting active tabs count

            
            int width=bounds.width*6/activetabs+6;
            int slot=0;
            
            // Disabled labels do not take a slot, so the visible labels close up with no gaps. For
            // example, with user management hidden, device management moves into slot 1.
            for(int i=0;i<6;i++){
                if(tabLabels[i].isEnabled())
                    tabLabels[i].setLocation(bounds.x+(width*slot),bounds.y);
                else 
                    continue;
                slot++;
            }
    }
/*
 * Serialize the system configuration and send it
 */
	final void saveConfig() {
        if( configData == null ) configData = new byte[30720];  
	// saveData fills the buffer and returns the used length, and only that many bytes are sent.
	int len = ClientFrame.m_rfb.config.saveData(configData);
	ClientFrame.m_rfb.sendSystemConfig(configData,len);
	}
    
    /**
     * For every user in config.userList, copies 64 access bytes between Access2 and Access. For
     * m_iCard.userID the row is also copied with currentUserAccess. Access and Access2 need at
     * least config.userList.size() rows.
     */
    static void copyAccessRights(){
        CiCardOSDProfile m_iCard=ClientFrame.m_rfb.m_iCard;
        
        // The loop bound comes from config.userList, not from the array lengths.
        for( int i = 0; i < ClientFrame.m_rfb.config.userList.size(); i++ ){
		//modify the access right array for all the user
            CTools.copyByteArray( m_iCard.Access2[i], m_iCard.Access[i], 64 );                       
		// This check runs after row i is copied, so for userID the second copy works on the row as
		// it stands after the first.
		if(i==m_iCard.userID)
	             CTools.copyByteArray( m_iCard.Access[m_iCard.userID],
		        m_iCard.currentUserAccess, 64 );
        }
    }

	static void copyQuickView() {
		
		CiCardOSDProfile m_iCard = ClientFrame.m_rfb.m_iCard;

		// Runs from selectComponent when the device tab is left while quickViewLoaded is false.
		CTools.copyByteArray( m_iCard.QuickView2, m_iCard.QuickView, 32  );
		
	}
    

 
    /**
     * Repeats the port access click handler step for step, so the two must be kept in sync.
     */
    final void showPortAccessTab() {
		selectComponent(PORT_ACCESS_COMP);
		m_portAccessDlg.setTabbedPaneSelectedPage(0);
	    rightPane.moveToFront(this.m_portAccessDlg);
	    leftPane.moveToFront(m_portTreeDlg);
	}

   private void initComponents() {
		topPanel = new javax.swing.JPanel();
		portAccessLabel = new JLabel(){
    		// Anonymous JLabel subclass, repeated for all six tabs, that places the tooltip 20
    		// pixels right of and 20 above the label's top-left corner, in label coordinates.
    		public Point getToolTipLocation(MouseEvent e) {
        	return new Point(20, -20);
				}
    		};
		userMgtLabel = new JLabel(){
    		public Point getToolTipLocation(MouseEvent e) {
        	return new Point(20, -20);
				}
    		};
		deviceMgtLabel = new JLabel(){
    		public Point getToolTipLocation(MouseEvent e) {
        	return new Point(20, -20);
				}
    		};
		logLabel = new JLabel(){
    		public Point getToolTipLocation(MouseEvent e) {
        	return new Point(20, -20);
				}
    		};
		maintenanceLabel = new JLabel(){
    		public Point getToolTipLocation(MouseEvent e) {
        	return new Point(20, -20);
				}
    		};
		downloadLabel = new JLabel(){
    		public Point getToolTipLocation(MouseEvent e) {
        	return new Point(20, -20);
				}
    		};		
		logoutLabel = new JLabel();
		helpLabel = new JLabel();
		logoLabel = new JLabel();
      
                separator=new JSeparator();
		// With DO_NOTHING_ON_CLOSE, the close button does not dispose the dialog. The listener
		// below hides it through showOSDDialog(false) and then calls closeOSD.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		setMinimumSize(new java.awt.Dimension(800, 600));
		setResizable(false);
                addWindowListener(new java.awt.event.WindowAdapter(){
                        public void windowClosing(java.awt.event.WindowEvent event){
                             ClientFrame.getInstance().showOSDDialog(false);
                             ClientFrame.m_rfb.closeOSD(); 
                        }
                
                    
                });
                addComponentListener(new java.awt.event.ComponentAdapter(){
                public void componentMoved(java.awt.event.ComponentEvent event){
             
                }
                });

		// The null layout means every child appears only where its setBounds call puts it.
		getContentPane().setLayout(null);
		
		topPanel.setBackground(new java.awt.Color(0, 0, 0));
		topPanel.setLayout(null);
        
		portAccessLabel.setForeground(new java.awt.Color(255, 255, 255));
		portAccessLabel.setText("Port Access");
                portAccessLabel.setToolTipText("Port Access");
		
		portAccessLabel.addMouseListener(new java.awt.event.MouseAdapter() {
			// mousePressed fires on the press itself, not on a full click, and the same holds for
			// every tab handler below.
			public void mousePressed(java.awt.event.MouseEvent evt) {
			selectComponent(PORT_ACCESS_COMP);
			m_portAccessDlg.setTabbedPaneSelectedPage(0);
			rightPane.moveToFront(m_portAccessDlg);
			leftPane.moveToFront(m_portTreeDlg);
			}
		  }
		);
		
		topPanel.add(portAccessLabel);
		portAccessLabel.setBounds(10, 10, 105, 60);
		
		
		userMgtLabel.setForeground(new java.awt.Color(255, 255, 255));
		userMgtLabel.setText("UserMgt");
                userMgtLabel.setToolTipText("User Management");

		
		userMgtLabel.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mousePressed(java.awt.event.MouseEvent evt) {	
				// accessLoaded starts true, so this copy runs only after something clears it. The
				// flag is set back first, so later presses skip the copy.
				if( !accessLoaded ){	
					accessLoaded = true;
					copyAccessRights();
				}
				IcardDialog.this.userTabActive = false;
				IcardDialog.this.selectComponent(USER_MGT_COMP);
				IcardDialog.this.m_userMgtDlg.m_addUserDlg.setTabbedPaneSelectedPage(0);
				((UserListTableModel)m_userMgtDlg.m_userTableDlg.getUserTable().getModel()).updateUserList(ClientFrame.m_rfb.config.userList);
				m_userTreeDlg.ShowTree();
				rightPane.moveToFront(m_userMgtDlg);
				leftPane.moveToFront(m_userTreeDlg);
				// The user panel's display mode follows whether the root of the user tree is
				// selected.
				if (IcardDialog.this.m_userTreeDlg.isRootSelected()) {
					IcardDialog.this.m_userMgtDlg.updateDisplay(false);
				} else {
					IcardDialog.this.m_userMgtDlg.updateDisplay(true);
				}
			}
		});
		
		topPanel.add(userMgtLabel);
		userMgtLabel.setBounds(140, 10, 105, 60);
		
		
		deviceMgtLabel.setForeground(new java.awt.Color(255, 255, 255));
		deviceMgtLabel.setText("Device Mgt");
                deviceMgtLabel.setToolTipText("Device Management");

		deviceMgtLabel.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mousePressed(java.awt.event.MouseEvent evt) {
			selectComponent(DEVICE_MGT_COMP);
			m_deviceMgtDlg.setTabbedPaneSelectedPage(0);
			rightPane.moveToFront(m_deviceMgtDlg);
			leftPane.moveToFront(m_portTreeDlg);
			}
		  }
		);
		
		topPanel.add(deviceMgtLabel);
		deviceMgtLabel.setBounds(270, 10, 105, 60);
		
		
		logLabel.setForeground(new java.awt.Color(255, 255, 255));
		logLabel.setText("Log");
                logLabel.setToolTipText(ResourceManager.getInstance().getString("Log"));
		logLabel.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mousePressed(java.awt.event.MouseEvent evt) {
                        try{
                      	     // Clears the log model held by the frame's m_icardOSD, then sends
                      	     // command 0x81. If either step throws, only a line is printed and the
                      	     // Log tab still opens.
                      	     ClientFrame.getInstance().m_icardOSD.m_logDlg.m_logModel.removeAll();
   	 	             ClientFrame.m_rfb.sendCommand(0x81);
                        } 
			catch(Exception e) {
				System.out.println("Failed to send msg 0x81");
			}

			selectComponent(LOG_COMP);
			m_logDlg.setTabbedPaneSelectedPage(0);
			rightPane.moveToFront(m_logDlg);
			leftPane.moveToFront(m_portTreeDlg);
			
			}
		  }
		);
		
		topPanel.add(logLabel);
		logLabel.setBounds(400, 10, 105, 60);
	
		
		maintenanceLabel.setForeground(new java.awt.Color(255, 255, 255));
		maintenanceLabel.setText("Maintenace");
                maintenanceLabel.setToolTipText("Maintenance");
		maintenanceLabel.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mousePressed(java.awt.event.MouseEvent evt) {
			selectComponent(DEVICE_MAINTENACE_COMP);
			m_maintenanceDlg.setTabbedPaneSelectedPage(0);
			rightPane.moveToFront(m_maintenanceDlg);
			leftPane.moveToFront(m_portTreeDlg);
			}
		  }
		);
		
		topPanel.add(maintenanceLabel);
		maintenanceLabel.setBounds(530, 10, 105, 60);
	

		downloadLabel.setForeground(new java.awt.Color(255, 255, 255));
		downloadLabel.setText("Download");
                downloadLabel.setToolTipText("Download");
		downloadLabel.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mousePressed(java.awt.event.MouseEvent evt) {
			// Unlike the other tab handlers, this one does not reset an inner page, since only
			// selectComponent and moveToFront run.
			selectComponent(APP_DOWNLOAD_COMP);
			rightPane.moveToFront(m_downloadDlg);
			leftPane.moveToFront(m_portTreeDlg);
			}
		  }
		);
		
		topPanel.add(downloadLabel);
		downloadLabel.setBounds(660, 10, 105, 60);
		
		
		logoutLabel.setForeground(new java.awt.Color(255, 255, 255));
		logoutLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/top_logout.png")));
		logoutLabel.setText("Logout");
                logoutLabel.setToolTipText("Logout");
		logoutLabel.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mousePressed(java.awt.event.MouseEvent evt) {
			ClientFrame.getInstance().exitApp();
			}
		});
		
		topPanel.add(logoutLabel);
		logoutLabel.setBounds(860, 10, 20, 20);
		
		helpLabel.setForeground(new java.awt.Color(255, 255, 255));
		helpLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/top_help.png")));
		helpLabel.setText("Help");
                helpLabel.setToolTipText("Help");
		helpLabel.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mousePressed(java.awt.event.MouseEvent evt) {
			// The About dialog is modal, so this handler returns only after it closes.
			new CAboutDialog(ClientFrame.getInstance(), true).setVisible(true);
			}
		});
                
		topPanel.add(helpLabel);
		helpLabel.setBounds(820, 10, 20, 20);
               
		logoLabel.setForeground(new java.awt.Color(255, 255, 255));
		logoLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/m_altusenLogo.gif")));
		topPanel.add(logoLabel);
		logoLabel.setBounds(750, 30, 160, 35);
                
               

		getContentPane().add(topPanel);
		// The top panel's height of 70 becomes the y of both layered panes in the constructor, and
		// the separator sits just below it at y 70.
		topPanel.setBounds(0, 0, 930, 70);
                
                separator.setBackground(new java.awt.Color(255, 102, 51));
                separator.setForeground(new java.awt.Color(255, 102, 51));
                separator.setBorder(BorderFactory.createLineBorder(new java.awt.Color(255, 153, 0)));
		getContentPane().add(separator);
		separator.setBounds(0, 70, 920, 2);
                
		// Packs once here. The constructor packs again after the layered panes and their panels
		// are added.
		pack();



		// Bound with WHEN_IN_FOCUSED_WINDOW so F6 works whichever child has focus. It calls refreshScreen(),
		// closes the OSD and hides the dialog.
		KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0, false);
					AbstractAction f6Action = new AbstractAction() {
						public void actionPerformed(ActionEvent actionEvent) {
								ClientFrame.m_rfb.refreshScreen();
					ClientFrame.m_rfb.closeOSD();
                                             ClientFrame.getInstance().showOSDDialog(false);

			}
					};
		JRootPane rootPane = getRootPane();
		rootPane.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW )
			.put( key, "VKF6" );
		// The string "VKF6" is the key that ties the input-map entry to this action.
		rootPane.getActionMap().put( "VKF6", f6Action );
	
		
	}


    /**
     * Opens the dialog on the event thread as a standalone window. The constructor dereferences
     * ClientFrame.m_rfb.m_iCard, so that must already be set up.
     */
    public static void main(String args[]) {
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                IcardDialog dialog = new IcardDialog(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }
    
 /**
  * Both bounds are inclusive: isInRange(5, 1, 5) and isInRange(1, 1, 5) are true, and isInRange(6,
  * 1, 5) is false.
  */
 static boolean isInRange(int value, int start, int end) {
        if (value >= start && value <= end)
            return true;
        else
            return false;
    }
    
    final boolean isFieldInRange(JTextField field, int start, int endRange) {
        // Empty text returns false. Non-numeric text, including leading or trailing spaces, makes
        // Integer.parseInt throw NumberFormatException, which this method does not catch.
        String str = field.getText();
        if (str != null && str.length() != 0 ) {
            int val;
            val = Integer.parseInt(str);
            return isInRange(val, start, endRange);
    }else {
            return false;
        }
}

    /**
     * This method is called If user change the language  
     */
    public void updateTooltipText(){
        // Each lookup key is the English tooltip text. This runs at the end of the constructor and
        // sets all eight tooltips, including help and logout.
        portAccessLabel.setToolTipText(ResourceManager.getInstance().getString("Port Access"));
        userMgtLabel.setToolTipText(ResourceManager.getInstance().getString("User Management"));
        deviceMgtLabel.setToolTipText(ResourceManager.getInstance().getString("Device Management"));
        logLabel.setToolTipText(ResourceManager.getInstance().getString("Log"));
        maintenanceLabel.setToolTipText(ResourceManager.getInstance().getString("Maintenance"));
        downloadLabel.setToolTipText(ResourceManager.getInstance().getString("Download"));
        helpLabel.setToolTipText(ResourceManager.getInstance().getString("Help"));
        logoutLabel.setToolTipText(ResourceManager.getInstance().getString("Logout"));
    }

}
