/*
 * Drives a measuring screen that talks to a T650 instrument over Bluetooth and shows flow,
 * pressure and temperature. onCreate fills a RadioT650 model from saved preferences and intent
 * extras. onStart builds the BluetoothT650 link and starts a 2 s timer; while the link is
 * connected, each tick sends either a measure or a zero-setting command through Fix12. Replies
 * come back on mHandler, are decoded by the model and written into the text views. Menu items open
 * helper activities whose results update the model, which onPause saves and cmOk can return to the
 * caller.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Holds the model, the link and the timer state for one measuring session. Its fields are read and
 * written from lifecycle callbacks, dialog listeners and the two Handlers created on the main
 * thread.
 */
public class MeasureBleAct extends Activity {

    // Message types sent from the BluetoothT650 Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * These what-codes are matched in mHandler; MESSAGE_READ carries the reply buffer in obj and
     * its reply type in arg1.
     */
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    // Message for IPC from another threads
    public static final int MESSAGE_GO_SELECT_VALVE   = 100;
    /**
     * The MESSAGE_GO_* values are used as startActivityForResult request codes, and 100–104 keep
     * them apart from REQUEST_CONNECT_DEVICE and REQUEST_ENABLE_BT in the same onActivityResult
     * switch.
     */
    public static final int MESSAGE_GO_CHANGE_PRESETTING  = 101;
    public static final int MESSAGE_GO_SELECT_MEDIUM = 102;
    public static final int MESSAGE_GO_SET_DIRECT_KV   = 103;
    public static final int MESSAGE_GO_SET_TEMPERATURE   = 104;

    // Message for Intent
    public static final String DEVICE_NAME = "devname";
    /**
     * These keys are shared by the intent that starts this screen and the result built in cmOk;
     * MANUFACTURER, PRESETTING and SOUND are also preference keys, so renaming one changes both
     * uses.
     */
    public static final String TOAST = "toast";
    public static final String FLOW = "flow";
    public static final String PRESSURE = "pressure";
    public static final String PRESETTING = "presetting";
    public static final String MEASURE = "measure";
    public static final String CAPTION = "caption";
    public static final String CAPTION2 = "caption2";
    public static final String BUTTON_TEXT = "button_text";
    public static final String VALVE_FILE = "valve_file";
    public static final String MANUFACTURER = "manufacturer";
    public static final String SOUND = "sound";

    // Constants
    public static final String SOUND_DEFAULT = "1";

    private static final int LENGTH_ROUTERS = 0x12;
    private static final int ADR_ROUTERS = 0x10400;
    private static final int EXTRA_MEM_SIZE = 4;

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    /**
     * Request codes for the device picker and the enable-Bluetooth prompt, both handled in
     * onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 2;

    // T650 coding
    RadioT650 radioT650 = null;
    /**
     * Filled by MESSAGE_DEVICE_NAME and appended under the connected status text.
     */
    private String connectedDeviceName = null;
    /**
     * Address, source and length read by sendWriteMem when it packs its command bytes.
     */
    public int writeMemAddr = 0;
    public int writeMemSource = 0;
    public int writeMemLen = 0;

    // Commands
    private static final int STATE_MEASURE = 0;
    private static final int STATE_ZERO = 1;
    /**
     * Chooses what sendCommand sends on each timer tick. It starts as STATE_MEASURE because an int
     * field defaults to 0, becomes STATE_ZERO from the first zero-setting dialog, and returns to
     * STATE_MEASURE in cmSenzorZeroSettingNext.
     */
    private int state;

    public int sekundy = 100;

    /**
     * Visibility switches for the menu items, applied in onPrepareOptionsMenu; setupFirst sets
     * them all true and then narrows them according to the MEASURE extra.
     */
    private boolean isSelectValveEnabled = true;
    private boolean isChangePresettingEnabled = true;
    private boolean isSelectMediumEnabled = true;
    private boolean isSetDirectKvEnabled = true;
    private boolean isSetTemperatureEnabled = true;
    /**
     * Loaded from the SOUND preference; gates the beep played on each measurement reply.
     */
    private boolean isSound = true;

    // Text fields
    private TextView textViewCaption;
    private TextView textViewCaption2;
    private TextView textViewFlow;
    private TextView textViewFlowCapt;
    private TextView textViewPressure;
    private TextView textViewPressureCapt;
    private TextView textViewTemperature;
    private TextView textViewTemperatureCapt;
    private TextView textViewValve;
    private TextView textViewValveCapt;
    private TextView textViewPresetting;
    private TextView textViewPresettingCapt;
    private TextView textViewMedium;
    private TextView textViewMediumCapt;
    private Button buttonOk;
    private Button buttonInfo;
    private TextView textViewStatus;

    // Media player
    private MediaPlayer mMediaPlayer;

    public Ubyte ubyte = new Ubyte();
    /**
     * Created in setupFirst and given the link in setupBluetooth; every command goes out through
     * its command(), and type-12 replies are checked by its response().
     */
    Fix12 fix12 = null;
    /**
     * Incremented on every send and reset to 0 by any MESSAGE_READ, so in zero-setting mode the
     * status shows how many sends went unanswered, e.g. 3x after three ticks with no reply.
     */
    private int countSendings = 0; // Pocet neprijatych odeslani po odeslani requestu na MCU

