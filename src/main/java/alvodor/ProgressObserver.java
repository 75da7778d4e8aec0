/*
 * Receives progress updates: a maximum, the current value, completion, and whether detailed
 * initial information is wanted.
 */
package alvodor;

public interface ProgressObserver {
	public void setMaxValue(int value);
	public void setCurrentValue(int currentValue);
	public void progressFinished();
	public boolean needDetailInitInformation();
}
