/*
 * Holds a pressure in pascals and presents it in one of eleven units selected by unitIndex. The
 * three unit tables, for label, decimal places and factor from Pa, are indexed by that same value.
 * Output scales the Pa value by the factor and formats it with the unit's precision, or gives
 * OUTOFRANGE outside MINPRESS..MAXPRESS. Parsing divides by the factor to store Pa again.
 */
package cz.peltetix.android.T650;

import android.content.Context;

public class Pressure {
    /**
     * Lies far below MINPRESS, so valueStr shows OUTOFRANGE for it.
     */
    public static final double NOPRESS = -1000000000;
    public static final double MINPRESS = -200000;
    public static final double MAXPRESS = 2200000;
    public static final String PRESSURE_UNIT = "pressure_unit";
    public static final String PRESSURE_UNIT_DEFAULT = "2";
    public static final String OUTOFRANGE = "-----";
    /**
     * Indexes 0..10 select Pa through mmHg. Any other index gives the label "---", one decimal
     * place and a factor of 1.
     */
    public int unitIndex = 0;
    Context context;
    public double value = 0.0;


    void setValue(double x) {
        value = x;
    }

    Pressure(Context context) {
        this.context = context;
    }

    String unitStr() {
        switch (unitIndex) {
            case 0:
                return "Pa";
            case 1:
                return "hPa";
            case 2:
                return "kPa";
            case 3:
                return "MPa";
            case 4:
                return "mbar";
            case 5:
                return "bar";
            case 6:
                return "psi";
            case 7:
                return "at";
            case 8:
                return "mWs";
            case 9:
                return "mmWs";
            case 10:
                return "mmHg";
            default:
                return "---";
        }
    }


    // Number of decimal places shown for each unit
    byte unitDm() {
        switch (unitIndex) {
            case 0:
                return 0;
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 4;
            case 4:
                return 0;
            case 5:
                return 3;
            case 6:
                return 2;
            case 7:
                return 3;
            case 8:
                return 2;
            case 9:
                return 0;
            case 10:
                return 0;
            default:
                return 1;
        }
    }

    // Conversion factor from Pa to the selected unit
    double unitKoef() {
        switch (unitIndex) {
            case 0:
                return 1.0;
            case 1:
                return 1.0E-2;
            case 2:
                return 1.0E-3;
            case 3:
                return 1.0E-6;
            case 4:
                return 1.0E-2;
            case 5:
                return 1.0E-5;
            case 6:
                return 1.450E-4;
            case 7:
                return 1.020E-5;
            case 8:
                return 1.020E-4;
            case 9:
                return 1.020E-1;
            case 10:
                return 7.501E-3;
            default:
                return 1.0;
        }
    }

    /**
     * dm selects the precision from 0 to 4; any other count returns OUTOFRANGE. String.format
     * without a locale uses the default locale's decimal separator.
     */
    String doubleToStr(double x, byte dm) {
        switch (dm) {
            case 0:
                return String.format("%1.0f",x);
            case 1:
                return String.format("%3.1f",x);
            case 2:
                return String.format("%4.2f",x);
            case 3:
                return String.format("%5.3f",x);
            case 4:
                return String.format("%6.4f",x);
            default:
                return OUTOFRANGE;
        }
    }

    String valueStr() {
        // The range is checked in Pa, before conversion. Example: 150000 Pa in bar (index 5) gives
        // 1.5, shown with 3 decimals as "1.500".
        if ((value < MINPRESS) || (value > MAXPRESS)) return OUTOFRANGE;
        double x = value * unitKoef();
        return doubleToStr(x, unitDm());
    }

    /**
     * Same as above for a given Pa value; the stored value is left unchanged.
     */
    String valueStr(double value) {
        if ((value < MINPRESS) || (value > MAXPRESS)) return OUTOFRANGE;
        double x = value * unitKoef();
        return doubleToStr(x, unitDm());
    }

    /**
     * The text is read in the current unit and stored as Pa, e.g. "2.5" in kPa stores 2500.
     * Non-numeric text throws NumberFormatException, and no range check is applied.
     */
    double valueFromStr(String str) {
        double x = Double.valueOf(str);
        this.value = x / unitKoef();
        return this.value;
    }

    /**
     * MAXPRESS in the current unit, e.g. 2200 in kPa.
     */
    double valueMax() {
        return MAXPRESS * unitKoef();
    }

    /**
     * Produces "title [unit]", e.g. "Inlet [kPa]".
     */
    public String captionStr(String title) {
        String addCaption;
        addCaption = unitStr();
        return title + " [" + addCaption + "]";
    }

    public String captionStr() {
        String addCaption;
        addCaption = unitStr();
        return context.getString(R.string.pressure) + " [" + addCaption + "]";
    }


    /**
     * Same conversion as valueFromStr: the parsed number is divided by the unit factor and stored
     * as Pa.
     */
    double fromStr(String s) {
        double x = 0.0;
        x = Double.valueOf(s);
        value = x / unitKoef();
        return value;
    }
}
