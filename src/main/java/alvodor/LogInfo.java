/*
 * Holds one log entry as a public time string and description string, both set by the constructor.
 */
package alvodor;

/**
 * One row of the device log.
 */
public class LogInfo {
	public String time;
	public String description;

	public LogInfo(String time, String description) {
		this.time = time;
		this.description = description;
	}
}
