/*
 * Checks ColorUtils' static conversions against each other and against published numbers. The
 * checks cover round trips through XYZ, L*a*b*, LCh and L*u*v*, sRGB and Bradford values, the
 * linear segment near black, and five colour-difference formulas. They also cover calibration
 * polynomials read from byte blocks, clipping to a white, and the CMYK path through the profile
 * tables in res/raw. Robolectric supplies the Context those tables are read through.
 */
package com.zenvetra.nixsensor_lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Jobs 12 and 13: ColorUtils for the library's callers. */
@RunWith(RobolectricTestRunner.class)
public class ColorUtilsTest {
    /**
     * The D50 white in XYZ, with Y scaled to 1.
     */
    private static final double[] D50 = {0.96420, 1.0, 0.82491};

    @Test
    public void aColourRoundTripsThroughEverySpace() {
        // The polar forms must round trip within 1e-9 and XYZ within 1e-6. The sRGB shorts must
        // come back exactly, since the way back rounds to whole channel values.
        short[] srgb = {200, 120, 40};
        double[] xyz = ColorUtils.sRGBtoXYZ(srgb, Illuminant.D50_2);
        double[] lab = ColorUtils.xyzToLab(xyz, Illuminant.D50_2);
        double[] backLab = ColorUtils.lchToLab(ColorUtils.labToLch(lab));
        assertArrayEquals(lab, backLab, 1e-9);
        double[] luv = ColorUtils.xyzToLuv(xyz, Illuminant.D50_2);
        assertArrayEquals(luv, ColorUtils.lchToLuv(ColorUtils.luvToLch(luv)), 1e-9);
        assertArrayEquals(xyz, ColorUtils.luvToXyz(luv, Illuminant.D50_2), 1e-6);
        short[] back = ColorUtils.xyzTosRGB(ColorUtils.labToXyz(backLab, Illuminant.D50_2), Illuminant.D50_2);
        assertArrayEquals(srgb, back);
    }

    @Test
    public void conversionsMatchPublishedValues() {
        // sRGB's white and red primary under D65
        assertArrayEquals(new double[] {0.95047, 1.0, 1.08883},
                ColorUtils.sRGBtoXYZ(new short[] {255, 255, 255}, Illuminant.D65_2), 1e-4);
        assertArrayEquals(new double[] {0.4124, 0.2126, 0.0193},
                ColorUtils.sRGBtoXYZ(new short[] {255, 0, 0}, Illuminant.D65_2), 1e-4);
        // Bradford adaptation from D65 to D50
        double[][] bradford = ColorUtils.bradfordTransform(Illuminant.D65_2, Illuminant.D50_2);
        // Only rows 0 and 2 of the Bradford matrix are compared, each within 1e-6.
        assertArrayEquals(new double[] {1.0478112, 0.0228866, -0.0501270}, bradford[0], 1e-6);
        assertArrayEquals(new double[] {-0.0092345, 0.0150436, 0.7521316}, bradford[2], 1e-6);
        // Adapting from a white to the same white must leave any XYZ unchanged.
        assertArrayEquals(D50, ColorUtils.adaptXyz(Illuminant.D65_2, Illuminant.D65_2, D50), 1e-4);
        // L*a*b* and L*u*v* of the white, L*u*v* of sRGB's red, and a hue below the axis
        assertArrayEquals(new double[] {100, 0, 0}, ColorUtils.xyzToLab(D50, D50), 1e-9);
        assertArrayEquals(new double[] {100, 0, 0}, ColorUtils.xyzToLuv(D50, D50), 1e-5);
        assertArrayEquals(new double[] {53.2408, 175.0150, 37.7564},
                ColorUtils.xyzToLuv(new double[] {0.4124564, 0.2126729, 0.0193339}, Illuminant.D65_2), 1e-3);
        // a* 0 and b* -10 point straight down, a hue of -90°, which comes back as 270. Hues are
        // therefore given in 0 to 360 degrees.
        assertArrayEquals(new double[] {50, 10, 270}, ColorUtils.labToLch(new double[] {50, 0, -10}), 1e-9);
    }

    @Test
    public void darkColoursTakeTheLinearSegment() {
        // below eps the cube root gives way to kappa: Y = 0.005 is L* = 903.3 * 0.005
        assertEquals(24389. / 27 * 0.005, ColorUtils.xyzToLab(new double[] {0.005 * D50[0], 0.005, 0.005 * D50[2]}, D50)[0], 1e-9);
        // labToXyz must take the same linear segment back, returning Y = 0.005 from L* ≈ 4.5165.
        assertEquals(0.005, ColorUtils.labToXyz(new double[] {24389. / 27 * 0.005, 0, 0}, D50)[1], 1e-12);
    }

