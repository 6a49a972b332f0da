package com.zenvetra.nixsensor_lib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.UUID;

/**
 * An instance of NixDevice represents a single connected Bluetooth Low Energy device. Useful methods and device info is available from this class.
 */
public class NixDevice {
	private static Tracker analyticsTracker;

	private static boolean analyticsEnabled = true;

    /**
     * Scan status: Ambient light check passed!
     */
    final public static int SCAN_STATUS_AMBIENT_OK = 1;
    /**
     * Scan status: Scan cancelled. Ambient light detected
     */
    final public static int SCAN_STATUS_ERROR_AMBIENT_LIGHT = 2;
    /**
     * Scan status: Requested LED vector unavailable. Device does not have this calibration data.
     */
    final public static int SCAN_STATUS_ERROR_CALIBRATION_UNAVAILABLE = 3;
    /**
     * Scan status: LED Vector invalid. Use slot# 1-4. Scan cancelled.
     */
    final public static int SCAN_STATUS_ERROR_CALIBRATION_INVALID = 4;
    /**
     * Scan status: Temperature out of calibration range.
     */
    final public static int SCAN_STATUS_WARNING_DELTA_T = 5;
    /**
     * Scan status: Ready for next scan.
     */
    final public static int SCAN_STATUS_NEXT_SCAN = 0;
    //Scan types:
    /**
     * Scan type: First slot of factory calibration data.
     */
    final public static int SCAN_TYPE_D50 = 1;
    /**
     * Scan type: Second slot of factory calibration data.
     */
    final public static int SCAN_TYPE_D65 = 2;
    /**
     * Scan type: Third slot of factory calibration data.
     */
    final public static int SCAN_TYPE_SLOT3 = 3;
    /**
     * Scan type: First slot of user calibration data.
     */
    final public static int SCAN_TYPE_SLOT4 = 4;
    //GATT Errors:
    final public static int GATT_ERROR_RECONNECTING = 0;
    final public static int GATT_ERROR_CHARACTERISTIC_READ_NAME = 1;
    final public static int GATT_ERROR_CHARACTERISTIC_READ_BATTERY = 2;
    final public static int GATT_ERROR_CHARACTERISTIC_READ_HW_REV = 3;
    final public static int GATT_ERROR_CHARACTERISTIC_READ_FW_REV = 4;
    final public static int GATT_ERROR_CHARACTERISTIC_READ_SW_REV = 5;
    final public static int GATT_ERROR_CHARACTERISTIC_READ_MFG_INFO = 6;
    final public static int GATT_ERROR_CHARACTERISTIC_USB = 7;
    final public static int GATT_ERROR_CHARACTERISTIC_COLOR_DATA = 8;
    final public static int GATT_ERROR_CHARACTERISTIC_READ_CAL_X = 9;
    final public static int GATT_ERROR_CHARACTERISTIC_READ_CAL_Y = 10;
    final public static int GATT_ERROR_CHARACTERISTIC_READ_CAL_Z = 11;
    final public static int GATT_ERROR_CHARACTERISTIC_READ_SERIAL = 12;
    final public static int GATT_ERROR_DISCOVERY = 13;
    final public static int GATT_ERROR_SET_LED = 14;
    final public static int GATT_ERROR_CHECK_READY = 15;
    final public static int GATT_ERROR_UNKNOWN = 255;
    //single instance:
    private static WeakReference<NixDevice> currentInstance;
	
	// Nix Device Properties:
    private BluetoothLeService bluetoothService;
    private String name;
    private String address;
    private BoundedQueue<Integer> batteryReadings;
    private String hardwareRevision;
    private String firmwareRevision;
    private String softwareRevision;
    private String manufacturer;
    private int lastTemp;
    private int calibrationTemp;
    private boolean usbConnected;

    // Constants For Dual Scan
    public static final double[] CHANNEL_GAIN_DEFAULT = {1, 1, 1};
    private ArrayList<double[]> rawChannelGains;

    private byte[] slot1CoefX;
    private byte[] slot1CoefY;
    private byte[] slot1CoefZ;

    private byte[] slot2CoefX;
    private byte[] slot2CoefY;
    private byte[] slot2CoefZ;

    private byte[] slot3CoefX;
    private byte[] slot3CoefY;
    private byte[] slot3CoefZ;
    private byte[] slot4CoefX;
    private byte[] slot4CoefY;
    private byte[] slot4CoefZ;

    private Stack<BluetoothGattCharacteristic> pendingNotifications = new Stack<>();

	private Handler handler;
	private IDeviceListener listener;

	private ArrayList<int[]> spectra;
	//list of temperatures affiliated with each spectrum:
    private ArrayList<Integer> spectrumTemperatures;
	private Stack<BluetoothGattCharacteristic> pendingReads = new Stack<>();
	private boolean descriptorsDone = false;
    //list of scan slots, in order of request:
	private ArrayList<Integer> scanSlots;
    //sensor data offset per scan slot:
    private int[] sensorOffsets = {4, 9, 0xFFFF, 0xFFFF};

    private Context context;
	private Boolean authorized;

	private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String uuid = intent.getStringExtra(BluetoothLeService.EXTRA_UUID);

			if(action == null) {
				Log.e("NixDevice", "Error getting action in mGattUpdateReceiver");
				return;
			}

