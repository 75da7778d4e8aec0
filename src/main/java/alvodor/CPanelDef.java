/*
 * Holds one array panel's image, which CRfbClient.decodeUpdate redraws, scaled, from the live
 * screen.
 */
package alvodor;

import java.awt.image.BufferedImage;

/**
 * One panel of the array view, kept in CRfbClient.m_panels.
 */
public class CPanelDef {
	public BufferedImage image;
}
