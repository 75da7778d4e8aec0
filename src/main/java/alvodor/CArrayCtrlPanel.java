/*
 * A draggable floating toolbar for a panel-array view: nine 22x22 buttons either call the shared
 * CRfbClient (m_rfb) or edit fields on m_rfb.m_iCard, then repaint m_rfb.videoView and call
 * initArray. Pressing the mouse records a grab point, and dragging moves the panel, clamped inside
 * ClientFrame's area minus its insets. The panel paints its own background, a black status strip
 * under the buttons holding the current status text, and a column of small shaded blocks at the
 * top left. setUI picks the pause icon from ISAutoScan, and showText localizes status text through
 * ResourceManager before repainting.
 */
package alvodor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

public class CArrayCtrlPanel extends JPanel
{
    /**
     * Drawn in the black strip by paintComponent until showText replaces it.
     */
    private String statusText = "0x0";

    // mouse position inside the panel when a drag starts
    int dragOffsetX;
    int dragOffsetY;

    //variables
    public CRfbClient m_rfb;
    private javax.swing.JButton closeButton;
    private JButton firstPortButton;
    private JButton prevPortButton;
    private JButton pauseButton;
    private JButton nextPortButton;
    private JButton lastPortButton;
    private JButton increasePanelButton;
    private JButton decreasePanelButton;
    private JButton ratioButton;

