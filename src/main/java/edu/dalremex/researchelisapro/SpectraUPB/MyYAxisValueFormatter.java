/*
 * Formats chart axis values as text: mode 1 gives two decimals with thousands grouping, any other
 * mode whole numbers, and mode 2 adds a percent sign.
 */
package edu.dalremex.researchelisapro.SpectraUPB;

import com.github.mikephil.charting.components.YAxis;

import java.text.DecimalFormat;

class MyYAxisValueFormatter{
    private int format = 0;
    private DecimalFormat mFormat;
    public MyYAxisValueFormatter(int formatIn) {
        this.format = formatIn;
        if(format == 1)
            mFormat = new DecimalFormat("###,###,##0.00");
        else
            mFormat = new DecimalFormat("###,###,###");
    }
    public String getFormattedValue(float value, YAxis yAxis) {
        if(format == 2)
            return mFormat.format(value) + "%";
        else
            return mFormat.format(value) + "";
    }

}
