/*
 * Shows a summary of one valve measurement (pressure, flow, requested flow, deviance, valve,
 * current and initial presetting, timestamp) and, on OK, writes it as a QuickRecord element into
 * an XML file under the app's external QuickRecords folder. setupFirst takes values from the
 * intent extras, then loadConfig overrides the initial presetting, requested flow, units,
 * description and file name from the default shared preferences, and refreshTexts pushes that
 * state into the views. Three buttons open sub-activities whose results update a field, redraw and
 * save the preferences. A new file gets a full UTF-16 document; for an existing one the record
 * goes to append.tmp, and joinFile strips the file's closing </All>, copies the record in and
 * writes the closing tag again.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;

import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class QuickRecordAct extends Activity {

    /**
     * Keys for intent extras exchanged with the calling and sub-activities; INITIAL_PRESETTING is
     * also the preference key for the stored initial presetting.
     */
    public static final String VALVE_FILE = "valve";
    public static final String PRESSURE = "pressure";
    public static final String FLOW = "flow";
    public static final String PRESETTING = "presetting";
    public static final String INITIAL_PRESETTING = "initial_presetting";
    public static final String FLOW_INDEX = "flow_index";
    public static final String REQUESTED_FLOW = "requested_flow";
    public static final String MANUFACTURER = "manufacturer";
    public static final String CONNECTION_TYPE = "connection_type";

    /**
     * Preference keys for the last description and file name, so both survive between openings of
     * this screen.
     */
    public static final String QUICK_RECORD_DESCRIPTION = "quick_record_description";
    public static final String QUICK_RECORD_FILENAME = "quick_record_filename";
    public static final String QUICK_RECORD_FILENAME_DEFAULT = "1.qrec";
    public static final String QUICK_RECORD_DESCRIPTION_DEFAULT = "";

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    public static final int MESSAGE_GO_CHANGE_PRESETTING = 101;
    public static final int MESSAGE_GO_SET_REQUESTED_FLOW = 105;
    public static final int MESSAGE_GO_SELECT_FILENAME = 110;

    private static final String LOG_TAG = "DEBUG";

    /**
     * Written into each record's Version element.
     */
    String version = "1.0";

    Context context;
    Calendar calendar;
    /**
     * Filled only by actualizeCalendar, which is called once from setupFirst, so a record carries
     * the time the screen opened, not the time OK was tapped.
     */
    String dateStr;
    String timeStr;

    String description;
    String filename;

    /**
     * Set from the app name string and written as the record's Device element.
     */
    String device;

    private Valve valve;
    private Flow flow;
    private Pressure pressure;

	private Button buttonOk;
    private Button buttonChangeRequestedFlow;
    private Button buttonSelectFilename;
	private Button buttonChangeInitialPresetting;

	private TextView textViewCaption;
    private TextView textViewPressureCaption;
    private TextView textViewPressure;
    private TextView textViewFlowCaption;
    private TextView textViewFlow;
    private TextView textViewRequestedFlowCaption;
    private TextView textViewRequestedFlow;
    private TextView textViewFlowDevianceCaption;
    private TextView textViewFlowDeviance;
    private TextView textViewValveCaption;
    private TextView textViewValve;
    private TextView textViewPresettingCaption;
    private TextView textViewPresetting;
	private TextView textViewInitialPresettingCaption;
    private TextView textViewInitialPresetting;
	private TextView textViewDateAndTimeCaption;
	private TextView textViewDateAndTime;
	private TextView textViewDescriptionCaption;
	private EditText editTextDescription;
    private TextView textViewFilenameCaption;
    private TextView textViewFilename;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_record);

        Log.d(this.toString(), "on create");

        // initUI must run first because setupFirst ends in refreshTexts, which writes into these
        // views.
        initUI();
        setupFirst();
    }

    void initUI() {

        textViewCaption = (TextView) findViewById(R.id.textViewCaption);
        textViewPressureCaption = (TextView) findViewById(R.id.textViewPressureCaption);
        textViewPressure = (TextView) findViewById(R.id.textViewPressure);
        textViewFlowCaption = (TextView) findViewById(R.id.textViewFlowCaption);
        textViewFlow = (TextView) findViewById(R.id.textViewFlow);
        textViewRequestedFlowCaption = (TextView) findViewById(R.id.textViewRequestedFlowCaption);
        textViewRequestedFlow = (TextView) findViewById(R.id.textViewRequestedFlow);
        buttonChangeRequestedFlow = (Button) findViewById(R.id.buttonChangeRequestedFlow);
        textViewFlowDevianceCaption = (TextView) findViewById(R.id.textViewFlowDevianceCaption);
        textViewFlowDeviance = (TextView) findViewById(R.id.textViewFlowDeviance);
        textViewValveCaption = (TextView) findViewById(R.id.textViewValveCaption);
        textViewValve = (TextView) findViewById(R.id.textViewValve);
        textViewPresettingCaption= (TextView) findViewById(R.id.textViewPresettingCaption);
        textViewPresetting = (TextView) findViewById(R.id.textViewPresetting);
        textViewInitialPresettingCaption = (TextView) findViewById(R.id.textViewInitialPresettingCaption);
        textViewInitialPresetting= (TextView) findViewById(R.id.textViewInitialPresetting);
		buttonChangeInitialPresetting = (Button) findViewById(R.id.buttonChangeInitialPresetting);
		textViewDateAndTime = (TextView) findViewById(R.id.textViewDateAndTime);
        textViewDescriptionCaption = (TextView) findViewById(R.id.textViewDescriptionCaption);
        editTextDescription = (EditText) findViewById(R.id.editTextDescription);
        textViewFilename = (TextView) findViewById(R.id.textViewFilename);
        buttonSelectFilename = (Button) findViewById(R.id.buttonSelectFilename);
        buttonOk = (Button) findViewById(R.id.buttonOk);

    }

    private void setupFirst() {

        valve = new Valve(this);
        flow = new Flow(this);
        pressure = new Pressure(this);

        filename = QUICK_RECORD_FILENAME_DEFAULT;

        context = getApplicationContext();
        device = context.getString(R.string.app_name);

        // Valve data is loaded only when both manufacturer and valve file are present; otherwise
        // the Valve keeps whatever its constructor set.
        if ( getIntent().hasExtra(MANUFACTURER) && getIntent().hasExtra(VALVE_FILE) ) {
            valve.manufacturerStr = getIntent().getStringExtra(MANUFACTURER);
            valve.valveFileStr = getIntent().getStringExtra(VALVE_FILE);
            valve.connectionType = getIntent().getIntExtra(CONNECTION_TYPE, Valve.CONNECTION_TYPE_DEFAULT);
            valve.loadValve();
            // The direct Kv extras are applied after loadValve, so they win over anything
            // loadValve sets for these two fields.
            valve.isDirectKv = getIntent().getBooleanExtra("is_direct_kv", false);
            valve.directKv = getIntent().getDoubleExtra("direct_kv", Valve.DIRECT_KV_DEFAULT);
        }
        if ( getIntent().hasExtra(PRESETTING) ) {
            valve.n = getIntent().getDoubleExtra(PRESETTING, valve.n);
        }
        if ( getIntent().hasExtra(PRESSURE) ) {
            pressure.value = getIntent().getDoubleExtra(PRESSURE, pressure.value);
        }
        if ( getIntent().hasExtra(FLOW) ) {
            flow.value = getIntent().getDoubleExtra(FLOW, flow.value);
        }
        if ( getIntent().hasExtra(REQUESTED_FLOW) ) {
            flow.requestedValue = getIntent().getDoubleExtra(REQUESTED_FLOW, flow.requestedValue);
        }

        // loadConfig runs after the extras, so a stored requested flow that parses replaces the
        // REQUESTED_FLOW extra, and the stored file name replaces the default set above.
        actualizeCalendar();

        loadConfig();
        refreshTexts();
        // Keeps the soft keyboard from opening for the description field when the screen starts.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void refreshTexts() {
        textViewPressureCaption.setText(pressure.captionStr());
        textViewPressure.setText(pressure.valueStr());
        textViewFlowCaption.setText(flow.captionStr());
        textViewFlow.setText(flow.valueStr());
        textViewRequestedFlowCaption.setText(flow.captionStr(getString(R.string.requested_flow)));
        textViewRequestedFlow.setText(flow.requestedFlowValueStr());
        textViewFlowDevianceCaption.setText(getString(R.string.deviance));
        // setText just before resets the caption, so the suffix does not pile up across repeated
        // refreshes.
        textViewFlowDevianceCaption.append(" [%]");
        textViewFlowDeviance.setText(flow.lambdaValueStr());
        textViewValve.setText(valve.descriptionStr());
        textViewPresetting.setText(valve.presettingStr(false));
        // The initial presetting is shown with the same presettingStr formatting: valve.n is
        // swapped for nInitial and range-checked, formatted, then restorePresetting runs so the
        // current presetting is left as it was.
        valve.backupPresetting();
        valve.n = valve.nInitial;
        valve.checkN();
        textViewInitialPresetting.setText(valve.presettingStr(false));
        valve.restorePresetting();
        textViewDateAndTime.setText(getDateTimeFromCalendar());
        editTextDescription.setText(description);
        textViewFilename.setText(filename);
        // With a direct Kv there is no initial presetting to edit, so its button is hidden.
        buttonChangeInitialPresetting.setVisibility(valve.isDirectKv ? View.GONE : View.VISIBLE);
    }

    /**
     * Calendar.MONTH is zero-based, hence the +1; for example day 5, MONTH 2, hour 9, minute 7,
     * second 3 give "05.03.<year>" and "09:07:03", with the year padded to four digits.
     */
    void actualizeCalendar() {
        calendar = Calendar.getInstance();

        int day = calendar.get(Calendar.DATE);
        int month = 1 + calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        dateStr = String.format("%02d.%02d.%04d", day, month, year);

        int second = calendar.get(Calendar.SECOND);
        int min = calendar.get(Calendar.MINUTE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        timeStr = String.format("%02d:%02d:%02d", hour, min, second);
    }

    String getDateTimeFromCalendar() {
        return dateStr + " " + timeStr;
    }

    /**
     * Copies the typed description into the field; the buttons call it first because refreshTexts,
     * run after each sub-activity result, writes description back into the EditText and would
     * otherwise wipe unsaved typing.
     */
    void readTexts() {
        description = editTextDescription.getText().toString();
    }

    /**
     * Order matters: the description is read before saveConfig stores it, and the QuickRecords
     * directory is created before the file is opened. On a failed save the screen stays open with
     * no message.
     */
    public void cmOk(View view) {

        readTexts();

        saveConfig();
        createDirs();

        if ( saveQuickRecord(filename) )
        {
            setResult(RESULT_OK, new Intent());
            finish();
        }

    }

    public void cmSetRequestedFlow(View view) {
        readTexts();
        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, SetRequestedFlowAct.class);
        bundle.putDouble(FLOW, flow.requestedValue);
        bundle.putInt(FLOW_INDEX, flow.unitIndex);
        intent.putExtras(bundle);
        startActivityForResult(intent, MESSAGE_GO_SET_REQUESTED_FLOW);
    }

    /**
     * RenameAct receives two captions and the current name; its "name" result is read back in
     * onActivityResult.
     */
    public void cmSelectFilename(View view) {
        readTexts();
        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, RenameAct.class);
        bundle.putString("caption", getString(R.string.quick_record));
        bundle.putString("caption2", getString(R.string.select_file_name));
        bundle.putString("name", filename);
        intent.putExtras(bundle);
        startActivityForResult(intent, MESSAGE_GO_SELECT_FILENAME);
    }

    /**
     * Passes the presetting range so ChangePresettingAct can keep the new value within nMin..nMax;
     * only nInitial is updated from its result.
     */
    public void cmSetInitialPresetting(View view) {
        readTexts();
        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, ChangePresettingAct.class);
        bundle.putDouble(PRESETTING, valve.nInitial);
        bundle.putDouble("min_presetting", valve.nMin);
        bundle.putDouble("max_presetting", valve.nMax);
        bundle.putString(MANUFACTURER, valve.manufacturerStr);
        bundle.putString(VALVE_FILE, valve.valveName());
        intent.putExtras(bundle);
        startActivityForResult(intent, MESSAGE_GO_CHANGE_PRESETTING);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Each case acts only on RESULT_OK with a non-null intent; a cancelled sub-activity leaves
        // every field unchanged.
        switch (requestCode) {

            case MESSAGE_GO_CHANGE_PRESETTING:
                if ( (resultCode == RESULT_OK) && (intent != null) ) {
                    valve.nInitial = intent.getDoubleExtra(PRESETTING, valve.nInitial);
                    refreshTexts();
                    saveConfig();
                }
                break;

            case MESSAGE_GO_SET_REQUESTED_FLOW:
                if ( (resultCode == RESULT_OK) && (intent != null) ) {
                    flow.requestedValue = intent.getDoubleExtra(FLOW, flow.requestedValue);
                    refreshTexts();
                    saveConfig();
                }
                break;

            case MESSAGE_GO_SELECT_FILENAME:
                if ( (resultCode == RESULT_OK) && (intent != null) ) {
                    filename = intent.getStringExtra("name");
                    // For example "site" becomes "site.qrec", while "site.txt" is kept as is.
                    filename = addExtension(filename, ".qrec");
                    textViewFilename.setText(filename);
					saveConfig();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Any dot anywhere counts as an extension, so "v1.2" stays "v1.2"; s must be non-null.
     */
    String addExtension(String s, String ext) {
        return (s.lastIndexOf(".") == -1) ? (s + ext) : s;
    }

    /**
     * Writes one QuickRecord element into QuickRecords/<filename>, creating the file with a UTF-16
     * declaration and an <All> root, or adding the record to the end of an existing file. Returns
     * false on any exception or when joining the temporary file failed, true otherwise.
     */
    boolean saveQuickRecord(String filename) {

        // Ends with "/", so the file name can be concatenated directly.
        final String filepath = defaultPath();
        FileOutputStream os = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlSerializer serializer = factory.newSerializer();
            // Turns on line breaks and indentation in the output; deleteLastLineWithAll later
            // relies on the file ending in "</All>".
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            // An existing file gets the new record written to a temporary file, which is appended afterwards
            File f = new File(filepath + filename);
            boolean appending = false;
            if (f.exists()) {
                f = new File(filepath + "append.tmp");
                appending = true;
            }

            os = new FileOutputStream(f);
            serializer.setOutput(os, "UTF-16");

            // Only a new file gets the XML declaration and the opening All root; in append mode
            // the temp file holds just the QuickRecord element.
            if ( ! appending ) {
                serializer.startDocument("UTF-16", true);
                serializer.startTag("", "All");
            }

            serializer.startTag("", "QuickRecord");

            serializer.startTag("", "Device").text(device).endTag("", "Device");
            serializer.startTag("", "Version").text(version).endTag("", "Version");
            serializer.startTag("", "Description").text(description).endTag("", "Description");

            serializer.startTag("", "Pressure").text(Double.toString(pressure.value)).endTag("", "Pressure");
            serializer.startTag("", "Flow").text(Double.toString(flow.value)).endTag("", "Flow");
            serializer.startTag("", "Requested_Flow").text(Double.toString(flow.requestedValue)).endTag("", "Requested_Flow");

            serializer.startTag("", "Manufacturer").text(valve.manufacturerStr).endTag("", "Manufacturer");
            serializer.startTag("", "Valve_File").text(valve.valveFileStr).endTag("", "Valve_File");
            serializer.startTag("", "Connection_Type").text(Integer.toString(valve.connectionType)).endTag("", "Connection_Type");
            serializer.startTag("", "Init_Presetting").text(Double.toString(valve.nInitial)).endTag("", "Init_Presetting");
            serializer.startTag("", "Presetting").text(Double.toString(valve.n)).endTag("", "Presetting");
            serializer.startTag("", "IsDirectKv").text(valve.isDirectKv ? "1" : "0").endTag("", "IsDirectKv");
            serializer.startTag("", "DirectKv").text(Double.toString(valve.directKv)).endTag("", "DirectKv");

            serializer.startTag("", "Date").text(dateStr).endTag("", "Date");
            serializer.startTag("", "Time").text(timeStr).endTag("", "Time");

            serializer.endTag("", "QuickRecord");

            // endDocument closes every still-open tag: QuickRecord and All for a new file, only
            // QuickRecord in append mode.
            serializer.endDocument();
            // Closed here so the temp file is complete before joinFile reads it; the close in
            // finally then runs on an already closed stream.
            os.close();

            if ( appending && ! joinFile(filepath + filename, filepath + "append.tmp") ) {
                return false;
            }

        } catch (Exception ee) {
            return false;
        } finally {
            try { if (os != null) os.close(); } catch (Exception ee) { }
        }

        return true;
    }

    boolean joinFile(String f1, String f2) {
        // 64 * 1024 = 65536 bytes copied per read.
        final int BUFF_SIZE = 64 * 1024;
        final byte[] buffer = new byte[BUFF_SIZE];

        // Runs first so the old closing tag is gone before the record is added; its result is not
        // checked.
        deleteLastLineWithAll(f1);

        try {
            File ff2 = new File(f2);
            FileInputStream in = new FileInputStream(ff2);
            String endOfAllStrTemplate = "\n" + "</All>";
            // Java's "UTF-16" charset writes a two-byte byte order mark first, so "\n</All>" (7
            // chars) encodes to 16 bytes and the copy below keeps the last 14.
            byte[] endOfAllBytes = endOfAllStrTemplate.getBytes(Charset.forName("UTF-16"));
            // skip the byte order mark
            byte[] endOfAllBytesWithoutBom = Arrays.copyOfRange(endOfAllBytes, 2, endOfAllBytes.length);

            File ff = new File(f1);
            FileOutputStream out = new FileOutputStream(ff, true);

            int count = 0;
            // read returns -1 at end of file, which ends the loop; each chunk of the temp file is
            // added at the end of f1, opened in append mode.
            do {
                count = in.read(buffer);
                if ( count > 0 ) {
                    out.write(buffer, 0, count);
                }
                out.flush();
            } while (count > 0);
            in.close();

            // Closes the root again after the added record; the temp file is then deleted.
            out.write(endOfAllBytesWithoutBom);
            out.close();

            ff2.delete();
        } catch (Exception ee) {
            return false;
        }
        return true;
    }

    /**
     * Removes a trailing "</All>" and the two bytes before it, which is where joinFile's
     * "\n</All>" trailer puts the newline. Returns false and leaves the file unchanged when the
     * ending does not match.
     */
    boolean deleteLastLineWithAll(String fnm) {
        try {
            RandomAccessFile raf = new RandomAccessFile(fnm, "rw");
            // "</All>" stored as UTF-16
            final int endOfAllStrLen = 12;
            final String endOfAllStr = "</All>";
            // For example a 1000-byte file is read from offset 988 and, on a match, cut to 986
            // bytes.
            long n = raf.length() - endOfAllStrLen;
            raf.seek(n);
            for ( int i = 0; i < 6; i++ ) {
                byte c1 = raf.readByte();
                byte c2 = raf.readByte();
                // A two-byte pair passes when either byte equals the ASCII code of the character,
                // so the check accepts either UTF-16 byte order.
                if ( (c1 != endOfAllStr.getBytes()[i]) && (c2 != endOfAllStr.getBytes()[i]) ) {
                    raf.close();
                    return false;
                }
            }
            raf.setLength(n-2);
            raf.close();
        } catch (Exception ee) {
            return false;
        }
        return true;
    }

    public void loadConfig() {
        SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(this);

        if (config == null) return;

        // Stored as a float by saveConfig, then kept in range by checkNInitial.
        valve.nInitial = config.getFloat(INITIAL_PRESETTING, Valve.PRESETTING_DEFAULT);
		
		valve.checkNInitial();

		try {
			// The requested flow is stored as a string and parsed with Float.valueOf; on a parse
			// error the value from the intent or Flow is kept. Going through float loses
			// precision, e.g. 0.1 comes back as 0.10000000149011612.
			String s = config.getString("T650_requested_flow", Flow.REQUESTED_FLOW_DEFAULT);
			flow.requestedValue = Float.valueOf(s);
		} catch (Exception ee) {
		}

		try {
			// Unit indices are stored as strings; an unparsable value leaves the current index.
			String s = config.getString("pressure_unit", Pressure.PRESSURE_UNIT_DEFAULT);
			pressure.unitIndex = Integer.valueOf(s);
		} catch (Exception ee) {
		}

		try {
			String s = config.getString("flow_unit", Flow.FLOW_UNIT_DEFAULT);
			flow.unitIndex = Integer.valueOf(s);
		} catch (Exception ee) {
		}

        description = config.getString(QUICK_RECORD_DESCRIPTION, QUICK_RECORD_DESCRIPTION_DEFAULT);
        filename = config.getString(QUICK_RECORD_FILENAME, QUICK_RECORD_FILENAME_DEFAULT);

    }

    public void saveConfig() {

        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        if (prefEditor == null) return;

        // Written as the decimal string of the double, the form loadConfig parses back.
        prefEditor.putString("T650_requested_flow", "" + flow.requestedValue);
        prefEditor.putFloat(INITIAL_PRESETTING, (float) valve.nInitial);

        prefEditor.putString(QUICK_RECORD_DESCRIPTION, description);
        prefEditor.putString(QUICK_RECORD_FILENAME, filename);

        // commit writes synchronously; its boolean result is ignored.
        prefEditor.commit();
    }

    private void createDirs() {
        File dir = new File(getApplicationContext().getExternalFilesDir(null), "QuickRecords");
        // mkdirs also returns false when the directory already exists, so this is logged on every
        // save after the first.
        if (!dir.mkdirs()) {
            Log.e(LOG_TAG, "Directory not created" );
        }
    }

    /**
     * Resolves to "<app external files dir>/QuickRecords/", the same folder createDirs makes.
     */
    public String defaultPath() {
        return baseRecordsDir() + "/";
    }

    private String baseDir() {
        return getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
    }

    private String baseRecordsDir() {
        return baseDir() + "/QuickRecords";
    }

}
