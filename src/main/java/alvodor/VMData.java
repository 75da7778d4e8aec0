package alvodor;

/**
 * Plain data holder; writeAllowed starts false on every new instance.
 */
public class VMData
{
	int vmId;
	String vmName;
	int writeMode;
	boolean writeAllowed=false;
}
