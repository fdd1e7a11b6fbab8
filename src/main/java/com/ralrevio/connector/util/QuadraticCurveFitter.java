/*
 * Fits y = a*x^2 + b*x + c to the stored points by least squares and reports the fit's R2. The
 * three coefficients come from solving the 3x3 normal equations with Cramer's rule, and each
 * coefficient method recomputes the same power sums of x and y from the point list. R2 is then 1
 * minus the squared residuals of that curve divided by the squared deviations of y from its mean.
 * Points only accumulate, so each call covers every point added so far.
 */
package com.ralrevio.connector.util;

import java.util.ArrayList;
import java.util.List;

public class QuadraticCurveFitter {

    private final List<XYPoint> points = new ArrayList<>();

    public void addPointWithXValue(double x, double y) {
        points.add(new XYPoint(x, y));
    }

    /**
     * Returns all zeros, R2 included, for fewer than three points. With three or more,
     * coefficients that have no unique solution, such as when every x is equal, come out as NaN or
     * infinite: the determinant is zero and double division does not throw.
     */
    public CurveParams computeCurveParameterAOut() {
        if (points.size() < 3) {
            return new CurveParams(0.0, 0.0, 0.0, 0.0);
        }

        double result_a = computeCurveParameterA();
        double result_b = computeCurveParameterB();
        double result_c = computeCurveParameterC();

        double SStot = getSStot();
        double SSerrWithCurveParamsA = getSSerrWithCurveParamsA(result_a, result_b, result_c);
        // When every y is equal SStot is zero, so R2 becomes NaN or negative infinity. An exact
        // fit gives SSerr 0 and R2 1.
        double R2 = 1.0 - (SSerrWithCurveParamsA / SStot);

        return new CurveParams(result_a, result_b, result_c, R2);
    }

    /**
     * Cramer's rule for a. The normal-equation matrix has rows (Sx4, Sx3, Sx2), (Sx3, Sx2, Sx) and
     * (Sx2, Sx, n), with right side (Sx2y, Sxy, Sy). det1, det2 and det3 are its first-row minors,
     * so the denominator is the full determinant. Example: points (0,1), (1,3), (2,7) give det1 6,
     * det2 12, det3 2, determinant 4 and numerator 4, so a is 1.
     */
    private double computeCurveParameterA() {

        if (points.size() < 3) {
            return 0.0;
        }

        double sqx4 = getSx4();
        double sqx3 = getSx3();
        double sqx2 = getSx2();
        double sx = getSx();
        double sqsize = points.size();

        double sqx2y = getSx2y();
        double sxy = getSxy();
        double sy = getSy();

        // cofactors used in the determinant of the system matrix
        double det1 = sqx2 * sqsize - sx * sx;
        double det2 = sqsize * sqx3 - sx * sqx2;
        double det3 = sx * sqx3 - sqx2 * sqx2;

        double Dx2y_fTotal = sqx2y * det1;
        double Dxy_fTotal = sxy * det2;
        double Dyfy_fTotal = sy * det3;
        double sqx4Total_fTotal = sqx4 * det1;
        double sqx3Total_fTotal = sqx3 * det2;
        double sqx2Total_fTotal = sqx2 * det3;
        double result_a = (Dx2y_fTotal - Dxy_fTotal + Dyfy_fTotal) / (sqx4Total_fTotal - sqx3Total_fTotal + sqx2Total_fTotal);
        return result_a;
    }

    private double computeCurveParameterB() {

        if (points.size() < 3) {
            return 0.0;
        }

        double sqx4 = getSx4();
        double sqx3 = getSx3();
        double sqx2 = getSx2();
        double sx = getSx();
        double sqsize = points.size();

        double sqx2y = getSx2y();
        double sxy = getSxy();
        double sy = getSy();

        // cofactors used in the determinant of the system matrix
        double det1 = sqx2 * sqsize - sx * sx;
        double det2 = sqsize * sqx3 - sx * sqx2;
        double det3 = sqx3 * sx - sqx2 * sqx2;

        // Numerator for b: the determinant with the second column replaced by the right side,
        // expanded down its first column. For the example points it is 306 - 342 + 40 = 4, so b is
        // 1.
        double sqx4Total_fTotal = sqx4 * ((sqsize * sxy) - (sy * sx));
        double sqx3Total_fTotal = sqx3 * ((sqsize * sqx2y) - (sy * sqx2));
        double sqx2Total_fTotal = sqx2 * ((sx * sqx2y) - (sxy * sqx2));
        double result_b = (sqx4Total_fTotal - sqx3Total_fTotal + sqx2Total_fTotal) /
                (sqx4 * det1 - det2 * sqx3 + sqx2 * det3);
        return result_b;
    }