    /**
     * Base caption; sendCommand shows it with a trailing " *" while a request is out, and
     * readReply12 restores it without the marker.
     */
    public String savedCaption = "";

    /**
     * *************************************************************************
     * ON CREATE
     * *************************************************************************
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.measureold);
        Log.d(this.toString(), "on create");

        // initUI must run before anything touches a view, because it fills all the view fields
        // used below.
        initUI();

        // The second caption, the OK button and the info button stay hidden unless setupFirst or a
        // measurement reply shows them.
        this.textViewCaption2.setVisibility(View.GONE);
        this.buttonOk.setVisibility(View.GONE);
        this.buttonInfo.setVisibility(View.GONE);

        // Media
        mMediaPlayer = MediaPlayer.create(this, R.raw.beep);
        // The beep plays once per call, and each measurement reply calls start() again.
        mMediaPlayer.setLooping(false);

        // Get local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            // Without an adapter the screen cannot work. finish() called from onCreate goes
            // straight to onDestroy, so onStart, which reads the adapter, is never reached.
            Toast.makeText(this, R.string.device_does_not_have_bluetooth, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // If BT is not on, request that it be enabled. - BTConnect will then be called in onActivityResult
        if (!bluetoothAdapter.isEnabled()) {

            // setupBluetooth is then run from onActivityResult with REQUEST_ENABLE_BT; onStart
            // skips it because the adapter is still off at that point.
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);

        }

        // setupFirst runs even while the enable prompt is pending, so the model and fix12 exist
        // before setupBluetooth hands fix12 the link.
        setupFirst();

    }

    // Inicializuj UI

    void initUI() {

        // Every id must exist in R.layout.measureold, because findViewById returns null for a
        // missing id and the later setText or setVisibility call would throw.
        textViewCaption    = (TextView) this.findViewById(R.id.textViewCaption);
        textViewCaption2   = (TextView) this.findViewById(R.id.textViewCaption2);
        textViewFlow        = (TextView) this.findViewById(R.id.textViewFlow);
        textViewFlowCapt    = (TextView) this.findViewById(R.id.textViewFlowCaption);
        textViewPressure          = (TextView) this.findViewById(R.id.textViewPressure);
        textViewPressureCapt      = (TextView) this.findViewById(R.id.textViewPressureCaption);
        textViewTemperature       = (TextView) this.findViewById(R.id.textViewTemperature);
        textViewTemperatureCapt   = (TextView) this.findViewById(R.id.textViewTemperatureCaption);

        textViewValve       = (TextView) this.findViewById(R.id.textViewValve);
        textViewValveCapt   = (TextView) this.findViewById(R.id.textViewValveCaption);

        textViewPresetting          = (TextView) this.findViewById(R.id.textViewPresetting);
        textViewPresettingCapt      = (TextView) this.findViewById(R.id.textViewPresettingCaption);

        textViewMedium              = (TextView) this.findViewById(R.id.textViewMedium);
        textViewMediumCapt          = (TextView) this.findViewById(R.id.textViewMediumCaption);

        buttonOk = (Button) this.findViewById(R.id.buttonOk);
        buttonInfo = (Button) this.findViewById(R.id.buttonInfo);
        textViewStatus    = (TextView) this.findViewById(R.id.textViewStatus);

    }

    /**
     * *************************************************************************
     * ON START
     * *************************************************************************
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d(this.toString(), "on start");

        // Removing any pending tick first keeps a single timer chain when onStart runs again after
        // onStop; the first tick fires after 100 ms, later ones every 2 s.
        mHandler1s.removeCallbacks(mUpdateTimeTask);
        mHandler1s.postDelayed(mUpdateTimeTask, 100);

        // If Bluetooth is still off, setup waits for the REQUEST_ENABLE_BT result. The null check
        // stops a second BluetoothT650 being built on each restart.
        if (bluetoothAdapter.isEnabled()) {
            // Initialize the Bluetooth connection services
            if (bluetoothT650 == null) setupBluetooth();
        }

    }

    /**
     * *************************************************************************
     * ON RESUME
     * *************************************************************************
     */
    @Override
    public synchronized void onResume() {
        super.onResume();
        Log.d(this.toString(),"on resume");

        if (bluetoothT650 != null) {
            // State 0 means no connection, so start() is called only then; any other state leaves
            // the link as it is.
            if (bluetoothT650.getState() == BluetoothT650.STATE_NONE) { // no connection
                // Start the Bluetooth services
                bluetoothT650.start();
            }

        }

    }

    /**
     * *************************************************************************
     * ON DESTROY
     * *************************************************************************
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(this.toString(),"on destroy");
        // The link stops only here, not in onStop. The MediaPlayer is released and nulled so that
        // the null check in readReply129 skips the beep afterwards.
        if (bluetoothT650 != null) bluetoothT650.stop();

        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

    }

    /**
     * *************************************************************************
     * ON PAUSE
     * *************************************************************************
     */
    @Override
    public void onPause() {

        // Settings are saved on every pause rather than on destroy, so edits made through the
        // helper screens are kept even if the process is killed later.
        super.onPause();
        Log.d(this.toString(), "on pause");

        // Save configuration
        saveConfig();

    }

