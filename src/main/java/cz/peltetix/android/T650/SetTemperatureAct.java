/*
 * Lets the user type a temperature in the unit chosen in the default shared preferences and
 * returns it to the caller in the internal scale produced by Temperature.fromStr. onCreate creates
 * one Temperature and runs loadConfig to set its unit. If the launching intent has extras, it
 * reuses that same object to format the minimum limit, the maximum limit and the incoming
 * "temperature" extra. The buttons call cmOk, cmClear and cmPlusMinus. cmOk parses the field,
 * checks it against minT and maxT, and finishes with RESULT_OK and a "temperature" extra.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SetTemperatureAct extends Activity
{
	/**
	 * Limits are in the internal scale, not the display unit; in °F the maximum shows as 200 * 1.8
	 * + 32 = 392.0.
	 */
	public static final double maxT = 200;
	public static final double minT = -20;
	EditText editTemperature;
	String text;
	TextView textViewCaption;
	TextView textViewMin;
	TextView textViewMax;
	TextView textViewRecent;
	Temperature temperature = null;

	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(this.toString(), "SetTemperatureAct - onCreate");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.set_temperature);
		editTemperature  = (EditText) findViewById(R.id.editTemperature);

		Bundle extras = getIntent().getExtras();

		// loadConfig writes temperature.unitIndex, so it must run after this line and before any
		// valueStr or unitStr call.
		temperature = new Temperature(this);
		loadConfig();

		if (extras != null)
		{
			textViewCaption = (TextView) findViewById(R.id.textViewCaption);
			textViewCaption.setText(R.string.temperature);
			textViewCaption.append("  [" + temperature.unitStr() + "]");

			textViewMin = (TextView) findViewById(R.id.textViewMin);			
			textViewMin.setText(R.string.min);
			// The shared value is overwritten for each label. The incoming extra is assigned last
			// so the object ends up holding it. -20 is not below MINTEMPER, so the minimum still
			// formats as a number rather than "-----".
			temperature.value = minT;
			textViewMin.append(": " + temperature.valueStr());

			textViewMax = (TextView) findViewById(R.id.textViewMax);			
			textViewMax.setText(R.string.max);
			temperature.value = maxT;
			textViewMax.append(": " + temperature.valueStr());


			// getDouble gives 0.0 when the extras lack the "temperature" key.
			temperature.value = extras.getDouble("temperature");
			editTemperature.setText( temperature.valueStr() );


			textViewRecent = (TextView) findViewById(R.id.textViewRecent);			
			textViewRecent.setText(R.string.recent);
			textViewRecent.append(": " + temperature.valueStr());
		}		
		
		
	}


	@Override
	public void onStart() {

		Log.d(this.toString(), "SetTemperatureAct - onStart");

		super.onStart();
	}


	public synchronized void onResume() {

		Log.d(this.toString(), "SetTemperatureAct - onResume");

		super.onResume();
	}


	@Override
	public void onDestroy() {

		Log.d(this.toString(), "SetTemperatureAct - onDestroy");


		super.onDestroy();
	}


	@Override
	public void onStop() {

		Log.d(this.toString(), "SetTemperatureAct - onStop");

		super.onStop();
	}



	//načte nastavení jednotky teploty
	public void loadConfig() {


		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		// Without preferences unitIndex keeps its default of 0 (°C).
		if (sp == null) { return; }

		try
		{
			// The unit is stored as a string. Text that is not an integer is swallowed by the
			// catch and leaves the index unchanged. An integer outside 0–2 gives unit "---" with
			// no conversion.
			String unit = sp.getString(Temperature.TEMPERATURE_UNIT, Temperature.TEMPERATURE_UNIT_DEFAULT);
			temperature.unitIndex = Integer.valueOf(unit);
		}
		catch (Exception e) { }

	}



	public void cmOk(View v)
	{
		// With an empty field nothing happens and the activity stays open.
		if (editTemperature.getText().toString().isEmpty())
			return;

		// Data for the result intent
		Intent resultIntent = new Intent();

		try { temperature.fromStr(editTemperature.getText().toString()); } 
		catch (NumberFormatException e) { }

		String tempStr = editTemperature.getText().toString();
		// Accepts a decimal comma. For example, "98,6" in °F becomes "98.6" and parses to (98.6 -
		// 32) / 1.8 = 37.
		tempStr = tempStr.replace(',', '.');

		if (tempStr.length() > 0)
			try
		{
				temperature.fromStr(tempStr);

				// Both checks compare the converted internal value, so the limits are the same
				// whatever unit was typed.
				if (temperature.value > maxT)
				{
					Toast.makeText(this, R.string.value_greater_than_maximum, Toast.LENGTH_LONG).show();
					return;
				}

				if (temperature.value < minT)
				{
					Toast.makeText(this, R.string.value_less_than_minimum, Toast.LENGTH_LONG).show();
					return;
				}

		}

		catch(NumberFormatException e)
		{ 
			// Text such as a lone "-" fails to parse; the user is told and the activity stays
			// open.
			Toast.makeText(this, R.string.wrong_number_format, Toast.LENGTH_LONG).show();
			return;
		}


		resultIntent.putExtra("temperature", temperature.value);

		// The caller receives the internal-scale value under the same key it sent.
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}


	public void cmClear(View v)
	{
		editTemperature.setText("");
	}


	public void cmPlusMinus(View v)
	{
		String caption = editTemperature.getText().toString();

		int captionLength = caption.length();
		// Toggles a leading minus: "" becomes "-", "-5" becomes "5", "5" becomes "-5".
		if (captionLength == 0) editTemperature.setText("-");
		else
			if (caption.charAt(0) == '-') editTemperature.setText(caption.substring(1, captionLength));
			else editTemperature.setText("-" + caption);
	}


} // class SetTemperatureAct
