/*
 * Runs valve-balancing calculations on one screen: the presetting that reaches a requested flow,
 * the pressure loss at a requested flow, the available pressure and the valve authority. Each
 * calculation is a chain of screens started with startActivityForResult. onActivityResult
 * dispatches on the request code, stores the returned number in a Flow or Pressure field, and then
 * starts the next screen or computes the result, which is shown in the results text view. Valve
 * and unit settings are read from the default SharedPreferences in onCreate, and the valve choice
 * is written back in onPause. The presetting search overwrites the shared valve.n, so that chain
 * saves n first and restores it afterwards.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class CalculationsAct extends Activity { 
	/**
	 * Request codes for startActivityForResult, grouped by hundreds: 100s for the presetting
	 * chain, 202 for pressure loss, 300s for available pressure and 400s for valve authority.
	 * onActivityResult uses them to decide which step comes next.
	 */
	public static final int MESSAGE_GO_SELECT_VALVE = 100;
	private static final int MESSAGE_GO_CHANGE_PRESETTING = 101;
	private static final int MESSAGE_GO_CHANGE_REQUEST_FLOW = 102;
	private static final int MESSAGE_GO_MEASURE_DISPOSAL_PRESSURE = 103;	
	private static final int MESSAGE_GO_MEASURE_INITIAL_FLOW = 104;
	private static final int MESSAGE_GO_CHANGE_REQUEST_FLOW2 = 202;
	private static final int MESSAGE_GO_CHANGE_REQUEST_FLOW_AP = 301;
	public static final int MESSAGE_GO_SELECT_VALVE_AP = 302;
	private static final int MESSAGE_GO_CHANGE_PRESETTING_AP = 303;
	private static final int MESSAGE_GO_MEASURE_INITIAL_FLOW_AND_PRESSURE_AP = 304;
	private static final int MESSAGE_GO_MEASURE_DISPOSAL_PRESSURE_AP = 305;	
	private static final int MESSAGE_GO_MEASURE_AVAILABLE_PRESSURE_VA = 401;
	private static final int MESSAGE_GO_MEASURE_FULL_OPEN_PRESSURE_VA = 402;	
	
	/**
	 * Single Valve shared by every calculation; vypocetNzKv and calculateOptimalNandKv change its
	 * n and kv while they search.
	 */
	Valve 						valve = null;
	Pressure					pressure = null;
	/**
	 * In the authority chain this field holds the available pressure measured with the valve
	 * closed, not a disposal pressure.
	 */
	Pressure					disposalPressure = null;
	Pressure					fullOpenPressure = null;
	Pressure					initialPressure = null;	
	double						valveAuthority = 0.0;	
	double						optimalKv = 0.0, optimalN=0.0;
	/**
	 * Presetting held between saveN in cmCalculatePresetting and restoreN at the end of
	 * calculatePresettingResults.
	 */
	double						savedN=0.0;
	Flow						flow = null;
	Flow						requestedFlow = null;		
	Flow						initialFlow = null;	
	Temperature					temperature = null;
	Medium						medium = null;
	Concentration				concentration = null;
	int							calculationType = 0;
	
 	TextView 					textViewValve, textViewPresetting,
 								textViewPresettingCaption, textViewResults;
	Button						buttonCalculatePresetting, buttonCalculatePressureLoss;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(this.toString(), "CalculationsAct - onCreate");
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calculations);        
        
        textViewValve = (TextView) findViewById(R.id.textValve);
        textViewPresetting = (TextView)findViewById(R.id.textPresetting);
        textViewPresettingCaption = (TextView)findViewById(R.id.textPresettingCaption);
        textViewResults = (TextView)findViewById(R.id.textResults);
        buttonCalculatePresetting = (Button)findViewById(R.id.buttonCalculatePresetting);
        buttonCalculatePressureLoss = (Button)findViewById(R.id.buttonCalculatePressureLoss);
        
        // All value objects must exist before loadConfig, which writes units and values into them,
        // and before refreshTexts reads the valve.
        valve = new Valve(this); 
        pressure = new Pressure(this); 
        disposalPressure = new Pressure(this);
        fullOpenPressure = new Pressure(this);
        initialPressure = new Pressure(this);
        flow = new Flow(this);
        requestedFlow = new Flow(this);
        initialFlow = new Flow(this);
        temperature = new Temperature(this);
        medium = new Medium(this);
        concentration = new Concentration(this);
                              
        loadConfig();
        
        refreshTexts();
        refreshButtons();
    }
    
    public void onPause()
    {
        super.onPause();
        
        Log.d(this.toString(), "on pause");        
		
		// Only the valve choice and presetting are written; units, temperature, medium and
		// requested flow are read in loadConfig but not saved here.
		saveConfig();    	
    }
    
    public void loadConfig()
    {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	if (settings == null) 
       		return;
    	
    	valve.manufacturerStr = settings.getString("manufacturer", getString(R.string.default_manufacturer));
    	// The '@' replacement applies only to the default resource string, not to a stored value.
    	valve.valveFileStr = settings.getString("valve", getString(R.string.default_valve).replace('@', ' '));
    	valve.n = settings.getFloat("presetting", Valve.PRESETTING_DEFAULT);
    	
    	valve.loadValve();
    	
    	valve.connectionType = settings.getInt("connection_type", Valve.CONNECTION_TYPE_DEFAULT);   
    	valve.group = settings.getString("group", getString(R.string.default_group));      	
        
        // This is the same step as after a presetting change in onActivityResult: the flag is
        // cleared and kv is recalculated for the current n.
        valve.isDirectKv = false;
        valve.calculateKv();
        
        // Unit choices are stored as strings and parsed here. A missing or non-numeric entry
        // throws, the exception is swallowed, and the field keeps the value its constructor gave
        // it. The same applies to each block below.
        try {
        	String pr = settings.getString("pressure_unit", Pressure.PRESSURE_UNIT_DEFAULT);
        	pressure.unitIndex = Integer.valueOf(pr);
        }
        catch (Exception e) {}
        
        try {
        	String fl = settings.getString("flow_unit", Flow.FLOW_UNIT_DEFAULT);
        	flow.unitIndex = Integer.valueOf(fl);        	
        }
        catch (Exception e) {}

        try {
        	String t = settings.getString("temperature_unit", Temperature.TEMPERATURE_UNIT_DEFAULT);
        	temperature.unitIndex = Integer.valueOf(t);        	
        }
        catch (Exception e) {}
        
        try {
        	String m = settings.getString("medium", Medium.MEDIUM_DEFAULT);
        	medium.unitIndex = Integer.valueOf(m);        	
        }
        catch (Exception e) {}
        
        try {
        	String c = settings.getString("concentration", Concentration.CONCENTRATION_DEFAULT);
        	// Parsed as a float and widened into the double field, so a stored "12.5" gives 12.5.
        	concentration.value = Float.valueOf(c);        	
        }
        catch (Exception e) {}

        try {
        	String t = settings.getString("temperature", Temperature.TEMPERATURE_DEFAULT);
        	temperature.value = Float.valueOf(t);        	
        }
        catch (Exception e) {}
        
        try {
        	String rf = settings.getString("requested_flow", Flow.REQUESTED_FLOW_DEFAULT);
        	requestedFlow.value = Float.valueOf(rf);        	
        }
        catch (Exception e) {}
    }
    
    public void saveConfig()
    {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor ed = settings.edit();
    	if (ed == null) 
    		return;
    	
    	ed.putString("manufacturer", valve.manufacturerStr);
		ed.putString("valve", valve.valveFileStr);
    	ed.putInt("connection_type", valve.connectionType);		
    	ed.putString("group", valve.group);
    	// SharedPreferences has no double type, so n is narrowed to float here and read back with
    	// getFloat in loadConfig.
    	ed.putFloat("presetting", (float) valve.n);
    	
		// commit writes synchronously before onPause returns.
		ed.commit();    	    	
    }
    
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Every case acts only on RESULT_OK with data present. A cancelled screen ends its chain,
	    // and the fields keep their previous values.
	    switch (requestCode) {
	    case MESSAGE_GO_SELECT_VALVE:
	        if (resultCode == RESULT_OK && data != null) {
	        	String manufacturerStr = data.getStringExtra("manufacturer");
	        	String valveFileStr = data.getStringExtra("valve_file_str");
	        	// A missing connection type becomes 0.
	        	Integer connectionType = data.getIntExtra("connection_type", 0);
	        	String group = data.getStringExtra("group");
	        	
	        	// An empty manufacturer or valve file ends the case with the current valve left as
	        	// it was.
	        	if ("".equals(manufacturerStr) || "".equals(valveFileStr))
	        		break;
	        	
	        	valve.manufacturerStr = manufacturerStr;
	        	valve.valveFileStr = valveFileStr;
	        	
	        	valve.loadValve();
	        	
	        	valve.group = group;
	        	valve.connectionType = connectionType;
	        	
	        	refreshTexts();
	        	refreshButtons();
	        }
	        break;
	    case MESSAGE_GO_CHANGE_PRESETTING:
	        if (resultCode == RESULT_OK && data != null) {
	        	double n;

	        	// If the extra is missing, the current presetting is kept.
	        	n = data.getDoubleExtra("presetting", valve.n);
	        	
	        	valve.n = n;
	        	valve.isDirectKv = false;

	        	refreshTexts();
	        }
	        break;
	        
	    // Presetting chain: requested flow, then initial flow, then disposal pressure, then
	    // calculatePresettingResults.
	    case MESSAGE_GO_CHANGE_REQUEST_FLOW:
	        if (resultCode == RESULT_OK && data != null) {
	        	requestedFlow.value = data.getDoubleExtra("flow", requestedFlow.value);
	        	measureInitialFlow();
	        }
	        break;
	        
	    // Pressure-loss chain: the requested flow is the only input, so the result follows at
	    // once.
	    case MESSAGE_GO_CHANGE_REQUEST_FLOW2:
	        if (resultCode == RESULT_OK && data != null) {
	        	requestedFlow.value = data.getDoubleExtra("flow", requestedFlow.value);	        	
	        	calulatePressureLossResults();
	        }
	        break;

	    case MESSAGE_GO_MEASURE_INITIAL_FLOW:
	        if (resultCode == RESULT_OK && data != null) {
	        	double p;        	
	        	// A missing extra gives 0.0.
	        	p = data.getDoubleExtra("flow", 0.0);
	        	
	        	initialFlow.value = p;
	        	measureDisposalPressure();
	        }
	        break;
	        
	    case MESSAGE_GO_MEASURE_DISPOSAL_PRESSURE:
	        if (resultCode == RESULT_OK && data != null) {
	        	double p;        	
	        	p = data.getDoubleExtra("pressure", 0.0);
	        	
	        	disposalPressure.value = p;
	        	calculatePresettingResults();
	        }
	        break;
	        
	    // Available-pressure chain: requested flow, then initial flow and pressure on one
	    // measuring screen, then the pressure with the valve closed, then calculateResultAP.
	    case MESSAGE_GO_CHANGE_REQUEST_FLOW_AP:
	        if (resultCode == RESULT_OK && data != null) {
	        	requestedFlow.value = data.getDoubleExtra("flow", requestedFlow.value);
	        	measureInitialFlowAndPreesureAP();
	        }
	        break;
	        
	    // Entered from selectValveAP. Unlike the case above, group and connection type are not
	    // taken from the result, and the chain goes on to the presetting editor.
	    case MESSAGE_GO_SELECT_VALVE_AP:
	        if (resultCode == RESULT_OK && data != null) {
	        	String manufacturerStr = data.getStringExtra("manufacturer");
	        	String valveFileStr = data.getStringExtra("valve_file_str");
	        	
	        	if ("".equals(manufacturerStr) || "".equals(valveFileStr))
	        		break;
	        	
	        	valve.manufacturerStr = manufacturerStr;
	        	valve.valveFileStr = valveFileStr;
	        	
	        	valve.loadValve();
	        	
	        	refreshTexts();
	        	refreshButtons();
	        	
	        	changePresettingAP();
	        }
	        break;
	      
	    case MESSAGE_GO_CHANGE_PRESETTING_AP:
	        if (resultCode == RESULT_OK && data != null) {
	        	double n;

	        	n = data.getDoubleExtra("presetting", valve.n);
	        	
	        	valve.n = n;
	        	valve.isDirectKv = false;

	        	refreshTexts();
	        	
	        	measureInitialFlowAndPreesureAP();
	        }	        
	        
	        break;
	        
	    // A single result carries both the flow and the pressure extras.
	    case MESSAGE_GO_MEASURE_INITIAL_FLOW_AND_PRESSURE_AP:
	        if (resultCode == RESULT_OK && data != null) {
	        	double p;        	
	        	p = data.getDoubleExtra("flow", 0.0);	        	
	        	initialFlow.value = p;                	
	        	
	        	p = data.getDoubleExtra("pressure", 0.0);
	        	initialPressure.value = p;	        		        	
	        	
	        	measureDisposalPressureAP();
	        }

	        break;

	        	        
	    case MESSAGE_GO_MEASURE_DISPOSAL_PRESSURE_AP:
	        if (resultCode == RESULT_OK && data != null) {
	        	double p;        	
	        	p = data.getDoubleExtra("pressure", 0.0);
	        	
	        	disposalPressure.value = p;
	        	calculateResultAP();	        
	        }

	        break;        
	        	        	        
	    // Authority chain: the closed-valve pressure, then the full-open pressure, then
	    // calculateResultsVA.
	    case MESSAGE_GO_MEASURE_AVAILABLE_PRESSURE_VA:
	        if (resultCode == RESULT_OK && data != null) {
	        	double p;        	
	        	p = data.getDoubleExtra("pressure", 0.0);
	        	
	        	disposalPressure.value = p;
	        	measureFullOpenPressureVA();
	        }

	        break;
	        
	    case MESSAGE_GO_MEASURE_FULL_OPEN_PRESSURE_VA:
	        if (resultCode == RESULT_OK && data != null) {
	        	double p;        	
	        	p = data.getDoubleExtra("pressure", 0.0);
	        	
	        	fullOpenPressure.value = p;
	        	calculateResultsVA();
	        }
	        
	        break;
	    }
	}

    
	private void calulatePressureLossResults() {
		
		// calculatePressureLoss reports failure with a negative value, which is checked below.
		pressure.value = valve.calculatePressureLoss(requestedFlow.value, medium, temperature, concentration);
		
		if (pressure.value >= 0.0) {
			Message(pressure.captionStr(getString(R.string.pressure_loss)) + ": " + pressure.valueStr());
		}
		else {
			Message(getString(R.string.error));
		}
	}


	double asqrt(double n) {
		// Clamps negative input to 0 so rounding just below zero yields 0 rather than NaN.
		if (n < 0.0) return 0.0;
		return Math.sqrt(n);
	}

	double na2(double n) {
		return (n*n);
	}	


	// sqrt(r1^2 - r2^2), or -1.0 when r1 is smaller than r2
	double SERMINUS(double r1, double r2) {
		// Because asqrt never returns a negative, -1.0 cannot be a real result, so callers can
		// test for it exactly. For example, SERMINUS(5, 3) is 4 and SERMINUS(3, 5) is -1.
		if (r1 < r2) return(-1.0);
		return(asqrt(na2(r1) - na2(r2)));
	}

	void Message(String s)
	{
		// Results and error messages share this one view; passing "" clears it before a new
		// command.
		textViewResults.setText(s);
	}
	
	// Searches by halving steps for the presetting whose kv reaches akvs2
	boolean vypocetNzKv(double akvs2)
	{
		// Bisection over presetting values. It leaves valve.n at the presetting found.
		double akvs1, sir_int;
		
		// The endpoint checks assume kv grows with n: the target must lie between kv(nMin) and
		// kv(nMax). On failure valve.n is left at nMax or nMin, so callers restore it.
		valve.n = valve.nMax;
		valve.calculateKv();
		if (valve.kv < akvs2)
		{
			return(false);
		}
		
		valve.n = valve.nMin;		
		valve.calculateKv();
		if (valve.kv > akvs2)
		{
			return(false);
		}
		
		// The search starts from 0 and adds 64, 32, 16, ... (128 halved first). It covers
		// presettings below 128 (percent ones too), and 20 halvings give a resolution of about 1e-4.
		akvs1 = 0.0;
		sir_int = 128.0;
		
		for (int i = 0; i < 20; i++)
		{
			// Worked case with nMin 0, nMax 8 and the target reached at n 5.3: the steps 64, 32
			// and 16 pass nMax and are taken back. 8 gives kv above the target and is taken back.
			// 4 is kept, 6 is taken back, 5 is kept, 5.5 is taken back, 5.25 is kept, and so on
			// toward 5.3.
			sir_int = sir_int / 2.0;
			akvs1 += sir_int;
			// A step that would pass nMax, or that gives kv above the target, is taken back. Steps
			// below nMin or whose kv does not exceed the target are kept, so akvs1 approaches the
			// target from below.
			if (!(akvs1 > valve.nMax))
			{
				if (akvs1 < valve.nMin)
				{
					continue;
				}
				valve.n = akvs1;
				valve.calculateKv();
				if (!(valve.kv > akvs2))
				{
					continue;
				}
			}
			akvs1 -= sir_int;
		}			
		// akvs1 is the presetting found; one still below nMin means nMin itself.
		valve.n = Math.max(akvs1, valve.nMin);
		return (true);		
	}					
	
	private void calculatePresettingResults() {
		double kvs, kvsi, ms1, kvs2;
		// kv at the presetting in place when the chain started, which saveN recorded.
		valve.calculateKv();
		
		// Inverse Kv of the valve. The values below are subtracted against it, so they are all of
		// this same inverse kind.
		kvs = 1.0 / valve.kv;
		
		// Square root of ten times the disposal pressure. A negative pressure gives 0 through
		// asqrt.
		double delta_p = asqrt(disposalPressure.value * 10.0);
		
		// Inverse-Kv value of the whole circuit at the measured initial flow.
		kvsi = delta_p / initialFlow.value;
		
		// Series inverse-Kv values add as squares, so this removes the valve's part and leaves the
		// rest of the circuit. For example, kvsi 5 and kvs 3 give ms1 4.
		ms1 = SERMINUS(kvsi, kvs);
		
		if (ms1 == -1.0) {
			Message(getString(R.string.presetting_is_out_of_range));
			restoreN();			
			return;
		}
		
		// Inverse-Kv value the whole circuit needs to pass the requested flow at the same
		// pressure.
		kvs2 = delta_p / requestedFlow.value;
		
		// The valve's required share: kvs2 5 and ms1 4 give 3, so the search target below is kv
		// 1/3.
		ms1 = SERMINUS(kvs2, ms1);
		
		if (ms1 == -1.0)
		{
			Message(getString(R.string.presetting_is_out_of_range));
			restoreN();			
			return;		
		}
		
		// vypocetNzKv leaves valve.n at the found presetting. presettingStr below reads that
		// value, and restoreN then puts back the presetting saved by cmCalculatePresetting and its Kv.
		if (vypocetNzKv(1.0 / ms1) == false)
		{
			Message(getString(R.string.presetting_is_out_of_range));
			// On this path the valve data is reloaded before restoreN puts back the saved
			// presetting.
			valve.loadValve();			
			restoreN();			
			return;
		}
		
		Message(getString(R.string.presetting) + ": " + valve.presettingStr(false));
		restoreN();
	}
			
	public void refreshTexts() {
		// The presetting text is built from valve.n, so it shows whatever n holds at this moment.
		textViewValve.setText(valve.descriptionStr());
		textViewPresetting.setText(valve.presettingStr(false));
	}
	
	public void refreshButtons() {
		// Both calculation buttons depend on the same presetting check; cmChangePresetting repeats
		// that check itself.
		buttonCalculatePresetting.setEnabled(valve.hasPresetting());
		buttonCalculatePressureLoss.setEnabled(valve.hasPresetting());			
	}	

	////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Activity live cycle
    //
    ////////////////////////////////////////////////////////////////////////////////////////////  	
	    
    @Override
    public void onStart() {
        Log.d(this.toString(), "CalculationsAct - onStart");
        super.onStart();
    }    
    
    @Override
    public synchronized void onResume() {
        Log.d(this.toString(), "CalculationsAct - onResume");
        super.onResume();
    }  
        
    @Override
    public void onDestroy() {    	
        Log.d(this.toString(), "CalculationsAct - onDestroy");
        
        super.onDestroy();
    }
    
    @Override
    public void onStop() {
        Log.d(this.toString(), "CalculationsAct - onStop");
        super.onStop();        
    }    

    ////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Commands
    //
    ////////////////////////////////////////////////////////////////////////////////////////////    
	   
    public void cmSelectValve(View view) {
    	// Clears any previous result before leaving the screen.
    	Message("");
    	
    	Bundle bundle = new Bundle();
		Intent intent = new Intent(this, SelectValveAct.class);    	
        
		bundle.putString("manufacturer", valve.manufacturerStr);
		bundle.putString("valve_name", valve.valveName());        
		bundle.putString("valve_file_str", valve.valveFileStr );
		bundle.putInt("connection_type", valve.connectionType);
        bundle.putString("group", valve.group);
        
        intent.putExtras(bundle);  		
		
		// The reply is handled in the MESSAGE_GO_SELECT_VALVE case, which reloads the valve and
		// refreshes the screen.
		startActivityForResult(intent, MESSAGE_GO_SELECT_VALVE);    	    	
    }  
    
    public void cmChangePresetting(View view) {
    	// Returns with no action for valves without presetting. The bounds are sent along with the
    	// current n.
    	if (valve.hasPresetting() == false) return;
    	
    	Message("");
    	
    	Bundle bundle = new Bundle();
		Intent intent = new Intent(this, ChangePresettingAct.class);    	
        
		bundle.putDouble("presetting", valve.n);
		bundle.putDouble("min_presetting", valve.nMin);
		bundle.putDouble("max_presetting", valve.nMax);
		bundle.putString("manufacturer", valve.manufacturerStr);
		bundle.putString("valve", valve.valveName());
        
        intent.putExtras(bundle);  		
		
		startActivityForResult(intent, MESSAGE_GO_CHANGE_PRESETTING);    	    	
    }  
    
    public void cmCalculatePresetting(View view) {
    	Message("");
    	
    	if (valve.hasCalculationPresetting() == false) {
    		Message(getString(R.string.the_valve_does_not_have_this_type_of_calculation));
    		return;
    	}
    	
    	// Must run before the chain starts, because calculatePresettingResults overwrites valve.n
    	// during its search and restores this value at the end.
    	saveN();
    	
    	changeRequestFlow(MESSAGE_GO_CHANGE_REQUEST_FLOW);    	
    }
    
    public void cmCalculatePressureLoss(View view) {
    	Message("");
    	
    	if (valve.hasCalculationPressureLoss() == false) {
    		Message(getString(R.string.the_valve_does_not_have_this_type_of_calculation));
    		return;
    	}
    	
    	changeRequestFlow(MESSAGE_GO_CHANGE_REQUEST_FLOW2);
    }
    
    /**
     * The request code decides which chain continues: 102 leads on to initial-flow measurement,
     * and 202 goes straight to the pressure-loss result. The unit index goes with the current
     * value.
     */
    public void changeRequestFlow(int requestCode) {
    	Bundle bundle = new Bundle();
		Intent intent = new Intent(this, ChangeRequestFlowAct.class);    	
        
		bundle.putDouble("flow", requestedFlow.value);
		bundle.putInt("flow_index", flow.unitIndex);

		intent.putExtras(bundle);  				
		
		startActivityForResult(intent, requestCode);         	
    }
        
    public void measureInitialFlow() {
    	Bundle bundle = new Bundle();
		Intent intent = new Intent(this, MeasureAct.class);    	
        
		bundle.putString("caption", getString(R.string.initial_flow));
		bundle.putString("caption2", getString(R.string.calculations));
		// The "measure" extra asks for a flow, and the reply is read under the key "flow".
		bundle.putString("measure", "flow");
		bundle.putString("button_text", getString(R.string.save));
		bundle.putString("manufacturer", valve.manufacturerStr);
		bundle.putString("valve_file", valve.valveFileStr);
		
        intent.putExtras(bundle);  		
		
		startActivityForResult(intent, MESSAGE_GO_MEASURE_INITIAL_FLOW);    	
    }
    
    public void measureDisposalPressure() {
    	Bundle bundle = new Bundle();
		Intent intent = new Intent(this, MeasureAct.class);    	
		
		bundle.putString("caption", getString(R.string.disposal_pressure));
		bundle.putString("caption2", getString(R.string.calculations));        
		// Here the reply is read under the key "pressure" and stored in disposalPressure.
		bundle.putString("measure", "pressure");
		bundle.putString("button_text", getString(R.string.save));
		bundle.putString("manufacturer", valve.manufacturerStr);
		bundle.putString("valve_file", valve.valveFileStr);

        intent.putExtras(bundle);  		
		
		startActivityForResult(intent, MESSAGE_GO_MEASURE_DISPOSAL_PRESSURE);    	
    }  

    /**
     * Starts the available-pressure chain at the requested flow; selectValveAP offers a longer
     * start that begins with choosing the valve.
     */
    public void cmCalculateAvailablePressure(View view) {
    	Message("");
    	
    	if (valve.hasCalculationAvailablePressure() == false) {
    		Message(getString(R.string.the_valve_does_not_have_this_type_of_calculation));
    		return;
    	}
    	
    	changeRequestFlowAP();
    }
    
    public void changeRequestFlowAP() {
    	Bundle bundle = new Bundle();
		Intent intent = new Intent(this, ChangeRequestFlowAct.class);    	
        
		bundle.putDouble("flow", requestedFlow.value);
		bundle.putInt("flow_index", flow.unitIndex);

		intent.putExtras(bundle);  				
		
		startActivityForResult(intent, MESSAGE_GO_CHANGE_REQUEST_FLOW_AP);         
    }    
    
    public void selectValveAP() {
    	Bundle bundle = new Bundle();
		Intent intent = new Intent(this, SelectValveAct.class);    	
        
		bundle.putString("manufacturer", valve.manufacturerStr);
		bundle.putString("valve_name", valve.valveName());        
		bundle.putString("valve_file_str", valve.valveFileStr );
        
        intent.putExtras(bundle);  		
		
		startActivityForResult(intent, MESSAGE_GO_SELECT_VALVE_AP);        
    }
        
    public void changePresettingAP() {
    	Bundle bundle = new Bundle();
		Intent intent = new Intent(this, ChangePresettingAct.class);    	
        
		bundle.putDouble("presetting", valve.n);
		bundle.putDouble("min_presetting", valve.nMin);
		bundle.putDouble("max_presetting", valve.nMax);
		bundle.putString("manufacturer", valve.manufacturerStr);
		bundle.putString("valve", valve.valveName());
        
        intent.putExtras(bundle);  		
		
		startActivityForResult(intent, MESSAGE_GO_CHANGE_PRESETTING_AP);     	
    }    
    
    /**
     * Same captions as measureInitialFlow, but the reply is expected to hold both flow and
     * pressure.
     */
    public void measureInitialFlowAndPreesureAP() {
    	Bundle bundle = new Bundle();
		Intent intent = new Intent(this, MeasureAct.class);    	
        
		bundle.putString("caption", getString(R.string.initial_flow));
		bundle.putString("caption2", getString(R.string.calculations));
		bundle.putString("measure", "flow");
		bundle.putString("button_text", getString(R.string.save));
		bundle.putString("manufacturer", valve.manufacturerStr);
		bundle.putString("valve_file", valve.valveFileStr);
		
        intent.putExtras(bundle);  		
		
		startActivityForResult(intent, MESSAGE_GO_MEASURE_INITIAL_FLOW_AND_PRESSURE_AP);          	
    }
    
    public void measureDisposalPressureAP() {
    	Bundle bundle = new Bundle();
		Intent intent = new Intent(this, MeasureAct.class);    	
		
		bundle.putString("caption", getString(R.string.available_pressure));
		// The second caption asks for the valve to be closed; the reading lands in
		// disposalPressure.
		bundle.putString("caption2", getString(R.string.close_valve_and_confirm_pressure_value));        
		bundle.putString("measure", "pressure");
		bundle.putString("button_text", getString(R.string.save));
		bundle.putString("manufacturer", valve.manufacturerStr);
		bundle.putString("valve_file", valve.valveFileStr);

        intent.putExtras(bundle);  		
		
		startActivityForResult(intent, MESSAGE_GO_MEASURE_DISPOSAL_PRESSURE_AP);          	
    }        
    
    
    /**
     * optimalKv is the mean of kv at nMin and nMax. Presettings are then stepped by 0.1 from nMin
     * until kv first exceeds it, and optimalN is moved back half a step. Example: kv(nMin) 0.1 and
     * kv(nMax) 1.9 give optimalKv 1.0; if kv first exceeds 1.0 at n 4.3, optimalN is 4.25. n is
     * restored at the end but kv is not, and the method always returns true.
     */
    public boolean calculateOptimalNandKv() {
        double sn, kvs1, kvs2;
        sn = valve.n;
        valve.n = valve.nMin;
        valve.calculateKv();
        kvs1 = valve.kv;
        valve.n = valve.nMax;
        valve.calculateKv();
        kvs2 = valve.kv;
        optimalKv = (kvs1 + kvs2)/2.0;        
        optimalN = valve.nMin;
        
        while (optimalN < valve.nMax)
        {
            valve.n =  optimalN;
            valve.calculateKv();
            if (valve.kv > optimalKv) break;
            optimalN += 0.1;
        }
        
        optimalN += -0.1 / 2.0;
        
        valve.n = sn;                        
        
    	return (true);    	
    }
    
    public boolean calculateRsP() {    			
		double kvs, kvsi, ms1;
		double p1, p2;

		// Needed because calculateOptimalNandKv restores n but leaves kv at its last search step.
		valve.calculateKv();
		
		kvs = 1.0 / valve.kv;
		
		double delta_p = asqrt(disposalPressure.value * 10.0);
		
		// Inverse-Kv value of the rest of the circuit, found as in calculatePresettingResults.
		kvsi = delta_p / initialFlow.value;		
		ms1 = SERMINUS(kvsi, kvs);
		
		if (ms1 == -1.0) {
			Message(getString(R.string.presetting_is_out_of_range));
			return(false);
		}		

		// Pressure across the valve at the requested flow; a negative result from
		// calculatePressure means failure.
		p1 = valve.calculatePressure(kvs, requestedFlow.value, medium, temperature, concentration);
		
		if (p1 < 0.0) {
			Message(getString(R.string.presetting_is_out_of_range));
			return (false);		
		}
		
		// Pressure across the rest of the circuit at the requested flow; it is added to the
		// valve's part below.
		p2 = valve.calculatePressure(ms1, requestedFlow.value, medium, temperature, concentration);
		
		if (p2 < 0.0) {
			Message(getString(R.string.presetting_is_out_of_range));
			return (false);		
		}		
		
		pressure.value = p1 + p2;
		
		return (true);
    }

	public void calculateResultAP() {		
		if (calculateOptimalNandKv() == false) 
			return;
		
		if (calculateRsP() == false) 
			return;
		
        // The unit is appended on its own here, unlike the pressure-loss message, which takes it
        // from captionStr.
        Message(getString(R.string.available_pressure) + ": " + pressure.valueStr() + pressure.unitStr());		
	}    

	public void cmCalculateValveAuthority(View view) {
		Message("");
    	
    	if (valve.hasCalculationAuthority() == false) {
    		Message(getString(R.string.the_valve_does_not_have_this_type_of_calculation));
    		return;
    	}
    	
    	// Starts the authority chain: closed-valve pressure, then full-open pressure, then
    	// calculateResultsVA.
    	measureAvailablePressureVA();
	}
	
	public void measureAvailablePressureVA() {
    	Bundle bundle = new Bundle();
		Intent intent = new Intent(this, MeasureAct.class);    	
		
		bundle.putString("caption", getString(R.string.available_pressure));
		bundle.putString("caption2", getString(R.string.close_valve_and_confirm_pressure_value));        
		bundle.putString("measure", "pressure");
		bundle.putString("button_text", getString(R.string.save));
		bundle.putString("manufacturer", valve.manufacturerStr);
		bundle.putString("valve_file", valve.valveFileStr);

        intent.putExtras(bundle);  		
		
		startActivityForResult(intent, MESSAGE_GO_MEASURE_AVAILABLE_PRESSURE_VA);			
	}

	public void measureFullOpenPressureVA() {
    	Bundle bundle = new Bundle();
		Intent intent = new Intent(this, MeasureAct.class);    	
		
		bundle.putString("caption", getString(R.string.full_open_pressure));
		bundle.putString("caption2", getString(R.string.open_valve_full_and_confirm_pressure_value));        
		bundle.putString("measure", "pressure");
		bundle.putString("button_text", getString(R.string.save));
		bundle.putString("manufacturer", valve.manufacturerStr);
		bundle.putString("valve_file", valve.valveFileStr);

        intent.putExtras(bundle);  		
		
		startActivityForResult(intent, MESSAGE_GO_MEASURE_FULL_OPEN_PRESSURE_VA);				
	}
	
	private void calculateResultsVA() {
		// Percentage of the available pressure that is still measured with the valve fully open.
		// For example, 12 full-open and 40 available give 30.0.
		double autcost = (fullOpenPressure.value / disposalPressure.value) * 100.0;	

    			            
        if (fullOpenPressure.value < 0.0)
        {
            Message(getString(R.string.error_pressure_is_less_then_zero));
            return;
        }
        
        // Together with the check above, this keeps a shown result between 0 and 100 whenever the
        // available pressure is positive.
        if (disposalPressure.value < fullOpenPressure.value) {
        	Message(getString(R.string.error_disposal_pressure_is_less_then_full_open_pressure));
            return;        	
        }
        
    	// One decimal place followed by a percent sign, so 30 prints as "30.0%".
    	Message(getString(R.string.valve_authority) + ": " + String.format("%3.1f%%", autcost));
        
	}
	
	void saveN() {
		savedN = valve.n;
	}
	
	void restoreN() {
		// kv is recalculated so that it matches the restored presetting instead of the last value
		// tried in the search.
		valve.n = savedN;
		valve.calculateKv();
	}
}
