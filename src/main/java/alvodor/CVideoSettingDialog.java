/*
 * Builds a modeless dialog with absolute layout. Three gain sliders, a curve editor, Auto Sync and
 * Close share COption through ClientFrame.m_opt. Every slider or curve change writes the new
 * setting, hands it to the session canvas and calls refresh, which renders the whole framebuffer
 * again so the change shows at once on the received image.
 */
package alvodor;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Adjust Video ("Settings"): the red, green and blue gains and the colour curve of the local
 * image, kept in COption, and an Auto Sync button that waits for the device in CAutoSync.
 */
public class CVideoSettingDialog extends JDialog {
	/**
	 * Indexed red, green, blue. Each ranges over -128..128 and starts from the value stored in
	 * COption.
	 */
	JSlider[] gains = new JSlider[3];
	CurvesGUI curves = new CurvesGUI();
	JButton autoSyncButton = new JButton("Auto Sync");
	JButton closeButton = new JButton("Close");

	public CVideoSettingDialog(Frame parent) {
		super(parent, "Adjust Video", false);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().setLayout(null);
		final COption opt = ClientFrame.m_opt;
		String[] names = { "Red", "Green", "Blue" };
		int[] values = { opt.getRedGain(), opt.getGreenGain(), opt.getBlueGain() };
		for (int i = 0; i < 3; i++) {
			JLabel label = new JLabel(names[i]);
			getContentPane().add(label);
			label.setBounds(10, 10 + 30 * i, 60, 25);
			gains[i] = new JSlider(-128, 128, values[i]);
			// Whichever slider moved, all three values are written to COption and the canvas, so
			// the two never disagree.
			gains[i].addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					int r = gains[0].getValue(), g = gains[1].getValue(), b = gains[2].getValue();
					opt.setRedGain(r);
					opt.setGreenGain(g);
					opt.setBlueGain(b);
					ClientFrame.m_rfb.canvas.RGBGainChanged(r, g, b);
					refresh();
				}
			});
			getContentPane().add(gains[i]);
			gains[i].setBounds(70, 10 + 30 * i, 200, 25);
		}

		// The editor starts from the curve stored at the current curve index.
		curves.setCurvesPointTable(0, opt.getCurveData()[opt.getCurveIndex()]);
		curves.setColorMode(255);
		curves.init(256, 256);
		curves.setCurvesObserver(new CurvesObserver() {
			public void curvesChanged(char[] curvesTable) {
				ClientFrame.m_rfb.canvas.curvesChanged(curvesTable);
				refresh();
			}

			public void reducedCurvesChanged(char[] reducedCurves) {
			}

			public void curvesSettingFinished(boolean changed) {
			}

			// Edited points replace the stored curve at the current index, so a later open of the
			// dialog starts from them.
			public void curvesPointsChanged(int[][] curvesPoints) {
				opt.getCurveData()[opt.getCurveIndex()] = curvesPoints;
			}

			public int[][] getLastCurvesPoint() {
				return null;
			}
		});
		getContentPane().add(curves);
		curves.setBounds(10, 105, 260, 260);

		autoSyncButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				CRfbClient rfb = ClientFrame.m_rfb;
				// A fresh CAutoSync is made on every click and assigned to m_autoSync before the
				// request is sent.
				rfb.m_autoSync = new CAutoSync(CVideoSettingDialog.this);
				rfb.sendAutoSync();
				rfb.m_autoSync.setVisible(true);
			}
		});
		getContentPane().add(autoSyncButton);
		autoSyncButton.setBounds(10, 380, 120, 25);

		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		getContentPane().add(closeButton);
		closeButton.setBounds(150, 380, 120, 25);

		// Sized to hold the absolute bounds above: the buttons end at y 405 and the sliders at x
		// 270.
		getContentPane().setPreferredSize(new Dimension(280, 415));
		pack();
		setLocationRelativeTo(parent);
		// Translates the English captions set above into the current language.
		ClientFrame.translater.translateContainer(this);
	}

	/** renders the received screen again through the new tables */
	private void refresh() {
		CRfbClient rfb = ClientFrame.m_rfb;
		// The whole framebuffer is rebuilt, because gains and curves affect every pixel.
		rfb.canvas.updateImageRect(0, 0, rfb.framebufferWidth, rfb.framebufferHeight);
		rfb.videoView.repaint();
	}
}
