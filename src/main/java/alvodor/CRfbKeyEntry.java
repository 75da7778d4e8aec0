/*
 * Plain holder of one delayed key event's timer, key and slot state; it has no behaviour.
 */
package alvodor;

/**
 * One delayed key slot of CRfbClient.keyEntries: status 1 = a key event waits on timer (a
 * KeyDownUpTask with timerId), 0 = free.
 */
public class CRfbKeyEntry {
	public int timerId;
	public java.util.Timer timer;
	public int status;
	public int keyCode;
	public int keyState;
}
