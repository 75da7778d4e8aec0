/*
 * Shows a small dialog at a fixed position holding one label and, when asked, disposes it four
 * seconds later. Every constructor runs init. Only the no-argument constructor and the
 * three-argument one given false leave the timer stopped. init builds a new label each time, so
 * setWaitText reaches only the label from the latest call.
 */
package alvodor;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.Timer;

public class WaitWin extends JDialog
{
	private JLabel label;
	private Timer timer;
	private String text = "Auto sync in progress";

	public WaitWin(Dialog dialog, boolean modal)
	{
		super(dialog, modal);
		init(true);
	}

	public WaitWin(Frame frame, boolean modal)
	{
		super(frame, modal);
		init(true);
	}

	public WaitWin(Frame frame, boolean modal, boolean startTimer)
	{
		super(frame, modal);
		init(startTimer);
	}

	public WaitWin()
	{
		init(false);
	}

	void setWaitText(String text)
	{
		this.text = text;
		if (label != null)
		{
			label.setText(text);
		}

	}

	public void init(boolean start)
	{
		// The window's close button has no effect.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setBounds(new Rectangle(300, 300, 250, 100));
		setTitle("Waiting...");
		label = new JLabel(text);
		label.setBorder(BorderFactory.createEmptyBorder(10, 30, 10,10));
		Container contentPanel = getContentPane();
		contentPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		contentPanel.add(label);
		// 4000 ms; the Swing Timer repeats by default, but the first tick already disposes the
		// dialog.
		timer = new Timer(4000, new ActionListener()
		{
			public void actionPerformed(ActionEvent actionevent)
			{
				dispose();
			}
		});
		if (start)
		{
			timer.start();
		}

	}
}
