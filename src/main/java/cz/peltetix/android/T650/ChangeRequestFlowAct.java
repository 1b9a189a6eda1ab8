/*
 * Lets the user edit the requested flow and returns it as an activity result. It follows the same
 * steps as the pressure screen, using a Flow object that is given the unit index from the extras.
 * The fixed limits Flow.MINFLOW and Flow.MAXFLOW, then the caller's value, are assigned to
 * flow.value one after another and formatted with valueStr. cmOk parses through flow.fromStr,
 * enforces those limits, and puts the value under FLOW with RESULT_OK.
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

public class ChangeRequestFlowAct extends Activity {

	public static final String FLOW		= "flow";
	public static final String FLOW_INDEX = "flow_index";	
	TextView textViewCaption;
	EditText editTextFlow;
	String input;
	TextView textViewMinFlow;
	TextView textViewMaxFlow;
	TextView textViewRecentFlow;
	/**
	 * Holds the unit index and the current value; onCreate reassigns value several times, so order
	 * matters there.
	 */
	Flow flow;	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		flow = new Flow(this);
		super.onCreate(savedInstanceState);		
		Log.d(this.toString(), "ChangeFlowAct - onCreate");
		setContentView(R.layout.change_requested_flow);
		final Bundle message = getIntent().getExtras();
		if(message != null){
			// Read flow unit selection
			flow.unitIndex = message.getInt(FLOW_INDEX);	
			// Caption
			textViewCaption = (TextView) findViewById(R.id.textViewCaption);	
			textViewCaption.setText(flow.captionStr(getString(R.string.requested_flow)));		
			// Minimal flow
			flow.value = Flow.MINFLOW;			
			textViewMinFlow = (TextView) findViewById(R.id.textViewMinFlow);	
			textViewMinFlow.setText(R.string.min);
	  		textViewMinFlow.append(": " + flow.valueStr());
			// Maximal flow			
			flow.value = Flow.MAXFLOW;			
			textViewMaxFlow = (TextView) findViewById(R.id.textViewMaxFlow);	
			textViewMaxFlow.setText(R.string.max);
	  		textViewMaxFlow.append(": " + flow.valueStr());
			// Editable flow
			flow.value = message.getDouble(FLOW);
			editTextFlow = (EditText) findViewById(R.id.editTextFlow);	
			editTextFlow.setText(flow.valueStr());	  		
			// Recent flow
			textViewRecentFlow = (TextView) findViewById(R.id.textViewRecentFlow);	
			textViewRecentFlow.setText(R.string.recent);
	  		textViewRecentFlow.append(": " + flow.valueStr());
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
		// An empty field leaves the screen open without a result.
		if (editTextFlow.getText().toString().isEmpty() == true) return;
		// Send back result intent
		Intent intent = new Intent();
		// Commas become dots before parsing, e.g. "0,75" becomes "0.75".
		String flowStr = editTextFlow.getText().toString().replace(',','.');
		if (flowStr.length() > 0) {
			try {
				flow.value = flow.fromStr(flowStr);
				// Check maximum limit
				if (flow.value > Flow.MAXFLOW) {
					Toast.makeText(this, R.string.value_greater_than_maximum, Toast.LENGTH_LONG).show();
					return;
				}
				// Check minimum limit
				if (flow.value < Flow.MINFLOW) {
					Toast.makeText(this, R.string.value_less_than_minimum, Toast.LENGTH_LONG).show();
					return;
				}
			}

			catch(NumberFormatException e) {
				Toast.makeText(this, R.string.wrong_number_format, Toast.LENGTH_LONG).show();
				return;
			}		
		}
		// The accepted value is returned under the same FLOW key that carried it in.
		intent.putExtra(FLOW, flow.value);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	public void cmClear(View v) {
  		editTextFlow.setText("");
	}
}
