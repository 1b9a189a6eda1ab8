/*
 * Decodes a status buffer received from the measuring device into public fields: status, pressure,
 * battery percentage, software version, record count, name, address and calibration dates. It also
 * acts as a facade over Pressure, Temperature, Flow, Valve, Medium and Concentration objects built
 * in the constructor, and shares their state. The pressure stored by decodeBuffer is later read by
 * calculateFlow and the valve message methods. The battery type and the Kv/Cv flow coefficient are
 * held here; the coefficient is pushed to the valve before presetting and kv/cv values are read.
 */
package cz.peltetix.android.T650;

import android.content.Context;
import android.util.Log;

import java.nio.ByteBuffer;

public class RadioT650
{	
	//indexy velicin v bufferu
	public static int READ_ALL_STATUS=0;// chceme - radio status
    /**
     * Pressure takes four bytes, 1 to 4, in the device float layout that picToIntel converts.
     */
    public static int READ_ALL_PRESSURE=1;	// chceme Pa [float]  
    /**
     * Two bytes, 9 and 10, low byte first, in units of 0.0001 V.
     */
    public static int READ_ALL_BATTERY_VOLTAGE=9;// chceme - akumulator [unsigned int]
    public static int READ_ALL_SOFTWARE_VERSION=11;// chceme - verze [unsigned char]
    public static int READ_ALL_RECORDS_MEM=12;// chceme - pocet zaznamu v pameti zarizeni [char] 
    /**
     * The name spans bytes 13 to 44, so the address starts at 45 and takes bytes 45 and 46.
     */
    public static int READ_ALL_DEVICE_NAME=13;// nazev zarizeni, max. 32 znaku
    public static int READ_ALL_VC=45;// chceme - adresa zarizeni [unsigned int] 
    public static int READ_ALL_CALIBRATION_YEAR=47;
    public static int READ_ALL_CALIBRATION_MONTH=48;
    public static int READ_ALL_CALIBRATION_DAY=49;
    public static int READ_ALL_RESERVE=50;
    public static int READ_ALL_CRC=51;
    public static int READ_ALL_TEMPERATURE=5;
    // status
	public int deviceStatus ;
	// status device
	public static int STATUS_EXT_TEMP_NOT_MEASURED=5;// není připojeno čidlo external temperature
	public static int STATUS_SENSOR_TEMP_NOT_MEASURED=6;// není změřena teplota senzoru
	public static int STATUS_PRESSURE_NOT_MEASURED=7;
    
    public int deviceVC=0;		//adresa zarizeni	
	public int deviceBattery=0;// stav baterie 0-100%
	public boolean deviceLoBat=false;// lo bat
	public int deviceSoftVer=0;	// softwarova verze	
	public String deviceSoftVerStr="";	// softwarova verze	
	public int deviceRecordsMem=0;	//pocet zaznamu v pameti		
	public String deviceName="NO DEVICE";	// nazev zarizeni
	public String deviceCalibrationDateExpired="1.1.2016";// datum expirace kalibrace
	public String deviceCalibrationDate="1.1.2016";// datum posledni kalibrace
	private Context context;
    private Fix12 fix12;// konverze fix mezi fix12 a double
	private String group;
	public static boolean TERMOMETER_CONNECTED=false;// připojení external temperature
	public static boolean TERMOMETER_DISCONNECTED=true;// připojení external temperature
	private int batteryType;// typ baterie z nastavení
	public static final String BATTERY_TYPE="battery_type";
	public static final String BATTERY_TYPE_DEFAULT="0";
	public static final int BATTERY_TYPE_NIMH=0;
	public static final int BATTERY_TYPE_ALKALINE=1;
	private int flowCoefficient;// z nastavení kV/Cv
	public static final String FLOW_COEFFICIENT="flow_coefficient";
	public static final String FLOW_COEFFICIENT_DEFAULT="0";
	public static final int FLOW_COEFFICIENT_CV=1;
	public static final int FLOW_COEFFICIENT_KV=0;
	/**
	 * Calibration validity in years, added to the calibration year to give the expiry date.
	 */
	public static final int PLATNOST_KALIBRACE=2;
	
