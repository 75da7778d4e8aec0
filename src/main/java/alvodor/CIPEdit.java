/*
 * Panel of four borderless text fields separated by dot labels, used to type and show an IPv4
 * address. All four fields share this object as their key listener, which admits digits only, at
 * most three per field, and moves focus to the next field on '.'. Reading goes through
 * storeAddress, which parses and checks the four fields and then fills the shared ipBytes array in
 * forward or reversed order. The setters copy a byte array into ipBytes and show each octet as an
 * unsigned number.
 */
package alvodor;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.FocusManager;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

/**
 * IP编辑框, 包含4位点分格式IP地址
 */
public class CIPEdit extends JPanel implements KeyListener
{
	/**
	 * The four getters that return an address return this same array rather than a new one, so
	 * each successful read overwrites what an earlier caller received.
	 */
	private byte[] ipBytes = new byte[4];

	private JLabel dot1Label;
	private JLabel dot2Label;
	private JLabel dot3Label;

	public JTextField m_ip1;
	public JTextField m_ip2;
	public JTextField m_ip3;
	public JTextField m_ip4;

	public CIPEdit()
	{
		m_ip1 = new JTextField();
		dot1Label = new JLabel();
		m_ip2 = new JTextField();
		dot2Label = new JLabel();
		m_ip3 = new JTextField();
		dot3Label = new JLabel();
		m_ip4 = new JTextField();

		setBackground(new Color(255, 255, 255));
		setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

		m_ip1.setBorder(null);
		add(m_ip1);

		dot1Label.setText(".");
		add(dot1Label);

		m_ip2.setBorder(null);
		add(m_ip2);

		dot2Label.setText(".");
		add(dot2Label);

		m_ip3.setBorder(null);
		add(m_ip3);

		dot3Label.setText(".");
		add(dot3Label);

		m_ip4.setBorder(null);
		add(m_ip4);

		m_ip1.addKeyListener(this);
		m_ip2.addKeyListener(this);
		m_ip3.addKeyListener(this);
		m_ip4.addKeyListener(this);
	}

	/**
	 * 返回用户输入的IP地址
	 * @return IP地址字节数组
	 */
	public byte[] getIPAddress()
	{
		if (!storeAddress(false)) {
			return null;
		}
		return ipBytes;
	}

	/**
	 * 返回用户输入的IP地址. IP地址是倒排序的
	 * @return IP地址字节数组
	 */
	public byte[] getReversedIPAddress()
	{
		if (!storeAddress(true)) {
			return null;
		}
		return ipBytes;
	}

	public boolean isNullIPAddress()
	{
		// True only when all four fields are empty. A field holding "0" counts as filled.
		if (m_ip1.getText().length() != 0 || m_ip2.getText().length() != 0
				|| m_ip3.getText().length() != 0
				|| m_ip4.getText().length() != 0) {
			return false;
		}
		else {
			return true;
		}
	}

