/*
 * Converts colors between device RGB, sRGB, CIE XYZ, L*a*b*, L*u*v*, LCH and CMYK, and measures
 * how far apart two L*a*b* colors are using the CIE76, CIE94, CIEDE2000 and CMC formulas. Most
 * conversions pass through XYZ. Changing the white point uses a Bradford matrix built from small
 * 3x3 helpers. RGB paths build a primaries matrix and adapt between its white and the caller's
 * white. CMYK conversions load integer curves and lookup tables from raw Android resources on
 * every call, interpolate through them with D50 as the internal white, and adapt the result to or
 * from the caller's white. All methods are static, keep no state besides constants and return new
 * arrays, except clipXyz, which edits its argument.
 */
package com.zenvetra.nixsensor_lib;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Utility class for color conversions.
 */
@SuppressWarnings("WeakerAccess")
public class ColorUtils {

    // standard constants, not to be changed
    private static final double eps = 216./24389.;  // aka 6^3/29^3
    private static final double kappa = 24389./27.;  // aka 29^3/3^3

    /**
     * Adapts XYZ from one white point to another one.
     * @param from source XYZ
     * @param sourceWhite source white point
     * @param targetWhite target white point
     * @return adapted XYZ
     */
    public static double[] adaptXyz(double[] from, double[] sourceWhite, double[] targetWhite) {
        // Builds a fresh Bradford matrix from the two white points on every call and applies it to
        // from, returning a new array. Both whites must be XYZ triplets, not xy chromaticities. If
        // the two whites are equal, the matrix is the identity and the result equals the input.
        return matrixVectorProduct(bradfordTransform(sourceWhite, targetWhite), from);
    }

    /**
     * Constructs matrix for XYZ to XYZ color adaptation from source white point to target one.
     * @param sourceWhite source white point
     * @param targetWhite target white point
     * @return adaptation matrix
     */
    public static double[][] bradfordTransform(double[] sourceWhite, double[] targetWhite) {
        // The Bradford cone-response matrix, which maps XYZ into a space where each white point is
        // scaled channel by channel.
        double[][] bradford = {
                {0.8951,    0.2664,     -0.1614},
                {-0.7502,   1.7135,     0.0367},
                {0.0389,    -0.0685,    1.0296}
        };

        // The inverse is computed on every call from the literal above rather than stored, so it
        // always matches the forward matrix exactly as written.
        double[][] bradfordInverted = matrixInvert3x3(bradford);
        double[][] D = {
                {0.0, 0.0, 0.0},
                {0.0, 0.0, 0.0},
                {0.0, 0.0, 0.0}
        };
        // pws and pwd are the source and target whites in cone space, and their per-channel ratio
        // is the gain placed on the diagonal of D. A zero channel in pws would divide by zero and
        // fill the result with Infinity or NaN.
        double[] pws = matrixVectorProduct(bradford, sourceWhite);
        double[] pwd = matrixVectorProduct(bradford, targetWhite);

        // Set the matrix elements D(0,0), D(1,1) and D(2,2)
        for (int i = 0; i < 3; i++)
            D[i][i] = pwd[i]/pws[i];

        // Build matrix = bradfordInverted * D *  bradford
        return matrixMultiply3x3(matrixMultiply3x3(bradfordInverted, D), bradford);
    }

    /**
     * Maps a raw reading RGB to a tristimulus triplet using three second-order polynomials, one
     * per output channel, whose ten coefficients come from BlockR, BlockG and BlockB. Each block
     * must hold at least 80 bytes, read as ten little-endian doubles; fewer bytes make getDouble
     * throw BufferUnderflowException. Each product starts from a double coefficient, so large RGB
     * ints are multiplied in double and do not overflow int.
     */
    public static double[] calibrateXYZ(int[] RGB, byte[] BlockR, byte[] BlockG, byte[] BlockB) {
        double[] CdR = new double[10];
        double[] CdG = new double[10];
        double[] CdB = new double[10];

        double[] RetColor = new double[3];

        ByteBuffer bbR = ByteBuffer.wrap(BlockR).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer bbG = ByteBuffer.wrap(BlockG).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer bbB = ByteBuffer.wrap(BlockB).order(ByteOrder.LITTLE_ENDIAN);

        // Coefficient i is read from all three blocks in the same step, so position i in each
        // array belongs to the same polynomial term.
        for (int i = 0; i < 10; i++) {
            CdR[i] = bbR.getDouble();
            CdG[i] = bbG.getDouble();
            CdB[i] = bbB.getDouble();
        }

        // The terms, in coefficient order, are R², RG, RB, R, G², GB, G, B², B and a constant. For
        // example, an all-zero reading returns just the constants CdR[9], CdG[9] and CdB[9].
        RetColor[0] = CdR[0] * RGB[0] * RGB[0] + CdR[1] * RGB[0] * RGB[1] + CdR[2] * RGB[0] * RGB[2] + CdR[3] * RGB[0] + CdR[4] * RGB[1] * RGB[1] + CdR[5] * RGB[1] * RGB[2] + CdR[6] * RGB[1] + CdR[7] * RGB[2] * RGB[2] + CdR[8] * RGB[2] + CdR[9];
        RetColor[1] = CdG[0] * RGB[0] * RGB[0] + CdG[1] * RGB[0] * RGB[1] + CdG[2] * RGB[0] * RGB[2] + CdG[3] * RGB[0] + CdG[4] * RGB[1] * RGB[1] + CdG[5] * RGB[1] * RGB[2] + CdG[6] * RGB[1] + CdG[7] * RGB[2] * RGB[2] + CdG[8] * RGB[2] + CdG[9];
        RetColor[2] = CdB[0] * RGB[0] * RGB[0] + CdB[1] * RGB[0] * RGB[1] + CdB[2] * RGB[0] * RGB[2] + CdB[3] * RGB[0] + CdB[4] * RGB[1] * RGB[1] + CdB[5] * RGB[1] * RGB[2] + CdB[6] * RGB[1] + CdB[7] * RGB[2] * RGB[2] + CdB[8] * RGB[2] + CdB[9];

        return RetColor;
    }
    /**
     * Limits XYZ to D65 viewing gamut.
     * @param xyz XYZ to limit
     * @param d65 D65
     * @return limited XYZ
     */
    public static double[] clipXyz(double[] xyz, double[] d65) {
        // Clamps each channel into [0, d65[i]] in place and returns the same array, so the
        // caller's input is changed. Example: xyz {-0.1, 0.5, 2.0} with d65 {0.95047, 1.0,
        // 1.08883} becomes {0.0, 0.5, 1.08883}.
        for (int i = 0; i < 3; i++) {
            xyz[i] = xyz[i] < 0. ? 0. :
                    (
                            xyz[i] > d65[i] ?
                                    d65[i] :
                                    xyz[i]
                    );
        }
        return xyz;
    }

