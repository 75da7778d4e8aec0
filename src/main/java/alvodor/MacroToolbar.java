/*
 * Shows a small modeless dialog with four 80-pixel buttons in a row, all reporting to the listener
 * passed in. The listener tells them apart by action command: RecordControl for the first button,
 * and the English labels Done, Cancel and Show for the rest. Closing the window only hides it and
 * returns input focus to the client frame.
 */
package alvodor;

import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;

public class MacroToolbar extends JDialog
{
	public JButton PauseBtn = new JButton("Record");
	private JButton doneButton = new JButton("Done");
	private JButton cancelButton = new JButton("Cancel");
	JButton showButton = new JButton("Show");
	public MacroToolbar(JFrame parent, ActionListener listener)
	{
		super(parent, "Macro", false); //Macro is the window title,false is modeless

		PauseBtn.setMargin(new Insets(0, 0, 0, 0));
		doneButton.setMargin(new Insets(0, 0, 0, 0));
		cancelButton.setMargin(new Insets(0, 0, 0, 0));
		showButton.setMargin(new Insets(0, 0, 0, 0));
		PauseBtn.setBounds(0, 0, 80, 25);
		doneButton.setBounds(80, 0, 80, 25);
		cancelButton.setBounds(160, 0, 80, 25);
		showButton.setBounds(240, 0, 80, 25);

		PauseBtn.addActionListener(listener); //register the event listener.
		PauseBtn.setActionCommand("RecordControl");
		// Action commands are stored apart from the label, so later text changes, such as the one
		// in setFrom, do not change what the listener receives.
		doneButton.setActionCommand(doneButton.getText());
		doneButton.addActionListener(listener); //register the event listener.
		cancelButton.addActionListener(listener);
		cancelButton.setActionCommand(cancelButton.getText());
		showButton.addActionListener(listener);
		showButton.setActionCommand(showButton.getText());

		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE); //Do nothing
		this.setFocusable(true); //set focusable as true.

		getContentPane().setLayout(null);

		getContentPane().add(PauseBtn);
		getContentPane().add(doneButton);
		getContentPane().add(cancelButton);
		getContentPane().add(showButton);

		this.setResizable(false);
		setSize(330, 60);
		// Places the toolbar at the parent's top-left corner.
		Point point = this.getParent().getBounds().getLocation();
		int x = point.x;
		int y = point.y;
		setLocation(new Point(x, y));

		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				setVisible(false);
				ClientFrame.getInstance().requestInputFocus();
			}
		});

		ClientFrame.translater.addContainer(this);
		ClientFrame.translater.translateContainer(this);

	}

	public void setFrom(int from)
	{
		// The button's action command stays RecordControl after this relabel.
		PauseBtn.setText(ResourceManager.getInstance().getString("Clear"));
	}
}
