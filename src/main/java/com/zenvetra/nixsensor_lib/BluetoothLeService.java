package com.zenvetra.nixsensor_lib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Service responsible for managing the connection to the device via Bluetooth
 * and enabling the transfer of data.
 *
 */
public class BluetoothLeService extends Service {

    /**
     * Constant for broadcast when a device is connected
     */
    public final static String ACTION_GATT_CONNECTED = "com.zenvetra.sensorlib.ACTION_GATT_CONNECTED";

    /**
     * Constant for broadcast when a device is disconnected
     */
    public final static String ACTION_GATT_DISCONNECTED = "com.zenvetra.sensorlib.ACTION_GATT_DISCONNECTED";

    /**
     * Constant for broadcast when a reconnect should be attempted
     */
    final static String ACTION_GATT_RECONNECT = "com.zenvetra.sensorlib.ACTION_GATT_RECONNECT";

    /**
     * Constant for broadcast when the Bluetooth services are discovered
     */
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.zenvetra.sensorlib.ACTION_GATT_SERVICES_DISCOVERED";

    /**
     * Constant for broadcast when the data on the device changes
     */
    public final static String ACTION_DATA_CHANGED = "com.zenvetra.sensorlib.ACTION_DATA_CHANGED";

    /**
     * Constant for broadcast when data is read from the device
     */
    final static String ACTION_DATA_READ = "com.zenvetra.sensorlib.ACTION_DATA_READ";

    /**
     * Constant for broadcast when a characteristic is written to on the device
     */
    final static String ACTION_DATA_CHARACTERISTIC_WRITE = "com.zenvetra.sensorlib.ACTION_DATA_CHARACTERISTIC_WRITE";

    /**
     * Constant for broadcast when a descriptor is written to on the device
     */
    final static String ACTION_DATA_DESCRIPTOR_WRITE = "com.zenvetra.sensorlib.ACTION_DATA_DESCRIPTOR_WRITE";

    /**
     * String extra that holds the data broadcast from the device
     */
    public final static String EXTRA_DATA = "com.zenvetra.sensorlib.EXTRA_DATA";

    /**
     * String extra that holds the data broadcast from the device in hex
     */
    public final static String EXTRA_DATA_HEX = "com.zenvetra.sensorlib.EXTRA_DATA_HEX";

    /**
     * String extra that holds the data broadcast from the device as a byte array
     */
    public final static String EXTRA_DATA_BYTE_ARRAY = "com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY";

    /**
     * The String extra that holds the UUID of the characteristic
     * the broadcast data belongs to
     */
    public final static String EXTRA_UUID = "com.zenvetra.sensorlib.EXTRA_UUID";

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;

    // Number of connection attempts made so far; at most 5 retries are signalled
    private short connectAttempts = 0;