    /**
     * Reads the A2B1 input curves and lookup table from raw resources on each call and passes them
     * to the table-driven overload, with no matrix and no output curves. The result is XYZ adapted
     * from D50 to the d65 argument. withBPC must not be null, because unboxing it throws
     * NullPointerException.
     */
    public static double[] cmykToXyz(Context context, double[] cmyk, double[] d65, Boolean withBPC) {
        int[][] inputCurves = getA2B1InputCurves(context);
        int[][] clut = getA2B1CLUT(context);

        return cmykToXyz(cmyk, d65, withBPC, null, inputCurves,clut, null);
    }

    /**
     * Computes CIEDE2000 color difference metric.
     * @param lab1 LAB triplet
     * @param lab2 LAB triplet
     * @return CIEDE2000 metric
     */
    public static double deltaE00(double[] lab1, double[] lab2) {
        // L and C are the plain means of the two lightnesses and of the two chromas, taken before
        // the a* axis is rescaled.
        double L = (lab1[0] + lab2[0])/2;
        double C = (Math.sqrt(Math.pow(lab1[1], 2) + Math.pow(lab1[2], 2)) + Math.sqrt(Math.pow(lab2[1], 2) + Math.pow(lab2[2], 2)))/2;
        // G stretches a* for near-neutral colors. At C = 0 it is 0.5, so a* is multiplied by 1.5,
        // and as C grows past 25 it falls toward 0.
        double G = (1 - Math.sqrt(Math.pow(C, 7)/(Math.pow(C, 7) + Math.pow(25, 7))))/2;
        double ap1 = lab1[1]*(1 + G);
        double ap2 = lab2[1]*(1 + G);
        double cp1 = Math.sqrt(Math.pow(ap1, 2) + Math.pow(lab1[2], 2));
        double cp2 = Math.sqrt(Math.pow(ap2, 2) + Math.pow(lab2[2], 2));
        double Cp = (cp1 + cp2)/2;
        // Hues are taken in radians and moved from (-π, π] into [0, 2π), so the wrap test below
        // can compare them directly.
        double hp1 = Math.atan2(lab1[2], ap1);
        if (hp1 < 0) {
            hp1 += 2*Math.PI;
        }
        double hp2 = Math.atan2(lab2[2], ap2);
        if (hp2 < 0) {
            hp2 += 2*Math.PI;
        }
        double Hp = 0;
        double dHp = 0;
        // When the two hues lie more than 180° apart, the mean and the difference are taken the
        // short way round the circle. Example: hp1 = 10° and hp2 = 350° give Hp = 180° + 180° =
        // 360° and dHp = 350° - 10° - 360° = -20°.
        if (Math.abs(hp1 - hp2) > Math.PI) {
            Hp = (hp1 + hp2)/2 + Math.PI;
            if (hp2 > hp1) {
                dHp = hp2 - hp1 - 2*Math.PI;
            } else {
                dHp = hp2 - hp1 + 2*Math.PI;
            }
        } else {
            Hp = (hp1 + hp2)/2;
            dHp = hp2 - hp1;
        }
        // T weights hue-dependent sensitivity and feeds SH. Its angle offsets are given in degrees
        // and converted with degToRad.
        double T = 1 - 0.17*Math.cos(Hp - degToRad(30.)) + 0.24*Math.cos(2*Hp) + 0.32*Math.cos(3*Hp + degToRad(6)) - 0.2*Math.cos(4*Hp - degToRad(63));
        double dL = lab2[0] - lab1[0];
        double dC = cp2 - cp1;
        // dH expresses the hue difference as a distance, using the geometric mean of the rescaled
        // chromas. If either chroma is zero, dH is zero.
        double dH = 2 * Math.sqrt(cp1 * cp2) * Math.sin(dHp/2);
        double SL = 1 + (.015*Math.pow(L - 50, 2))/Math.sqrt(20 + Math.pow(L - 50., 2));
        double SC = 1 + .045*Cp;
        double SH = 1 + .015*Cp*T;
        // dTheta and RC build the rotation term RT, which couples the chroma and hue differences
        // around Hp = 275°. RT only contributes when both dC and dH are non-zero.
        double dTheta = degToRad(30*Math.exp(-Math.pow((radToDeg(Hp) - 275.)/25., 2)));
        double RC = 2*Math.sqrt(Math.pow(Cp, 7)/(Math.pow(Cp, 7) + Math.pow(25., 7)));
        double RT = -RC*Math.sin(2*dTheta);
        // kL, kC and kH all come from the default constants, which equal 1, so each difference is
        // divided only by its own weighting function.
        return Math.sqrt(Math.pow(dL/(DELTA_E_KL_DEFAULT*SL), 2) + Math.pow(dC/(DELTA_E_KC_DEFAULT*SC), 2) + Math.pow(dH/(DELTA_E_KH_DEFAULT*SH), 2) + RT*(dC/(DELTA_E_KC_DEFAULT*SC))*(dH/(DELTA_E_KH_DEFAULT*SH)));
    }

    /**
     * Computes CIE76 color difference metric.
     * @param lab1 LAB triplet
     * @param lab2 LAB triplet
     * @return CIE76 metric
     */
    public static double deltaE76(double[] lab1, double[] lab2) {
        // Plain Euclidean distance in L*a*b*. Example: {50, 0, 0} and {53, 4, 0} give sqrt(9 + 16)
        // = 5.
        double ret = 0;
        for (int i = 0; i < 3; i++) {
            ret += Math.pow(lab2[i] - lab1[i], 2);
        }
        return Math.sqrt(ret);
    }

    /**
     * Computes CIE94 color difference metric.
     * @param lab1 LAB triplet
     * @param lab2 LAB triplet
     * @param kL kL parameter
     * @param kC kC parameter
     * @param kH kH parameter
     * @return CIE94 metric
     */
    public static double deltaE94(double[] lab1, double[] lab2, double kL, double kC, double kH) {
        // The differences are taken as lab1 minus lab2, but the chroma weights use only C1.
        // Swapping the arguments can therefore change the result, so lab1 acts as the reference
        // color.
        double dL = lab1[0] - lab2[0];
        double da = lab1[1] - lab2[1];
        double db = lab1[2] - lab2[2];
        double C1 = Math.sqrt(Math.pow(lab1[1], 2) + Math.pow(lab1[2], 2));
        double C2 = Math.sqrt(Math.pow(lab2[1], 2) + Math.pow(lab2[2], 2));
        double dC = C1 - C2;
        // squared hue difference
        double dH2 = Math.pow(da, 2) + Math.pow(db, 2) - Math.pow(dC, 2);
        // kC and kH are the chroma multipliers in the denominators 1 + kC*C1 and 1 + kH*C1, while
        // kL divides the lightness difference directly. Example: with C1 = 0, both denominators
        // are 1 and the result reduces to sqrt(dL²/kL² + da² + db²).
        return Math.sqrt(Math.pow(dL/(kL*1), 2) + Math.pow(dC/(1*(1 + kC*C1)), 2) + dH2/Math.pow(1*(1 + kH*C1), 2));
    }

    /**
     * Computes CIE94 color difference metric for graphics.
     * @param lab1 LAB triplet
     * @param lab2 LAB triplet
     * @return CIE94 metric
     */
    public static double deltaE94G(double[] lab1, double[] lab2) {
        // Passes the graphics constants kL = 1, K1 = 0.045 and K2 = 0.015 as kL, kC and kH.
        return deltaE94(lab1, lab2, DELTA_E94_KL_GRAPHICS, DELTA_E94_K1_GRAPHICS, DELTA_E94_K2_GRAPHICS);
    }

