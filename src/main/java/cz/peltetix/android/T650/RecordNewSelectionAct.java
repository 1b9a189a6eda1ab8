/*
 * Lets the user pick a valve, presetting, medium and temperature, and tick which quantities
 * (pressure, temperature, flow) to record before continuing. onCreate builds the value objects,
 * fills them and the checkboxes from the default shared preferences through loadConfig, then
 * redraws the labels and computes the option flags. Each cm handler starts a sub-activity with the
 * current values and a request code. onActivityResult copies the returned extras back into the
 * shared model fields and refreshes the labels. cmContinue saves everything with saveConfig before
 * starting the next screen, and an OK result from that screen closes this one too.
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
import android.widget.CheckBox;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * Holds the selection model as package-visible fields that loadConfig, saveConfig, the handlers
 * and onActivityResult all read and write in place.
 */
public class RecordNewSelectionAct extends Activity
{
  /**
   * Request codes passed to startActivityForResult; onActivityResult switches on them to decide
   * which returned extras to apply, so each code must stay distinct.
   */
  public static final int MESSAGE_GO_SELECT_VALVE = 100;
  public static final int MESSAGE_GO_SELECT_MEDIUM = 102;
  public static final int MESSAGE_GO_SET_DIRECT_KV = 103;
  public static final int MESSAGE_GO_SET_TEMPERATURE = 104;
  private static final int MESSAGE_GO_CHANGE_PRESETTING = 101;
  /**
   * Preference keys for the checkbox states; loadConfig and saveConfig must use the same strings.
   */
  private static final String CHECK_PRESSURE = "check_pressure";
  private static final String CHECK_TEMPERATURE = "check_temperature";
  private static final String CHECK_FLOW = "check_flow";
  private static final String RECORD_OPTIONS = "record_options";
  private static final int MESSAGE_GO_CONTINUE = 200;
  Valve valve = null;
  Pressure pressure = null;
  Pressure disposalPressure = null;
  Flow flow = null;
  Flow requestedFlow = null;
  Flow initialFlow = null;

  Temperature temperature = null;
  Medium medium = null;
  Concentration concentration = null;

  TextView textViewValve;
  TextView textViewPresetting;
  TextView textViewTemperature;
  TextView textViewMedium;

  CheckBox checkBoxPressure;
  CheckBox checkBoxTemperature;
  CheckBox checkBoxFlow;

  TableRow tableRowPresetting;

  TextView textPresettingCaption;
  TextView textPresetting;

  Button buttonContinue;

  /**
   * Holds the sum of the RecordT650 OPTIONS_ flags for the ticked boxes; cmChangeState rebuilds it
   * and saveConfig stores it under RECORD_OPTIONS.
   */
  int calculationType = 0;
  int options         = 0;

  public void onCreate(Bundle savedInstanceState)
  {
    String TAG = toString();
    Log.d(TAG, "CalculationsAct - onCreate");

    super.onCreate(savedInstanceState);
    setContentView(R.layout.records_new_selection);

    textViewValve       = (TextView) findViewById(R.id.textViewValve);
    textViewPresetting = (TextView) findViewById(R.id.textViewPresetting);

    checkBoxFlow = (CheckBox) findViewById(R.id.checkBoxFlow);
    checkBoxPressure = (CheckBox) findViewById(R.id.checkBoxPressure);
    checkBoxTemperature = (CheckBox) findViewById(R.id.checkBoxTemperature);

    textViewMedium       = (TextView) findViewById(R.id.textViewMedium);

    textViewTemperature = (TextView) findViewById(R.id.textViewTemperature);

    tableRowPresetting = (TableRow) findViewById(R.id.tableRowPresetting);

    textPresettingCaption  = (TextView) findViewById(R.id.textPresettingCaption);
    textPresetting = (TextView) findViewById(R.id.textViewPresetting);

    buttonContinue = (Button) findViewById(R.id.buttonContinue);

    // The model objects must exist before loadConfig writes into them and before refreshTexts
    // reads them.
    valve     = new Valve(this);
    pressure  = new Pressure(this);
    disposalPressure = new Pressure(this);

    flow         = new Flow(this);
    requestedFlow = new Flow(this);
    initialFlow   = new Flow(this);

    temperature   = new Temperature(this);

    medium       = new Medium(this);
    concentration = new Concentration(this);

    loadConfig();
    refreshTexts();
    refreshButtons();
    // cmChangeState never reads its view argument, so a null from getCurrentFocus does no harm;
    // the call derives options and the Continue button state from the restored checkboxes.
    cmChangeState(getCurrentFocus());
  }

