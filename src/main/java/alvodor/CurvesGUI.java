/*
 * Turns per-channel control points into 256-entry lookup tables and lets the user edit channel 0
 * with the mouse. A press selects a point or inserts one, then reuses the drag handler, which
 * clamps the point, rebuilds every table with init, repaints and reports tables[0] to the
 * observer. The points arrays and tables are shared state: setCurvesPointTable replaces a
 * channel's points, and a table changes only when init runs again.
 */
package alvodor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 * Colour curves: control points {x, y} (0..255, sorted by x) per channel, turned into a
 * 256-entry table by straight lines between the points. As a panel it edits channel 0: a press
 * picks the point near it in x (or adds one), dragging moves it, and the observer hears the new
 * table (curvesChanged) and, on release, the points (curvesPointsChanged).
 */
public class CurvesGUI extends JPanel {

	/**
	 * Point lists for four channels; a null entry means init writes an identity table for that
	 * channel.
	 */
	private int[][][] points = new int[4][][];
	/**
	 * Output tables, one per channel, indexed by input value 0..255.
	 */
	private char[][] tables = new char[4][256];
	private int maxValue = 255;
	private CurvesObserver observer;
	/**
	 * Index in points[0] of the point being dragged, or -1 when no drag is in progress.
	 */
	private int selected = -1;

	public CurvesGUI() {
		setBackground(Color.white);
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				int x = valueX(e);
				int[][] p = points[0];
				selected = -1;
				// The last point whose x is less than 8 value units from the press wins, so nearby
				// points are hard to tell apart.
				for (int i = 0; i < p.length; i++)
					if (Math.abs(p[i][0] - x) < 8)
						selected = i;
				// No point is near the press: insert {x, 0} at the first index whose x is not
				// below the press, so the list stays sorted by x.
				if (selected < 0) {
					int k = 0;
					while (k < p.length && p[k][0] < x)
						k++;
					int[][] q = new int[p.length + 1][];
					System.arraycopy(p, 0, q, 0, k);
					q[k] = new int[] { x, 0 };
					System.arraycopy(p, k, q, k + 1, p.length - k);
					points[0] = q;
					selected = k;
				}
				// The new or picked point is moved to the press position at once, which also sets
				// its y.
				mouseDragged(e);
			}

			public void mouseDragged(MouseEvent e) {
				if (selected < 0)
					return;
				int[][] p = points[0];
				// The neighbours' x values bound the move, so points stay strictly increasing in
				// x; this keeps the divisor at the interpolation step at least 1.
				int lo = selected > 0 ? p[selected - 1][0] + 1 : 0;
				int hi = selected < p.length - 1 ? p[selected + 1][0] - 1 : 255;
				p[selected][0] = Math.max(lo, Math.min(hi, valueX(e)));
				// Screen y grows downwards, so the value is flipped: on a 256-pixel-high panel, y
				// 0 gives 255 and y 255 gives 0.
				p[selected][1] = 255 - Math.max(0, Math.min(255, e.getY() * 255 / (getHeight() - 1)));
				// init rebuilds all four tables from their points, not only channel 0.
				init(256, 256);
				repaint();
				if (observer != null)
					observer.curvesChanged(tables[0]);
			}

			public void mouseReleased(MouseEvent e) {
				if (selected >= 0 && observer != null)
					observer.curvesPointsChanged(points[0]);
				selected = -1;
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	private int valueX(MouseEvent e) {
		// Maps a pixel to 0..255. On a 513-pixel-wide panel, x 256 gives 256 * 255 / 512 = 127.
		return Math.max(0, Math.min(255, e.getX() * 255 / (getWidth() - 1)));
	}

	public void setCurvesObserver(CurvesObserver observer) {
		this.observer = observer;
	}

	/** the curve of channel 0 and its points */
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		int w = getWidth() - 1, h = getHeight() - 1;
		g.setColor(Color.black);
		for (int x = 1; x < 256; x++)
			g.drawLine((x - 1) * w / 255, h - tables[0][x - 1] * h / 255, x * w / 255, h - tables[0][x] * h / 255);
		int[][] p = points[0];
		for (int i = 0; p != null && i < p.length; i++)
			g.fillRect(p[i][0] * w / 255 - 2, h - p[i][1] * h / 255 - 2, 5, 5);
	}

	public void setCurvesPointTable(int channel, int[][] pts) {
		points[channel] = pts;
	}

	public void setColorMode(int mode) {
		maxValue = mode;
	}

	/** Builds the tables; a channel without points keeps the identity. */
	public void init(int w, int h) {
		for (int c = 0; c < 4; c++) {
			int[][] p = points[c];
			for (int x = 0; x < 256; x++) {
				int y = x;
				if (p != null && p.length > 0) {
					// Inputs left of the first point or right of the last one take that end
					// point's y.
					if (x <= p[0][0])
						y = p[0][1];
					else if (x >= p[p.length - 1][0])
						y = p[p.length - 1][1];
					else
						for (int i = 1; i < p.length; i++)
							if (x <= p[i][0]) {
								// Integer linear interpolation between the points on either side.
								// With points {0,0} and {128,255}, x 64 gives 0 + 255 * 64 / 128 =
								// 127.
								y = p[i - 1][1] + (p[i][1] - p[i - 1][1]) * (x - p[i - 1][0]) / (p[i][0] - p[i - 1][0]);
								break;
							}
				}
				// The result is clamped to 0..maxValue, which setColorMode sets; it is 255 by
				// default.
				tables[c][x] = (char) Math.max(0, Math.min(maxValue, y));
			}
		}
	}

	public CurvesGUI getCurvesObject() {
		return this;
	}

	public char[] getCurvesTable(int channel) {
		return tables[channel];
	}
}