	public static final byte TEMP_DICONNECTED = 32;// konstanta teplota bez termokaláku
	/**
	 * Voltage in volts below which deviceLoBat is set, whatever the battery type.
	 */
	static double deviceLoBatConst=1.04;
    /**
     * Each array lists the constant term first and the cubic term last, as polynom4 expects; the
     * divide value picks the Lo set below it and the Hi set at or above it.
     */
    static Double[] koefNimhHi= {-147899.1,327754.5,-241888.3,59490.1};
    static Double[] koefNimhLo= {-22658.6,61391.3,-55313.1,16580.4};
    static Double divideNimh=1.26;
    static Double[] koefAlkalineHi= {-3794.7,8304.3,-5963.3,1439.1};
    static Double[] koefAlkalineLo= {-506.78,1980.87,-2554.06,1092.70};
    static Double divideAlkaline=1.08;
    private Pressure pressure=null;// tlak
    private Temperature temperature=null;// teplota
    private Flow flow=null;// prutok
    private Flow requestedFlow=null;// pozadovany prutok
    private Flow requestedFlow2=null;// pozadovany prutok
    private Valve valve=null;// ventil
    private Medium medium=null;// medium
    private Concentration concentration=null;// koncentrace
    public String infoStr=new String();
    public Ubyte ubyte=new Ubyte();// preeskladani
   
    /**
     * Each quantity gets its own instance; requestedFlow and requestedFlow2 are separate Flow
     * objects that here only carry a stored value.
     */
    RadioT650(Context context)
    {
    	
    	this.context = context;
    	pressure=new Pressure(context);
    	temperature=new Temperature(context);
    	flow=new Flow(context);
    	requestedFlow=new Flow(context);   	
    	requestedFlow2=new Flow(context);
    	valve=new Valve(context);
    	medium=new Medium(context);
    	concentration=new Concentration(context);
    	fix12=new Fix12();
    }
    /**
     * Reads indices 0 to 49, so a shorter buffer throws ArrayIndexOutOfBoundsException; otherwise
     * it always returns true.
     */
    public boolean decodeBuffer(byte[] bufferIn)
    {
		Log.d(toString(), "decodeBuffer");
    	//----------------------
    	// prijmem cely stav
    	//----------------------
    	deviceStatus=bufferIn[READ_ALL_STATUS];
    	pressure.value=picToIntel(bufferIn,READ_ALL_PRESSURE); // chceme - P
    	// Example: bytes 0x10 and 0x31 give 0x3110 = 12560, which is 1.256 V before conversion to
    	// a percentage.
    	deviceBattery=calculateFromVoltage10000(naInt(bufferIn[READ_ALL_BATTERY_VOLTAGE])+(naInt(bufferIn[READ_ALL_BATTERY_VOLTAGE+1])<<8));// chceme - stav baterie
    	deviceSoftVer=bufferIn[READ_ALL_SOFTWARE_VERSION];	// chceme - verze sw
    	// Example: version byte 23 becomes "2.3".
    	deviceSoftVerStr=String.format("%d.%d",deviceSoftVer/10,deviceSoftVer%10);	// chceme - verze sw
		
    	deviceRecordsMem=naInt(bufferIn[READ_ALL_RECORDS_MEM]);	//pocet zaznamu v pameti
    	deviceName="";
    	// Stops at the first byte below 0x0d; bytes of 0x80 and above are negative in Java and end
    	// the name too.
    	for(int i=0;i<32;i++)
    	{
	    	if(bufferIn[READ_ALL_DEVICE_NAME+i]<0x0d)// az do konce radku
	    		break;
    		deviceName+=(char)bufferIn[READ_ALL_DEVICE_NAME+i]; // nazev zarizeni
    	}
    	deviceName=deviceName.trim();
    	deviceVC=naInt(bufferIn[READ_ALL_VC]);	// adresa zarizeni
    	deviceVC+=(naInt(bufferIn[READ_ALL_VC+1])<<8);	// adresa zarizeni
		// The device sends the year as an offset from 2000, so 16 means 2016.
		int calibYear=2000+naInt(bufferIn[READ_ALL_CALIBRATION_YEAR]);	// datum posledni kalibrace rok
		int calibMonth=naInt(bufferIn[READ_ALL_CALIBRATION_MONTH]);	// datum posledni kalibrace mesic
		int calibDay=naInt(bufferIn[READ_ALL_CALIBRATION_DAY]);	// datum posledni kalibrace den
		// Moves 29 February to the 28th, so the expiry date two years on never names 29 February
		// in a non-leap year.
		if(calibMonth==2 && calibDay==29)	calibDay=28;
    			
		// Only the ranges 1 to 31 and 1 to 12 are checked, not the length of the month.
		if(calibDay>=1 && calibDay<=31 && calibMonth>=1 && calibMonth<=12)
		{
			// Example: 15.3.2016 expires on 15.3.2018.
			deviceCalibrationDateExpired=String.format("%d.%d.%d",calibDay, calibMonth, calibYear+PLATNOST_KALIBRACE );
			deviceCalibrationDate=String.format("%d.%d.%d",calibDay, calibMonth, calibYear );
		}
		else
			deviceCalibrationDateExpired="Unknown";
    	return true;
    }
	public void loadValve()
	{
		valve.loadValve();
	}
	public Valve getValve()
	{
		return valve;
	}
	
