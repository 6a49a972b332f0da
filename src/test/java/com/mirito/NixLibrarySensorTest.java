/*
 * Runs NixLibraryModule against StandInSensor objects that the host's Bluetooth can see. Each test
 * builds a host and a sensor at ADDRESS with a fixed sample, calls methods with string arguments,
 * and moves time on with runFor or await before reading the reported messages. Connecting only
 * reaches onDeviceReady() after the sensor's serial is approved through NixDeviceTest.approve.
 * tearDown calls disconnect after every test. Whether a scan is running is read from the shadow
 * adapter's registered LE scan callbacks.
 */
package com.mirito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.facebook.react.bridge.ReadableMap;
import com.mirito.example.ReactHost;
import com.mirito.standin.StandInSensor;
import com.zenvetra.nixsensor_lib.ColorUtils;
import com.zenvetra.nixsensor_lib.Illuminant;
import com.zenvetra.nixsensor_lib.NixDeviceScanner;
import com.zenvetra.nixsensor_lib.NixDeviceTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Jobs 3, 4 and 5: NixLibrary finds, connects to and scans with a stand-in sensor. */
@RunWith(RobolectricTestRunner.class)
public class NixLibrarySensorTest {
    private static final String ADDRESS = "C4:7F:51:00:00:01";
    private ReactHost host;
    private StandInSensor sensor;

    @Before
    public void setUp() {
        host = new ReactHost(message -> { });
        sensor = new StandInSensor(ADDRESS, "Nix Pro 2", -52);
        // These counts give the XYZ checked in scanD50MeasuresTheSampleUnderTheSensor: 4200, 3100
        // and 2500 over 10000 are 0.42, 0.31 and 0.25.
        sensor.setSample(4200, 3100, 2500);
    }

    @After
    public void tearDown() throws Exception {
        call("disconnect");
    }

    private void call(String method, String... args) throws Exception {
        JSONArray array = new JSONArray();
        // Every argument is put in as a JSON string, and ReactHost.call passes non-promise
        // parameters on as strings.
        for (String arg : args) array.put(arg);
        host.call(method, array);
    }

    private boolean reported(String name) {
        // find also matches a message whose data contains the name, so toast events such as
        // "onDeviceReady()" count as reported.
        return host.find(name) != null;
    }

    private void connectApproved() throws Exception {
        // Without this approval the connection ends in onApiLocked instead, as
        // anUnapprovedSerialIsLocked shows.
        NixDeviceTest.approve(RuntimeEnvironment.getApplication(), StandInSensor.SERIAL);
        call("connect", ADDRESS);
        host.await("onDeviceReady()");
    }

    private JSONArray scan(String method) throws Exception {
        // Clearing first keeps await from returning an earlier scan's colours when a test scans
        // twice.
        host.messages.clear();
        call(method);
        JSONArray colors = new JSONArray((String) host.await("onNewScannedColorWillShow").data);
        assertTrue(reported("onScanComplete()"));
        return colors;
    }

