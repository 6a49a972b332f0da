package com.zenvetra.nixsensor_lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;

import com.mirito.example.ReactHost;
import com.mirito.standin.StandInSensor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/** Job 14: NixDevice's extras for an Android app that calls the library itself. */
@RunWith(RobolectricTestRunner.class)
public class NixDeviceTest {
    private static final String ADDRESS = "C4:7F:51:00:00:0A";
    private final List<String> reports = new ArrayList<>();
    private ArrayList<NixScannedColor> colors;
    private NixDevice device;

    /** Stores the approval that NixUtils caches once the serial server has approved a serial. */
    public static void approve(Context context, String serial) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(("C0014" + serial).getBytes());
        context.getSharedPreferences("com.zenvetra.nixsensor_lib.devices", Context.MODE_PRIVATE).edit()
                .putBoolean(String.format("%032x", new BigInteger(1, md5)), true).commit();
    }

    private final IDeviceListener listener = new IDeviceListener() {
        @Override public void onDeviceReady() { reports.add("ready"); }
        @Override public void onDeviceDisconnected() { reports.add("disconnected"); }
        @Override public void onUsbConnectionChanged() { }
        @Override public void onBatteryChanged() { }
        @Override public void onBluetoothError(int error, String message) { reports.add("error " + message); }
        @Override public void onScanProgress(int progress, String message) { reports.add("progress " + progress); }
        @Override public void onScanComplete(ArrayList<NixScannedColor> scanned) { colors = scanned; }
        @Override public void onConnectingStarted() { }
        @Override public void onApiLocked(String message) { reports.add("locked"); }
    };

    private StandInSensor connect(String name) throws Exception {
        Context app = ReactHost.android();
        StandInSensor sensor = new StandInSensor(ADDRESS, name, -50);
        sensor.setSample(4200, 3100, 2500);
        approve(app, StandInSensor.SERIAL);
        device = new NixDevice(app, ADDRESS, listener);
        for (int i = 0; i < 100 && !reports.contains("ready"); i++) ReactHost.runFor(100);
        assertEquals(List.of("ready"), reports);
        return sensor;
    }

    private NixScannedColor scan(boolean checkAmbient) throws Exception {
        colors = null;
        device.runSingleScan(NixDevice.SCAN_TYPE_D50, checkAmbient);
        for (int i = 0; i < 50 && colors == null; i++) ReactHost.runFor(100);
        assertEquals(1, colors.size());
        return colors.get(0);
    }

    @After
    public void tearDown() {
        if (device != null) device.disconnect();
    }

    @Test
    public void extrasOfAProDevice() throws Exception {
        StandInSensor sensor = connect("Nix Pro 2");
        assertTrue(device.canScan(NixDevice.SCAN_TYPE_D50) && device.canScan(NixDevice.SCAN_TYPE_D65));
        assertFalse(device.canScan(5));
        assertFalse(device.setRawChannelGain(1, new double[] {2, 1, 1}));

        device.blinkLed(300);
        ReactHost.runFor(100);
        assertTrue(sensor.isLedOn());
        ReactHost.runFor(300);
        assertFalse(sensor.isLedOn());

        // ambient light of 80 stops a scan at the default threshold of 50, not at 100
        sensor.setAmbientLight(80);
        device.runSingleScan(NixDevice.SCAN_TYPE_D50, true);
        ReactHost.runFor(1000);
        assertTrue(reports.contains("progress " + NixDevice.SCAN_STATUS_ERROR_AMBIENT_LIGHT));
        device.setAmbientThreshold(100);
        NixScannedColor color = scan(true);

        // a Pro 2 compensates by the temperatures it reports
        assertTrue(color.isTemperatureCompensationEnabled());
        assertEquals(300, color.getScanTemperature());
        assertEquals(250, color.getCalibrationTemperature());
        int[] compensated = color.getRawColorData(true);
        assertTrue(compensated[0] > 4200);
        assertArrayEquals(new double[] {compensated[0] / 1e4, compensated[1] / 1e4, compensated[2] / 1e4},
                color.getXyzColorData(false), 1e-12);

        // a write that the GATT client refuses, busy with another request, is an error
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
        shadowOf(gatts.get(gatts.size() - 1)).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        device.blinkLed(300);
        ReactHost.runFor(100);
        assertTrue(reports.contains("error Error setting device LEDs"));
    }

    @Test
    public void aQcDeviceScalesItsChannelsByTheSlotsGains() throws Exception {
        connect("Nix QC");
        assertFalse(device.setRawChannelGain(3, new double[] {2, 1, 1}));
        assertTrue(device.setRawChannelGain(1, new double[] {2, 1, 1}));
        NixScannedColor color = scan(false);
        assertArrayEquals(new double[] {2, 1, 1}, color.getRawChannelGain(), 0);
        assertEquals(2 * color.getRawColorData(true)[0] / 1e4, color.getXyzColorData(false)[0], 1e-12);
    }
}
