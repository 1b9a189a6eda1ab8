/*
 * Lets the user edit one input pressure and returns it to the calling screen as an activity
 * result. onCreate reads the unit index and current value from the intent extras. It then reuses
 * one Pressure object to format the caption, the minimum, the maximum, the editable value and the
 * recent value, setting its value field before each valueStr call. cmOk parses the edited text,
 * checks it against Pressure.MINPRESS and Pressure.MAXPRESS, and on success puts it under PRESSURE
 * with RESULT_OK and finishes. Any rejection only shows a toast and keeps the screen open.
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

public class ChangeInputPressureAct extends Activity {

	public static final String PRESSURE		= "pressure";	
	public static final String PRESSURE_INDEX = "pressure_index";	
	TextView textViewCaption;
	EditText editTextPressure;
	String input;
	TextView textViewMinPressure;
	TextView textViewMaxPressure;
	TextView textViewRecentPressure;

	/**
	 * Shared formatter whose value field is overwritten in turn during onCreate, because valueStr
	 * always reads the current value; the caller's value is assigned last, so it is what remains
	 * for display and cmOk.
	 */
	Pressure pressure;	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		pressure = new Pressure(this);
		super.onCreate(savedInstanceState);		
		Log.d(this.toString(), "ChangePressureAct - onCreate");
		setContentView(R.layout.change_input_pressure);
		final Bundle message = getIntent().getExtras();
		if(message != null){
			// Read pressure unit selection
			pressure.unitIndex = message.getInt(PRESSURE_INDEX);	
			// Caption
			textViewCaption = (TextView) findViewById(R.id.textViewCaption);	
			textViewCaption.setText(pressure.captionStr(getString(R.string.input_pressure)));		
			// Minimal pressure
			pressure.value = Pressure.MINPRESS;			
			textViewMinPressure = (TextView) findViewById(R.id.textViewMinPressure);	
			textViewMinPressure.setText(R.string.min);
	  		textViewMinPressure.append(": " + pressure.valueStr());
			// Maximal pressure			
			pressure.value = Pressure.MAXPRESS;			
			textViewMaxPressure = (TextView) findViewById(R.id.textViewMaxPressure);	
			textViewMaxPressure.setText(R.string.max);
	  		textViewMaxPressure.append(": " + pressure.valueStr());
			// Editable pressure
			pressure.value = message.getDouble(PRESSURE);
			editTextPressure = (EditText) findViewById(R.id.editTextPressure);	
			editTextPressure.setText(pressure.valueStr());	  		
			// Recent pressure
			textViewRecentPressure = (TextView) findViewById(R.id.textViewRecentPressure);	
			textViewRecentPressure.setText(R.string.recent);
	  		textViewRecentPressure.append(": " + pressure.valueStr());
		}
	}
		
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public synchronized void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
					
	public void cmOk(View v) {		
		// Empty input returns without setting a result, so the activity stays open.
		if (editTextPressure.getText().toString().isEmpty() == true) return;
		// Send back result intent
		Intent intent = new Intent();
		// A decimal comma is turned into a dot, so "2,5" reaches fromStr as "2.5".
		String text = editTextPressure.getText().toString().replace(',','.');
		if (text.length() > 0) {
			try {
				pressure.value = pressure.fromStr(text);
				// Check maximum limit
				if (pressure.value > Pressure.MAXPRESS) {
					Toast.makeText(this, R.string.value_greater_than_maximum, Toast.LENGTH_LONG).show();
					return;
				}
				// Check minimum limit
				if (pressure.value < Pressure.MINPRESS) {
					Toast.makeText(this, R.string.value_less_than_minimum, Toast.LENGTH_LONG).show();
					return;
				}
			}

			catch(NumberFormatException e) {
				// Text that fromStr rejects with NumberFormatException lands here and no result is
				// set.
				Toast.makeText(this, R.string.wrong_number_format, Toast.LENGTH_LONG).show();
				return;
			}		
		}
		// The accepted value goes back under the same PRESSURE key the caller used to pass it in.
		intent.putExtra(PRESSURE, pressure.value);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	public void cmClear(View v) {
  		// After clearing, OK does nothing until something is typed, because of the empty-text
  		// check in cmOk.
  		editTextPressure.setText("");
	}

}
