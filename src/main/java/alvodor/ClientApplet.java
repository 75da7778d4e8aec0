package alvodor;

import java.applet.Applet;
import java.awt.Graphics;

import javax.swing.SwingUtilities;

public class ClientApplet extends Applet
{
	/**
	 * init method for the applet. 
	 */
	public void init()
	{
		CTools.init(); 
		SystemConfig.init(); 
	}

	/**
	 * The start method of the applet.
	 */
	public void start()
	{
		String strHost = getParameter("host");
		// A missing or non-numeric port parameter makes parseInt throw NumberFormatException
		// before any connection is tried.
		String strPort = getParameter("port");
		String strUser = getParameter("user");
		String strPass = getParameter("pass");
  
		ClientFrame.m_bAutoLogin = true;
		ClientFrame.m_bAP = false;
		
		if(ClientFrame.m_rfb.connect(strHost, Integer.parseInt(strPort))) 
		{
			if(!ClientFrame.m_rfb.login(strUser, strPass))
			{
				// A failed login leaves no GUI, and the connection is closed.
				if(ClientFrame.m_rfb != null) ClientFrame.m_rfb.disconnect();
 			}
			else
			{
			 	try
				{
					// start blocks until the GUI is built on the event dispatch thread; a
					// failure there is printed and the connection is closed, as for a failed login.
					SwingUtilities.invokeAndWait(new Runnable()
					{
						public void run()
						{
							createGUI();
						}
					});
				} 
				catch(Exception e) 
				{
					e.printStackTrace();
					ClientFrame.m_rfb.disconnect();
				}		
			}
		}
	}

	/**
	 * Stop method for the applet.
	 */
	public void stop()
	{
		if(ClientFrame.mainFrame != null) ClientFrame.mainFrame.dealExitFrame(false);
		ClientFrame.releaseInstance();
	}

	/**
	 * Destroy method for the applet.
 	 */
	public void destroy()
	{
 	}

	/**
	 * Paint method for the applet.
	 * @param g Graphics object to paint with
	 */
	public void paint(Graphics g)
	{
	}
 
	// Called on the event dispatch thread after a successful login
	public void createGUI()
	{
		try
		{
			// A failure to show the frame is ignored, so the session still starts.
			ClientFrame.getInstance().setVisible(true);
		}
		catch (Exception e)
		{
		}

		ClientFrame.getInstance().initApplet();
		ClientFrame.getInstance().startRfb();
	}	
}
