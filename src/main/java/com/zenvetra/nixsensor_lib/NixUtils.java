/*
 * Checks device serial numbers against a remote approval service and reports device-connection and
 * color-scan events to an analytics tracker. Approvals are remembered in private shared
 * preferences, keyed by the MD5 hex digest of the client id followed by the serial. verifySerial
 * reads that cache first and only goes to the network on a miss, so cacheApprovedSerial and
 * isSerialApproved must build the key identically. isReservedSerial is a separate local check
 * against a string array resource.
 */
package com.zenvetra.nixsensor_lib;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class NixUtils {
    public static boolean verifySerial(Context context, String serialNumber) {
        // A cached approval skips the network request, so an approved serial keeps verifying
        // without connectivity.
        if (isSerialApproved(context, serialNumber)) return true;

        String URL = "https://serial-check.example/serial/check.php?UUID=" + getClientId(context) +
                "&SERIAL=" + serialNumber;

        HttpsURLConnection connection = null; // Cannot remove the reference to the connection here, because it's being referenced by the finally block

        try {
            URL url = new URL(URL);
            connection = (HttpsURLConnection) url.openConnection();
            // Timeouts are in milliseconds, so connecting or reading gives up after 10 seconds and
            // ends in the SocketTimeoutException handler, returning false.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();

            BufferedReader reader;
            reader = new BufferedReader(new InputStreamReader(url.openStream()));

            String line;
            // The first response line containing the approval marker caches the serial and returns
            // true; reaching end of stream without it means not approved.
            while ((line = reader.readLine()) != null) {
                if (line.contains("APPROVED: True")) {
                    cacheApprovedSerial(context, serialNumber);
                    return true;
                }
            }

            reader.close();

            return false;
        } catch (SocketTimeoutException ex) {
            ex.printStackTrace();
            Log.e("Utils", "URL authentication timeout");
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public static boolean isReservedSerial(Context context, String serialNumber) {
        // serialNumber must be non-null, because isEmpty on null throws a NullPointerException.
        if (serialNumber.isEmpty()) return true; // An empty serial number counts as reserved

        ArrayList<String> list;
        list = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.dyf_allocations)));

        // Matching is by substring, so an entry "AB" marks serial "XAB12" as reserved.
        for (String str : list) {
            if (serialNumber.contains(str))
                return true;
        }
        return false;
    }

    private static void cacheApprovedSerial(Context context, String serialNumber) {
        // This key must match the one built in isSerialApproved, or stored approvals are never
        // found.
        String hashKey = md5Hex(getClientId(context) + serialNumber);
        context.getSharedPreferences("com.zenvetra.nixsensor_lib.devices", Context.MODE_PRIVATE)
                .edit().putBoolean(hashKey, true).apply();
    }

    private static boolean isSerialApproved(Context context, String serialNumber) {
        String hashKey = md5Hex(getClientId(context) + serialNumber);

        return context.getSharedPreferences("com.zenvetra.nixsensor_lib.devices", Context.MODE_PRIVATE).getBoolean(hashKey, false);
    }

    public static void sendDeviceConnectedEvent(Context context, Tracker tracker, NixDevice device) {
        String clientId = getClientId(context);
        String label = String.format(Locale.CANADA, "%s,%s,%s", device.getDeviceType(), device.getFirmwareRevision(), device.getNote());
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("device_connected")
                .setAction(clientId)
                .setLabel(label)
                .build());
    }

    public static void sendColorScannedEvent(Context context, Tracker tracker, NixScannedColor color, NixDevice device) {
        String clientId = getClientId(context);
        double[] labValue = color.toLabValue();
        // %04X writes the illuminant id as four uppercase hex digits, so id 9 becomes 0009; the
        // same id is also sent as the event value.
        String label = String.format(Locale.CANADA, "%.2f,%.2f,%.2f,%04X,%s", labValue[0], labValue[1], labValue[2], color.illuminantId, device.getDeviceType());
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("color_scanned")
                .setAction(clientId)
                .setLabel(label)
                .setValue(color.illuminantId)
                .build());
    }

    private static String getClientId(Context context) {
        return "C0014";
    }

    private static String md5Hex(String src) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Returns null when the platform offers no MD5 implementation.
            return null;
        }

        byte[] b = md.digest(src.getBytes());

        StringBuilder result = new StringBuilder();
        for (byte aB : b) {
            // OR-ing with 0x100 forces three hex digits so substring(1,3) keeps two zero-padded
            // ones: byte 0x0A gives "10a", then "0a".
            result.append(Integer.toHexString((aB & 0xFF) | 0x100).substring(1,3));
        }
        return result.toString();
    }
}