    void setContext(Context context)
    { 
    	this.context = context;
    }
	// tlak
	public double pressureValue()
	{
		return pressure.value;
	}
	public String pressureValueStr()
	{
		return pressure.valueStr();
	}
	public String pressureCaptionStr()
	{
		return pressure.captionStr();
	}
	public void setPressureUnit(int x)
	{
		pressure.unitIndex=x;
	}
	public int PressureUnit()
	{
		return pressure.unitIndex;
	}
	// temperatura
	public double temperatureValue()
	{
		return temperature.value;
	}
	public void setTemperatureValue(double x)
	{
		temperature.value = x;
	}
	public void setBatteryType(int batType)
	{
		batteryType=batType;
		
	}
	public void setFlowCoefficient(int flowK)
	{
		flowCoefficient=flowK;
		valve.setFlowCoefficient(flowK);
	}
	public String temperatureValueStr()
	{
		return temperature.valueStr();
	}
	public String temperatureCaptionStr(String infoStr)
	{
		return temperature.captionStr(infoStr);
	}
	public String temperatureCaptionStr()
	{
		return temperature.captionStrMeasure();
	}
	public void setTemperatureUnit(int x)
	{
		temperature.unitIndex=x;
	}
	public int TemperatureUnit()
	{
		return temperature.unitIndex;
	}
	// prutok
	public double flowValue()
	{
		return flow.value;
	}
	public String flowValueStr()
	{
		return flow.valueStr();
	}
	/**
	 * With a requested flow above zero, copies it into flow so the ratio string can be appended
	 * with a percent sign.
	 */
	public String flowValueStrExt()
	{
		if (requestedFlow.value>0)
		{
			flow.requestedValue=requestedFlow.value;
			return flow.valueStr()+"/"+flow.lambdaValueStr()+"%";
		}
		return flow.valueStr();	
	}
	public String flowCaptionStr()
	{
		return flow.captionStr();
	}
	public void setFlowUnit(int x)
	{
		flow.unitIndex=x;
	}
	public int FlowUnit()
	{
		return flow.unitIndex;
	}
		
		public String valveDescriptionStr()
		{
			return valve.descriptionStr();
		}

			/**
			 * Formats the valve's flows and pressure differences in the current flow and pressure
			 * units, and syncs the coefficient before the valve builds the text.
			 */
			public String presettingStr()
			{
				valve.nominalFlowStr=flow.valueStr(valve.nominalFlow);
				valve.minimalFlowStr=flow.valueStr(valve.minimalFlow);
				valve.qSetStr=flow.valueStr(valve.qSet);
				valve.dpStr=pressure.valueStr(valve.dp);
				valve.dpmStr=pressure.valueStr(valve.dpm);
				valve.setFlowCoefficient(flowCoefficient);
				return valve.presettingStr(true);
			}
		public double  presettingValue()
		{
				return valve.n;
		}
		public double minPresettingValue()
		{
				return valve.nMin;
		}
		public double maxPresettingValue()
		{
				return valve.nMax;
		}
		public void setPresettingValue(double x)
		{
				valve.n=x;
		}
		
