/*
 * Edits a number passed in under the extra "kvcv" and, on OK, returns the parsed value under the
 * same key with RESULT_OK. onCreate fills the edit box and captions from the extras, cmOk checks
 * the typed text against the fixed range 0 to 50000, and cmClear empties the box.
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

public class SetDirectKvAct extends Activity {
	
	String kvStr;
	private double kvcv;
	EditText editTextKv;
	
	TextView textViewTitle;
	TextView textViewName;
	TextView textViewRecent;
	TextView textViewMin;
	TextView textViewMax;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		Log.d(this.toString(), "SetDirectKvAct - onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_direct_kv);
		Bundle extras = getIntent().getExtras();
		editTextKv = (EditText) findViewById(R.id.editTextKv);
		// The captions and the recent, min and max lines are filled only when extras exist;
		// without them the edit box is not filled and kvcv stays 0.
		if (extras != null) {
			// Title and name
			textViewTitle = (TextView) findViewById(R.id.textViewTitle);
			textViewName = (TextView) findViewById(R.id.textViewName);
			String title = extras.getString("title");
			String name = extras.getString("name");
			textViewTitle.setText(title);
			textViewName.setText(name);
			
			// Show Kv
			kvcv = extras.getDouble("kvcv");
			// String.format uses the default locale, so the box may show "12,50" instead of
			// "12.50"; cmOk turns commas back into dots before parsing.
			kvStr = String.format("%.2f", kvcv); 
			Log.i("dd", "Extra:" + kvStr);
			editTextKv.setText(kvStr);
			
			// Recent
			textViewRecent = (TextView) findViewById(R.id.textViewRecent);
			textViewRecent.setText(R.string.recent);
			textViewRecent.append( ": " + String.format("%.1f", kvcv ));
			
			// min
			textViewMin = (TextView) findViewById(R.id.textViewMin);
			textViewMin.setText(R.string.min);
			// The shown min 0.0 and max 50000.0 are the same limits that cmOk enforces.
			textViewMin.append( ": " + String.format("%.1f", 0.0 ));
			
			// max
			textViewMax = (TextView) findViewById(R.id.textViewMax);
			textViewMax.setText(R.string.max);
			textViewMax.append( ": " + String.format("%.1f", 50000.0 ));
		}
	}
	
	
	 @Override
	    public void onStart() {
	        Log.d(this.toString(), "SetDirectKvAct - onStart");
	        super.onStart();

	    }

	    @Override
	    public synchronized void onResume() {
	        Log.d(this.toString(), "SetDirectKvAct - onResume");
	        super.onResume();
	    }

	    @Override
	    public void onDestroy() {
	        Log.d(this.toString(), "SetDirectKvAct - onDestroy");
	        super.onDestroy();
	    }

	    @Override
	    public void onStop() {
	        Log.d(this.toString(), "SetDirectKvAct - onStop");
	        super.onStop();
	    }
	    
	    //Ok
  	  public void cmOk(View view) {
  		  // An empty box does nothing: no result is set and the activity stays open.
  		  if (editTextKv.getText().toString().isEmpty())
  			  return;
  		  // Cteeate data for return
  		  Intent intent = new Intent();
  		  // Get value from edit control
  		  String kvStr = editTextKv.getText().toString().replace(',', '.');
  		  if (kvStr.length() > 0)
  			  try {
  			  // Example: "1,5" became "1.5" above and parses to 1.5. The values 0 and 50000 pass
  			  // both checks, because only values strictly outside the range are rejected.
  			  kvcv = Double.valueOf(kvStr);
  			  if (kvcv > 50000) {
  					Toast.makeText(this, R.string.value_greater_than_maximum, Toast.LENGTH_LONG).show();
  					return;
  			  }
  			  if (kvcv < 0) {
  				  Toast.makeText(this, R.string.value_less_than_minimum, Toast.LENGTH_LONG).show();
  				  return;
  			  }
  			  } catch (NumberFormatException e) {
  				  // Unparsable text shows a toast and keeps the activity open instead of returning
  				  // a result.
  				  Toast.makeText(this, R.string.wrong_number_format, Toast.LENGTH_LONG).show();
  				  return;
  			  }
  		  intent.putExtra("kvcv", kvcv);
  		  // Return data
  		  setResult(RESULT_OK, intent);
  		  finish();
  	  }
  	  
  	  // Clear
  	  public void cmClear(View view) {
  		 editTextKv.setText("");
  	  }
}
