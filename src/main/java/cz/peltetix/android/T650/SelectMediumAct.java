/*
 * Lets the user pick a medium from R.array.medium_list and, for any medium other than position 0
 * (water), a concentration in percent between Concentration.MIN and Concentration.MAX. Starting
 * values come from the medium_index and concentration extras; the current value and the limits are
 * shown as labels. The spinner listener hides every concentration control when water is chosen.
 * cmOk validates the input and returns "index" and "concentration" as the result.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class SelectMediumAct extends Activity {
	Spinner spinnerMedium;
	EditText editTextConcentration;
	/**
	 * Stays 0 when no extras arrive, so the spinner then starts on water.
	 */
	int mediumIndex;
	Button buttonClear;
	TextView textViewConcentrationCapt;
	TextView textViewRecent;
	TextView textViewMin;
	TextView textViewMax;
	
	Concentration concentration = null;
   	/**
   	 * Same position that the spinner listener tests as the literal 0.
   	 */
   	public int  INDEX_WATTER = 0;
	
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    	Log.d(toString(),"SelectMediumAct - onCreate"); 
        setContentView(R.layout.select_medium);
        spinnerMedium = (Spinner)findViewById(R.id.spinnerMedium);
        editTextConcentration = (EditText)findViewById(R.id.editTextConcentration);
        buttonClear = (Button)findViewById(R.id.buttonClear);
        concentration = new Concentration(this);
        
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
        	mediumIndex = bundle.getInt("medium_index");
        	concentration.value = bundle.getDouble("concentration");
        }       
        editTextConcentration.setText(concentration.valueStr());
        
        textViewRecent  = (TextView) findViewById(R.id.textViewRecent);
        textViewRecent.setText(R.string.recent);
        // The number is formatted with the default locale and may show a comma; cmOk accepts
        // either separator by turning ',' into '.'.
        textViewRecent.append(": " + String.format("%.1f", concentration.value));
 
        textViewMin = (TextView) findViewById(R.id.textViewMin);
        textViewMin.setText(R.string.min);
        double minValue = Concentration.MIN;
        textViewMin.append(": " + String.format("%.1f", minValue));

        textViewMax = (TextView) findViewById(R.id.textViewMax);
        textViewMax.setText(R.string.max);
        double maxValue = Concentration.MAX;
        textViewMax.append(": " + String.format("%.1f", maxValue));
        
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
            this,R.array.medium_list, R.layout.spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinnerMedium.setAdapter(adapter);
        spinnerMedium.setSelection(mediumIndex);
        // The listener uses textViewConcentrationCapt, which is assigned below; the spinner
        // reports its first selection during layout, after onCreate has finished.
        spinnerMedium.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				boolean watterEnable = (position == 0);
			    // The concentration inputs are hidden only for water.
			    editTextConcentration.setVisibility(watterEnable ? View.GONE : View.VISIBLE);
			    textViewConcentrationCapt.setVisibility(watterEnable ? View.GONE : View.VISIBLE);
			    textViewRecent.setVisibility(watterEnable ? View.GONE : View.VISIBLE);
			    textViewMin.setVisibility(watterEnable ? View.GONE : View.VISIBLE);
			    textViewMax.setVisibility(watterEnable ? View.GONE : View.VISIBLE);
			    buttonClear.setVisibility(watterEnable ? View.GONE : View.VISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
        
        textViewConcentrationCapt = (TextView) findViewById(R.id.textViewConcentrationCapt);
        textViewConcentrationCapt.setText(R.string.concentration);
        textViewConcentrationCapt.append(" [%]");
    }
    
    public void onStart() {
        super.onStart();
    	Log.d(toString(),"SelectMediumAct - onStart"); 
    }
    
    public synchronized void onResume() {
        super.onResume();
    	Log.d(toString(),"SelectMediumAct - onResume"); 
    }

    public void onDestroy() {
        super.onDestroy();
    	Log.d(toString(),"SelectMediumAct - onDestroy"); 
    }
    
    public void onStop() {
    	Log.d(toString(),"SelectMediumAct - onStop"); 
        super.onStop();
    }

    /**
     * Example: "12,5" becomes "12.5" and is parsed to 12.5, then compared with MAX and MIN; a
     * value out of range or text that cannot be parsed shows a toast and keeps the screen open.
     */
    public void cmOk(View view)
    {
    	Intent intent = new Intent();
    	String concentrationStr = editTextConcentration.getText().toString();
        concentrationStr = concentrationStr.replace(',', '.');        
        mediumIndex = spinnerMedium.getSelectedItemPosition();
        if(concentrationStr.length() > 0 && mediumIndex != INDEX_WATTER) { // non watter and concentration defined
        	try {
        		// The parsed value is stored before the range checks, so a rejected value stays in
        		// concentration until the next cmOk parses the field again.
        		concentration.value = Double.valueOf(concentrationStr);
        		if(concentration.value > Concentration.MAX) {
        			Toast.makeText(this, R.string.value_greater_than_maximum, Toast.LENGTH_LONG).show();
        			return;
        		}
        		if(concentration.value < Concentration.MIN) {
        			Toast.makeText(this, R.string.value_less_than_minimum, Toast.LENGTH_LONG).show();
        			return;
        		}
        	}
        	catch(NumberFormatException e)  {
        		Toast.makeText(this, R.string.wrong_number_format, Toast.LENGTH_LONG).show();
        		return;
        	}        	
        }
        else { // watter or concentration do not exist 
        	// A medium other than water with an empty field returns here without a toast or a
        	// result, so the screen simply stays open.
        	if(mediumIndex != INDEX_WATTER) return;
        }
        
        // -1 means no spinner item is selected; the screen then closes as canceled. Water returns
        // the concentration passed in, or 0 if none was.
        if(mediumIndex != -1) {  
          	intent.putExtra("index", mediumIndex);
        	intent.putExtra("concentration", concentration.value);
        	setResult(RESULT_OK, intent);
        }
        else
    		setResult(RESULT_CANCELED);
        finish();	        
   }
    
    public void cmClear(View view)
    {
    	// After clearing, OK does nothing for a medium other than water until a number is entered
    	// again.
    	editTextConcentration.setText("");
    }
}