		public void setPresettingPercent(int x)
		{
				valve.n=valve.percentToPresseting(x);
		}
		public int getPresettingPercent()
		{
				return valve.presettingToPercent();
		}
		public double  directKv()
		{
			return valve.directKv;
		}
		
		public double  directKvCv()
		{
			// In Kv mode the stored value is returned as is; otherwise it is scaled by the valve's
			// Kv-to-Cv factor.
			if(flowCoefficient==FLOW_COEFFICIENT_KV)	
				return valve.directKv;
			return valve.directKv*valve.koefKvCv;
		}
		
		public void setDirectKv(double directKv)
		{
			valve.directKv=directKv;
			valve.kv=valve.directKv;
		}
		/**
		 * Inverse of directKvCv: the valve always stores Kv, so a Cv input is divided back by the
		 * factor, and kv mirrors directKv.
		 */
		public void setDirectKvCv(double kvcv)
		{
			if(flowCoefficient==FLOW_COEFFICIENT_KV)	
			{
				valve.directKv=kvcv;
				valve.kv=valve.directKv;
			}
			else
			{
				valve.directKv=kvcv/valve.koefKvCv;
				valve.kv=valve.directKv;
			}
		}
		public String directAssignmentStr()
		{
			return valve.directAssignmentStr();
		}
		public String kvcvStr()
		{
			return valve.kvcvStr();
		}
		public void setIsDirectKv(boolean isDKV)
		{
			valve.isDirectKv=isDKV;
		}
		public boolean isDirectKv()
		{
			return valve.isDirectKv;
		}
		public String manufacturerStr()
		{
			return valve.manufacturerStr;
		}
		public void setManufacturerAndValve(String manufacturer, String valve_name)
		{
			valve.manufacturerStr=manufacturer;
			valve.valveFileStr=valve_name;
			valve.loadValve();
		}
		public void setConnectionType(int connectionType)
		{
			valve.connectionType=connectionType;
		}
		public int connectionType()
		{
			return valve.connectionType;
		}
		public String valveName()
		{
			return valve.valveName();
		}
		public String valveFileStr()
		{
			return valve.valveFileStr;
		}
		public void setGroup(String aGroup)
		{
			valve.group=aGroup;
		}
		public String group()
		{
			return valve.group;
		}
		public String mediumStr()
		{
			return medium.str(concentration);
		}
		public int mediumIndex()
		{
			return medium.unitIndex;
		}
		public void setMediumIndex(int x)
		{
			medium.unitIndex=x;
		}
		public double concentrationValue()
		{
			return concentration.value;
		}
		public void setConcentrationValue(double x)
		{
			concentration.value=x;
		}
		/**
		 * Kv must be computed first, because the flow is derived from it and from the pressure
		 * last decoded by decodeBuffer.
		 */
		public void calculateFlow()
		{
			valve.calculateKv();
			flow.value=valve.calculateFlow(pressure.value,medium,temperature,concentration);
		}
	    public String deviceInfoStr()
	    {		
	    	// Also stores the result in infoStr as a side effect.
	    	return infoStr=String.format("%s %s %s:%d %s:%d%% %s:%s %s:%s",
				   context.getString(R.string.title_connected_to),
		    	   deviceName,
		    	   context.getString(R.string.address),
		    	   deviceVC,
		    	   context.getString(R.string.power),
		    	   deviceBattery,
		    	   context.getString(R.string.calibration_expire),
		    	   deviceCalibrationDateExpired,
		    	   context.getString(R.string.version),
		    	   deviceSoftVerStr
		    	   );
	    }
        // prevod floatu z formatu zarizeni (PIC) na float Javy
        public float picToIntel(byte[] buffer, int index)
        {
				byte[] ieeeBytes = new byte[4];
				int[] ieeeValues = new int[4];
				ByteBuffer bb = ByteBuffer.allocate(4);

		        // The device puts the exponent in the first byte and the sign in the top bit of
		        // the second; this puts the sign and upper seven exponent bits into byte 0.
		        ieeeValues[0] = (ubyte.seti(buffer[index+1]) & 0x80) + (ubyte.seti(buffer[index]) >> 1);
		        // The lowest exponent bit becomes the top bit of byte 1, followed by the top seven
		        // mantissa bits; example: device bytes 7F 00 00 00 give 3F 80 00 00, which is 1.0.
		        ieeeValues[1] = (128*(ubyte.seti(buffer[index])&0x01)) + ((ubyte.seti(buffer[index+1])&0x7f));
		        ieeeValues[2] = ubyte.seti(buffer[index+2]);
		        ieeeValues[3] = ubyte.seti(buffer[index+3]);


				for (int i = 0; i < 4; i++)
					{
					ieeeBytes[i] =  ubyte.set(ieeeValues[i]);

					}
				// ByteBuffer is big-endian by default, so ieeeBytes[0] is read as the most
				// significant byte.
				bb.put(ieeeBytes);

				return bb.getFloat(0);
        }
        // polynom 3. stupne, Hornerovo schema
        double polynom4(double input, Double[] koef)
        {

        	int i;
        	double output =0;
        	for(i=3;i>=0;i--)
        	    output = output * input + koef[i];
        	return output;
        }

