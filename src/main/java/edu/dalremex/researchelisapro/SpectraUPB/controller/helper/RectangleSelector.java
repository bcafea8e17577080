/*
 * Sizes and centres a selection rectangle on a screen of given dimensions, keeping the 60:800
 * height-to-width ratio. Setters let callers move or resize it later, while the first computed
 * width and height stay available for reference. The constructor also derives the height of a
 * full-width strip with that ratio, and a ratio of the screen height left below that strip to the
 * first rectangle width.
 */
package edu.dalremex.researchelisapro.SpectraUPB.controller.helper;

import org.opencv.core.Point;
import org.opencv.core.Rect;

public class RectangleSelector {

    private Rect rect;
    private static int originalWidthRect = 800;
    private static int originalHeightRect = 60;
    static int partOfWSurface = 4;
    private int heightCutViewScreen;
    private Point pointer;
    private int firstDefinedHeightRect;
    private int firstDefinedWidthRect;
    private float maxProportionSideRectangle;
    private boolean horizontal = true;
    private int proportion;

    /**
     * For a 1080x1920 screen: width 1080/4 = 270, height 270*0.075 = 20, rect at (405, 949), strip
     * height 81, and the limit (1920-81)/270*0.95 ≈ 6.47.
     */
    public RectangleSelector(int widthAllSurfaceScreen, int heightAllSurfaceScreen){
        // Both operands are ints, so the division drops any fraction before the result becomes a
        // float.
        float widthRects = widthAllSurfaceScreen/partOfWSurface;
        float heightRects = (float)(widthRects*(getProportion()));

        firstDefinedWidthRect = (int) widthRects;
        firstDefinedHeightRect = (int) heightRects;

        float xPos = (widthAllSurfaceScreen/2)-(widthRects/2);
        float yPos = (heightAllSurfaceScreen/2)-(heightRects/2);
        this.rect = new Rect((int)xPos,(int)yPos,(int)widthRects,(int)heightRects);

        pointer = new Point(widthAllSurfaceScreen/2, heightAllSurfaceScreen/2);

        heightCutViewScreen = (int) (widthAllSurfaceScreen*(getProportion()));

        // The screen height left after the strip, divided by the first width, is then reduced by
        // 5% on the next line as a margin.
        maxProportionSideRectangle = (float) (heightAllSurfaceScreen-heightCutViewScreen)/(firstDefinedWidthRect);
        maxProportionSideRectangle = maxProportionSideRectangle*0.95f;
    }

    public static double getProportion(){
        return  (double)originalHeightRect/(double)originalWidthRect;
    }

    public int getHeightCutViewScreen() {
        return heightCutViewScreen;
    }

    public boolean isHorizontal() {
        return horizontal;
    }

    public int getRectX() {
        return rect.x;
    }
    public void setRectX(int xPos) {
        this.rect.x = xPos;
    }

    public int getRectY() {
        return rect.y;
    }

    public void setRectY(int yPos) {
        this.rect.y = yPos;
    }

    public int getRectWidth() {
        return rect.width;
    }

    public void setRectWidth(int width) {
        this.rect.width = width;
    }

    public int getRectHeight() {
        return rect.height;
    }

    public void setRectHeight(int height) {
        this.rect.height = height;
    }

    public int getFirstDefinedRectHeight(){
        return firstDefinedHeightRect;
    }
    public int getFirstDefinedRectWidth(){
        return firstDefinedWidthRect;
    }

    /**
     * Writes straight into the rect, while the first defined width and height keep their
     * constructor values.
     */
    public void setRectXYWH(int x, int y, int width, int height){
        this.rect.x = x;
        this.rect.y = y;
        this.rect.width = width;
        this.rect.height = height;
    }

    public void setIsHorizontal(boolean is){
        this.horizontal = is;
    }

    public float maxSizeProportion() {
        return maxProportionSideRectangle;
    }
}