    private double computeCurveParameterC() {

        if (points.size() < 3) {
            return 0.0;
        }

        double sqx4 = getSx4();
        double sqx3 = getSx3();
        double sqx2 = getSx2();
        double sx = getSx();
        double sqsize = points.size();

        double sqx2y = getSx2y();
        double sxy = getSxy();
        double sy = getSy();

        // cofactors used in the determinant of the system matrix
        double det1 = sqx2 * sqsize - sx * sx;
        double det2 = sqsize * sqx3 - sx * sqx2;
        double det3 = sqx3 * sx - sqx2 * sqx2;

        // Numerator for c, with the third column replaced and expanded the same way. For the
        // example it is 68 - 54 - 10 = 4, so c is 1 and the curve is x^2 + x + 1.
        double sqx4Total_fTotal = sqx4 * ((sqx2 * sy) - (sx * sxy));
        double sqx3Total_fTotal = sqx3 * ((sy * sqx3) - (sx * sqx2y));
        double sqx2Total_fTotal = sqx2 * ((sxy * sqx3) - (sqx2y * sqx2));
        double result_c = (sqx4Total_fTotal - sqx3Total_fTotal + sqx2Total_fTotal) /
                (sqx4 * det1 - det2 * sqx3 + sqx2 * det3);
        return result_c;
    }

    private double getSx() {
        double sBfTotal = 0.0;
        for (XYPoint point : points) {
            sBfTotal += point.x;
        }
        return sBfTotal;
    }

    private double getSy() {
        double sqyBf_fTotal = 0.0;
        for (XYPoint point : points) {
            sqyBf_fTotal += point.y;
        }
        return sqyBf_fTotal;
    }

    private double getSx2() {
        double sqxBf_fTotal = 0.0;
        for (XYPoint point : points) {
            sqxBf_fTotal += Math.pow(point.x, 2.0);
        }
        return sqxBf_fTotal;
    }

    private double getSx3() {
        double sCubexBf_fTotal = 0.0;
        for (XYPoint point : points) {
            sCubexBf_fTotal += Math.pow(point.x, 3.0);
        }
        return sCubexBf_fTotal;
    }

    private double getSx4() {
        double sqCubexBf_fTotal = 0.0;
        for (XYPoint point : points) {
            sqCubexBf_fTotal += Math.pow(point.x, 4.0);
        }
        return sqCubexBf_fTotal;
    }

    private double getSxy() {
        double sxy_fTotal = 0.0;
        for (XYPoint point : points) {
            sxy_fTotal += point.x * point.y;
        }
        return sxy_fTotal;
    }

    private double getSx2y() {
        double sqx2y_fTotal = 0.0;
        for (XYPoint point : points) {
            sqx2y_fTotal += Math.pow(point.x, 2.0) * point.y;
        }
        return sqx2y_fTotal;
    }

    private double getYMean() {
        return getSy() / points.size();
    }

    /**
     * Total sum of squares of y around its mean, which is the denominator of R2.
     */
    private double getSStot() {
        double SStot = 0.0;
        for (XYPoint point : points) {
            SStot += Math.pow(point.y - getYMean(), 2.0);
        }
        return SStot;
    }

    /**
     * Residual sum of squares: the squared gap between each point's y and the fitted curve at that
     * point's x.
     */
    private double getSSerrWithCurveParamsA(double a, double b, double c) {
        double SSerr = 0.0;
        for (XYPoint point : points) {
            double fit = getPredictedYForX(point.x, a, b, c);
            double err = point.y - fit;
            SSerr += Math.pow(err, 2.0);
        }
        return SSerr;
    }

    private double getPredictedYForX(double x, double a, double b, double c) {
        return a * Math.pow(x, 2.0) + b * x + c;
    }

    private static class XYPoint {
        private final double x;
        private final double y;

        private XYPoint(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    public static class CurveParams {
        private final double mA;
        private final double mB;
        private final double mC;
        private final double mRsq;

        public CurveParams(double a, double b, double c, double Rsq) {
            mA = a;
            mB = b;
            mC = c;
            mRsq = Rsq;
        }

        public double getA() {
            return mA;
        }

        public double getB() {
            return mB;
        }

        public double getC() {
            return mC;
        }

        public double getRsq() {
            return mRsq;
        }

        /**
         * Evaluates the fitted quadratic. With the all-zero result returned for fewer than three
         * points, it gives 0 for every x.
         */
        public double getY(double x) {
            return (mA * x * x) + (mB * x) + mC;
        }

        @Override
        public String toString() {
            return "CurveParams [mA=" + mA + ", mB=" + mB + ", mC=" + mC + ", mRsq=" + mRsq + "]";
        }
    }

}