	public boolean isZeroIPAddress()
	{
		// True when every field is either empty or parses to zero. For example, "0", "", "00", ""
		// gives true.
		if (checkNullOrZero(m_ip1) && checkNullOrZero(m_ip2)
				&& checkNullOrZero(m_ip3) && checkNullOrZero(m_ip4)) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * 返回点分格式IP地址字符串
	 * @return IP地址字符串
	 */
	public String getIPAddressString()
	{
		// Builds the string from the forward-order bytes that getIPAddress has just stored.
		if (getIPAddress() == null) { return null; }
		return CTools.convertIP2String(ipBytes);
	}

	/**
	 * 设置IP地址框内容
	 * @param ip IP地址数组
	 */
	public void setIPAddress(byte[] ip)
	{
		// Requires an array of at least four bytes. Only its first four are copied and shown.
		System.arraycopy(ip, 0, ipBytes, 0, ipBytes.length);
		// Masking with 0xFF shows each byte as unsigned. For example, byte -64 is shown as 192.
		int ip1 = (ip[0] & 0xFF);
		int ip2 = (ip[1] & 0xFF);
		int ip3 = (ip[2] & 0xFF);
		int ip4 = (ip[3] & 0xFF);

		m_ip1.setText(String.valueOf(ip1));
		m_ip2.setText(String.valueOf(ip2));
		m_ip3.setText(String.valueOf(ip3));
		m_ip4.setText(String.valueOf(ip4));
	}

	/**
	 * 设置IP地址框内容(IP地址按倒排序形式)
	 * @param ip IP地址数组
	 */
	public void setReversedIPAddress(byte[] ip)
	{
		System.arraycopy(ip, 0, ipBytes, 0, ipBytes.length);
		// Byte 3 goes to the first field. For example, {1,0,168,192} is shown as 192.168.0.1.
		int ip1 = (ip[3] & 0xFF);
		int ip2 = (ip[2] & 0xFF);
		int ip3 = (ip[1] & 0xFF);
		int ip4 = (ip[0] & 0xFF);

		m_ip1.setText(String.valueOf(ip1));
		m_ip2.setText(String.valueOf(ip2));
		m_ip3.setText(String.valueOf(ip3));
		m_ip4.setText(String.valueOf(ip4));
	}

	/**
	 * As setReversedIPAddress, but an all-zero address leaves the four fields empty.
	 */
	public void setReversedIPAddressOrEmpty(byte[] ip)
	{
		System.arraycopy(ip, 0, ipBytes, 0, ipBytes.length);
		int ip1 = (ip[3] & 0xFF);
		int ip2 = (ip[2] & 0xFF);
		int ip3 = (ip[1] & 0xFF);
		int ip4 = (ip[0] & 0xFF);

		// When all four bytes are zero, the fields are cleared, but ipBytes still receives the
		// zeros.
		if (ip1 == 0 && ip2 == 0 && ip3 == 0 && ip4 == 0) {
			m_ip1.setText("");
			m_ip2.setText("");
			m_ip3.setText("");
			m_ip4.setText("");
		}
		else {
			m_ip1.setText(String.valueOf(ip1));
			m_ip2.setText(String.valueOf(ip2));
			m_ip3.setText(String.valueOf(ip3));
			m_ip4.setText(String.valueOf(ip4));
		}
	}

	@Override
	public void setEnabled(boolean b)
	{
		// Enables or disables only the four fields, leaving the panel's own enabled state
		// unchanged.
		m_ip1.setEnabled(b);
		m_ip2.setEnabled(b);
		m_ip3.setEnabled(b);
		m_ip4.setEnabled(b);
	}

	@Override
	public boolean isEnabled()
	{
		// Reports the first field's state, which setEnabled keeps equal to the other three.
		return m_ip1.isEnabled();
	}

	public void empty()
	{
		m_ip1.setText("");
		m_ip2.setText("");
		m_ip3.setText("");
		m_ip4.setText("");
	}

	private static int parseOctet(JTextField tf)
	{
		int val;
		String s = tf.getText();
		// Returns -1 for empty text. Integer.parseInt throws NumberFormatException for text that
		// is not a number.
		if (s.length() == 0) { return -1; }
		val = Integer.parseInt(s);
		// A value over 255 moves focus to that field and returns -1. For example, "300" fails
		// here.
		if (val > 255) {
			tf.requestFocus();
			return -1;
		}
		return val;
	}

	public boolean checkNullOrZero(JTextField tf)
	{
		int val;
		String s = tf.getText();
		// Empty text counts as zero. Like parseOctet, this throws on text that is not a number.
		if (s.length() == 0) { 
            return true; 
        }
		val = Integer.parseInt(s);
		if (val == 0) {
            return true; 
        }
		return false;
	}    

	private boolean storeAddress(boolean isReverse)
	{
		int ip1, ip2, ip3, ip4;
		if ((ip1 = parseOctet(m_ip1)) == -1) { return false; }
		if ((ip2 = parseOctet(m_ip2)) == -1) { return false; }
		if ((ip3 = parseOctet(m_ip3)) == -1) { return false; }
		if ((ip4 = parseOctet(m_ip4)) == -1) { return false; }
		// These checks run only after all four octets parse. They reject broadcast, loopback and
		// all-zero addresses, and in each case ipBytes keeps its previous contents.
		if (ip1 == 255 && ip2 == 255 && ip3 == 255 && ip4 == 255) { return false; }
		if (ip1 == 127 && ip2 == 0 && ip3 == 0 && ip4 == 1) { return false; }
		if (ip1 == 0 && ip2 == 0 && ip3 == 0 && ip4 == 0) { return false; }

		if (isReverse) {
			ipBytes[3] = (byte) ip1;
			ipBytes[2] = (byte) ip2;
			ipBytes[1] = (byte) ip3;
			ipBytes[0] = (byte) ip4;
		}
		else {
			ipBytes[0] = (byte) ip1;
			ipBytes[1] = (byte) ip2;
			ipBytes[2] = (byte) ip3;
			ipBytes[3] = (byte) ip4;
		}
		return true;
	}

	public void keyTyped(KeyEvent e)
	{
		// A '.' is consumed and moves focus to the next component. The digit check below consumes
		// it again, which has no further effect.
		if (e.getKeyChar() == '.') {
			e.consume();
			FocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
		}
		JTextField tf = (JTextField) e.getSource();
		// Any character outside 0 to 9 is consumed, so typing enters digits only.
		if ((e.getKeyChar() < '0') || (e.getKeyChar() > '9')) {
			e.consume();
		}
		// When text is selected, the typed digit replaces the selection, so the length limit is
		// skipped.
		if (tf.getSelectionEnd() - tf.getSelectionStart() > 0) {
			return;
		}
		// Stops a fourth digit. For example, with "192" in the field, typing '1' is dropped.
		if (tf.getText().length() >= 3) {
			e.consume();
		}
	}

	public void keyPressed(KeyEvent e)
	{
	}

	public void keyReleased(KeyEvent e)
	{
	}
}