  /**
   * Restores the selection from the default shared preferences; when a key is absent, each value
   * falls back to a string resource or a class default.
   */
  public void loadConfig()
  {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

    if (settings == null) return;

    valve.manufacturerStr = settings.getString("manufacturer", getString(R.string.default_manufacturer));
    valve.valveFileStr = settings.getString("valve", getString(R.string.default_valve).replace('@', ' '));

    // loadValve runs once the manufacturer and file names are set; the remaining valve fields are
    // assigned after it.
    valve.loadValve();

    valve.n = settings.getFloat("presetting", 1);
    // isDirectKv always starts false after a load, as it does after a presetting is chosen in
    // onActivityResult.
    valve.isDirectKv = false;
    valve.connectionType = settings.getInt("connection_type", Valve.CONNECTION_TYPE_DEFAULT);
    valve.group = settings.getString("group", getString(R.string.default_group));

    boolean state = false;

    // Each read sits in its own try block, so one bad or wrongly typed value is skipped without
    // aborting the rest; a failed read leaves the field as the constructor set it.
    try
    {
      state = settings.getBoolean(CHECK_FLOW, false);
      checkBoxFlow.setChecked(state);
    }
    catch (Exception e)
    { }

    // Pressure is ticked unconditionally; saveConfig writes CHECK_PRESSURE, but it is not read
    // here.
    checkBoxPressure.setChecked(true);

    try
    {
      state = settings.getBoolean(CHECK_TEMPERATURE, false);
      checkBoxTemperature.setChecked(state);
    }
    catch (Exception e)
    { }

    String valueStr = "";

    try
    {
      // Numbers are stored as strings and parsed here; a stored "20.0" becomes 20.0, while a
      // non-numeric string throws and is ignored.
      valueStr = settings.getString("temperature_unit", Temperature.TEMPERATURE_UNIT_DEFAULT);

      temperature.unitIndex = Integer.valueOf(valueStr);
    }
    catch (Exception e)
    { }

    try
    {
      valueStr = settings.getString("concentration", Concentration.CONCENTRATION_DEFAULT);

      concentration.value = Float.valueOf(valueStr);
    }
    catch (Exception e)
    { }

    try
    {
      valueStr = settings.getString("medium", Medium.MEDIUM_DEFAULT);

      medium.unitIndex = Integer.valueOf(valueStr);
    }
    catch (Exception e)
    { }

    try
    {
      valueStr = settings.getString("temperature", Temperature.TEMPERATURE_DEFAULT);

      temperature.value = Float.valueOf(valueStr);
    }
    catch (Exception e)
    { }

  }

  /**
   * Writes the current selection under the same keys loadConfig reads; commit writes
   * synchronously, so the values are stored before the next screen starts.
   */
  public void saveConfig()
  {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = settings.edit();

    if (editor == null) return;

    editor.putString("manufacturer",   valve.manufacturerStr);
    editor.putString("valve",      valve.valveFileStr);
    editor.putInt("connection_type", valve.connectionType);
    editor.putString("group", valve.group);

    // Narrowed to float because loadConfig reads it back with getFloat, which throws on a
    // mismatched stored type.
    editor.putFloat("presetting", (float) valve.n);

    editor.putBoolean(CHECK_FLOW, checkBoxFlow.isChecked());
    editor.putBoolean(CHECK_PRESSURE, checkBoxPressure.isChecked());
    editor.putBoolean(CHECK_TEMPERATURE, checkBoxTemperature.isChecked());

    editor.putInt(RECORD_OPTIONS, this.options);

    String valueStr = Integer.toString(medium.unitIndex);

    editor.putString("medium", valueStr);

    // Saved with Double.toString but read back with Float.valueOf, so values come back at float
    // precision after a reload.
    valueStr = Double.toString(concentration.value);
    editor.putString("concentration", valueStr);

    valueStr = Double.toString(temperature.value);
    editor.putString("temperature", valueStr);

    editor.commit();
  }

