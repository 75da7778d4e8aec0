package alvodor;

/**
 * Plain data holder; dirty starts false on every new instance.
 */
public class VMData
{
	int vmId;
	String vmName;
	int vmSize;
	boolean dirty=false;
}
