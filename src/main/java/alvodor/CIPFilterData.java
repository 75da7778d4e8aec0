/*
 * Holds one IP filter range as two five-int arrays, together with display text built from them by
 * setFilter and returned by toString. Element 0 of each array is a version tag, either 6 or 4.
 * Elements 1 to 4 hold the address words.
 */
package alvodor;

public class CIPFilterData
{
	/** 起始IP地址, 第一个元素表示是IPv6还是IPv4 */
	private int[] fromFilter = new int[5];
	/** 结尾IP地址, 第一个元素表示是IPv6还是IPv4 */
	private int[] toFilter = new int[5];
	/**
	 * Stays null if the from tag is neither 6 nor 4, so toString then returns null.
	 */
	private String rangeText;

	CIPFilterData(int[] from, int to[])
	{
		setFilter(from, to);
	}

	int[] getFromFilter()
	{
		// Returns the internal array itself, so changes made by the caller affect this object.
		return fromFilter;
	}

	int[] getToFilter()
	{
		return toFilter;
	}

	/**
	 * 拷贝起始IP地址
	 * @param aFilter 接收IP地址缓冲区
	 */
	final void copyFromFilter(int[] aFilter)
	{
		// The target array must have room for at least five ints.
		System.arraycopy(this.fromFilter, 0, aFilter, 0, 5);
	}

	/**
	 * 拷贝结尾IP地址
	 * @param aFilter 接收IP地址缓冲区
	 */
	final void copyToFilter(int[] aFilter)
	{
		System.arraycopy(this.toFilter, 0, aFilter, 0, 5);
	}

	/**
	 * 设置IP过滤地址
	 * @param from  过滤起始IP地址, 第一个元素表示是IPv6还是IPv4
	 * @param to    过滤终止IP地址, 第一个元素表示是IPv6还是IPv4
	 */
	final void setFilter(int[] from, int[] to)
	{
		// Both inputs must hold at least five ints. Only the tag in from decides how both
		// addresses are formatted.
		System.arraycopy(from, 0, this.fromFilter, 0, 5);
		System.arraycopy(to, 0, this.toFilter, 0, 5);
		int[] sFrom = new int[4];
		int[] sTo = new int[4];
		System.arraycopy(from, 1, sFrom, 0, 4);
		System.arraycopy(to, 1, sTo, 0, 4);
		String fromS;
		String toS;
		if (fromFilter[0] == 6) {
			fromS = CTools.convertColonFormatIPv6(sFrom);
			toS = CTools.convertColonFormatIPv6(sTo);
			rangeText = fromS + " - " + toS;
		} else if (fromFilter[0] == 4) {
			// For tag 4, only the first address word is read, as big-endian octets. For example,
			// 0xC0A80101 gives 192.168.1.1. The >>> keeps the top octet non-negative.
			fromS = String.format("%d.%d.%d.%d", (sFrom[0] >>> 24), (sFrom[0] >> 16) & 0xFF, (sFrom[0] >> 8) & 0xFF, sFrom[0] & 0xFF);
			toS = String.format("%d.%d.%d.%d", (sTo[0] >>> 24), (sTo[0] >> 16) & 0xFF, (sTo[0] >> 8) & 0xFF, sTo[0] & 0xFF);
			rangeText = fromS + " - " + toS;
		}
	}

	@Override
	public final String toString()
	{
		return rangeText;
	}
}