    @Test
    public void deltaE00MatchesSharmasTestPairs() {
        // Each row holds L*, a*, b* of the first colour, then of the second, then the expected
        // ΔE00. Rows 3 and 4 swap one pair and expect the same 2.3669.
        double[][] pairs = {
                {50, 2.6772, -79.7751, 50, 0, -82.7485, 2.0425},
                {50, -1.3802, -84.2814, 50, 0, -82.7485, 1.0000},
                {50, 0, 0, 50, -1, 2, 2.3669},
                {50, -1, 2, 50, 0, 0, 2.3669},
                {50, 2.49, -0.001, 50, -2.49, 0.0009, 7.1792},   // hues on both sides of 0 and 180
                {50, 2.49, -0.001, 50, -2.49, 0.0011, 7.2195},
                {50, -0.001, 2.49, 50, 0.0009, -2.49, 4.8045},
                {50, 2.5, 0, 73, 25, -18, 27.1492},
                {50, 2.5, 0, 56, -27, -3, 31.9030},
                {60.2574, -34.0099, 36.2677, 60.4626, -34.1751, 39.4387, 1.2644},
                {2.0776, 0.0795, -1.135, 0.9033, -0.0636, -0.5514, 0.9082}};
        for (double[] p : pairs) {
            assertEquals(p[6], ColorUtils.deltaE00(new double[] {p[0], p[1], p[2]}, new double[] {p[3], p[4], p[5]}), 1e-4);
        }
    }

    @Test
    public void otherDifferencesWeighLightnessAsTheirFormulasSay() {
        double[] grey50 = {50, 0, 0};
        double[] grey60 = {60, 0, 0};
        // ΔE76 is the plain distance: sqrt(3² + 4²) = 5.
        assertEquals(5, ColorUtils.deltaE76(new double[] {50, 0, 0}, new double[] {53, 4, 0}), 1e-12);
        assertEquals(10, ColorUtils.deltaE94G(grey50, grey60), 1e-12);
        // For two greys only lightness differs. The graphic-arts weight kL = 1 keeps the 10, and
        // the textiles weight kL = 2 halves it to 5.
        assertEquals(5, ColorUtils.deltaE94T(grey50, grey60), 1e-12);
        // CMC's SL of the reference: .040975 L / (1 + .01765 L), and a fixed .511 below L* 16
        assertEquals(10 / (.040975 * 50 / (1 + .01765 * 50)), ColorUtils.deltaECmc(grey50, grey60, 1, 1), 1e-9);
        assertEquals(5 / .511, ColorUtils.deltaECmc(new double[] {10, 0, 0}, new double[] {15, 0, 0}, 1, 1), 1e-9);
        // the reference chroma sets the weights, so the order of the colours counts
        double[] vivid = {50, 60, 0};
        // The vivid reference has chroma 60, so SC = 1 + 0.045 × 60 = 3.7 shrinks the chroma term.
        // With the grey as reference, SC stays 1 and the difference is larger.
        assertTrue(ColorUtils.deltaE94G(vivid, grey50) < ColorUtils.deltaE94G(grey50, vivid));
    }

    @Test
    public void calibrationAppliesEachPolynomialTerm() {
        // terms in order: R², RG, RB, R, G², GB, G, B², B, 1
        double[] x = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        double[] y = {0, 0, 0, 0, 0, 1, 0, 0, 0, 7};
        double[] z = {0, 0, 0, 0, 0, 0, 0, 0, 2, 0};
        // With R = 100000, G = 3 and B = 4: x is 1·R² = 1e10, y is 1·GB + 7 = 19, and z is 2·B =
        // 8.
        double[] xyz = ColorUtils.calibrateXYZ(new int[] {100000, 3, 4}, block(x), block(y), block(z));
        assertArrayEquals(new double[] {1e10, 3 * 4 + 7, 8}, xyz, 1e-6);
    }

    @Test
    public void clipLimitsToTheWhiteInPlace() {
        double[] xyz = {-0.1, 0.5, 2.0};
        // The same array comes back, changed in place: -0.1 rises to 0 and 2.0 is cut to the
        // white's Z, 1.08883.
        assertSame(xyz, ColorUtils.clipXyz(xyz, Illuminant.D65_2));
        assertArrayEquals(new double[] {0, 0.5, 1.08883}, xyz, 0);
    }

    @Test
    public void cmykGoesThroughTheBundledProfileTables() {
        Context context = RuntimeEnvironment.getApplication();
        double[] white = Illuminant.D65_2;
        // The tolerances allow for the tables being sampled grids that are interpolated. White
        // must map to CMYK 0, 0, 0, 0 and back.
        assertArrayEquals(white, ColorUtils.cmykToXyz(context, new double[] {0, 0, 0, 0}, white, false), 1e-3);
        assertArrayEquals(new double[] {0, 0, 0, 0}, ColorUtils.xyzToCMYK(context, white, white, false), 1e-2);

        double[] orange = ColorUtils.sRGBtoXYZ(new short[] {220, 140, 60}, white);
        double[] cmyk = ColorUtils.xyzToCMYK(context, orange, white, false);
        double[] back = ColorUtils.cmykToXyz(context, cmyk, white, false);
        // Each way goes through a different grid, so the round trip is judged by ΔE00 below 2
        // rather than by exact values.
        assertTrue(ColorUtils.deltaE00(ColorUtils.xyzToLab(orange, white), ColorUtils.xyzToLab(back, white)) < 2);
    }

    private static byte[] block(double[] coefficients) {
        // Ten coefficients at 8 bytes each fill the 80 bytes, written as little-endian doubles in
        // the term order given above.
        ByteBuffer buffer = ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN);
        for (double c : coefficients) buffer.putDouble(c);
        return buffer.array();
    }
}