    /**
     * Computes CIE94 color difference metric for textiles.
     * @param lab1 LAB triplet
     * @param lab2 LAB triplet
     * @return CIE94 metric
     */
    public static double deltaE94T(double[] lab1, double[] lab2) {
        // Same as the graphics variant but with kL = 2, K1 = 0.048 and K2 = 0.014, so lightness
        // differences count half as much.
        return deltaE94(lab1, lab2, DELTA_E94_KL_TEXTILES, DELTA_E94_K1_TEXTILES, DELTA_E94_K2_TEXTILES);
    }

    /**
     * Computes CMC color difference metric.
     * @param lab1 LAB triplet
     * @param lab2 LAB triplet
     * @param kL kL parameter
     * @param kC kC parameter
     * @return CMC metric
     */
    public static double deltaECmc(double[] lab1, double[] lab2, double kL, double kC) {
        // As in deltaE94, only lab1 feeds C1, h1 and SL, so lab1 is the reference and swapping the
        // two arguments can change the result.
        double dL = lab1[0] - lab2[0];
        double da = lab1[1] - lab2[1];
        double db = lab1[2] - lab2[2];
        double C1 = Math.sqrt(Math.pow(lab1[1], 2) + Math.pow(lab1[2], 2));
        double C2 = Math.sqrt(Math.pow(lab2[1], 2) + Math.pow(lab2[2], 2));
        double dC = C1 - C2;
        // squared hue difference
        double dH2 = Math.pow(da, 2) + Math.pow(db, 2) - Math.pow(dC, 2);
        // h1 is the reference hue in [0, 2π) and is used only to pick the band for T.
        double h1 = Math.atan2(lab1[2], lab1[1]);
        if (h1 < 0) {
            h1 += 2*Math.PI;
        }
        // F approaches 1 for high chroma and 0 for neutrals, so SH blends from SC alone toward
        // SC*T.
        double F = Math.sqrt(Math.pow(C1, 4)/(Math.pow(C1, 4) + 1900));
        double T = 0;
        // Hues from 164° to 345° inclusive use the 0.56 form of T; all other hues, including those
        // that wrap across 0°, use the 0.36 form.
        if ((h1 >= degToRad(164)) && (h1 <= degToRad(345))) {
            T = 0.56 + Math.abs(0.2*Math.cos(h1 + degToRad(168)));
        } else {
            T = 0.36 + Math.abs(0.4*Math.cos(h1 + degToRad(35)));
        }
        // Below L* = 16 the lightness weight is a fixed 0.511 instead of the rational formula.
        double SL = lab1[0] < 16 ? .511 : (.040975*lab1[0])/(1 + .01765*lab1[0]);
        double SC = ((.0638*C1)/(1 + .0131*C1)) + .638;
        double SH = SC*(F*T + 1 - F);
        // kL and kC divide the lightness and chroma terms, but there is no hue multiplier, so the
        // hue term is divided only by SH.
        return Math.sqrt(Math.pow(dL/(kL*SL), 2) + Math.pow(dC/(kC*SC), 2) + dH2/Math.pow(SH, 2));
    }

