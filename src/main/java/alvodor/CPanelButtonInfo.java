/*
 * Describes one toolbar button for COsdPanelTemplate: the button, its icon path, tooltip, action
 * command, visibility and whether right clicks are reported. initedButton lets setButtonAttributes
 * configure the button once.
 */
package alvodor;

import javax.swing.JButton;

public class CPanelButtonInfo {

	JButton button;
	String toolTip;
	String actionCommand;
	String iconPath;
	boolean rightClickEnabled = false;
	private boolean initedButton;
	boolean visible;

	CPanelButtonInfo(int wVer, boolean bStationAdmin) {
		visible = true;
		// Created already marked as set up, so setButtonAttributes skips it and never reads its
		// null fields.
		initedButton = true;
	}

	CPanelButtonInfo(int wVer, boolean visible, boolean rightClickEnabled,
			JButton button, String iconPath, String toolTip, String actionCommand) {
		this.visible = visible;
		this.button = button;
		this.toolTip = toolTip;
		this.actionCommand = actionCommand;
		this.iconPath = iconPath;

		this.rightClickEnabled = rightClickEnabled;
		initedButton = false;
	}

	boolean isInitedButton() {
		return initedButton;
	}

	void setInitedButton(boolean bInited) {
		this.initedButton = bInited;
	}

}
