/*
 * Collects the settings for a new recording run and keeps them in the default shared preferences:
 * place, description, a period with its unit, and the number of records. onCreate fills a
 * RecordT650 from preferences through loadConfig, then copies it into the fields through
 * refreshTexts. saveConfig goes the other way, parsing the fields back into the record through
 * readTexts and writing every key. checkPeriod and checkNumberOfRecord guard both the save in
 * onStop and cmStartRecording, which saves and then opens RecordsComunicationAct for a result;
 * RESULT_OK or RecordT650.RESULT_HAS_RECORDS from it is passed to this screen's caller.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

public class RecordsNewOptionsAct extends Activity {
	/**
	 * Shared state between the preferences and the fields; it is created in onCreate before
	 * loadConfig, because loadConfig writes straight into it.
	 */
	RecordT650 record = null;
	EditText editPlace;
	EditText editDescription;
	EditText editPeriodOfRecords;
	EditText editNumberOfRecords;
	Spinner spinnerPeriodList;

	/**
	 * Set by the spinner listener to 24 for the hour unit and to 60 for seconds or minutes.
	 */
	int maxPeriodNumber;
	
	/**
	 * Request code given to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int MESSAGE_GO_NEW_RECORD = 100;
	private static final int MIN_NUMBER_OF_RECORDS = 1;
	private static final int MIN_SEC_PERIOD = 1;
	private static final int MIN_MINUTE_PERIOD = 1;
	private static final int MIN_HOUR_PERIOD = 1;
	private static final int MAX_SEC_PERIOD = 59;
	private static final int MAX_MINUTE_PERIOD = 59;
	private static final int MAX_HOUR_PERIOD = 24;
	/**
	 * Spinner positions as this code reads them: 0 seconds, 1 minutes, 2 hours; checkPeriod and
	 * saveConfig branch on them.
	 */
	private static final int INDEX_HOUR = 2;
	private static final int INDEX_MINUTE = 1;
	private static final int INDEX_SEC = 0;
	
	/**
	 * Keys in the default shared preferences; loadConfig reads place, description, period, period
	 * type and count, while saveConfig writes all eight.
	 */
	public static final String RECORD_PLACE = "record_place";
	public static final String RECORD_DESCRIPTION = "record_description";
	public static final String RECORD_PERIOD = "record_period";
	public static final String RECORD_COUNT = "record_count";
	public static final String RECORD_PERIOD_TYPE = "record_period_type";
	public static final String RECORD_PERIOD_SEC = "record_period_sec";
	public static final String RECORD_PERIOD_MIN = "record_period_min";
	public static final String RECORD_PERIOD_HOUR = "record_period_hour";

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	Log.d(toString(),"RecordsNewOptionsAct - onCreate"); 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.records_new_options);

        record = new RecordT650(this);
        // Runs before the views are looked up, so it only fills the record; refreshTexts below
        // shows the values once the fields exist.
        loadConfig();
        
        editPlace = (EditText) findViewById(R.id.editTextPlace);
        editDescription = (EditText) findViewById(R.id.editTextDescription);
        editPeriodOfRecords = (EditText) findViewById(R.id.editTextPeriodOfRecords);
        editNumberOfRecords = (EditText) findViewById(R.id.editTextNumberOfRecords);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this,R.array.period_list, R.layout.spinner_item);
        
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPeriodList = (Spinner) findViewById(R.id.spinnerPeriodTypeHHMMSS);
        spinnerPeriodList.setAdapter(adapter);
        // Shows the loaded unit, which is minutes (position 1) when nothing has been stored yet.
        spinnerPeriodList.setSelection(record.periodTypeHHMMSS);
        spinnerPeriodList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener (){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// For example, picking position 2 sets the limit to 24, and positions 0 or 1 set
				// it to 60.
				if(position == INDEX_HOUR)
					maxPeriodNumber = MAX_HOUR_PERIOD;
				else
					maxPeriodNumber = 60;             // condition is same for sec and min
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        	
        });

        // Last in onCreate because it needs both the record loaded and all four fields found.
        refreshTexts();
    }

    /**
     * Copies the record into the fields, using RecordT650's own formatting for the period and the
     * count.
     */
    private void refreshTexts() {
    	editPlace.setText(record.place);
    	editDescription.setText(record.description);
    	editPeriodOfRecords.setText(record.periodStr());
    	editNumberOfRecords.setText(record.countStr()); 
	}
    
    /**
     * Integer.parseInt throws NumberFormatException on an empty or non-numeric field. This runs
     * inside saveConfig, so its callers check the fields first.
     */
    private void readTexts() {
    	record.place = editPlace.getText().toString();
    	record.description = editDescription.getText().toString();
    	String strPeriodOfRecords = editPeriodOfRecords.getText().toString();
    	record.period = Integer.parseInt(strPeriodOfRecords);
    	String strNumberOfRecords = editNumberOfRecords.getText().toString();
    	record.count = Integer.parseInt(strNumberOfRecords);
    	record.periodTypeHHMMSS = spinnerPeriodList.getSelectedItemPosition();
	}

    /**
     * A missing key falls back to place1, description1, period 1, the minute unit and count 1, so
     * a first start still shows a usable form.
     */
    public void loadConfig() {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this); 
    	if(settings == null) return;

    	record.place = settings.getString(RECORD_PLACE, "place1");            
    	record.description = settings.getString(RECORD_DESCRIPTION, "description1");		
    	record.period = settings.getInt(RECORD_PERIOD, 1);  					
    	record.periodTypeHHMMSS = settings.getInt(RECORD_PERIOD_TYPE, INDEX_MINUTE);
    	record.count = settings.getInt(RECORD_COUNT, 1);	
     }

    /**
     * readTexts runs first and overwrites the record from the fields, so what is saved is what is
     * on screen and not what loadConfig read.
     */
    public void saveConfig() {
       	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
    	if(editor == null) return;
    	readTexts();

    	editor.putString(RECORD_PLACE, record.place);
    	editor.putString(RECORD_DESCRIPTION, record.description);
    	editor.putInt(RECORD_PERIOD, record.period);
    	editor.putInt(RECORD_PERIOD_TYPE, record.periodTypeHHMMSS);
    	// duplicated values but it is more consistant
    	int sec = 0;
    	int min = 0;
    	int hour = 0;
    	// Only the key of the chosen unit gets the period and the other two get 0; for example 15
    	// with hours stores sec 0, min 0, hour 15.
    	if(record.periodTypeHHMMSS == INDEX_SEC) sec = record.period;
    	if(record.periodTypeHHMMSS == INDEX_MINUTE) min = record.period;
    	if(record.periodTypeHHMMSS == INDEX_HOUR) hour = record.period;
    	editor.putInt(RECORD_PERIOD_SEC, sec);
    	editor.putInt(RECORD_PERIOD_MIN, min);
    	editor.putInt(RECORD_PERIOD_HOUR, hour);
    	editor.putInt(RECORD_COUNT, record.count);		
  
    	// commit writes synchronously, so the stored values are in place before cmStartRecording
    	// starts the next screen.
    	editor.commit(); 
	}

	public void onStart() {
    	Log.d(toString(),"RecordsNewOptionsAct - onStart"); 
	    super.onStart();
        // Puts the record back into the fields; if the checks failed in onStop, the record still
        // holds the last loaded or saved values, and they replace the invalid input.
        refreshTexts();
	}
	
	public synchronized void onResume() {
    	Log.d(toString(),"RecordsNewOptionsAct - onResume"); 
	    super.onResume();

	}
	
	public void onDestroy() {
    	Log.d(toString(),"RecordsNewOptionsAct - onDestroy"); 
	    super.onDestroy();
	}
	
	public void onStop() {
    	Log.d(toString(),"RecordsNewOptionsAct - onStop"); 
	    super.onStop();
        // Each time the screen stops, the field contents are saved when they pass checkPeriod and
        // checkNumberOfRecord, as cmStartRecording requires.
        if(checkPeriod() && checkNumberOfRecord()) saveConfig();
	}

	/**
	 * Accepts only a whole number inside the range of the selected unit: 1 to 59 for seconds or
	 * minutes, 1 to 24 for hours. For example, "30" with hours gives false, and no selected item
	 * (-1) falls to default and gives false.
	 */
	boolean checkPeriod() {
		int periodTypePosition = spinnerPeriodList.getSelectedItemPosition();
		String strPeriodOfRecords = editPeriodOfRecords.getText().toString();
		if(strPeriodOfRecords.isEmpty()) return false;
		Integer period;
		try {		
			period = Integer.valueOf(strPeriodOfRecords);
		}
		catch(NumberFormatException e) {
			return false;
		}

		switch(periodTypePosition) {
		case INDEX_SEC:
			if(period < MIN_SEC_PERIOD) return false;
			if(period > MAX_SEC_PERIOD) return false;
			break;
		case INDEX_MINUTE:
			if(period < MIN_MINUTE_PERIOD) return false;
			if(period > MAX_MINUTE_PERIOD) return false;
			break;
		case INDEX_HOUR:
			if(period < MIN_HOUR_PERIOD) return false;
			if(period > MAX_HOUR_PERIOD) return false;
			break;
		default:
			return false;
		}
		return true;		
	}

	/**
	 * Accepts a whole number from 1 up to RecordT650.MAXRECORDS, bounds included; empty or
	 * non-numeric text gives false.
	 */
	boolean checkNumberOfRecord() {
		String strNumberOfRecords = editNumberOfRecords.getText().toString();
		if(strNumberOfRecords.isEmpty()) return false;
		Integer number;
		try {		
			number = Integer.valueOf(strNumberOfRecords);
		}
		catch(NumberFormatException e) {
			return false;
		}

		if(number < MIN_NUMBER_OF_RECORDS) return false;
		if(number > RecordT650.MAXRECORDS) return false;
		return true;
	}
	
    /**
     * The period is checked before the count, so when both are wrong only the period toast
     * appears; nothing is saved or started until both pass.
     */
    public void cmStartRecording(View view) {
		if(!checkPeriod())		{
			Toast.makeText(this, R.string.invalid_number_in_the_period, Toast.LENGTH_SHORT).show();
			return;
		}
		if(!checkNumberOfRecord()) {
			Toast.makeText(this, R.string.number_of_records_out_of_range, Toast.LENGTH_SHORT).show();
			return;
		}
		saveConfig();
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, RecordsComunicationAct.class);
		intent.putExtra("request_code", RecordsComunicationAct.MESSAGE_GO_RECORD_NEW);
		intent.putExtras(bundle);
		startActivityForResult(intent, MESSAGE_GO_NEW_RECORD);
    }

	/**
	 * Any other result code leaves this screen open, so the user can change the settings and start
	 * again.
	 */
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		if(requestCode == MESSAGE_GO_NEW_RECORD) {
			if(resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
			if(resultCode == RecordT650.RESULT_HAS_RECORDS) {
				setResult(RecordT650.RESULT_HAS_RECORDS);
				finish();
			}
		}
	}

}
