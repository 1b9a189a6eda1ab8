/*
 * Shows one measurement record in two tabs: header fields such as place, valve and medium, and a
 * table of samples. Unit and valve settings come from shared preferences into a RecordT650, which
 * holds both the record data and the unit objects used to format it. A record reaches the screen
 * by opening a .reco file through a file dialog or by reading it through RecordsComunicationAct;
 * either path ends in showRecord. showRecord fills five parallel string lists, and the list
 * adapter and both exporters read those lists. Exports are written under the app's external Export
 * folder and can then be mailed through a FileProvider URI.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import au.com.bytecode.opencsv.CSVWriter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;



public class RecordsAct extends Activity {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; reading and
     * new-record use RecordsComunicationAct's MESSAGE_GO_RECORD_READ (102) and
     * MESSAGE_GO_RECORD_NEW (111) instead.
     */
    private static final int MESSAGE_GO_SELECT_FILE_OPEN = 100;
    private static final int MESSAGE_GO_RECORD_SAVE_AS = 101;
    public static final int MESSAGE_RECORDS_FOR_DECODING = 1000;
    private static final int MESSAGE_GO_EXPORT_RECORD_CSV_AS = 103;
    private static final int MESSAGE_GO_EXPORT_AND_SEND_RECORD_AS_CSV = 104;
    private static final int MESSAGE_GO_EXPORT_RECORD_XLS_AS = 203;
    private static final int MESSAGE_GO_EXPORT_AND_MAIL_RECORD_XLS = 204;


    /**
     * Holds the loaded samples and header text, plus the flow, pressure and temperature unit
     * objects; showRecord reuses their value fields as scratch space while formatting each sample.
     */
    private RecordT650 recordT650;
    /**
     * Application context, set in onCreate; mailRecord and mailExportRecord need it to build
     * FileProvider URIs.
     */
    Context context;

    Fix12 fix12 = null;
    /**
     * Starts false and becomes true once a record is opened or read successfully;
     * onPrepareOptionsMenu uses it to enable the export and mail items.
     */
    boolean enabledExportMenu = false;

    public Ubyte ubyte = new Ubyte();
    /**
     * These five lists run in parallel, so index i in each is the same sample; showRecord clears
     * and refills them, the adapter reads them by position, and both exporters loop over
     * listPressure.size().
     */
    List<String> listFlow = new ArrayList<String>();
    List<String> listPressure = new ArrayList<String>();
    List<String> listTemperature = new ArrayList<String>();
    List<String> listDate = new ArrayList<String>();
    List<String> listTime = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.records2);


        DEVICE = this.getString(R.string.app_name);

        // A TabHost found by id must have setup() called before addTab, or adding tabs fails.
        tabHost = (TabHost) findViewById(R.id.tabhost);
        tabHost.setup();

        // The first tab holds the record header views and the second holds the sample list.
        TabHost.TabSpec tab1 = tabHost.newTabSpec("tag1");
        tab1.setContent(R.id.tab1);
        tab1.setIndicator(getString(R.string.record));
        tabHost.addTab(tab1);

        TabHost.TabSpec tab2 = tabHost.newTabSpec("tag2");
        tab2.setContent(R.id.tab2);
        tab2.setIndicator(getString(R.string.record_items));
        tabHost.addTab(tab2);

        // Each tab indicator's title TextView is recolored, so a title must exist under
        // android.R.id.title or the cast result is null.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            TextView textView = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            textView.setTextColor(getResources().getColor(R.color.colorBlack));
        }


        // The record must exist before loadConfig, which writes valve and unit settings straight
        // into it.
        recordT650 = new RecordT650(this);
        fix12 = new Fix12();
        loadConfig();

        context = getApplicationContext();

        // All views are looked up before refreshTexts and setAdapter run, because both use them.
        textPlace =  (TextView) findViewById(R.id.textViewPlace);
        textDate =  (TextView) findViewById(R.id.textViewDate);
        textDescription =  (TextView) findViewById(R.id.textViewDescription);
        textValve =  (TextView) findViewById(R.id.textViewValve);
        textPresetting =  (TextView) findViewById(R.id.textViewPresetting);
        textMedium =  (TextView) findViewById(R.id.textViewMedium);
        textTemperature =  (TextView) findViewById(R.id.textViewTemperature);
        textFileName =  (TextView) findViewById(R.id.textViewFileName);

        textDateCaption =  (TextView) findViewById(R.id.textDateCaption2);
        textTimeCaption = (TextView) findViewById(R.id.textTimeCaption);
        textFlowCaption = (TextView) findViewById(R.id.textFlowCaption);
        textPressureCaption = (TextView) findViewById(R.id.textPressureCaption);
        textTemperatureCaption = (TextView) findViewById(R.id.textTemperatureCaption);
        textTemperatureCaption2 = (TextView) findViewById(R.id.textViewTemperatureCaption2);

        listItems = (ListView) findViewById(R.id.list);

        // The captions are taken from the unit objects, so this must follow loadConfig to reflect
        // the stored units.
        refreshTexts();

        // The adapter is built from listFlow, which is still empty here, so the table starts with
        // no rows.
        listItems.setAdapter(new RecordsAdapter());


    }

    TabHost tabHost;

    private static final String LOG_TAG = "DEBUG";
    public String DEVICE;

    /**
     * Copies saved settings into recordT650; each setting falls back to its default when missing,
     * e.g. no "pressure_unit" entry gives "2" and so unitIndex 2.
     */
    public void loadConfig() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs == null) return;

        String str;

        // loadValve runs only after manufacturer, file name and presetting are set, since it reads
        // those fields; the '@' replacement applies only to the default valve string, not to a
        // stored one.
        recordT650.valve.manufacturerStr = prefs.getString("manufacturer", getString(R.string.default_manufacturer));
        recordT650.valve.valveFileStr = prefs.getString("valve", getString(R.string.default_valve).replace('@', ' '));
        recordT650.valve.n = prefs.getFloat("presetting", Valve.PRESETTING_DEFAULT);
        recordT650.valve.loadValve();
        recordT650.valve.isDirectKv = false;

        // Unit indices are stored as strings, so each one is parsed in its own try; a value that
        // fails to parse leaves that field as it was and does not stop the later settings from
        // loading.
        try {
            str = prefs.getString("pressure_unit", Pressure.PRESSURE_UNIT_DEFAULT);
            recordT650.pressure.unitIndex = Integer.valueOf(str);
        } catch (Exception e) {
        }

        try {
            str = prefs.getString("flow_unit", Flow.FLOW_UNIT_DEFAULT);
            recordT650.flow.unitIndex = Integer.valueOf(str);
        } catch (Exception e) {
        }

        try {
            str = prefs.getString("temperature_unit", Temperature.TEMPERATURE_UNIT_DEFAULT);
            recordT650.temperature.unitIndex = Integer.valueOf(str);
        } catch (Exception e) {
        }

        try {
            str = prefs.getString("medium", Medium.MEDIUM_DEFAULT);
            recordT650.medium.unitIndex = Integer.valueOf(str);
        } catch (Exception e) {
        }

        try {
            str = prefs.getString("concentration", Concentration.CONCENTRATION_DEFAULT);
            recordT650.concentration.value = Float.valueOf(str);
        } catch (Exception e) {
        }

        try {
            str = prefs.getString("temperature", Temperature.TEMPERATURE_DEFAULT);
            recordT650.temperature.value = Float.valueOf(str);
        } catch (Exception e) {
        }

    }

    private TextView textTemperatureCaption2;
    private TextView textDateCaption;
    private TextView textTimeCaption;
    private TextView textDescription;
    private TextView textPlace;
    private TextView textDate;
    private TextView textValve;
    private TextView textPresetting;
    private TextView textMedium;
    private TextView textTemperature;
    private TextView textFileName;
    private TextView textFlowCaption;
    private TextView textPressureCaption;
    private TextView textTemperatureCaption;

    private ListView listItems;

    /**
     * Sets the column captions of the sample table; both temperature caption views get the same
     * text from the current temperature unit.
     */
    public void refreshTexts()
    {
        textDateCaption.setText(R.string.date);
        textTimeCaption.setText(R.string.time);
        textFlowCaption.setText(recordT650.flow.captionStr());
        textPressureCaption.setText(recordT650.pressure.captionStr());
        textTemperatureCaption.setText(recordT650.temperature.captionStr());
        textTemperatureCaption2.setText(recordT650.temperature.captionStr());

    }
    /**
     * The array handed to super is a copy of listFlow taken at construction and fixes the row
     * count; that is why showRecord makes a new adapter after refilling the lists.
     */
    class RecordsAdapter extends ArrayAdapter
    {
        RecordsAdapter()
        {
            super(RecordsAct.this, R.layout.record_item_view, listFlow.toArray());
        }

        /**
         * Row views are recycled: a new row is inflated and given a ViewWrapper in its tag only
         * when convertView is null, otherwise the stored wrapper is reused.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewWrapper wrapper;
            if(convertView == null)
            {
                convertView = getLayoutInflater().inflate(R.layout.record_item_view, parent, false);
                wrapper = new ViewWrapper(convertView);
                convertView.setTag(wrapper);
            }
            else
            {
                wrapper = (ViewWrapper)convertView.getTag();
            }

            // Date and time come straight from recordT650.records, while the other cells come from
            // the formatted lists; both use the same position, so records must have at least as
            // many entries as the lists.
            wrapper.getDate().setText(recordT650.records[position].date);
            wrapper.getTime().setText(recordT650.records[position].time);
            wrapper.getFlow().setText(listFlow.get(position));
            wrapper.getPressure().setText(listPressure.get(position));
            wrapper.getTemperature().setText(listTemperature.get(position));

            return convertView;

        }
    }

    /**
     * Caches a row's child TextViews; each getter calls findViewById only on its first use and
     * then returns the stored view.
     */
    class ViewWrapper
    {
        TextView textDate = null;
        TextView textTime = null;
        TextView textFlow = null;
        TextView textPressure = null;
        TextView textTemperature = null;

        View base;
        ViewWrapper(View base)
        {
            this.base = base;
        }

        TextView getDate()
        {
            if(textDate == null)
            {
                textDate = (TextView)base.findViewById(R.id.textDate);
            }
            return(textDate);
        }
        TextView getTime()
        {
            if(textTime == null)
            {
                textTime = (TextView)base.findViewById(R.id.textTime);
            }
            return(textTime);
        }
        TextView getFlow()
        {
            if(textFlow == null)
            {
                textFlow = (TextView)base.findViewById(R.id.textFlow);
            }
            return(textFlow);
        }
        TextView getPressure()
        {
            if(textPressure == null)
            {
                textPressure = (TextView)base.findViewById(R.id.textPressure);
            }
            return(textPressure);
        }
        TextView getTemperature()
        {
            if(textTemperature == null)
            {
                textTemperature = (TextView)base.findViewById(R.id.textTemperature);
            }
            return(textTemperature);
        }


    }


    @Override
    public void onStop()
  {
    super.onStop();
    Log.d(this.toString(), "on stop");
  }


  /**
   * Fills the header fields from recordT650, then rebuilds the parallel lists from records[0] to
   * records[count-1] and rebinds the table.
   */
  public void showRecord()
  {
      textPlace.setText(recordT650.place);
      textDate.setText(recordT650.date);
      textDescription.setText(recordT650.description);
      textValve.setText(recordT650.valve.descriptionStr());
      textPresetting.setText(recordT650.valve.presettingStr(false));
      textMedium.setText(recordT650.medium.str(recordT650.concentration));
      // The header temperature is formatted before the loop below, which overwrites
      // temperature.value with each sample and then puts it back, so Save writes the one shown.
      textTemperature.setText(recordT650.temperature.valueStr());
      double headerTemperature = recordT650.temperature.value;
      textFileName.setText(fileName);

      // Clearing first keeps a second open or read from adding rows after the previous record's
      // rows.
      listFlow.clear();
      listPressure.clear();
      listTemperature.clear();
      listDate.clear();
      listTime.clear();

      // Each sample is written into the shared unit object's value and formatted by valueStr in
      // the current unit; after the loop, flow and pressure values hold the last sample and
      // temperature the header's again. With count 0 the lists stay empty.
      for (int i = 0; i < recordT650.count; i++)
      {

          recordT650.flow.value = recordT650.records[i].flow;
          listFlow.add(recordT650.flow.valueStr());

          recordT650.pressure.value = recordT650.records[i].pressure;
          listPressure.add(recordT650.pressure.valueStr());

          recordT650.temperature.value = recordT650.records[i].temperature;
          listTemperature.add(recordT650.temperature.valueStr());


          listDate.add(recordT650.records[i].date);
          listTime.add(recordT650.records[i].time);

      }
      recordT650.temperature.value = headerTemperature;

      // A new adapter is needed because RecordsAdapter copies listFlow only when it is built.
      listItems.setAdapter(new RecordsAdapter());


  }


  public boolean onCreateOptionsMenu(Menu menu)
  {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_records, menu);
        return true;
  }


    /**
     * Runs before the menu is shown; the two CSV items, the two XLS items and the mail item follow
     * enabledExportMenu, the mail item only once the record has a file name, and all other items
     * stay enabled.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuExportAsCsv = menu.findItem(R.id.itemRecordExportAsCsv);
        menuExportAsCsv.setEnabled(enabledExportMenu);

        MenuItem menuExportAndSendAsCsv = menu.findItem(R.id.itemdExportAndMailRecordsAsCsv);
        menuExportAndSendAsCsv.setEnabled(enabledExportMenu);


        MenuItem menuExportAsXls = menu.findItem(R.id.itemRecordExportAsXls);
        menuExportAsXls.setEnabled(enabledExportMenu);

        MenuItem menuExportAndSendAsXls = menu.findItem(R.id.itemdExportAndMailRecordsAsXls);
        menuExportAndSendAsXls.setEnabled(enabledExportMenu);


        MenuItem menuMail = menu.findItem(R.id.itemMailRecord);
        menuMail.setEnabled(enabledExportMenu && fileName != null);

       return true;
    }


    /**
     * Sends each menu id to its cm handler; the focused view is passed along, though the handlers
     * shown here ignore it, and false is returned for unknown ids so the system can handle them.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
      switch (item.getItemId()) {
          case R.id.itemMailRecord:
              cmMailRecord(getCurrentFocus());
              return true;
          case R.id.itemNewRecord:
              cmNewRecord(getCurrentFocus());
              return true;
          case R.id.itemOpenRecord:
        cmOpenRecord(getCurrentFocus());
        return true;
      case R.id.itemReadRecord:
        cmReadRecord(getCurrentFocus());
        return true;
      case R.id.itemRecordExportAsCsv:
          cmExportRecordAsCsv(getCurrentFocus());
          return true;
      case R.id.itemRecordExportAsXls:
          cmExportRecordAsXls(getCurrentFocus());
          return true;
      case R.id.itemRecordSaveAs:
          cmRecordSaveAs(getCurrentFocus());
          return true;


          case R.id.itemdExportAndMailRecordsAsCsv:
              cmExportAndMailRecordAsCsv(getCurrentFocus());
              return true;
          case R.id.itemdExportAndMailRecordsAsXls:
              cmExportAndMailRecordXls(getCurrentFocus());
              return true;
    default:
      return false;
    }
  }

  /**
   * Makes sure the storage folders exist, then starts the device-reading screen with 102 both as
   * an extra and as the request code; the outcome is handled in onActivityResult under 102.
   */
  public void cmReadRecord (View view)
  {
      createDirs();
    Intent intent = new Intent(getBaseContext(), RecordsComunicationAct.class);
    intent.putExtra("request_code", RecordsComunicationAct.MESSAGE_GO_RECORD_READ);
    startActivityForResult(intent, RecordsComunicationAct.MESSAGE_GO_RECORD_READ);

  }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode) {
            // Tries the plain file name first and, if that fails, the full path, which also marks
            // the record as changed. showRecord runs and exports are enabled whenever the dialog
            // returns RESULT_OK, whatever the load result.
            case MESSAGE_GO_SELECT_FILE_OPEN:
                if ((resultCode == RESULT_OK) && (intent != null)) {
                    fileName = intent.getStringExtra("file_name");
                    String fileNameFull = intent.getStringExtra("file_name_full");
                    boolean isOpen = recordT650.loadRecord(fileName);
                    boolean isOpen2 = false;
                        if (isOpen == false)
                        {
                            isOpen2 = recordT650.loadRecord(fileNameFull);
                            recordT650.isChanged = true;
                        }

                    if ((isOpen == true) || (isOpen2 == true))
                        Toast.makeText(this, R.string.successfully_opened, Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(this, R.string.opening_error, Toast.LENGTH_LONG).show();

                    showRecord();
                    enabledExportMenu = true;
                }
                break;

            // The returned name gets ".reco" only if it has no dot, e.g. "pump" becomes
            // "pump.reco" while "pump.v2" is kept as is; the file name label changes even when
            // saving fails.
            case MESSAGE_GO_RECORD_SAVE_AS:
                if ((resultCode == RESULT_OK) && (intent != null)) {
                    fileName = intent.getStringExtra("name");
                    fileName = addExtension(fileName, ".reco");
                    if (recordT650.saveRecord(fileName))
                        Toast.makeText(this, R.string.successfully_saved, Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(this, R.string.save_error, Toast.LENGTH_LONG).show();

                    textFileName.setText(fileName);
                }
                break;
            // On success the raw data is decoded and shown, then the Save As dialog opens at once
            // so the record can be stored; result codes 16, 17 and 18 show the matching failure
            // messages instead.
            case RecordsComunicationAct.MESSAGE_GO_RECORD_READ:
                if (resultCode == RESULT_OK) {
                    recordT650.decodeRecord();
                    showRecord();
                    cmRecordSaveAs(getCurrentFocus());
                    enabledExportMenu = true;
                }
                if (resultCode == RecordT650.RESULT_ERROR_READING) {
                    showMessageBox(getString(R.string.read_record), getString(R.string.reading_record_failed));
                }
                if (resultCode == RecordT650.RESULT_NO_RECORDS) {
                    showMessageBox(getString(R.string.read_record), getString(R.string.no_records));
                }
                if (resultCode == RecordT650.RESULT_HAS_RECORDS) {
                    showMessageBox(getString(R.string.new_record), getString(R.string.device_is_recording_please_read_records_first));
                }
                break;
            // Result of the new-record screen: 18 shows the message asking to read records first,
            // and RESULT_OK confirms the start.
            case RecordsComunicationAct.MESSAGE_GO_RECORD_NEW:
                if (resultCode == RecordT650.RESULT_HAS_RECORDS) {
                    showMessageBox(getString(R.string.new_record), getString(R.string.device_is_recording_please_read_records_first));
                }
                if (resultCode == RESULT_OK) {
                    showMessageBox(getString(R.string.new_record), getString(R.string.new_record_was_started));
                }
                break;
        }
    }


    /**
     * Shows a cancelable dialog with a single OK button; its empty listener relies on the dialog
     * closing itself when a button is pressed.
     */
    private void showMessageBox(String caption, String text)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text);
        builder.setTitle(caption);
        builder.setCancelable(true);
        builder.setIcon(R.drawable.records);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton) {
            }

        });


        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Attaches a file from the Export folder to a send intent; the URI comes from the FileProvider
     * with authority package name + ".provider", and the read grant lets the mail app open it.
     */
    void mailExportRecord (String name)
    {
        String str = defaultExportPath() + name;

        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");

        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Records " + name);
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Check out the attachment!");

        File file = new File(str);

        Uri contentUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);

        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (contentUri != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        }

        try {
            // Wrapping the intent in a chooser lets the user pick an app; if none can handle it,
            // ActivityNotFoundException is caught and a toast is shown instead.
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));

        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

  /**
   * Same as mailExportRecord but takes the file from the Records folder; cmMailRecord passes the
   * current fileName.
   */
  void mailRecord (String name)
  {
    String str = defaultPath () + name;

    Intent emailIntent = new Intent();
    emailIntent.setAction(Intent.ACTION_SEND);
    emailIntent.setType("message/rfc822");

    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Records " + name);
    emailIntent.putExtra(Intent.EXTRA_TEXT, "Check out the attachment!");

      File file = new File(str);

      Uri contentUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);

      emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      if (contentUri != null) {
          emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
       }

    try {
        startActivity(Intent.createChooser(emailIntent, "Send mail..."));

    } catch (ActivityNotFoundException ex) {
      Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Name of the current .reco file inside the Records folder; set when a file is opened or saved,
   * and null before that.
   */
  private String fileName;

  /**
   * Adds the extension only when the name has no dot anywhere, e.g. "a" becomes "a.csv" while
   * "a.b" is returned unchanged; str must not be null.
   */
  String addExtension (String str, String extension)
  {
    int i;
    i = str.lastIndexOf(".");
    if (i == -1)
      return str + extension;
    else
      return str;
  }

  /**
   * Cuts the name at its last ".reco" only when that is past index 0, e.g. "pump.reco" becomes
   * "pump" while ".reco" is returned whole; null gives "".
   */
  String removeExtension (String str)
  {
    if (str == null) return "";
    if (str == "") return "";

    int i;
    i = str.lastIndexOf(".reco");
    if (i > 0)
      return str.substring(0, i);
    else
      return str;
  }


    /**
     * Starts the new-record screen with request code 111 after making sure the folders exist.
     */
    public void cmNewRecord(View view)
    {
        createDirs();
        Intent intent = new Intent(getBaseContext(), RecordNewSelectionAct.class);
        startActivityForResult(intent, RecordsComunicationAct.MESSAGE_GO_RECORD_NEW);
    }

  /**
   * Opens the file dialog in the Records folder, filtered to *.reco; the chosen name returns under
   * MESSAGE_GO_SELECT_FILE_OPEN.
   */
  public void cmOpenRecord (View view)
  {
      createDirs();
    Intent intent = new Intent(getBaseContext(), FileDialogAct.class);
    intent.putExtra ("default_path", baseRecordsDir());
    intent.putExtra("caption", getString(R.string.open_record));
    intent.putExtra("filter", "*.reco");
    startActivityForResult(intent, MESSAGE_GO_SELECT_FILE_OPEN);
  }


  /**
   * RenameAct receives the current name without ".reco", the Records folder and the extension
   * without its dot; the entered name comes back under MESSAGE_GO_RECORD_SAVE_AS.
   */
  public void cmRecordSaveAs (View view)
  {

    Bundle b = new Bundle();
    Intent intent = new Intent(this, RenameAct.class);
    b.putString("caption", getString(R.string.save_record_as));
    b.putString("caption2", getString(R.string.file_name));
    b.putString("name", removeExtension(fileName));
    b.putString("directory", baseRecordsDir());
    b.putString("extension", "reco");
    intent.putExtras(b);
    startActivityForResult(intent, MESSAGE_GO_RECORD_SAVE_AS);
  }

  public void cmMailRecord (View view)
  {


      mailRecord(fileName);
  }


  /**
   * The export name comes from the record name, e.g. "pump.reco" gives "pump" and then "pump.csv";
   * with no record name yet the result is ".csv".
   */
  public void cmExportRecordAsCsv (View view)
  {
      String csvFileName = addExtension (removeExtension(fileName), ".csv");

      if (exportRecordAsCsv (csvFileName) == true)
          Toast.makeText(this, R.string.successfully_saved, Toast.LENGTH_LONG).show();
      else
          Toast.makeText(this, R.string.save_error, Toast.LENGTH_LONG).show();
  }


    public void cmExportRecordAsXls (View view)
    {
        String xlsFileName = addExtension (removeExtension(fileName), ".xls");

        if (exportRecordAsXls (xlsFileName) == true)
            Toast.makeText(this, R.string.successfully_saved, Toast.LENGTH_LONG).show();
        else
            Toast.makeText(this, R.string.save_error, Toast.LENGTH_LONG).show();
    }

    /**
     * Mails the CSV only when the export returned true, so a failed write never sends a stale or
     * missing file.
     */
    public void cmExportAndMailRecordAsCsv (View view)
    {
        String csvFileName = addExtension (removeExtension(fileName), ".csv");
        if  (exportRecordAsCsv (csvFileName) == true)
            mailExportRecord(csvFileName);
    }

    /**
     * Same flow as the CSV variant but writes and mails an .xls file.
     */
    public void cmExportAndMailRecordXls (View view)
    {
        String xlsFileName = addExtension (removeExtension(fileName), ".xls");
        if  (exportRecordAsXls (xlsFileName) == true)
            mailExportRecord(xlsFileName);
    }

    /**
     * Creates the Records and Export folders under the app's external files directory; mkdirs also
     * returns false when a folder already exists, so the log line appears on later calls as well.
     */
    private void createDirs() {
        File myNewFolder = new File(getApplicationContext().getExternalFilesDir(null), "Records");
        boolean success = myNewFolder.mkdirs();
        if (!success) {
            Log.e(LOG_TAG, "Directory not created");
        }
        File myNewFolder2 = new File(getApplicationContext().getExternalFilesDir(null), "Export");
        boolean success2 = myNewFolder2.mkdirs();
        if (!success2) {
            Log.e(LOG_TAG, "Directory not created");
        }
    }
  /**
   * The path helpers all build on getExternalFilesDir(null); the versions ending in "/" are meant
   * to be joined directly with a bare file name.
   */
  public String defaultPath ()
  {

      return baseRecordsDir() + "/";
  }
    private String baseDir () {
        return getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
    }
    private String baseRecordsDir ()
    {
        return baseDir() + "/Records";
    }
    private String baseExportDir ()
    {
        return baseDir() + "/Export";
    }
    private String defaultExportPath ()
     {
         return baseExportDir() + "/";

    }

  /**
   * Writes a header row and then one row per sample to the Export folder, using a tab between
   * cells and "\n" line endings; it returns false only when an IOException is thrown.
   */
  boolean exportRecordAsCsv(String fileName)
  {
    try {
      CSVWriter writer = new CSVWriter(new FileWriter(defaultExportPath() + fileName), '\t', CSVWriter.NO_QUOTE_CHARACTER, '"', "\n");

      // One five-cell array is reused for every row, which works because each row is passed to
      // writeNext before it is overwritten.
      String [] helper = new String [5];

      helper[0] = getResources().getText(R.string.date).toString();
      helper[1] = getResources().getText(R.string.time).toString();
      helper[2] = recordT650.flow.captionStr();
      helper[3] = recordT650.pressure.captionStr();
      helper[4] = recordT650.temperature.captionStr();


      writer.writeNext(helper);



      // All five lists have the same length because showRecord adds to each of them once per
      // sample, so listPressure.size() bounds them all.
      for (int i = 0; i < listPressure.size(); i++)
      {
          helper[0] = listDate.get(i);
          helper[1] = listTime.get(i);
          helper[2] = listFlow.get(i);
          helper[3] = listPressure.get(i);
          helper[4] = listTemperature.get(i);


          writer.writeNext(helper);
      }







      writer.close();


      return true;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
  }


    /**
     * Writes the same table as the CSV export into an .xls file in the Export folder.
     * xlsWriteStart must succeed before any cell is written, each row is five labels closed by
     * writeNewLine, and xlsWriteEnd must come before close.
     */
    boolean exportRecordAsXls(String fileName)
    {
        FileOutputStream xlsUserOut = null;
        try {
            File dir = new File (defaultExportPath());
            File xlsFile = new File (dir, fileName);
            xlsUserOut = new FileOutputStream(xlsFile);

            XLSWriter writer = new XLSWriter(xlsUserOut);

            if (writer.xlsWriteStart()==false) {
                xlsUserOut.close();
                return false;
            }


            {
                writer.writeNextLabel(getResources().getText(R.string.date).toString());
                writer.writeNextLabel(getResources().getText(R.string.time).toString());
                writer.writeNextLabel(recordT650.flow.captionStr());
                writer.writeNextLabel(recordT650.pressure.captionStr());
                writer.writeNextLabel(recordT650.temperature.captionStr());
                writer.writeNewLine();
            }

            // Every cell is written as a label, so the numbers appear exactly as showRecord
            // formatted them in the chosen units.
            for (int i = 0; i < listPressure.size(); i++)
            {
                writer.writeNextLabel(listDate.get(i));
                writer.writeNextLabel(listTime.get(i));
                writer.writeNextLabel(listFlow.get(i));
                writer.writeNextLabel(listPressure.get(i));
                writer.writeNextLabel(listTemperature.get(i));
                writer.writeNewLine();
            }

            writer.xlsWriteEnd();

            writer.close();


            return true;
        } catch (IOException e) {
            e.printStackTrace();
            try { if (xlsUserOut != null) xlsUserOut.close(); } catch (IOException e2) { }
            return false;
        }
    }

}
