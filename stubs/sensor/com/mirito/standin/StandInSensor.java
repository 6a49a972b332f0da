// Stand-in for the colour sensor, a Bluetooth LE device that can't be had here: a GATT peripheral
// on Robolectric's Bluetooth shadows. It advertises its name, connects when the app calls
// connectGatt, answers each request later on the main looper as a real device does, and measures
// the sample placed under it through a plain calibration (a linear map from counts to XYZ).
package com.mirito.standin;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class StandInSensor {
    /** The serial number as NixDevice reads it: the hex of the serial characteristic. */
    public static final String SERIAL = "00A1B2C3D4E5";
    /** XYZ = counts / COUNTS_PER_UNIT in every calibration slot. */
    public static final double COUNTS_PER_UNIT = 10000;

    private static final String COLOR_SERVICE = "bebc4000-c4ba-e4a6-4422-dbb176d3a537";
    private static final int ADVERTISING_INTERVAL_MS = 1000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final String name;
    private final int rssi;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final List<BluetoothGattCharacteristic> notifiable = new ArrayList<>();
    private BluetoothGattCharacteristic colorData;
    private BluetoothGattCharacteristic temperature;
    private int[] sample = {0, 0, 0};
    private int ambientLight;
    private int led;

    /** Places a sensor of this address and advertised name nearby, received at this RSSI. */
    public StandInSensor(String address, String name, int rssi) {
        this.name = name;
        this.rssi = rssi;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::connect);
        buildGattTable();
        advertise();
    }

    /** The channel counts that the sample under the sensor gives while the LED is on. */
    public void setSample(int red, int green, int blue) {
        sample = new int[] {red, green, blue};
    }

    /** The level that each channel reads while the LED is off. */
    public void setAmbientLight(int level) {
        ambientLight = level;
    }

    public boolean isLedOn() {
        return led != 0;
    }

    private void advertise() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer record = ByteBuffer.allocate(5 + nameBytes.length);
        record.put(new byte[] {2, 0x01, 0x06});                        // flags
        record.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes); // complete local name
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(adapter.getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record.array());
        }
        mainHandler.postDelayed(this::advertise, ADVERTISING_INTERVAL_MS);
    }

    private void buildGattTable() {
        service("00001800-0000-1000-8000-00805f9b34fb",
                readable("00002a00-0000-1000-8000-00805f9b34fb", text(name)));
        service("0000180f-0000-1000-8000-00805f9b34fb",
                notifying("00002a19-0000-1000-8000-00805f9b34fb", PROPERTY_READ, new byte[] {85}));
        service("0000180a-0000-1000-8000-00805f9b34fb",
                readable("00002a27-0000-1000-8000-00805f9b34fb", text("H2.1.0")),
                readable("00002a26-0000-1000-8000-00805f9b34fb", text("F1.2.0")),
                readable("00002a28-0000-1000-8000-00805f9b34fb", text("S1.0.0")),
                readable("00002a29-0000-1000-8000-00805f9b34fb", text("Stand-in sensor")));
        colorData = notifying(color("4002"), 0, null);
        temperature = notifying(color("4018"), 0, null);
        service(COLOR_SERVICE,
                notifying(color("4004"), PROPERTY_READ, new byte[] {0}),
                colorData,
                readable(color("400b"), calibration(0)),
                readable(color("400c"), calibration(1)),
                readable(color("400d"), calibration(2)),
                readable(color("400f"), calibration(0)),
                readable(color("4010"), calibration(1)),
                readable(color("4011"), calibration(2)),
                readable(color("400e"), hex(SERIAL)),
                readable(color("4005"), new byte[] {(byte) 0xFF}),
                characteristic(color("4003"), PROPERTY_WRITE, null),
                characteristic(color("4001"), PROPERTY_WRITE, null),
                readable(color("401a"), text("stand-in")),
                readable(color("4019"), uint16(250)),
                temperature);
    }

    /** Answers the app's GATT client, later, on the main looper. */
    private void connect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        BluetoothGattCallback app = shadowGatt.getGattCallback();
        for (BluetoothGattService service : services) shadowGatt.addDiscoverableService(service);
        for (BluetoothGattCharacteristic c : notifiable) shadowGatt.allowCharacteristicNotification(c);
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            private void later(Runnable answer) {
                mainHandler.post(() -> {
                    if (!shadowGatt.isClosed()) answer.run();
                });
            }

            private void notifyApp(BluetoothGattCharacteristic c, byte[] value) {
                later(() -> {
                    c.setValue(value);
                    app.onCharacteristicChanged(gatt, c, value);
                });
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                later(() -> app.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                later(() -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                later(() -> app.onCharacteristicRead(g, c, value, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                String uuid = c.getUuid().toString();
                if (uuid.equals(color("4003"))) {
                    led = c.getValue()[0] & 0xFF;
                }
                later(() -> app.onCharacteristicWrite(g, c, status));
                if (uuid.equals(color("4001"))) {
                    notifyApp(colorData, measurement());
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                later(() -> app.onDescriptorWrite(g, d, status));
                if (d.getCharacteristic() == temperature) {
                    notifyApp(temperature, uint16(300));
                }
            }
        });
        shadowGatt.notifyConnection(device.getAddress());
    }

    /** One reading in the layout that NixDevice parses: a skipped word, then channels 0, 2, 1. */
    private byte[] measurement() {
        int[] counts = led != 0 ? sample : new int[] {ambientLight, ambientLight, ambientLight};
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 0).putShort((short) counts[0]).putShort((short) counts[2]).putShort((short) counts[1])
                .array();
    }

    /** Ten little-endian doubles: channel's count over COUNTS_PER_UNIT, times 100, as XYZ. */
    private static byte[] calibration(int channel) {
        int[] linearTerm = {3, 6, 8};                                  // the R, G and B terms
        ByteBuffer block = ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 10; i++) block.putDouble(i == linearTerm[channel] ? 100 / COUNTS_PER_UNIT : 0);
        return block.array();
    }

    private void service(String uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) service.addCharacteristic(c);
        services.add(service);
    }

    private static BluetoothGattCharacteristic characteristic(String uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (value != null) c.setValue(value);
        return c;
    }

    private static BluetoothGattCharacteristic readable(String uuid, byte[] value) {
        return characteristic(uuid, PROPERTY_READ, value);
    }

    private BluetoothGattCharacteristic notifying(String uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic c = characteristic(uuid, properties | PROPERTY_NOTIFY, value);
        c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        notifiable.add(c);
        return c;
    }

    private static String color(String shortUuid) {
        return "bebc" + shortUuid + "-c4ba-e4a6-4422-dbb176d3a537";
    }

    private static byte[] text(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] uint16(int value) {
        return new byte[] {(byte) value, (byte) (value >> 8)};
    }

    private static byte[] hex(String value) {
        byte[] bytes = new byte[value.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
