/*
 * Edits a requested flow passed in under the extra "flow" and returns the accepted value under the
 * same key with RESULT_OK. A Flow object holds the value and the unit index read from the default
 * shared preferences. That object formats each number shown through valueStr and parses the typed
 * text through fromStr. cmOk accepts a value only between Flow.MINFLOW and Flow.MAXFLOW and
 * otherwise shows a toast and stays open.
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

/**
 * 
 * Allows to enter requested flow
 *
 */
public class SetRequestedFlowAct extends Activity {

	String flowStr;
	private double requestedFlow;
	EditText editFlow;
	
	TextView textViewCaption;
	TextView textViewRecent;
	TextView textViewMin;
	TextView textViewMax;
	
	// Flow for unit
	Flow flow = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		Log.d(this.toString(), "SetRequestedFlowAct - onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_requested_flow);
		editFlow = (EditText) findViewById(R.id.editTextFlow);
		Bundle extras = getIntent().getExtras();
		
		// Inicialize
		flow = new Flow(this);
		
		// Load settings
		loadConfig();
		
		// loadConfig has already set flow.unitIndex, so unitStr and valueStr below see the
		// configured unit. Without extras nothing is filled in and flow.value keeps whatever Flow
		// starts with.
		if (extras != null) {
			// Caption
			textViewCaption = (TextView) findViewById(R.id.textViewCaption);	
			textViewCaption.setText(R.string.flow);
			textViewCaption.append("  [" + flow.unitStr() + "]");
			
			// Show requested flow
			requestedFlow = extras.getDouble("flow");
			// The recent, min and max lines all go through flow.valueStr, the same formatter as
			// the edit box.
			flow.value = requestedFlow;
			flowStr = flow.valueStr(requestedFlow);
			Log.i("dd", "Extra:" + flowStr);
			editFlow.setText(flowStr);
						
			// Recent
			textViewRecent = (TextView) findViewById(R.id.textViewRecent);
			textViewRecent.setText(R.string.recent);
			textViewRecent.append( ": " + flow.valueStr(requestedFlow));
			
			// min
			textViewMin = (TextView) findViewById(R.id.textViewMin);
			textViewMin.setText(R.string.min);
			textViewMin.append( ": " + flow.valueStr(Flow.MINFLOW));
			
			// max
			textViewMax = (TextView) findViewById(R.id.textViewMax);
			textViewMax.setText(R.string.max);
			textViewMax.append( ": " + flow.valueStr(Flow.MAXFLOW));
		}
	}
	
	
	 @Override
	    public void onStart() {
	        Log.d(this.toString(), "SetRequestedFlowAct - onStart");
	        super.onStart();

	    }

	    @Override
	    public synchronized void onResume() {
	        Log.d(this.toString(), "SetRequestedFlowAct - onResume");
	        super.onResume();
	    }

	    @Override
	    public void onDestroy() {
	        Log.d(this.toString(), "SetRequestedFlowAct - onDestroy");
	        super.onDestroy();
	    }

	    @Override
	    public void onStop() {
	        Log.d(this.toString(), "SetRequestedFlowAct - onStop");
	        super.onStop();
	    }
	    
	    //Ok
	  public void cmOk(View view) {
		  // Cteeate data for return
		  Intent intent = new Intent();
		  // Get value from edit control
		  String flowStr = editFlow.getText().toString().replace(',', '.');
		  // Empty input skips parsing and validation, and flow.value, the flow passed in, is returned.
		  if (flowStr.length() > 0)
			  try {
			  // Commas were turned into dots above, so "2,5" reaches fromStr as "2.5"; the range
			  // checks below read flow.value after this call, and a NumberFormatException from it
			  // is caught below.
			  flow.fromStr(flowStr);
			  // Values equal to MINFLOW or MAXFLOW are accepted; only values strictly outside the
			  // range are rejected.
			  if (flow.value > Flow.MAXFLOW) {
					Toast.makeText(this, R.string.value_greater_than_maximum, Toast.LENGTH_LONG).show();
					return;
			  }
			  if (flow.value < Flow.MINFLOW) {
				  Toast.makeText(this, R.string.value_less_than_minimum, Toast.LENGTH_LONG).show();
				  return;
			  }
			  } catch (NumberFormatException e) {
				  Toast.makeText(this, R.string.wrong_number_format, Toast.LENGTH_LONG).show();
				  return;
			  }
		  intent.putExtra("flow", flow.value);
		  // Return data
		  setResult(RESULT_OK, intent);
		  finish();
	  }
	  
	  // Clear
	  public void cmClear(View view) {
		 editFlow.setText("");
	  }
	  
	// Load config
    public void loadConfig() {
        // The flow_unit preference is stored as a string and parsed into an int index; a missing
        // entry yields Flow.FLOW_UNIT_DEFAULT. A value that fails to parse or is stored with
        // another type is ignored, and flow.unitIndex keeps its earlier value.
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        if (prefs == null)
            return;

        // Flow
        try {
            String indexStr = prefs.getString("flow_unit", Flow.FLOW_UNIT_DEFAULT);
            flow.unitIndex = Integer.valueOf(indexStr);
        } catch (Exception e) {
        }
    }

}