    /**
     * The low-battery flag is set before the type check, so it holds even for an unknown type.
     */
    private int calculateFromVoltage10000(int voltage10000)
    {
    	int ret;
    	Double volt;
    	double fVolt;
    	volt = voltage10000 * 0.0001;
    	fVolt=volt; // pro lepsi porovnani
    	if(fVolt<deviceLoBatConst) deviceLoBat=true; // pod 1.04 V
    	else deviceLoBat=false; // ne

    	switch (batteryType)
    	{
    	// Example: NiMH at 1.3 V uses the Hi polynomial and gives about 90.27, truncated to 90.
    	case BATTERY_TYPE_NIMH:
        	if (volt < divideNimh)
        		ret = (int)polynom4((double)volt, koefNimhLo);
        	else
        		ret = (int)polynom4((double)volt, koefNimhHi);
        	break;
    	case 	BATTERY_TYPE_ALKALINE:
        	if (volt < divideAlkaline)
        		ret = (int)polynom4((double)volt, koefAlkalineLo);
        	else
        		ret = (int)polynom4((double)volt, koefAlkalineHi);
        	break;
            default:
            // An unrecognized battery type reports 0 percent.
            ret=0;
            break;
    	}
    	// osetreni <0 a >100
    	if (ret<0) ret =0;
    	if (ret>100) ret=100;
    	return ret;
    }

    public boolean valveFlowHasMessage()
    {
    	// Uses the pressure from the last decodeBuffer call.
    	return valve.flowHasMessage(pressure.value);
    }
    public int valveFlowMessage()
    {
    	return valve.flowMessage(pressure.value);
    }
	public double requestedFlowValue()
	{
		return requestedFlow.value;
	}
	public double requestedFlowValue2()
	{
		return requestedFlow2.value;
	}
	public void setRequestedFlowValue(double parValue)
	{
		requestedFlow.value=parValue;
	}
	public void setRequestedFlowValue2(double parValue)
	{
		requestedFlow2.value=parValue;
	}
	public boolean valveHasPresetting()
	{
		return valve.hasPresetting();
	}
			public double kvcv()
			{
				// Syncs the coefficient first, so the valve reports the value in the unit
				// currently chosen.
				valve.setFlowCoefficient(flowCoefficient);
				return valve.kvcv();
			}
	/**
	 * Both branches keep the same low eight bits, so 200 becomes -56 and 127 stays 127.
	 */
	private byte naByte(int i)
	{
			if(i < 127)
			{
				      return (byte) (i & 0xff);
			}
			i = i - 256;
			return (byte) (i & 0xff);
	}
	/**
	 * Maps a signed byte to 0 to 255; for example, -1 becomes 255.
	 */
	private int naInt(byte b)
	{
			int i = b;
			if(i >= 0)
			{
				return i;
			}
			else
				return i + 256;
	}
}
