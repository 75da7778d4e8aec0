/*
 * Dialog for editing the settings held in the COption passed in: the snapshot folder, PNG or JPEG
 * format, JPEG quality, the icon style flag, the user-number flag, and which control-panel bar
 * buttons are checked. The constructor places every widget with fixed bounds. It then calls
 * loadOptions, which copies the current option values into the widgets and builds osdSelected from
 * the bar visibilities. The OK handler checks the folder, writes every value back to the options
 * and sets configChanged. Callers read isConfigChanged after the dialog has closed.
 */
package alvodor;

import java.awt.Frame;
import java.io.File;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.ListSelectionModel;

/**
 * 自定义控制面板对话框
 */
public class CGraphicOption extends javax.swing.JDialog
{
    /**
     * The settings object this dialog reads in loadOptions and writes in the OK handler. Only OK
     * writes to it.
     */
    COption options = null;

    /** Control Panel中悬浮条按钮的可见状态 */
    byte[] osdVisibles;

    /** Control Panel中悬浮条按钮的选择状态 */
    boolean osdSelected[];

    /** 改变设置标志, 如果确定按钮则为true */
    boolean configChanged = false;

    /**
     * Puts the PNG and JPEG buttons in one group, so selecting one deselects the other.
     */
    private javax.swing.ButtonGroup formatGroup = new javax.swing.ButtonGroup();    
    private javax.swing.JButton browseButton;
    private javax.swing.JButton cancelButton;
    javax.swing.JCheckBox iconCheckBox;
    javax.swing.JCheckBox showUserCheckBox;
    private javax.swing.JButton okButton;
    private javax.swing.JLabel pathLabel;
    private javax.swing.JLabel lowestLabel;
    private javax.swing.JLabel highestLabel;    
    private javax.swing.JPanel stylePanel;
    private javax.swing.JPanel userInfoPanel;
    private javax.swing.JPanel snapshotPanel;
    private javax.swing.JPanel formatPanel;
    private javax.swing.JPanel qualityPanel;
    private javax.swing.JScrollPane listScroll;
    private javax.swing.JLabel qualityValueLabel;
    private javax.swing.JList optionList;
    javax.swing.JRadioButton jpegButton;
    javax.swing.JRadioButton pngButton;
    javax.swing.JSlider qualitySlider;
    javax.swing.JTextField pathField;
    