    /**
     * *************************************************************************
     * ON STOP
     * *************************************************************************
     */
    @Override
    public void onStop() {

        // Only the send timer stops here; the Bluetooth link stays up until onDestroy.
        super.onStop();
        Log.d(this.toString(), "on stop");

        // Stop timer
        mHandler1s.removeCallbacks(mUpdateTimeTask);

    }

    /**
     * *************************************************************************
     * MENU
     * *************************************************************************
     */
    // Constructor of options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // menu_measure must contain every item id that onPrepareOptionsMenu and
        // onOptionsItemSelected look up.
        inflater.inflate(R.menu.menu_measure, menu);

        return true;    // Display the menu
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        // Modify enable disable of menu items
        boolean itemEnabled;
        // Presetting can be changed only when direct kV is off, presetting edits are allowed for
        // this launch, and the valve has presetting. The non-short-circuit & evaluates all three
        // calls every time.
        itemEnabled = !radioT650.isDirectKv() & isChangePresettingEnabled & radioT650.valveHasPresetting();
        menu.findItem(R.id.itemChangePresetting).setEnabled(itemEnabled);
        // The presetting item is shown and hidden together with valve selection, so both disappear
        // in FLOW and PRESSURE mode.
        menu.findItem(R.id.itemChangePresetting).setVisible(isSelectValveEnabled);
        menu.findItem(R.id.itemSelectValve).setVisible(isSelectValveEnabled);
        menu.findItem(R.id.itemSelectMedium).setVisible(isSelectMediumEnabled);
        menu.findItem(R.id.itemSetDirectKv).setVisible(isSetDirectKvEnabled);
        menu.findItem(R.id.itemSetTemperature).setVisible(isSetTemperatureEnabled);

