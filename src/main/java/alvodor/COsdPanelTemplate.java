/*
 * Builds an on-screen display panel of three stacked rows: a toolbar of buttons, a mode row with
 * status text and a user count, and an IP row. The panel docks centred on the top or bottom edge
 * of its parent, or floats after being dragged, and a Swing timer hides it 2000 ms after the
 * pointer leaves unless alwaysShow is set. When floating in icon mode, the timer collapses the
 * panel to a logo instead of hiding it. initWnd must run first because it creates the timer, icons
 * and layout. rePositionOSD then sizes the panel to its buttons and computes the dock rectangles
 * that docking, dragging and processMouseMove read.
 */
package alvodor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.Border;

public class COsdPanelTemplate extends JPanel implements MouseListener,
		MouseMotionListener {

	public static final int osdautohidetimeout = 2000; // 2000 ms AutoHide

	public static final int DefaultOSDHeight = 73; // The height of OSD Panel
													// including all three
													// panes

	ImageIcon dockIcon;
	ImageIcon undockIcon;
	JButton dockButton = new JButton();
	boolean alwaysShow = false;
	boolean iconMode = false;
	/**
	 * Only 0, 2 and 4 are ever assigned here; setDockPos moves the panel only for 0 and 2.
	 */
	int dockPos; // 0--Top,1--Left,2--Bottom,3--Right,4--Floating

	// for drag-n-dock
	private boolean dragging = false;
	/**
	 * Panel-sized rectangles at the top and bottom dock spots, recomputed by updateDockRects; they
	 * stay null until that runs with a parent present.
	 */
	private Rectangle topDockRect;
	private Rectangle bottomDockRect;
	private int dragOffsetX = 0;
	private int dragOffsetY = 0;
	private Timer hideTimer;

	private JToolBar buttonBar = new JToolBar();
	private JPanel buttonBarPanel = new JPanel();
	private JPanel modePanel = new JPanel();
	private JPanel ipPanel = new JPanel();
	private JLabel modeLabel = new JLabel("Mode");
	private JLabel ipLabel = new JLabel("IP");
	private JLabel userCountLabel = new JLabel("UserCount");
	private JPanel contentPanel = new JPanel();
	private JPanel iconPanel = new JPanel();
	private Border lineBorder = BorderFactory.createLineBorder(Color.white, 1);
	/**
	 * Size of the expanded panel, saved by rePositionOSD so switchLayout can restore it after
	 * collapsing.
	 */
	private int prefWidth;
	private int prefHeight;
	/**
	 * True while only the logo is shown; mouseEntered uses it to expand again.
	 */
	boolean collapsed;
	private MouseAdapter rightClickListener;
	private LayoutManager normalLayout;
	/**
	 * Untranslated key last given to showTextOnModePane, kept so mouseEntered can restore the mode
	 * text after showChatMessage overwrote the label.
	 */
	private String modeText;

	/**
	 * Centres the element along the chosen edge, e.g. parent 800x600 and element 200x73 at bottom
	 * gives (300, 527); positions other than 0 to 3 return null.
	 */
	private static Point getDockPoint(Dimension parentSize,
			Dimension elementSize, int Pos) {
		Point pt = null;
		switch (Pos) {
		case 0: // top
			pt = new Point((parentSize.width - elementSize.width) / 2, 0);
			break;
		case 1: // left
			pt = new Point(0, (parentSize.height - elementSize.height) / 2);
			break;
		case 2: // bottom
			pt = new Point((parentSize.width - elementSize.width) / 2,
					parentSize.height - elementSize.height);
			break;
		case 3: // right
			pt = new Point(parentSize.width - elementSize.width,
					(parentSize.height - elementSize.height) / 2);
			break;
		}
		return pt;
	}

	public void initWnd() {
		// Shared by all buttons registered with rightClickEnabled; it only reacts to BUTTON3
		// clicks on JButton sources.
		rightClickListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent me) {
				super.mouseClicked(me);
				int buttons = me.getModifiers();
				if (me.getSource() instanceof JButton
						&& (buttons & MouseEvent.BUTTON3_MASK) > 0) {
					dealRightClickButton((JButton) (me.getSource()));
				}
			}
		};

		dockIcon = new ImageIcon(getClass().getResource("/res/tb_dock.gif"));

		setButtonAttributes(dockButton, dockIcon, "Always On Top", "Dock");

		undockIcon = new ImageIcon(getClass().getResource("/res/tb_undock.gif"));
		// On timeout, a docked panel, or a floating one not in icon mode, is hidden; a floating
		// panel in icon mode is collapsed to the logo instead.
		hideTimer = new Timer(osdautohidetimeout, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (getDockPos() != 4 || !iconMode)
					setVisible(false);
				else if (!collapsed)
					switchLayout(false);
			}
		});

		// Toggles between pinned and auto-hide, swapping icon and tooltip; the timer is touched
		// only when docked or in icon mode, so a floating full panel stays shown.
		dockButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				alwaysShow = !alwaysShow;
				if (alwaysShow) {
					dockButton.setIcon(undockIcon);
					dockButton.setToolTipText(ResourceManager.getInstance()
							.getString("Auto Hide"));
				} else {
					dockButton.setIcon(dockIcon);
					dockButton.setToolTipText(ResourceManager.getInstance()
							.getString("Always On Top"));
				}
				if (dockPos != 4 || iconMode)
					setOSDAlwaysShow(alwaysShow);
			}
		});
		// Starts docked at the bottom.
		dockPos = 2;
		buttonBar.setFloatable(false);
		buttonBar.setBackground(Color.white);
		buttonBar.setBorder(lineBorder);

		buttonBarPanel.add(buttonBar);
		buttonBarPanel.setLayout(new GridLayout(1, 1));

		modePanel.setBackground(Color.black);
		modePanel.setBorder(lineBorder);
		ipPanel.setBackground(Color.black);
		ipPanel.setBorder(lineBorder);
		modeLabel.setForeground(Color.yellow);
		ipLabel.setForeground(Color.yellow);
		ipLabel.setText("");
		modeLabel.setText("");
		ImageIcon icon = new ImageIcon(getClass().getResource(
				"/res/alluser.PNG"));
		userCountLabel.setIcon(icon);
		userCountLabel.setText("");
		userCountLabel.setForeground(Color.yellow);

		modePanel.setLayout(new GridLayout(1, 2));
		modePanel.add(modeLabel);
		modePanel.add(userCountLabel);
		userCountLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		ipPanel.setLayout(new GridLayout(1, 1));
		ipPanel.add(ipLabel);

		// Kept in a field because switchLayout replaces the layout with null when collapsing and
		// must restore this one.
		normalLayout = new GridLayout(1, 1);
		setLayout(normalLayout);
		contentPanel.setLayout(new GridLayout(3, 1));
		contentPanel.add(buttonBarPanel);
		contentPanel.add(modePanel);
		contentPanel.add(ipPanel);

		add(contentPanel);
		// Null layout so the logo label keeps the absolute bounds set below, and the panel can
		// take the logo's exact size.
		iconPanel.setLayout(null);

		icon = new ImageIcon(getClass().getResource(
				"/res/aten.PNG"));
		int width = icon.getIconWidth();
		int height = icon.getIconHeight();
		JLabel lbl = new JLabel(icon);
		iconPanel.add(lbl);
		lbl.setBounds(0, 0, width, height);
		iconPanel.setSize(width, height);

		addMouseMotionListener(this);
		addMouseListener(this);
		this.showTextOnModePane("No signal");
	}

	public void dealRightClickPanel(MouseEvent e) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	public void dealRightClickButton(JButton src) {
	}

	public void addButton(JButton btn) {
		buttonBar.add(btn);
	}

	public void clearButtons() {
		buttonBar.removeAll();
	}

	/**
	 * Leaving icon mode while floating expands the panel and stops the hide timer, since a
	 * floating full panel is never auto-hidden.
	 */
	public void setIconMode(boolean bIconMode) {
		iconMode = bIconMode;
		if (getDockPos() == 4 && !iconMode) {
			switchLayout(true);
			setOSDAlwaysShow(true);
		}
	}

	// re-position osd menu bar and reset bounds
	public void rePositionOSD() {
		// Sums preferred and actual widths of visible JButtons only, so hidden buttons and
		// separators take no space; e.g. five visible 19-pixel buttons give width 95.
		int visibleWidth = 0;
		int currentWidth = 0;
		int componentCount = buttonBar.getComponentCount();
		int j;
		Component component = null;
		for (j = 0; j < componentCount; j++) {
			component = buttonBar.getComponentAtIndex(j);
			if (component instanceof JButton && component.isVisible()) {
				visibleWidth += component.getPreferredSize().width;
				currentWidth += component.getSize().width;
			}
		}
		// The panel takes the larger of the two widths and the fixed 73-pixel height.
		setSize(visibleWidth, DefaultOSDHeight);
		if (visibleWidth > currentWidth) {
			setSize(visibleWidth, DefaultOSDHeight);
		} else {
			setSize(currentWidth, DefaultOSDHeight);
		}
		// Dock rectangles must be recomputed for the new size before setDockPos snaps the panel
		// back to its current edge.
		updateDockRects();
		setDockPos(getDockPos());
		prefWidth = visibleWidth;
		prefHeight = DefaultOSDHeight;
		validate();
	}

	ImageIcon getDockIcon() {
		return dockIcon;
	}

	private void updateDockRects() {
		Point topDockLocation;
		Point bottomDockLocation;
		// Without a parent there is nothing to centre on, so the earlier rectangles, possibly
		// null, are kept.
		if (getParent() == null)
			return;
		topDockLocation = getDockPoint(getParent().getSize(), getSize(),
				0 /* top */);
		bottomDockLocation = getDockPoint(getParent().getSize(), getSize(),
				2 /* bottom */);

		Dimension dim = getSize();
		topDockRect = new Rectangle(topDockLocation);
		bottomDockRect = new Rectangle(bottomDockLocation);
		topDockRect.setSize(dim);
		bottomDockRect.setSize(dim);
	}

	public void mouseDragged(MouseEvent me) {
		// The first drag event stops the hide timer and marks the panel floating.
		me.consume();
		dragging = true;
		setOSDAlwaysShow(dragging);
		Dimension parentDim = getParent().getSize();
		Dimension dim = getSize();
		Point loc = getLocation();
		// The grab offset recorded in mousePressed keeps the same point of the panel under the
		// cursor; e.g. location (100, 50), event at (30, 10) and offset (20, 5) give (110, 55).
		int x = loc.x + me.getX() - dragOffsetX;
		int y = loc.y + me.getY() - dragOffsetY;
		// Clamps so the whole panel stays inside the parent.
		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;
		if (x + dim.getWidth() > parentDim.getWidth())
			x = (int) (parentDim.getWidth() - dim.getWidth());
		if (y + dim.getHeight() > parentDim.getHeight())
			y = (int) (parentDim.getHeight() - dim.getHeight());

		setDockPos(4 /* floating */);
		setLocation(x, y);
	}

	public void mouseMoved(MouseEvent me) {
		me.consume();
	}

	void handlePanelRightClick(MouseEvent me) {
	}

	public void mouseClicked(MouseEvent e) {
		int buttons = e.getModifiers();

		if ((buttons & MouseEvent.BUTTON3_MASK) > 0) {
			handlePanelRightClick(e);
		}
	}

	public void mouseEntered(MouseEvent e) {

		if (collapsed) {
			switchLayout(true);
		}
		setOSDAlwaysShow(true);
		showTextOnModePane(modeText);
	}

	public void mouseExited(MouseEvent e) {
		if (getDockPos() != 4 /* floating */|| iconMode) {// top-docked or
															// bottom-docked
			setOSDAlwaysShow(alwaysShow);
		}
	}

	public void mousePressed(MouseEvent me) {
		// The parent may have been resized since the last layout, so the snap targets are
		// refreshed before any drag begins.
		updateDockRects();
		dragOffsetX = me.getX();
		dragOffsetY = me.getY();
	}

	public void mouseReleased(MouseEvent e) {
		if (dragging) {
			int px = getX();
			int py = getY();
			Rectangle r = new Rectangle(px, py, getWidth(), getHeight());
			// The top spot is tested first, so a panel overlapping both spots docks at the top;
			// outside both it stays floating and, unless in icon mode, stays shown.
			if (topDockRect.intersects(r)) {
				setDockPos(0 /* top */);
				setOSDAlwaysShow(alwaysShow);
			} else if (bottomDockRect.intersects(r)) {
				setDockPos(2 /* bottom */);
				setOSDAlwaysShow(alwaysShow);
			} else {
				if (!iconMode)
					setOSDAlwaysShow(true);
			}
		} else {
			// A plain click on a floating panel stops the timer, or in icon mode applies
			// alwaysShow.
			if (getDockPos() == 4/* floating */) {
				if (iconMode)
					setOSDAlwaysShow(alwaysShow);
				else
					setOSDAlwaysShow(true);
			}
		}
		dragging = false;
	}

	/**
	 * Gives the dock spot to highlight while dragging, or null when not dragging or not over
	 * either spot.
	 */
	public Rectangle getDockTipRectangle() {
		int px = getX();
		int py = getY();
		if (!dragging)
			return null;
		Rectangle r = new Rectangle(px, py, getWidth(), getHeight());
		if (r.intersects(topDockRect)) {
			return topDockRect;
		} else if (r.intersects(bottomDockRect)) {
			return bottomDockRect;
		}
		return null;
	}

	public void setButtonAttributes(JButton OSDButton, String imagePath,
			String toolTipText, String actionCommand) {
		ImageIcon imageIcon = new ImageIcon(getClass().getResource(imagePath));
		setButtonAttributes(OSDButton, imageIcon, toolTipText, actionCommand);
	}

	/**
	 * The initedButton flag makes this run once per info object, so the icon is not reloaded and
	 * the right-click listener is not added twice.
	 */
	public void setButtonAttributes(CPanelButtonInfo OSDButtonInfo) {
		if (OSDButtonInfo.isInitedButton())
			return;
		ImageIcon imageIcon = new ImageIcon(getClass().getResource(
				OSDButtonInfo.iconPath));
		setButtonAttributes(OSDButtonInfo.button, imageIcon,
				OSDButtonInfo.toolTip, OSDButtonInfo.actionCommand);
		OSDButtonInfo.setInitedButton(true);
		if (OSDButtonInfo.rightClickEnabled)
			OSDButtonInfo.button.addMouseListener(rightClickListener);
	}

	public void setButtonAttributes(JButton OSDButton, ImageIcon imageIcon,
			String toolTipText, String actionCommand) {
		BufferedImage bf = new BufferedImage(24, 24, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g;
		g = bf.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 24, 24);
		g.drawImage(imageIcon.getImage(), 3, 3, imageIcon.getIconWidth(),
				imageIcon.getIconHeight(), null);
		g.setColor(Color.black);
		g.drawRect(0, 1, 23, 21);
		new ImageIcon(bf);

		// Buttons are borderless, 19x18 and not focusable, so clicking one leaves keyboard focus
		// where it was.
		OSDButton.setBorder(null);
		OSDButton.setMargin(new Insets(1, 1, 1, 1));
		OSDButton.setRolloverEnabled(false);
		OSDButton.setFocusable(false);
		OSDButton.setPreferredSize(new Dimension(19, 18));
		OSDButton.setText(null);
		OSDButton.setOpaque(false);
		OSDButton.setIcon(imageIcon);
		OSDButton.setToolTipText(toolTipText);
		OSDButton.setActionCommand(actionCommand);
	}

	/**
	 * Reveals a hidden docked panel when the pointer enters the dock spot of its current edge; a
	 * floating panel has no spot and is never revealed here.
	 */
	public void processMouseMove(int x, int y) {
		Rectangle pos = null;
		if (isVisible())
			return;
		if (getDockPos() == 0) {
			pos = topDockRect;
		} else if (getDockPos() == 2) {
			pos = bottomDockRect;
		}
		if (pos == null)
			return;
		if (pos.contains(x, y)) {
			setVisible(true);
			setOSDAlwaysShow(true);
		}
	}

	/**
	 * The label shows the translation from ResourceManager, while the key itself is stored for
	 * later redisplay.
	 */
	public void showTextOnModePane(String msg) {
		modeText = msg;
		this.modeLabel.setText(ResourceManager.getInstance().getString(msg));
	}

	public void showTextOnIPPane(String msg) {
		ipLabel.setText(msg);
	}

	public void setUserCountVisible(boolean b) {
		userCountLabel.setVisible(b);
	}

	public void showUserCountOnModePane(String msg) {
		this.userCountLabel.setText(msg);
	}

	/**
	 * Writes raw text without updating modeText, so the next mouseEntered puts the mode text back.
	 */
	public void showChatMessage(String msg) {
		modeLabel.setText(msg);
	}

	/**
	 * Depth-first, case-insensitive search that descends into each JMenu's popup menu; every child
	 * of root is cast to JMenuItem, so root must hold only menu items.
	 */
	public JMenuItem getMenuItemByCommand(JComponent root, String command) {
		int count = root.getComponentCount();
		Component component = null;
		JMenuItem jmi;
		int i;
		for (i = 0; i < count; i++) {
			jmi = (JMenuItem) (component = root.getComponent(i));
			if (command.equalsIgnoreCase(jmi.getActionCommand()))
				return jmi;
			else if (component instanceof JMenu
					&& (jmi = getMenuItemByCommand(
							((JMenu) component).getPopupMenu(), command)) != null)
				return jmi;
		}
		return null;
	}

	// true shows the full panel, false shrinks it to the logo icon
	private void switchLayout(boolean expand) {
		// Expanding restores the content rows and the size from the last rePositionOSD; collapsing
		// shows only the logo panel at its own size.
		if (expand) {
			this.removeAll();
			add(contentPanel);
			setLayout(normalLayout);
			setSize(prefWidth, prefHeight);
			collapsed = false;
		} else {
			this.removeAll();
			setLayout(null);
			add(iconPanel);
			setSize(iconPanel.getSize());
			collapsed = true;
		}
	}

	// for docking control
	final void setOSDAlwaysShow(boolean bShow) {
		// Starting only when not already running means repeated false calls do not push back the
		// hide deadline; setDockPos uses restart, which does.
		if (bShow)
			hideTimer.stop();
		else if (!hideTimer.isRunning())
			hideTimer.start();
	}

	final int getDockPos() {
		return dockPos;
	}

	private void setDockPos(int dockPos) {
		this.dockPos = dockPos;
		// Docking snaps to the precomputed rectangle and, unless pinned, starts a fresh hide
		// countdown; position 4 only records the value.
		if (dockPos == 0 /* top */) {
			setLocation(topDockRect.getLocation());
			if (!alwaysShow)
				hideTimer.restart();
		} else if (dockPos == 2 /* bottom */) {
			setLocation(bottomDockRect.getLocation());
			if (!alwaysShow)
				hideTimer.restart();
		}
	}

}
