/*
 * Fits y = slope·x + intercept by least squares once, in the constructor; the getters only read
 * the results.
 */
package edu.dalremex.researchelisapro.SpectraUPB;

/**
 * Least-squares line y = slope·x + intercept through the reference points, with R2 the
 * coefficient of determination of that fit.
 */
public class LinearRegression {
    private final double slope;
    private final double intercept;
    private final double r2;

    /**
     * Pairs x[i] with y[i] for i below x.length. Example: x {0, 10} and y {0.1, 2.1} give means 5
     * and 1.1, sxx 50 and sxy 10, so slope 0.2 and intercept 0.1.
     */
    public LinearRegression(double[] x, double[] y) {
        int n = x.length;
        double sumX = 0, sumY = 0;
        for (int i = 0; i < n; i++) {
            sumX += x[i];
            sumY += y[i];
        }
        double meanX = sumX / n, meanY = sumY / n;
        double sxx = 0, sxy = 0, syy = 0;
        for (int i = 0; i < n; i++) {
            sxx += (x[i] - meanX) * (x[i] - meanX);
            sxy += (x[i] - meanX) * (y[i] - meanY);
            syy += (y[i] - meanY) * (y[i] - meanY);
        }
        slope = sxy / sxx;
        intercept = meanY - slope * meanX;
        double ssr = 0;
        for (int i = 0; i < n; i++) {
            double fit = slope * x[i] + intercept;
            ssr += (fit - meanY) * (fit - meanY);
        }
        // With all y equal, syy and ssr are both 0 and R2 is NaN.
        r2 = ssr / syy;
    }

    public double slope() {
        return slope;
    }

    public double intercept() {
        return intercept;
    }

    public double R2() {
        return r2;
    }
}