			switch(action) {
				case BluetoothLeService.ACTION_GATT_CONNECTED:
					try { requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH); } catch(Exception e) { Log.e("NixDevice", "Error setting high connection priority"); }
					break;
				case BluetoothLeService.ACTION_GATT_DISCONNECTED:
					try { requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED); } catch(Exception e) { Log.e("NixDevice", "Error resetting connection priority"); }
					disconnect();
					break;
				case BluetoothLeService.ACTION_GATT_RECONNECT:
					Log.d("NixDevice", "Reconnecting...");
					handler.post(new Runnable() {
						@Override public void run() {
							try {
								bluetoothService.disconnect();
								listener.onBluetoothError(GATT_ERROR_RECONNECTING, "Connection failed, retrying...");
							} catch(Exception e) {
								Log.e("NixDevice", "Error closing GATT before attempting to reconnect");
							}
						}
					});

					handler.postDelayed(new Runnable() {
						@Override public void run() {
							try {
								bluetoothService.connect(address);	//service connection already exists
							} catch(Exception e) {
								Log.e("NixDevice", "Error while attempting to reconnect");
							}
						}
					}, 100);	//100 ms delay

					break;
				case BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED:
					handler.post(new Runnable() {
						@Override public void run() {
							try {
								discoverCharacteristics(bluetoothService.getServices());
							} catch(Exception e) {
								Log.e("NixDevice", "Error while reading discovered services");
								listener.onBluetoothError(GATT_ERROR_DISCOVERY, "Error while reading discovered services");
							}
						}
					});
					break;
				case BluetoothLeService.ACTION_DATA_READ:
					handleCharacteristicData(uuid, intent);

					if(uuid.compareTo(NOTE_UUID) == 0) {
						refreshAuthorizationAsync();
					}

					if(!descriptorsDone) readNextCharacteristic();

					break;
				case BluetoothLeService.ACTION_DATA_CHANGED:
					handleCharacteristicData(uuid, intent);
					break;
				case BluetoothLeService.ACTION_DATA_DESCRIPTOR_WRITE:
					writeNextDescriptor();
					break;
				case BluetoothLeService.ACTION_DATA_CHARACTERISTIC_WRITE:
					handleCharacteristicWrite(uuid, intent);
			}
		}
	};

	private static IntentFilter buildGattFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_RECONNECT);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_READ);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_CHANGED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_DESCRIPTOR_WRITE);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_CHARACTERISTIC_WRITE);
		return intentFilter;
	}

	/**
     * Constructs a new NixDevice from a Bluetooth address
     * @param context context
     * @param address address
     * @param listener listener
     */
	public NixDevice(Context context, String address, IDeviceListener listener) {
		initialize(context, address, listener);
	}

	/**
     * Constructs a new NixDevice from a Bluetooth address
     * @param context context
     * @param address address
     * @param listener listener
     * @param isAnalyticsEnabled Enable or disable optional SDK analytics (Does not disable your app's Google Analytics configuration).
     */
	public NixDevice(Context context,
					 String address,
					 IDeviceListener listener,
					 boolean isAnalyticsEnabled) {
		analyticsEnabled = isAnalyticsEnabled;
		initialize(context, address, listener);
	}

	/**
     * Constructs a new NixDevice from a BluetoothDevice object
     * @param context context
     * @param device device
     * @param listener listener
     */
	public NixDevice(Context context, BluetoothDevice device, IDeviceListener listener) {
		initialize(context, device.getAddress(), listener);
	}

    /**
     * Constructs a new NixDevice from a BluetoothDevice object
     * @param context context
     * @param device device
     * @param listener listener
     * @param isAnalyticsEnabled Enable or disable optional SDK analytics (Does not disable your app's Google Analytics configuration).
     */
	public NixDevice(Context context, BluetoothDevice device, IDeviceListener listener, boolean isAnalyticsEnabled) {
		analyticsEnabled = isAnalyticsEnabled;
		initialize(context, device.getAddress(), listener);
	}

	private void initialize(Context context,
							String address,
							IDeviceListener listener) {
		// Tracker set up:
		if (analyticsEnabled) {
			try {
				analyticsTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.nix_sdk_tracker);
			} catch (NoClassDefFoundError ex) {
				// dependency error
				throw new RuntimeException("Unable to resolve Google Analytics dependency. Make sure to declare dependency in app level build.gradle");
			}
		}

        state = ConnectionState.connecting;
        
		this.context = context;
		this.address = address;
		this.listener = listener;
		this.authorized = null;

		handler = new Handler(this.context.getMainLooper());	// callback/UI thread
		batteryReadings = new BoundedQueue<>(10);

		//limit one instance:
		if(currentInstance != null && currentInstance.get() != null) currentInstance.get().disconnect();
		currentInstance = new WeakReference<>(this);
		bindBluetoothService(context);
		
		registerGattReceiver();	//setup central receiver for our gatt callbacks
	}

	private void bindBluetoothService(Context context) {
		if(!context.bindService(new Intent(context, BluetoothLeService.class), serviceConnection, Context.BIND_AUTO_CREATE)) {
			throw new RuntimeException("Can't start " + BluetoothLeService.class.getSimpleName() + ". Did you forget to declare it in manifest?");
		}
	}

	private void registerGattReceiver() {
		LocalBroadcastManager.getInstance(context).registerReceiver(gattReceiver, buildGattFilter());
	}
	
	/**
     * Can this instance of NixDevice canEnableTemperatureCompensation be temperature compensated?
     * @return boolean indicating whether Temperature Compensation is available on this Nix device
     */
	public boolean canEnableTemperatureCompensation() {
		switch (deviceType) {
			case mini2:
			case pro2:
			case qc:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Returns whether this device has the calibration data needed for the given scan type.
	 * @param scanType scan slot 1-4
	 * @return true if a scan with this slot is possible
	 */
	public Boolean canScan(int scanType) {
		byte[] coefX;
		switch (scanType) {
			case SCAN_TYPE_D50:
				return true;
			case SCAN_TYPE_D65:
				coefX = slot2CoefX;
				break;
			case SCAN_TYPE_SLOT3:
				coefX = slot3CoefX;
				break;
			case SCAN_TYPE_SLOT4:
				coefX = slot4CoefX;
				break;
			default:
				return false;
		}

		switch (deviceType) {
			case mini2:
				return coefX != null;
			case pro2:
			case qc:
				return true;
			default:
				return false;
		}
	}

	private String serialNumber;


    /**
     * The firmware revision string of this device.
     * @return the firmware revision
     */
    public String getFirmwareRevision() {
		return firmwareRevision;
	}

    /**
     * The hardware revision string of this device.
     * @return The hardware revision
     */
    public String getHardwareRevision() {
		return hardwareRevision;
	}

    /**
     * The software revision string of this device.
     * @return The software revision
     */
    public String getSoftwareRevision() {
		return softwareRevision;
	}

    /**
     * Retrieves the Bluetooth address of this NixDevice.
     * @return Bluetooth of this device's address
     */
    public String getAddress() {
		return address;
	}

    /**
     * Returns the ambient light threshold. Light sensor values below this threshold will allow color scan to begin; otherwise it will be cancelled.
     * @return Light sensor value
     */
    public int getAmbientThreshold() {
		return ambientThreshold;
	}

    /**
     * Returns a value between 0-100 representing the current battery level.
     * @return Current battery level percentage
     */
    public int getBatteryStatus() {
		int size = batteryReadings.size();
		if(size == 0) return 0;

		int total = 0;
		Iterator<Integer> readings = batteryReadings.iterator();
		while(readings.hasNext()) {
			total += readings.next();
		}

		total /= batteryReadings.size();
		double percentage = (total - 40) / .6;
		if(percentage < 0) percentage = 0;
		if(percentage > 100) percentage = 100;

		return (int)(percentage + 0.5);
	}

    /**
     * Return the last temperature reading.
     * @return The current temperature on this Nix device
     */
    public int getLastTemp() {
		return lastTemp;
	}

    /**
     * Return the temperature this device was calibrated at
     * @return The temperature this device was calibrated on
     */
    public int getCalibrationTemp() {
		return calibrationTemp;
	}

    /**
     * Return the name of the manufacturer
     * @return the string value of the manufacturer name
     */
    public String getManufacturer() {
		return manufacturer;
	}

    /**
     * Returns the Bluetooth name of this NixDevice
     * @return the string value of the name
     */
    public String getName() {
		return name;
	}

    /**
     * Returns the serial number of this device.
     * @return The hex string of the serial number
     */
    public String getSerialNumber() {
		return serialNumber;
	}

    /**
     * Returns the note field of this device.
     * @return The note field of this device
     */
    public String getNote () {
		return note == null ? "" : note;
	}

    /**
     * Returns a boolean indicating whether a USB channel is connected (charging or streaming)
     * @return a boolean value indicating the USB connection status
     */
    public boolean isUsbConnected() {
		return usbConnected;
	}

    /**
     * Returns the type of instrument
     * @return The string value for the instrument type
     */
    public String getDeviceType() {
		if(state == ConnectionState.disconnected || state == ConnectionState.connecting) return null;

		switch(deviceType) {
			case mini:
				return "mini";
			case mini2:
				return "mini2";
			case pro:
				return "pro";
			case pro2:
				return "pro2";
			case qc:
				return "qc";
		default:
			return "other";
		}
	}

    /**
     * Returns a boolean indicating whether temperature compensation has been enabled
     * @return boolean indicates whether temperature compensated is enabled
     */
    public boolean isTemperatureCompensationEnabled() {
		return temperatureCompensationEnabled;
	}

	/**
	 * Returns the Raw Channel Gain for the given slot
	 * @param slot slot number, starting at 1
	 * @return Raw Channel Gain, or null on an invalid slot number
	 */
	public double[] getRawChannelGain(int slot){

		if(rawChannelGains == null) rawChannelGains = new ArrayList<>();
		if(slot > rawChannelGains.size() || slot <= 0) {
			Log.e("NixDevice", "getRawChannelGain(): invalid slot!");
			return null;
		}
		return rawChannelGains.get(slot - 1);

	}

	/**
	 * Sets the Raw Channel Gain for the given slot.
	 * @param slot slot number, starting at 1
	 * @param rawChannelGain Raw Channel Gain (3 values)
	 * @return boolean true if value was set. Cannot set a Raw Channel Gain on non qc devices - Returns false.
	 */
	public boolean setRawChannelGain(int slot, double[] rawChannelGain){
		if (!this.deviceType.equals(DeviceModel.qc)) {
			Log.e("NixDevice", "setRawChannelGain(): not a Nix QC device!");
			return false;
		}
		if (rawChannelGain == null || rawChannelGain.length != 3) {
			Log.e("NixDevice", "setRawChannelGain(): invalid gain setting!");
			return false;
		}
		if (rawChannelGains == null) rawChannelGains = new ArrayList<>();
		if (slot > rawChannelGains.size() || slot <= 0) {
			Log.e("NixDevice", "setRawChannelGain(): invalid slot!");
			return false;
		}
		rawChannelGains.set(slot - 1, rawChannelGain);
		return true;
	}
	
	/**
     * Convenience wrapper for runSingleScan(int, Boolean). Executes a single scan (use scan slot 1, no ambient light check). Non blocking
     */
	@Deprecated
	public void runScan() {
		runSingleScan(SCAN_TYPE_D50, false);
	}

    /**
     * Executes a single scan. Register IDeviceListener using setDeviceListener(IDeviceListener). Non blocking
     * @param scanType Scan type - first factory calibration scan, second factory calibration scan, or first user scan
     * @param shouldCheckAmbient Should run ambient light check? IDeviceListener will report back SCAN_STATUS_AMBIENT_OK in the IDeviceListener.ScanProgress() method
     */
	public void runSingleScan(int scanType, Boolean shouldCheckAmbient) {
		checkReady();
		final ArrayList<Integer> slots = new ArrayList<>();
		slots.add(scanType);

		handler.post(new Runnable() {
			@Override public void run() {
				startScan(slots, shouldCheckAmbient);
			}
		});
	}
	
	/**
     * Executes an asynchronous dual scan
     * @param shouldCheckAmbient should run ambient light check? IDeviceListener will report back SCAN_STATUS_AMBIENT_OK in the IDeviceListener.ScanProgress() method
     */
    public void runDualScan(Boolean shouldCheckAmbient) {
		checkReady();
		final ArrayList<Integer> slots = new ArrayList<>();
		slots.add(SCAN_TYPE_D50);
		slots.add(SCAN_TYPE_D65);

        handler.post(new Runnable() {
            @Override public void run() {
                startScan(slots, shouldCheckAmbient);
            }
        });
    }
	
	/**
     * Enable temperature compensation using this setter.
     * Stays disabled if the device model does not support temperature compensation
     * @param useTempComp Enable or disable Temperature Compensation
     */
	public void setTemperatureCompensationEnabled(boolean useTempComp) {
		temperatureCompensationEnabled = useTempComp && canEnableTemperatureCompensation();
	}

    /**
     * Set the ambient light threshold. Light sensor values below this threshold will allow the scan to begin, otherwise the scan will be cancelled.
     * @param threshold the ambient light threshold (IDeviceListener will return SCAN_STATUS_ERROR_AMBIENT_LIGHT in the OnScanProgress() method if threshold is above the threshold).
     */
    public void setAmbientThreshold(int threshold) {
		ambientThreshold = threshold;
	}

	/**
     * Optional (see example docs). Device listener interface for scan progress and device status updates
     * @param listener the command back of all status updates
     */
	public void setDeviceListener(IDeviceListener listener) {
		this.listener = listener;
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName componentName, IBinder service) {
			bluetoothService = ((BluetoothLeService.LocalBinder)service).getService();
			handler.post(new Runnable() {
				@Override
				public void run() {
					bluetoothService.connect(address);
					listener.onConnectingStarted();
				}
			});
		}

		@Override public void onServiceDisconnected(ComponentName componentName) {

		}
	};
	
	private void discoverCharacteristics(List<BluetoothGattService> services) {
		if(services == null) return;

		for(BluetoothGattService service : services) {
			switch(service.getUuid().toString()) {
				case "00001800-0000-1000-8000-00805f9b34fb": //Generic Access Service (Standard Service)
					BluetoothGattCharacteristic nameCharacteristic = service.getCharacteristic(UUID.fromString(DEVICE_NAME_UUID));
					if(nameCharacteristic != null) pendingReads.add(nameCharacteristic);
					else {
						listener.onBluetoothError(GATT_ERROR_CHARACTERISTIC_READ_NAME, "Name characteristic not found");
						disconnect();
						return;
					}
					break;
				case "0000180f-0000-1000-8000-00805f9b34fb": // Battery Service (Standard Service)
					BluetoothGattCharacteristic batteryCharacteristic = service.getCharacteristic(UUID.fromString(BATTERY_UUID));
					if(batteryCharacteristic != null) {
						enableNotification(batteryCharacteristic);
						pendingReads.add(batteryCharacteristic);
					} else {
						listener.onBluetoothError(GATT_ERROR_CHARACTERISTIC_READ_BATTERY, "Battery characteristic not found");
						disconnect();
						return;
					}
					break;
				case "0000180a-0000-1000-8000-00805f9b34fb": // Device Information Service (Standard Service)
					BluetoothGattCharacteristic hardwareRevisionCharacteristic = service.getCharacteristic(UUID.fromString(DEVICE_HARDWARE_REVISION));
					if(hardwareRevisionCharacteristic != null) {
						pendingReads.add(hardwareRevisionCharacteristic);
					} else {
						listener.onBluetoothError(GATT_ERROR_CHARACTERISTIC_READ_HW_REV, "H/W revision characteristic not found");
						disconnect();
						return;
					}
					BluetoothGattCharacteristic firmwareRevisionCharacteristic = service.getCharacteristic(UUID.fromString(DEVICE_FIRMWARE_REVISION));
					if(firmwareRevisionCharacteristic != null) {
						pendingReads.add(firmwareRevisionCharacteristic);
					} else {
						listener.onBluetoothError(GATT_ERROR_CHARACTERISTIC_READ_FW_REV, "F/W revision characteristic not found");
						disconnect();
						return;
					}
					BluetoothGattCharacteristic softwareRevisionCharacteristic = service.getCharacteristic(UUID.fromString(DEVICE_SOFTWARE_REVISION));
					if(softwareRevisionCharacteristic != null) {
						pendingReads.add(softwareRevisionCharacteristic);
					} else {
						listener.onBluetoothError(GATT_ERROR_CHARACTERISTIC_READ_SW_REV, "S/W revision characteristic not found");
						disconnect();
						return;
					}
					BluetoothGattCharacteristic manufacturerCharacteristic = service.getCharacteristic(UUID.fromString(DEVICE_MANUFACTURER));
					if(manufacturerCharacteristic != null) {
						pendingReads.add(manufacturerCharacteristic);
					} else {
						listener.onBluetoothError(GATT_ERROR_CHARACTERISTIC_READ_MFG_INFO, "Manufacturer info characteristic not found");
						disconnect();
						return;
					}
					break;
					//Colorimeter Service (Custom Service)
				case "bebc4000-c4ba-e4a6-4422-dbb176d3a537":	//colorInfoServiceUuid
					BluetoothGattCharacteristic usbCharacteristic = service.getCharacteristic(UUID.fromString(CHECK_SHOW_USB));
					if(usbCharacteristic != null) {
						enableNotification(usbCharacteristic);
						pendingReads.add(usbCharacteristic);
					} else {
						listener.onBluetoothError(GATT_ERROR_CHARACTERISTIC_USB, "Error registering USB notification");
						disconnect();
						return;
					}
					BluetoothGattCharacteristic colorCharacteristic = service.getCharacteristic(UUID.fromString(COLORIMETER_DATA_UUID));	//COLORIMETER_DATA
					if(colorCharacteristic != null) {
						enableNotification(colorCharacteristic);
					} else {
						listener.onBluetoothError(GATT_ERROR_CHARACTERISTIC_COLOR_DATA, "Error registering color data notification");
						disconnect();
						return;
					}
					BluetoothGattCharacteristic aCoefCharacteristic = service.getCharacteristic(UUID.fromString(COEFFICIENT_UUID_1));		//COEFFICIENT_1_1
					if(aCoefCharacteristic != null) {
						pendingReads.add(aCoefCharacteristic);
					} else {
						listener.onBluetoothError(GATT_ERROR_CHARACTERISTIC_READ_CAL_X, "X coefficients characteristic not found");
						disconnect();
						return;
					}
					BluetoothGattCharacteristic bCoefCharacteristic = service.getCharacteristic(UUID.fromString(COEFFICIENT_UUID_2));		//COEFFICIENT_1_2
					if(bCoefCharacteristic != null) {
						pendingReads.add(bCoefCharacteristic);
					} else {
						listener.onBluetoothError(GATT_ERROR_CHARACTERISTIC_READ_CAL_Y, "Y coefficients characteristic not found");
						disconnect();
						return;
					}
					BluetoothGattCharacteristic cCoefCharacteristic = service.getCharacteristic(UUID.fromString(COEFFICIENT_UUID_3));		//COEFFICIENT_1_3
					if(cCoefCharacteristic != null) {
						pendingReads.add(cCoefCharacteristic);
					} else {
						listener.onBluetoothError(GATT_ERROR_CHARACTERISTIC_READ_CAL_Z, "Z coefficients characteristic not found");
						disconnect();
						return;
					}
					BluetoothGattCharacteristic serialCharacteristic = service.getCharacteristic(UUID.fromString(DEVICE_SERIAL_NUMBER));	//DEVICE_SERIAL_NUM (sSensor ID)
					if(serialCharacteristic != null) {
						pendingReads.add(serialCharacteristic);
					} else {
						listener.onBluetoothError(GATT_ERROR_CHARACTERISTIC_READ_SERIAL, "Serial characteristic not found");
						disconnect();
						return;
					}

					//the following characteristics are optional, the rest of a group is read when its first one exists:
					BluetoothGattCharacteristic a2CoefCharacteristic = service.getCharacteristic(UUID.fromString(COEFFICIENT_2_UUID_1));		//COEFFICIENT_2_1
					if(a2CoefCharacteristic != null) {
						pendingReads.add(a2CoefCharacteristic);
						BluetoothGattCharacteristic b2CoefCharacteristic = service.getCharacteristic(UUID.fromString(COEFFICIENT_2_UUID_2));		//COEFFICIENT_2_2
						pendingReads.add(b2CoefCharacteristic);
						BluetoothGattCharacteristic c2CoefCharacteristic = service.getCharacteristic(UUID.fromString(COEFFICIENT_2_UUID_3));		//COEFFICIENT_2_3
						pendingReads.add(c2CoefCharacteristic);
					}

					BluetoothGattCharacteristic a3CoefCharacteristic = service.getCharacteristic(UUID.fromString(COEFFICIENT_3_UUID_1));		//COEFFICIENT_3_1
					if(a3CoefCharacteristic != null) {
						pendingReads.add(a3CoefCharacteristic);
						BluetoothGattCharacteristic b3CoefCharacteristic = service.getCharacteristic(UUID.fromString(COEFFICIENT_3_UUID_2));		//COEFFICIENT_3_2
						pendingReads.add(b3CoefCharacteristic);
						BluetoothGattCharacteristic c3CoefCharacteristic = service.getCharacteristic(UUID.fromString(COEFFICIENT_3_UUID_3));		//COEFFICIENT_3_3
						pendingReads.add(c3CoefCharacteristic);
					}

					//slot4 (user):
					BluetoothGattCharacteristic a4CoefCharacteristic = service.getCharacteristic(UUID.fromString(COEFFICIENT_4_UUID_1));		//COEFFICIENT_4_1
					if(a4CoefCharacteristic != null) {
						pendingReads.add(a4CoefCharacteristic);
						BluetoothGattCharacteristic b4CoefCharacteristic = service.getCharacteristic(UUID.fromString(COEFFICIENT_4_UUID_2));		//COEFFICIENT_4_2
						pendingReads.add(b4CoefCharacteristic);
						BluetoothGattCharacteristic c4CoefCharacteristic = service.getCharacteristic(UUID.fromString(COEFFICIENT_4_UUID_3));		//COEFFICIENT_4_3
						pendingReads.add(c4CoefCharacteristic);
					}

					//DARK_CURRENT_2:
					BluetoothGattCharacteristic dark2 = service.getCharacteristic(UUID.fromString(DARK_CURRENT_2_UUID));
					if(dark2 != null) {
						pendingReads.add(dark2);
						//DARK_CURRENT_3:
						BluetoothGattCharacteristic dark3 = service.getCharacteristic(UUID.fromString(DARK_CURRENT_3_UUID));
						pendingReads.add(dark3);
					}

					//TEMPERATURE CHAR
					BluetoothGattCharacteristic temperatureCharacteristicCalibration = service.getCharacteristic(UUID.fromString(LAST_CALIBRATION_TEMP));	//TEMP-->lastCalibrationTemp (READ)
					if(temperatureCharacteristicCalibration != null) {
						pendingReads.add(temperatureCharacteristicCalibration);
						BluetoothGattCharacteristic temperatureCharacteristic = service.getCharacteristic(UUID.fromString(COLORIMETER_TEMP_UUID));
						enableNotification(temperatureCharacteristic); //NOTIFY
					}

					BluetoothGattCharacteristic coefX = service.getCharacteristic(UUID.fromString(COEFFICIENT_RAW_RGB_VALUE_X));
					if(coefX != null) {
						pendingReads.add(coefX);
						BluetoothGattCharacteristic coefY = service.getCharacteristic(UUID.fromString(COEFFICIENT_RAW_RGB_VALUE_Y));
						pendingReads.add(coefY);
					}

					BluetoothGattCharacteristic noteCharacteristic = service.getCharacteristic(UUID.fromString(NOTE_UUID));	//READ
					if(noteCharacteristic != null) {
						pendingReads.add(noteCharacteristic);	//for API authentication:
					}
					break;
				default:
					Log.e("NixDevice", "Unknown service " + service.getUuid().toString());
			}
		}

		readNextCharacteristic();	//intiate read
	}

	private void readNextCharacteristic() {
		handler.post(new Runnable() {
			@Override public void run() {
				if(pendingReads.isEmpty()) {
					writeNextDescriptor();
					return;
				}

				BluetoothGattCharacteristic characteristic = pendingReads.pop();
				if(!bluetoothService.readCharacteristic(characteristic)) {
					listener.onBluetoothError(GATT_ERROR_UNKNOWN, "Generic GATT error in BluetoothLeService.readCharacteristic()");
					disconnect();
				}
			}
		});
	}

	private static final String DEVICE_NAME_UUID					= "00002a00-0000-1000-8000-00805f9b34fb";	//READ
	private static final String READY_STATE_UUID					= "bebc4005-c4ba-e4a6-4422-dbb176d3a537";	//READ
	private static final String COLORIMETER_DATA_UUID				= "bebc4002-c4ba-e4a6-4422-dbb176d3a537";	//NOTIFY
	private static final String CHECK_SHOW_USB					= "bebc4004-c4ba-e4a6-4422-dbb176d3a537";	//NOTIFY
	private static final String DEVICE_HARDWARE_REVISION			= "00002a27-0000-1000-8000-00805f9b34fb";	//READ
	private static final String DEVICE_FIRMWARE_REVISION			= "00002a26-0000-1000-8000-00805f9b34fb";	//READ
	private static final String DEVICE_SOFTWARE_REVISION			= "00002a28-0000-1000-8000-00805f9b34fb";	//READ
	private static final String DEVICE_SERIAL_NUMBER				= "bebc400e-c4ba-e4a6-4422-dbb176d3a537";	//DEVICE_SERIAL_NUM (READ)
	private static final String DEVICE_MANUFACTURER					= "00002a29-0000-1000-8000-00805f9b34fb";	//Manufacturer Info (READ)
	private static final String BATTERY_UUID						= "00002a19-0000-1000-8000-00805f9b34fb";	//battery level
	private static final String COEFFICIENT_UUID_1					= "bebc400b-c4ba-e4a6-4422-dbb176d3a537";	//COEFFICIENT_1_1
	private static final String COEFFICIENT_UUID_2					= "bebc400c-c4ba-e4a6-4422-dbb176d3a537";	//COEFFICIENT_1_2
	private static final String COEFFICIENT_UUID_3					= "bebc400d-c4ba-e4a6-4422-dbb176d3a537";	//COEFFICIENT_1_3
	private static final String COEFFICIENT_2_UUID_1				= "bebc400f-c4ba-e4a6-4422-dbb176d3a537";	//COEFFICIENT_2_1
	private static final String COEFFICIENT_2_UUID_2				= "bebc4010-c4ba-e4a6-4422-dbb176d3a537";	//COEFFICIENT_2_2
	private static final String COEFFICIENT_2_UUID_3				= "bebc4011-c4ba-e4a6-4422-dbb176d3a537";	//COEFFICIENT_2_3
	private static final String COEFFICIENT_3_UUID_1				= "bebc4012-c4ba-e4a6-4422-dbb176d3a537";	//COEFFICIENT_3_1
	private static final String COEFFICIENT_3_UUID_2				= "bebc4013-c4ba-e4a6-4422-dbb176d3a537";	//COEFFICIENT_3_2
	private static final String COEFFICIENT_3_UUID_3				= "bebc4014-c4ba-e4a6-4422-dbb176d3a537";	//COEFFICIENT_3_3
	private static final String COEFFICIENT_4_UUID_1				= "bebc4015-c4ba-e4a6-4422-dbb176d3a537";	//COEFFICIENT_4_1
	private static final String COEFFICIENT_4_UUID_2				= "bebc4016-c4ba-e4a6-4422-dbb176d3a537";	//COEFFICIENT_4_2
	private static final String COEFFICIENT_4_UUID_3				= "bebc4017-c4ba-e4a6-4422-dbb176d3a537";	//COEFFICIENT_4_3
	private static final String SET_LED_UUID						= "bebc4003-c4ba-e4a6-4422-dbb176d3a537";	//WRITE - LED value
	private static final String NOTE_UUID							= "bebc401a-c4ba-e4a6-4422-dbb176d3a537";	//READ
	private static final String COLORIMETER_TEMP_UUID				= "bebc4018-c4ba-e4a6-4422-dbb176d3a537";	//current temp
	private static final String LAST_CALIBRATION_TEMP				= "bebc4019-c4ba-e4a6-4422-dbb176d3a537";	//calibration temp
	private static final String DARK_CURRENT_2_UUID					= "bebc4020-c4ba-e4a6-4422-dbb176d3a537";
	private static final String DARK_CURRENT_3_UUID					= "bebc4021-c4ba-e4a6-4422-dbb176d3a537";
	//color service: bebc4000-c4ba-e4a6-4422-dbb176d3a537
	private static final String COEFFICIENT_RAW_RGB_VALUE_X = "bebc401c-c4ba-e4a6-4422-dbb176d3a537";
	private static final String COEFFICIENT_RAW_RGB_VALUE_Y = "bebc401d-c4ba-e4a6-4422-dbb176d3a537";
	
	private UUID colorInfoServiceUuid = UUID.fromString("bebc4000-c4ba-e4a6-4422-dbb176d3a537");
	
	private void onReadyStateRead() {
		if(!deviceReady) {
			checkReadyCharacteristic();
		} else {
			final UUID initScanUuid = UUID.fromString("bebc4001-c4ba-e4a6-4422-dbb176d3a537");

			handler.post(new Runnable() {
				@Override
				public void run() {
					BluetoothGattService service = bluetoothService.getService(colorInfoServiceUuid);
					if(service == null) {
						listener.onBluetoothError(GATT_ERROR_UNKNOWN, "Error getting colorInfo BluetoothGattService");
						disconnect();
						return;
					}

					BluetoothGattCharacteristic characteristic = service.getCharacteristic(initScanUuid);
					characteristic.setValue(0xFF, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
					characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					if(!bluetoothService.writeCharacteristic(characteristic)) {
						listener.onBluetoothError(GATT_ERROR_UNKNOWN, "Generic GATT error in BluetoothLeService.writeCharacteristic for init scan");
						disconnect();
					}
				}
			});
		}
	}

	private static final short LED_VALUE_RED = 0xFF;
	private static final short LED_VALUE_RED_GREEN = 0xFE;

    private NixScannedColor buildScannedColor(int spectrumIndex) {
		int[] spectrum = spectra.get(spectrumIndex);
		int slot = scanSlots.get(spectrumIndex);

        NixScannedColor scannedColor = null;

        int offset = sensorOffsets[slot - 1];

        switch(slot) {
            case SCAN_TYPE_D50:
                scannedColor = new NixScannedColor(spectrum, slot1CoefX, slot1CoefY, slot1CoefZ, offset, getSerialNumber (), getDeviceType(), getHardwareRevision());
                break;
            case SCAN_TYPE_D65:
                scannedColor = new NixScannedColor(spectrum, slot2CoefX, slot2CoefY, slot2CoefZ, offset, getSerialNumber (), getDeviceType(), getHardwareRevision());
                break;
            case SCAN_TYPE_SLOT3:
                scannedColor = new NixScannedColor(spectrum, slot3CoefX, slot3CoefY, slot3CoefZ, offset, getSerialNumber (), getDeviceType(), getHardwareRevision());
                break;
            case SCAN_TYPE_SLOT4:
                scannedColor = new NixScannedColor(spectrum, slot4CoefX, slot4CoefY, slot4CoefZ, offset, getSerialNumber (), getDeviceType(), getHardwareRevision());
                break;
            default:
                return null;
        }

        if(calibrationTemp > 0) {
            int temp = spectrumTemperatures.get(spectrumIndex);
			scannedColor.setTemperatureData(temp, calibrationTemp);
            scannedColor.setTemperatureCompensationEnabled(temperatureCompensationEnabled);

			if (Math.abs(temp - calibrationTemp) > 100) {
            	listener.onScanProgress(NixDevice.SCAN_STATUS_WARNING_DELTA_T, "Device dT warning: temperature out of calibration range");
			}
        } else {
            scannedColor.setTemperatureCompensationEnabled(false);
        }

        // Build Scanned Color With Channel Gain:
        if(this.deviceType.equals(DeviceModel.qc)){
			scannedColor.setRawChannelGain(this.getRawChannelGain(slot));
		}else{
			scannedColor.setRawChannelGain(CHANNEL_GAIN_DEFAULT);
		}

        return scannedColor;
    }

	private void checkReady() {
		if (state != ConnectionState.ready) {
			throw new RuntimeException("Device not ready. Wait for IDevice.onDeviceReady() callback");
		}
	}

	private void startScan(ArrayList<Integer> slots, Boolean shouldCheckAmbient) {
		spectra = new ArrayList<>();
		scanSlots = new ArrayList<>();	//list of slot affiliations
        spectrumTemperatures = new ArrayList<>();

		for (Integer slot : slots) {
			if (slot < 1 || slot > 4) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onScanProgress(SCAN_STATUS_ERROR_CALIBRATION_INVALID, "Invalid calibration slot");
					}
				});
				return;
			}

			if (!canScan(slot)) {
				final int slotNumber = slot;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onScanProgress(SCAN_STATUS_ERROR_CALIBRATION_UNAVAILABLE, String.format(Locale.CANADA, "Calibration slot %d unavailable", slotNumber));
					}
				});
				return;
			}

			scanSlots.add(slot);
		}

		if (shouldCheckAmbient) startAmbientScan();
		else prepareColorScan();
	}

	private void startAmbientScan() {
		state = ConnectionState.scanningAmbient;
		checkReadyCharacteristic();
	}
	
	private void prepareColorScan() {
		state = ConnectionState.scanningColor;

		short ledValue;
		if(scanSlots.get(spectra.size()) == NixDevice.SCAN_TYPE_D65 && (deviceType == DeviceModel.pro2 || deviceType == DeviceModel.qc)) ledValue = LED_VALUE_RED_GREEN;
		else ledValue = LED_VALUE_RED;
		setLedColor(ledValue);
	}

	/**
	 * Blinks LED on device for given ms delay. LED delay must be between 200 ms and 1000 ms
	 * @param delay delay
	 */
	public void blinkLed(int delay) {
		if (delay < 200 || delay > 1000) {
			Log.e("NixDevice", "LED delay must be between 200 ms and 1000 ms");
			return;
		}
		checkReady();
		ledActive = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				setLedColor(LED_VALUE_RED);
			}
		});
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setLedColor((short)0);
				ledActive = false;
			}
		}, delay);
	}

	/**
	 * Blinks LED with default delay of 500 ms
	 */
	public void blinkLed() {
		blinkLed(500);
	}
	
	private void processScanStep() {
		switch(state) {
			case scanningAmbient:
				int[] spec = spectra.get(spectra.size() - 1); //latest spectrum received from the device
				int max = 0;
				for(int val : spec) if(val > max) max = val;
				
				//ambient light check failed:
				if(max > ambientThreshold) {
					state = ConnectionState.ready;
					handler.post(new Runnable() {
						@Override public void run() {
							listener.onScanProgress(NixDevice.SCAN_STATUS_ERROR_AMBIENT_LIGHT, "Ambient light detected");
						}
					});
				} else {	//ambient light check success!
					spectra.clear();
                    spectrumTemperatures.clear();
					prepareColorScan();

					handler.post(new Runnable() {
						@Override public void run() {
							listener.onScanProgress(NixDevice.SCAN_STATUS_AMBIENT_OK, "Ambient light OK");
						}
					});
				}

				break;
			case scanningColor:
				if(spectra.size() != scanSlots.size()) {
					prepareColorScan();

					handler.post(new Runnable() {
						@Override public void run() {
							listener.onScanProgress(NixDevice.SCAN_STATUS_NEXT_SCAN, "Next scan\u2026");
						}
					});
				} else {
					setLedColor((short)0);
					state = ConnectionState.ready;

                    final ArrayList<NixScannedColor> colors = new ArrayList<>();
					for(int i = 0; i < spectra.size(); i++) {
						NixScannedColor color = buildScannedColor(i);
                        colors.add(color);
                        
                        if (analyticsEnabled && color != null) {
							NixUtils.sendColorScannedEvent(context, analyticsTracker, color, this);
                        }
                    }
					
					handler.post(new Runnable() {
						@Override public void run() {
							listener.onScanComplete(colors);
						}
					});
				}
				break;
		}
	}

	private void checkReadyCharacteristic() {
		deviceReady = false;
		
		final UUID characteristicUuid = UUID.fromString(READY_STATE_UUID);
		
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					BluetoothGattService service = bluetoothService.getService(colorInfoServiceUuid);
					BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
					if(!bluetoothService.readCharacteristic(characteristic)) {
						listener.onBluetoothError(GATT_ERROR_UNKNOWN, "Generic GATT error in BluetoothLeService.readCharacteristic() for ready state");
						disconnect();
					}
				} catch(Exception e) {
					Log.e("NixDevice", "Error in checkReadyCharacteristic()");
					listener.onBluetoothError(GATT_ERROR_CHECK_READY, "Error checking ready state");
					disconnect();
				}
			}
		});
	}
	
	private void setLedColor(final short color) {
		final UUID characteristicUuid = UUID.fromString(SET_LED_UUID);

		this.handler.post(new Runnable() {
			@Override public void run() {
				try {
					BluetoothGattService service = bluetoothService.getService(colorInfoServiceUuid);
					BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
					characteristic.setValue(color, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
					characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					if(!bluetoothService.writeCharacteristic(characteristic)) throw new Exception();
				} catch(Exception e) {
					Log.e("NixDevice", "Error setting device LEDs");
					listener.onBluetoothError(GATT_ERROR_SET_LED, "Error setting device LEDs");
					disconnect();
				}
			}
		});
	}

	private void checkAuthorization() {
		if(authorized == null) authorized = NixUtils.isReservedSerial(context, getNote());
		if(authorized) {
			notifyDeviceReady();
		} else {	//not reserved, so it must be authorized by its serial number
			requestAuthorization(new AuthorizationListener() {
				@Override public void onAuthorizationChecked(boolean approved) {
					if(approved) {	//device authorized:
						notifyDeviceReady();
					} else {
						lockDevice();
					}
				}
			});
		}
	}

	private void requestAuthorization(final AuthorizationListener callback) {
		new Thread(new Runnable() {
			@Override public void run() {
				if(callback != null) callback.onAuthorizationChecked(NixUtils.verifySerial(context, serialNumber));
			}
		}).start();
	}

	private void notifyDeviceReady() {
		handler.post(new Runnable() {
			@Override public void run() {
				ledActive = true;
				setLedColor(LED_VALUE_RED);
			}
		});

        handler.postDelayed(new Runnable() {
            @Override public void run() {
				setLedColor((short)0);
				ledActive = false;
				listener.onDeviceReady();
            }
        }, 750);	//keep the LED on for 750 ms

        // Analytics:
		if(analyticsEnabled) NixUtils.sendDeviceConnectedEvent(context, analyticsTracker, this);
	}

	private void lockDevice() {
		new Thread(new Runnable() {
			@Override public void run() {
				disconnect();	//lock
				handler.post(new Runnable() {
					@Override public void run() {
						listener.onApiLocked(serialNumber);
					}
				});
			}
		}).start();
	}

	private void enableNotification(BluetoothGattCharacteristic characteristic) {
		pendingNotifications.add(characteristic);
		handler.post(new Runnable() {
			@Override public void run() {
				if(!bluetoothService.setCharacteristicNotification(characteristic, true)) {
					listener.onBluetoothError(GATT_ERROR_UNKNOWN, "Generic GATT error in BluetoothLeService.setCharacteristicNotification()");
					disconnect();
				}
			}
		});
	}
	
	private void writeNextDescriptor() {
		if(pendingNotifications.isEmpty()) {
			descriptorsDone = true;
			state = ConnectionState.ready;
			checkAuthorization();
			requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
			return;
		}

		BluetoothGattCharacteristic characteristic = pendingNotifications.pop();
		final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

		handler.post(new Runnable() {
			@Override public void run() {
				if (!bluetoothService.writeDescriptor(descriptor)) {
					listener.onBluetoothError(GATT_ERROR_UNKNOWN, "Generic GATT error in BluetoothLeService.writeDescriptor()");
					disconnect();
				}
			}
		});
	}
	
	private void refreshAuthorizationAsync() {
		new Thread(new Runnable() {
			@Override public void run() {
				authorized = NixUtils.isReservedSerial(context, note);
			}
		}).start();
	}

	private void handleCharacteristicWrite(String uuid, Intent intent) {
		//only LED writes made for a scan (not while blinking) go on to the ready check:
		int notificationResult = -1;
		switch (uuid) {
			case SET_LED_UUID:
				notificationResult = 0;
				break;
		}

		if (notificationResult == 0 && (!ledActive)){
			String writtenHex = intent.getStringExtra(BluetoothLeService.EXTRA_DATA_HEX);
			String redLed = String.format(Locale.CANADA, "%02X", LED_VALUE_RED);
			String redGreenLed = String.format(Locale.CANADA, "%02X", LED_VALUE_RED_GREEN);
			if (writtenHex.contains(redLed) || writtenHex.contains(redGreenLed)) {
				Handler scanStartHandler = new Handler();
				scanStartHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						checkReadyCharacteristic();
					}
				}, 10);
			}
		}

	}
	
	private boolean deviceReady;
	private boolean ledActive;
	private void handleCharacteristicData(String uuid, Intent intent) {
		switch (uuid) {
			case COEFFICIENT_UUID_1:	//set 1:
				slot1CoefX = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA_BYTE_ARRAY);
				break;
			case COEFFICIENT_UUID_2:
				slot1CoefY = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA_BYTE_ARRAY);
				break;
			case COEFFICIENT_UUID_3:
				slot1CoefZ = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA_BYTE_ARRAY);
				break;
			case COEFFICIENT_2_UUID_1:
				slot2CoefX = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA_BYTE_ARRAY);
				break;
			case COEFFICIENT_2_UUID_2:
				slot2CoefY = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA_BYTE_ARRAY);
				break;
			case COEFFICIENT_2_UUID_3:
				slot2CoefZ = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA_BYTE_ARRAY);
				break;
			case COEFFICIENT_3_UUID_1:
				slot3CoefX = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA_BYTE_ARRAY);
				break;
			case COEFFICIENT_3_UUID_2:
				slot3CoefY = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA_BYTE_ARRAY);
				break;
			case COEFFICIENT_3_UUID_3:
				slot3CoefZ = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA_BYTE_ARRAY);
				break;
			case COEFFICIENT_4_UUID_1:
				slot4CoefX = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA_BYTE_ARRAY);
				break;
			case COEFFICIENT_4_UUID_2:
				slot4CoefY = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA_BYTE_ARRAY);
				break;
			case COEFFICIENT_4_UUID_3:
				slot4CoefZ = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA_BYTE_ARRAY);
				break;
			case DEVICE_NAME_UUID:
				name = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
				setDeviceTypeFromName(name);
				break;
			case DEVICE_HARDWARE_REVISION:
				hardwareRevision = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
				break;
			case DEVICE_FIRMWARE_REVISION:
				firmwareRevision = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
				break;
			case DEVICE_SOFTWARE_REVISION:
				softwareRevision = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
				break;
			case DEVICE_MANUFACTURER:
				manufacturer = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
				break;
			case DEVICE_SERIAL_NUMBER:
				serialNumber = intent.getStringExtra(BluetoothLeService.EXTRA_DATA_HEX);
				break;
			case COEFFICIENT_RAW_RGB_VALUE_X:
				parseCoefficients(intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA_BYTE_ARRAY));
				break;
			case COEFFICIENT_RAW_RGB_VALUE_Y:
				parseCoefficients(intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA_BYTE_ARRAY));
				break;
			case NOTE_UUID:
				note = intent.getStringExtra(BluetoothLeService.EXTRA_DATA).replace("\0", "");
				break;
			case BATTERY_UUID:
				int batteryStrength = Integer.parseInt(intent.getStringExtra(BluetoothLeService.EXTRA_DATA_HEX), 16);
				if(batteryStrength > 100) batteryStrength = 100;
				batteryReadings.add(batteryStrength);
				handler.post(new Runnable() {
					@Override public void run() {
						listener.onBatteryChanged();
					}
				});
				break;
			case COLORIMETER_DATA_UUID:	//colorimeter spectral data
				if(spectra == null) spectra = new ArrayList<>();
				spectra.add(parseCoefficients(intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA_BYTE_ARRAY)));

				if(this.spectrumTemperatures == null) this.spectrumTemperatures = new ArrayList<>(); //init temperature list
				spectrumTemperatures.add(lastTemp);
				processScanStep();
				break;
			case CHECK_SHOW_USB:
				usbConnected = intent.getStringExtra(BluetoothLeService.EXTRA_DATA_HEX).compareTo("FF") == 0;

				if(state != ConnectionState.connecting) {
					handler.post(new Runnable() {
						@Override public void run() {
							listener.onUsbConnectionChanged();
						}
					});
				}
				break;
			case COLORIMETER_TEMP_UUID:
				lastTemp = readShortFromBytes(intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA_BYTE_ARRAY));
				break;
			case DARK_CURRENT_2_UUID:
                sensorOffsets[2] = readShortFromBytes(intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA_BYTE_ARRAY));
				break;
			case DARK_CURRENT_3_UUID:
                sensorOffsets[3] = readShortFromBytes(intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA_BYTE_ARRAY));
				break;
			case LAST_CALIBRATION_TEMP:
				calibrationTemp = readShortFromBytes(intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA_BYTE_ARRAY));
				break;
			case READY_STATE_UUID:
				deviceReady = intent.getStringExtra(BluetoothLeService.EXTRA_DATA_HEX).compareTo("FF") == 0;
				onReadyStateRead();
				break;
		}
	}

	private DeviceModel deviceType = DeviceModel.other;
	
	private int readShortFromBytes(byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		return combineBytes(buffer.get(), buffer.get());
	}

	private void setDeviceTypeFromName(String name) {
		int deviceTypeStringInt = -1;
		name = name.toLowerCase();
		switch(name) {
			case "nix mini 2":
				deviceTypeStringInt = 1;
				break;
			case "nix mini":
				deviceTypeStringInt = 0;
				break;
			case "nix pro 2":
				deviceTypeStringInt = 3;
				break;
			case "nix pro":
				deviceTypeStringInt = 2;
				break;
			case "nix qc":
				deviceTypeStringInt = 4;
				break;
		}

		switch(deviceTypeStringInt) {
			case 0:
				if(hardwareRevision.contains("H1")) {
					Log.d("NixDevice", "Nix Mini connected!");
					deviceType = DeviceModel.mini;
					break;
				}
				//no break, treat as type Mini 2:
			case 1:
				Log.d("NixDevice", "Nix Mini 2 connected!");
				deviceType = DeviceModel.mini2;
				break;
			case 2:
				Log.d("NixDevice", "Nix Pro connected!");
				deviceType = DeviceModel.pro;
				break;
			case 3:
				Log.d("NixDevice", "Nix Pro 2 connected!");
				deviceType = DeviceModel.pro2;
				break;
			case 4:
				Log.d("NixDevice", "Nix QC connected!");
				deviceType = DeviceModel.qc;
				break;
			default:
				Log.d("NixDevice", "UNKNOWN device connected!");
				deviceType = DeviceModel.other;
				break;
		}
		
		setTemperatureCompensationEnabled(true);
		rawChannelGains = new ArrayList<>();
		rawChannelGains.add(CHANNEL_GAIN_DEFAULT);
		rawChannelGains.add(CHANNEL_GAIN_DEFAULT);
	}

	private ConnectionState state = ConnectionState.disconnected;
	
	private int[] parseCoefficients(byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		int[] ints = new int[3];

		//first value is skipped, the others are stored as 0, 2, 1:
		combineBytes(buffer.get(), buffer.get());
		ints[0] = (combineBytes(buffer.get(), buffer.get()));
		ints[2] = (combineBytes(buffer.get(), buffer.get()));
		ints[1] = (combineBytes(buffer.get(), buffer.get()));

		return ints;
	}

	private int combineBytes(byte b1, byte b2) {
		return toUnsigned(b1) + (toUnsigned(b2) << 8);
	}

	private int toUnsigned(byte b) {
		return b & 0xFF;
	}
	
	private void requestConnectionPriority(final int priority) {
		if(bluetoothService == null) return;	//not connected

		handler.post(new Runnable() {
			@Override public void run() {
				bluetoothService.setConnectionPriority(priority);
			}
		});
	}
	
	private int ambientThreshold = 50;
	private boolean temperatureCompensationEnabled = false;
	private String note;

	private enum DeviceModel {
		mini, mini2, pro, pro2, qc, other
	}

	private enum ConnectionState {
		disconnected, connecting, ready, scanningAmbient, scanningColor
	}

	/**
	 * Must disconnect before disposing of a Nix object to ensure GATT gets closed
	 */
	public void disconnect() {
	    try { LocalBroadcastManager.getInstance(context).unregisterReceiver(gattReceiver); } catch(Exception e) { }
		try { bluetoothService.disconnect(); } catch(Exception e) { }
        try { context.unbindService(serviceConnection); } catch (Exception e) { }
	    try { state = ConnectionState.disconnected; } catch(Exception e) { }
	    try { currentInstance = null; } catch(Exception e) { }
	    
		handler.post(new Runnable() {
			@Override public void run() {
				listener.onDeviceDisconnected();
			}
		});
	}
}
