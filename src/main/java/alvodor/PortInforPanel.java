/*
 * Shows read-only details for the station and port currently selected in IcardDialog, read from
 * ClientFrame.m_rfb, and offers a Connect button for that port. The fields show placeholder text
 * until setportInfor fills them, so it has to be called each time the selection changes. Every
 * component is placed with absolute coordinates.
 */
package alvodor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

public class PortInforPanel extends JPanel {

	/**
	 * Creates new form PortInfor Panel
	 */
	public PortInforPanel(IcardDialog icardd) {
		m_icardOSD = icardd;
		initComponents();
	}

	@SuppressWarnings("unchecked")
	private void initComponents() {

		portGroupPanel = new javax.swing.JPanel();
		portIdLabel = new javax.swing.JLabel();
		portStatusLabel = new javax.swing.JLabel();
		adapterTypeLabel = new javax.swing.JLabel();
		portNameLabel = new javax.swing.JLabel();
		portOsLabel = new javax.swing.JLabel();
		osLanguageLabel = new javax.swing.JLabel();
		cableLengthLabel = new javax.swing.JLabel();
		accessModeLabel = new javax.swing.JLabel();
		exitMacroLabel = new javax.swing.JLabel();
		adapterTypeField = new javax.swing.JTextField();
		portIdField = new javax.swing.JTextField();
		portOsField = new javax.swing.JTextField();
		cableLengthField = new javax.swing.JTextField();
		osLanguageField = new javax.swing.JTextField();
		accessModeField = new javax.swing.JTextField();
		exitMacroField = new javax.swing.JTextField();
		portStatusField = new javax.swing.JTextField();
		portNameField = new javax.swing.JTextField();
		connectButton = new javax.swing.JButton();

		setPreferredSize(new java.awt.Dimension(600, 500));
		// With a null layout, a child only shows if it has been given bounds; each component below
		// gets them right after it is added.
		setLayout(null);

		portGroupPanel.setBorder(javax.swing.BorderFactory
				.createTitledBorder("Port Configuration"));
		portGroupPanel.setLayout(null);

		portIdLabel.setText("Port ID");
		// Labels sit in a column at x = 30 and their values at x = 300, with rows 40 pixels apart
		// from y = 40 to y = 360, so a label and its value share a y.
		portGroupPanel.add(portIdLabel);
		portIdLabel.setBounds(30, 40, 230, 20);

		portStatusLabel.setText("Port Status");
		portGroupPanel.add(portStatusLabel);
		portStatusLabel.setBounds(30, 80, 230, 20);

		adapterTypeLabel.setText("Adapter Type");
		portGroupPanel.add(adapterTypeLabel);
		adapterTypeLabel.setBounds(30, 120, 230, 20);

		portNameLabel.setText("Port Name");
		portGroupPanel.add(portNameLabel);
		portNameLabel.setBounds(30, 160, 230, 20);

		portOsLabel.setText("Port OS");
		portGroupPanel.add(portOsLabel);
		portOsLabel.setBounds(30, 200, 230, 20);

		osLanguageLabel.setText("OS Language");
		portGroupPanel.add(osLanguageLabel);
		osLanguageLabel.setBounds(30, 240, 230, 20);

		cableLengthLabel.setText("Cable Length");
		portGroupPanel.add(cableLengthLabel);
		cableLengthLabel.setBounds(30, 280, 230, 20);

		accessModeLabel.setText("Access Mode");
		portGroupPanel.add(accessModeLabel);
		accessModeLabel.setBounds(30, 320, 230, 20);

		exitMacroLabel.setText("Exit Macro");
		portGroupPanel.add(exitMacroLabel);
		exitMacroLabel.setBounds(30, 360, 230, 20);

		// The value fields are read-only and borderless, so they read as plain text; "jTextField1"
		// stays in them until setportInfor runs.
		adapterTypeField.setEditable(false);
		adapterTypeField.setText("jTextField1");
		adapterTypeField.setBorder(javax.swing.BorderFactory
				.createEmptyBorder(1, 1, 1, 1));
		portGroupPanel.add(adapterTypeField);
		adapterTypeField.setBounds(300, 120, 170, 20);

		portIdField.setEditable(false);
		portIdField.setText("jTextField1");
		portIdField.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1,
				1, 1));
		portGroupPanel.add(portIdField);
		portIdField.setBounds(300, 40, 170, 20);

		portOsField.setEditable(false);
		portOsField.setText("jTextField1");
		portOsField.setBorder(javax.swing.BorderFactory
				.createEmptyBorder(1, 1, 1, 1));
		portGroupPanel.add(portOsField);
		portOsField.setBounds(300, 200, 170, 20);

		cableLengthField.setEditable(false);
		cableLengthField.setText("jTextField1");
		cableLengthField.setBorder(javax.swing.BorderFactory.createEmptyBorder(
				1, 1, 1, 1));
		portGroupPanel.add(cableLengthField);
		cableLengthField.setBounds(300, 280, 170, 20);

		osLanguageField.setEditable(false);
		osLanguageField.setText("jTextField1");
		osLanguageField.setBorder(javax.swing.BorderFactory.createEmptyBorder(
				1, 1, 1, 1));
		portGroupPanel.add(osLanguageField);
		osLanguageField.setBounds(300, 240, 170, 20);

		accessModeField.setEditable(false);
		accessModeField.setText("jTextField1");
		accessModeField.setBorder(javax.swing.BorderFactory.createEmptyBorder(
				1, 1, 1, 1));
		portGroupPanel.add(accessModeField);
		accessModeField.setBounds(300, 320, 170, 20);

		exitMacroField.setEditable(false);
		exitMacroField.setText("jTextField1");
		exitMacroField.setBorder(javax.swing.BorderFactory.createEmptyBorder(1,
				1, 1, 1));
		portGroupPanel.add(exitMacroField);
		exitMacroField.setBounds(300, 360, 170, 20);

		portStatusField.setEditable(false);
		portStatusField.setText("jTextField1");
		portStatusField.setBorder(javax.swing.BorderFactory.createEmptyBorder(
				1, 1, 1, 1));
		portGroupPanel.add(portStatusField);
		portStatusField.setBounds(300, 80, 170, 20);

		portNameField.setEditable(false);
		portNameField.setText("jTextField1");
		portNameField.setBorder(javax.swing.BorderFactory.createEmptyBorder(1,
				1, 1, 1));
		// Unlike the other value fields, the port name field also cannot take focus.
		portNameField.setFocusable(false);
		portGroupPanel.add(portNameField);
		portNameField.setBounds(300, 160, 170, 20);

		add(portGroupPanel);
		portGroupPanel.setBounds(20, 20, 610, 420);

		connectButton.setText("Connect");
		connectButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				// The casts to byte make values from 128 up negative, so the check only lets
				// through station and port numbers 0 to 15.
				byte station = (byte)IcardDialog.m_currentStation;
				byte port = (byte)IcardDialog.m_currentPort;
				if (station < 0 || station >= 16 || port < 0 || port >= 16) {
					return;
				}

				try {
					// Connects, closes the OSD and hides the dialog, in that order. If an
					// exception is thrown, the remaining steps are skipped, the error is printed,
					// and the dialog stays open.
					ClientFrame.m_rfb.connectPort(station,port,ClientFrame.m_rfb.m_iCard.ISAutoScan);
					ClientFrame.m_rfb.closeOSD();
					ClientFrame.getInstance().showOSDDialog(false);
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
			}
			
		});
		add(connectButton);
		connectButton.setBounds(420, 460, 120, 23);
		ClientFrame.translater.addContainer(this);
	}
	public void setportInfor() {
		int station = IcardDialog.m_currentStation;
		int port = IcardDialog.m_currentPort;
		// An out-of-range selection returns at once and leaves the previous values showing.
		if (station < 0 || station >= 16 || port < 0 || port >= 16) {
			return;
		}
	
		// The displayed numbers are one-based, so station 0, port 4 shows as "01-05".
		String strId = String.format("%02d-%02d", station+1, port+1);
		portIdField.setText(strId);
		int powerStat = ClientFrame.m_rfb.getPowerStatus(station,port);
		// Only a power status of exactly 1 counts as online; any other value shows Offline.
		if (powerStat == 1) {
			portStatusField.setText(ResourceManager.getInstance().getString("Online"));
		}
		else {
			portStatusField.setText(ResourceManager.getInstance().getString("Offline"));
		}
		
	
		adapterTypeField.setText(ClientFrame.m_rfb.getAdapterTypeName(station, port));
		String name = ClientFrame.m_rfb.m_iCard.PortName[station][port];
		// An empty stored name shows the translated "None"; the array entry must not be null.
		if (name.equals(""))
			portNameField.setText(ResourceManager.getInstance().getString("None"));
		else
			portNameField.setText(name);
		String portOSName = ClientFrame.m_rfb.getPortOSName(station,port);
		portOsField.setText(portOSName);
	
		byte nameIndex = (byte)ClientFrame.m_rfb.m_iCard.DongInfo[station][port].osLanguage;
		// Values 0 to 35 index languageNames; anything else (128 and up turn negative as a byte) shows Unknown.
		if(nameIndex < 0 || nameIndex > 35)
		{
			osLanguageField.setText(ResourceManager.getInstance().getString("Unknown"));
		}
		else
		{
			osLanguageField.setText(ResourceManager.getInstance().getString(CiCardOSDProfile.languageNames[nameIndex]));
		}
		// The cable length value is used directly as an index into durationNames, and the name
		// found there is translated.
		nameIndex = ClientFrame.m_rfb.m_iCard.DongInfo[station][port].cableLength;
		cableLengthField.setText(ResourceManager.getInstance().getString(CiCardOSDProfile.durationNames[nameIndex]));
	
		// The access mode value is used directly as an index into accessModeNames.
		accessModeField.setText(ResourceManager.getInstance().getString(CiCardOSDProfile.accessModeNames[ClientFrame.m_rfb.m_iCard.DongInfo[station][port].accessMode]));
	
		CSysConfig config = ClientFrame.m_rfb.config;
		// The port's exit macro is stored as bytes and matched by its decoded name against the
		// macroCount configured macro names.
		String exitMacroName = CTools.getStringNameUTF8(ClientFrame.m_rfb.m_iCard.MacroNameList[station][port]);
		int macroIndex = -1;
		// The loop does not stop at the first match, so the last matching index wins; if names 2
		// and 5 both match, 5 is used.
		for(int i = 0;i<config.macroCount ;i++)
		{
			String macroName = CTools.getStringNameUTF8(config.macroNames[i]);
			if(macroName.equals(exitMacroName))
				macroIndex = i;
		}
		if (macroIndex == -1) {
			exitMacroField.setText(ResourceManager.getInstance().getString("None"));
		} else {
			exitMacroField.setText(CTools.getStringNameUTF8(config.macroNames[macroIndex]));
		}
	}
	// Variables declaration - do not modify
	private javax.swing.JLabel accessModeLabel;
	private javax.swing.JLabel adapterTypeLabel;
	private javax.swing.JLabel cableLengthLabel;
	private javax.swing.JLabel exitMacroLabel;
	private javax.swing.JLabel osLanguageLabel;
	private javax.swing.JLabel portIdLabel;
	private javax.swing.JLabel portNameLabel;
	private javax.swing.JLabel portOsLabel;
	private javax.swing.JLabel portStatusLabel;
	private javax.swing.JPanel portGroupPanel;
	private javax.swing.JTextField accessModeField;
	private javax.swing.JTextField adapterTypeField;
	private javax.swing.JTextField cableLengthField;
	private javax.swing.JTextField exitMacroField;
	private javax.swing.JTextField portIdField;
	private javax.swing.JTextField portNameField;
	private javax.swing.JTextField osLanguageField;
	private javax.swing.JTextField portOsField;
	private javax.swing.JTextField portStatusField;
	private javax.swing.JButton connectButton;
	// End of variables declaration
	public IcardDialog m_icardOSD;
}
