package com.zenvetra.nixsensor_lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The rules of job 14 in a scanned colour: temperature compensation and a QC device's gains. */
public class NixScannedColorTest {
    private static final int[] RAW = {10000, 8000, 6000};

    /** A calibration that maps each channel's count to itself over 10000, as XYZ. */
    private static byte[] block(int term) {
        ByteBuffer buffer = ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 10; i++) buffer.putDouble(i == term ? 0.01 : 0);
        return buffer.array();
    }

    private static NixScannedColor scan(String deviceType, String hardware, int illuminantId) {
        return new NixScannedColor(RAW.clone(), block(3), block(6), block(8), illuminantId, "serial", deviceType, hardware);
    }

    @Test
    public void compensationDividesEachChannelByTheTemperatureTerm() {
        NixScannedColor color = scan("pro2", "H2.1.0", Illuminant.ID_D50_2);
        assertFalse(color.setTemperatureData(300, 250));
        double x = color.getXyzColorData(false)[0];          // uncompensated until enabled
        color.setTemperatureCompensationEnabled(true);
        assertEquals(10189, color.getRawColorData(true)[0]);   // 10000 / (1 + 50 * -0.000371)
        assertEquals(x * 1.0189, color.getXyzColorData(false)[0], 1e-4);
    }

    @Test
    public void compensationClampsTheTemperatureDifference() {
        NixScannedColor far = scan("pro2", "H2.1.0", Illuminant.ID_D50_2);
        assertTrue(far.setTemperatureData(400, 250));
        NixScannedColor limit = scan("pro2", "H2.1.0", Illuminant.ID_D50_2);
        assertFalse(limit.setTemperatureData(350, 250));
        assertArrayEquals(limit.getRawColorData(true), far.getRawColorData(true));
    }

    @Test
    public void compensationLeavesDevicesWithoutConstantsAlone() {
        NixScannedColor[] untouched = {
                scan("pro2", "H1.0.0", Illuminant.ID_D50_2),   // before revision 2
                scan("pro2", "H2.1.0", Illuminant.ID_A_2),     // no constants for this illuminant
                scan("pro", "H2.1.0", Illuminant.ID_D50_2),    // no constants for this model
                scan("pro2", "H2.1", Illuminant.ID_D50_2)};    // unreadable revision
        for (NixScannedColor color : untouched) {
            color.setTemperatureData(300, 250);
            assertArrayEquals(RAW, color.getRawColorData(true));
        }
        NixScannedColor unset = scan("pro2", "H2.1.0", Illuminant.ID_D50_2);
        unset.setTemperatureData(300, 0);
        assertArrayEquals(RAW, unset.getRawColorData(true));
        NixScannedColor mini = scan("mini2", "H2.2.0", Illuminant.ID_A_2);
        mini.setTemperatureData(300, 250);
        assertEquals(Math.round(8000 / (1 + 50 * -0.000348271947416198)), mini.getRawColorData(true)[1]);
    }

    @Test
    public void onlyAQcDeviceTakesChannelGains() {
        NixScannedColor qc = scan("qc", "H2.1.0", Illuminant.ID_D50_2);
        double x = qc.getXyzColorData(false)[0];
        assertTrue(qc.setRawChannelGain(new double[] {2, 1, 1}));
        assertEquals(2 * x, qc.getXyzColorData(false)[0], 1e-12);
        assertFalse(qc.setRawChannelGain(new double[] {2, 1}));
        assertArrayEquals(NixDevice.CHANNEL_GAIN_DEFAULT, qc.getRawChannelGain(), 0);

        NixScannedColor pro = scan("pro2", "H2.1.0", Illuminant.ID_D50_2);
        assertFalse(pro.setRawChannelGain(new double[] {2, 1, 1}));
        assertEquals(x, pro.getXyzColorData(false)[0], 1e-12);
    }

    @Test
    public void givenXyzIsClippedAndKeptWithoutCalibration() {
        NixScannedColor color = new NixScannedColor(RAW, new double[] {2, 0.5, -1}, Illuminant.ID_D65_2);
        color.setTemperatureCompensationEnabled(true);
        assertFalse(color.isTemperatureCompensationEnabled());
        assertArrayEquals(new double[] {0.95047, 0.5, 0}, color.getXyzColorData(), 0);
    }
}
