/*
 * Lets the user edit a valve presetting within limits supplied by the caller and returns the new
 * value as an activity result. onCreate takes the minimum, maximum and current presetting from the
 * extras, keeps them in private fields, and formats each through a Valve object by assigning
 * valve.n first. It also shows the manufacturer and valve names passed in. cmOk parses the edited
 * text directly as a double, checks it against the stored limits, and returns it under PRESETTING.
 * Unlike the pressure and flow screens, the bounds here come from the intent rather than from
 * constants.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class ChangePresettingAct extends Activity {
	
	public static final String MANUFACTURER 	= "manufacturer";
	public static final String VALVE				= "valve";
	public static final String MAX_PRESETTING	= "max_presetting";	
	public static final String MIN_PRESETING	= "min_presetting";
	public static final String PRESETTING		= "presetting";	
	TextView textViewManufacturer;
	TextView textViewValve;
	TextView textViewMaxPresetting;	
	TextView textViewMinPresetting;
	TextView textViewRecentPresetting;	
	EditText editTextPresetting;
	String input;
		
	/**
	 * Limits read from the extras in onCreate and used by cmOk for the range check.
	 */
	private double maxPresetting;
	private double minPresetting;	
	private double presetting;


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		Log.d(this.toString(), "ChangePresettingAct - onCreate");
		setContentView(R.layout.change_presetting);
		final Bundle message = getIntent().getExtras();
		final Valve valve = new Valve(this);		
		if(message != null){
			// Minimal presetting
			valve.n = minPresetting = message.getDouble(MIN_PRESETING);			
			textViewMinPresetting = (TextView) findViewById(R.id.textViewMinPresetting);	
			textViewMinPresetting.setText(R.string.min);
	  		textViewMinPresetting.append(": " + valve.presettingStr(false));
			// Maximal presetting
			valve.n = maxPresetting = message.getDouble(MAX_PRESETTING);			
			textViewMaxPresetting = (TextView) findViewById(R.id.textViewMaxPresetting);	
			textViewMaxPresetting.setText(R.string.max);
	  		textViewMaxPresetting.append(": " + valve.presettingStr(false));
			// Editable presetting
			valve.n = presetting = message.getDouble(PRESETTING);			
			editTextPresetting = (EditText) findViewById(R.id.editTextPresetting);	
			editTextPresetting.setText(valve.presettingStr(false));	  		
			// Recent presetting
			textViewRecentPresetting = (TextView) findViewById(R.id.textViewRecentPresetting);	
			textViewRecentPresetting.setText(R.string.recent);
	  		textViewRecentPresetting.append(": " + valve.presettingStr(false));	  		
			// Manufacturer
			textViewManufacturer = (TextView) findViewById(R.id.textViewManufacturer);	
			textViewManufacturer.setText(R.string.manufacturer);
	  		// Bundle.getString returns null for a missing key, which would be shown as the text
	  		// "null".
	  		textViewManufacturer.append(": " + message.getString(MANUFACTURER));
			// Valve
			textViewValve = (TextView) findViewById(R.id.textViewValve);	
			textViewValve.setText(R.string.valve);
	  		textViewValve.append(": " + message.getString(VALVE));
		}
	}
		
	@Override
	public void onStart() {
		super.onStart();
		Log.d(this.toString(), "ChangePresettingAct - onCreate");
	}
	
	@Override
	public synchronized void onResume() {
		super.onResume();
		Log.d(this.toString(), "ChangePresettingAct - onResume");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(this.toString(), "ChangePresettingAct - onDestroy");
	}
	
	@Override
	public void onStop() {
		Log.d(this.toString(), "ChangePresettingAct - onStop");
		super.onStop();
	}
					
	public void cmClear(View v) {
  		editTextPresetting.setText("");
	}

	public void cmOk(View v) {		
		// Empty input returns without a result and leaves the activity open.
		if (editTextPresetting.getText().toString().isEmpty() == true) return;
		// Send back result intent
		Intent intent = new Intent();
		String presettingStr = editTextPresetting.getText().toString().replace(',','.');
		if (presettingStr.length() > 0) {
			try {
				// Parsed with Double.valueOf rather than a unit-aware helper. For example, "2,5"
				// becomes "2.5" and then 2.5; with limits 0 and 8 it passes both checks.
				presetting = Double.valueOf(presettingStr);
				// Check maximum limit
				if (presetting > maxPresetting) {
					Toast.makeText(this, R.string.value_greater_than_maximum, Toast.LENGTH_LONG).show();
					return;
				}
				// Check minimum limit
				if (presetting < minPresetting) {
					Toast.makeText(this, R.string.value_less_than_minimum, Toast.LENGTH_LONG).show();
					return;
				}
			}

			catch(NumberFormatException e) {
				// Unparsable text such as "abc" shows this toast and sends nothing back.
				Toast.makeText(this, R.string.wrong_number_format, Toast.LENGTH_LONG).show();
				return;
			}
		}
		// Returns the parsed double, which replaces the presetting originally read from the
		// extras.
		intent.putExtra(PRESETTING, presetting);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
