/*
 * Holds a measured and a requested flow in litres per hour and presents them in the unit chosen by
 * unitIndex (0..11). unitKoef() gives the factor from litres per hour to that unit, and unitDm()
 * gives the decimal places; valueStr() and its variants pass both to doubleToStr(). fromStr()
 * converts typed text back the other way. lambdaValue() and lambdaValueStr() express the measured
 * flow as a percentage of the requested one.
 */
package cz.peltetix.android.T650;

import android.content.Context;

public class Flow {
    public static final String REQUESTED_FLOW = "requested_flow";
    public static final String REQUESTED_FLOW_DEFAULT = "0.0";
    public static final String FLOW = "flow";
    public static final String FLOW_INDEX = "flow_index";
    public static final String FLOW_UNIT_DEFAULT = "5";
    public static final String FLOW_UNIT = "flow_unit";
    public static final String T650_REQUESTED_FLOW = "T650_requested_flow";

    /**
     * MINFLOW and MAXFLOW bound, in litres per hour, the values that get formatted; lambda
     * percentages of MAXLAMBDA or more show as OUTOFRANGE.
     */
    public static final double MAXLAMBDA = 1000.0;
    public static final double MAXFLOW = 1.0e7;
    public static final double MINFLOW = 0.0;
    public static final double NOFLOW = -1.0e3;
    public static final String OUTOFRANGE = "---";

    /**
     * Index into the unit tables below; 5 is litres per hour, the unit whose factor is 1.0.
     */
    public int unitIndex = 5;
    public double value = 0.0;
    public double requestedValue = 0.0;

    Context context = null;

    Flow(Context context)
    {
        this.context = context;
    }

    void setValue(double Value)
    {
        value = Value;
    }
    void setRequestedValue(double requestedValue)
    {
        this.requestedValue = requestedValue;
    }
    /**
     * Decimal places per unit; indices outside 0..11 get 1.
     */
    byte unitDm()
    {
        switch(unitIndex) {
        case 4:
        case 5:
            return 0;
        case 3:
        case 6:
        case 9:
            return 3;
        case 7:
        case 10:
            return 2;
        case 0:
        case 1:
        case 8:
        case 11:
        case 2:
            return 1;
        }
        return 1;
    }
    /**
     * Indices outside 0..11 return OUTOFRANGE.
     */
    String unitStr() {
        switch (unitIndex) {
        case 1:
        return "m3/min";
        case 2:
        return "m3/h";
        case 3:
        return "l/s";
        case 4:
        return "l/min";
        case 5:
        return "l/h";
        case 6:
        return "usgal/s";
        case 7:
        return "usgal/m";
        case 8:
        return "usgal/h";
        case 9:
        return "ukgal/s";
        case 10:
        return "ukgal/m";
        case 11:
        return "ukgal/h";
        case 0:
        return "m3/s";
    }
        return OUTOFRANGE;
    }
    /**
     * Multiplies a litres-per-hour value into the selected unit, e.g. 1500 l/h × 0.001 = 1.5 m3/h;
     * index 5 and any unknown index keep 1.0.
     */
    double unitKoef()
    {
        double x = 1.0;
        switch( unitIndex )
        {
            case 0://m3/s
                x = 2.7777778655035945E-7;
                break;
            case 1://m3/min
                x = 1.6666666851961054E-5;
                break;
            case 2://m3/h
                x = 0.0010000000474974513;
                break;
            case 3://l/s
                x = 2.7777778450399637E-4;
                break;
            case 4://l/min
                x = 0.01666666753590107;
                break;
            case 6://usgal/s
                x = 7.338112482102588E-5;
                break;
            case 7://usgal/min
                x = 0.004402867518365383;
                break;
            case 8://usgal/h
                x = 0.2641720473766327;
                break;
            case 9://ukgal/s
                x = 6.110256799729541E-5;
                break;
            case 10://ukgal/min
                x = 0.003666154108941555;
                break;
            case 11://ukgal/h
                x = 0.219969242811203;
                break;
        }
        return x;
    }
    /**
     * dm selects 0..4 decimals, and any other value returns OUTOFRANGE. String.format uses the
     * default locale, so the decimal separator may be a comma.
     */
    String doubleToStr(double r, byte dm)
    {
        String ret = OUTOFRANGE;

        switch (dm)
        {
            case 0:
                ret = String.format("%1.0f", r);
                break;
            case 1:
                ret = String.format("%3.1f", r);
                break;
            case 2:
                ret = String.format("%4.2f", r);
                break;
            case 3:
                ret = String.format("%5.3f", r);
                break;
            case 4:
                ret = String.format("%6.4f", r);
                break;
        }
        return ret;
    }
    /**
     * Example: value 1234.5 with unitIndex 2 gives 1.2345 m3/h, printed with one decimal as 1.2;
     * values below MINFLOW or above MAXFLOW give OUTOFRANGE.
     */
    String valueStr()
    {
        double r = value;
        if( (!(r < Flow.MINFLOW)) && (!(r > Flow.MAXFLOW)) ) return doubleToStr(r * unitKoef(), unitDm());
        return OUTOFRANGE;
    }

    String valueStr(double r)
    {
        if( (!(r < Flow.MINFLOW)) && (!(r > Flow.MAXFLOW)) ) return doubleToStr(r * unitKoef(), unitDm());
        return OUTOFRANGE;
    }

    String requestedFlowValueStr()
    {
        double r = requestedValue;
        if( (!(r < Flow.MINFLOW)) && (!(r > Flow.MAXFLOW)) ) return doubleToStr(r * unitKoef(), unitDm());
        return OUTOFRANGE;
    }

    /**
     * Returns an empty string until a positive requested value exists. Otherwise value 50 with
     * requestedValue 40 gives 125 percent, printed as "125", and results of 1000 or more give
     * OUTOFRANGE.
     */
    String lambdaValueStr()
    {
        double r = value;
        if( (!(r < Flow.MINFLOW)) && (!(r > Flow.MAXFLOW)) )
        {
            r = requestedValue;
            if(r <= MINFLOW ) return "";   //dokud neprijde, tak neukazuj
            r = value / requestedValue * 100.0;
            if(r < MAXLAMBDA) return doubleToStr(r, (byte) 0);
        }
        return OUTOFRANGE;
    }
    /**
     * Unlike lambdaValueStr(), this skips the range check on value and returns 0.0 instead of
     * dividing by a non-positive requested value.
     */
    double lambdaValue()
    {
        double r = requestedValue;
        if(r <= MINFLOW ) return 0.0;   //nedelit nulou
        return value / requestedValue * 100.0;
    }
    /**
     * Parses s as a number in the current display unit and stores it in litres per hour, e.g.
     * "1.5" in m3/h becomes 1500. Double.valueOf expects a dot regardless of locale and throws
     * NumberFormatException on other text, leaving value unchanged.
     */
    double fromStr(String s) {
        double d;
        d = Double.valueOf(s);
        value = d / unitKoef();
        return value;
    }
    /**
     * MAXFLOW converted into the display unit.
     */
    double max()
    {
        return MAXFLOW * unitKoef();
    }
    String captionStr(String s)
    {
        return s + " [" + unitStr() + "]";
    }
    /**
     * Reads the R.string.flow resource through the context, so the context passed to the
     * constructor must not be null here.
     */
    String captionStr()
    {
        return context.getString(R.string.flow) + " [" + unitStr() + "]";
    }
}
