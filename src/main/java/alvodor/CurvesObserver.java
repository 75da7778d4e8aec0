/*
 * Callbacks through which CurvesGUI reports the rebuilt channel-0 table during a drag and the
 * point list when the drag ends.
 */
package alvodor;

/**
 * Callbacks of the colour curve editor.
 */
public interface CurvesObserver {

    public void curvesChanged(char[] curvesTable);

    public void reducedCurvesChanged(char[] reducedCurves);

    public void curvesSettingFinished(boolean changed);

    public void curvesPointsChanged(int[][] curvesPoints);

    public int[][] getLastCurvesPoint();
}
