package com.zenvetra.nixsensor_lib;

/**
 * Utility class containing information about supported illuminants
 *
 */
public class Illuminant {

    /**
     * Illuminant identifier for 2° A
     */
    public static final int ID_A_2  =  0;

    /**
     * Illuminant identifier for 10° A
     */
    public static final int ID_A_10 =  1;

    /**
     * Illuminant identifier for 2° C
     */
    public static final int ID_C_2  =  2;

    /**
     * Illuminant identifier for 10° C
     */
    public static final int ID_C_10 =  3;

    /**
     * Illuminant identifier for 2° D50
     */
    public static final int ID_D50_2  =  4;

    /**
     * Illuminant identifier for 10° D50
     */
    public static final int ID_D50_10 =  5;

    /**
     * Illuminant identifier for 2° D55
     */
    public static final int ID_D55_2  =  6;

    /**
     * Illuminant identifier for 10° D55
     */
    public static final int ID_D55_10 =  7;

    /**
     * Illuminant identifier for 2° D65
     */
    public static final int ID_D65_2  =  8;

    /**
     * Illuminant identifier for 10° D65
     */
    public static final int ID_D65_10 =  9;

    /**
     * Illuminant identifier for 2° D75
     */
    public static final int ID_D75_2  = 10;

    /**
     * Illuminant identifier for 10° D75
     */
    public static final int ID_D75_10 = 11;

    /**
     * Empty illuminant set
     */
    public static final int ID_EMPTY  = 65535;

    /**
     * Set of illuminant values
     */
    public static final double[]
            A_2     = new double[] {1.0985 ,1.0000,  0.35585},
            A_10    = new double[] {1.11144,1.0000,    0.352},
            C_2     = new double[] {0.98074,1.0000,  1.18232},
            C_10    = new double[] {0.97285,1.0000,  1.16145},
            D50_2   = new double[] {0.96422,1.0000,  0.82521},
            D50_10  = new double[] {0.96720,1.0000,  0.81427},
            D55_2   = new double[] {0.95682,1.0000,  0.92149},
            D55_10  = new double[] {0.95799,1.0000,  0.90926},
            D65_2   = new double[] {0.95047,1.0000,  1.08883},
            D65_10  = new double[] {0.94811,1.0000,  1.07304},
            D75_2   = new double[] {0.94972,1.0000,  1.22638},
            D75_10  = new double[] {0.94416,1.0000,  1.20641};

    /**
     * Returned for unknown ids, including ID_EMPTY, so callers get three zeros rather than null.
     */
    private static final double[]
            ZERO    = new double[] {0,0,0};

    /**
     * Retrieves the numeric values for a given illuminant
     *
     * @param illuminant The illuminant identifier to retrieve the values for
     *
     * @return The numeric values for the given illuminant
     *
     */
    public static double[] getIlluminantForId(int illuminant) {

        // Case values must stay in step with the ID_ constants above; for example ID_D65_2 (8)
        // yields D65_2, with a Y of 1.0.
        switch(illuminant) {

            case 0:
                // The shared public array is returned, not a copy, so a caller writing into it
                // changes the values for every later lookup.
                return A_2;
            case 1:
                return A_10;
            case 2:
                return C_2;
            case 3:
                return C_10;
            case 4:
                return D50_2;
            case 5:
                return D50_10;
            case 6:
                return D55_2;
            case 7:
                return D55_10;
            case 8:
                return D65_2;
            case 9:
                return D65_10;
            case 10:
                return D75_2;
            case 11:
                return D75_10;
            default:
                return ZERO;

        }

    }

    /**
     * Retrieves the string identifier for a given illuminant
     *
     * @param illuminant The illuminant identifier to retrieve the string values for
     *
     * @return The string values of the given illuminant
     *
     */
    public static String getIlluminantStringForId(int illuminant) {

        // Uses the same id order as getIlluminantForId; unknown ids, including ID_EMPTY, give an
        // empty string.
        switch(illuminant) {

            case 0:
                return "A_2";
            case 1:
                return "A_10";
            case 2:
                return "C_2";
            case 3:
                return "C_10";
            case 4:
                return "D50_2";
            case 5:
                return "D50_10";
            case 6:
                return "D55_2";
            case 7:
                return "D55_10";
            case 8:
                return "D65_2";
            case 9:
                return "D65_10";
            case 10:
                return "D75_2";
            case 11:
                return "D75_10";
            default:
                return "";

        }

    }

}
