/*
 * Holds the station and port indices and the name and status texts of one port row.
 */
package alvodor;

/**
 * One row of ConnectionTableModel. statusKey and operationKey are ResourceManager keys.
 */
public class PortInformation {
	public int stationIndex;
	public int portIndex;
	public String portName;
	public String deviceName;
	public String statusKey;
	public String operationKey;
}
