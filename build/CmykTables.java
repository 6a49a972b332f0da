import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes the five CMYK profile tables that ColorUtils reads from res/raw, in the row format of its
 * readers: a row number, then the values, single spaces. The profile is the plainest working one:
 * identity curves, and tables from plain subtractive CMYK over sRGB (R = (1 - C)(1 - K), ...; the
 * reverse with K = 1 - max(R, G, B)), through sRGB's D50 matrix to L*a*b* under D50.
 * Run by the Maven build before aapt: java build/CmykTables.java OUTPUT_DIR
 */
public class CmykTables {
    static final double[] D50 = {0.96420, 1.0, 0.82491};
    static final double[][] SRGB_TO_XYZ_D50 = {
            {0.4360747, 0.3850649, 0.1430804},
            {0.2225045, 0.7168786, 0.0606169},
            {0.0139322, 0.0971045, 0.7141733}};
    static final double[][] XYZ_D50_TO_SRGB = {
            {3.1338561, -1.6168667, -0.4906146},
            {-0.9787684, 1.9161415, 0.0334540},
            {0.0719453, -0.2289914, 1.4052427}};

    public static void main(String[] args) throws IOException {
        Path dir = Path.of(args[0]);
        Files.createDirectories(dir);
        // A2B1: CMYK to encoded L*a*b*; curves 0..65535, a 9^4 grid with C slowest and K fastest
        try (PrintWriter curves = out(dir, "a2b1_input_curves"); PrintWriter clut = out(dir, "a2b1_clut")) {
            for (int i = 0; i < 256; i++) curves.println(i + " " + i * 257 + " " + i * 257 + " " + i * 257 + " " + i * 257);
            int row = 0;
            for (int c = 0; c < 9; c++) for (int m = 0; m < 9; m++) for (int y = 0; y < 9; y++) for (int k = 0; k < 9; k++) {
                double black = 1 - k / 8.0;
                double[] lab = rgbToLab(new double[] {(1 - c / 8.0) * black, (1 - m / 8.0) * black, (1 - y / 8.0) * black});
                clut.println(row++ + " " + encode(lab[0] / 100) + " " + encode((lab[1] + 128) / 256) + " " + encode((lab[2] + 128) / 256));
            }
        }
        // B2A1: L*a*b* to CMYK; curves and table values 0..255, a 33^3 grid with L* slowest
        try (PrintWriter in = out(dir, "b2a1_input_curves"); PrintWriter outCurves = out(dir, "b2a1_output_curves");
             PrintWriter clut = out(dir, "b2a1_clut")) {
            for (int i = 0; i < 256; i++) {
                in.println(i + " " + i + " " + i + " " + i);
                outCurves.println(i + " " + i + " " + i + " " + i + " " + i);
            }
            int row = 0;
            for (int l = 0; l < 33; l++) for (int a = 0; a < 33; a++) for (int b = 0; b < 33; b++) {
                double[] rgb = labToRgb(new double[] {l * 100 / 32.0, a * 8 - 128, b * 8 - 128});
                double k = 1 - Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
                StringBuilder line = new StringBuilder().append(row++);
                for (int i = 0; i < 3; i++) line.append(' ').append(Math.round(255 * (k < 1 ? (1 - rgb[i] - k) / (1 - k) : 0)));
                clut.println(line.append(' ').append(Math.round(255 * k)));
            }
        }
    }

    static PrintWriter out(Path dir, String name) throws IOException {
        return new PrintWriter(Files.newBufferedWriter(dir.resolve(name + ".txt")));
    }

    static long encode(double unit) {
        return Math.max(0, Math.min(65535, Math.round(unit * 65535)));
    }

    static double[] rgbToLab(double[] rgb) {
        double[] linear = new double[3];
        for (int i = 0; i < 3; i++) linear[i] = rgb[i] <= 0.04045 ? rgb[i] / 12.92 : Math.pow((rgb[i] + 0.055) / 1.055, 2.4);
        double[] f = new double[3];
        for (int i = 0; i < 3; i++) {
            double r = dot(SRGB_TO_XYZ_D50[i], linear) / D50[i];
            f[i] = r > 216 / 24389.0 ? Math.cbrt(r) : (24389 / 27.0 * r + 16) / 116;
        }
        return new double[] {116 * f[1] - 16, 500 * (f[0] - f[1]), 200 * (f[1] - f[2])};
    }

    static double[] labToRgb(double[] lab) {
        double fy = (lab[0] + 16) / 116;
        double[] f = {fy + lab[1] / 500, fy, fy - lab[2] / 200};
        double[] xyz = new double[3];
        for (int i = 0; i < 3; i++) {
            double cube = f[i] * f[i] * f[i];
            xyz[i] = D50[i] * (cube > 216 / 24389.0 ? cube : (116 * f[i] - 16) / (24389 / 27.0));
        }
        double[] rgb = new double[3];
        for (int i = 0; i < 3; i++) {
            double v = Math.max(0, Math.min(1, dot(XYZ_D50_TO_SRGB[i], xyz)));
            rgb[i] = v <= 0.0031308 ? 12.92 * v : 1.055 * Math.pow(v, 1 / 2.4) - 0.055;
        }
        return rgb;
    }

    static double dot(double[] row, double[] v) {
        return row[0] * v[0] + row[1] * v[1] + row[2] * v[2];
    }
}
