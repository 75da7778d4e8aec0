/*
 * Curve observer that is also told about red, green and blue gain changes.
 */
package alvodor;

public interface CImageObserver extends CurvesObserver {

    public void RGBGainChanged(int r, int g, int b);
}