        return true;

    }

    // Menu has been selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The cm* handlers do not read their View argument, so a null from getCurrentFocus() has
        // no effect.
        switch (item.getItemId()) {

            case R.id.button_scan:
                // Same device-picker launch as BTConnect; the chosen address comes back under
                // REQUEST_CONNECT_DEVICE.
                Intent serverIntent = new Intent(this, DeviceListBleActivity.class);
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                return true;

            case R.id.itemSensorZeroSetting:
                cmSenzorZeroSetting(this.getCurrentFocus());
                return true;

            case R.id.itemChangePresetting:
                cmChangePresetting(this.getCurrentFocus());
                return true;

            case R.id.itemSelectValve:
                cmSelectValve(this.getCurrentFocus());
                return true;

            case R.id.itemSelectMedium:
                cmSelectMedium(this.getCurrentFocus());
                return true;

            case R.id.itemSetDirectKv:
                cmSetDirectKv(this.getCurrentFocus());
                return true;

            case R.id.itemSetTemperature:
                cmSetTemperature(this.getCurrentFocus());
                return true;

        }
        // Unhandled ids return false so the framework can process them further.
        return false;
    }

    /**
     * *************************************************************************
     *  Send command to T650. Called by second timer.
     * *************************************************************************
     */

    void sendCommand() {
        // The counter rises before the send, so the status shows the attempt number including this
        // one, e.g. ": 1x" on the first tick after a reply.
        countSendings++;
        switch (state) {

            // Nastaveni nuly
            case STATE_ZERO:
                message(getString(R.string.sensor_zero_setting) +
                               ": " + Integer.toString(countSendings) + "x");
                sendSensorZeroSetting();
                break;

            // Mereni
            case STATE_MEASURE:
                // Rewriting the whole caption on each tick keeps the marker to a single " *"
                // instead of adding another one per send.
                textViewCaption.setText(savedCaption);
                textViewCaption.append(" *");
                sendMeasure();
                break;

            default: break;

        }
    }

    void  message(String text) {
        // The status line is shared with the connection states and the device info from
        // readReply129, so each writer overwrites the previous text.
        this.textViewStatus.setText(text);
    }

    /**
     * *************************************************************************
     * SEND WRITE MEM
     * *************************************************************************
     */
    boolean sendWriteMem() {

        // priprava bufferu a povelu
        byte data;
        int len;
        len = writeMemLen;
        // At most 4 bytes go into one command, e.g. a writeMemLen of 10 is packed as length 4.
        if (len >= EXTRA_MEM_SIZE) len = EXTRA_MEM_SIZE;
        data = ubyte.set(len);
        ubyte.set(writeMemAddr);
        data += (byte) (ubyte.hilo() << 4);
        ubyte.set(writeMemAddr);
        fix12.command(fix12.CM_WRITE_MEM, data, ubyte.lo(), ubyte.hi(), fix12.buffer128);
        return (true);
    }

    /**
     * *************************************************************************
     * SEND MEASURE
     * *************************************************************************
     */
    boolean sendMeasure() {
        Log.d(this.toString(), "sendMeasure");
        // Nejdriv zkontroluj stav komunikace
        if (bluetoothT650.getState() != BluetoothT650.STATE_CONNECTED) return false; // not connected
        // Nothing is sent and false is returned unless the link state is 3 (connected); this
        // request carries no data buffer.
        fix12.command(fix12.CM_READ_ALL, (byte) 0, (byte) 0, (byte) 0, null);
        Log.d(this.toString(), "sendMeasure - > Write");

        return true;
    }

    /**
     * *************************************************************************
     * SEND SENSOR ZERO SETTING
     * *************************************************************************
     */
    boolean sendSensorZeroSetting() {
        Log.d(this.toString(), "sendZero");
        // Nejdriv zkontroluj stav komunikace
        if (bluetoothT650.getState() != BluetoothT650.STATE_CONNECTED) return false; // not connected
        // Command code 20 is the value readReply12 looks for at readBuf[3] to recognise the
        // zero-setting acknowledgement.
        fix12.command(fix12.CM_ZERO, (byte) 0, (byte) 0, (byte) 0, null);
        Log.d(this.toString(), "sendZero - > Write");

        return true;
    }

    // Komunikace BT
    BluetoothT650 bluetoothT650 = null;
    /**
     * Null only when the device has no Bluetooth, in which case onCreate finishes before anything
     * else uses it.
     */
    private BluetoothAdapter bluetoothAdapter = null;

    //Spust aktivitu BTC tlacitkem CONNECT
    private void BTConnect() {
        // Launch the DeviceListBleActivity to see devices and do scan
        Intent serverIntent = new Intent(this, DeviceListBleActivity.class);
        // Called from each setupBluetooth, so the picker opens as soon as the link object exists;
        // a cancelled pick ends the activity in onActivityResult.
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
    }

    /**
     * *************************************************************************
     * READ COMMANDS
     * *************************************************************************
     */

    //Cekam odpoved od MCU

    void readReply12(byte[] readBuf) {

        // The caption is reset before validation, so even a reply rejected by response() clears
        // the pending " *" marker.
        textViewCaption.setText(savedCaption);

        // Replies that fail fix12.response for type 12 are ignored. In zero-setting mode, a byte 3
        // of 20 echoes the command sent by sendSensorZeroSetting and moves to the second dialog;
        // other type-12 replies change nothing further.
        if (!fix12.response(readBuf, BluetoothT650.REPLY_LEN)) return;

        // ---  Command SENSOR_ZERO_SETTING - Nastaveni nuly  ---
        if (state == STATE_ZERO)
            if (readBuf[3] == fix12.CM_ZERO) {
                // Next
                cmSenzorZeroSettingNext();
            }


    }

    /**
     * Handles a measurement reply. It beeps if sound is on, then decodes the buffer into the
     * model. decodeBuffer runs before the info string and calculateFlow, and calculateFlow runs
     * before the value strings are read, so the views show values from this reply.
     */
    void readReply129(byte[] readBuf) {

        // Indikacni zvuk
        if (mMediaPlayer != null) {
            if (isSound) mMediaPlayer.start();
        }

        radioT650.decodeBuffer(readBuf);

        textViewStatus.setText(radioT650.deviceInfoStr());

        // Measurement
        radioT650.calculateFlow();

        // The info button is visible only while the valve reports a flow message, which cmInfo
        // then displays.
        buttonInfo.setVisibility(radioT650.valveFlowHasMessage() ? View.VISIBLE : View.GONE);

        textViewFlow.setText(radioT650.flowValueStr());
        textViewPressure.setText(radioT650.pressureValueStr());
        textViewTemperature.setText(radioT650.temperatureValueStr());
        textViewTemperatureCapt.setText(radioT650.temperatureCaptionStr());

        // setupFirst shows a caller-supplied OK button disabled, so it becomes usable only after
        // at least one measurement has arrived.
        buttonOk.setEnabled(true);

    }

    /**
     * *************************************************************************
     * ACTIVITY RESULT - PO NAVRATU Z JINE AKTIVITY
     * *************************************************************************
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results from the device picker, the Bluetooth prompt and the five helper screens all
        // arrive here, told apart by request code.
        switch (requestCode) {

            // Vyber komunikacni zarizeni a pripoj (REQUEST_CONNECT_DEVICE)
            case REQUEST_CONNECT_DEVICE:
                // When DeviceListBleActivity returns with a device to connect

                if (resultCode != Activity.RESULT_OK) {
                    // A cancelled or failed device pick ends the screen, since no link can be made
                    // without a device.
                    Toast.makeText(this, getString(R.string.device_does_not_have_bluetooth_enabled), Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }

                // Get the device MAC address
                String address = data.getExtras().getString(DeviceListBleActivity.EXTRA_DEVICE_ADDRESS);
                // Get the BluetoothDevice object
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                // Attempt to connect to the device
                bluetoothT650.connect(device);

                // Connection progress then arrives as MESSAGE_STATE_CHANGE messages in mHandler.
                break;

            // Vyber ventilu
            case MESSAGE_GO_SELECT_VALVE:
                // A cancelled helper screen returns here without touching the model.
                if (resultCode != Activity.RESULT_OK) return;
                // Get the data from the Extra data
                if (data != null) {
                    String manufacturer = data.getStringExtra(MANUFACTURER);
                    // Only the file part comes back, under "valve_file_str"; an empty manufacturer
                    // or file leaves the current valve in place.
                    String valveFileStr = data.getStringExtra("valve_file_str"); // Pouze soubor
                    // If getting the manufacturer and valveFile was not successful
                    if ("".equals(manufacturer) || "".equals(valveFileStr)) break;
                    radioT650.setManufacturerAndValve(manufacturer, valveFileStr);
                    this.refreshTexts();
                }
                break;

            // Change presetting
            case MESSAGE_GO_CHANGE_PRESETTING:
                if (resultCode != Activity.RESULT_OK) return;
                // Get the data from the Extra data
                if (data != null) {
                    // The current presetting is the fallback, so a result without the extra keeps
                    // the value. Choosing a presetting switches direct kV off, the mirror of
                    // MESSAGE_GO_SET_DIRECT_KV.
                    double presetting = data.getDoubleExtra(PRESETTING, radioT650.presettingValue());
                    radioT650.setPresettingValue(presetting);
                    // Switch direct kV off
                    radioT650.setIsDirectKv(false);
                    this.refreshTexts();
                }
                break;

            // Medium change
            case MESSAGE_GO_SELECT_MEDIUM:
                if (resultCode != Activity.RESULT_OK) return;
                // Get the data from the Extra data
                if (data != null) {
                    // Both values fall back to the current model values; concentration is set
                    // before the medium index.
                    int mediumIndex = data.getIntExtra("index", radioT650.mediumIndex());
                    double concentration = data.getDoubleExtra("concentration", radioT650.concentrationValue());
                    radioT650.setConcentrationValue(concentration);
                    radioT650.setMediumIndex(mediumIndex);
                    this.refreshTexts();
                }
                break;

            // Direct kV setting
            case MESSAGE_GO_SET_DIRECT_KV:
                if (resultCode != Activity.RESULT_OK) return;
                // Get the data from the Extra data
                if (data != null) {
                    // Entering a kV value turns direct-kV mode on, which also disables the
                    // presetting menu item in onPrepareOptionsMenu.
                    double kv = data.getDoubleExtra("kvcv", radioT650.directKv());
                    radioT650.setDirectKv(kv);
                    // enable direct kV
                    radioT650.setIsDirectKv(true);
                    this.refreshTexts();
                }
                break;

            // Set Temperature
            case MESSAGE_GO_SET_TEMPERATURE:
                if (resultCode != Activity.RESULT_OK) return;
                // Get the data from the Extra data
                if (data != null) {
                    // The fallback is the current temperature, so a missing extra leaves it
                    // unchanged.
                    double temperature = data.getDoubleExtra("temperature", radioT650.temperatureValue());
                    radioT650.setTemperatureValue(temperature);
                    this.refreshTexts();
                }
                break;

            // Pokus o zapnuti BT REQUEST_ENABLE_BT
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns

                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up Bluetooth connection
                    setupBluetooth();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    // Without Bluetooth the screen cannot do anything, so it closes.
                    finish();
                }
        }
    }

    /**
     * *************************************************************************
     * SETUP BLUETOOTH
     * *************************************************************************
     */
    private void setupBluetooth() {
        // Initialize the bluetooth to perform Bluetooth connections
        if (bluetoothT650 == null)
            bluetoothT650 = new BluetoothT650(this, mHandler);
        // Send all command via this physical channel
        if (fix12 != null) fix12.setBluetooth(bluetoothT650);

        // Try connect
        BTConnect();

    }

    /**
     * *************************************************************************
     * SETUP FIRST
     * *************************************************************************
     */
    private void setupFirst() {
        // Radio
        radioT650 = new RadioT650(this);
        // fix12 is created here, before the setupBluetooth call from onStart hands it the link.
        fix12 = new Fix12();
        // loadConfig needs radioT650 to exist. It fills the model with saved settings, which the
        // intent extras below may then override.
        loadConfig();
        // Load the valve
        radioT650.loadValve();

        // Enable
        isSelectValveEnabled = true;
        isChangePresettingEnabled = true;
        isSelectMediumEnabled = true;
        isSetDirectKvEnabled = true;
        isSetTemperatureEnabled = true;

        // Get configuration of the valve from caller
        if (getIntent().hasExtra(MANUFACTURER) && getIntent().hasExtra(VALVE_FILE)) {
            // Both extras must be present. A caller's valve replaces the saved one for this
            // session and, once saveConfig runs, for later launches too.
            String manufacturerStr = getIntent().getStringExtra(MANUFACTURER);
            String valveFile = getIntent().getStringExtra(VALVE_FILE);
            radioT650.setManufacturerAndValve(manufacturerStr, valveFile);
        }

        // Get presetting
        if (getIntent().hasExtra(PRESETTING)) {
            // The fallback is the value already loaded from preferences.
            double presetting = getIntent().getDoubleExtra(PRESETTING, radioT650.presettingValue());
            radioT650.setPresettingValue(presetting);
        }

        // Get CAPTION, CAPTION2
        savedCaption = getString(R.string.measure);
        if (getIntent().hasExtra(CAPTION)) {
            String caption = getIntent().getStringExtra(CAPTION);
            savedCaption = caption;
            textViewCaption.setText(caption);
        }
        if (getIntent().hasExtra(CAPTION2)) {
            String caption2 = getIntent().getStringExtra(CAPTION2);
            textViewCaption2.setText(caption2);
            textViewCaption2.setVisibility(View.VISIBLE);
        }

        // Get BUTTON_TEXT
        if (getIntent().hasExtra(BUTTON_TEXT)) {
            String buttonText = getIntent().getStringExtra(BUTTON_TEXT);
            buttonOk.setText(buttonText);
            // The caller's button is shown but disabled until readReply129 enables it.
            buttonOk.setVisibility(View.VISIBLE);
            buttonOk.setEnabled(false);
        }

        // Measure
        if (getIntent().hasExtra(MEASURE)) {
            // FLOW or PRESSURE narrows the screen; any other value keeps all fields and menu
            // items.
            String measureStr = getIntent().getStringExtra(MEASURE);
            // Intent request only flow instrument
            if (measureStr.equals(FLOW)) {
                // Flow-only mode hides pressure and removes valve, presetting and direct-kV
                // editing, while medium and temperature stay editable.
                textViewPressure.setVisibility(View.GONE);
                textViewPressureCapt.setVisibility(View.GONE);
                isSelectValveEnabled = false;
                isChangePresettingEnabled = false;
                isSelectMediumEnabled = true;
                isSetDirectKvEnabled = false;
                isSetTemperatureEnabled = true;
            }
            // Intent request only pressure
            if (measureStr.equals(PRESSURE)) {
                // Pressure-only mode hides flow and temperature and removes every menu item that
                // changes the model.
                textViewFlow.setVisibility(View.GONE);
                textViewFlowCapt.setVisibility(View.GONE);
                textViewTemperature.setVisibility(View.GONE);
                textViewTemperatureCapt.setVisibility(View.GONE);
                isSelectValveEnabled = false;
                isChangePresettingEnabled = false;
                isSelectMediumEnabled = false;
                isSetDirectKvEnabled = false;
                isSetTemperatureEnabled = false;
            }
        }

        // Shows the model as loaded, before any reply arrives.
        refreshTexts();

    }

    /**
     * *************************************************************************
     * REFRESH TEXTS PRO ZOBRAZENI VSECH PARAMETRU
     * *************************************************************************
     */
    public void refreshTexts() {
        // Redraws every value and caption from the model. It runs after setup and after each
        // helper result, so valve, presetting, medium and units stay in step with the model.
        textViewFlow.setText(radioT650.flowValueStr());
        textViewFlowCapt.setText(radioT650.flowCaptionStr());
        textViewPressure.setText(radioT650.pressureValueStr());
        textViewPressureCapt.setText(radioT650.pressureCaptionStr());
        textViewTemperature.setText(radioT650.temperatureValueStr());
        textViewTemperatureCapt.setText(radioT650.temperatureCaptionStr());
        textViewValve.setText(radioT650.valveDescriptionStr());
        textViewPresetting.setText(radioT650.presettingStr());
        textViewMedium.setText(radioT650.mediumStr());
    }

    /**
     * *************************************************************************
     * LOAD CONFIG LOAD CONFIG
     * *************************************************************************
     */
    public void loadConfig() {

        // Shared Preferences
        final SharedPreferences shpref = PreferenceManager.getDefaultSharedPreferences(this);

        // Returns without loading anything if no preferences object is available, leaving the
        // model as RadioT650 created it.
        if (shpref == null) return;

        String manufacturer = shpref.getString(MANUFACTURER, getString(R.string.default_manufacturer));
        // Any "@" in the default valve resource is turned into a space before use.
        String valve = shpref.getString("valve", getString(R.string.default_valve).replace('@', ' '));
        radioT650.setManufacturerAndValve(manufacturer, valve);

        // presetting and direct_kv are stored as floats, matching saveConfig, which narrows the
        // doubles. For example, 2.25 round-trips exactly, while 0.1 comes back as 0.10000000149.
        float presetting = shpref.getFloat(PRESETTING, Valve.PRESETTING_DEFAULT);
        radioT650.setPresettingValue(presetting);

        boolean isDirectKv = shpref.getBoolean("is_direct_kv", false);
        radioT650.setIsDirectKv(isDirectKv);

        float kv = shpref.getFloat("direct_kv", Valve.DIRECT_KV_DEFAULT);
        radioT650.setDirectKv(kv);

        try {
            // Unit and medium indices are stored as strings and parsed here. A value that is not
            // an integer throws, the catch swallows it, and the model keeps its previous setting.
            int pressureUnitIndex = Integer.valueOf(shpref.getString("pressure_unit", Pressure.PRESSURE_UNIT_DEFAULT));
            radioT650.setPressureUnit(pressureUnitIndex);
        } catch (Exception e) {
        }
        try {
            int flowUnitIndex = Integer.valueOf(shpref.getString("flow_unit", Flow.FLOW_UNIT_DEFAULT));
            radioT650.setFlowUnit(flowUnitIndex);
        } catch (Exception e) {
        }
        try {
            int temperatureUnitIndex = Integer.valueOf(shpref.getString("temperature_unit", Temperature.TEMPERATURE_UNIT_DEFAULT));
            radioT650.setTemperatureUnit(temperatureUnitIndex);
        } catch (Exception e) {
        }
        try {
            int mediumIndex = Integer.valueOf(shpref.getString("medium", Medium.MEDIUM_DEFAULT));
            radioT650.setMediumIndex(mediumIndex);
        } catch (Exception e) {
        }
        try {
            // saveConfig writes concentration and temperature with Double.toString, e.g. 25.0
            // becomes "25.0", which Float.valueOf reads back as 25.0.
            float concentration = Float.valueOf(shpref.getString("concentration", Concentration.CONCENTRATION_DEFAULT));
            radioT650.setConcentrationValue(concentration);
        } catch (Exception e) {
        }
        try {
            float temperature = Float.valueOf(shpref.getString("temperature", Temperature.TEMPERATURE_DEFAULT));
            radioT650.setTemperatureValue(temperature);
        } catch (Exception e) {
        }
        try {
            // Sound defaults to on when the key is absent.
            isSound = shpref.getBoolean(SOUND, true);
        } catch (Exception e) {
        }

    }

    /**
     * *************************************************************************
     * SAVE CONFIG SAVE CONFIG
     * *************************************************************************
     */
    public void saveConfig() {

        // Shared Preferences
        final SharedPreferences shpref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = shpref.edit();

        if (editor == null) return;

        // These keys match the ones loadConfig reads ("manufacturer" equals MANUFACTURER,
        // "presetting" equals PRESETTING), so the next launch restores this state.
        editor.putString("manufacturer", radioT650.manufacturerStr());
        editor.putString("valve", radioT650.valveFileStr());
        editor.putFloat("presetting", (float) radioT650.presettingValue());
        editor.putBoolean("is_direct_kv", radioT650.isDirectKv());
        editor.putFloat("direct_kv", (float) radioT650.directKv());
        // medium, concentration and temperature are saved as strings because loadConfig parses
        // them with Integer.valueOf and Float.valueOf.
        editor.putString("medium", Integer.toString(radioT650.mediumIndex()));
        editor.putString("concentration", Double.toString(radioT650.concentrationValue()));
        editor.putString("temperature", Double.toString(radioT650.temperatureValue()));

        // commit() writes synchronously on the calling thread, so the values are stored before
        // onPause returns.
        editor.commit();


    }

    /**
     * *************************************************************************
     * CMD CONNECT - CMD CONNECT - CMD CONNECT
     * *************************************************************************
     */
    public void clickOnConnect(View theButton) {
        // Same picker launch as the scan menu item.
        this.BTConnect();
    }

    /**
     * *************************************************************************
     * CMD SELECT VALVE
     * *************************************************************************
     */
    public void cmSelectValve(View theButton) {
        // Call Intent
        Bundle bundle = new Bundle();
        // Sends the current manufacturer, valve name and file; the answer returns under
        // MESSAGE_GO_SELECT_VALVE.
        Intent intent = new Intent(this, SelectValveAct.class);
        // Preparation of the TXT buffer
        bundle.putString(MANUFACTURER, radioT650.manufacturerStr());
        bundle.putString("valve_name", radioT650.valveName());
        bundle.putString("valve_file_str", radioT650.valveFileStr());
        // Odesli do aktivity co se ma zobrazit
        intent.putExtras(bundle);
        startActivityForResult(intent, MESSAGE_GO_SELECT_VALVE);
    }

    /**
     * *************************************************************************
     * CMD CHANGE PRESETTING
     * *************************************************************************
     */
    public void cmChangePresetting(View theButton) {
        // Call Intent
        Bundle bundle = new Bundle();
        // The presetting is sent together with the model's minimum and maximum and the valve
        // identity; the answer returns under MESSAGE_GO_CHANGE_PRESETTING.
        Intent intent = new Intent(this, ChangePresettingAct.class);
        // Correction
        bundle.putDouble(PRESETTING, radioT650.presettingValue());
        // Limitation of presetting
        bundle.putDouble("min_presetting", radioT650.minPresettingValue());
        bundle.putDouble("max_presetting", radioT650.maxPresettingValue());
        // Valve type
        bundle.putString(MANUFACTURER, radioT650.manufacturerStr());
        bundle.putString("valve", radioT650.valveName());
        // Odesli do aktivity co se ma zobrazit
        intent.putExtras(bundle);
        startActivityForResult(intent, MESSAGE_GO_CHANGE_PRESETTING);
    }

    /**
     * *************************************************************************
     * CMD CHANGE MEDIUM
     * *************************************************************************
     */
    public void cmSelectMedium(View theButton) {
        // Call Intent
        Bundle bundle = new Bundle();
        // Sends the current concentration and medium index; the answer returns under
        // MESSAGE_GO_SELECT_MEDIUM.
        Intent intent = new Intent(this, SelectMediumAct.class);
        // Correction
        bundle.putDouble("concentration", radioT650.concentrationValue());
        bundle.putInt("medium_index", radioT650.mediumIndex());
        // Odesli do aktivity co se ma zobrazit
        intent.putExtras(bundle);
        startActivityForResult(intent, MESSAGE_GO_SELECT_MEDIUM);
    }

    /**
     * *************************************************************************
     * CMD SET DIRECT KV
     * *************************************************************************
     */
    public void cmSetDirectKv(View theButton) {
        // Call Intent
        Bundle bundle = new Bundle();
        // Sends the current kV; the answer returns under MESSAGE_GO_SET_DIRECT_KV.
        Intent intent = new Intent(this, SetDirectKvAct.class);
        // Correction
        bundle.putDouble("kvcv", radioT650.directKv());
        // Odesli do aktivity co se ma zobrazit
        intent.putExtras(bundle);
        startActivityForResult(intent, MESSAGE_GO_SET_DIRECT_KV);

    }

    /**
     * *************************************************************************
     * CMD SET TEMPERATURE
     * *************************************************************************
     */
    public void cmSetTemperature(View theButton) {
        // Call Intent
        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, SetTemperatureAct.class);
        // Correction
        bundle.putDouble("temperature", radioT650.temperatureValue());
        // The temperature unit index is sent along with the value; the answer returns under
        // MESSAGE_GO_SET_TEMPERATURE.
        bundle.putInt("temperature_Index", radioT650.TemperatureUnit());
        // Odesli do aktivity co se ma zobrazit
        intent.putExtras(bundle);
        startActivityForResult(intent, MESSAGE_GO_SET_TEMPERATURE);

    }

    /**
     * *************************************************************************
     * CMD OK
     * *************************************************************************
     */
    public void cmOk(View theButton) {
        // Returns the valve, the presetting and the latest pressure, flow and temperature to the
        // caller. MANUFACTURER, VALVE_FILE and PRESETTING are the same keys setupFirst reads, so a
        // caller can pass them back into a later launch.
        Intent intent = new Intent();
        intent.putExtra(MANUFACTURER, radioT650.manufacturerStr());
        intent.putExtra(VALVE_FILE, radioT650.valveFileStr());
        intent.putExtra(PRESETTING, radioT650.presettingValue());
        intent.putExtra(PRESSURE, radioT650.pressureValue());
        intent.putExtra(FLOW, radioT650.flowValue());
        intent.putExtra("temperature", radioT650.temperatureValue());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * *************************************************************************
     * CMD INFO
     * *************************************************************************
     */
    public void cmInfo(View theButton) {

        // valveFlowMessage yields a string resource id, which getString resolves.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(radioT650.valveFlowMessage()));
        builder.setTitle(getString(R.string.info));
        builder.setCancelable(true);
        builder.setIcon(R.drawable.info);
        builder.setPositiveButton(getString(R.string.ok), null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * *************************************************************************
     * CMD SENZOR ZERO SETTING
     * *************************************************************************
     */
    public void cmSenzorZeroSetting(View theButton) {

        // Pressing OK only switches the state, and the next timer tick starts sending the zero
        // command; cancelling leaves measuring unchanged.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.sensor_zero_setting1));
        builder.setTitle(getString(R.string.sensor_zero_setting));
        builder.setCancelable(true);
        builder.setIcon(R.drawable.knoflik_a64);
        builder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Change state to state zero - start sending message
                        state = STATE_ZERO;
                    }
                }
        );
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reached from readReply12 once the zero command is acknowledged; measuring resumes
     * immediately, before the second dialog is confirmed.
     */
    private void cmSenzorZeroSettingNext() {

        // Do normal state
        this.state = STATE_MEASURE;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.sensor_zero_setting2));
        builder.setTitle(getString(R.string.sensor_zero_setting));
        builder.setCancelable(true);
        builder.setIcon(R.drawable.knoflik_b64);
        builder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Final action of the sensor zero setting
                        cmSenzorZeroSettingFinal();
                    }
                }
        );
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void cmSenzorZeroSettingFinal() {

    }

    /**
     * *************************************************************************
     * HANDLER - response from Bluetooth module.
     * <p>
     * Message IDs included in event from thread of the Bluetooth service.
     * <p>
     * MESSAGE_STATE_CHANGE - Status of the Bluetooth service has been changed.
     * MESSAGE_DEVICE_NAME - Name of the connected device is done.
     * <p>
     * *************************************************************************
     */


    // The Handler that gets information back from the BluetoothT650
    private final Handler mHandler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that builds the activity,
        // which is the main thread, so handleMessage may update views directly.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    // arg1 carries the link state; values other than 3, 2 and 0 leave the status
                    // text unchanged.
                    switch (msg.arg1) {
                        case BluetoothT650.STATE_CONNECTED: // connected
                            textViewStatus.setText(R.string.title_connected_to);
                            // Shows the name stored by the last MESSAGE_DEVICE_NAME.
                            textViewStatus.append("\n" + connectedDeviceName);
                            break;
                        case BluetoothT650.STATE_CONNECTING: // connecting
                            textViewStatus.setText(R.string.title_connecting);
                            break;
                        case BluetoothT650.STATE_NONE: // no connection
                            textViewStatus.setText(R.string.title_not_connected);
                            break;
                    }
                    break;

                case MESSAGE_WRITE:
                    break;
                case MESSAGE_READ:
                    // arg1 is the reply type: 12 goes to readReply12, 129 to readReply129, and
                    // other types are dropped. Any read, even of an unknown type, resets
                    // countSendings.
                    byte[] readBuf = (byte[]) msg.obj;
                    // Reply type
                    int replyType = msg.arg1;
                    // Read reply command
                    if (replyType == BluetoothT650.REPLY_LEN) readReply12(readBuf);
                    if (replyType == 129) readReply129(readBuf);
                    // Reset counter
                    countSendings = 0;
                    break;
                case MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    connectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    break;
                case MESSAGE_TOAST:
                    // The text comes from the TOAST key in the message's data bundle.
                    Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * *************************************************************************
     * SEKUNDOVY HANDLER POSILA DATA
     * *************************************************************************
     */

    private Handler mHandler1s = new Handler();

    /**
     * Runs every 2 s on the main thread from onStart until onStop. It sends only while the link
     * reports state 3, but always re-posts itself, so the chain keeps running while disconnected.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            if (bluetoothT650 != null)
                if (bluetoothT650.getState() == BluetoothT650.STATE_CONNECTED) // connected
                    sendCommand();

            // Re-posting from inside run keeps the cycle going; the removeCallbacks call in onStop
            // breaks it.
            mHandler1s.postDelayed(mUpdateTimeTask, 2000);  // 2sec
        }
    };

}
