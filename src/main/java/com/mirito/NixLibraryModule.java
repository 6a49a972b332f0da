/*
 * Bridges a Nix color sensor library and its color-conversion helpers to React Native JavaScript,
 * as the native module "NixLibrary". scan() fills mDevices from Bluetooth LE results and emits the
 * list sorted by signal strength. connect() creates mReader with mDeviceCallback, and that
 * listener turns each device event into a JS event. After the device is ready, scanD50, scanD65 or
 * scanD50AndD65 start a measurement, and onScanComplete stores the colors in mScannedColors and
 * emits their converted values. The conversion methods keep no state: they either settle a Promise
 * or emit one event, and all scan methods need connect() to have run first.
 */
package com.mirito;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zenvetra.nixsensor_lib.ColorUtils;
import com.zenvetra.nixsensor_lib.IDeviceListener;
import com.zenvetra.nixsensor_lib.Illuminant;
import com.zenvetra.nixsensor_lib.NixDevice;
import com.zenvetra.nixsensor_lib.NixDeviceScanner;
import com.zenvetra.nixsensor_lib.NixScannedColor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NixLibraryModule extends ReactContextBaseJavaModule {

    /**
     * Holds one device/RSSI pair per Bluetooth address seen since the last scan() call. It is
     * re-sorted by signal strength only when a new address is added.
     */
    private ArrayList<MutablePair<BluetoothDevice, Integer>> mDevices = new ArrayList<>();
    /**
     * Set by each connect() call, which replaces any earlier device. disconnect() does not clear
     * it, and the scan methods use it without a null check.
     */
    private NixDevice mReader;
    /**
     * Created on the first scan() call and reused after that. stopScanning does nothing while it
     * is still null.
     */
    private NixDeviceScanner mScanner;
    /**
     * Holds the multi-line text summary that getDeviceData rebuilds on each device-ready event.
     */
    private String mDeviceData;
    /**
     * Indexed by a scanned color's illuminantId in updateSwatchDetails, so valid ids run from 0 to
     * 11. Each entry pairs an illuminant with an observer angle; for example, index 8 is "D65/2°".
     */
    private static final String[] mIlluminant = {"A/2\u00B0", "A/10\u00B0", "C/2\u00B0", "C/10\u00B0", "D50/2\u00B0", "D50/10\u00B0", "D55/2\u00B0", "D55/10\u00B0", "D65/2\u00B0", "D65/10\u00B0", "D75/2\u00B0", "D75/10\u00B0"};
    /**
     * Shared by the scan methods, which create it if needed and clear it, and by onScanComplete,
     * which replaces it with the library's list before updateSwatchDetails reads it.
     */
    private ArrayList<NixScannedColor> mScannedColors;

    public NixLibraryModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // This is the key under which JavaScript finds the module among React Native's native
        // modules.
        return "NixLibrary";
    }


    /**
     * Passed to runSingleScan by scanD50 and scanD65, but not to the dual scan. Nothing in this
     * class reassigns it.
     */
    private Boolean checkAmbient = true;

    //This Promise method asks the user to enable the device's bluetooth.
    @ReactMethod
    public void enableBluetooth(Promise promise) {
        // The app context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is required for
        // startActivity from here. The promise resolves once the request is started.
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (getReactApplicationContext() != null) {
            getReactApplicationContext().startActivity(enableBtIntent);
        }
        promise.resolve(null);
    }

    // This Promise method calculates the LAB values from sRGB of an array containing with key, value format
    @ReactMethod
    public void getLABFromsRGB(String input, Promise p) {

        try {
            // The input must be a JSON array text of objects with "r", "g" and "b". An empty array
            // resolves an empty map.
            JSONArray jsonArray = new JSONArray(input);
            WritableMap map = Arguments.createMap();
            for (int i = 0; i < jsonArray.length(); i++) {
                short[] rgb = new short[3];
                // Short.parseShort accepts only integer text, so a value such as "12.5" throws and
                // the promise is rejected.
                rgb[0] = Short.parseShort(jsonArray.getJSONObject(i).getString("r"));
                rgb[1] = Short.parseShort(jsonArray.getJSONObject(i).getString("g"));
                rgb[2] = Short.parseShort(jsonArray.getJSONObject(i).getString("b"));
                // Both the sRGB-to-XYZ step and the XYZ-to-Lab step use D50/2°, so the L, a and b
                // values refer to that white point.
                double[] xyz = ColorUtils.sRGBtoXYZ(rgb, Illuminant.D50_2);
                double[] lab = ColorUtils.xyzToLab(xyz, Illuminant.D50_2);
                jsonArray.getJSONObject(i).put("l_value", lab[0]);
                jsonArray.getJSONObject(i).put("a_value", lab[1]);
                jsonArray.getJSONObject(i).put("b_value", lab[2]);

                // Each map key is the loop index, and its value is entry i with its L, a and b.
                map.putString(String.valueOf(i), jsonArray.getJSONObject(i).toString());
            }
            p.resolve(map);
        } catch (Exception e) {
            p.reject("Error Occured", e);
        }
    }

    // This Promise method returns the RGB values from LAB
    @ReactMethod
    public void getRgbFromLab(String input, Promise p) {
        try {
            // The input must be a JSON object whose "d" array holds entries with numeric l_value,
            // a_value and b_value.
            JSONObject jsonObj = new JSONObject(input);
            JSONArray jsonArray = jsonObj.getJSONArray("d");
            Log.e("TESRrerer", "DSFsdf");

            WritableMap map = Arguments.createMap();
            for (int i = 0; i < jsonArray.length(); i++) {
                // obj is the same object that getJSONObject(i) returns, so the puts below change
                // the array entry itself.
                JSONObject obj = jsonArray.getJSONObject(i);

                double[] lab = new double[3];
                lab[0] = jsonArray.getJSONObject(i).getDouble("l_value");
                lab[1] = jsonArray.getJSONObject(i).getDouble("a_value");
                lab[2] = jsonArray.getJSONObject(i).getDouble("b_value");
                double[] xyz = ColorUtils.labToXyz(lab, Illuminant.D50_2);
                // Uses the same D50/2° white point as getLABFromsRGB, so the two methods convert
                // in opposite directions.
                short[] srgb = ColorUtils.xyzTosRGB(xyz, Illuminant.D50_2);

                // Gets "#000000" or "#ffffff" from the luminance of the converted sRGB color.
                String textColor = colorForOverlayText(Color.rgb(srgb[0], srgb[1], srgb[2]));

                obj.put("textColor", textColor);
                obj.put("r", srgb[0]);
                obj.put("g", srgb[1]);
                obj.put("b", srgb[2]);

                // As in getLABFromsRGB, each key holds only its own entry.
                map.putString(String.valueOf(i), obj.toString());
            }
            p.resolve(map);
        } catch (Exception e) {
            p.reject("ERROR", e);
        }
    }

    // This Promise method checks the current status of the Bluetooth connectivity, and rejects if the Bluetooth feature is unavailable.
    @ReactMethod
    public void checkBluetoothState(Promise p) {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            p.reject("404", "Bluetooth not supported by device!");
        } else {
            if (bluetoothAdapter.isEnabled()) {
                p.resolve(true); // Bluetooth is enabled
            } else {
                p.resolve(false); // Bluetooth is disabled
            }
        }
    }


    // This method starts the Bluetooth scan process of the device.
    @ReactMethod
    public void scan() {
        Log.e("SearchModule", "scan()" + Thread.currentThread().getId() + ": " + Thread.currentThread().getName());
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.e("SearchModule", "Current thread of Scan is the main thread");

        }
        // Building the scanner lazily lets repeated scan() calls share one scanner.
        if (mScanner == null) {
            Log.e("SearchModule", " mScanner is null, new NixDeviceScanner created");
            mScanner = new NixDeviceScanner(getReactApplicationContext());
        }
        // Clearing first means each scan starts with an empty device list, so devices from earlier
        // scans reappear only once they are seen again.
        mDevices.clear();
        mScanner.startDevicesScan(mLeScanCallback);
    }

    // This method Stops the Bluetooth scan process.
    @ReactMethod
    public void stopScanning() {
        if (mScanner != null && mScanner.isScanning()) {
            Log.e("SearchModule", "Trying to stop scanning");
            mScanner.stopDevicesScan();
        }
    }

    // Callback for onLeScan subroutine. It sorts scanned devices according to their signal strength, and emits them to the client side.
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            Log.e("SearchModule", "onLeScan()" + Thread.currentThread().getId() + ": " + Thread.currentThread().getName());
            // A lowercased name must contain "pro"; for example, "X PRO" becomes "x pro" and
            // passes. A device with no name passes this check.
            if (device.getName() != null && !device.getName().toLowerCase(Locale.CANADA).contains("pro")) {
                return; //skip none pro devices
            }
            boolean found = false;

            // Update RSSI if device is already in the list
            for (MutablePair<BluetoothDevice, Integer> mutablePair : mDevices) {
                // Addresses are compared for equality. A known device only gets its RSSI updated,
                // with no re-sort and no event.
                if (mutablePair.first.getAddress().compareTo(device.getAddress()) == 0) {
                    mutablePair.second = rssi;
                    found = true;
                }
            }

            // Add device if not found
            if (!found) {
                // Only a newly seen address leads to a sort and an emit, so the emitted list holds
                // the RSSI values from when it was last sorted.
                mDevices.add(new MutablePair<>(device, rssi));

                // Order devices with signal strength. Higher signal means device is closer.
                Collections.sort(mDevices, new SignalComparator());

                try {
                    JSONObject jsonMainObject = new JSONObject();
                    for (int i = 0; i < mDevices.size(); i++) {
                        JSONObject jsonSubObject = new JSONObject();
                        jsonSubObject.put("DeviceName", mDevices.get(i).first.getName());
                        jsonSubObject.put("DeviceAddress", mDevices.get(i).first.getAddress());
                        jsonSubObject.put("DeviceSignalStrenth", mDevices.get(i).second);
                        // Keys run "data0", "data1", … in sorted order, so "data0" is the
                        // strongest signal at the time of the emit.
                        jsonMainObject.put("data" + i, jsonSubObject);
                    }
                    getReactApplicationContext()
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("onNewDevicesWillShow", jsonMainObject.toString());
                } catch (Exception e) {
                    // If building the JSON fails, this event is dropped, but the device stays in
                    // mDevices.
                    Log.e("JSON EXECTION", "JS");
                }
            }
        }

    };

    // This method connects the device to the client with the address parameter using the Nix library.
    @ReactMethod
    public void connect(String deviceAddress) {

        Log.e("NixDeviceModule", "DeviceAddress is: " + deviceAddress);
        // Each call builds a new NixDevice bound to mDeviceCallback. Connection progress then
        // arrives only through that listener's events.
        mReader = new NixDevice(getReactApplicationContext(), deviceAddress, mDeviceCallback);
        Log.e("NixDeviceModule", "connect() is running on Thread ID - " + Thread.currentThread().getId() + ": " + Thread.currentThread().getName());

    }

    // This method disconnects the device.
    @ReactMethod
    public void disconnect() {

        Log.e("NixDeviceModule", "Finding any connected device...");
        // The reader is kept after disconnecting, so a later disconnect or scan call still reaches
        // the same NixDevice.
        if (mReader != null) {

            mReader.disconnect();
            Log.e("NixDeviceModule", "Device disconnected.");
            Log.e("NixDeviceModule", "disconnect() is running on Thread ID - " + Thread.currentThread().getId() + ": " + Thread.currentThread().getName());

        } else {
            Log.e("NixDeviceModule", "Didn't find any connected device...");
        }
    }

    // Callback for mDeviceListener callback.It contains the logic for different connection states.
    private IDeviceListener mDeviceCallback = new IDeviceListener() {
        @Override
        public void onConnectingStarted() {

            Log.e("NixDeviceModule", "onConnectionStarted");
            // Most listener events go through emit, so JavaScript gets one event name whose
            // "ToastEvent" string tells which callback fired.
            emit("onConnectionStarted()");
            Log.e("NixDeviceModule", "onConnectingStarted() is running on Thread ID - " + Thread.currentThread().getId() + ": " + Thread.currentThread().getName());

        }

        @Override
        public void onDeviceReady() {

            Log.e("NixDeviceModule", "onDeviceReady");
            emit("onDeviceReady()");
            // getDeviceData emits directly, while emit only posts to the main looper. The device
            // data event is therefore sent before the posted "onDeviceReady()" event runs.
            getDeviceData();
            Log.e("NixDeviceModule", "onDeviceReady() is running on Thread ID - " + Thread.currentThread().getId() + ": " + Thread.currentThread().getName());
        }

        @Override
        public void onScanComplete(ArrayList<NixScannedColor> scannedColor) {

            Log.e("NixDeviceModule", "onScanComplete");
            emit("onScanComplete()");
            // The library's list replaces the one the scan method cleared, and it must be stored
            // before updateSwatchDetails reads it.
            mScannedColors = scannedColor;
            updateSwatchDetails();
            Log.e("NixDeviceModule", "onScanComplete() is running on Thread ID - " + Thread.currentThread().getId() + ": " + Thread.currentThread().getName());

        }

        @Override
        public void onDeviceDisconnected() {

            Log.e("NixDeviceModule", "onDeviceDisconnected");
            emit("onDeviceDisconnected()");

        }

        @Override
        public void onBatteryChanged() {

            Log.e("NixDeviceModule", "onBatteryChanged");
            emit("onBatteryChanged()");
            Log.e("NixDeviceModule", "onBatteryChanged() is running on Thread ID - " + Thread.currentThread().getId() + ": " + Thread.currentThread().getName());
        }

        @Override
        public void onUsbConnectionChanged() {

            Log.e("NixDeviceModule", "onUsbConnectionChanged");
            emit("onUsbConnectionChanged()");

        }

        @Override
        public void onApiLocked(String serialNumber) {

            Log.e("NixDeviceModule", "onApiLocked");
            WritableMap params = Arguments.createMap();
            params.putString("SerialNumber", serialNumber);
            // Unlike the other callbacks, this sends its own event name with the serial number,
            // and it emits at once without posting to the main thread.
            getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("onApiLocked", params);
        }

        @Override
        public void onBluetoothError(int status, String message) {

            Log.e("NixDeviceModule", "onBluetoothError");
            // Only the generic event is sent; status and message reach the log at most through the
            // tag line above.
            emit("onBluetoothError()");
        }

        @Override
        public void onScanProgress(int progress, String message) {

            Log.e("NixDeviceModule", "onScanProgress: " + message);
            // Ambient light is reported to JS by name. Every other value becomes a generic progress
            // event.
            if (progress == NixDevice.SCAN_STATUS_ERROR_AMBIENT_LIGHT) {
                emit("ambientLightDetected()");
            } else {
                emit("onScanProgress()");
            }
        }

    };

    // This method emits the device details.
    private void getDeviceData() {

        String temperature;
        // A temperature of zero or below shows "N/A". Otherwise it shows the temperature and its
        // difference from the calibration temperature; for example, 30 and 25 give "30 / (5)".
        if (mReader.getLastTemp() > 0) {
            temperature = String.format(Locale.CANADA, "%d / (%d)", mReader.getLastTemp(), mReader.getLastTemp() - mReader.getCalibrationTemp());
        } else {
            temperature = "N/A";
        }
        // This text summary is kept in the field, while JavaScript gets the separate map built
        // below.
        mDeviceData = "Address: " + mReader.getAddress()
                + "\nBattery: " + mReader.getBatteryStatus() + "%"
                + "\nTemperature / (dT): " + temperature
                + "\nUSB connection: " + mReader.isUsbConnected()

                + "\nManufacturer: " + mReader.getManufacturer()
                + "\nSerial number: " + mReader.getSerialNumber()
                + "\nHardware Revision: " + mReader.getHardwareRevision()
                + "\nFirmware Revision: " + mReader.getFirmwareRevision()
                + "\nSoftware Revision: " + mReader.getSoftwareRevision();

        Log.e("NixDeviceModule", "getDeviceData() is running on Thread ID - " + Thread.currentThread().getId() + ": " + Thread.currentThread().getName());

        // Every value is sent as a string, so battery and USB state arrive in JavaScript as text
        // such as "true".
        WritableMap params = Arguments.createMap();
        params.putString("Address", mReader.getAddress());
        params.putString("Battery", String.valueOf(mReader.getBatteryStatus()));
        params.putString("Temperature", temperature);
        params.putString("USB", String.valueOf(mReader.isUsbConnected()));
        params.putString("Manufacturer", mReader.getManufacturer());
        params.putString("SerialNumber", mReader.getSerialNumber());
        params.putString("Hardware", mReader.getHardwareRevision());
        params.putString("Firmware", mReader.getFirmwareRevision());
        params.putString("SoftwareRevision", mReader.getSoftwareRevision());

        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onDeviceDataWillShow", params);

    }

    private void emit(String toastEvent) {

        // Posting to the main looper makes the emit asynchronous, so these events run after the
        // current callback returns, in the order they were posted.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                WritableMap params = Arguments.createMap();
                params.putString("ToastEvent", toastEvent);
                getReactApplicationContext()
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onToastButtonClickedWillShow", params);
            }
        });
    }

    // This method updates the scan result details along with their LAB and XYZ values to be emitted to client side.
    private void updateSwatchDetails() {

        // An empty result emits nothing, so JavaScript gets no swatch event for that scan.
        if(mScannedColors.isEmpty()){
            return;
        }
        ArrayList<JSONObject> scannedColor = new ArrayList<>();

        for( NixScannedColor nixScannedColor : mScannedColors){
            int index = mScannedColors.indexOf(nixScannedColor);
            // Copies the reader's temperature-compensation setting onto each scanned color before
            // its values are read below.
            mScannedColors.get(index).setTemperatureCompensationEnabled(mReader.isTemperatureCompensationEnabled());

            double[] labColorData = nixScannedColor.toLabValue();
            double[] xyzColorData = nixScannedColor.getXyzColorData(false);
            short[] srgb = nixScannedColor.tosRgbValue();

            // An illuminantId outside 0–11 throws here, outside the try, so the whole method stops
            // and no event is emitted.
            String illuminant = mIlluminant[nixScannedColor.illuminantId];

            String labString = String.format(Locale.CANADA, "%.1f, %.1f, %.1f", labColorData[0], labColorData[1], labColorData[2]);
            int[] rgb = nixScannedColor.getRawColorData(false);
            String rgbString = String.format(Locale.CANADA, "%d, %d, %d", rgb[0], rgb[1], rgb[2]);

            try{
                JSONObject obj1 = new JSONObject();
                obj1.put("l_value",labColorData[0]);
                obj1.put("a_value",labColorData[1]);
                obj1.put("b_value",labColorData[2]);
                obj1.put("x_value",nixScannedColor.getXyzColorData(false)[0]);
                obj1.put("y_value",nixScannedColor.getXyzColorData(false)[1]);
                obj1.put("z_value",nixScannedColor.getXyzColorData(false)[2]);
                obj1.put("illuminant_id",nixScannedColor.illuminantId);
                obj1.put("illuminant_Type",illuminant);
                // A color whose JSON fails is left out, and the other entries are still emitted.
                obj1.put("textColor", colorForOverlayText(Color.rgb(srgb[0], srgb[1], srgb[2])));

                scannedColor.add(obj1);
            }catch (Exception e) {
                Log.e("JSON EXCEPTION", "JS");
            }

        }

        // ArrayList.toString joins the JSON objects inside brackets with ", ", which JavaScript
        // can parse as a JSON array.
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onNewScannedColorWillShow", scannedColor.toString());
        Log.e("NixDeviceModule", "Emmitter called once");

    }

    // This method adapts XYZ values from D65/10 to D65/2 and emits the resulting LAB values.
    @ReactMethod
    public void getAdoptedLabValues(ReadableArray labValues) {

        // The array must hold at least three numbers. Despite the parameter name, they go to
        // adaptXyz as XYZ under D65/10, and the adapted XYZ is converted to L*a*b* under D65/2°.
        double[] labReceived = {labValues.getDouble(0),labValues.getDouble(1),labValues.getDouble(2)};

        double[] adoptedLabValues = ColorUtils.xyzToLab(
                ColorUtils.adaptXyz(labReceived,Illuminant.D65_10, Illuminant.D65_2),
                Illuminant.D65_2 );
        JSONObject obj1 = new JSONObject();
        try{
            obj1.put("l_value",adoptedLabValues[0]);
            obj1.put("a_value",adoptedLabValues[1]);
            obj1.put("b_value",adoptedLabValues[2]);
        }
        catch (Exception e) {
            Log.e("JSON EXCEPTION", "JS");
        }
        // This shares the event name with xyzToLabD65_2, whose payload nests its values instead of
        // holding only l/a/b keys, so a listener must tell the two shapes apart.
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onXyzConvertedToLab", obj1.toString());
        Log.e("NixDeviceModule", "Emitter called once");

    }

    // This method adapts the XYZ values from D65/10 to D65/2.
    @ReactMethod
    public void getAdoptedXyzValues(ReadableArray xyzValues) {

        double[] initialXyzValues = {xyzValues.getDouble(0),xyzValues.getDouble(1),xyzValues.getDouble(2)};
        // The input is returned next to the adapted result, so JavaScript can match each output to
        // its input.
        double[] adoptedXyzValues = ColorUtils.adaptXyz(initialXyzValues,Illuminant.D65_10, Illuminant.D65_2);

        JSONObject obj1 = new JSONObject();
        try{
            JSONObject initialValues = new JSONObject();
            initialValues.put("x_value",initialXyzValues[0]);
            initialValues.put("y_value",initialXyzValues[1]);
            initialValues.put("z_value",initialXyzValues[2]);
            obj1.put("initialValues",initialValues);

            JSONObject adoptedValues = new JSONObject();
            adoptedValues.put("x_value",adoptedXyzValues[0]);
            adoptedValues.put("y_value",adoptedXyzValues[1]);
            adoptedValues.put("z_value",adoptedXyzValues[2]);
            obj1.put("adoptedValues",adoptedValues);
        }
        catch (Exception e) {
            Log.e("JSON EXCEPTION", "JS");
        }
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onXyzAdopted", obj1.toString());
        Log.e("NixDeviceModule", "Emitter called once");

    }

    // This method converts a given XYZ value to LAB under the D65/2 illuminant.
    @ReactMethod
    public void xyzToLabD65_2(ReadableArray xyzInitialValues, ReadableArray xyzInputValues) {

        double[] inputValues = {xyzInputValues.getDouble(0),xyzInputValues.getDouble(1), xyzInputValues.getDouble(2)};
        // Only the second array is converted; the first one is copied into the payload unchanged.
        double[] result = ColorUtils.xyzToLab(inputValues,Illuminant.D65_2);

        JSONObject obj1 = new JSONObject();
        try{
            JSONObject xyzInitialValuesObj = new JSONObject();
            xyzInitialValuesObj.put("x_value", xyzInitialValues.getDouble(0));
            xyzInitialValuesObj.put("y_value", xyzInitialValues.getDouble(1));
            xyzInitialValuesObj.put("z_value", xyzInitialValues.getDouble(2));
            obj1.put("initialXyzValues", xyzInitialValuesObj);

            JSONObject xyzInputValuesObj = new JSONObject();
            xyzInputValuesObj.put("x_value", xyzInputValues.getDouble(0));
            xyzInputValuesObj.put("y_value", xyzInputValues.getDouble(1));
            xyzInputValuesObj.put("z_value", xyzInputValues.getDouble(2));
            obj1.put("inputXyzValues", xyzInputValuesObj);

            JSONObject labObj = new JSONObject();
            labObj.put("l_value", result[0]);
            labObj.put("a_value", result[1]);
            labObj.put("b_value", result[2]);
            obj1.put("labValues", labObj);
        }

        catch (Exception e) {
            Log.e("JSON EXCEPTION", "JS");
        }
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onXyzConvertedToLab", obj1.toString());
        Log.e("NixDeviceModule", "Emitter called once");

    }

    // This method calculates the deltaE00 of each color to the scanned LAB value and returns the colors with their sRGB values.
    @ReactMethod
    public void getRelevantColors(String input, Promise p) {
        try {
            JSONObject jsonObj = new JSONObject(input);
            JSONArray jsonArray = jsonObj.getJSONArray("colors");
            // Expects "L,a,b" text. More than three parts overflow scannedLab and reject the
            // promise, and fewer leave zeros.
            String[] items = jsonObj.getString("scannedLABValue").split(",");
            double[] scannedLab = new double[3];
            for (int i = 0; i < items.length; i++) {
                scannedLab[i] = Double.valueOf(items[i]);
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                double[] lab = new double[3];
                lab[0] = jsonArray.getJSONObject(i).getDouble("l_value");
                lab[1] = jsonArray.getJSONObject(i).getDouble("a_value");
                lab[2] = jsonArray.getJSONObject(i).getDouble("b_value");
                double deltaE = ColorUtils.deltaE00(scannedLab, lab);

                // deltaE00 is stored as text; for example, a color equal to the scanned value
                // gives "0.0".
                obj.put("deltaE00", String.valueOf(deltaE));
                double[] xyz = ColorUtils.labToXyz(lab, Illuminant.D50_2);
                short[] srgb = ColorUtils.xyzTosRGB(xyz, Illuminant.D50_2);

                String textColor = colorForOverlayText(Color.rgb(srgb[0], srgb[1], srgb[2]));

                obj.put("textColor", textColor);
                obj.put("r", srgb[0]);
                obj.put("g", srgb[1]);
                obj.put("b", srgb[2]);

            }
            // The result is the whole colors array as JSON text, with deltaE00, sRGB and textColor
            // added to each entry.
            p.resolve(jsonArray.toString());
            // Throws when colors is empty, after the resolve. The catch's reject is then ignored,
            // since the promise is already settled.
            Log.e("sadf", jsonArray.getJSONObject(0).toString());
        } catch (Exception e) {
            Log.e("Error", "Exception while getting relevant color" + e);
            p.reject("ERROR", e);
        }
    }

    /**
     * Nothing in this class assigns it after initialization, so each scan call turns the reader's
     * temperature compensation off.
     */
    private Boolean mTemperatureCompensationEnabled = false;

    // This method starts a scan of illuminant D50 using the Nix library.
    @ReactMethod
    public void scanD50(){

        try {

            // If connect() has not run, mReader is null here, and the exception is caught below as
            // "scanUnavailable()".
            mReader.setTemperatureCompensationEnabled(mTemperatureCompensationEnabled);
            if(mScannedColors == null){
                mScannedColors = new ArrayList<NixScannedColor>();
            }
            mScannedColors.clear();
            // Clearing the list before starting means a stale result is not left in mScannedColors
            // while the scan runs.
            mReader.runSingleScan(NixDevice.SCAN_TYPE_D50, checkAmbient);
            Log.e("NixDeviceModule", "scanD50() is running on Thread ID - " + Thread.currentThread().getId() + ": " + Thread.currentThread().getName());

        } catch (Exception e) {

            Log.e("scanUnavailable", e.toString());
            // Failures are reported through the same posted event channel as the listener events,
            // not by a return value.
            emit("scanUnavailable()");

        }

    }

    // This method starts a scan of illuminant D50 & D65 using the Nix library.
    @ReactMethod
    public void scanD50AndD65(){

        try {

            mReader.setTemperatureCompensationEnabled(mTemperatureCompensationEnabled);
            if(mScannedColors == null){
                mScannedColors = new ArrayList<NixScannedColor>();
            }
            mScannedColors.clear();
            // The dual scan receives no checkAmbient argument.
            mReader.runDualScan(true);
            Log.e("NixDeviceModule", "scanD50AndD65() is running on Thread ID - " + Thread.currentThread().getId() + ": " + Thread.currentThread().getName());

        } catch (Exception e) {
            Log.e("scanUnavailable", e.toString());
            emit("scanUnavailable()");
        }

    }

    // This method starts a scan of illuminant D65 using the Nix library.
    @ReactMethod
    public void scanD65(){

        try {

            mReader.setTemperatureCompensationEnabled(mTemperatureCompensationEnabled);
            if(mScannedColors == null){
                mScannedColors = new ArrayList<NixScannedColor>();
            }
            mScannedColors.clear();
            mReader.runSingleScan(NixDevice.SCAN_TYPE_D65, checkAmbient);
            Log.e("NixDeviceModule", "scanD65() is running on Thread ID - " + Thread.currentThread().getId() + ": " + Thread.currentThread().getName());

        } catch (Exception e) {
            Log.e("scanUnavailable", e.toString());
            emit("scanUnavailable()");
        }

    }

    /**
     * Chooses black text on light colors and white text on dark ones, using relative luminance.
     * For example, white (255,255,255) gives 1.0 and "#000000", and pure blue (0,0,255) gives
     * 0.0722 and "#ffffff".
     */
    private static String colorForOverlayText(int color) {
        double[] rgb = new double[3];
        for (int colorIndex = 0; colorIndex < 3; colorIndex++) {
            double singleColor;
            switch (colorIndex) {
                case 0:
                    singleColor = Color.red(color);
                    break;
                case 1:
                    singleColor = Color.green(color);
                    break;
                case 2:
                    singleColor = Color.blue(color);
                    break;
                default:
                    singleColor = 0;
                    break;
            }
            // Scales each 0–255 channel to 0–1 before the sRGB linearization.
            singleColor /= 255;

            // Small values are scaled linearly, and larger ones follow the sRGB power curve.
            if (singleColor <= 0.03928) {
                singleColor /= 12.92;
            } else {
                singleColor = Math.pow((singleColor + 0.055) / 1.055, 2.4);
            }

            rgb[colorIndex] = singleColor;
        }

        // Weighted sum of the linear channels; pure green (0,255,0) gives 0.7152, above the
        // threshold, so it gets black text.
        double luminance = rgb[0] * 0.2126 + rgb[1] * 0.7152 + rgb[2] * 0.0722;

        double contrast = 0.179;

        String textColor;
        // Values above 0.179 get black text, and values at or below it get white.
        if (luminance > contrast) {
            textColor = "#000000";
        } else {
            textColor = "#ffffff";
        }
        return textColor;
    }


}
