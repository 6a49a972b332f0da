package com.zenvetra.nixsensor_lib;

import android.graphics.Color;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds one scan's raw channel counts plus the calibration bytes needed to turn them into XYZ, and
 * caches the XYZ result until a setting that affects it changes.
 */
public class NixScannedColor {
    /**
     * Limit on the absolute difference between scan and calibration temperature: a larger gap
     * raises temperatureWarning, and compensation clamps the delta to this range.
     */
    public static final int TEMPERATURE_MAXIMUM_DELTA_T = 100;

    private byte[] xcBytes;
    private byte[] ycBytes;
    private byte[] zcBytes;
    private int[] rawColorData;
    private boolean temperatureCompensationEnabled;
    public int illuminantId;
    private double[] rawChannelGain;
    private double[] xyzColorData;
    public boolean temperatureWarning;

    private String deviceSerial;
    private String deviceType;
    private HardwareRevision hardwareRevision;
    private int scanTemperature = 0;
    private int calibrationTemperature = 0;

    private static class HardwareRevision
    {
        short major;
        short minor;
        short patch;

        public String toString()
        {
            return String.format(Locale.CANADA, "H%d.%d.%d", major, minor, patch);
        }
    }

    /*****************************************************
     * Constructors
     *****************************************************/

    public NixScannedColor(int[] rawColorData, double[] xyzColorData, int illuminantId)
    {
        this.rawColorData = rawColorData;
        // XYZ is given up front here and clipped at once, so later reads return it from the cache
        // without recalculating; the calibration bytes stay null.
        this.xyzColorData = ColorUtils.clipXyz(xyzColorData, Illuminant.getIlluminantForId(illuminantId));
        this.illuminantId = illuminantId;
        this.temperatureCompensationEnabled = false;
        this.rawChannelGain = NixDevice.CHANNEL_GAIN_DEFAULT;
    }

    public NixScannedColor(int[] rawColorData, byte[] xcBytes, byte[] ycBytes, byte[] zcBytes, int illuminantId, String deviceSerial, String deviceType, String hardwareRevision)
    {
        this.rawColorData = rawColorData;
        this.xcBytes = xcBytes;
        this.ycBytes = ycBytes;
        this.zcBytes = zcBytes;
        this.illuminantId = illuminantId;
        this.deviceSerial = deviceSerial;
        this.deviceType = deviceType;

        // Null when the label does not match the expected H<major>.<minor>.<patch> form, which
        // turns off temperature compensation for this scan.
        this.hardwareRevision = parseHardwareRevision(hardwareRevision);

        this.temperatureCompensationEnabled = false;
        this.rawChannelGain = NixDevice.CHANNEL_GAIN_DEFAULT;
    }

    /*****************************************************
     * Accessors
     *****************************************************/

    public String getDeviceSerial()
    {
        return this.deviceSerial;
    }

    public String getDeviceType()
    {
        return this.deviceType;
    }

    public String getHardwareRevision() {
        return this.hardwareRevision == null ? null : this.hardwareRevision.toString();
    }

    public double[] getRawChannelGain()
    {
        // Falls back to the default gains so callers never see null.
        if(this.rawChannelGain == null)
            this.rawChannelGain = NixDevice.CHANNEL_GAIN_DEFAULT;

        return this.rawChannelGain;
    }

    public int[] getRawColorData(boolean useTemperatureCorrection)
    {
        return useTemperatureCorrection ? getTemperatureCorrectedData() : this.rawColorData;
    }

    public double[] getReferenceIlluminantValues()
    {
        return Illuminant.getIlluminantForId(this.illuminantId);
    }

    public int getScanTemperature() { return scanTemperature; }
    public int getCalibrationTemperature() { return calibrationTemperature; }
    public byte[] getXCBytes()
    {
        return this.xcBytes;
    }
    public byte[] getYCBytes()
    {
        return this.ycBytes;
    }
    public byte[] getZCBytes()
    {
        return this.zcBytes;
    }
    public double[] getXyzColorData()
    {
        return getXyzColorData(true);
    }

    public boolean isTemperatureCompensationEnabled() { return temperatureCompensationEnabled; }

    /*****************************************************
     * Mutators
     *****************************************************/

