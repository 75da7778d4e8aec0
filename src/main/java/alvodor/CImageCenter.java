/*
 * Keeps a 1600x1200 RGB render image and maps its pixels through per-channel lookup tables built
 * from a tone curve plus red, green and blue gains. While the tables differ from identity,
 * unadjusted pixels live in decodeImage, created as a copy of renderImage. updateImageRect then
 * maps a rectangle from decodeImage into renderImage; once the tables return to identity,
 * decodeImage is copied back and dropped. Pixel writers obtain their target from getDecodeImage,
 * which sets busy, and must then call releaseDecodeImage. applyCurves calls CTools.lock on the
 * same lock object while busy, before it rebuilds the tables.
 */
package alvodor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public class CImageCenter implements CImageObserver {

    public CImageCenter() {
        blueGain = 0;
        greenGain = 0;
        redGain = 0;
        redLut = new int[256];
        greenLut = new int[256];
        blueLut = new int[256];
        for (int i = 0; i < 256; i++) {
            blueLut[i] = greenLut[i] = redLut[i] = i;
        }
        curveTable = new char[256];
        hasCurveChanges = false;
        // The row length in the int pixel array, matching the 1600-pixel image width.
        imageStride = 1600;
        decodeImage = null;
        renderImage = null;
    }

    /**
     * Must run before getDecodeImage or updateImageRect, because renderImage is null until then.
     * The curve selected by getCurveIndex is turned into a 256-entry table through CurvesGUI, and
     * curvesChanged builds the initial lookup tables from it together with the stored gains.
     */
    public void init(COption options) {
        this.options = options;

        renderImage = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);

        redGain = this.options.getRedGain();
        greenGain = this.options.getGreenGain();
        blueGain = this.options.getBlueGain();
        int[][][] curveData = this.options.getCurveData();
        CurvesGUI curvesGUI = new CurvesGUI();
        curvesGUI.setCurvesPointTable(0, curveData[this.options.getCurveIndex()]);
        curvesGUI.setColorMode(255);
        curvesGUI.init(256, 256);
        curvesChanged(curvesGUI.getCurvesObject().getCurvesTable(0));

        clearImage(renderImage);
    }

    public void clearImage(BufferedImage bi) {
        Graphics2D gc = bi.createGraphics();
        gc.setColor(Color.BLACK);
        gc.fillRect(0, 0, bi.getWidth(), bi.getHeight());
        gc.dispose();
    }

    /**
     * Replaces the render image with a black one and drops decodeImage. Clearing busy lets the
     * next getDecodeImage or applyCurves proceed without calling CTools.lock.
     */
    public void reset() {
        decodeImage = null;

        renderImage = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);

        clearImage(renderImage);
        busy = false;
    }

    BufferedImage getRenderImage() {
        return renderImage;
    }

    final void releaseDecodeImage() {
        busy = false;
        CTools.unlock(lock);
    }

    /**
     * Each call must be paired with releaseDecodeImage. When busy is already set, CTools.lock is
     * called on the shared lock before busy is taken.
     */
    BufferedImage getDecodeImage() {
        if (busy) {
            CTools.lock(lock);
        }

        busy = true;

        if (hasCurveChanges == true) {
            // Created lazily as a copy, so the current frame becomes the unadjusted source once
            // adjustments start.
            if (decodeImage == null) {
                decodeImage = new BufferedImage(renderImage.getWidth(), renderImage.getHeight(), BufferedImage.TYPE_INT_RGB);
                copyImage(renderImage, decodeImage);
            }
            return decodeImage;
        }
        return renderImage;
    }

    private static void copyImage(BufferedImage src, BufferedImage dest) {
        Graphics g = dest.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
    }

    /**
     * The result is the previous imageUpdated value, after which the flag is set to true. Because
     * applyCurves clears the flag, the first call after a table rebuild returns false and later
     * calls return true.
     */
    public boolean updateImageRect(int x, int y, int width, int height) {
        if (hasCurveChanges == true) {
            if (decodeImage == null) {
                decodeImage = new BufferedImage(renderImage.getWidth(), renderImage.getHeight(), BufferedImage.TYPE_INT_RGB);
                copyImage(renderImage, decodeImage);
            }
            int[] decbuf = ((DataBufferInt) decodeImage.getRaster().getDataBuffer()).getData();
            int[] imgbuf = ((DataBufferInt) renderImage.getRaster().getDataBuffer()).getData();
            for (int row = 0, rgb, rowStart; row < height; row++) {
                // This is the index of the rectangle's first pixel in the row, in the flat array.
                rowStart = x + (y + row) * imageStride;
                // A row whose end would pass the buffer end is skipped entirely, not clipped.
                if (rowStart + width > imgbuf.length) {
                    continue;
                }
                for (int col = 0, pixel, octet; col < width; col++) {
                    pixel = decbuf[rowStart + col];
                    octet = ((pixel >> 16) & 255);
                    octet = redLut[octet];
                    // Example: with an identity curve and a red gain of 20, red 16 maps to
                    // redLut[16] = 36.
                    rgb = octet << 16;
                    octet = ((pixel >> 8) & 255);
                    octet = greenLut[octet];
                    rgb |= octet << 8;
                    octet = (pixel & 255);
                    octet = blueLut[octet];
                    rgb |= octet;
                    imgbuf[rowStart + col] = rgb;
                }
            }
        } else {
            // With no adjustments active, the raw pixels are copied back so renderImage shows them
            // unmapped.
            if (decodeImage != null) {
                copyImage(decodeImage, renderImage);
            }
            decodeImage = null;
        }

        boolean bFinished = imageUpdated;

        imageUpdated = true;

        return bFinished;
    }

    public void curvesChanged(char[] curvesTable) {
        System.arraycopy(curvesTable, 0, curveTable, 0, curveTable.length);
        applyCurves(redGain, greenGain, blueGain, curveTable);
    }

    /**
     * The next three methods and getLastCurvesPoint satisfy the observer interface but do nothing
     * here; getLastCurvesPoint always returns null.
     */
    public void reducedCurvesChanged(char[] reducedCurves) {
    }

    public void curvesSettingFinished(boolean changed) {
    }

    public void curvesPointsChanged(int[][] curvesPoints) {
    }

    public int[][] getLastCurvesPoint() {
        return null;
    }

    public void RGBGainChanged(int r, int g, int b) {
        redGain = r;
        greenGain = g;
        blueGain = b;
        applyCurves(redGain, greenGain, blueGain, curveTable);
    }

    /**
     * Each entry becomes curve[i] plus the channel gain, clamped to 0 to 255. For example,
     * curve[200] = 200 with a gain of 80 gives 280, clamped to 255. hasCurveChanges ends true if
     * any channel entry differs from its index.
     */
    private void applyCurves(int r, int g, int b, char[] curve) {
        // Wait until the decode image is released before rebuilding the lookup tables
        if (busy) {
            CTools.lock(lock);
        }

        busy = true;

        hasCurveChanges = false;

        int i;
        for (i = 0; i < 256; i++) {
            redLut[i] = greenLut[i] = blueLut[i] = curve[i];

            redLut[i] += r;
            if (redLut[i] > 255) {
                redLut[i] = 255;
            }
            if (redLut[i] < 0) {
                redLut[i] = 0;
            }
            greenLut[i] += g;
            if (greenLut[i] > 255) {
                greenLut[i] = 255;
            }
            if (greenLut[i] < 0) {
                greenLut[i] = 0;
            }

            blueLut[i] += b;
            if (blueLut[i] > 255) {
                blueLut[i] = 255;
            }
            if (blueLut[i] < 0) {
                blueLut[i] = 0;
            }

            if (redLut[i] != i || greenLut[i] != i || blueLut[i] != i) {
                hasCurveChanges = true;
            }
        }

        // Clearing the flag makes the next updateImageRect return false.
        imageUpdated = false;

        busy = false;

        CTools.unlock(lock);
    }
    private int redGain;
    private int greenGain;
    private int blueGain;
    private char[] curveTable;
    private int[] redLut;
    private int[] greenLut;
    private int[] blueLut;
    private boolean hasCurveChanges = false;
    private BufferedImage renderImage;
    private BufferedImage decodeImage;
    private int imageStride;
    private boolean imageUpdated = true;
    private Object lock = new Object();
    private COption options;
    private boolean busy = false;
}
