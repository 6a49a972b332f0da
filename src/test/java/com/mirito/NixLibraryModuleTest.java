/*
 * Drives NixLibraryModule's methods that need no sensor through ReactHost, with the argument
 * arrays JavaScript would send. Each helper keeps only the messages one call reported and checks
 * that the call settled exactly once, as a resolve, a reject or a single event. setUp builds a
 * fresh host before every test, so one test's messages never reach another. Colour results come
 * back as maps of JSON text or as JSON strings. They are compared with white, black and grey
 * values of known coordinates.
 */
package com.mirito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.facebook.react.bridge.ReadableMap;
import com.mirito.example.ReactHost;
import com.zenvetra.nixsensor_lib.ColorUtils;
import com.zenvetra.nixsensor_lib.Illuminant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.List;

/** Jobs 1, 2 and 6 to 11: NixLibrary's calls that need no sensor, as JavaScript makes them. */
@RunWith(RobolectricTestRunner.class)
public class NixLibraryModuleTest {
    private ReactHost host;

    @Before
    public void setUp() {
        // The consumer drops the printed text; tests read host.messages instead.
        host = new ReactHost(message -> { });
    }

    /** Calls a method with its JavaScript arguments (a JSON array) and returns what it reported. */
    private List<ReactHost.Message> call(String method, String args) throws Exception {
        // The size before the call marks where this call's messages begin. Copying the subList
        // view keeps the result fixed when later calls add more.
        int before = host.messages.size();
        host.call(method, new JSONArray(args));
        return new ArrayList<>(host.messages.subList(before, host.messages.size()));
    }

    private Object resolved(String method, String args) throws Exception {
        List<ReactHost.Message> messages = call(method, args);
        // Exactly one message is expected. A call that emits something before settling, or settles
        // twice, fails here, and the failure text lists what arrived.
        assertEquals(messages.toString(), 1, messages.size());
        assertEquals(messages.toString(), "resolve", messages.get(0).name);
        return messages.get(0).data;
    }

    private String rejected(String method, String args) throws Exception {
        List<ReactHost.Message> messages = call(method, args);
        assertEquals(messages.toString(), 1, messages.size());
        assertEquals(messages.toString(), "reject", messages.get(0).name);
        // ReactHost reports a reject as its code and message joined by a space, so the data is a
        // String and tests match its start.
        return (String) messages.get(0).data;
    }

    private JSONObject event(String method, String args, String name) throws Exception {
        List<ReactHost.Message> messages = call(method, args);
        assertEquals(messages.toString(), 1, messages.size());
        assertEquals(name, messages.get(0).name);
        // The event payload must be JSON text; any other data type fails the cast.
        return new JSONObject((String) messages.get(0).data);
    }

    private static void assertTriplet(double[] expected, JSONObject actual, String... keys) throws Exception {
        // Each of the three keys is checked on its own, within 1e-3.
        for (int i = 0; i < 3; i++) assertEquals(keys[i], expected[i], actual.getDouble(keys[i]), 1e-3);
    }

    @Test
    public void bluetoothStateFollowsTheAdapter() throws Exception {
        assertEquals(true, resolved("checkBluetoothState", "[]"));
        // Switching the shadow adapter off between calls shows that the state is read again on
        // each call.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(false, resolved("checkBluetoothState", "[]"));
    }

    @Test
    public void bluetoothStateRejectsWithoutBluetooth() throws Exception {
        // The reject data starts with the code, so "404 " pins the code 404 and leaves the message
        // free.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertTrue(rejected("checkBluetoothState", "[]").startsWith("404 "));
    }

