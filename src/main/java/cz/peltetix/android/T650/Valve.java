/*
 * Models one valve: it loads a valve's type, presetting range and coefficient table from an XML
 * asset, turns the current presetting n into flow characteristics, and uses them to compute flow
 * from pressure, pressure from flow, warning messages and display text. The constructor sets
 * defaults and the asset location names, and loadValve reads the file, resets state through
 * initValve, clamps n and calls calculateKv. After changing n or isDirectKv, calculateKv must run
 * before calculateFlow, calculatePressureLoss or the message methods, because those read kv, kvs,
 * acko, dp, dp1, dpm and nominalFlow from the last calculateKv. The type code picks the branch in
 * nearly every method, and isDirectKv overrides it with a single Kv value. Medium values passed in
 * supply the correction factor that every flow and pressure formula divides or multiplies by.
 */
package cz.peltetix.android.T650;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Valve {
	/**
	 * Type codes are matched against the integer read from the Type tag, and each one selects
	 * branches in calculateKv, calculateFlow, the message methods and the has-methods.
	 */
	public final static byte COMMON_VALVE = 0;
	public final static byte RANGE_1_2 = 1;
	public final static byte MEASURING_ORIFICE = 2;
	public final static byte SHUT_OFF_VALVE = 3;
	public final static byte VALVE_PLUS_MES_ORF = 4;
	public final static byte BROEN_VALVE = 5;
	public final static byte REGUL_DANFOSS = 6;
	public final static byte TEST_DANFOSS = 7;
	public final static byte DANFOSS_MSV_BD_TYPE = 8;
	public final static byte DANFOSS_MSV_O_TYPE = 9;
	public final static byte DIRECT_KV_TYPE = 10;
	public final static byte COMMON_STEP_025 = 11;
	public final static byte COMMON_STEP_05 = 12;
	public final static byte COMMON_STEP_1 = 13;
	public final static byte DIRECT_CV = 14;
	public final static byte VALVE_PLUS_MES_ORF_PRESET = 15;
	public final static byte FLOW_CON_REGULATOR_VALVE = 16;
	public final static byte DANFOSS_ABQM_V2 = 17;
	public final static byte DANFOSS_ABQM_DN10_DN32 = 18;
	public final static byte DANFOSS_ABQM_DN40_DN100 = 19;
	public final static byte DANFOSS_ABQM_DN125_DN250 = 20;
	public final static byte MMA_TOV = 21;
	public final static byte HERZ_SMART_4006 = 22;
	public final static byte AFRISO_SZF = 23;
	public final static byte TA_MODULATOR = 24;
	public final static byte FRESE_OPTIMA = 25;
	public final static byte OVENTROP_QTZ = 26;          
	public final static byte DANFOSS_ABQM40_DN10_DN32 = 27;
	public final static byte DANFOSS_ABQM40_DN40_DN250 = 28;
	public final static byte DANFOSS_ABQM_NOVOCON_DN10_DN32 = 29;
	public final static byte DANFOSS_ABQM_NOVOCON_DN40_DN100 = 30;
	public final static byte HYDRONIX_FILTER = 31;
	public final static byte SCHNEIDER_SMARTX_DN10_DN32 = 32;
	public final static byte SCHNEIDER_SMARTX_DN40_DN250 = 33;
	public final static byte IVAR_REGULATOR_WITHOUT_PRESET = 34;
	/**
	 * Length of koef. The K01 to K17 tags fill indices 0 to 16; polynom5 at offset 10 reaches
	 * index 14, and several types read single constants at 15 and 16.
	 */
	public final static byte MAX_KOEF = 30;
	
	/**
	 * Sentinel returned by calculateFlow and calculatePressure when no value applies. NOSETPRESET
	 * has the same value, and presettingStr treats any n at or below it as an unset presetting.
	 */
	public final static double NOFLOW = -1000;
	public final static double NOSETPRESET = -1000;
	public final static float DIRECT_KV_DEFAULT = 1;
	public final static double DIRECT_KV_MIN = 0;
	public final static double DIRECT_KV_MAX = 50000;

	public final static float PRESETTING_DEFAULT = 5;
	public final static String PRESETTING = "presetting";
	public final static String PRESETTING2 = "presetting2";
	public final static String DIRECT_KV = "direct_kv";
	public final static String DIRECT_KV2 = "direct_kv2";
	public final static String VALVE = "valve";
	public final static String MANUFACTURER = "manufacturer";
	public final static String IS_DIRECT_KV = "is_direct_kv";
	public final static String IS_DIRECT_KV2 = "is_direct_kv2";
	public final static String INITIAL_PRESETTING = "initial_presetting";

	public final static String CONNECTION_TYPE = "connection_type";
	public final static String CONNECTION_TYPE2 = "connection_type2";
	public final static int NO_CONNECTION_TYPE = 0;
	/**
	 * This refers to a constant declared below; because that constant is a compile-time constant,
	 * the default is already 12, the P1P2 code.
	 */
	public final static int CONNECTION_TYPE_DEFAULT = Valve.DANFOSS_CONNECTION_TYPE_P1P2;
	/**
	 * The digits of each connection code match the port pair in its label: 12 is P1P2, 13 is P1P3
	 * and 23 is P2P3.
	 */
	public final static byte DANFOSS_CONNECTION_TYPE_P1P2 = 12;
	public final static byte DANFOSS_CONNECTION_TYPE_P1P3 = 13;
	public final static String CONNECTION_P1_P2_STR = "P1P2";
	public final static String CONNECTION_P1_P3_STR = "P1P3";
	public final static byte DANFOSS_CONNECTION_TYPE_P2P3 = 23;
	public final static String CONNECTION_P2_P3_STR = "P2P3";

	public final static int FLOW_COEFFICIENT_KV = 0;
	public final static int FLOW_COEFFICIENT_CV = 1;


	public final static float REQUESTED_FLOW_DEFAULT = 100;
	public final static String REQUESTED_FLOW = "requested_flow";

	/**
	 * Exponent for the power-law types. calculateKv takes it from a cubic in n or from koef[14],
	 * and calculateFlow and calculatePressureLoss raise a ratio to it or to its reciprocal.
	 */
	public double acko;

	public boolean isDirectKv;
	/**
	 * Values from the K tags. Most types read them as up to three five-term groups (0-4, 5-9,
	 * 10-14), chosen by where n falls against nDiv, plus single constants at 15 and 16; the cubic
	 * types use four-term groups instead.
	 */
	public double[] koef;
	/**
	 * The current presetting. Depending on type it is a position, a percentage, or the Kv itself;
	 * checkN keeps it within nMin..nMax.
	 */
	public double n;
	public double nMin;
	public double nMax;
	/**
	 * Width of each polynomial segment. Segment borders sit at nDiv and 2*nDiv, shifted by nMin
	 * for some types.
	 */
	public double nDiv;
	public double tempN;
	public String name;
	public String description;
	public int type;
	/**
	 * Flow coefficient at n. kvs is usually the value at nMax or a fixed constant, and kvMax is
	 * only set from koef[14] for one type.
	 */
	public double kv;
	
	public double kvMax;
	public double kvs;
	
	/**
	 * Pressure thresholds whose meaning depends on type. calculateKv sets the numbers, but never
	 * the Str companions, which presettingStr prints as they stand.
	 */
	public double dp;
	public String dpStr;
	public double dp1;
	public double dpm;
	public String dpmStr;
	
	public double directKv;
	public double qSet;
	public String qSetStr;
	/**
	 * Either a fixed flow returned by the regulator branches of calculateFlow or the base of qSet,
	 * which is nominalFlow*n*0.01.
	 */
	public double nominalFlow;
	public String nominalFlowStr; 
	public double minimalFlow;
	public String minimalFlowStr;

	public String valveFileStr;
	public String manufacturerStr;
	public String image;
	public String group;
	
	/**
	 * Presetting shown by initialPresettingStr. checkNInitial clamps it just as checkN clamps n.
	 */
	public double nInitial;
	public int connectionType;
	/**
	 * Static, so changing it changes the Cv conversion for every Valve.
	 */
	public static double koefKvCv = 1.156; // Cv = 1.156*Kv

	/**
	 * Defaults to 0, which equals FLOW_COEFFICIENT_KV, so Kv is shown until setFlowCoefficient is
	 * called; any other value selects Cv.
	 */
	private int flowCoefficient;

    Context context;
	
	/**
	 * Seeds defaults, then initValve overwrites type, koef, nMin, nMax, nDiv and image, so after
	 * construction the range is 0 to 1000 with n at 1. loadValve must still be called to read real
	 * coefficients.
	 */
	Valve (Context context) {
		super();
		nominalFlow = 1000;
		nominalFlowStr = "";
		minimalFlow = 1000;
		minimalFlowStr = "";
		qSet = 0;
		qSetStr = "";
		directKv = 1000;
		n = 1;
		kv = 1;
		kvMax = 1;
		kvs = 1;
		dp = 0;
		dpStr = "";
		dp1 = 1;
		dpm = 0;
		dpmStr = "";
		nMin = 1;
		nMax = 8;
		nDiv = 2;
		image="";
		valveFileStr = "";
		manufacturerStr = "";
		description = "";
		type = COMMON_VALVE;
		acko=1;
		koef = new double[MAX_KOEF];
		isDirectKv = false;
        this.context = context;
        initValve();

        manufacturerStr = context.getString(R.string.default_manufacturer);
        // The default valve file name uses '@' where a space belongs.
        valveFileStr = context.getString(R.string.default_valve).replace('@', ' ');
        group = context.getString(R.string.default_group);
    }
	/**
	 * backupPresetting and restorePresetting share tempN, so the calls must come in pairs and
	 * cannot nest.
	 */
	void backupPresetting() {
		tempN = n;
	}
	void restorePresetting() {
		n = tempN;
	}
	/**
	 * Maps n linearly to 0-100, and the 0.1 keeps values such as 24.9999 from truncating down.
	 * Example: nMin=0, nMax=8, n=2 gives 25.1, so 25. If nMax equals nMin and n is clamped, 0/0 is
	 * NaN and the cast yields 0.
	 */
	int presettingToPercent() {
		return (int)(((n-nMin)/(nMax-nMin)*100)+0.1);
	}
	/**
	 * Inverse of presettingToPercent, using double division. Example: nMin=1, nMax=8, percent=50
	 * gives 1+0.07*50=4.5.
	 */
	double percentToPresseting(int percent) {
		return nMin + (nMax-nMin)/100*percent;
	}
	/**
	 * Runs before parsing, so a file that omits a K or A tag gets 0 or the default range here, not
	 * the previous valve's value. It does not touch n, isDirectKv or the flow fields.
	 */
	void initValve() {
		for (int i = 0; i < MAX_KOEF; i++)
			koef[i] = 0;
		type = COMMON_VALVE;
		nMin = 0;
		nMax = 1000; 
		nDiv = 1000;
		image = "";
	}
	/**
	 * Returns true only when the asset opened and parsed. Any failure returns false, while the
	 * loop only assigns fields field by field, so fields already read keep their values.
	 */
	boolean loadValve() {
		InputStream in = null;
		try { 
			// Without both names no asset path can be built.
			if (manufacturerStr.length() == 0)
				return false;
			if (valveFileStr.length() == 0)
				return false;
			
	        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        factory.setNamespaceAware(false);
	        XmlPullParser xpp = factory.newPullParser();
	        
	        String fileName = "Valves/"+manufacturerStr+"/"+valveFileStr;

	        // Set before opening, so a failed open still leaves a usable description; a successful
	        // parse sets it again below.
	        description = manufacturerStr+" "+valveName();
				
	        AssetManager am=context.getAssets();
	        // Three asset locations are tried in order: the current folder, the old folder with
	        // runs of spaces collapsed, and that collapsed name with its first space removed.
	        try {
				in = am.open(fileName);
			} catch (Exception e) {
		        fileName = "ValvesOld/"+manufacturerStr+"/"+valveFileStr;
		        try {
		        	// fileName is reassigned here, so the third attempt receives the already
		        	// collapsed name.
		        	fileName = fromOldFileName(fileName);
					in = am.open(fileName);
				} catch (Exception e1) {
			        try {
						in = am.open(fromOldFileName2(fileName));
					} catch (Exception e2) {
				    	return false;
					}
				}
			}
			// A valve loaded from a file is never direct Kv; this clears any direct setting from
			// earlier.
			isDirectKv = false;

            // The asset files are read as UTF-16.
            xpp.setInput(in, "UTF-16");
            int eventType = 0;
            
            String tag = "";
            String text = "";
            
            initValve();
            name = valveName();
            description = manufacturerStr+" - "+valveName();
            
            // Keeps the name of the latest start tag and gives each non-blank text node to it. End
            // tags do not reset it, so whitespace between elements is ignored only because of the
            // trim and length check.
            while (eventType != XmlPullParser.END_DOCUMENT) {
            	if (eventType == XmlPullParser.START_TAG) {
            		tag = xpp.getName().trim();
            		Log.d(toString(), "Tag: "+tag);
                }
            	if (eventType == XmlPullParser.TEXT) {
            		text = xpp.getText().trim();
                 	if (text.length() > 0) {
                		Log.d(toString(), "Parse Text "+text);
                		if (tag.equals("Name"))
                			name = text;
                 		if (tag.equals("Desc"))
                 			description = addSpaceDN(text);
                 		if (tag.equals("Img"))
                 			image = text;
                 		if (tag.equals("Type"))
                 			type = Integer.valueOf(text);
                 		// Numeric tags accept a comma as the decimal separator, so "1,5" becomes
                 		// 1.5 before parsing.
                 		if (tag.equals("A01")) {
                      		text = text.replace(',', '.');
                 			nMin = Double.valueOf(text).doubleValue();
                 		}
                 		if (tag.equals("A02")) {
                      		text = text.replace(',', '.');
                 			nMax = Double.valueOf(text).doubleValue();
                 		}
                 		if (tag.equals("A03")) {
                      		text = text.replace(',', '.');
                 			nDiv = Double.valueOf(text);
                 		}
                 		// Tags K01 to K17 fill koef[0] to koef[16] one to one.
                 		if (tag.equals("K01")) {
                      		text = text.replace(',', '.');
                 			koef[0] = Double.valueOf(text);
                 		}
                 		if (tag.equals("K02")) {
                      		text = text.replace(',', '.');
                 			koef[1] = Double.valueOf(text);
                 		}
                 		if (tag.equals("K03")) {
                      		text = text.replace(',', '.');
                 			koef[2] = Double.valueOf(text);
                 		}
                 		if (tag.equals("K04")) {
                      		text = text.replace(',', '.');
                 			koef[3] = Double.valueOf(text);
                 		}
                 		if (tag.equals("K05")) {
                      		text = text.replace(',', '.');
                 			koef[4] = Double.valueOf(text);
                 		}
                 		if (tag.equals("K06")) {
                      		text = text.replace(',', '.');
                 			koef[5] = Double.valueOf(text);
                 		}
                 		if (tag.equals("K07")) {
                      		text = text.replace(',', '.');
                 			koef[6] = Double.valueOf(text);
                 		}
                 		if (tag.equals("K08")) {
                      		text = text.replace(',', '.');
                 			koef[7] = Double.valueOf(text);
                 		}
                 		if (tag.equals("K09")) {
                      		text = text.replace(',', '.');
                 			koef[8] = Double.valueOf(text);
                 		}
                 		if (tag.equals("K10")) {
                      		text = text.replace(',', '.');
                 			koef[9] = Double.valueOf(text);
                 		}
                 		if (tag.equals("K11")) {
                      		text = text.replace(',', '.');
                 			koef[10] = Double.valueOf(text);
                 		}
                 		if (tag.equals("K12")) {
                      		text = text.replace(',', '.');
                 			koef[11] = Double.valueOf(text);
                 		}
                 		if (tag.equals("K13")) {
                      		text = text.replace(',', '.');
                 			koef[12] = Double.valueOf(text);
                 		}
                 		if (tag.equals("K14")) {
                      		text = text.replace(',', '.');
                 			koef[13] = Double.valueOf(text);
                 		}
                 		if (tag.equals("K15")) {
                      		text = text.replace(',', '.');
                 			koef[14] = Double.valueOf(text);
                 		}
                 		if (tag.equals("K16")) {
                      		text = text.replace(',', '.');
                 			koef[15] = Double.valueOf(text);
                 		}
                 		if (tag.equals("K17")) {
                      		text = text.replace(',', '.');
                 			koef[16] = Double.valueOf(text);
                 		}
                 	}
                }
                eventType = xpp.next();
                Log.d(toString(), "NEXT "+text);
            }
            System.out.println("End document");

            if (type == DIRECT_KV_TYPE)
            	description = "Direct Kv";

            // Clamping first means the polynomials in calculateKv are evaluated only within the
            // file's range.
            checkN();
            calculateKv();
            
        } catch (IOException e) {
        	return false;
        } catch (XmlPullParserException e) {
        	return false;
		} finally {
			// Closing is attempted on every path, and a failure to close is ignored.
			try { if (in != null) in.close(); } catch (IOException e) { }
		}
		return true;
	}
	/**
	 * Horner evaluation of koef[idxKoef] + koef[idxKoef+1]*n + ... + koef[idxKoef+4]*n^4. Example:
	 * koef[0..4]=1,2,0,0,0 and n=3 give y=0,0,0,2, then 2*3+1=7.
	 */
	double polynom5(double n, int idxKoef) {
		double x = n;
		double y = 0;
		for (int i = 4; i >= 0; i--) {
			y = y*x + koef[i+idxKoef];
		}
		return y;
	}
	/**
	 * Cubic counterpart of polynom5, using the four coefficients from koef[idxKoef].
	 */
	double polynom4(double n, int idxKoef) {
		double x = n;
		double y = 0;
		for (int i = 3; i >= 0; i--) {
			y = y*x + koef[i+idxKoef];
		}
		return y;
	}
	/**
	 * Computes floor(2d+0.95)/2, which rounds up to the next half unless d is within 0.025 above a
	 * half step. Example: 2.3 gives round(5.05)=5, so 2.5; 2.0 gives round(4.45)=4, so 2.0.
	 */
	double round05(double d) {
		return Math.round(d*2+0.45)/2.0;
	}
	/**
	 * Recomputes derived values from n and koef for the current type. Types with no case here, and
	 * DIRECT_CV, keep whatever values they already had.
	 */
	void calculateKv() {
		if (isDirectKv)  {
			// A direct value bypasses the type table completely, making kv and kvs the same
			// number.
			kvs = kv = directKv;
			return;
		}
		switch (type) {
		case VALVE_PLUS_MES_ORF_PRESET: 
			kvMax=koef[14];
			kvs=koef[15];
			break;
		case MEASURING_ORIFICE:
		case SHUT_OFF_VALVE:
		case TEST_DANFOSS:
			kvs=koef[15];
			kv=kvs;
			break;
		// Linear in n. Example: koef[0]=1, koef[1]=3, n=2 gives kv=kvs=7.
		case RANGE_1_2:
			kvs=kv=n*koef[1]+koef[0];
			break;
		case VALVE_PLUS_MES_ORF:
			// Three five-term segments. With nDiv=2, n=1 uses koef[0..4], n=3 uses koef[5..9] and
			// n=4 uses koef[10..14].
			if (n<nDiv) kv=polynom5(n,0); else if (n<2*nDiv) kv=polynom5(n,5); else kv=polynom5(n,10);
			kvs=koef[15];
			break;
		case COMMON_STEP_1:
		case COMMON_STEP_025:
		case COMMON_STEP_05:
			if (n<nDiv) kvs=kv=polynom5(n,0); else if (n<2*nDiv) kvs=kv=polynom5(n,5); else kvs=kv=polynom5(n,10);
			break;
		case COMMON_VALVE:
			if (n<nDiv) kv=polynom5(n,0); else if (n<2*nDiv) kv=polynom5(n,5); else kv=polynom5(n,10);
			// kvs applies the same segment choice to nMax, giving the fully open value.
			if (nMax<nDiv) kvs=polynom5(nMax,0); else if (nMax<2*nDiv) kvs=polynom5(nMax,5); else kvs=polynom5(nMax,10);
			break;
		case BROEN_VALVE:
			if (n<nDiv) kv=polynom5(n,0); else if (n<2*nDiv) kv=polynom5(n,5); else kv=polynom5(n,10);
			kvs=koef[15];
			break;
		// Two cubic pieces split at nDiv: kv from koef[0..3] or koef[4..7], and acko from
		// koef[8..11] or koef[12..15].
		case DANFOSS_MSV_BD_TYPE:
			if (n<nDiv) {
				kv=polynom4(n,0);
				acko=polynom4(n,8);
			} else {
				kv=polynom4(n,4);
				acko=polynom4(n,12);
			}
			if (nMax<nDiv) kvs=polynom4(nMax,0); else kvs=polynom4(nMax,4);
			break;
		case DANFOSS_MSV_O_TYPE:
			kvs=kv=koef[15];
			acko=koef[14];
			break;
		case DIRECT_KV_TYPE:
			// Here the presetting itself is the Kv.
			kvs=kv=n;
			break;
		case DANFOSS_ABQM_V2:
			// Segment borders are offset by nMin. Example: nMin=10, nDiv=20 gives borders at 30
			// and 50.
			if (n<(nDiv+nMin)) kv=polynom5(n,0); else if (n<(2*nDiv+nMin)) kv=polynom5(n,5); else kv=polynom5(n,10);
			if (nMax<(nDiv+nMin)) kvs=polynom5(nMax,0); else if (nMax<(2*nDiv+nMin)) kvs=polynom5(nMax,5); else kvs=polynom5(nMax,10);
			break;
		case REGUL_DANFOSS:
			kvs=kv=koef[15];
			// The two thresholds come from polynomials in n scaled by 1000, and the fixed flow
			// comes from koef[10].
			dp=polynom5(n,0)*1000;
			dp1=polynom5(n,5)*1000;
			nominalFlow=koef[10];
			break;
		case DANFOSS_ABQM40_DN10_DN32:
		case DANFOSS_ABQM40_DN40_DN250:
			if (n<nDiv) kv=polynom5(n,0); else if (n<2*nDiv) kv=polynom5(n,5); else kv=polynom5(n,10);
			if (nMax<nDiv) kvs=polynom5(nMax,0); else if (nMax<2*nDiv) kvs=polynom5(nMax,5); else kvs=polynom5(nMax,10);
			nominalFlow=koef[15];
			// n is a percentage of nominalFlow. Example: nominalFlow=400 and n=50 give qSet=200.
			qSet=nominalFlow*n*0.01;
			break;
		case DANFOSS_ABQM_DN10_DN32:
		case DANFOSS_ABQM_NOVOCON_DN10_DN32:
			kvs=kv=koef[15];
			dp=polynom5(n,0)*1000;
			dp1=polynom5(n,5)*1000;
			nominalFlow=koef[10];
			break;
		case DANFOSS_ABQM_DN40_DN100:
		case DANFOSS_ABQM_NOVOCON_DN40_DN100:
			if (n<(nDiv+nMin)) kv=polynom5(n,0); else if (n<(2*nDiv+nMin)) kv=polynom5(n,5); else kv=polynom5(n,10);
			if (nMax<(nDiv+nMin)) kvs=polynom5(nMax,0); else if (nMax<(2*nDiv+nMin)) kvs=polynom5(nMax,5); else kvs=polynom5(nMax,10);
			// kvs is rounded up to a half step by round05.
			kvs=round05(kvs);
			nominalFlow=koef[15];
			dpm = koef[16];
			qSet=nominalFlow*n*0.01;
			break;
		case DANFOSS_ABQM_DN125_DN250:
			if (n<(nDiv+nMin)) kv=polynom5(n,0); else if (n<(2*nDiv+nMin)) kv=polynom5(n,5); else kv=polynom5(n,10);
			if (nMax<(nDiv+nMin)) kvs=polynom5(nMax,0); else if (nMax<(2*nDiv+nMin)) kvs=polynom5(nMax,5); else kvs=polynom5(nMax,10);
			kvs=round05(kvs);
			nominalFlow=koef[15];
			dpm = koef[16];
			qSet=nominalFlow*n*0.01;
			break;
		case MMA_TOV:
			kvs=kv=koef[15];
			nominalFlow=polynom5(n,0);
			dp=polynom5(n,5)*1000;
			break;
		case HERZ_SMART_4006:
			kvs=kv=koef[15];
			// The flow polynomial switches from koef[0..4] to koef[5..9] at nDiv, and the
			// threshold comes from koef[10..14].
			nominalFlow=polynom5(n,n<nDiv?0:5);
			dp=polynom5(n,10)*1000;
			break;
  
		case FLOW_CON_REGULATOR_VALVE:
			dp=koef[15];
			dp1=koef[14];
			kv=1;
			kvs=1;
			// Below 2*nDiv, flow is a quartic from offset 0 or 5. From 2*nDiv up, the nested
			// choice always yields 10, so a cubic from koef[10..13] is used.
			if (n<(2*nDiv)) nominalFlow=polynom5(n,n<nDiv?0:(n<(2*nDiv)?5:10));	else nominalFlow=polynom4(n,n<nDiv?0:(n<(2*nDiv)?5:10));	
			break;
		case FRESE_OPTIMA:			
			kv=polynom5(n,0);
			kvs=polynom5(nMax,0);
			nominalFlow=polynom5(n,5);
			dp=polynom5(n,10);
			break;
		case OVENTROP_QTZ:			
			kv=1;
			kvs=1;
			dp=polynom5(n,n<nDiv?0:5);
			dpm=koef[15];
			// The presetting is the flow value itself.
			nominalFlow=n;
			break;
		case HYDRONIX_FILTER:
			dp=koef[15];
			dp1=koef[16];
			break;
		case SCHNEIDER_SMARTX_DN10_DN32:
			dp=polynom5(n,0);
			dp1=polynom5(n,5);
			// dpm copies dp, so printed dpm and dp always agree for this type.
			dpm=dp;
			minimalFlow=koef[15];
			nominalFlow=koef[16];
			break;
		case SCHNEIDER_SMARTX_DN40_DN250:
			if (n<(nDiv+nMin)) kv=polynom5(n,0); else if (n<(2*nDiv+nMin)) kv=polynom5(n,5); else kv=polynom5(n,10);
			kvs=kv;
			dpm=koef[15];
			nominalFlow=koef[16];
			qSet=nominalFlow*n*0.01;
			break;
		case IVAR_REGULATOR_WITHOUT_PRESET:
			nominalFlow=koef[0];
			dp=koef[1];
			dp1=koef[2];
			dpm=dp;
			break;
		case TA_MODULATOR:
			dpm=koef[16];
			kv=1;
			kvs=1;
			// Two cubic pieces split at nDiv: flow from koef[0..3] or koef[4..7], and the lower
			// pressure threshold from koef[8..11] or koef[12..15].
			if (n<nDiv) {
				nominalFlow=polynom4(n,0);
				dp=polynom4(n,8);
			} else {
				nominalFlow=polynom4(n,4);
				dp=polynom4(n,12);
			}
			break; 
			
		case DIRECT_CV:
			break;
		}
	}
	
	/**
	 * Two separate checks. If nMin exceeds nMax, n ends at nMax.
	 */
	void checkN() {
		if (n<nMin) n = 	nMin;
		if (n>nMax) n = 	nMax;
	}
	void checkNInitial() {
		if (nInitial<nMin) nInitial = 	nMin;
		if (nInitial>nMax) nInitial = 	nMax;
	}
	/**
	 * Connection label shown after the description. Types with a choice return "" when
	 * connectionType is neither P1P2 nor P1P3, for example NO_CONNECTION_TYPE.
	 */
	String connectionStr() {
		switch (type) {
		case SCHNEIDER_SMARTX_DN10_DN32:
			return CONNECTION_P2_P3_STR;
		case SCHNEIDER_SMARTX_DN40_DN250:
			if (connectionType==DANFOSS_CONNECTION_TYPE_P1P2) return CONNECTION_P1_P2_STR; else if (connectionType==DANFOSS_CONNECTION_TYPE_P1P3) return CONNECTION_P1_P3_STR; 
			break;
		case DANFOSS_ABQM_DN10_DN32:
			return CONNECTION_P2_P3_STR;
		case DANFOSS_ABQM_DN40_DN100:
		case DANFOSS_ABQM_DN125_DN250:
			if (connectionType==DANFOSS_CONNECTION_TYPE_P1P2) return CONNECTION_P1_P2_STR; else if (connectionType==DANFOSS_CONNECTION_TYPE_P1P3) return CONNECTION_P1_P3_STR; 
			break;
		case DANFOSS_ABQM40_DN10_DN32:	
		case DANFOSS_ABQM40_DN40_DN250:
			return CONNECTION_P1_P2_STR;
		case DANFOSS_ABQM_NOVOCON_DN10_DN32:
			return CONNECTION_P2_P3_STR;
		case DANFOSS_ABQM_NOVOCON_DN40_DN100:
			if (connectionType==DANFOSS_CONNECTION_TYPE_P1P2) return CONNECTION_P1_P2_STR; else if (connectionType==DANFOSS_CONNECTION_TYPE_P1P3) return CONNECTION_P1_P3_STR; 
			break;
		}
		return "";
	}


/**
 * Flow at the given pressure. A negative pressure gives NOFLOW, exactly zero gives 0, and -0.0
 * also gives 0 because only the second test holds. Types whose band checks fail fall through to
 * NOFLOW.
 */
double calculateFlow(double pressure, Medium medium, Temperature temperature, Concentration concentration) {
	if (pressure<0) return NOFLOW;
	if (pressure <= 0.0) return 0;
	
	if (type == HYDRONIX_FILTER)
		return NOFLOW; 

	if (isDirectKv) 
	    return Math.sqrt(pressure*10/medium.koef(temperature,concentration)) * kvs;
	double p_100Pa = pressure*10;
	switch (type) {
	// Regulator branches return a fixed flow scaled by koefABQM while pressure is inside their
	// band, and NOFLOW otherwise.
	case FLOW_CON_REGULATOR_VALVE:
		if (pressure>dp && pressure < dp1)
			return nominalFlow*medium.koefABQM(temperature, concentration);
		break;	
	case TA_MODULATOR:
		if (pressure > dp && pressure < dpm)
			return nominalFlow*medium.koefABQM(temperature, concentration);
		break;
	case REGUL_DANFOSS:
		if (pressure>dp)
			return n*0.01*nominalFlow*medium.koefABQM(temperature, concentration);
		break;
	case DANFOSS_ABQM_DN10_DN32:
		if (pressure>dp)
			return n*0.01*nominalFlow*medium.koefABQM(temperature, concentration);
		break;
	case DANFOSS_ABQM_NOVOCON_DN10_DN32:	
		if (pressure>dp1)
			return n*0.01*nominalFlow*medium.koefABQM(temperature, concentration);
		break;
	case SCHNEIDER_SMARTX_DN10_DN32:
		if (pressure>dp)
			return n*0.01*nominalFlow*medium.koefABQM(temperature, concentration);
		break;
	case DANFOSS_ABQM_DN40_DN100:
	case DANFOSS_ABQM_DN125_DN250:
	case DANFOSS_ABQM_NOVOCON_DN40_DN100:
		// This branch and the others that set qSet refresh it from the current n, so calculateFlow
		// also updates qSet.
		qSet=nominalFlow*n*0.01;
		if (connectionType == DANFOSS_CONNECTION_TYPE_P1P3) {
			if (pressure>dpm)
				return n*0.01*nominalFlow*medium.koefABQM(temperature, concentration);
			else
				return NOFLOW;
		}
		return kv*Math.sqrt(p_100Pa/medium.koef(temperature,concentration));
	case SCHNEIDER_SMARTX_DN40_DN250:
		qSet=nominalFlow*n*0.01;
		if (connectionType == DANFOSS_CONNECTION_TYPE_P1P3)
			return NOFLOW;
		return kv*Math.sqrt(p_100Pa/medium.koef(temperature,concentration));
	case DANFOSS_MSV_BD_TYPE:
	case DANFOSS_MSV_O_TYPE:
		// Power law: kv*1000*(pressure/100000/factor)^acko. Example: pressure=100000 and factor 1
		// give kv*1000.
		return kv*1000.0*Math.exp(Math.log(pressure/100000.0/medium.koef(temperature,concentration))*acko);
	case MMA_TOV:
	case HERZ_SMART_4006:
		if (pressure>dp)
			return nominalFlow;
		break;	
	case BROEN_VALVE:
	case VALVE_PLUS_MES_ORF_PRESET:
		return kvs*Math.sqrt(p_100Pa/medium.koef(temperature,concentration));
	case FRESE_OPTIMA:
		if (pressure>dp)
			return nominalFlow*medium.koef(temperature,concentration);
		return kv*Math.sqrt(p_100Pa/medium.koef(temperature,concentration));
	case OVENTROP_QTZ:   
		if (pressure>=dp && pressure<=dpm)
			return nominalFlow*medium.koef(temperature,concentration);
		break;
	case DANFOSS_ABQM40_DN10_DN32:
	case DANFOSS_ABQM40_DN40_DN250:	
		qSet=nominalFlow*n*0.01;
		return kv*Math.sqrt(p_100Pa/medium.koef(temperature,concentration));
	case IVAR_REGULATOR_WITHOUT_PRESET:
		if (pressure>=dp) {
			if (pressure<=dp1)
				return nominalFlow*medium.koefABQM(temperature, concentration);
		}
		break;
	// Kv relation flow = kv*sqrt(10*pressure/factor), used for every type without its own case.
	default:
		return kv*Math.sqrt(p_100Pa/medium.koef(temperature,concentration));
	}
	return NOFLOW;
}
/**
 * The pressure needed to carry a flow through a resistance rv given by the caller; kv is not read.
 * The four listed types return NOFLOW, and all others use the same formula as the direct branch.
 */
double calculatePressure(double rv, double flow, Medium medium, Temperature temperature, Concentration concentration) {
	if (flow<0) return NOFLOW;
	if (flow <= 0.0) return 0;
	double cp = 0;
	if (isDirectKv) {
		// rv is a resistance (1/Kv). Result is 0.1*(flow*k*rv)^2. Example: flow=2, k=1, rv=5
		// gives 10.
		cp = flow*medium.koef(temperature,concentration)*rv;
		return ((cp*cp)*0.1);
	}
	switch (type) {
	case REGUL_DANFOSS:
	case DANFOSS_MSV_O_TYPE:
	case MMA_TOV:
	case HERZ_SMART_4006:
		return NOFLOW;
	}
	cp = flow*medium.koef(temperature,concentration)*rv;
	return ((cp*cp)*0.1);
}
/**
 * Inverse of the Kv flow formula. -1E9 marks invalid input, kv at or below zero, or a type or
 * connection with no supported loss; callers compare against it, not against NOFLOW.
 */
double calculatePressureLoss(double Flow, Medium medium, Temperature temperature, Concentration concentration) {
	if (Flow<0) return -1E9;
	if (Flow <= 0.0) return 0;
	if (kv <= 0.0) return -1E9;
	switch (type) {
    case COMMON_VALVE:
    case COMMON_STEP_1:
    case COMMON_STEP_025:
    case COMMON_STEP_05:
		// Example: Flow=20, kv=2, factor 1 gives 0.1*100=10, which fed back into calculateFlow
		// returns 20 again.
		return medium.koef(temperature,concentration)*0.1*(na2(Flow/kv));
	case DANFOSS_ABQM40_DN40_DN250:
	case DANFOSS_ABQM40_DN10_DN32:	
	case SCHNEIDER_SMARTX_DN10_DN32:
		return medium.koef(temperature,concentration)*0.1*(na2(Flow/kv));
	case DANFOSS_ABQM_DN40_DN100: 
	case DANFOSS_ABQM_DN125_DN250:
	case DANFOSS_ABQM_NOVOCON_DN40_DN100: 
	case SCHNEIDER_SMARTX_DN40_DN250:	
		if (connectionType == DANFOSS_CONNECTION_TYPE_P1P2)
			return medium.koef(temperature,concentration)*0.1*(na2(Flow/kv));
		else return -1e9;
	case DANFOSS_MSV_BD_TYPE:
		// Inverse of the power law in calculateFlow: factor*100000*(Flow/kv/1000)^(1/acko).
		return medium.koef(temperature,concentration)*100000.0*Math.exp(Math.log(Flow/kv/1000.0)/acko);
	}

	return -1e9;
}
/**
 * Tells whether flowMessage has something to report for this pressure. The filter type always
 * reports, and each other type reports only outside its band.
 */
boolean flowHasMessage(double pressure) {
	if (type == REGUL_DANFOSS && pressure<dp1)
		return true;
	if (type == FLOW_CON_REGULATOR_VALVE && pressure<dp)
		return true;
	if (type == TA_MODULATOR && pressure<dp)
		return true;
	if (type == TA_MODULATOR && pressure>dpm)
		return true;
	if (type == MMA_TOV && pressure<dp)
		return true;
	if (type == HERZ_SMART_4006 && pressure<dp)
		return true;
	if ((type == DANFOSS_ABQM_DN10_DN32||type == DANFOSS_ABQM40_DN10_DN32||type == DANFOSS_ABQM_NOVOCON_DN10_DN32||type == SCHNEIDER_SMARTX_DN10_DN32) && pressure<dp1)
		return true;
	if (type == DANFOSS_ABQM_DN40_DN100 && connectionType==DANFOSS_CONNECTION_TYPE_P1P3 && pressure<dpm)
		return true;
	if (type == SCHNEIDER_SMARTX_DN40_DN250 && connectionType==DANFOSS_CONNECTION_TYPE_P1P3 && pressure<dpm)
		return true;
	if ((type == DANFOSS_ABQM_DN125_DN250 || type == DANFOSS_ABQM_NOVOCON_DN40_DN100) && connectionType==DANFOSS_CONNECTION_TYPE_P1P3 && pressure<dpm)
		return true;
	if (type == OVENTROP_QTZ) {
		if (pressure<dp)
			return true;
		if (pressure>dpm)
			return true;
	}
	if (type == HYDRONIX_FILTER) {
		return true;
	}
	if (type == IVAR_REGULATOR_WITHOUT_PRESET) {
		if (pressure<dp)
			return true;
		if (pressure>dp1)
			return true;
	}
	return false;
}	
	/**
	 * Returns a string resource id, or -1 when nothing applies. Checks run in order and the first
	 * match wins, so the lower threshold dp is tested before dp1 and its message takes precedence.
	 */
	int flowMessage(double pressure) {
		if (type == REGUL_DANFOSS) {
			if (pressure<dp) return R.string.info_less_80;
			if (pressure<dp1) return R.string.info_more_80;
		}
		if (type == DANFOSS_ABQM_DN10_DN32) {
			if (pressure<dp) return R.string.info_less_80;
			if (pressure<dp1) return R.string.info_more_80;
		}
		if (type == FLOW_CON_REGULATOR_VALVE) {
			if (pressure<dp) return R.string.low_delta_p;
		}
		if (type == TA_MODULATOR) {
			if (pressure<dp) return R.string.low_delta_p;
			if (pressure>dpm) return R.string.high_delta_p;
		}
		if ((type == DANFOSS_ABQM40_DN10_DN32||type == DANFOSS_ABQM_NOVOCON_DN10_DN32) && pressure<dp) return R.string.info_less_dp;
		if ((type == DANFOSS_ABQM40_DN10_DN32||type == DANFOSS_ABQM_NOVOCON_DN10_DN32) && pressure<dp1) return R.string.info_less_dp1;
		if (type == SCHNEIDER_SMARTX_DN10_DN32) {
			if (pressure<dp) return R.string.there_is_not_enough_differential_pressure_to_regulate_flow; 
			if (pressure<dp1) return R.string.reduced_accuracy_in_the_flow_rate; 
		}
		if (type == SCHNEIDER_SMARTX_DN40_DN250 && pressure<dpm) return R.string.there_is_not_enough_differential_pressure_to_regulate_flow;
		if (type == DANFOSS_ABQM_DN40_DN100 && pressure<dpm) return R.string.info_less_80;
		if (type == DANFOSS_ABQM_NOVOCON_DN40_DN100 && pressure<dpm) return R.string.info_less_dpm;
		if (type == DANFOSS_ABQM_DN125_DN250 && pressure<dpm) return R.string.info_less_80;
		if (type == MMA_TOV && pressure<dp) return R.string.low_delta_p;
		if (type == HERZ_SMART_4006 && pressure<dp) return R.string.low_delta_p;
		if (type == OVENTROP_QTZ) {
			if (pressure<dp) return R.string.low_delta_p;
			if (pressure>dpm) return R.string.high_delta_p;
			return R.string.adjust_the_valve_according_to_the_manufacturer_s_documentation;
		}
		// Three pressure bands: below dp, from dp up to dp1, and at or above dp1.
		if (type == HYDRONIX_FILTER) {
			if (pressure<dp) return R.string.filter_ok;
			if (pressure<dp1) return R.string.filter_check;
			return R.string.filter_bad;
		}
		if (type == IVAR_REGULATOR_WITHOUT_PRESET) {
			if (pressure<dp) return R.string.low_delta_p;
			if (pressure>dp1) return R.string.high_delta_p;
		}
		return -1;
	}
	/**
	 * Builds the display name from the file name. Example: "ABC DN15_20.xml" becomes "ABC
	 * DN15/20.xml", then "ABC DN 15/20.xml", then "ABC DN 15/20".
	 */
	String valveName() {
		return addSpaceDN(valveFileStr.replace("#", "\"").replace("_", "/")).replace(".xml", "");
	}
	String addSpaceDN(String s) {
		// A space is inserted only when " DN" is directly followed by a digit from 1 to 6. " DN8"
		// and an already spaced " DN 15" are left as they are.
		return s.replace(" DN1", " DN 1").replace(" DN2", " DN 2").replace(" DN3", " DN 3").replace(" DN4", " DN 4").replace(" DN5", " DN 5").replace(" DN6", " DN 6");
	}
	// decimal places shown for the presetting
	int presettingDM() {
		if (isDirectKv) return 0;
		switch (type) {
		case DANFOSS_MSV_BD_TYPE:
		case COMMON_STEP_025:
			return 2;
		case COMMON_VALVE:
		case VALVE_PLUS_MES_ORF:
		case BROEN_VALVE:
		case COMMON_STEP_05:
		case TA_MODULATOR:
		case FRESE_OPTIMA:
		case SCHNEIDER_SMARTX_DN10_DN32:
		case SCHNEIDER_SMARTX_DN40_DN250:
		case VALVE_PLUS_MES_ORF_PRESET:
		case FLOW_CON_REGULATOR_VALVE:
		case DANFOSS_ABQM_V2:
		case DANFOSS_ABQM_DN10_DN32:
		case DANFOSS_ABQM_DN40_DN100:
		case DANFOSS_ABQM_DN125_DN250:
		case MMA_TOV:
		case DANFOSS_ABQM40_DN10_DN32:
		case DANFOSS_ABQM40_DN40_DN250:
		case DANFOSS_ABQM_NOVOCON_DN10_DN32:
		case DANFOSS_ABQM_NOVOCON_DN40_DN100:
			return 1;
		}
		return 0;
	}
	/**
	 * Direct Kv always hides the presetting. Types not listed, including DIRECT_KV_TYPE, also
	 * return false.
	 */
	boolean hasPresetting() {
		if (isDirectKv) return false;
		switch(type) {
		case Valve.COMMON_VALVE:
		case Valve.RANGE_1_2:
		case Valve.VALVE_PLUS_MES_ORF:
		case Valve.BROEN_VALVE:
		case Valve.REGUL_DANFOSS:
		case Valve.DANFOSS_MSV_BD_TYPE:
		case Valve.COMMON_STEP_1:
		case Valve.COMMON_STEP_025:
		case Valve.COMMON_STEP_05:
		case Valve.DANFOSS_ABQM_V2:
		case Valve.DANFOSS_ABQM_DN10_DN32:
		case Valve.DANFOSS_ABQM_DN40_DN100:
		case Valve.DANFOSS_ABQM_DN125_DN250:
		case Valve.MMA_TOV:
		case Valve.HERZ_SMART_4006:
		case Valve.VALVE_PLUS_MES_ORF_PRESET:
		case Valve.FLOW_CON_REGULATOR_VALVE:
		case Valve.TA_MODULATOR:
		case Valve.FRESE_OPTIMA:
		case Valve.OVENTROP_QTZ:
		case Valve.DANFOSS_ABQM40_DN10_DN32:
		case Valve.DANFOSS_ABQM40_DN40_DN250:
		case Valve.DANFOSS_ABQM_NOVOCON_DN10_DN32:
		case Valve.DANFOSS_ABQM_NOVOCON_DN40_DN100:
		case SCHNEIDER_SMARTX_DN10_DN32:
		case SCHNEIDER_SMARTX_DN40_DN250:
			return true;
		case Valve.DIRECT_KV_TYPE:
			return false;
		}
		return false;
	}
	/**
	 * Lists the types for which connectionStr and the P1P2/P1P3 branches matter.
	 */
	boolean hasConnectionType() {
		if (isDirectKv) return false;
		switch (type) {
		case DANFOSS_ABQM_DN10_DN32:
		case DANFOSS_ABQM_DN40_DN100:
		case DANFOSS_ABQM_DN125_DN250:
		case DANFOSS_ABQM_NOVOCON_DN40_DN100:
		case DANFOSS_ABQM40_DN10_DN32:	
		case DANFOSS_ABQM40_DN40_DN250:
		case DANFOSS_ABQM_NOVOCON_DN10_DN32:
		case SCHNEIDER_SMARTX_DN10_DN32:
		case SCHNEIDER_SMARTX_DN40_DN250:
			return true;
		}
		return false;
	}
	/**
	 * This and the next three methods share one type set. The three types that depend on the
	 * connection qualify only with P1P2.
	 */
	boolean hasCalculationPresetting() {
		if (isDirectKv) return false;
		switch (type) {
		case DANFOSS_MSV_BD_TYPE:
		case COMMON_VALVE:
		case COMMON_STEP_025:
		case COMMON_STEP_05:
		case COMMON_STEP_1:
		case DANFOSS_ABQM40_DN40_DN250:
		case DANFOSS_ABQM40_DN10_DN32:	
			return true;

		case DANFOSS_ABQM_DN125_DN250:	
		case DANFOSS_ABQM_DN40_DN100:
		case DANFOSS_ABQM_NOVOCON_DN40_DN100:
			if (connectionType == DANFOSS_CONNECTION_TYPE_P1P2)
				return true;
			else
				return false;
		}
		return false;
	}
	boolean hasCalculationAuthority() {
		if (isDirectKv) return false;
		switch (type) {
		case DANFOSS_MSV_BD_TYPE:
		case COMMON_VALVE:
		case COMMON_STEP_025:
		case COMMON_STEP_05:
		case COMMON_STEP_1:
		case DANFOSS_ABQM40_DN40_DN250:
		case DANFOSS_ABQM40_DN10_DN32:	
			return true;

		case DANFOSS_ABQM_DN125_DN250:	
		case DANFOSS_ABQM_DN40_DN100:
		case DANFOSS_ABQM_NOVOCON_DN40_DN100:
			if (connectionType == DANFOSS_CONNECTION_TYPE_P1P2)
				return true;
			else
				return false;
		}
		return false;
	}
	boolean hasCalculationPressureLoss() {
		if (isDirectKv) return false;
		switch (type) {
		case DANFOSS_MSV_BD_TYPE:
		case COMMON_VALVE:
		case COMMON_STEP_025:
		case COMMON_STEP_05:
		case COMMON_STEP_1:
		case DANFOSS_ABQM40_DN40_DN250:
		case DANFOSS_ABQM40_DN10_DN32:
			return true;
		case DANFOSS_ABQM_DN125_DN250:	
		case DANFOSS_ABQM_DN40_DN100:
		case DANFOSS_ABQM_NOVOCON_DN40_DN100:
			if (connectionType == DANFOSS_CONNECTION_TYPE_P1P2)
				return true;
			else
				return false;
		}
		return false;
	}
	boolean hasCalculationAvailablePressure() {
		if (isDirectKv) return false;
		switch (type) {
		case DANFOSS_MSV_BD_TYPE:
		case COMMON_VALVE:
		case COMMON_STEP_025:
		case COMMON_STEP_05:
		case COMMON_STEP_1:
		case DANFOSS_ABQM40_DN40_DN250:
		case DANFOSS_ABQM40_DN10_DN32:
			return true;
		case DANFOSS_ABQM_DN125_DN250:	
		case DANFOSS_ABQM_DN40_DN100:
		case DANFOSS_ABQM_NOVOCON_DN40_DN100:
			if (connectionType == DANFOSS_CONNECTION_TYPE_P1P2)
				return true;
			else
				return false;
		}
		return false;
	}
	/**
	 * Only the types whose kv follows a polynomial in n, with kvs at nMax, qualify.
	 */
	boolean hasChartKv() {
		if (isDirectKv) return false;
		switch (type) {
		case DANFOSS_MSV_BD_TYPE:
		case COMMON_VALVE:
		case COMMON_STEP_025:
		case COMMON_STEP_05:
		case COMMON_STEP_1:
			return true;
		}
		return false;
	}
	String directAssignmentStr() {
		return context.getString(R.string.direct_assignment_of)+" "+kvcvStr();
	}
	/**
	 * The connection label is appended only when connectionStr returns a non-empty string.
	 */
	String descriptionStr() {
		if (isDirectKv) {
			return directAssignmentStr();
		} else {
			String s = connectionStr();
			if (s.isEmpty())
				return description;
			else
				return description+" "+s;
		}
	}
	public String kvcvStr() {
		return flowCoefficient == FLOW_COEFFICIENT_KV ? "Kv" : "Cv";
	}
	/**
	 * Calls calculateKv first, so the Kv figures match the current n. String.format uses the
	 * default locale, so the decimal separator can be a comma.
	 */
	String presettingStr(boolean showKvs) {
		calculateKv();
		if (isDirectKv)
			return String.format("%s=%3.1f",kvcvStr(),kvcv());
		// At or below the sentinel the presetting counts as unset and nothing is shown.
		if (n <= NOSETPRESET)
			return "";
		String s = "";
		if (hasPresetting())
		switch (type) {
				case RANGE_1_2:
					// Any n other than exactly 1 is shown as the second range.
					if (n==1)
						s = "Range I";
					else 
						s = "Range II";
					break;
				case REGUL_DANFOSS:
				case DANFOSS_ABQM_DN10_DN32:
				case DANFOSS_ABQM_DN40_DN100:
				case DANFOSS_ABQM_DN125_DN250:
				case HERZ_SMART_4006:
				case DANFOSS_ABQM40_DN10_DN32:
				case DANFOSS_ABQM40_DN40_DN250:
				case DANFOSS_ABQM_NOVOCON_DN10_DN32:
				case DANFOSS_ABQM_NOVOCON_DN40_DN100:
					// Percentage types: n=45.3 prints as "45%".
					s = String.format("%1.0f%%", n);
					break;
				case DANFOSS_MSV_BD_TYPE:
				case COMMON_STEP_025:
					s = String.format("%1.2f", n);
					break;
				case COMMON_STEP_1:
				case OVENTROP_QTZ:
					s = String.format("%1.0f", n);
					break;
				case FLOW_CON_REGULATOR_VALVE:
				case MMA_TOV:
					// These types return here, so they never get the appended Kv or pressure part.
					return String.format("%1.1f", n);
				default:
					s = String.format("%1.1f", n);
				}
			else 
				s = context.getString(R.string.no_preset);

			// Without showKvs only the presetting text is returned.
			if (!showKvs) 
				return s;

			switch (type) {
			case BROEN_VALVE:
				s += String.format(" %ss=%1.2f", kvcvStr(), kvcvs());
				break;
			case REGUL_DANFOSS:
			case DANFOSS_ABQM_DN10_DN32:
			case DANFOSS_ABQM_NOVOCON_DN10_DN32:	
				s += String.format(" Qmax=%s", nominalFlowStr);
				break;
			case DANFOSS_MSV_BD_TYPE:
			case DANFOSS_MSV_O_TYPE:
				s += String.format(" %s=%1.2f a=%1.3f", kvcvStr(), kvcv(), acko);
				break;
			case VALVE_PLUS_MES_ORF_PRESET:
				s += String.format(" %ss=%1.2f %smax=%1.2f", kvcvStr(), kvcvs(), kvcvStr(), kvcvMax());
				break;
			case DANFOSS_ABQM_DN40_DN100:
			case DANFOSS_ABQM_DN125_DN250:
			case DANFOSS_ABQM_NOVOCON_DN40_DN100:
				if (connectionType==DANFOSS_CONNECTION_TYPE_P1P3) 
					s += String.format(" dpm=%s", dpmStr);
				else
					s += String.format(" Qset=%s", qSetStr);
				break;
   			case HERZ_SMART_4006:
   				s += String.format(" dp=%s", dpStr);
   				break;
			case TA_MODULATOR:
			case OVENTROP_QTZ:
				s += String.format(" dp=%s dpm=%s", dpStr, dpmStr);
				break;
			case FRESE_OPTIMA:
				s += String.format(" %s=%1.2f dp=%s", kvcvStr(), kvcv(), dpStr);
				break;
			case DANFOSS_ABQM40_DN10_DN32:
				s += String.format(" Qset=%s", qSetStr);
				break;
			case HYDRONIX_FILTER:
				break;
			case SCHNEIDER_SMARTX_DN10_DN32:
				s += String.format(" dpm=%s Qmin=%s Qnom=%s", dpmStr, minimalFlowStr, nominalFlowStr);
				break;
			case SCHNEIDER_SMARTX_DN40_DN250:
				s += String.format(" dpm=%s Qnom=%s Qset=%s", dpmStr, nominalFlowStr, qSetStr);
				break;
			case IVAR_REGULATOR_WITHOUT_PRESET:
				s += String.format(" Qnom=%s", nominalFlowStr);
				break;
			default:
				// Example: n=2.5, Kv 1.2 and Kvs 3.4 give "2.5 Kv=1.20 Kvs=3.40".
				s += String.format(" %s=%1.2f %ss=%1.2f", kvcvStr(), kvcv(), kvcvStr(), kvcvs());
				break;
			}
			return s;
		}

	/**
	 * Collapses each run of spaces to one, because i trails j by one position; at j=0 both indices
	 * point to the same character, so a leading space is dropped. Example: "a  b" becomes "a b".
	 */
	String fromOldFileName(String fileName) {
		String s = "";
		int i = 0;
		for (int j = 0; j < fileName.length(); j++) {
			if (fileName.charAt(j) != ' ' || fileName.charAt(i) != ' ')
				s += fileName.charAt(j);
			i = j;
		}
		return s;
	}
	/**
	 * Drops only the first space; once a space has been seen, every later character is kept.
	 * Example: "a b c" becomes "ab c".
	 */
	String fromOldFileName2(String fileName) {
		String s = "";
		boolean ok = false;
		for (int j = 0; j < fileName.length(); j++) {
			if (fileName.charAt(j) != ' ' || ok)
				s += fileName.charAt(j);
			if (fileName.charAt(j) == ' ')
				ok = true;
		}
		return s;
	}
	public String initialPresettingStr(boolean showKvs) {
		// n is swapped temporarily so the initial presetting is formatted by the same code;
		// restorePresetting puts the working value back and calculateKv its coefficients.
		backupPresetting();
		n=nInitial;
		String s = presettingStr(showKvs);
		restorePresetting();
		calculateKv();
		return s;
	}

	public void setFlowCoefficient(int flowCoefficient) {
		this.flowCoefficient = flowCoefficient;
	}

	/**
	 * Kv times 1.156 in Cv mode. Example: kv=10 gives 11.56.
	 */
	public double kvcv() {
		if (flowCoefficient == FLOW_COEFFICIENT_KV)
			return kv;
		else
			return kv*koefKvCv;
	}
	public double kvcvs() {
		if (flowCoefficient == FLOW_COEFFICIENT_KV)
			return kvs;
		else
			return kvs*koefKvCv;
	}
	public double kvcvMax() {
		if (flowCoefficient == FLOW_COEFFICIENT_KV)
			return kvMax;
		else
			return kvMax*koefKvCv;
	}
	/**
	 * Inverse of kvcv. Example: 11.56 in Cv mode gives 10.
	 */
	public double kvFromkvcv(double kvcv) {
		if (flowCoefficient == FLOW_COEFFICIENT_KV)
			return kvcv;
		else
			return kvcv/koefKvCv;
	}

	double na2(double x){
		return x*x;
	}

}
