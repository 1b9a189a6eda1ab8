/*
 * Holds a concentration percentage with fixed limits from 20 to 60 and a default text of "25". It
 * formats the value with one decimal place and builds captions ending in " [%]".
 */
package cz.peltetix.android.T650;

import android.content.Context;

public class Concentration {

	public static final String T650_CONCENTRATION = "T650_concentration";	
	public static final String CONCENTRATION = "concentration";
	// Initial string
	public final static String CONCENTRATION_DEFAULT	= "25";	
	// Minimal value
	public final static double MIN = 20;
	// Maximal value
	public final static double MAX = 60;
	public double value = 0;	
	private Context context;
	
	Concentration(Context c) {
		context = c;
	}

	String valueStr() {
		// String.format without a Locale uses the default one, so 25 may show as "25.0" or "25,0".
		return String.format("%2.1f", value);
	}

	String captionStr(String s) {
		return s + " [%]";
	}

	String captionStr() {
		return context.getString(R.string.concentration) + " [%]";
	}
	
	double fromStr(String s) { 
		// Also stores the parsed number in value; Double.valueOf throws NumberFormatException on
		// bad text.
		return value = Double.valueOf(s);
	}
	
}