  /**
   * Applies the results of sub-activities started by the cm handlers, keyed by request code; a
   * non-OK result or missing data leaves the model unchanged.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // result code 18 is passed back up the activity chain
    if (resultCode == RecordT650.RESULT_HAS_RECORDS)
    {
      setResult(RecordT650.RESULT_HAS_RECORDS);
      finish();
    }

    switch(requestCode)
    {
      case MESSAGE_GO_SELECT_VALVE:
        if (resultCode == Activity.RESULT_OK && data != null)
        {
          String manufacturerStr = "";
          String valveFileStr = "";

          manufacturerStr = data.getStringExtra("manufacturer");
          valveFileStr    = data.getStringExtra("valve_file_str");

          valve.connectionType = data.getIntExtra("connection_type", 0);
          valve.group          = data.getStringExtra("group");

          // Only a non-empty manufacturer and file name replace and reload the valve, while the
          // connection type and group are taken from the result either way.
          if (!"".equals(manufacturerStr) && !"".equals(valveFileStr))
          {
            valve.manufacturerStr = manufacturerStr;
            valve.valveFileStr = valveFileStr;

            valve.loadValve();

            refreshTexts();
            refreshButtons();
          }
        }
        break;

      case MESSAGE_GO_SELECT_MEDIUM:
        if (resultCode == Activity.RESULT_OK && data != null)
        {
          // Missing extras fall back to the current values, so a partial result changes only what
          // it carries.
          medium.unitIndex = data.getIntExtra("index", medium.unitIndex);
          concentration.value = data.getDoubleExtra("concentration", concentration.value);

          refreshTexts();
        }
        break;

      case MESSAGE_GO_SET_TEMPERATURE:
        if (resultCode == Activity.RESULT_OK && data != null)
        {
          temperature.value = data.getDoubleExtra("temperature", temperature.value);

          refreshTexts();
        }
        break;

      case MESSAGE_GO_CHANGE_PRESETTING:
        if (resultCode == Activity.RESULT_OK && data != null)
        {
          // A chosen presetting also clears isDirectKv, putting the valve back on valve.n.
          double presetting = data.getDoubleExtra("presetting", valve.n);

          valve.n = presetting;
          valve.isDirectKv = false;

          refreshTexts();
        }
        break;

      // When the options screen finishes OK, this screen finishes OK too, so the caller gets one
      // result for the whole flow.
      case MESSAGE_GO_CONTINUE:
        if (resultCode == Activity.RESULT_OK)
        {
          setResult(Activity.RESULT_OK);
          finish();
        }
        break;

    }

  }

  /**
   * Redraws the four value labels from the model; it runs after each applied sub-activity result
   * and on every onStart.
   */
  public void refreshTexts()
  {
    textViewValve.setText(valve.descriptionStr());
    textViewPresetting.setText(valve.presettingStr(false));

    textViewTemperature.setText(temperature.valueStr());
    textViewMedium.setText(medium.str(concentration));
  }

  /**
   * Shows the presetting caption, value and row only when the valve has a presetting; otherwise
   * they are GONE and take no layout space.
   */
  public void refreshButtons()
  {
    int visibility = View.VISIBLE;

    visibility = valve.hasPresetting() ? View.VISIBLE : View.GONE;

    textPresettingCaption.setVisibility(visibility);
    textPresetting.setVisibility(visibility);
    tableRowPresetting.setVisibility(visibility);
  }

  /**
   * Labels are refreshed each time the activity becomes visible again.
   */
  public void onStart()
  {
    String TAG = toString();
    Log.d(TAG, "CalculationsAct - onStart");

    super.onStart();

    refreshTexts();
  }

  public synchronized void onResume()
  {
    String TAG = toString();
    Log.d(TAG, "CalculationsAct - onResume");

    super.onResume();
   }