    private static boolean scanning() {
        // A scan counts as running while any LE scan callback is registered with the shadow
        // adapter.
        return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    @Test
    public void scanListsOnlySensorsStrongestFirst() throws Exception {
        // With these two sensors and the one from setUp, three are advertising. "Other Pro" must
        // be left out, and the two Nix sensors are ordered by RSSI, -40 before -52.
        new StandInSensor("C4:7F:51:00:00:02", "Nix Pro", -40);
        new StandInSensor("C4:7F:51:00:00:03", "Other Pro", -30);
        call("scan");
        ReactHost.runFor(1500);
        String latest = null;
        // The device list is emitted more than once during a scan, and only the last emission is
        // checked.
        for (ReactHost.Message message : host.messages) {
            if (message.name.equals("onNewDevicesWillShow")) latest = (String) message.data;
        }
        JSONObject devices = new JSONObject(latest);
        assertEquals(2, devices.length());
        assertEquals("Nix Pro", devices.getJSONObject("data0").getString("DeviceName"));
        assertEquals(-40, devices.getJSONObject("data0").getInt("DeviceSignalStrenth"));
        assertEquals(ADDRESS, devices.getJSONObject("data1").getString("DeviceAddress"));

        // After stopScanning no LE callback may remain registered.
        call("stopScanning");
        assertFalse(scanning());
    }

    @Test
    public void aLibraryScanKeepsACallbackThatOnlyItHolds() throws Exception {
        List<String> found = new ArrayList<>();
        NixDeviceScanner scanner = new NixDeviceScanner(RuntimeEnvironment.getApplication());
        scanner.startDevicesScan((device, rssi, record) -> found.add(device.getAddress()));
        // A collection between start and results checks that the scanner holds the listener
        // strongly. The lambda is reachable only through the scanner, yet it must still receive
        // ADDRESS.
        System.gc();
        ReactHost.runFor(1500);
        scanner.stopDevicesScan();
        assertTrue(found.contains(ADDRESS));
    }

    @Test
    public void aScanRunsTwentySecondsFromItsOwnStart() throws Exception {
        call("scan");
        ReactHost.runFor(15000);
        // The second scan starts at 15 s. It is still running at 25 s and has stopped by 36 s, so
        // the limit counts from this start (15 + 20 = 35 s), not from the first scan's start.
        call("scan");
        ReactHost.runFor(10000);
        assertTrue(scanning());
        ReactHost.runFor(11000);
        assertFalse(scanning());
    }

    @Test
    public void connectReportsTheDeviceAndDisconnects() throws Exception {
        connectApproved();
        assertTrue(reported("onConnectionStarted()"));
        ReadableMap data = (ReadableMap) host.await("onDeviceDataWillShow").data;
        assertEquals(ADDRESS, data.getString("Address"));
        assertEquals("75", data.getString("Battery"));               // reading 85: (85 - 40) / 0.6
        assertEquals("300 / (50)", data.getString("Temperature"));   // last, and last less calibration
        assertEquals("false", data.getString("USB"));
        assertEquals("Stand-in sensor", data.getString("Manufacturer"));
        assertEquals(StandInSensor.SERIAL, data.getString("SerialNumber"));
        assertEquals("H2.1.0", data.getString("Hardware"));
        assertEquals("F1.2.0", data.getString("Firmware"));
        assertEquals("S1.0.0", data.getString("SoftwareRevision"));

        call("disconnect");
        host.await("onDeviceDisconnected()");
    }

    @Test
    public void anUnapprovedSerialIsLocked() throws Exception {
        call("connect", ADDRESS);
        // The locked event carries the sensor's serial, no ready event follows, and a scan then
        // reports scanUnavailable().
        ReadableMap locked = (ReadableMap) host.await("onApiLocked").data;
        assertEquals(StandInSensor.SERIAL, locked.getString("SerialNumber"));
        assertFalse(reported("onDeviceReady()"));
        call("scanD50");
        host.await("scanUnavailable()");
    }

    @Test
    public void scanD50MeasuresTheSampleUnderTheSensor() throws Exception {
        connectApproved();
        JSONArray colors = scan("scanD50");
        assertEquals(1, colors.length());
        JSONObject color = colors.getJSONObject(0);
        double[] xyz = {0.42, 0.31, 0.25};                        // counts over 10000
        assertEquals(xyz[0], color.getDouble("x_value"), 1e-12);
        assertEquals(xyz[1], color.getDouble("y_value"), 1e-12);
        assertEquals(xyz[2], color.getDouble("z_value"), 1e-12);
        // a_value must match ColorUtils' own L*a*b* of the same XYZ under D50 2°.
        assertEquals(ColorUtils.xyzToLab(xyz, Illuminant.D50_2)[1], color.getDouble("a_value"), 1e-9);
        assertEquals("D50/2\u00B0", color.getString("illuminant_Type"));
        assertEquals("#000000", color.getString("textColor"));   // Y 0.31 is above 0.179
        // The LED must be off again once the scan completes.
        assertFalse(sensor.isLedOn());
    }

    @Test
    public void d65AndDualScansUseTheSecondSlot() throws Exception {
        connectApproved();
        JSONArray d65 = scan("scanD65");
        assertEquals(1, d65.length());
        // A D65 scan reports the D65 10° illuminant id. A dual scan returns two entries, D50 first
        // and then D65.
        assertEquals(Illuminant.ID_D65_10, d65.getJSONObject(0).getInt("illuminant_id"));
        JSONArray dual = scan("scanD50AndD65");
        assertEquals(2, dual.length());
        assertEquals("D50/2\u00B0", dual.getJSONObject(0).getString("illuminant_Type"));
        assertEquals("D65/10\u00B0", dual.getJSONObject(1).getString("illuminant_Type"));
    }

    @Test
    public void ambientLightStopsAScan() throws Exception {
        connectApproved();
        // With ambient light at 80 the scan reports ambientLightDetected(), and onScanComplete()
        // still has not arrived a second later.
        sensor.setAmbientLight(80);
        call("scanD50");
        host.await("ambientLightDetected()");
        ReactHost.runFor(1000);
        assertFalse(reported("onScanComplete()"));
    }

    @Test
    public void scanIsUnavailableWithoutAReadyDevice() throws Exception {
        // The first call is made before any connection. The later ones follow a disconnect, so
        // both cases must report scanUnavailable().
        call("scanD50");
        host.await("scanUnavailable()");
        connectApproved();
        call("disconnect");
        host.messages.clear();
        call("scanD65");
        call("scanD50AndD65");
        ReactHost.runFor(500);
        // Two matches are expected, one for each scan call after the disconnect, matched by data
        // as toast events are.
        assertEquals(2, host.messages.stream().filter(m -> String.valueOf(m.data).contains("scanUnavailable()")).count());
    }
}
