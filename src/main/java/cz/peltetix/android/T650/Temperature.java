/*
 * Holds one temperature in an internal scale that equals degrees Celsius for unit indexes 0–2 (°C,
 * °F, K) and converts it to and from the display unit in unitIndex. fromStr maps typed text with
 * (x - unitKoef2) / unitKoef. valueStr maps back with value * unitKoef + unitKoef2 at one decimal.
 * It also defines preference keys and defaults.
 */
package cz.peltetix.android.T650;

import android.content.Context;

public class Temperature
{
	public final static String T650_TEMPERATURE = "T650_temperature";
	public final static String TEMPERATURE = "temperature";
	public final static String TEMPERATURE_UNIT = "temperature_unit";
	public final static String TEMPERATURE_DEFAULT = "20";
	public final static String TEMPERATURE_UNIT_DEFAULT = "0";

	public final static String OUTOFRANGE = "-----";

	/**
	 * Lies below MINTEMPER, so valueStr shows it as OUTOFRANGE.
	 */
	public final static double NOTEMPER = -1000;

	public final static double MINTEMPER = -20;
	public final static double MAXTEMPER = 200;

	public int unitIndex = 0;
	public double value = 0;


	Context context;


	Temperature(Context c)
	{
		context = c;
		value = Double.valueOf(TEMPERATURE_DEFAULT);
		isMeasured = false;
	}

	public boolean isMeasured = false;


	/**
	 * Example: "32" with unitIndex 1 gives (32 - 32) / 1.8 = 0. Bad text throws
	 * NumberFormatException before value is assigned.
	 */
	double fromStr(String text)
	{
		value = Double.valueOf(text);
		value -= unitKoef2();
		value /= unitKoef();

		return value;
	} // fromStr



	String unitStr()
	{
		switch (unitIndex)
		{
		case 0: return "°C";

		case 1: return "°F";

		case 2: return "K";

		}

		return "---";
	}

	/**
	 * Only 0–4 decimals are supported; any other count yields OUTOFRANGE. String.format uses the
	 * default locale, so the separator may be a comma.
	 */
	String doubleToStr(double value, byte decimals)
	{
		String result = "";


		switch (decimals)
		{
		case 0: result = String.format("%1.0f", value); break;

		case 1: result = String.format("%3.1f", value); break;

		case 2: result = String.format("%4.2f", value); break;

		case 3: result = String.format("%5.3f", value); break;

		case 4: result = String.format("%6.4f", value); break;

		default: result = OUTOFRANGE;
		}

		return result;
	}


	String valueStr()
	{	
		// The test is on the internal value. Anything under -20 shows "-----" in every unit.
		if (value < MINTEMPER)
			return OUTOFRANGE;
		else
			return doubleToStr(value * unitKoef() + unitKoef2(), (byte) 1);
	}



	double unitKoef()
	{
		switch (unitIndex)
		{
		case 0: return 1.0;

		case 1: return 1.8;

		case 2: return 1.0;
		}

		// An unknown unit index converts with factor 1 and offset 0, leaving the value unchanged.
		return 1;
	}

	double unitKoef2()
	{
		switch (unitIndex)
		{
		case 0: return 0;

		case 1: return 32;

		case 2: return 273.15;
		}

		return 0;
	}


	// vrátí caption včetně jednotky v []
	String captionStr(String caption)
	{
		caption += " [";
		caption += unitStr();
		caption += "]";

		return caption;
	}

	// vrací typický caption popisující teplotu
	String captionStr()
	{
		String result;

		result = context.getString(R.string.temperature);

		result += " [";
		result += unitStr();
		result += "]";

		return result;
	}


	String captionStrMeasure()
	{
		String result;

		result = context.getString(R.string.temperature);

		result += " [";
		result += unitStr();
		result += "]";

		return result;
	}

} // class Temperature