    /**
     * Interface implementation to handle the connection to a device via the
     * Bluetooth adapter.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {

            // Any state change ends the pending connect timeout; it is restarted below only once
            // the link is up, to bound service discovery.
            connectionTimer.cancel();

            if (newState == BluetoothProfile.STATE_CONNECTED) {

                if (bluetoothAdapter != null) {
                    bluetoothAdapter.stopLeScan(scanCallback);
                }

                broadcastAction(BluetoothLeService.ACTION_GATT_CONNECTED);
                gatt.discoverServices();

                // Restarted so that a connection whose service discovery never completes still
                // times out after 10 seconds and triggers the retry logic.
                connectionTimer.start();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                String action = ACTION_GATT_DISCONNECTED;

                // Status 133 is treated as a retryable connect failure; the post-increment means
                // attempts 0 through 4 signal a reconnect, so at most five retries before the
                // counter resets and a plain disconnect is broadcast.
                if(status == 133 && connectAttempts++ < 5) {
                    Log.e("BluetoothLeService", String.format(Locale.CANADA,
                            "GATT error on connection attempt %d...", connectAttempts));
                    action = ACTION_GATT_RECONNECT;
                } else {
                    // Any disconnect that is not a retryable 133 (or once retries are used up)
                    // starts the next connection with a fresh count.
                    connectAttempts = 0;
                }

                broadcastAction(action);

            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A completed discovery is the point where a connection counts as fully
                // established, so the retry counter and timeout are cleared only here.
                connectAttempts = 0;
                connectionTimer.cancel();
                broadcastAction(ACTION_GATT_SERVICES_DISCOVERED);
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_READ, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {

            broadcastUpdate(ACTION_DATA_CHANGED, characteristic);

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastAction(ACTION_DATA_DESCRIPTOR_WRITE);
            }


        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_CHARACTERISTIC_WRITE, characteristic);
            }
        }

    };

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Initialization is deferred to the first bind; a failed lookup leaves the adapter null
        // and connect then returns null.
        if (bluetoothAdapter == null || bluetoothManager == null) {
            initialize();
        }

        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding always closes the connection, so a client that unbinds cannot keep the device
        // connected.
        disconnect();
        return super.onUnbind(intent);
    }

    private void initialize() {

        // For API level 18 and above, get a reference to BluetoothAdapter
        // through BluetoothManager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(
                    Context.BLUETOOTH_SERVICE);

            if (bluetoothManager == null) {
                Log.e("BluetoothLeService", "Unable to initialize BluetoothManager.");
            }
        }

        bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            Log.e("BluetoothLeService", "Unable to obtain a BluetoothAdapter.");
        }

    }

    /**
     * Returns an empty list instead of throwing when no GATT connection exists.
     */
    public List<BluetoothGattService> getServices() {

        List<BluetoothGattService> services;

        try {
            services = bluetoothGatt.getServices();
        } catch (NullPointerException e) {
            e.printStackTrace();
            services = new ArrayList<>();
        }

        return services;
    }

    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        // Extras with the payload are only added for a non-empty value; listeners must expect
        // EXTRA_UUID alone when the characteristic holds no bytes.
        final byte[] data = characteristic.getValue();

        if (data != null && data.length > 0) {
            final StringBuilder stringBuilder = new StringBuilder(data.length);

            for (byte byteChar : data) {
                // Each byte becomes two uppercase hex digits, e.g. bytes 0x0A, 0xFF give "0AFF".
                stringBuilder.append(String.format("%02X", byteChar));
            }

            // Decoded with the platform default charset, so non-text payloads should be read from
            // the hex or byte-array extras instead.
            intent.putExtra(EXTRA_DATA, new String(data));
            intent.putExtra(EXTRA_DATA_HEX, stringBuilder.toString());
            intent.putExtra(EXTRA_DATA_BYTE_ARRAY, data);
        }

        intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Writes a characteristic to the connected Bluetooth device
     *
     * @param characteristic The characteristic to write out to the device
     * @return True if successful, false otherwise
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // True means the GATT client accepted the request; completion arrives via
        // onCharacteristicWrite.
        try {
            return bluetoothGatt.writeCharacteristic(characteristic);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Connect to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Returns a reference to the Bluetooth GATT for communication if
     * the connection was initialized successfully. The connection result is
     * reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public BluetoothGatt connect(final String address) {

        if (bluetoothAdapter == null || address == null) {
            Log.e("BluetoothLeService", "BluetoothAdapter not initialized or unspecified address.");
            return null;
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.e("BluetoothLeService", "Device not found.  Unable to connect.");
            return null;
        }

        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);

        // Started after connectGatt so a connection that never reports a state change still ends
        // in a reconnect or disconnect broadcast.
        connectionTimer.start();

        return bluetoothGatt;
    }

    // CountDownTimer to handle connection timeouts when connecting to the device
    private CountDownTimer connectionTimer = new CountDownTimer(10000, 2500) {

        public void onTick(long millisUntilFinished) {
            // not used...
        }

        public void onFinish() {

            // Shares the attempt counter with the status-133 path, so timeouts and GATT errors
            // together allow at most five reconnect signals before ACTION_GATT_DISCONNECTED is
            // sent and the count restarts at zero.
            if(connectAttempts++ < 5) {
                Log.e("BluetoothLeService", String.format(Locale.CANADA,
                        "Connection timeout on attempt %d...", connectAttempts));
                // Tears down the current GATT before asking listeners to reconnect, so a retry
                // does not leave the old client open.
                disconnect();
                broadcastAction(ACTION_GATT_RECONNECT);
            } else {
                connectAttempts = 0;
                broadcastAction(ACTION_GATT_DISCONNECTED);
            }

        }

    };

