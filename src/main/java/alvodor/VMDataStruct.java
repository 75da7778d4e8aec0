/*
 * Groups a byte array with an offset and length into it.
 */
package alvodor;

public class VMDataStruct
{
	byte buffer[];
	int offset;
	int length;
}
