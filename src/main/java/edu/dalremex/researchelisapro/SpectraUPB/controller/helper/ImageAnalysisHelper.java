/*
 * Turns a bitmap into a per-column intensity profile with OpenCV and passes it to the listener
 * given at construction. analyzeBitmap returns nothing, so the caller gets the result only through
 * setResultAnalysisImage.
 */
package edu.dalremex.researchelisapro.SpectraUPB.controller.helper;

import android.graphics.Bitmap;

import edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces.IListenerImageAnalysisHelper;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class ImageAnalysisHelper {
    IListenerImageAnalysisHelper listenerImageAnalysis;


    public ImageAnalysisHelper(IListenerImageAnalysisHelper listenerImageAnalysis) {
        this.listenerImageAnalysis = listenerImageAnalysis;
    }

    public void analyzeBitmap(Bitmap bmpColor) {
        // The copy ensures ARGB_8888, the format bitmapToMat accepts. Only the copy is recycled
        // afterwards, so the caller's bitmap is not touched.
        Bitmap bmp32Color = bmpColor.copy(Bitmap.Config.ARGB_8888, true);

        //Se generan las matrices origen
        Mat matNuevoColor = new Mat(bmpColor.getHeight(), bmpColor.getWidth(), CvType.CV_8UC1);
        Mat histogramColor;

        //Convertir bitmap a mat
        Utils.bitmapToMat(bmp32Color, matNuevoColor);

        histogramColor = calculateHistogram(matNuevoColor);
        matNuevoColor.release();
        bmp32Color.recycle();

        // The histogram Mat is not released here, so freeing it is left to the listener.
        this.listenerImageAnalysis.setResultAnalysisImage(histogramColor);
    }

    /**
     * Reducing along dim 0 collapses all rows into one row that holds each column's sum, per
     * channel, as 32-bit ints. For example, a column holding 10, 20 and 30 becomes 60.
     */
    private Mat calculateHistogram(Mat nuevo) {
        Mat histogram = new Mat();

        //Suma de cada columna en una sola fila
        Core.reduce(nuevo, histogram, 0, Core.REDUCE_SUM, CvType.CV_32S);

        return histogram;
    }



}