    @Test
    public void enableBluetoothStartsTheRequestAndResolves() throws Exception {
        // The promise resolves with null. The request is started from the Application context,
        // which Android only allows with FLAG_ACTIVITY_NEW_TASK.
        assertEquals(null, resolved("enableBluetooth", "[]"));
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertTrue((request.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void labFromSrgbConvertsEachEntryUnderD50() throws Exception {
        // Channels go in as strings, as a JavaScript caller sends them. The result map is keyed by
        // each entry's index, "0", "1" and so on, with JSON text as values, and white maps to L*
        // 100, a* 0, b* 0.
        ReadableMap map = (ReadableMap) resolved("getLABFromsRGB",
                "[[{\"r\": \"255\", \"g\": \"255\", \"b\": \"255\"}, {\"r\": \"0\", \"g\": \"0\", \"b\": \"0\"}]]");
        // each key holds its own entry
        assertTriplet(new double[] {100, 0, 0}, new JSONObject(map.getString("0")), "l_value", "a_value", "b_value");
        assertTriplet(new double[] {0, 0, 0}, new JSONObject(map.getString("1")), "l_value", "a_value", "b_value");
    }

    @Test
    public void labFromSrgbRejectsAMissingChannel() throws Exception {
        // With b missing, the promise rejects and the data starts with the module's own "Error
        // Occured" text.
        assertTrue(rejected("getLABFromsRGB", "[[{\"r\": \"1\", \"g\": \"2\"}]]").startsWith("Error Occured"));
    }

    @Test
    public void rgbFromLabGivesTheColourAndItsTextColour() throws Exception {
        // This method expects an object whose d key holds the entries, with numbers rather than
        // strings. White gets black text and black gets white text.
        ReadableMap map = (ReadableMap) resolved("getRgbFromLab",
                "[{\"d\": [{\"l_value\": 100, \"a_value\": 0, \"b_value\": 0}, {\"l_value\": 0, \"a_value\": 0, \"b_value\": 0}]}]");
        JSONObject white = new JSONObject(map.getString("0"));
        assertEquals(255, white.getInt("r"));
        assertEquals(255, white.getInt("b"));
        assertEquals("#000000", white.getString("textColor"));
        JSONObject black = new JSONObject(map.getString("1"));
        assertEquals(0, black.getInt("g"));
        assertEquals("#ffffff", black.getString("textColor"));
    }

    @Test
    public void textColourTurnsAtLuminance0179() throws Exception {
        // grey 117 has a relative luminance of about 0.178, grey 118 about 0.181
        for (int grey : new int[] {117, 118}) {
            // The L*a*b* is made by ColorUtils' own sRGB to XYZ to L*a*b* under D50, so the
            // module's reverse conversion lands on the same grey and g can be checked exactly. For
            // 117: 117/255 = 0.4588, linearised to ((0.4588 + 0.055) / 1.055)^2.4 ≈ 0.1778.
            double[] lab = ColorUtils.xyzToLab(ColorUtils.sRGBtoXYZ(new short[] {(short) grey, (short) grey, (short) grey},
                    Illuminant.D50_2), Illuminant.D50_2);
            ReadableMap map = (ReadableMap) resolved("getRgbFromLab", "[{\"d\": [{\"l_value\": " + lab[0]
                    + ", \"a_value\": " + lab[1] + ", \"b_value\": " + lab[2] + "}]}]");
            JSONObject entry = new JSONObject(map.getString("0"));
            assertEquals(grey, entry.getInt("g"));
            // 0.1778 is below the threshold and gets white text; 118 linearises to about 0.1811
            // and gets black.
            assertEquals(grey == 117 ? "#ffffff" : "#000000", entry.getString("textColor"));
        }
    }

    @Test
    public void rgbFromLabRejectsABareArray() throws Exception {
        // The same entry passed as a bare array, without the d wrapper, is rejected with text
        // starting "ERROR".
        assertTrue(rejected("getRgbFromLab", "[[{\"l_value\": 50, \"a_value\": 0, \"b_value\": 0}]]").startsWith("ERROR"));
    }

    @Test
    public void relevantColorsMeasureDeltaE00ToTheScannedColour() throws Exception {
        // The scanned value is a comma-separated string, while the colours are number fields. The
        // first colour and the scanned value are a CIEDE2000 reference pair of difference 2.0425,
        // and the second colour equals the scanned value, giving 0. The result is JSON text, with
        // deltaE00 carried as a string.
        JSONArray colors = new JSONArray((String) resolved("getRelevantColors", "[{\"scannedLABValue\": \"50,2.6772,-79.7751\","
                + " \"colors\": [{\"l_value\": 50, \"a_value\": 0, \"b_value\": -82.7485},"
                + " {\"l_value\": 50, \"a_value\": 2.6772, \"b_value\": -79.7751}]}]"));
        assertEquals(2.0425, Double.parseDouble(colors.getJSONObject(0).getString("deltaE00")), 1e-4);
        assertEquals(0, Double.parseDouble(colors.getJSONObject(1).getString("deltaE00")), 1e-9);
        // That deep blue at L* 50 has an sRGB red below 0, which comes out as 0.
        assertEquals(0, colors.getJSONObject(0).getInt("r"));
    }

    @Test
    public void relevantColorsRejectInputItCannotRead() throws Exception {
        // A missing colours list rejects, and so does a scanned value of four numbers.
        assertTrue(rejected("getRelevantColors", "[{\"scannedLABValue\": \"50,0,0\"}]").startsWith("ERROR"));
        assertTrue(rejected("getRelevantColors", "[{\"scannedLABValue\": \"50,0,0,1\", \"colors\": []}]").startsWith("ERROR"));
        // no colours: resolved once; the failure after it is ignored
        assertEquals("[]", resolved("getRelevantColors", "[{\"scannedLABValue\": \"50,0,0\", \"colors\": []}]"));
    }

    @Test
    public void adoptedLabAdaptsFromD65TenDegreesToTwo() throws Exception {
        // 0.94811, 1.0, 1.07304 is the D65 10° white. Adapted to D65 2° and taken as L*a*b*
        // against that white, it becomes L* 100, a* 0, b* 0.
        JSONObject lab = event("getAdoptedLabValues", "[[0.94811, 1.0, 1.07304]]", "onXyzConvertedToLab");
        assertTriplet(new double[] {100, 0, 0}, lab, "l_value", "a_value", "b_value");
    }

    @Test
    public void adoptedXyzAdaptsFromD65TenDegreesToTwo() throws Exception {
        JSONObject xyz = event("getAdoptedXyzValues", "[[0.94811, 1.0, 1.07304]]", "onXyzAdopted");
        // The input is echoed back unchanged under initialValues, while adoptedValues holds the 2°
        // white.
        assertTriplet(new double[] {0.94811, 1.0, 1.07304}, xyz.getJSONObject("initialValues"), "x_value", "y_value", "z_value");
        assertTriplet(Illuminant.D65_2, xyz.getJSONObject("adoptedValues"), "x_value", "y_value", "z_value");
    }

    @Test
    public void xyzToLabUsesD65TwoDegrees() throws Exception {
        // The first array is only echoed as initialXyzValues. The second, the D65 2° white, is the
        // one converted, so labValues is L* 100, a* 0, b* 0.
        JSONObject result = event("xyzToLabD65_2", "[[1, 2, 3], [0.95047, 1.0, 1.08883]]", "onXyzConvertedToLab");
        assertTriplet(new double[] {1, 2, 3}, result.getJSONObject("initialXyzValues"), "x_value", "y_value", "z_value");
        assertTriplet(new double[] {100, 0, 0}, result.getJSONObject("labValues"), "l_value", "a_value", "b_value");
    }
}