    /**
     * Sets the channel gain values that were applied when the raw color data as collected, this setter
     * MUST be called when the data is from a QC sensor and the raw color data was scaled with anything
     * other than the default gain values.
     * @param channelGains a 64 bit double array of length 3. If the value is NULL the channel gain default values (CHANNEL_GAIN_DEFAULT) are applied.
     * @return true if calibration is possible, false otherwise.
     */
    public boolean setRawChannelGain(double[] channelGains) {
        // Gains only matter for QC devices; other devices always keep the defaults, and the cached
        // XYZ is left alone because the gains never touch their data.
        if(!isQcDevice()) {
            rawChannelGain = NixDevice.CHANNEL_GAIN_DEFAULT;
            return false;
        } else if(channelGains == null || channelGains.length != 3) {
            rawChannelGain = NixDevice.CHANNEL_GAIN_DEFAULT;
            // Clearing the cache makes the next XYZ read recalculate with the new gains.
            xyzColorData = null;
            return false;
        } else {
            rawChannelGain = channelGains;
            xyzColorData = null;
            return true;
        }
    }

    public void setTemperatureCompensationEnabled(boolean isEnabled) {
        // Compensation needs the raw data and all three calibration arrays, so the call is ignored
        // when any is missing, which is always the case for the first constructor.
        if (rawColorData != null &&
            xcBytes != null &&
            ycBytes != null &&
            zcBytes != null) {
            temperatureCompensationEnabled = isEnabled;
            xyzColorData = null;
        }

    }

    public boolean setTemperatureData(int scanTemperature, int calibrationTemperature) {
        this.scanTemperature = scanTemperature;
        this.calibrationTemperature = calibrationTemperature;
        // Only reports the warning; it does not clear the cached XYZ, so compensation that is
        // already enabled uses the new temperatures only after the cache is cleared some other
        // way.
        temperatureWarning = Math.abs(scanTemperature - calibrationTemperature) > TEMPERATURE_MAXIMUM_DELTA_T;
        return temperatureWarning;
    }

    /*****************************************************
     * Color data calculations
     *****************************************************/

    /**
     * Converts the color to an sRGB color integer
     * @return The Int value of the sRGB color
     */
    public int toColorInt()
    {
        short[] sRGB = tosRgbValue();

        return Color.rgb(sRGB[0], sRGB[1], sRGB[2]);
    }

    /**
     * Converts the color to the Lab color space
     * @return A 64 bit double array with the following format [L, a, b] of length 3
     */
    public double[] toLabValue()
    {
        return ColorUtils.xyzToLab(this.getXyzColorData(), this.getReferenceIlluminantValues());
    }

    /**
     * Converts the color to the sRGB color space
     * @return A 16 bit short array with the following format [R, G, B] of length 3
     */
    public short[] tosRgbValue()
    {
        return ColorUtils.xyzTosRGB(this.getXyzColorData(), this.getReferenceIlluminantValues());
    }

    /**
     * Gain calibrate the raw color data
     * @return a 32 bit integer array with the following format [R, G, B] of length 3
     */
    private int[] getGainAdjustedColorData()
    {
        // Gains are multiplied per channel with rounding, e.g. raw 1000 with gain 1.25 becomes
        // 1250.
        double[] rawGains = this.getRawChannelGain();

        // Compensation, when enabled, runs before the gains are applied.
        int[] rawData  = this.getRawColorData(temperatureCompensationEnabled);

        if(!isQcDevice()) {
            return rawData;
        } else {
            int[] calibratedRawData = new int[3];
            for(int i = 0; i < 3; ++i)
                calibratedRawData[i] = (int)Math.round(rawData[i] * rawGains[i]);

            return calibratedRawData;
        }
    }