    /**
     * Parses the A2B1 lookup table from a text resource, one row per line, skipping the first
     * space-separated token and reading the next three as ints. Fields must be separated by single
     * spaces, because split(" ") turns repeated spaces into empty tokens that parseInt rejects.
     * 6561 rows is 9^4, the grid that cmykToXyz indexes with i4Dto1D. A file with more lines would
     * index past the array. On a read error the trace is printed and the partly filled table is
     * returned, with the remaining rows left at zero.
     */
    private static int[][] getA2B1CLUT(Context context) {
        int[][] table = new int[6561][3];
        try {
            InputStream inputStream = context.getResources().openRawResource(R.raw.a2b1_clut);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            int index = 0;
            while ((line = reader.readLine()) != null) {
                String[] tokens = line.split(" ");
                table[index][0] = Integer.parseInt(tokens[1]);
                table[index][1] = Integer.parseInt(tokens[2]);
                table[index][2] = Integer.parseInt(tokens[3]);
                index++;
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return table;
    }

    /**
     * Uses the same text format as getA2B1CLUT, but with four values per line: one input curve per
     * CMYK channel, indexed 0 to 255 by cmykToXyz.
     */
    private static int[][] getA2B1InputCurves(Context context) {
        int[][] table = new int[256][4];
        try {
            InputStream inputStream = context.getResources().openRawResource(R.raw.a2b1_input_curves);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            int index = 0;
            while ((line = reader.readLine()) != null) {
                String[] tokens = line.split(" ");
                table[index][0] = Integer.parseInt(tokens[1]);
                table[index][1] = Integer.parseInt(tokens[2]);
                table[index][2] = Integer.parseInt(tokens[3]);
                table[index][3] = Integer.parseInt(tokens[4]);
                index++;
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return table;
    }

    /**
     * 35937 rows is 33^3, the grid that xyzToCMYK indexes with i3Dto1D. Each row holds four values
     * that xyzToCMYK then uses as positions in the output curves.
     */
    private static int[][] getB2A1CLUT(Context context) {
        int[][] table = new int[35937][4];
        try {
            InputStream inputStream = context.getResources().openRawResource(R.raw.b2a1_clut);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            int index = 0;
            while ((line = reader.readLine()) != null) {
                String[] tokens = line.split(" ");
                table[index][0] = Integer.parseInt(tokens[1]);
                table[index][1] = Integer.parseInt(tokens[2]);
                table[index][2] = Integer.parseInt(tokens[3]);
                table[index][3] = Integer.parseInt(tokens[4]);
                index++;
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return table;
    }

    /**
     * Three curves, one per Lab channel, read by xyzToCMYK after it scales each channel to [0,
     * 255].
     */
    private static int[][] getB2A1InputCurves(Context context) {
        int[][] table = new int[256][3];
        try {
            InputStream inputStream = context.getResources().openRawResource(R.raw.b2a1_input_curves);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            int index = 0;
            while ((line = reader.readLine()) != null) {
                String[] tokens = line.split(" ");
                table[index][0] = Integer.parseInt(tokens[1]);
                table[index][1] = Integer.parseInt(tokens[2]);
                table[index][2] = Integer.parseInt(tokens[3]);
                index++;
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return table;
    }

    /**
     * Four curves, one per CMYK channel. xyzToCMYK indexes them by the interpolated table value
     * and divides the result by 255.
     */
    private static int[][] getB2A1OutputCurves(Context context) {
        int[][] table = new int[256][4];
        try {
            InputStream inputStream = context.getResources().openRawResource(R.raw.b2a1_output_curves);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            int index = 0;
            while ((line = reader.readLine()) != null) {
                String[] tokens = line.split(" ");
                table[index][0] = Integer.parseInt(tokens[1]);
                table[index][1] = Integer.parseInt(tokens[2]);
                table[index][2] = Integer.parseInt(tokens[3]);
                table[index][3] = Integer.parseInt(tokens[4]);
                index++;
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return table;
    }

    /**
     * Converts LAB to LCH.
     * @param lab LAB triplet to convert
     * @return LCH triplet
     */
    public static double[] labToLch(double[] lab) {
        // Keeps L and turns a and b into a chroma and a hue angle in degrees in [0, 360). Example:
        // {50, 0, -10} gives atan2 = -90°, which is moved to 270°, so the result is {50, 10, 270}.
        double[] retval = new double[3];
        retval[0] = lab[0];
        retval[1] = Math.sqrt(Math.pow(lab[1], 2) + Math.pow(lab[2], 2));
        double h = Math.atan2(lab[2], lab[1]);
        if (h < 0) {
            h += 2*Math.PI;
        } else if (h >= 2*Math.PI) {
            h -= 2*Math.PI;
        }
        retval[2] = radToDeg(h);
        return retval;
    }

    /**
     * Converts CIE L*a*b* to CIE XYZ.
     * @param lab L*a*b* to convert
     * @param d65 D65
     * @return CIE XYZ result
     */
    public static double[] labToXyz(double[] lab, double[] d65) {
        // Inverts xyzToLab using the same eps and kappa thresholds, then scales each ratio xr, yr
        // and zr by the white passed as d65. Example: L* = 100 with a* = b* = 0 gives fy = fx = fz
        // = 1 and returns the white point itself.
        double[] xyz = new double[3];

        double fy = (lab[0] + 16.)/116.;
        double fx = (lab[1]/500.) + fy;
        double fz = fy - (lab[2]/200.);

        double xr = (Math.pow(fx, 3) > eps) ? Math.pow(fx, 3) : (116.*fx - 16.)/kappa;
        // Y chooses its branch from L* itself rather than from fy cubed: L* above 8 (kappa*eps)
        // uses the cube, and lower values use the linear segment.
        double yr = (lab[0] > (kappa*eps)) ? Math.pow(fy, 3) : (lab[0]/kappa);
        double zr = (Math.pow(fz, 3) > eps) ? Math.pow(fz, 3) : (116.*fz - 16.)/kappa;

        // unscale to D65
        xyz[0] = xr*d65[0];
        xyz[1] = yr*d65[1];
        xyz[2] = zr*d65[2];

        return xyz;
    }

    /**
     * Converts LCH to LAB.
     * @param lch LCH triplet to convert
     * @return LAB triplet
     */
    public static double[] lchToLab(double[] lch) {
        // Inverse of labToLch: the hue is read in degrees and turned back into a and b with cosine
        // and sine, so a labToLch result round-trips apart from rounding.
        double[] retval = new double[3];
        retval[0] = lch[0];
        double h = degToRad(lch[2]);
        retval[1] = lch[1]*Math.cos(h);
        retval[2] = lch[1]*Math.sin(h);
        return retval;
    }

    /**
     * Converts LCH to LUV.
     * @param lch LCH triplet to convert
     * @return LUV triplet
     */
    public static double[] lchToLuv(double[] lch) {
        // The L*u*v* polar form uses the same math as L*a*b*, so this method and luvToLch reuse
        // the Lab versions with u and v in place of a and b.
        return lchToLab(lch);
    }

    /**
     * Converts LUV to LCH.
     * @param luv LUV triplet to convert
     * @return LCH triplet
     */
    public static double[] luvToLch(double[] luv) {
        return labToLch(luv);
    }

    /**
     * Converts CIE L*u*v* to CIE XYZ.
     * @param luv L*u*v* to convert
     * @param d65 D65
     * @return CIE XYZ result
     */
    public static double[] luvToXyz(double[] luv, double[] d65) {
        // Solves the L*u*v* equations back to XYZ. Y comes straight from L*, and X and Z follow
        // from the linear relations a and b, built from u*, v* and the white's u' and v'. The
        // white enters only through its u' and v' chromaticity.
        double[] xyz = new double[3];
        Arrays.fill(xyz, 0.);
        // calculating u':v' from d65
        double d65up = (4*d65[0])/(d65[0] + 15*d65[1] + 3*d65[2]);
        double d65vp = (9*d65[1])/(d65[0] + 15*d65[1] + 3*d65[2]);
        if (luv[0] > kappa*eps) {
            xyz[1] = Math.pow((luv[0] + 16)/116, 3);
        } else {
            xyz[1] = luv[0]/kappa;
        }
        double a = (((52*luv[0])/(luv[1] + 13*luv[0]*d65up)) - 1)/3.;
        double b = -5*xyz[1];
        xyz[0] = (((39*luv[0])/(luv[2] + 13*luv[0]*d65vp)) - 5)*xyz[1] - b;
        xyz[0] /= a + (1/3.);
        xyz[2] = xyz[0]*a + b;
        return xyz;
    }

    /**
     * Gets inverted 3x3 matrix.
     * @param m matrix to invert
     * @return inverted matrix
     */
    public static double[][] matrixInvert3x3(double[][] m) {
        // Builds the adjugate from 2x2 cofactors, where result[i][j] holds the cofactor of
        // m[j][i], then divides every entry by the determinant. A singular matrix gives det = 0
        // and fills the result with Infinity or NaN instead of throwing.
        double[][] result = new double[3][3];

        result[0][0] = m[1][1]*m[2][2] - m[1][2]*m[2][1];
        result[1][0] = (m[1][0]*m[2][2] - m[1][2]*m[2][0])*-1;
        result[2][0] = m[1][0]*m[2][1] - m[1][1]*m[2][0];
        result[0][1] = (m[0][1]*m[2][2] - m[0][2]*m[2][1])*-1;
        result[1][1] = m[0][0]*m[2][2] - m[0][2]*m[2][0];
        result[2][1] = (m[0][0]*m[2][1] - m[0][1]*m[2][0])*-1;
        result[0][2] = m[0][1]*m[1][2] - m[0][2]*m[1][1];
        result[1][2] = (m[0][0]*m[1][2] - m[0][2]*m[1][0])*-1;
        result[2][2] = m[0][0]*m[1][1] - m[0][1]*m[1][0];

        // The determinant is expanded along the first row of m, reusing the cofactors already
        // stored in the first column of result.
        double det = m[0][0]*result[0][0] + m[0][1]*result[1][0] + m[0][2]*result[2][0];

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                result[i][j] = result[i][j]/det;
            }
        }
        return result;
    }

    /**
     * Multiplies two 3x3 matrices.
     * @param a first matrix
     * @param b second matrix
     * @return matrix product
     */
    public static double[][] matrixMultiply3x3(double[][] a, double[][] b) {
        // Standard row-by-column product a*b. Neither input is modified and a new array is
        // returned, so the argument order in bradfordTransform decides which matrix acts first.
        double[][] ret = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                ret[i][j] = 0.;
                for (int k = 0; k < 3; k++) {
                    ret[i][j] += a[i][k]*b[k][j];
                }
            }
        }
        return ret;
    }

    /**
     * Calculates matrix and vector product.
     * @param m matrix
     * @param v vector
     * @return vector product
     */
    public static double[] matrixVectorProduct(double[][] m, double[] v) {
        // v.length sets both the output length and the number of rows read, so m must have at
        // least that many rows. Only the first row's length is checked, and a mismatch throws
        // IllegalArgumentException before any work is done.
        double[] ret = new double[v.length];
        if (m[0].length != v.length) {
            throw new IllegalArgumentException("v length must match number of columns in m!");
        }
        for (int i = 0; i < v.length; i++) {
            ret[i] = 0.;
            for (int j = 0; j < v.length; j++) {
                ret[i] += m[i][j]*v[j];
            }
        }
        return ret;
    }

    /**
     * Gets matrix for converting to XYZ.
     * @param r red primary in the format of CIE xy
     * @param g green primary in the format of CIE xy
     * @param b blue primary in the format of CIE xy
     * @param W white point in the format of CIE xy
     * @return RGB matrix
     */
    public static double[][] rgbMatrix(double[] r, double[] g, double[] b, double[] W) {
        // Builds the RGB-to-XYZ matrix. Column j of M is primary j as XYZ with Y = 1, that is
        // (x/y, 1, (1-x-y)/y), and s scales the columns so that RGB {1, 1, 1} lands exactly on the
        // white's XYZ with Y = 1. Each xy pair needs a non-zero y, or the divisions give Infinity
        // or NaN.
        double[][] S = new double[3][3];
        double[][] M = new double[3][3];
        double[] Wxyz = new double[3];
        M[0][0] = r[0]/r[1];
        M[1][0] = 1;
        M[2][0] = (1 - r[0] - r[1])/r[1];
        M[0][1] = g[0]/g[1];
        M[1][1] = 1;
        M[2][1] = (1 - g[0] - g[1])/g[1];
        M[0][2] = b[0]/b[1];
        M[1][2] = 1;
        M[2][2] = (1 - b[0] - b[1])/b[1];
        Wxyz[0] = W[0]/W[1];
        Wxyz[1] = 1;
        Wxyz[2] = (1 - W[0] - W[1])/W[1];
        // s solves M*s = Wxyz, giving how much of each primary adds up to the white.
        double[] s = matrixVectorProduct(matrixInvert3x3(M), Wxyz);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // Multiplies every entry of column j by s[j], which equals M times diag(s).
                S[i][j] = s[j]*M[i][j];
            }
        }
        return S;
    }

    /**
     * Converts RGB to CIE XYZ.
     * @param rgb RGB triplet to convert, each component in range [0.0; 1.0]
     * @param r xy chromaticity of primary red
     * @param g xy chromaticity of primary green
     * @param b xy chromaticity of primary blue
     * @param W xy chromaticity of white point
     * @param d65 D65
     * @return CIE XYZ result
     */
    public static double[] rgbToXyz(double[] rgb, double[] r, double[] g, double[] b, double[] W, double[] d65) {
        // Wxyz is the RGB space's own white as XYZ with Y = 1. The XYZ from rgbMatrix is relative
        // to that white, so adaptXyz carries it to the d65 argument. rgb must already be linear,
        // because no transfer curve is applied here.
        double[] Wxyz = new double[] {W[0]/W[1], 1, (1 - W[0] - W[1])/W[1]};
        double[] Sxyz = matrixVectorProduct(rgbMatrix(r, g, b, W), rgb);
        return adaptXyz(Sxyz, Wxyz, d65);
    }

    /**
     * Converts sRGB to CIE XYZ (D50).
     * @param sRGB triplet to convert. each component in range [0..255]
     * @param d50 D50
     * @return CIE XYZ (D50)
     */
    public static double[] sRGBtoXYZ(short[] sRGB, double[] d50) {
        // Decodes 8-bit sRGB with the sRGB transfer curve, converts it through the standard sRGB
        // primaries and the D65 white, then adapts the result to the white passed as d50.
        double[] rgb = new double[3];
        double[] sRgb_r = new double[] {0.64, 0.33};
        double[] sRgb_g = new double[] {0.3, 0.6};
        double[] sRgb_b = new double[] {0.15, 0.06};
        // The D65 white is reduced to xy because rgbToXyz expects the white point as a
        // chromaticity, not as XYZ.
        double[] d65Xyz = new double[] {0.95047, 1.0, 1.08883};
        double[] d65xy = xyzChromaticity(d65Xyz);
        for (int i = 0; i < 3; i++) {
            // Example: 255 becomes 1.0 and stays 1.0 through the power branch. 10 becomes about
            // 0.0392, which is at or below 0.04045, so it takes the linear branch and becomes
            // about 0.00304. Inputs above 255 are not clamped and give linear values above 1.
            rgb[i] = (double)sRGB[i]/255;
            if (rgb[i] > 0.04045) {
                rgb[i] = Math.pow((rgb[i] + 0.055)/1.055, 2.4);
            } else {
                rgb[i] /= 12.92;
            }
        }
        return rgbToXyz(rgb, sRgb_r, sRgb_g, sRgb_b, d65xy, d50);
    }

    /**
     * Converts CIE XYZ to CIE xy chromaticity.
     * @param xyz CIE XYZ to convert
     * @return CIE xy chromaticity
     */
    public static double[] xyzChromaticity(double[] xyz) {
        // x and y are the shares of X and Y in X+Y+Z. An all-zero XYZ gives 0/0 and returns NaN
        // for both.
        double[] chromaticity = new double[2];
        chromaticity[0] = xyz[0]/(xyz[0] + xyz[1] + xyz[2]);
        chromaticity[1] = xyz[1]/(xyz[0] + xyz[1] + xyz[2]);
        return chromaticity;
    }

    /**
     * Loads the three B2A1 tables from raw resources on each call and runs the table-driven
     * overload with an identity matrix, so the Lab value reaches the curves unchanged. That
     * overload first adapts xyz from the d65 argument to D50.
     */
    public static double[] xyzToCMYK(Context context, double[] xyz, double[] d65, Boolean withBPC)
    {
        double[][] mat = {
                {1.0, 0.0, 0.0},
                {0.0, 1.0, 0.0},
                {0.0, 0.0, 1.0}
        };

        int[][] inputCurves = getB2A1InputCurves(context);
        int[][] clut = getB2A1CLUT(context);
        int[][] outputCurves = getB2A1OutputCurves(context);
        return xyzToCMYK(xyz, d65, withBPC, mat, inputCurves, clut, outputCurves);
    }

    /**
     * Converts CIE XYZ to CIE L*a*b*.
     * @param xyz XYZ to convert
     * @param d65 D65
     * @return CIE L*a*b*
     */
    public static double[] xyzToLab(double[] xyz, double[] d65) {
        // Divides each channel by the white, then applies the cube root above eps and the linear
        // segment at or below it. Example: xyz equal to the white gives every ratio 1 and every f
        // 1, and returns {100, 0, 0}.
        double[] f = new double[3];
        double[] r = new double[3];
        double[] lab = new double[3];
        // perform D65 scaling
        for (int i = 0; i < 3; i++) {
            r[i] = xyz[i]/d65[i];
            if (r[i] > eps) {
                f[i] = Math.pow(r[i], 1./3);
            } else {
                f[i] = (kappa*r[i] + 16)/116.;
            }
        }
        lab[0] = 116*f[1] - 16;
        lab[1] = 500*(f[0] - f[1]);
        lab[2] = 200*(f[1] - f[2]);
        return lab;
    }

    /**
     * Converts CIE XYZ to CIE L*u*v*.
     * @param xyz XYZ to convert
     * @param d65 D65
     * @return CIE L*u*v*
     */
    public static double[] xyzToLuv(double[] xyz, double[] d65) {
        // calculating xyz <-> d65 ratios
        double yr = xyz[1]/d65[1];
        // u' and v' share the denominator X + 15Y + 3Z. An all-zero XYZ makes it zero, so u' and
        // v' become NaN.
        double up = (4*xyz[0])/(xyz[0] + 15*xyz[1] + 3*xyz[2]);
        double upr = (4*d65[0])/(d65[0] + 15*d65[1] + 3*d65[2]);
        double vp = (9  *xyz[1])/(xyz[0] + 15*xyz[1] + 3*xyz[2]);
        double vpr = (9*d65[1])/(d65[0] + 15*d65[1] + 3*d65[2]);
        double[] luv = new double[3];
        // The branch on yr uses the same eps threshold as xyzToLab. u* and v* then scale the
        // distance from the white's chromaticity by 13 times L*.
        if (yr > eps) {
            luv[0] = 116*Math.pow(yr, 1/3f) - 16;
        } else {
            luv[0] = kappa*yr;
        }
        luv[1] = 13*luv[0]*(up - upr);
        luv[2] = 13*luv[0]*(vp - vpr);
        return luv;
    }

    /**
     * Converts XYZ to RGB.
     * @param xyz XYZ to convert
     * @param srcWhite source white
     * @param r red primary in xy chromaticity
     * @param g green primary in xy chromaticity
     * @param b blue primary in xy chromaticity
     * @param W white point in xy chromaticity
     * @return converted RGB
     */
    public static double[] xyzToRgb(double[] xyz, double[] srcWhite, double[] r, double[] g, double[] b, double[] W) {
        // First adapts xyz from srcWhite to the RGB space's white, as XYZ with Y = 1, then applies
        // the inverse of rgbMatrix to get linear RGB. The result is not clamped and can fall
        // outside [0, 1].
        double[] dxyz = adaptXyz(xyz, srcWhite, new double[] {W[0]/W[1], 1, (1 - W[0] - W[1])/W[1]});
        double[][] sInv = matrixInvert3x3(rgbMatrix(r, g, b, W));
        return matrixVectorProduct(sInv, dxyz);
    }

    /**
     * Converts XYZ (D50) to sRGB.
     * @param xyz XYZ (D50) to convert
     * @param d50 D50
     * @return sRGB triplet. Each component in range [0..255]
     */
    public static short[] xyzTosRGB(double[] xyz, double[] d50) {
        // Mirror of sRGBtoXYZ: adapts from d50 to D65, converts to linear sRGB, then applies the
        // sRGB encoding curve and quantizes each channel to [0, 255].
        short rgb16[] = new short[3];
        double[] sRgb_r = new double[] {0.64, 0.33};
        double[] sRgb_g = new double[] {0.3, 0.6};
        double[] sRgb_b = new double[] {0.15, 0.06};
        double[] d65Xyz = new double[] {0.95047, 1.0, 1.08883};
        double[] d65xy = xyzChromaticity(d65Xyz);
        double[] dRgb = xyzToRgb(xyz, d50, sRgb_r, sRgb_g, sRgb_b, d65xy);

        for (int i = 0; i < 3; i++) {
            if (dRgb[i] > 0.0031308) {
                dRgb[i] = 1.055*Math.pow(dRgb[i], 1/2.4) - 0.055;
            } else {
                dRgb[i] *= 12.92;
            }
            // Adding 0.5 before the truncating cast rounds to the nearest integer, and the clamp
            // pins out-of-gamut values at 0 or 255. Example: linear 1.0 encodes to 1.055 - 0.055 =
            // 1.0, becomes 255.5, and is clamped to 255.
            dRgb[i] = dRgb[i]*255 + 0.5;
            if (dRgb[i] < 0) {
                dRgb[i] = 0.;
            } else if (dRgb[i] > 255) {
                dRgb[i] = 255.;
            }
            rgb16[i] = (short)dRgb[i];
        }
        return rgb16;
    }

    /**
     * Table-driven CMYK to XYZ conversion. Each channel passes through its input curve, and the
     * four results locate a cell of the 9x9x9x9 lookup table. Its sixteen corners are blended by
     * quadrilinear interpolation into encoded Lab, which is decoded, turned into D50 XYZ,
     * optionally black-point compensated and adapted to the D65 argument. CMYK components must lie
     * in [0, 1], since after scaling they index the 256-row curve table.
     */
    public static double[] cmykToXyz(double[] CMYK, double[] D65, Boolean withBPC, double[][] mat, int[][] inputCurves, int[][] clut, int[][] outputCurves)
    {
        double[] Lab = new double[3];
        double[] normCMYK = new double[4];
        double[] D50Lab = { 16.0, 0.0, 0.0};
        double[] D50 = { 0.96420, 1.0, 0.82491};

        // Apply the input curves and scale to the 9-point CLUT grid
        for (int i = 0 ; i < 4; ++i)
        {
            normCMYK[i] = CMYK[i];

            // Scaling by 255 turns a channel into a position between curve rows, and the
            // fractional part blends the two neighboring rows. Example: 0.5 gives 127.5, so rows
            // 127 and 128 are averaged. Exactly 1.0 gives 255 for both indices.
            normCMYK[i] *= 255.0;
            int lesserIndex = (int) Math.floor(normCMYK[i]);
            int greatIndex = (int) Math.ceil(normCMYK[i]);
            double weight = normCMYK[i] - lesserIndex;
            normCMYK[i] = (double) inputCurves[lesserIndex][i] * (1.0 - weight) + (double) inputCurves[greatIndex][i] * weight;

            // Curve outputs are treated as 16-bit values: multiplying by 8 and dividing by 65535
            // maps 0..65535 onto grid coordinates 0..8. Example: 32767.5 maps to 4.0.
            normCMYK[i] *= 8.0;
            normCMYK[i] /= 65535;
        }

        // The floor and ceil of each coordinate bound the cell. On an exact grid point both are
        // equal and the weight is 0, so the same corner is read twice.
        int X0000 = (int) Math.floor(normCMYK[0]);
        int Y0000 = (int) Math.floor(normCMYK[1]);
        int Z0000 = (int) Math.floor(normCMYK[2]);
        int W0000 = (int) Math.floor(normCMYK[3]);
        int X1111 = (int) Math.ceil(normCMYK[0]);
        int Y1111 = (int) Math.ceil(normCMYK[1]);
        int Z1111 = (int) Math.ceil(normCMYK[2]);
        int W1111 = (int) Math.ceil(normCMYK[3]);

        double XD = normCMYK[0] - X0000;
        double YD = normCMYK[1] - Y0000;
        double ZD = normCMYK[2] - Z0000;
        double WD = normCMYK[3] - W0000;

        // Each corner is flattened as W + 9Z + 81Y + 729X. The far corner {8, 8, 8, 8} gives 6560,
        // the last row that getA2B1CLUT fills.
        int point0 = i4Dto1D(X0000, Y0000, Z0000, W0000, 9, 9, 9, 9);
        int point1 = i4Dto1D(X1111, Y0000, Z0000, W0000, 9, 9, 9, 9);
        int point2 = i4Dto1D(X0000, Y1111, Z0000, W0000, 9, 9, 9, 9);
        int point3 = i4Dto1D(X1111, Y1111, Z0000, W0000, 9, 9, 9, 9);

        int point4 = i4Dto1D(X0000, Y0000, Z1111, W0000, 9, 9, 9, 9);
        int point5 = i4Dto1D(X1111, Y0000, Z1111, W0000, 9, 9, 9, 9);
        int point6 = i4Dto1D(X0000, Y1111, Z1111, W0000, 9, 9, 9, 9);
        int point7 = i4Dto1D(X1111, Y1111, Z1111, W0000, 9, 9, 9, 9);

        int point0_1 = i4Dto1D(X0000, Y0000, Z0000, W1111, 9, 9, 9, 9);
        int point1_1 = i4Dto1D(X1111, Y0000, Z0000, W1111, 9, 9, 9, 9);
        int point2_1 = i4Dto1D(X0000, Y1111, Z0000, W1111, 9, 9, 9, 9);
        int point3_1 = i4Dto1D(X1111, Y1111, Z0000, W1111, 9, 9, 9, 9);

        int point4_1 = i4Dto1D(X0000, Y0000, Z1111, W1111, 9, 9, 9, 9);
        int point5_1 = i4Dto1D(X1111, Y0000, Z1111, W1111, 9, 9, 9, 9);
        int point6_1 = i4Dto1D(X0000, Y1111, Z1111, W1111, 9, 9, 9, 9);
        int point7_1 = i4Dto1D(X1111, Y1111, Z1111, W1111, 9, 9, 9, 9);

        for (int i = 0; i < 3; ++i)
        {
            // interpolate along X first, then Y, then Z, then W
            double c0 = clut[point0][i] * (1 - XD) + clut[point1][i] * XD;
            double c1 = clut[point2][i] * (1 - XD) + clut[point3][i] * XD;
            double c2 = clut[point4][i] * (1 - XD) + clut[point5][i] * XD;
            double c3 = clut[point6][i] * (1 - XD) + clut[point7][i] * XD;
            double c4 = clut[point0_1][i] * (1 - XD) + clut[point1_1][i] * XD;
            double c5 = clut[point2_1][i] * (1 - XD) + clut[point3_1][i] * XD;
            double c6 = clut[point4_1][i] * (1 - XD) + clut[point5_1][i] * XD;
            double c7 = clut[point6_1][i] * (1 - XD) + clut[point7_1][i] * XD;

            // The eight X-blended values are combined along Y, then Z, then W. The point*_1
            // corners carry the upper fourth coordinate and contribute only through the WD weight.
            Lab[i] = ((c0 * (1 - YD) + c1 * YD) * (1 - ZD) + (c2 * (1 - YD) + c3 * YD) * ZD) * (1 - WD) +
                    ((c4 * (1 - YD) + c5 * YD) * (1 - ZD) + (c6 * (1 - YD) + c7 * YD) * ZD) * WD;
        }

        // Decodes the 16-bit Lab encoding: L* = v*100/65535, and a*, b* = v*256/65535 - 128.
        // Example: v = 65535 gives L* = 100 and a* = 128, while v = 0 gives a* = -128.
        Lab[0] *= 100.0;
        Lab[0] /= 65535;
        Lab[1] *= 256.0;
        Lab[1] /= 65535;
        Lab[1] -= 128.0;
        Lab[2] *= 256.0;
        Lab[2] /= 65535;
        Lab[2] -= 128.0;

        // The decoded Lab is turned into XYZ relative to D50, the white these tables are built
        // against.
        double[] d50xyz = labToXyz(Lab, D50);

        if (withBPC)
        {
            // BPC (black point compensation)

            double[] bpcXYZ = labToXyz(D50Lab, D50);

            double D50_dest_bp[] = {0.0, 0.0, 0.0};

            // The black point is the XYZ of L* = 16, a* = b* = 0, whose Y is about 0.02099. The
            // gain 1/(1 - 0.02099) ≈ 1.0214 and the offset -0.0214 stretch Y so that this black
            // maps to 0 while Y = 1 stays at 1. Each channel is offset toward the D50 white by the
            // same weights.
            double yD50_new_bp = (1.0 - D50_dest_bp[1]) / (1.0 - bpcXYZ[1]);
            double yD50_old_bp = 1.0 - yD50_new_bp;

            for (int i = 0; i < 3; ++i)
            {
                // This loop writes into the array that held the black point; its Y is no longer
                // needed once the gain has been computed.
                bpcXYZ[i] = d50xyz[i] * yD50_new_bp + D50[i] * yD50_old_bp;
            }


            // Both branches end the same way: the D50 result is adapted to the caller's white and
            // returned as a new array.
            bpcXYZ = adaptXyz(bpcXYZ, D50, D65);
            return bpcXYZ;
        }
        else
        {
            d50xyz = adaptXyz(d50xyz, D50, D65);
            return d50xyz;
        }
    }

    /**
     * Reverse table path. XYZ is adapted from the D65 argument to D50, optionally black-point
     * compensated, converted to Lab, passed through mat, then clamped and scaled to [0, 255]. It
     * then goes through three input curves and a trilinear lookup in the 33x33x33 table, and
     * finishes through four output curves, divided by 255.
     */
    public static double[] xyzToCMYK(double[] XYZ, double[] D65, Boolean withBPC, double[][] mat, int[][] inputCurves, int[][] clut, int[][] outputCurves)
    {
        double[] cmyk = new double[4];
        double[] D50Lab = { 16.0, 0.0, 0.0};
        double[] D50 = { 0.96420, 1.0, 0.82491};

        // Adaptation happens before compensation, so the black-point step below works in D50, as
        // the tables expect.
        double[] bradforOut = adaptXyz(XYZ, D65, D50);

        double[] d50xyz;

        if (withBPC)
        {
            double bpcPCSxyz;
            double[] bpcXYZ;
            double yOFF;
            // BPC (black point compensation)

            bpcXYZ = labToXyz(D50Lab, D50);

            double[] D50_dest_bp = {0.0, 0.0, 0.0};

            // Inverse of the compensation in cmykToXyz: Y is compressed by 0.97901 and lifted by
            // 0.02099, so Y = 0 maps to the black of L* = 16 and Y = 1 stays at 1.
            bpcPCSxyz = (1.0 - bpcXYZ[1]) / (1.0 - D50_dest_bp[1]);

            yOFF = 1 - bpcPCSxyz; // Y=0 OFFSET

            for (int i = 0; i < 3; i++)
            {
                // The same scale and offset are applied to every channel, blending it toward the
                // D50 white.
                bradforOut[i] = bradforOut[i] * bpcPCSxyz + D50[i] * yOFF; // black point compensation
            }
            d50xyz = bradforOut;
        }
        else
        {
            d50xyz = bradforOut;
        }

        double[] pcsv4 = xyzToLab(d50xyz, D50);
        // mat is applied in Lab space. The context overload passes the identity, but a caller of
        // this overload can pass any 3x3 matrix.
        double[] lab = matrixVectorProduct(mat, pcsv4);

        // Clamping keeps each channel within what the 256-row input curves can index. L* is
        // limited to [0, 100] and scaled to [0, 255]; a* and b* are limited to [-128, 128],
        // shifted by 128 and scaled by 255/256. Example: a* = 128 becomes 256*255/256 = 255, and
        // a* = -128 becomes 0.
        if (lab[0]<0.0)
            lab[0] = 0.0;
        if (lab[0]>100.0)
            lab[0] = 100.0;
        lab[0] *= 255.0;
        lab[0] /= 100.0;

        if (lab[1]< -128.0)
            lab[1] = -128.0;
        if (lab[1]>128.0)
            lab[1] = 128.0;
        lab[1] += 128.0;
        lab[1] *= 255.0;
        lab[1] /= 256.0;

        if (lab[2]< -128.0)
            lab[2] = -128.0;
        if (lab[2]>128.0)
            lab[2] = 128.0;
        lab[2] += 128.0;
        lab[2] *= 255.0;
        lab[2] /= 256.0;

        for (int i=0;i<3;++i)
        {
            // Blends neighboring curve rows linearly, as in cmykToXyz, then scales the curve value
            // by 32/255, so a curve output of 255 reaches grid coordinate 32, the last of 33
            // points.
            int lesserIndex = (int)Math.floor(lab[i]);
            int greatIndex  = (int)Math.ceil(lab[i]);
            double weight = lab[i]-lesserIndex;

            lab[i] = (double)inputCurves[lesserIndex][i]*(1.0-weight) + (double)inputCurves[greatIndex][i]*weight;
            lab[i] *= 32.0;
            lab[i] /= 255.0;
        }

        // These bound the cell around the point. When a coordinate is exact, its floor and ceil
        // coincide and its weight is 0.
        int X000 = (int)Math.floor(lab[0]);
        int Y000 = (int)Math.floor(lab[1]);
        int Z000 = (int)Math.floor(lab[2]);
        int X111 = (int)Math.ceil(lab[0]);
        int Y111 = (int)Math.ceil(lab[1]);
        int Z111 = (int)Math.ceil(lab[2]);

        double xd = lab[0] - X000;
        double yd = lab[1] - Y000;
        double zd = lab[2] - Z000;

        // Flattened as Z + 33Y + 1089X. The far corner {32, 32, 32} gives 35936, the last row that
        // getB2A1CLUT fills. Curve outputs must stay within 0..255 for these indexes to stay
        // inside the table.
        int point0 = i3Dto1D(X000,Y000,Z000,33,33,33);
        int point1 = i3Dto1D(X111,Y000,Z000,33,33,33);
        int point2 = i3Dto1D(X000,Y111,Z000,33,33,33);
        int point3 = i3Dto1D(X111,Y111,Z000,33,33,33);
        int point4 = i3Dto1D(X000,Y000,Z111,33,33,33);
        int point5 = i3Dto1D(X111,Y000,Z111,33,33,33);
        int point6 = i3Dto1D(X000,Y111,Z111,33,33,33);
        int point7 = i3Dto1D(X111,Y111,Z111,33,33,33);

        // Each of the four outputs is blended along X, then Y, then Z across the same eight
        // corners with the same weights.
        for (int i = 0; i < 4; ++i) {
            // interpolate along X first, then Y, then Z
            cmyk[i] =
                    ((clut[point0][i]*(1-xd) + clut[point1][i]*xd)*(1-yd) +
                            (clut[point2][i]*(1-xd) + clut[point3][i]*xd)*yd)*(1-zd) +

                            ((clut[point4][i]*(1-xd) + clut[point5][i]*xd)*(1-yd) +
                            (clut[point6][i]*(1-xd) + clut[point7][i]*xd)*yd)*zd;
        }

        // The interpolated table value is a position between output-curve rows, so it must stay
        // within 0..255. The blended curve value divided by 255 is the final channel.
        for (int i=0;i<4;++i) {
            int lesserIndex = (int) Math.floor(cmyk[i]);
            int greatIndex = (int) Math.ceil(cmyk[i]);
            double weight = cmyk[i]-lesserIndex;
            cmyk[i] = (double) outputCurves[lesserIndex][i] * (1 - weight) + (double) outputCurves[greatIndex][i] * weight;
            cmyk[i] /= 255;
        }
        return cmyk;
    }

    /**
     * Degrees to radians; 180 maps to π.
     */
    public static double degToRad(double deg) {
        return deg*Math.PI/180.;
    }

    /**
     * Flattens a 3D grid coordinate with X changing slowest and Z fastest: Z + Y*DimZ +
     * X*DimZ*DimY. On the 33-point grid, {1, 0, 0} gives 1089.
     */
    public static int i3Dto1D(int X, int Y, int Z, int DimX, int DimZ, int DimY)
    {
        return Z + (Y * DimZ) + (X * DimZ * DimY);
    }

    /**
     * Same layout in four dimensions, with W fastest: W + Z*DimW + Y*DimW*DimZ + X*DimW*DimY*DimZ.
     * On the 9-point grid, {1, 0, 0, 0} gives 729.
     */
    private static int i4Dto1D(int X, int Y, int Z, int W, int DimW, int DimY, int DimZ, int DimX)
    {
        return W + (Z * DimW) + (Y * DimW * DimZ) + (X * DimW * DimY * DimZ);
    }

    /**
     * Radians to degrees; π maps to 180, which labToLch and deltaE00 rely on.
     */
    public static double radToDeg(double rad) {
        return rad/Math.PI*180.;
    }

    /**
     * Default lightness, chroma and hue multipliers for deltaE00. At 1 they leave the weighting
     * functions unchanged.
     */
    private static final double DELTA_E_KC_DEFAULT = 1;
    private static final double DELTA_E_KH_DEFAULT = 1;
    private static final double DELTA_E_KL_DEFAULT = 1;

    /**
     * The CIE94 graphic-arts set: kL, then the chroma and hue factors that deltaE94G passes as kC
     * and kH.
     */
    private static final double DELTA_E94_KL_GRAPHICS = 1;
    private static final double DELTA_E94_K1_GRAPHICS = 0.045;
    private static final double DELTA_E94_K2_GRAPHICS = 0.015;

    /**
     * The CIE94 textile set; kL = 2 halves the weight of lightness differences.
     */
    private static final double DELTA_E94_KL_TEXTILES = 2;
    private static final double DELTA_E94_K1_TEXTILES = 0.048;
    private static final double DELTA_E94_K2_TEXTILES = 0.014;
}