  public void onDestroy()
  {
    String TAG = toString();
    Log.d(TAG, "CalculationsAct - onDestroy");

    super.onDestroy();
  }

  public void onStop()
  {
    String TAG = toString();
    Log.d(TAG, "CalculationsAct - onStop");
    super.onStop();
  }

  /**
   * Rebuilds options from zero on each call, so unticking a box removes its flag instead of
   * leaving it set.
   */
  public void cmChangeState(View view)
  {
    this.options = 0;

    if (checkBoxPressure.isChecked()) this.options += RecordT650.OPTIONS_PRESSURE;
    if (checkBoxTemperature.isChecked()) this.options += RecordT650.OPTIONS_TEMPERATURE;
    if (checkBoxFlow.isChecked()) this.options += RecordT650.OPTIONS_FLOW;

    // Continue stays disabled whenever pressure is unchecked (0, 2, 4 and 6 are the only sums
    // without bit 1). Every combination that includes pressure enables it.
    switch (this.options)
    {
      case 0:
        buttonContinue.setEnabled(false);
        break;

      case 2:
      case 4:
        buttonContinue.setEnabled(false);
        break;

      case 6:
        buttonContinue.setEnabled(false);
        break;

      default:
        buttonContinue.setEnabled(true);
        break;
    }

  }

  /**
   * Passes the current valve identity to the picker; the reply arrives in onActivityResult under
   * MESSAGE_GO_SELECT_VALVE.
   */
  public void cmSelectValve(View view)
  {
    Bundle bundle = new Bundle();
    Intent intent = new Intent(this, SelectValveAct.class);

    bundle.putString("manufacturer", valve.manufacturerStr);
    bundle.putString("valve_name", valve.valveName());
    bundle.putString("valve_file_str", valve.valveFileStr);

    bundle.putInt("connection_type", valve.connectionType);
    bundle.putString("group", valve.group);

    intent.putExtras(bundle);

    startActivityForResult(intent, MESSAGE_GO_SELECT_VALVE);
  }

  public void cmChangePresetting(View view)
  {
    Bundle bundle = new Bundle();
    Intent intent = new Intent(this, ChangePresettingAct.class);

    // Sends valve.n together with nMin and nMax under the min_presetting and max_presetting keys;
    // the reply is read from the presetting extra.
    bundle.putDouble("presetting", valve.n);
    bundle.putDouble("min_presetting", valve.nMin);
    bundle.putDouble("max_presetting", valve.nMax);
    bundle.putString("manufacturer", valve.manufacturerStr);
    bundle.putString("valve", valve.valveName());

    intent.putExtras(bundle);

    startActivityForResult(intent, MESSAGE_GO_CHANGE_PRESETTING);
  }

  /**
   * Sends the current medium index and concentration; the reply is read back under the keys index
   * and concentration.
   */
  public void cmSelectMedium(View view)
  {
    Bundle bundle = new Bundle();
    Intent intent = new Intent(this, SelectMediumAct.class);

    bundle.putDouble("concentration", concentration.value);
    bundle.putInt("medium_index", medium.unitIndex);

    intent.putExtras(bundle);

    startActivityForResult(intent, MESSAGE_GO_SELECT_MEDIUM);
  }

  /**
   * Sends the current temperature and unit index; only the temperature value is read back from the
   * result.
   */
  public void cmSetTemperature(View view)
  {
    Bundle bundle = new Bundle();
    Intent intent = new Intent(this, SetTemperatureAct.class);

    bundle.putDouble("temperature", temperature.value);
    bundle.putInt("temperature_Index", temperature.unitIndex);

    intent.putExtras(bundle);

    startActivityForResult(intent, MESSAGE_GO_SET_TEMPERATURE);
  }

  /**
   * The selection, including options, is saved before the options screen starts, so the stored
   * values match the current choices.
   */
  public void cmContinue(View view)
  {
    Bundle bundle = new Bundle();
    Intent intent = new Intent(this, RecordsNewOptionsAct.class);

    intent.putExtras(bundle);
    saveConfig();

    startActivityForResult(intent, MESSAGE_GO_CONTINUE);
  }
}