    /**
     * Temperature compensate the raw color data
     * @return a 32 bit integer array with the following format [R, G, B] of length 3
     */
    private int[] getTemperatureCorrectedData()
    {
        int[] calibratedData = new int[3];

        // A temperature of 0 counts as unset; in that case, and for revisions below 2, the raw
        // data is returned unchanged and not copied.
        if (calibrationTemperature == 0 ||
            scanTemperature == 0 ||
            deviceType == null ||
            rawColorData == null ||
            hardwareRevision == null ||
            hardwareRevision.major < 2) {
            calibratedData = rawColorData;
        } else {
            // R, G, B
            double[] deltaCompensationConstants = {0.0, 0.0, 0.0};
            // pro2 and qc devices use constants that depend on the illuminant; other device types
            // get constants only when the name contains mini2, for major revision 2. Anything
            // unmatched keeps zeros, which divide by 1 and leave the data unchanged.
            if (!deviceType.contains("pro2") && !deviceType.contains("qc")) {
                if (deviceType.contains("mini2") && hardwareRevision.major == 2) {
                    switch (hardwareRevision.minor) {
                        case 0:
                        case 1:
                            /* H2.0.0 or H2.1.0 */
                            deltaCompensationConstants[0] = -0.000381158134572364;
                            deltaCompensationConstants[1] = -0.000386500835259737;
                            deltaCompensationConstants[2] = -0.000653231265527265;
                            break;
                        case 2:
                            /* H2.2.0 */
                            deltaCompensationConstants[0] = -0.00029053418207859;
                            deltaCompensationConstants[1] = -0.000348271947416198;
                            deltaCompensationConstants[2] = -0.00017614916908411;
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // Only major revision 2 has constants, and only for illuminant ids 4 and 9; every
                // other combination keeps zeros.
                if (hardwareRevision.major == 2) {
                    switch (hardwareRevision.minor) {
                        case 0:
                        case 1:
                            /* H2.0.0 or H2.1.0, D65 and F11 */
                            if (illuminantId == 4) {
                                /* D65 */
                                deltaCompensationConstants[0] = -0.00037103290732372;
                                deltaCompensationConstants[1] = -0.000383928068674555;
                                deltaCompensationConstants[2] = -0.000704195837372986;
                            } else if (illuminantId == 9) {
                                /* F11 */
                                deltaCompensationConstants[0] = -0.000393515772020019;
                                deltaCompensationConstants[1] = -0.000401168915218116;
                                deltaCompensationConstants[2] = -0.000688815273750229;
                            }
                            break;
                        case 2:
                            /* H2.2.0, D65 and F11 */
                            if (illuminantId == 4) {
                                /* D65 */
                                deltaCompensationConstants[0] = -0.000280673752015275;
                                deltaCompensationConstants[1] = -0.000330639707546565;
                                deltaCompensationConstants[2] = -0.000194735155316865;
                            } else if (illuminantId == 9) {
                                /* F11 */
                                deltaCompensationConstants[0] = -0.000291297870817578;
                                deltaCompensationConstants[1] = -0.000373466926187596;
                                deltaCompensationConstants[2] = -0.000208370376130058;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            
            int tempDelta = scanTemperature - calibrationTemperature;

            // Clamping stops an extreme reading from scaling the data without bound.
            if (tempDelta < -TEMPERATURE_MAXIMUM_DELTA_T)
                tempDelta = -TEMPERATURE_MAXIMUM_DELTA_T;
            else if (tempDelta > TEMPERATURE_MAXIMUM_DELTA_T)
                tempDelta = TEMPERATURE_MAXIMUM_DELTA_T;

            for(int i = 0; i < 3; ++i)
            {
                // Each channel is divided by 1 + delta * k. For example, with raw 10000, delta 50
                // and k -0.0004, the divisor is 0.98 and the result is about 10204.
                calibratedData[i]  = (int)Math.round(rawColorData[i] /
                    (1.0 + tempDelta * deltaCompensationConstants[i]));
            }
        }

        return calibratedData;
    }

    /**
     * Calibrate the XYZ using rawColorData
     * @return a 64 bit double array with the following format [ X, Y, Z ] of length 3
     */
    public double[] getXyzColorData(boolean clip)
    {
        // If the xyz data has been calculated already use that otherwise calculate it
        if(this.xyzColorData != null) return this.xyzColorData;

        // Apply the channel gain to the raw color data
        int[] rawData  = this.getGainAdjustedColorData();

        // Dividing by 100 after calibration puts the values on the same scale as the clipping
        // illuminant.
        double[] xyzData = ColorUtils.calibrateXYZ(rawData, this.xcBytes, this.ycBytes, this.zcBytes);

        for(int i = 0; i < 3; ++i) xyzData[i] /= 100;

        // The calculated value is not stored here, so each call without a cache recalculates.
        return clip ? ColorUtils.clipXyz(xyzData, Illuminant.getIlluminantForId(this.illuminantId)) : xyzData;
    }

    /*****************************************************
     * Helper methods
     *****************************************************/

    private boolean isQcDevice() {
        // An exact match, unlike the contains checks used for compensation.
        return deviceType != null && deviceType.contentEquals("qc");
    }

    private static HardwareRevision parseHardwareRevision(String hardwareRevision) {
        // Valid hardware revision labels follow the following pattern:
        //   H2.0.1
        // Where 2, 0, 1 are hardware specification major, minor and patch numbers
        Pattern hwRevPattern = Pattern.compile("H(\\d+)\\.(\\d+)\\.(\\d+)");
        Matcher matcher = hwRevPattern.matcher(hardwareRevision);

        if(!matcher.matches()) return null;

        HardwareRevision revision = new HardwareRevision();

        // Values that do not fit in a short are truncated by the cast, and digit runs too long for
        // an int make parseInt throw.
        revision.major = (short)Integer.parseInt(matcher.group(1));
        revision.minor = (short)Integer.parseInt(matcher.group(2));
        revision.patch = (short)Integer.parseInt(matcher.group(3));

        return revision;
    }
}
