/*
 * Keeps one global zoom mode and stretch flag, loads them from a COption and saves them back, and
 * converts view coordinates back to screen coordinates by multiplying by the mode's factor.
 */
package alvodor;

/**
 * The view is drawn at 1/factor of the screen. At SCALE_75 the factor is 4/3, so a view x of 300 unscales to 400.
 */
public class ScaleConfig {
    
    private static float scaleX = 1;
    private static float scaleY = 1;
    
    private static int scaleMode = 0;
    private static boolean stretch = false;
    
    public final static int SCALE_AUTO   = 0;
    public final static int SCALE_100   = 1;
    public final static int SCALE_75    = 2;
    public final static int SCALE_50    = 3;
    public final static int SCALE_25    = 4;
    
    
    /**
     * Applies the stored mode through setZoomSize, so the factors are recomputed rather than only
     * the mode number being copied.
     */
    public static void loadConfig(COption opt)
    {
        scaleMode = opt.getScaleMode();
        setZoomSize(scaleMode);
        stretch = opt.isStretch();
    }
    
    public static void saveConfig(COption opt)
    {
        opt.setScaleMode(scaleMode);
        opt.setStretch(stretch);
    }

    public static int getScaleMode()
    {
        return scaleMode;
    }
    
    public static boolean isStretch()
    {
        return stretch;
    }

    /**
     * Zoom is offered only while the client frame has window decorations.
     */
    public static boolean supportZoom()
    {
        if(ClientFrame.getInstance().isUndecorated())
            return false;
        return true;
    }
    
    /**
     * The product is cast to int, truncating toward zero. At SCALE_50 a view x of 151 gives 302,
     * and at SCALE_75 a view x of 301 gives 401.
     */
    static int unscaleX( int x) {
        return (int) (x * scaleX);
    }

    static int unscaleY( int y) {
        return (int) (y * scaleY);
    }
    
    static void setZoomStretch(boolean flag) {
        stretch = flag;
    }

    /**
     * Any mode other than SCALE_100 to SCALE_25, including SCALE_AUTO, gives factor 1.
     */
    static void setZoomSize( int mode) {
        scaleMode = mode;

        switch(mode)
        {
        case SCALE_100:
            scaleX = 1f;
            scaleY = 1f;
            break;
        case SCALE_75:
            scaleX = (float)4/3;
            scaleY = (float)4/3;
            break;
        case SCALE_50:
            scaleX = 2;
            scaleY = 2;
            break;
        case SCALE_25:
            scaleX = 4;
            scaleY = 4;
            break;
        default:
            scaleX = 1;
            scaleY = 1;
        }
   }

}