    /**
     * rfb and its m_iCard must already be set, because setUI near the end reads
     * m_iCard.ISAutoScan. The buttons get English tooltips first, and setToolTips then overwrites
     * them with localized text.
     */
    public CArrayCtrlPanel(CRfbClient rfb)
    {
        // Lets the anonymous listeners reach the panel, since this inside them means the listener.
        CArrayCtrlPanel panel = this;

        m_rfb = rfb;

        addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                dragOffsetX = e.getX();
                dragOffsetY = e.getY();
            }
        });

        this.addComponentListener(new ComponentAdapter()
        {
            // Re-reads ISAutoScan each time the panel is shown, so the pause icon matches the
            // state at that moment, not only at construction.
            public void componentShown(ComponentEvent e)
            {
                panel.setUI();
            }
        });

        this.addMouseMotionListener(new MouseMotionAdapter()
        {
            public void mouseDragged(MouseEvent e)
            {
                // The drag moves the panel by how far the pointer has left the grab point.
                // Example: panel at (100,50), pressed at (5,5), drag event at (15,8) gives
                // (110,53).
                Point location = panel.getLocation();
                Insets insets = ClientFrame.getInstance().getInsets();
                int maxWidth = ClientFrame.getInstance().getWidth() - (insets.left + insets.right);
                int maxHeight = ClientFrame.getInstance().getHeight() - (insets.top + insets.bottom);

                int x = location.x + (e.getX() - dragOffsetX);
                int y = location.y + (e.getY() - dragOffsetY);

                // Right and bottom are clamped before left and top, so a panel larger than the
                // frame area ends up at 0 on that axis.
                if (x + panel.getWidth() > maxWidth)
                    x = maxWidth - panel.getWidth();
                if (y + panel.getHeight() > maxHeight)
                    y = maxHeight - panel.getHeight();
                if (x < 0)
                    x = 0;
                if (y < 0)
                    y = 0;

                panel.setLocation(x, y);
            }
        });

        this.addFocusListener(new FocusAdapter()
        {
            public void focusGained(FocusEvent e)
            {
            }

            public void focusLost(FocusEvent e)
            {
            }
        });

        // With no layout manager, the setBounds calls below are the only thing that sizes and
        // places each button.
        this.setLayout(null);

        //add component
        firstPortButton = new JButton();
        prevPortButton = new JButton();
        pauseButton = new JButton();
        nextPortButton = new JButton();
        lastPortButton = new JButton();
        increasePanelButton = new JButton();
        decreasePanelButton = new JButton();
        ratioButton = new JButton();
        closeButton = new javax.swing.JButton();

        // This and each button's setFocusable(false) keep clicks on the toolbar from taking
        // keyboard focus.
        this.setFocusable(false);

        firstPortButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/osdfirst.gif")));
        firstPortButton.setAlignmentY(0.0F);
        firstPortButton.setFocusable(false);
        firstPortButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                m_rfb.getValidFirstPort();
            }
        });
        firstPortButton.setToolTipText("Move to the first port");
        add(firstPortButton);
        // Buttons sit in a single row at y=0, starting at x=10 and stepping 24 px (22 wide plus a
        // 2 px gap), so the close button lands at x=202.
        firstPortButton.setBounds(10, 0, 22, 22);

        prevPortButton.setIcon(new ImageIcon(getClass().getResource("/res/osdprevport.gif")));
        prevPortButton.setAlignmentY(0.0F);
        prevPortButton.setFocusable(false);
        prevPortButton.setToolTipText("Move to the previous port");
        prevPortButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                m_rfb.getValidPrevPort();
            }
        });
        add(prevPortButton);
        prevPortButton.setBounds(34, 0, 22, 22);

        pauseButton.setIcon(new ImageIcon(getClass().getResource("/res/pause11.gif")));
        pauseButton.setAlignmentY(0.0F);
        pauseButton.setFocusable(false);
        pauseButton.setToolTipText("Pause/Resume");
        pauseButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                // Only the client state is toggled here; the pause icon is refreshed only by
                // setUI, on construction or when the panel is shown.
                m_rfb.setArrayPauseStart();
            }
        });
        add(pauseButton);
        pauseButton.setBounds(58, 0, 22, 22);

        nextPortButton.setIcon(new ImageIcon(getClass().getResource("/res/osdnextport.gif")));
        nextPortButton.setFocusable(false);
        nextPortButton.setToolTipText("Move to the next port");
        nextPortButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                m_rfb.getValidNextPort();
            }
        });
        add(nextPortButton);
        nextPortButton.setBounds(82, 0, 22, 22);

        lastPortButton.setIcon(new ImageIcon(getClass().getResource("/res/osdlastPORT.gif")));
        lastPortButton.setFocusable(false);
        lastPortButton.setToolTipText("Move to the last port");
        lastPortButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                m_rfb.getValidLastPort();
            }
        });
        add(lastPortButton);
        lastPortButton.setBounds(106, 0, 22, 22);

        increasePanelButton.setIcon(new ImageIcon(getClass().getResource("/res/PLUS.gif")));
        increasePanelButton.setFocusable(false);
        increasePanelButton.setToolTipText("Increase Panel Number");
        increasePanelButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                // Increment, then clamp at 10: 9 becomes 10, and 10 becomes 11 and is clamped back
                // to 10. Together with the minus button this keeps NumArrayPanel within 1 to 10.
                m_rfb.m_iCard.NumArrayPanel++;
                if (m_rfb.m_iCard.NumArrayPanel >= 10)
                    m_rfb.m_iCard.NumArrayPanel = 10;
                m_rfb.videoView.repaint();
                // Repaint is requested first, then initArray rebuilds the array from the new panel
                // count.
                m_rfb.initArray();
            }
        });
        add(increasePanelButton);
        increasePanelButton.setBounds(130, 0, 22, 22);

        decreasePanelButton.setIcon(new ImageIcon(getClass().getResource("/res/minus.gif")));
        decreasePanelButton.setFocusable(false);
        decreasePanelButton.setToolTipText("Decrease Panel Number");
        decreasePanelButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                // Decrement, then clamp at 1: 2 becomes 1, and 1 becomes 0 and is clamped back to
                // 1.
                m_rfb.m_iCard.NumArrayPanel--;
                if (m_rfb.m_iCard.NumArrayPanel <= 1)
                    m_rfb.m_iCard.NumArrayPanel = 1;
                m_rfb.videoView.repaint();
                m_rfb.initArray();
            }
        });
        add(decreasePanelButton);
        decreasePanelButton.setBounds(154, 0, 22, 22);

        ratioButton.setIcon(new ImageIcon(getClass().getResource("/res/4third.gif")));
        ratioButton.setAlignmentY(0.0F);
        ratioButton.setFocusable(false);
        ratioButton.setToolTipText("Toggle 4/3 aspect ratio");
        ratioButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                // Toggles between 0 and 1; any value other than 0 becomes 0.
                if (m_rfb.m_iCard.RatioArrayPanel == 0)
                    m_rfb.m_iCard.RatioArrayPanel = 1;
                else
                    m_rfb.m_iCard.RatioArrayPanel = 0;
                m_rfb.videoView.repaint();
                m_rfb.initArray();
            }
        });
        add(ratioButton);
        ratioButton.setBounds(178, 0, 22, 22);

        closeButton.setIcon(new ImageIcon(getClass().getResource("/res/osdclose.gif")));
        closeButton.setFocusable(false);
        closeButton.setToolTipText("Exit Panel Array Mode");
        closeButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                try
                {
                    // Switches to the current station and port with 1 as the third argument. The
                    // byte casts keep only the low 8 bits, so a value above 127 such as 200 is
                    // passed as -56.
                    m_rfb.switchToPort((byte)m_rfb.m_iCard.m_nCurrentStation, (byte)m_rfb.m_iCard.m_nCurrentPort, (byte)1);
                }
                catch (Exception e2)
                {
                    // A failed switch is printed and swallowed, and the panel stays as it is.
                    e2.printStackTrace();
                }
            }
        });
        add(closeButton);
        closeButton.setBounds(202, 0, 22, 22);

        // Replaces the pause11 icon set above with the pause or play icon that matches ISAutoScan.
        setUI();

        styleButton(firstPortButton);
        styleButton(prevPortButton);
        styleButton(pauseButton);
        styleButton(nextPortButton);
        styleButton(lastPortButton);
        styleButton(increasePanelButton);
        styleButton(decreasePanelButton);
        styleButton(ratioButton);
        styleButton(closeButton);

        setToolTips();
    }

    /**
     * ISAutoScan equal to 3 shows the pause icon, and any other value shows the play icon. A new
     * ImageIcon is loaded on each call.
     */
    public void setUI()
    {
        if (m_rfb.m_iCard.ISAutoScan == 3)
            pauseButton.setIcon(new ImageIcon(getClass().getResource("/res/pause.gif")));
        else
            pauseButton.setIcon(new ImageIcon(getClass().getResource("/res/PLAY.gif")));
    }

    /**
     * The English tooltip text doubles as the ResourceManager key, so the keys here must match the
     * resource entries.
     */
    public void setToolTips()
    {
        ResourceManager r = ResourceManager.getInstance();

        firstPortButton.setToolTipText(r.getString("Move to the first port"));
        prevPortButton.setToolTipText(r.getString("Move to the previous port"));
        pauseButton.setToolTipText(r.getString("Pause/Resume"));
        nextPortButton.setToolTipText(r.getString("Move to the next port"));
        lastPortButton.setToolTipText(r.getString("Move to the last port"));
        increasePanelButton.setToolTipText(r.getString("Increase Panel Number"));
        decreasePanelButton.setToolTipText(r.getString("Decrease Panel Number"));
        ratioButton.setToolTipText(r.getString("Toggle 4/3 aspect ratio"));
        closeButton.setToolTipText(r.getString("Exit Panel Array Mode"));
    }

    // Style the buttons as "cool" buttons.
    private static void styleButton(JButton button)
    {
        // Start with the default border
        button.setBorder(CoolButtonMouseListener.DEFAULT_BORDER);
        // Add the listener
        button.addMouseListener(CoolButtonMouseListener.getInstance());
        // We also don't want a focus outline
        button.setRequestFocusEnabled(false);
        // Don't paint the background since it's already painted
        button.setContentAreaFilled(false);
    }
    /**
     * Background and status text are drawn only when the panel is opaque, while the blocks are
     * always drawn.
     */
    protected void paintComponent(Graphics g)
    {
        if (isOpaque())
        {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(new Color(0, 0, 0));
            // Leaves a 1 px border on the left, right and bottom, with the strip starting at y=25
            // below the 22 px buttons. Example: a 226x45 panel gets a 224x19 black strip.
            g.fillRect(1, 25, getWidth() - 2, getHeight() - 26);
            g.setColor(new Color(255, 255, 255));
            // Baseline at 24 plus ascent puts the top of the text at y=24.
            g.drawString(statusText, 4, 24 + g.getFontMetrics().getAscent());
        }

        // Drawing goes to a copy of the Graphics, so its colour changes do not leak back to Swing;
        // the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D)g.create();

        int i, x, y;
        // Four passes at y = 5, 9, 13 and 17 draw 3-row blocks with a 1 px gap, each from nine
        // fixed shades at x=5 to 8.
        for (i = 0, y = 5, x = 5; i < 4; i++, y += 4)
        {
            x = 5;
            g2.setColor(new Color(214, 207, 198));
            g2.drawLine(x, y, x + 1, y);
            g2.setColor(new Color(181, 178, 173));
            g2.drawLine(x + 1, y, x + 2, y);
            g2.setColor(new Color(231, 231, 231));
            g2.drawLine(x + 2, y, x + 3, y);
            g2.setColor(new Color(181, 178, 165));
            g2.drawLine(x, y + 1, x + 1, y + 1);
            g2.setColor(new Color(140, 138, 123));
            g2.drawLine(x + 1, y + 1, x + 2, y + 1);
            g2.setColor(new Color(255, 255, 255));
            g2.drawLine(x + 2, y + 1, x + 3, y + 1);
            g2.setColor(new Color(231, 231, 231));
            g2.drawLine(x, y + 2, x + 1, y + 2);
            g2.setColor(new Color(255, 255, 255));
            g2.drawLine(x + 1, y + 2, x + 2, y + 2);
            g2.setColor(new Color(255, 251, 255));
            g2.drawLine(x + 2, y + 2, x + 3, y + 2);
        }

        g2.dispose();
    }

    /**
     * statusText must be non-null, because indexOf on null throws. Every "Port" is replaced by its
     * localized word, then at most one access-right phrase is replaced. Example: "Port 3 View
     * Only" gets both the localized "Port" and the localized "View Only".
     */
    public void showText(String statusText)
    {
        // Phrases are checked in this order, and the loop stops at the first one found.
        String statusList[] = { "No Access Right", "View Only", "Full Access" };

        String temp = statusText;
        int n;

        if ((n = statusText.indexOf("Port")) != -1)
        {
            temp = temp.replace("Port", ResourceManager.getInstance().getString("Port"));
        }

        int i;
        for (i = 0; i < 3; i++)
        {
            if ((n = temp.indexOf(statusList[i])) != -1)
            {
                temp = temp.replace(statusList[i], ResourceManager.getInstance().getString(statusList[i]));
                break;
            }
        }

        // Stored for paintComponent, which runs after repaint.
        this.statusText = temp;

        repaint();
    }
}
