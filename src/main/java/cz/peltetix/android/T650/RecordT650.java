/*
 * Turns a measurement log held in the shared EEprom.data image into a header (place, description,
 * start date, valve, medium and temperature settings) plus an array of timestamped pressure, flow
 * and temperature samples. It can also write that content to a UTF-16 XML file under the app's
 * external "Records" directory, or read it back. checkRecordBeforeErase walks the same memory
 * layout as decodeRecord but only validates it. decodeRecord fills records and sets isChanged; a
 * successful saveRecord clears isChanged and isNew. The Pressure, Flow and Temperature objects and
 * the ubyte converter are shared scratch state: the string helpers overwrite their values before
 * formatting.
 */
package cz.peltetix.android.T650;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class RecordT650 {
	public static final int ADR_VC = 0x0007;					//2 bytes
	public static final int MAX_RECORD_EEPROM = 32000;

	public static final byte RESULT_ERROR_READING = 0x10;
	public static final byte RESULT_NO_RECORDS = 0x11;
	public static final byte RESULT_HAS_RECORDS = 0x12;

	
	public final static int ADR_RECORD_HEADER = 0x1000;
	public final static int ADR_CONNECTION_TYPE = 0x1002;
	/**
	 * Same address as ADR_RECORD_HEADER, so the options bit mask is the first header byte; the bit
	 * meanings follow and match the OPTIONS_* constants.
	 */
	public final static int ADR_RECORD_OPTIONS =  0x1000;
//				0x01 - pressure saved
//				0x02 - temperature saved
//				0x04 - flow (valve, medium, temperature, concentration) saved
//				0x08 - direct Kv
//				0x10 - unicode strings (0 - ascii)
	public final static int ADR_RECORD_PLACE = 0x1004;						//40 bytes
	public final static int ADR_RECORD_DESC = 0x102C;						//40 bytes
	public final static int ADR_RECORD_MANUFACT = 0x1054;					//40 bytes
	public final static int ADR_RECORD_VALVE = 0x10B8;						//40 bytes
	public final static int ADR_RECORD_PRESET = 0x111C;					//4 bytes
	public final static int ADR_RECORD_DIRECT_KV = 0x1120;					//4 bytes
	public final static int ADR_RECORD_START_TIME = 0x1129;
	public final static int ADR_RECORD_PERIOD = 0x1126;

	public final static int ADR_RECORD_START_DATE = 0x112C;				//3 bytes
	public final static int ADR_RECORD_COUNT = 0x112F;						//2 bytes
	public final static int ADR_RECORD_TEMPERATURE = 0x1131;				//4 bytes
	public final static int ADR_RECORD_CONCENTRATION = 0x1135;				//4 bytes
	public final static int ADR_RECORD_MEDIUM = 0x1139;					//1 unit index
	public final static int ADR_RECORD_HEADER_END  = 0x1144;
	public final static int MAXRECORDS = 2270;
	public final static int ADR_RECORD_START  = 0x1298;
	public final static int ADR_RECORD_ADR = 0x7F58;
	/**
	 * Each sample slot takes at most 12 bytes: 4 time/day bytes, 4 pressure bytes and 4
	 * temperature bytes. This is the largest stride the decode loops use.
	 */
	public final static int MAX_RECORD_LENGTH = 27240;							//12 * 2270
	public final static int ADR_RECORD_END  = 0x7EF4;
	private static final int HEADER_OPTIONS = 0;
	private static final int HEADER_SEC = 1;
	private static final int HEADER_MIN = 2;
	private static final int HEADER_HOUR = 3;
	private static final int HEADER_DAY = 4;
	private static final int HEADER_MONTH = 5;
	private static final int HEADER_YEAR = 6;
	private static final int HEADER_START_SEC = 7;
	private static final int HEADER_START_MIN = 8;
	private static final int HEADER_START_HOUR = 9;
	private static final int HEADER_START_DAY = 10;
	private static final int HEADER_START_MONTH = 11;
	private static final int HEADER_START_YEAR = 12;

	String device = "";
	String version = "";
	String place = "";
	String description = "";
	String date = "";
	
	String lastDate;
	int count = 0;
	/**
	 * decodeRecord sets both counters to the number of slots it walked; saveRecord and the XML
	 * Count tag use only count.
	 */
	int recordCount = 0;
	int options = 0;
	String sensorSN = "";
	/**
	 * Scratch converter between signed bytes and unsigned ints. readMemInt and writeMemInt depend
	 * on set storing the value that the following integer, lo or hi call reads.
	 */
	Ubyte ubyte = new Ubyte();
	Pressure pressure = null;
	Flow flow = null;
	Temperature temperature = null;
	Valve valve = null;
	Medium medium = null;
	Concentration concentration = null;
	public int period;
	byte [] bufferDate;
	byte [] bufferTime;
	public int periodTypeHHMMSS;
	public int periodHour;
	public int periodMin;
	public int periodSec;
	Context context;
	public String DEVICE;
	
	/**
	 * Static, so every RecordT650 reads the same memory image.
	 */
	static EEprom eeprom = new EEprom();
	
	/**
	 * Preallocated to MAXRECORDS entries in the constructor, so decodeRecord and loadRecord can
	 * index up to MAXRECORDS-1 without growing the array.
	 */
	public RecordItemT650[] records;

	private static final int MAXRECORDS2 = 3467;
	private static final int MAXRECORDS3 = 2311;
	public static final String VERSION = "1.0";

	boolean isChanged;
	boolean isNew;

	public static final byte OPTIONS_PRESSURE = 0x01;
	public static final byte OPTIONS_TEMPERATURE = 0x02;
	public static final byte OPTIONS_FLOW = 0x04;
	public static final byte OPTIONS_DIRECT_KV = 0x08;
	public static final byte OPTIONS_UNICODE = 0x10;

	public RecordItemT650 record2;
	
	/**
	 * Creates one unit object of each kind bound to the context. DEVICE comes from the app_name
	 * resource and is what saveRecord writes as the Device tag.
	 */
	RecordT650 (Context context) {
		this.context = context;
		pressure = new Pressure(context);
		flow = new Flow(context);
		temperature = new Temperature(context);
		valve = new Valve(context);
		medium = new Medium(context);
		concentration = new Concentration(context);
		records = new RecordItemT650[MAXRECORDS];		
		recordCount = 0;
		for (int i=0; i<MAXRECORDS;i++) {
			records[i] = new RecordItemT650();
		}
		bufferDate = new byte[4];
		bufferTime = new byte[4];
		DEVICE = context.getString(R.string.app_name);		
	} //RecordT650
	
	/**
	 * Zero-pads the serial number to four digits, e.g. 42 becomes "#0042".
	 */
	String vcToStr(int vc) {
		return String.format("#%04d",vc);
	} //vcToStr
	
	/**
	 * Fills two 4-byte buffers from the current clock: date as day, 1-based month (Calendar.MONTH
	 * is 0-based, so index 0 becomes 1), two-digit year, then 0. Time is stored as second, minute,
	 * hour, then 0.
	 */
	public void dateTimeToBuffers() {
		Calendar calendar = new GregorianCalendar();
		bufferDate[0] = ubyte.set(calendar.get(Calendar.DAY_OF_MONTH));
		bufferDate[1] = ubyte.set(calendar.get(Calendar.MONTH)+1);
		bufferDate[2] = ubyte.set(calendar.get(Calendar.YEAR)%100);
		bufferDate[3] = 0;
		bufferTime[0] = ubyte.set(calendar.get(Calendar.SECOND));
		bufferTime[1] = ubyte.set(calendar.get(Calendar.MINUTE));
		bufferTime[2] = ubyte.set(calendar.get(Calendar.HOUR_OF_DAY));
		bufferTime[3] = 0;
	}
	
	/**
	 * Writes the header fields and the first count samples as indented UTF-16 XML to defaultPath()
	 * plus the given name. Any exception closes the stream and returns false, which can leave a
	 * partly written file.
	 */
	boolean saveRecord(String jmenoSouboru) {
		String dirPath = defaultPath();
		FileOutputStream fileos = null;
		try {
			XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory
					.newInstance();
			xmlFactoryObject.setNamespaceAware(false);
			XmlSerializer xmlSerializer = xmlFactoryObject.newSerializer();

			xmlSerializer.setFeature(
					"http://xmlpull.org/v1/doc/features.html#indent-output",
					true);

			File file = new File(dirPath + jmenoSouboru);
			fileos = new FileOutputStream(file);
			// UTF-16 here must match the encoding loadRecord passes to setInput.
			xmlSerializer.setOutput(fileos, "UTF-16");
			xmlSerializer.startDocument("UTF-16", true);
			xmlSerializer.startTag("", "Record");
			xmlSerializer.startTag("", "Device");
			xmlSerializer.text(DEVICE);
			xmlSerializer.endTag("", "Device");
			xmlSerializer.startTag("", "Version");
			xmlSerializer.text(VERSION);
			xmlSerializer.endTag("", "Version");
			xmlSerializer.startTag("", "Place");
			xmlSerializer.text(place);
			xmlSerializer.endTag("", "Place");
			xmlSerializer.startTag("", "Description");
			xmlSerializer.text(description);
			xmlSerializer.endTag("", "Description");
			xmlSerializer.startTag("", "Date");
			xmlSerializer.text(date);
			xmlSerializer.endTag("", "Date");
			xmlSerializer.startTag("", "Count");
			xmlSerializer.text(Integer.toString(count));
			xmlSerializer.endTag("", "Count");
			xmlSerializer.startTag("", "Manufacturer");
			xmlSerializer.text(valve.manufacturerStr);
			xmlSerializer.endTag("", "Manufacturer");
			xmlSerializer.startTag("", "Valve");
			xmlSerializer.text(valve.valveFileStr);
			xmlSerializer.endTag("", "Valve");
			xmlSerializer.startTag("", "Presetting");
			xmlSerializer.text(Double.toString(valve.n));
			xmlSerializer.endTag("", "Presetting");
			xmlSerializer.startTag("", "IsDirectKv");
			xmlSerializer.text(Integer.toString(valve.isDirectKv?1:0));
			xmlSerializer.endTag("", "IsDirectKv");
			xmlSerializer.startTag("", "DirectKv");
			xmlSerializer.text(Double.toString(valve.directKv));
			xmlSerializer.endTag("", "DirectKv");
			xmlSerializer.startTag("", "Options");
			xmlSerializer.text(Integer.toString(options));
			xmlSerializer.endTag("", "Options");
			xmlSerializer.startTag("", "SensorSN");
			xmlSerializer.text(sensorSN);
			xmlSerializer.endTag("", "SensorSN");
			xmlSerializer.startTag("", "Temperature");
			xmlSerializer.text(Double.toString(temperature.value));
			xmlSerializer.endTag("", "Temperature");
			xmlSerializer.startTag("", "Medium");
			xmlSerializer.text(Integer.toString(medium.unitIndex));
			xmlSerializer.endTag("", "Medium");
			xmlSerializer.startTag("", "Concentration");
			xmlSerializer.text(Double.toString(concentration.value));
			xmlSerializer.endTag("", "Concentration");
			xmlSerializer.startTag("", "ConnectionType");
			xmlSerializer.text(Integer.toString(valve.connectionType));
			xmlSerializer.endTag("", "ConnectionType");
			xmlSerializer.startTag("", "Records");
			// Indexes records directly, so count must not exceed MAXRECORDS. An out-of-range index
			// throws and is caught, and the method returns false.
			for (int i=0; i < count; i++) {
				xmlSerializer.startTag("", "Measure");
				xmlSerializer.startTag("", "Date");
				xmlSerializer.text(records[i].date);
				xmlSerializer.endTag("", "Date");
				xmlSerializer.startTag("", "Time");
				xmlSerializer.text(records[i].time);
				xmlSerializer.endTag("", "Time");
				xmlSerializer.startTag("", "Pressure");
				xmlSerializer.text(Double.toString(records[i].pressure));
				xmlSerializer.endTag("", "Pressure");
				xmlSerializer.startTag("", "Flow");
				xmlSerializer.text(Double.toString(records[i].flow));
				xmlSerializer.endTag("", "Flow");
				xmlSerializer.startTag("", "Temperature");
				xmlSerializer.text(Double.toString(records[i].temperature));
				xmlSerializer.endTag("", "Temperature");
				xmlSerializer.endTag("", "Measure");
			}
			xmlSerializer.endTag("", "Records");
			xmlSerializer.endTag("", "Record");
			xmlSerializer.endDocument();
			fileos.close();
			// Flags are cleared only if serialization completed without an exception.
			isChanged = false;
			isNew = false;
		}
		catch (Exception e) {
			try { if (fileos != null) fileos.close(); } catch (IOException e2) { }
			return false;
		}
		return true;
	} //saveRecord
	
	/**
	 * The trailing slash lets callers append a bare file name.
	 */
	String defaultPath() {
		String aPath = baseRecordsDir();
		return aPath+"/";
	}

	private String baseDir() {
		return context.getExternalFilesDir(null).getAbsolutePath();
	}

	private String baseRecordsDir() {
		return baseDir()+"/Records";
	}
	
	/**
	 * Accepts either a path that already exists or a name relative to the Records directory.
	 * Parsing remembers the name of the last start tag and routes each later TEXT event by that
	 * name. Because saveRecord indents its output, a whitespace TEXT event follows the Records and
	 * each Measure start tag. Those events switch into record mode and advance trecord; it starts
	 * at -1, so the first Measure fills index 0.
	 */
	boolean loadRecord(String jmenoSouboru) {	 
		String dirPath = defaultPath();
		String filePath = dirPath + jmenoSouboru;
		FileInputStream fis = null;
		try {
	        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        factory.setNamespaceAware(false);
	        XmlPullParser parser = factory.newPullParser();
			File f = new File(jmenoSouboru);
			if (!f.exists()) {
				f = new File(filePath);
			}
	        fis = new FileInputStream (f);
	        parser.setInput(fis,  "UTF-16");
	        String tag = "";
	        String text;
	        int trecord = -1;
	        boolean irecs = false;
	        int eventType = 0;
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	            eventType = parser.next();
	            if (eventType == XmlPullParser.START_TAG) {
	                tag = parser.getName().trim();
	                Log.d(this.toString(), "Tag: " + tag);
	            }
	            if (eventType == XmlPullParser.TEXT) {
	                text = parser.getText().trim();
	                // Once irecs is true it stays true, so Date and Temperature text from then on
	                // goes into samples instead of the header fields.
	                if (tag.equals("Records")) {
	                	irecs = true; continue;
	                }
	                else 
	                if (tag.equals("Measure")) {
	                	trecord++; continue;
	                } else {
	                	if (text.length() > 0) {
		                	Log.d(this.toString(), "Parse Text " + text);
		                	if (!irecs) {
			                	if (tag.equals("Device")) {
			                		device = text; continue;
			                	}
			                	else if (tag.equals("Version")) {
			                		version = text; continue;
			                	}
			                	else if (tag.equals("Place")) {
			                		place = text; continue;
			                	}
			                	else if (tag.equals("Description")) {
			                		description = text; continue;
			                	}
			                	else if (tag.equals("Date")) {
			                		// lastDate seeds the date of any sample whose Time is parsed
			                		// before its own Date.
			                		date = text; lastDate = text; continue;
			                	}
			                	else if (tag.equals("Count")) {
			                		count = Integer.valueOf(text); continue;
			                	}
			                	else if (tag.equals("Manufacturer")) {
			                		valve.manufacturerStr = text; continue;
			                	}
			                	else if (tag.equals("Valve")) {
			                		valve.valveFileStr = text; continue;
			                	}
			                	else if (tag.equals("Presetting")) {
			                		// Commas become dots so decimal-comma text parses, e.g. "2,5"
			                		// gives 2.5.
			                		text = text.replace(',', '.');
			                		valve.n = Double.valueOf(text); continue;
			                	}
			                	else if (tag.equals("IsDirectKv")) {
			                		text = text.replace(',', '.');
			                		// saveRecord writes 1/0
			                		valve.isDirectKv = text.equals("1") || Boolean.valueOf(text); continue;
			                	}
			                	else if (tag.equals("DirectKv")) {
			                		text = text.replace(',', '.');
			                		valve.directKv = Double.valueOf(text); continue;
			                	}
			                	else if (tag.equals("Options")) {
			                		options = Integer.valueOf(text); continue;
			                	}
			                	else if (tag.equals("SensorSN")) {
			                		sensorSN = text; continue;
			                	}
			                	else if (tag.equals("Temperature")) {
			                		text = text.replace(',', '.');
			                		temperature.value = Double.valueOf(text); continue;
			                	}
			                	else if (tag.equals("Medium")) {
			                		medium.unitIndex = Integer.valueOf(text); continue;
			                	}
			                	else if (tag.equals("Concentration")) {
			                		text = text.replace(',', '.');
			                		concentration.value = Double.valueOf(text); continue;
			                	}
			                	else if (tag.equals("ConnectionType")) {
					        		valve.connectionType = Integer.valueOf(text); continue;
			                	}
		                	}
		                	else { //inside Records
		                		// Sets the date from lastDate. In files written by saveRecord the
		                		// Date tag comes just before Time and has already updated
		                		// lastDate, so the value is the same.
		                		if (tag.equals("Time")) {
		                			records[trecord].time = text;
		                			records[trecord].date = lastDate;
		                			continue;
		                		}
		                		else if (tag.equals("Date")) {
		                			records[trecord].date = text;
		                			lastDate = text;
		                			continue;
		                		}
		                		else if (tag.equals("Pressure")) {
			                		text = text.replace(',', '.');
		                			records[trecord].pressure = Double.valueOf(text);
		                			continue;
		                		}
		                		else if (tag.equals("Flow")) {
			                		text = text.replace(',', '.');
		                			records[trecord].flow = Double.valueOf(text);
		                			continue;
		                		}
		                		else if (tag.equals("Temperature")) {
			                		text = text.replace(',', '.');
		                			records[trecord].temperature = Double.valueOf(text);
		                			continue;
		                		}
		                	}
	                	}
	                }
	            }
	        }
	        System.out.println("End document");
	    } catch (IOException e) {
	    	return false;
	    } catch (XmlPullParserException e) {
	    	return false;
	    } finally {
	    	// Runs on every path, including the early returns above.
	    	try { if (fis != null) fis.close(); } catch (IOException e) { }
	    }
		// Reached only after a successful parse, so the valve data is reloaded from the
		// manufacturer and valve names just read.
		valve.loadValve();
		return true;
	}

	/**
	 * Formats through the shared Pressure object, so its current unit applies; value keeps the
	 * last formatted sample.
	 */
	String recordPressureStr(int i) {
		pressure.value = records[i].pressure;
		return pressure.valueStr();
	}

	String recordFlowStr(int i) {
		flow.value = records[i].flow;
		return flow.valueStr();
	}

	/**
	 * Overwrites temperature.value, which saveRecord writes as the header Temperature, so calling
	 * this before saving changes the saved header value.
	 */
	String recordTemperatureStr(int i) {
		temperature.value = records[i].temperature;
		return temperature.valueStr();
	}

	public void setPressureUnit(int butIndex) {
		pressure.unitIndex = butIndex;
	}
	
	public String periodStr() {
		return new Integer(period).toString();
	}

	public String countStr() {
		return new Integer(count).toString();
	}

	/**
	 * Returns true only if options is nonzero with the unicode bit set, the start date has a day
	 * of 1–31, a month of 1–12 and a year not after the current one, and every sample slot up to
	 * MAXRECORDS or the end of memory has valid seconds, minutes, hours and day. It also
	 * overwrites options, place, description and date.
	 */
	boolean checkRecordBeforeErase() {
		boolean result = false;
		options = readMemByte(ADR_RECORD_OPTIONS);
		if (options == 0) return false;

		boolean isUnicode = ( ((options) & OPTIONS_UNICODE) > 0);
		if (!isUnicode) return false;
		//place
		place = readMemString(RecordT650.ADR_RECORD_PLACE, 40, isUnicode);
		//desc
		description = readMemString(RecordT650.ADR_RECORD_DESC, 40, isUnicode);
		//date
		int day = ubyte.seti(readMemByte(RecordT650.ADR_RECORD_START_DATE));
		int month = ubyte.seti(readMemByte(RecordT650.ADR_RECORD_START_DATE+1));
		int year = 2000 + ubyte.seti(readMemByte(RecordT650.ADR_RECORD_START_DATE+2));
		Calendar now = Calendar.getInstance();
		int currentyear = now.get(Calendar.YEAR);
		if ((day < 1) || (day > 31)) return false;
		if ((month < 1) || (month > 12)) return false;
		if (year > currentyear) return false;
		date = String.format("%d.%d.%d", day,month,year);
		int adr = RecordT650.ADR_RECORD_START;
		int rec=0;
		day=0;
		// The stride per slot is 4 bytes, plus 4 if pressure is logged, plus 4 if temperature is
		// logged. For example, options 0x13 gives 12 bytes per slot.
		while (true) {
			int sec = ubyte.seti(EEprom.data[adr]);
			int min = ubyte.seti(EEprom.data[adr+1]);
			int hrs = ubyte.seti(EEprom.data[adr+2]);
			if(sec >= 60) return false;
			if(min >= 60) return false;
			if(hrs >= 24) return false;
			int mday = ubyte.seti(EEprom.data[adr+3]);
			if(mday < 1 || mday > 31) return false;
			if (mday < day) {
				month++;
				if (month > 12) month = 1;
			}
			adr +=4;
			if ((options & OPTIONS_PRESSURE) > 0) adr+=4;
			if ((options & OPTIONS_TEMPERATURE) > 0) adr+=4;
			rec++;
			day=mday;
			// The only way to reach true: the whole area is checked, and the stored record count
			// is not consulted.
			if ((rec >= RecordT650.MAXRECORDS)
				|| (adr >= eeprom.length)) {
				result = true;
				break;
			}
		}
		return result;
	} //checkRecordBeforeErase
	
	/**
	 * Unlike checkRecordBeforeErase, this never rejects data. Options 0 is treated as pressure
	 * only, a start day outside 1–31 becomes 1, and out-of-range times become 0. Header valve,
	 * medium and temperature fields are read only when their option bits are set, and samples are
	 * decoded across the whole record area.
	 */
	boolean decodeRecord() {
		options = readMemByte(ADR_RECORD_OPTIONS);
		if (options == 0) {
			options = OPTIONS_PRESSURE;
		}
		boolean isUnicode = ( ((options) & OPTIONS_UNICODE) > 0);
		//place
		place = readMemString(RecordT650.ADR_RECORD_PLACE, 40, isUnicode);
		//desc
		description = readMemString(RecordT650.ADR_RECORD_DESC, 40, isUnicode);
		//date
		int day = ubyte.seti(readMemByte(RecordT650.ADR_RECORD_START_DATE));
		int month = ubyte.seti(readMemByte(RecordT650.ADR_RECORD_START_DATE+1));
		int year = 2000 + ubyte.seti(readMemByte(RecordT650.ADR_RECORD_START_DATE+2));
		if ((day < 1) || (day > 31)) day=1;
		date = String.format("%d.%d.%d", day,month,year);
		//count
		count = readMemInt(ADR_RECORD_COUNT);
		//serial
		sensorSN = vcToStr(readMemInt(RecordT650.ADR_VC));
		//valve
		if ((options & OPTIONS_FLOW) > 0) {
			valve.manufacturerStr = readMemString(ADR_RECORD_MANUFACT, 40, isUnicode);
			valve.valveFileStr = readMemString(ADR_RECORD_VALVE, 40, isUnicode);
			// loadValve runs before the preset and connection type are read, and calculateKv runs
			// after them so Kv reflects those values.
			valve.loadValve();
			valve.n = readMemFloatIntel(ADR_RECORD_PRESET);
			valve.connectionType = readMemByte(ADR_CONNECTION_TYPE);
			valve.calculateKv();
		}
		// A direct Kv read in the PIC float layout sets isDirectKv, and Kv is recalculated.
		if ((options & OPTIONS_DIRECT_KV) > 0) {
			valve.isDirectKv = true;
			valve.directKv = readMemFloatPic(ADR_RECORD_DIRECT_KV);
			valve.calculateKv();
		}
		if ((options & OPTIONS_FLOW) > 0) {
			//Temperature, Concentration, Medium
			temperature.value = readMemFloatPic(ADR_RECORD_TEMPERATURE);
			concentration.value = readMemFloatPic(ADR_RECORD_CONCENTRATION);
			medium.unitIndex = readMemByte(ADR_RECORD_MEDIUM);

		}
		int adr = RecordT650.ADR_RECORD_START;
		int rec=0;
		day=0;
		while (true) {
			int sec = ubyte.seti(EEprom.data[adr]);
			int min = ubyte.seti(EEprom.data[adr+1]);
			int hrs = ubyte.seti(EEprom.data[adr+2]);
			if(sec >= 60) sec = 0;
			if(min >= 60) min = 0;
			if(hrs >= 24) hrs = 0;
			records[rec].time = String.format("%d:%02d:%02d", hrs, min, sec);
			int mday = ubyte.seti(EEprom.data[adr+3]);
			// A day smaller than the previous sample's day advances the month, and December rolls
			// to January of the next year. For example, samples on day 30 of month 12 then day 2
			// give month 1 with the year incremented.
			if (mday < day) {
				month++;
				if (month > 12) {
					month = 1;
					year++;
				}
			}
			records[rec].date = String.format("%d.%d.%d", mday, month, year);
			adr +=4;
			if ((options & OPTIONS_PRESSURE) > 0) {
				records[rec].pressure = readMemFloatPic(adr);
				if ((options & OPTIONS_FLOW) > 0) {
					// Flow uses the header temperature here and is recomputed below when a
					// per-sample temperature exists.
					records[rec].flow = valve.calculateFlow(records[rec].pressure, medium, temperature, concentration);
				} else {
					records[rec].flow = 0;
				}
				adr += 4;
			} else {
				records[rec].pressure = 0;
			}
			if ((options & OPTIONS_TEMPERATURE) > 0) {
				records[rec].temperature = readMemFloatPic(adr);
				adr+=4;
				temperature.value = records[rec].temperature;
				// When flow is logged too, it is recomputed with that record's temperature.
				// Because temperature.value is overwritten, the header temperature is lost after
				// decoding.
				if ((options & OPTIONS_FLOW) > 0) {
					records[rec].flow = valve.calculateFlow(records[rec].pressure, medium, temperature, concentration);
				} else {
					records[rec].flow = 0;
				}
			} else {
				// -1000 marks a sample with no logged temperature.
				records[rec].temperature = -1000;
			}
			rec++;
			day=mday;
			// With pressure only the stride is 8 bytes, yet the walk is still capped at MAXRECORDS
			// slots.
			if ((rec >= RecordT650.MAXRECORDS)
				|| (adr >= eeprom.length)) {
				break;
			}
		}
		
		// Marks freshly decoded data as unsaved until saveRecord succeeds.
		isChanged = true;
	    recordCount = rec;
	    count = rec;
		return true;
	} //decodeRecord
	
	byte readMemByte(int adr) {
		return EEprom.data[adr];
	} //readMemByte
	
	/**
	 * Little-endian: 0x1234 is stored as 0x34 at adr and 0x12 at adr+1, the reverse of readMemInt.
	 */
	void writeMemInt (int adr, int integer) {
		ubyte.set(integer);
		EEprom.data[adr] = ubyte.lo();
		EEprom.data[adr+1] = ubyte.hi();
	} //writeMemInt	
	
	/**
	 * Assembles a little-endian 16-bit value, e.g. bytes 0x34 then 0x12 give 0x1234 (4660).
	 */
	int readMemInt(int adr) {
		int integer;
		ubyte.set(eeprom.data[adr+1]);
		integer = ubyte.integer() << 8;
		ubyte.set(eeprom.data[adr]);
		integer += ubyte.integer();
		return integer;
	} //readMemInt
	
	char readMemChar(int adr) {
		char ch;
		// A 16-bit little-endian value: the high byte at adr+1, both bytes taken unsigned.
		ch = (char)ubyte.seti(EEprom.data[adr+1]);
		ch = (char)(ch << 8);
		// For example, bytes 0x41 then 0x00 give 'A'; a zero result marks the end of a string in
		// readMemString.
		ch += (char)ubyte.seti(EEprom.data[adr]);
		return ch;
	} //readMemChar
	
	double readMemFloatPic(int adr) {
		return picToIntel(eeprom.data, adr);
	}
	
	double readMemFloatIntel(int adr) {
		return intelToIntel(eeprom.data, adr);
	}

	/**
	 * The source float has the exponent in byte 0, the sign bit plus the top 7 mantissa bits in
	 * byte 1, and the rest of the mantissa in bytes 2–3. Bytes 0 and 1 are rebuilt into the IEEE
	 * order (sign, then exponent, then mantissa) that ByteBuffer's default big-endian getFloat
	 * reads. For example, source bytes 7F 00 00 00 become 3F 80 00 00, which is 1.0. Only the
	 * first 4 of the 16 allocated bytes are used.
	 */
	public float picToIntel(byte[] buffer, int pos) {
		byte[] bytesValues = new byte[4];
		int [] intIntel = new int[4];
		ByteBuffer byteBuffer = ByteBuffer.allocate(4*4);
		intIntel[0] = (ubyte.seti(buffer[pos+1])  & 0x80)+ ( ubyte.seti(buffer[pos]) >> 1);
		intIntel[1] = (ubyte.seti(buffer[pos]) & 0x01)*128+((ubyte.seti(buffer[pos + 1]) & 0x007F));
		intIntel[2] = ubyte.seti(buffer[pos + 2]);
		intIntel[3] = ubyte.seti(buffer[pos + 3]);
		for (int i=0;i<4;i++) {
			bytesValues[i] = ubyte.set(intIntel[i]);
		}
		
		byteBuffer.put(bytesValues);

		return byteBuffer.getFloat(0);
	}

	/**
	 * Reverses the byte order of a little-endian IEEE float for the big-endian ByteBuffer, e.g. 00
	 * 00 80 3F reads as 1.0.
	 */
	public float intelToIntel(byte[] buffer, int pos) {
		byte[] bytesValues = new byte[4];
		ByteBuffer byteBuffer = ByteBuffer.allocate(4*4);
		for (int i=0; i<4;i++) {
			bytesValues[i] = buffer[pos+3-i];
		}
		byteBuffer.put(bytesValues);
		return byteBuffer.getFloat(0);
	}

	/**
	 * maxlen counts bytes, not characters. In unicode mode each character takes 2 bytes, so 40
	 * bytes hold at most 20 characters; in byte mode 40 bytes hold up to 40. Reading stops at the
	 * first zero character, and a string filling the whole field has no terminator.
	 */
	String readMemString(int adr, int maxlen, boolean isUnicode) {
		String result = "";
		char ch;
	
		for (int i=0;i<maxlen;) {
			if (isUnicode) {
				ch = readMemChar(adr);
				if (ch <= 0) return result;
				result = result + ch;
				adr+=2;
				i+=2;
			} else {
				ch = (char)ubyte.seti(readMemByte(adr));
				if (ch <=0) return result;
				result = result + ch;
				adr++;
				i++;
			}
		}
		return result;
	} //readMemString

}
