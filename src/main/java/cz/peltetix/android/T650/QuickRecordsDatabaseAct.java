/*
 * Displays and exports quick measurement records: an XML file of QuickRecord elements is parsed
 * into the shared valve, flow, pressure and item objects. Each record is turned into ten display
 * strings held in parallel lists, which feed a ListView and the CSV or XLS exports. onCreate
 * builds the helper objects, loads preferences (units and the last file name), fills the header
 * captions, shows the table and reopens the last file. The open, export and export-and-mail
 * commands go through a file or rename dialog, and onActivityResult finishes each one by request
 * code. enabledExportMenu gates the export menu items until a record has been loaded, and mailing
 * attaches the file through a FileProvider URI.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import au.com.bytecode.opencsv.CSVWriter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class QuickRecordsDatabaseAct extends Activity {

	/**
	 * Request codes passed to startActivityForResult; onActivityResult tells the dialogs apart
	 * only by these values, so each must stay distinct.
	 */
	private static final int MESSAGE_GO_SELECT_FILE_OPEN = 100;
	private static final int MESSAGE_GO_EXPORT_RECORD_CSV_AS = 103;
	private static final int MESSAGE_GO_EXPORT_AND_SEND_RECORD_AS_CSV = 104;
	private static final int MESSAGE_GO_EXPORT_RECORD_XLS_AS = 203;
	private static final int MESSAGE_GO_EXPORT_AND_MAIL_RECORD_XLS = 204;
	private static final String LOG_TAG = "DEBUG";
	
	/**
	 * Set to the application context in setupFirst; the mail methods pass it to FileProvider, so
	 * they depend on setupFirst having run.
	 */
	Context context;
    String device;
    String version = "1.0";
	
	private ListView listItems;
	private TextView textViewDescription;
	private TextView textViewRequestedFlow;
	private TextView textViewFlow;
	private TextView textViewDeviance;
	private TextView textViewValve;
	private TextView textViewInitialPresetting;
	private TextView textViewPresetting;
	private TextView textViewDate;
	private TextView textViewTime;
	private TextView textViewPressure;

	/**
	 * Shared mutable state: loadConfig and loadRecord write into valve, flow units and
	 * quickRecordItem, and addItemToLists reads them to format each row.
	 */
	Valve valve = null;
	Flow flow = null;
	Pressure pressure = null;
	/**
	 * One item is reused for every parsed record, so a field missing from a later record keeps the
	 * value from the previous one.
	 */
	QuickRecordItem quickRecordItem = null; // act item
	/**
	 * Set from preferences and from the open dialog; the export dialogs suggest it with the
	 * extension swapped, and cmSendRecord attaches it.
	 */
	String fileName; // loaded file name

	/**
	 * Read by onPrepareOptionsMenu for all four export items; openLastFile and the open-dialog
	 * result set it only on a successful load.
	 */
	boolean enabledExportMenu = false;

	/**
	 * Ten parallel lists where index i of each belongs to the same record; they are only grown
	 * together by addItemToLists and emptied together by clearLists, so they always have equal
	 * length.
	 */
	List<String> listDescription = new ArrayList<String>();
	List<String> listRequestedFlow = new ArrayList<String>();
	List<String> listFlow = new ArrayList<String>();
	List<String> listDeviance = new ArrayList<String>();
	List<String> listValve = new ArrayList<String>();
	List<String> listInitialPresetting = new ArrayList<String>();
	List<String> listPressetting = new ArrayList<String>();
	List<String> listDate = new ArrayList<String>();
	List<String> listTime = new ArrayList<String>();
	List<String> listPressure = new ArrayList<String>();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before refreshTexts calls findViewById, or every view lookup
		// returns null.
		setContentView(R.layout.quick_records_database);
        
		Log.d(this.toString(), "on create");
		   
        // alokace novych objektu
		valve = new Valve(this);
		flow = new Flow(this);
		pressure = new Pressure(this);
		// These objects must exist before setupFirst, because loadConfig writes their fields and
		// refreshTexts asks flow and pressure for unit-dependent captions.
		quickRecordItem = new QuickRecordItem(); // act item
		
		// nastaveni hodnot
		setupFirst();

		// nastaveni textu
		refreshTexts();
	
		// prvni zobrazeni tabulky
		showRecord();
		
		// otevreni posledniho souboru
		openLastFile();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_quick_records_database, menu);
		return true;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Disable Export menu

    	MenuItem item;
    	
    	// All four export entries share one flag, so they are enabled or disabled together each
    	// time the menu is prepared.
    	item = menu.findItem(R.id.itemRecordExportAsCsv);
    	item.setEnabled(enabledExportMenu);

    	item = menu.findItem(R.id.itemdExportAndMailRecordsAsCsv);
    	item.setEnabled(enabledExportMenu);
   
        item = menu.findItem(R.id.itemRecordExportAsXls);
    	item.setEnabled(enabledExportMenu);

    	item = menu.findItem(R.id.itemdExportAndMailRecordsAsXls);
    	item.setEnabled(enabledExportMenu);
    	
        return true;
    }
	
    /**
     * Reads the default shared preferences into valve, the unit indices and fileName; it runs
     * before refreshTexts so the header captions use the stored units.
     */
    public void loadConfig() {
    	// nastaveni aplikace v ulozenem souboru    	
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);  
        
		if (prefs == null) return;

		// The default valve file name has every '@' replaced by a space before use; stored values
		// are used as they are.
		valve.manufacturerStr = prefs.getString("manufacturer", getString(R.string.default_manufacturer)); 
		valve.valveFileStr =  prefs.getString("valve", getString(R.string.default_valve).replace('@', ' ')); 
		valve.n =  prefs.getFloat("presetting", Valve.PRESETTING_DEFAULT);
		// loadValve is called only after both manufacturer and valve file are set, and isDirectKv
		// is reset so a fresh start uses presetting values rather than a direct Kv.
		valve.loadValve(); 
		valve.isDirectKv = false;
		
		// Without a stored name, "1.qrec" is used, which openLastFile then looks up in the records
		// directory.
		fileName = prefs.getString("quick_record_filename", "1.qrec"); 

		// Units are stored as strings; "2" parses to index 2, while an unparseable value is
		// swallowed and leaves unitIndex at what Pressure set in its constructor.
		try {
	    	String s = prefs.getString("pressure_unit", Pressure.PRESSURE_UNIT_DEFAULT);
	    	pressure.unitIndex = Integer.valueOf(s);
		}
		catch (Exception e) {
		}
	
		try {
	    	String s = prefs.getString("flow_unit", Flow.FLOW_UNIT_DEFAULT);
	    	flow.unitIndex = Integer.valueOf(s);
		}
		
		catch (Exception e) {
		
		}
	
    }	

	
    /**
     * Looks up the header views and the list, then fills the captions; flow and pressure captions
     * include the current units, so this must follow loadConfig.
     */
    public void refreshTexts() {
    	// naplni texty ze souboru strings.xml

    	textViewDescription = (TextView)findViewById(R.id.textViewDescription);
    	textViewRequestedFlow = (TextView)findViewById(R.id.textViewRequestedFlow);
    	textViewFlow = (TextView)findViewById(R.id.textViewFlow);	
    	textViewDeviance = (TextView)findViewById(R.id.textViewDeviance);
    	textViewValve = (TextView)findViewById(R.id.textViewValve);    	
    	textViewInitialPresetting = (TextView)findViewById(R.id.textViewInitialPresetting);
    	textViewPresetting = (TextView)findViewById(R.id.textViewPresetting);
    	textViewDate = (TextView)findViewById(R.id.textViewDate);
    	textViewTime = (TextView)findViewById(R.id.textViewTime);
    	textViewPressure = (TextView)findViewById(R.id.textViewPressure);	
    	listItems = (ListView)findViewById(R.id.list);

    	textViewDescription.setText(R.string.description);
    	textViewRequestedFlow.setText(flow.captionStr(getString(R.string.requested_flow)));
    	textViewFlow.setText(flow.captionStr());
    	textViewDeviance.setText(R.string.deviance);
    	// setText on the line before resets the text, so repeated calls do not stack " [%]"
    	// suffixes.
    	textViewDeviance.append(" [%]");
    	textViewValve.setText(R.string.valve);
    	textViewInitialPresetting.setText(R.string.initial_presetting);
    	textViewPresetting.setText(R.string.presetting);
    	textViewDate.setText(R.string.date);
    	textViewTime.setText(R.string.time); 
    	textViewPressure.setText(pressure.captionStr());
   	
    }

    
	@Override
	public void onStop() {
		super.onStop();
		Log.d(this.toString(), "on stop");
	}	
	
    /**
     * Runs once from onCreate: captures the application context and app name, loads preferences,
     * then refreshes the captions with the loaded units.
     */
    void setupFirst() {
    	
    	context = getApplicationContext();
    	
    	device = context.getString(R.string.app_name);
          
        // naplneni puvodnich hodnot z nastaveni aplikace             
        loadConfig();
        
        refreshTexts();
		
    }    
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// The handlers ignore their View argument, so a null from getCurrentFocus does no harm;
		// unknown items return false to leave them to the framework.
		switch (item.getItemId()) {

		case R.id.itemOpenRecord:
			cmOpenRecord(getCurrentFocus()); 
			return true;

		case R.id.itemRecordExportAsCsv:
			cmExportRecordAsCsv(getCurrentFocus()); 
			return true;	

		case R.id.itemRecordExportAsXls:
			cmExportRecordAsXls(getCurrentFocus()); 
			return true;

		case R.id.itemRecordSend:
			cmSendRecord(getCurrentFocus()); 
			return true;
				
		case R.id.itemdExportAndMailRecordsAsCsv:
			cmExportAndMailRecordAsCsv(getCurrentFocus()); 
			return true;				

		case R.id.itemdExportAndMailRecordsAsXls:
			cmExportAndMailRecordXls(getCurrentFocus()); 
			return true;				

		default:
			return false;
		}

	}

	   
    /**
     * A new adapter is built on every call because it takes a snapshot of listDescription for its
     * item count; call this after the lists change, or rows past the old count are not shown.
     */
    public void showRecord() {
    	listItems.setAdapter(new QuickRecordsAdapter());
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == MESSAGE_GO_SELECT_FILE_OPEN) {
	        if (resultCode == RESULT_OK) {
	        	if (data != null) {
	                // The dialog returns both a short and a full name; loadRecord first tries the
	                // name as given and then under the records directory, and the full name is the
	                // second attempt.
	                String openedFileName = data.getStringExtra("file_name");
	                String fileNameFull = data.getStringExtra("file_name_full");
	                boolean ok = loadRecord(openedFileName);
	                if (!ok) ok = loadRecord(fileNameFull);
        	        
        	     	if (ok == false) Toast.makeText(this, R.string.opening_error, Toast.LENGTH_LONG).show();
        	     	else Toast.makeText(this, R.string.successfully_opened, Toast.LENGTH_LONG).show();
        	     	
                	// The table is rebuilt even after a failed load; a file that cannot be opened or
                	// is not XML leaves the previous lists in place because loadRecord clears them
                	// only when the root element starts.
                	showRecord();
                	
                	// fileName follows only a file that loaded.
                	if (ok) {
                		enabledExportMenu = true;
                		fileName = openedFileName;
                	}
	        	}
	        }
	    }
	    
	    if (requestCode == MESSAGE_GO_EXPORT_RECORD_CSV_AS) {
	        if (resultCode == RESULT_OK) {
	        	if (data != null) {
	                // The name typed in RenameAct names only the export; fileName stays the loaded file.
	                String fileName = data.getStringExtra("name");
	                if (exportRecordAsCsv(fileName)) {
	                	Toast.makeText(this, R.string.successfully_saved, Toast.LENGTH_LONG).show();
	                }
	                else {
	                	Toast.makeText(this, R.string.save_error, Toast.LENGTH_LONG).show();
	                }
	        	}
	        }
	    }
	    
	    if (requestCode == MESSAGE_GO_EXPORT_RECORD_XLS_AS) {
	        if (resultCode == RESULT_OK) {
	        	if (data != null) {
	                String fileName = data.getStringExtra("name");
	                if (exportRecordAsXls(fileName)) {
	                	Toast.makeText(this, R.string.successfully_saved, Toast.LENGTH_LONG).show();
	                }
	                else {
	                	Toast.makeText(this, R.string.save_error, Toast.LENGTH_LONG).show();
	                }
	        	}
	        }
	    }
	    
	    // The export-and-mail paths mail only after the export succeeds and show no message when
	    // it fails.
	    if (requestCode == MESSAGE_GO_EXPORT_AND_SEND_RECORD_AS_CSV) {
	        if (resultCode == RESULT_OK) {
	        	if (data != null) {
	                String fileName = data.getStringExtra("name");
	                if (exportRecordAsCsv(fileName)) {
	                	mailExportRecord(fileName);
	                }
	        	}
	        }
	    }
	    
	    if (requestCode == MESSAGE_GO_EXPORT_AND_MAIL_RECORD_XLS) {
	        if (resultCode == RESULT_OK) {
	        	if (data != null) {
	                String fileName = data.getStringExtra("name");
	                if (exportRecordAsXls(fileName)) {
	                	mailExportRecord(fileName);
	                }
	        	}
	        }
	    }
	    
	}	

	/**
	 * The records directory is created first so the dialog has an existing default path to start
	 * in.
	 */
	public void cmOpenRecord(View v) {
		
		createDirs();

		Intent intent = new Intent(getBaseContext(), FileDialogAct.class);
		intent.putExtra("default_path", baseRecordsDir());
		intent.putExtra("caption", getString(R.string.open_record));
		intent.putExtra("filter", "*.qrec");
		startActivityForResult(intent, MESSAGE_GO_SELECT_FILE_OPEN);
	}   

	public void cmExportRecordAsCsv(View v) {

		Bundle b = new Bundle();
		Intent i = new Intent(this, RenameAct.class); 
		b.putString("caption", getString(R.string.export_record_as));
		// Swaps the current extension for ".csv", for example "1.qrec" becomes "1.csv", and offers
		// it for renaming.
		b.putString("name", addExtension(fileName, ".csv"));
		i.putExtras(b);
		startActivityForResult(i, MESSAGE_GO_EXPORT_RECORD_CSV_AS);

	}
	
	public void cmExportRecordAsXls(View v) {

		Bundle b = new Bundle();
		Intent i = new Intent(this, RenameAct.class); 
		b.putString("caption", getString(R.string.export_record_as));
		b.putString("name", addExtension(fileName, ".xls"));
		i.putExtras(b);
		startActivityForResult(i, MESSAGE_GO_EXPORT_RECORD_XLS_AS);

	}
	
	/**
	 * Same dialog as the plain CSV export; only the request code differs, which makes
	 * onActivityResult mail the file after writing it.
	 */
	public void cmExportAndMailRecordAsCsv(View v) {

		Bundle b = new Bundle();
		Intent i = new Intent(this, RenameAct.class); 
		b.putString("caption", getString(R.string.export_record_as));
		b.putString("name", addExtension(fileName, ".csv"));
		i.putExtras(b);
		startActivityForResult(i, MESSAGE_GO_EXPORT_AND_SEND_RECORD_AS_CSV);
		
	}
	
	public void cmExportAndMailRecordXls(View v) {

		Bundle b = new Bundle();
		Intent i = new Intent(this, RenameAct.class); 
		b.putString("caption", getString(R.string.export_record_as));
		b.putString("name", addExtension(fileName, ".xls"));
		i.putExtras(b);
		startActivityForResult(i, MESSAGE_GO_EXPORT_AND_MAIL_RECORD_XLS);

	}	

	/**
	 * Attaches the file named by the current fileName from the records directory.
	 */
	void cmSendRecord(View v) {
		mailRecord(fileName);
	}
	
	private void createDirs() {
    	File directory = new File(getApplicationContext().getExternalFilesDir(null), "QuickRecords");
    	// mkdirs also returns false when the directory already exists, so this message is logged
    	// on every call after the first one that created it.
    	if (!directory.mkdirs()) {
    	    Log.e(LOG_TAG, "Directory not created");
    	}   
    	
    	directory = new File(getApplicationContext().getExternalFilesDir(null), "Export");
    	if (!directory.mkdirs()) {
    	    Log.e(LOG_TAG, "Directory not created");
    	}  		
	}

	public String defaultPath() {
		
		// The trailing slash lets callers append a bare file name directly.
		return baseRecordsDir()+ "/"; 

	}	

	private String defaultExportPath() {
		
		return baseExportDir()+ "/"; 

	}	
    
	/**
	 * The app-specific external files directory; both the records and export directories live
	 * beneath it.
	 */
	private String baseDir() {
		return getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
	}
	
	private String baseRecordsDir() {
		return baseDir() + "/QuickRecords";
	}	
	
	private String baseExportDir() {
		return baseDir() + "/Export";
	}		
    
	void clearLists() {
		listDescription.clear();
		listRequestedFlow.clear();
		listFlow.clear();
		listDeviance.clear();
		listValve.clear();
		listInitialPresetting.clear();
		listPressetting.clear();
		listDate.clear();
		listTime.clear();
		listPressure.clear();
	}

	/**
	 * Formats the current quickRecordItem and valve state into one entry per list, using the unit
	 * indices loaded from preferences; called at each QuickRecord end tag.
	 */
	void addItemToLists() {

		listDescription.add(quickRecordItem.description);

		// Both requested and measured flow are set on flow before the deviance string is read, so
		// that string is taken from this record's pair of values.
		flow.setRequestedValue(quickRecordItem.requestedFlow);
		listRequestedFlow.add(flow.requestedFlowValueStr());
		    				
		flow.setValue(quickRecordItem.flow);
		listFlow.add(flow.valueStr());			
		
		listDeviance.add(flow.lambdaValueStr());
		listValve.add(valve.descriptionStr());
		
		// Direct-Kv valves get an empty initial-presetting cell, which still adds an entry and
		// keeps the lists the same length.
		if (valve.isDirectKv) listInitialPresetting.add("");
    	else									  	 
    		listInitialPresetting.add(valve.initialPresettingStr(false));
    	
    	listPressetting.add(valve.presettingStr(false));
    	
    	listDate.add(quickRecordItem.date);
    	listTime.add(quickRecordItem.time);

    	pressure.setValue(quickRecordItem.pressure);
    	listPressure.add(pressure.valueStr());
	}

	/**
	 * Runs at startup with the name from preferences; on failure the empty table stays and export
	 * items remain disabled.
	 */
	void openLastFile() {
		
		createDirs();
		
        // otevreni posledniho souboru
        boolean ok = loadRecord(fileName);
        
		if (ok) {
        	showRecord();
        	enabledExportMenu = true;
		}    
	}
	
	/**
	 * The parameter shadows the field. A name that exists as given is opened directly; otherwise
	 * it is resolved under the records directory, so "a.qrec" becomes defaultPath() + "a.qrec".
	 */
	boolean loadRecord(String fileName) {

		String fullPathFileName = defaultPath() + fileName;
		
		boolean ok = false;
	
		XmlPullParserFactory factory;
		XmlPullParser parser;
		String s;
		File file;
		FileInputStream in = null;

		try {
			
			// Starts as success; only IOException or XmlPullParserException turns it back to
			// false, and a parse error part way through leaves the records read so far in the
			// lists.
			ok = true;
			
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			parser = factory.newPullParser();

			file = new File(fileName);
			if (!file.exists()) file = new File(fullPathFileName); // fall back to the records directory
			
			// The file is read as UTF-16, so records must be written in that encoding.
			in = new FileInputStream(file);
			parser.setInput(in, "UTF-16");

			String actElement = "";
			
			// 0 is XmlPullParser.START_DOCUMENT, which lets the loop start; it ends when next()
			// reports END_DOCUMENT.
			int eventType = XmlPullParser.START_DOCUMENT;
			
			while (eventType != XmlPullParser.END_DOCUMENT){

				eventType = parser.next();
			
				if (eventType == XmlPullParser.START_TAG) {

					// The last tag name seen, opening or closing, decides which field the
					// following non-empty text belongs to; whitespace-only text is skipped below.
					actElement = parser.getName().trim();

					// Lists are cleared only when the root element starts, so a missing file or one
					// that is not XML leaves the previous table untouched.
					if (parser.getDepth() == 1) clearLists();

				}
				
				
				if (eventType == XmlPullParser.END_TAG) {

					actElement = parser.getName().trim();
	
					// The closing QuickRecord tag commits the fields accumulated so far as one
					// row; nothing is reset afterwards.
					if (actElement.equals("QuickRecord")) addItemToLists();
					
				}				

				if (eventType == XmlPullParser.TEXT) {

					s = parser.getText().trim();
	
					if (s.length() > 0) {
	
	
						if (actElement.equals("Description")) quickRecordItem.description = s;
	
						else if (actElement.equals("Pressure")) {
							// Decimal commas are accepted: "1,5" becomes "1.5" and parses to 1.5.
							s = s.replace(',', '.');
							quickRecordItem.pressure = Double.valueOf(s);
						}

						else if (actElement.equals("Flow")) {
							s = s.replace(',', '.');
							quickRecordItem.flow = Double.valueOf(s);
						}

						else if (actElement.equals("Requested_Flow")) {
							s = s.replace(',', '.');
							quickRecordItem.requestedFlow = Double.valueOf(s);
						}

						else if (actElement.equals("Manufacturer")) valve.manufacturerStr = s;
						else if (actElement.equals("Valve_File")) {
							valve.valveFileStr = s;
							valve.loadValve();
							}
						else if (actElement.equals("Connection_Type")) valve.connectionType = Integer.valueOf(s);
						else if (actElement.equals("Init_Presetting")) {
							s = s.replace(',', '.');
							valve.nInitial = Double.valueOf(s);
						}
						else if (actElement.equals("Presetting")) {
							s = s.replace(',', '.');
							valve.n = Double.valueOf(s);
						}
		
						else if (actElement.equals("IsDirectKv")) {
							s = s.replace(',', '.');
							// Only the exact text "1" turns direct Kv on; any other value turns it
							// off.
							valve.isDirectKv = s.equals("1");
						}
						else if (actElement.equals("DirectKv")) {
							s = s.replace(',', '.');
							valve.directKv = Double.valueOf(s);
						}
	
						else if (actElement.equals("Date")) quickRecordItem.date = s;
						else if (actElement.equals("Time")) quickRecordItem.time = s;
					}
				}
			}
			System.out.println("End document");
		}
		catch (IOException e) { ok = false;	}
		catch (XmlPullParserException e) { ok = false; }	
		finally { try { if (in != null) in.close(); } catch (IOException e) { } }
		
 		return ok;
	}

	/**
	 * Writes a header row and one row per record into the export directory, with the ten columns
	 * in the same order as the table; returns false on any IOException.
	 */
	boolean exportRecordAsCsv(String fileName) {
		
		boolean ok = false;

		try {
			
			// The target is the export directory plus the bare name; that directory is created by
			// createDirs, which runs at startup.
			CSVWriter writer = new CSVWriter(new FileWriter(defaultExportPath() + fileName), '\t', (char)0, '"', "\n");
		
			String arr[];
			
			// One array is reused for all rows; writeNext is called before it is overwritten for
			// the next record.
			arr = new String[10];
			
			arr[0] = this.getResources().getText( R.string.description).toString();
			arr[1] = flow.captionStr(getString(R.string.requested_flow));
			arr[2] = flow.captionStr();
			arr[3] = this.getResources().getText( R.string.deviance).toString();
	    	arr[4] = this.getResources().getText( R.string.valve).toString(); 
	    	arr[5] = this.getResources().getText( R.string.initial_presetting).toString(); 
	    	arr[6] = this.getResources().getText( R.string.presetting).toString(); 
			arr[7] = this.getResources().getText( R.string.date).toString(); 		
			arr[8] = this.getResources().getText( R.string.time).toString(); 
			// The pressure header uses the differential-pressure caption with the current unit,
			// unlike the shorter caption shown in the table header.
			arr[9] = pressure.captionStr(this.getResources().getText(R.string.differential_pressure_across_valve).toString());
		
			writer.writeNext(arr);
			
			// The row count follows listDescription, which is safe because all ten lists always
			// have the same length.
			for (int i = 0; i < listDescription.size(); i++) {			
			
				arr[0] = listDescription.get(i);
				arr[1] = listRequestedFlow.get(i);
				arr[2] = listFlow.get(i);
				arr[3] = listDeviance.get(i);
				arr[4] = listValve.get(i);
		    	arr[5] = listInitialPresetting.get(i);  
		    	arr[6] = listPressetting.get(i);		    	
		    	arr[7] = listDate.get(i);
		    	arr[8] = listTime.get(i);
		    	arr[9] = listPressure.get(i);
			
				writer.writeNext(arr);
			}
			writer.close();
			
			ok = true;
			
		} catch (IOException e) {
			e.printStackTrace();
			ok = false;
		}
		
 		return ok;
	}
	
	/**
	 * Writes the same header and rows as the CSV export, all as text labels, with writeNewLine
	 * ending each row.
	 */
	boolean exportRecordAsXls(String fileName) {
		
		boolean ok = false;

		try {
			
			File file = new File(defaultExportPath(), fileName);
			FileOutputStream fos = new FileOutputStream(file);
			XLSWriter writer = new XLSWriter(fos);
		    // xlsWriteStart must succeed before any cell is written; on failure this returns false
		    // straight away.
		    if (!writer.xlsWriteStart()) return false;


		    writer.writeNextLabel(this.getResources().getText(R.string.description).toString());
		    
		    writer.writeNextLabel(flow.captionStr(getString(R.string.requested_flow)));
		    
		    writer.writeNextLabel(flow.captionStr());
		    writer.writeNextLabel(this.getResources().getText(R.string.deviance).toString());
		    writer.writeNextLabel(this.getResources().getText(R.string.valve).toString()); 
		    writer.writeNextLabel(this.getResources().getText(R.string.initial_presetting).toString()); 
		    writer.writeNextLabel(this.getResources().getText(R.string.presetting).toString()); 
		    writer.writeNextLabel(this.getResources().getText(R.string.date).toString());
		    writer.writeNextLabel(this.getResources().getText(R.string.time).toString());
		    writer.writeNextLabel(pressure.captionStr(this.getResources().getText(R.string.differential_pressure_across_valve).toString()));
		
		    writer.writeNewLine();

			for (int i = 0; i < listDescription.size(); i++) {			

			    writer.writeNextLabel(listDescription.get(i));
			    
			    writer.writeNextLabel(listRequestedFlow.get(i));
			    
			    writer.writeNextLabel(listFlow.get(i));
			    writer.writeNextLabel(listDeviance.get(i));
			    writer.writeNextLabel(listValve.get(i));
			    writer.writeNextLabel(listInitialPresetting.get(i));  
			    writer.writeNextLabel(listPressetting.get(i));		    	
			    writer.writeNextLabel(listDate.get(i));
			    writer.writeNextLabel(listTime.get(i));
			    writer.writeNextLabel(listPressure.get(i));
				
			    writer.writeNewLine(); 
			}
			
		    // xlsWriteEnd must precede close so the writer can finish the file.
		    writer.xlsWriteEnd();
			writer.close();

			
			ok = true;
			
		} catch (IOException e) {
			e.printStackTrace();
			ok = false;
		}
		
 		return ok;
	}	
	
	/**
	 * Sends an exported file from the export directory through an ACTION_SEND chooser with an
	 * empty recipient and the subject "Records <name>".
	 */
	void mailExportRecord(String fileName) {
 	   
		String attachmentFileName = defaultExportPath() + fileName;
				
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Records " + fileName);
            intent.putExtra(android.content.Intent.EXTRA_TEXT, "Check out the attachment!");
            File file = new File(attachmentFileName);
            // The authority is the package name plus ".provider"; it must match a FileProvider
            // declared for the app, otherwise getUriForFile throws IllegalArgumentException.
            Uri U = FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".provider",
                    file);
            // Grants the chosen mail app read access to the content URI, since it cannot read the
            // app's files directly.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (U != null) {
                intent.putExtra(android.content.Intent.EXTRA_STREAM,
                                U);
            }
            try {
                startActivity(Intent.createChooser(intent, "Send mail..."));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(QuickRecordsDatabaseAct.this,
                        "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
	}
	
	/**
	 * Same as mailExportRecord, but the attachment is taken from the records directory.
	 */
	void mailRecord(String fileName) {
		 	   
		String attachmentFileName = defaultPath() + fileName;
				
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Records " + fileName);
            intent.putExtra(android.content.Intent.EXTRA_TEXT, "Check out the attachment!");
            File file = new File(attachmentFileName);
            Uri U = FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".provider",
                    file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (U != null) {
                intent.putExtra(android.content.Intent.EXTRA_STREAM,
                                U);
            }
            try {
                startActivity(Intent.createChooser(intent, "Send mail..."));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(QuickRecordsDatabaseAct.this,
                        "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
	}
	
	/**
	 * Replaces everything after the last dot: ("a.b.qrec", ".csv") gives "a.b.csv", and "data"
	 * gives "data.csv"; a dot at index 0 is not treated as an extension, so ".x" gives ".x.csv".
	 */
	String addExtension(String s, String ext) {
		
		    String fName = s;
		 
		    int pos = s.lastIndexOf( "." );
		 
		    if( pos > 0 )  
		    {	    	
		        fName = s.substring( 0, pos );
		    }
		 
		    return fName + ext;
	}

	
	String removeExtension(String s) {

	    if (s == null)
	    {
	    	return "";
	    }
	    if (s == "")
	    {
	    	return "";
	    }
	    
	    // check extension
	    int index = s.lastIndexOf(".qrec");
	    // Cuts at the last ".qrec" only when something precedes it: "x.qrec" gives "x", while
	    // ".qrec" is returned unchanged.
	    if (index > 0) {
	      return s.substring(0, index);
	    }
	    return s;
	}
	
	
	/**
	 * Takes its item count from the listDescription snapshot passed to super; getView ignores that
	 * array and reads all ten parallel lists by position.
	 */
	class QuickRecordsAdapter extends ArrayAdapter {

		QuickRecordsAdapter() {
			super(QuickRecordsDatabaseAct.this, R.layout.quick_record_item_view, 
					listDescription.toArray()); 

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewWrapper wrapper = null;

			// Recycled rows carry their ViewWrapper in the tag, so the TextView lookups run only
			// once per row view.
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.quick_record_item_view, parent, false);
				wrapper = new ViewWrapper(row);
				row.setTag(wrapper);
			} else {
				wrapper = (ViewWrapper) row.getTag();
			}


			// position stays within range because the count comes from listDescription when the
			// adapter was built, and showRecord builds a new adapter whenever the lists change.
			String description = listDescription.get(position);
			String requestedFlow = listRequestedFlow.get(position);
			String flow = listFlow.get(position);
			String deviance = listDeviance.get(position);
			String valve = listValve.get(position);
			String initialPresetting = listInitialPresetting.get(position);
			String presetting = listPressetting.get(position);
			String date = listDate.get(position);
			String time = listTime.get(position);
			String pressure = listPressure.get(position);
			wrapper.getDescription().setText(description);
			wrapper.getRequestedFlow().setText(requestedFlow);
			wrapper.getFlow().setText(flow);
			wrapper.getDeviance().setText(deviance);
			wrapper.getValve().setText(valve);
			wrapper.getInitialPresetting().setText(initialPresetting);
			wrapper.getPresetting().setText(presetting);
			wrapper.getDate().setText(date);
			wrapper.getTime().setText(time);
			wrapper.getPressure().setText(pressure);
			
			return (row);
		}

	}

	/**
	 * Caches the row's TextViews, each looked up from the row view on first use; the ids match the
	 * activity header, but lookups are scoped to this row's base view.
	 */
	class ViewWrapper {

		View base;

		TextView textViewDescription = null;
		TextView textViewRequestedFlow = null;	
		TextView textViewFlow = null;
		TextView textViewDeviance = null;
		TextView textViewValve = null;
		TextView textViewInitialPresetting = null;
		TextView textViewPresetting = null;
		TextView textViewDate = null;
		TextView textViewTime = null;
		TextView textViewPressure = null;
		
		/**
		 * base must be a row inflated from quick_record_item_view, since every getter searches it
		 * for its own id.
		 */
		ViewWrapper(View base) {
			this.base = base;
		}

		TextView getDescription() {
			if (textViewDescription == null){
				textViewDescription = (TextView)base.findViewById(R.id.textViewDescription);
			}
			return (textViewDescription);
		}
		
		TextView getRequestedFlow() {
			if (textViewRequestedFlow == null){
				textViewRequestedFlow = (TextView)base.findViewById(R.id.textViewRequestedFlow);
			}
			return (textViewRequestedFlow);
		}

		TextView getFlow() {
			if (textViewFlow == null){
				textViewFlow = (TextView)base.findViewById(R.id.textViewFlow);
			}
			return (textViewFlow);
		}

		TextView getDeviance() {
			if (textViewDeviance == null){
				textViewDeviance = (TextView)base.findViewById(R.id.textViewDeviance);
			}
			return (textViewDeviance);
		}

		TextView getValve() {
			if (textViewValve == null){
				textViewValve = (TextView)base.findViewById(R.id.textViewValve);
			}
			return (textViewValve);
		}		
		

		TextView getInitialPresetting() {
			if (textViewInitialPresetting == null){
				textViewInitialPresetting = (TextView)base.findViewById(R.id.textViewInitialPresetting);
			}
			return (textViewInitialPresetting);
		}	
		

		TextView getPresetting() {
			if (textViewPresetting == null){
				textViewPresetting = (TextView)base.findViewById(R.id.textViewPresetting);
			}
			return (textViewPresetting);
		}
		
		TextView getDate() {
			if (textViewDate == null){
				textViewDate = (TextView)base.findViewById(R.id.textViewDate);
			}
			return (textViewDate);
		}
		
		TextView getTime() {
			if (textViewTime == null){
				textViewTime = (TextView)base.findViewById(R.id.textViewTime);
			}
			return (textViewTime);
		}
		
		TextView getPressure() {
			if (textViewPressure == null){
				textViewPressure = (TextView)base.findViewById(R.id.textViewPressure);
			}
			return (textViewPressure);
		}

	}

}