    public CGraphicOption(Frame parent, boolean modal, COption options)
    {
        super(parent, modal);
        this.options = options;

        listScroll = new javax.swing.JScrollPane();
        optionList = new javax.swing.JList();
        snapshotPanel = new javax.swing.JPanel();
        pathLabel = new javax.swing.JLabel();
        pathField = new javax.swing.JTextField();
        browseButton = new javax.swing.JButton();
        formatPanel = new javax.swing.JPanel();
        pngButton = new javax.swing.JRadioButton();
        jpegButton = new javax.swing.JRadioButton();
        qualityPanel = new javax.swing.JPanel();
        qualityValueLabel = new javax.swing.JLabel();
        lowestLabel = new javax.swing.JLabel();
        highestLabel = new javax.swing.JLabel();
        qualitySlider = new javax.swing.JSlider();
        stylePanel = new javax.swing.JPanel();
        iconCheckBox = new javax.swing.JCheckBox();
        userInfoPanel = new javax.swing.JPanel();
        showUserCheckBox = new javax.swing.JCheckBox();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();

        // Closing the window disposes the dialog exactly as Cancel does, without saving.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Control Panel");
        // With no layout manager, each component appears only where its setBounds call puts it.
        // Resizing or moving a panel means editing those coordinates by hand.
        getContentPane().setLayout(null);

        listScroll.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Customize Control Panel"));
        // This placeholder model is replaced by setListData in loadOptions, which fills the list
        // with the visible bar buttons.
        optionList.setModel(new javax.swing.AbstractListModel() {
            String[] items = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5"};
            public int getSize() { return items.length; }
            public Object getElementAt(int i) { return items[i]; }
        });
        listScroll.setViewportView(optionList);

        getContentPane().add(listScroll);
        listScroll.setBounds(5, 10, 290, 460);

        snapshotPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Snapshot"));
        snapshotPanel.setLayout(null);

        pathLabel.setText("Path:");
        snapshotPanel.add(pathLabel);
        pathLabel.setBounds(20, 30, 120, 30);

        pathField.setText("");
        snapshotPanel.add(pathField);
        pathField.setBounds(140, 30, 200, 30);

        browseButton.setText("Browse");
        browseButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {                
            	JFileChooser fc = new JFileChooser();
            	// The chooser opens at the folder saved in the options, not at the text currently
            	// in the path field.
            	fc.setCurrentDirectory(new File(options.getSnapPath()));
            	fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            	
            	int returnVal = fc.showOpenDialog(CGraphicOption.this);
            	if(returnVal == JFileChooser.APPROVE_OPTION) {
            		// If the chooser is cancelled, the path field keeps its current text.
            		pathField.setText(fc.getSelectedFile().getPath());
            	}     
            }
        });
        snapshotPanel.add(browseButton);
        browseButton.setBounds(350, 30, 130, 30);

        formatPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Format"));
        formatPanel.setLayout(null);

        formatGroup.add(pngButton);
        pngButton.setText("PNG");
        pngButton.addChangeListener(new javax.swing.event.ChangeListener() {                   
            // The enabled state is derived from pngButton alone, so the slider ends up the same
            // whichever of the two buttons fired the event.
            public void stateChanged(javax.swing.event.ChangeEvent evt)
            {                
            	boolean enabled = true;
            	if (pngButton.isSelected()) {
            		enabled = false;
            	} 
            	qualitySlider.setEnabled(enabled);
            }
        });
        formatPanel.add(pngButton);
        pngButton.setBounds(10, 40, 80, 23);

        formatGroup.add(jpegButton);
        jpegButton.setText("JPEG");
        // Uses the same test as the PNG listener: while PNG is selected the slider is off,
        // otherwise it is on.
        jpegButton.addChangeListener(new javax.swing.event.ChangeListener() {                   
            public void stateChanged(javax.swing.event.ChangeEvent evt)
            {                
            	boolean enabled = true;
            	if (pngButton.isSelected()) {
            		enabled = false;
            	} 
            	qualitySlider.setEnabled(enabled);
            }
        });
        formatPanel.add(jpegButton);
        jpegButton.setBounds(10, 70, 80, 23);

        snapshotPanel.add(formatPanel);
        formatPanel.setBounds(10, 70, 120, 120);

        qualityPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "JPEG Quality"));
        qualityPanel.setLayout(null);

        // This initial text is overwritten in loadOptions with the slider's loaded value.
        qualityValueLabel.setText("75");
        qualityPanel.add(qualityValueLabel);
        qualityValueLabel.setBounds(140, 30, 50, 20);

        lowestLabel.setText("Lowest");
        qualityPanel.add(lowestLabel);
        lowestLabel.setBounds(20, 80, 100, 20);

        highestLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        highestLabel.setText("Highest");
        qualityPanel.add(highestLabel);
        highestLabel.setBounds(180, 80, 120, 20);

        // The maximum is left at the JSlider default of 100, so quality ranges from 20 to 100.
        qualitySlider.setMinimum(20);
        qualitySlider.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt)
            {
            	// Keeps the number label in step with the slider while it is dragged.
            	qualityValueLabel.setText("" + qualitySlider.getValue());
            }
        });
        qualityPanel.add(qualitySlider);
        qualitySlider.setBounds(10, 50, 300, 25);

        snapshotPanel.add(qualityPanel);
        qualityPanel.setBounds(140, 70, 340, 120);

        getContentPane().add(snapshotPanel);
        snapshotPanel.setBounds(300, 150, 500, 210);

        stylePanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Control Panel Style"));
        stylePanel.setLayout(null);

        iconCheckBox.setText("Icon");
        stylePanel.add(iconCheckBox);
        iconCheckBox.setBounds(30, 20, 330, 23);

        getContentPane().add(stylePanel);
        stylePanel.setBounds(300, 10, 500, 60);

        userInfoPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "User Info"));
        userInfoPanel.setLayout(null);

        showUserCheckBox.setText("Show User Numbers");
        userInfoPanel.add(showUserCheckBox);
        showUserCheckBox.setBounds(30, 20, 380, 23);

        getContentPane().add(userInfoPanel);
        userInfoPanel.setBounds(300, 80, 500, 60);

        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {                
            	boolean closeOkay = false;

            	String path = pathField.getText();
            	// An empty field is checked and saved as the current directory.
            	if (path.equals("")) {
            		path = ".";
            	} 
            	File dir = new File(path);
            	// For a path that is not an existing directory, a message is shown, nothing is
            	// saved and the dialog stays open.
            	if (!dir.isDirectory()) {
    				javax.swing.JOptionPane.showMessageDialog(CGraphicOption.this, 
                			"Invalid directory");
            	} else {
            		options.setSnapPath(path);
                	// Format codes are 1 for PNG and 0 for JPEG. If neither button is selected,
                	// the stored format is left unchanged.
                	if (pngButton.isSelected()) {
                		options.setSnapFormat(1);
                	} else if (jpegButton.isSelected()) {
                		options.setSnapFormat(0);
                	}
                	// Quality is saved even when PNG is chosen, so a later switch to JPEG reuses
                	// it.
                	options.setSnapQuality(qualitySlider.getValue());
                	options.setIconMode(iconCheckBox.isSelected());
                	options.setShowUserInfo(showUserCheckBox.isSelected());
        			// Copies the checkbox states back as bytes. For example, osdSelected
        			// {true,false} becomes osdVisibles {1,0}.
        			for (int i = 0; i < osdSelected.length; i++) {
						if (osdSelected[i] == true) {
							osdVisibles[i] = 1;
						} else {
							osdVisibles[i] = 0;
						}
					}
        			configChanged = true;
        			closeOkay = true;
            	}
            	
            	// 关闭对话框
            	if (closeOkay) {
            		dispose();
            	}
            }
        });
        getContentPane().add(okButton);
        okButton.setBounds(390, 430, 130, 23);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                dispose();
            }
        });
        getContentPane().add(cancelButton);
        cancelButton.setBounds(620, 430, 120, 23);

        // pack computes a preferred size, but setBounds then overrides it with a fixed 810 by 520
        // window at the origin.
        pack();
        setBounds(0, 0, 810, 520);

        // 外观初始化
        loadOptions();       
        setLocationRelativeTo(parent);
        ClientFrame.translater.translateContainer(this);
		// OK and Cancel are given their translated texts again after translation.
		this.okButton.setText(ResourceManager.getInstance().getString("OK"));
		this.cancelButton.setText(ResourceManager.getInstance().getString("Cancel"));

		CTools.setDefaultButtons(getRootPane(), okButton, cancelButton);
    }

    private void loadOptions()
    {
		// Turns each nonzero visibility byte into true. For example, {1,0,2} becomes
		// {true,false,true}.
		this.osdVisibles = this.options.getOsdPanelVisibles();
		this.osdSelected = new boolean[this.osdVisibles.length];
        for (int i = 0; i < this.osdVisibles.length; i++) {
			if (this.osdVisibles[i] != 0) {
				this.osdSelected[i] = true;
			} else {
				this.osdSelected[i] = false;
			}
		}

        // 装载Control Panel中所有可用的控件列表
        Vector buttons = new Vector();
        // Only bar buttons whose visible flag is set are listed. They are read from the bar of the
        // ClientFrame singleton.
        CPanelButtonInfo osdButtons[] = ClientFrame.getInstance().m_osdbar.buttonInfos;
        for (int i = 0; i < osdButtons.length; i++) {
			if (osdButtons[i].visible) {
				buttons.add(osdButtons[i]);
			}			
		}
		
		// 加载选择框       
        CheckListCellRenderer renderer = new CheckListCellRenderer(osdSelected);
        CheckListener checkListener = new CheckListener(optionList, osdSelected);

        optionList.addMouseListener(checkListener);
        optionList.addKeyListener(checkListener);
		optionList.setListData(buttons);
        optionList.setCellRenderer(renderer);
        optionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        // 图标模式
        iconCheckBox.setSelected(options.getIconMode());
        
        // Clears the flag at load time, so only a successful OK makes isConfigChanged return true.
        configChanged = false;
        
        // 快照保存路径
        if (!options.getSnapPath().equals(".")) {
        	pathField.setText(options.getSnapPath());
        }
        
        // 快照保存格式
        if (options.getSnapFormat() == 1) {
        	pngButton.setSelected(true);
        	qualitySlider.setEnabled(false);
        } else if (options.getSnapFormat() == 0) {
        	jpegButton.setSelected(true);
        	qualitySlider.setEnabled(true);
        }
        
        // 快照保存质量 
        qualitySlider.setValue(options.getSnapQuality());
        // Shows the slider's value after setValue. The model keeps that value within 20 to 100, so
        // an out-of-range saved quality is displayed as the limit it was clamped to.
        qualityValueLabel.setText("" + qualitySlider.getValue());

        // 是否显示用户号码
		if (options.isShowUserInfo()) {
			showUserCheckBox.setSelected(true);
		} else {
			showUserCheckBox.setSelected(false);
		}
    }

    /**
     * True only after OK has saved the settings in this dialog instance.
     */
    public boolean isConfigChanged()
    {
		return configChanged;
	}
}