    private void broadcastAction(final String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Reads a characteristic from the device
     *
     * @param characteristic The characteristic to read
     * @return True if successful, false otherwise
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        try {
            // Completion is reported asynchronously through ACTION_DATA_READ; true means the GATT
            // client accepted the request.
            return bluetoothGatt.readCharacteristic(characteristic);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Configures a characteristic as an enabled notification
     *
     * @param characteristic The characteristic to have notifications enabled for
     * @param enabled        True if the characteristic should have notifications enabled,
     *                       false otherwise
     * @return True if successful, false otherwise
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        try {
            // Enables delivery of change callbacks locally only; the peer's notification
            // descriptor must be written separately via writeDescriptor.
            bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
            return true;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Retrieves a BluetoothGattService instance based the service's UUID
     *
     * @param uuid The UUID of the service to retrieve
     * @return The BluetoothGattService instance for the given UUID or null if it
     * is not found
     */
    public BluetoothGattService getService(UUID uuid) {
        // Returns null both when the UUID is absent and when there is no connection.
        try {
            return bluetoothGatt.getService(uuid);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the given BluetoothGattDescriptor to the device
     *
     * @param descriptor The BluetoothGattDescriptor to write to the device
     * @return True if successful, false otherwise
     */
    public boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        try {
            return bluetoothGatt.writeDescriptor(descriptor);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {

        connectionTimer.cancel();

        try {
            // The adapter may be null if initialization failed; the exception is swallowed so the
            // GATT teardown below still runs.
            bluetoothAdapter.stopLeScan(scanCallback);
        } catch (Exception e) {
            //ignored...
        }

        try {
            // Clears the cached attribute table before closing so the next connection rediscovers
            // services instead of reusing stale handles.
            refreshDeviceCache(bluetoothGatt);
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            // Nulling the field makes later read/write/notify calls hit the null path and return
            // false rather than use a closed client.
            bluetoothGatt = null;
        } catch (Exception e) {
            Log.e("BluetoothLeService", "GATT already closed");
        }

    }

    /**
     * This is a hidden method in BluetoothGatt class
     * We are getting the refresh method via reflection
     * which basically resets the attribute table cache in the Android
     *
     * @param gatt GATT instance for current connected device
     * @return true, if the refresh was successful
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            // Looked up reflectively because refresh is not public API; any failure, including a
            // null gatt, is logged and reported as false.
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                return (Boolean) refreshMethod.invoke(gatt);
            }
        } catch (Exception e) {
            Log.e("BluetoothLeService", "An exception occurred while refreshing device");
        }
        return false;
    }

    /**
     * Requests a connection parameter update
     *
     * @param priority  Request that the connection parameters be optimized for a specific
     *                  use case. Can be one of:
     *
     *                  {@link BluetoothGatt#CONNECTION_PRIORITY_BALANCED},
     *                  {@link BluetoothGatt#CONNECTION_PRIORITY_HIGH}, or
     *                  {@link BluetoothGatt#CONNECTION_PRIORITY_LOW_POWER}
     *
     * @return true if the request was dispatched, false if there was an error
     */
    public boolean setConnectionPriority(int priority) {

        int bluetoothGattPriority = 0;

        if(bluetoothGatt == null) {
            Log.i("BluetoothLeService", "Cannot request connection priority on null BluetoothGatt object");
            return false;
        } else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.i("BluetoothLeService", "Cannot request connection priority: unsupported Android version");
            return false;
        } else {

            // Maps library codes to platform constants: 1 is high, 2 is low power, and any other
            // value falls back to balanced.
            switch (priority) {
                case 1:
                    bluetoothGattPriority = BluetoothGatt.CONNECTION_PRIORITY_HIGH;
                    break;
                case 2:
                    bluetoothGattPriority = BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER;
                    break;
                default:
                    bluetoothGattPriority = BluetoothGatt.CONNECTION_PRIORITY_BALANCED;
                    break;
            }

        }

        return bluetoothGatt.requestConnectionPriority(bluetoothGattPriority);

    }

    // Empty implementation...
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            //ignored...
        }

    };

}
