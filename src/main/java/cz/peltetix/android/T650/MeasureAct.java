/*
 * Drives one measuring screen that talks to a T650 instrument over Bluetooth, shows the decoded
 * flow, pressure and temperature, and lets the user change the valve, presetting, medium, direct
 * Kv/Cv and temperature through child activities. A two-second Runnable on mHandler1s either sends
 * the current request (read-all, or sensor zero setting while state is STATE_ZERO) through fix12,
 * or counts down the connection timeout held in restConnecting. Replies come back as messages on
 * mHandler, which routes them by arg1 to readReply12 or readReply52; those parse through fix12 and
 * radioT650 and refresh the views. Settings flow from saved preferences and then from the starting
 * Intent into radioT650, are saved again in onPause, and cmOk hands the final values back to the
 * caller.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The fields are spread through the class and shared by the lifecycle methods, the timer task, the
 * reply handler and the menu commands, so moving a field changes nothing but its declared order.
 */
public class MeasureAct extends Activity {
	private static final String TAG = "MeasureAct";
	// intent, bluetooths
	private static final int REQUEST_CONNECT_DEVICE = 1;
	/**
	 * Request codes 1 and 2, together with the MESSAGE_GO_* codes 100 to 105 and 204, must stay
	 * distinct, because onActivityResult tells results apart only by this number.
	 */
	private static final int REQUEST_ENABLE_BT = 2;
	// Members & object declaration
	BluetoothT650 bluetoothT650 = null;
	/**
	 * Stays null on a device without Bluetooth; onCreate then finishes the activity before any
	 * other method can use it.
	 */
	private BluetoothAdapter bluetoothAdapter = null;
	/**
	 * Created in setupFirst and read by almost every later method, so it must exist before
	 * onCreateOptionsMenu, refreshTexts or any reply arrives.
	 */
	RadioT650 radioT650 = null; // All about T650, config too
	private String connectedDeviceName = null;
	// writememorry command
	public int writeMemAddr = 0;
	/**
	 * Inputs for sendWriteMem: the start address, a source value and the length, which
	 * sendWriteMem clamps to EXTRA_MEM_SIZE.
	 */
	public int writeMemSource = 0;
	public int writeMemLen = 0;
	// rest of connecting time in seconds, -1 when not connecting
	public int restConnecting = -1;
	public int sekundy = 100;

	/**
	 * Builds the screen, hides the optional caption, OK and info controls, prepares the beep, and
	 * checks for Bluetooth. If Bluetooth is off, it asks the system to enable it and continues;
	 * the answer comes back later in onActivityResult. setupFirst always runs last, once the views
	 * from initUI exist, because it writes into them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.measure4);
		Log.d(this.toString(), "on create");
		initUI();
		// if GUI needed- make it visible and set text.
		textViewCaption2.setVisibility(View.GONE);
		// GUI for after-work with measured values
		buttonOk.setVisibility(View.GONE);
		// button for more info if some page needs
		buttonInfo.setVisibility(View.GONE);
		// The beep is played by readReply52 on every read-all reply while isSound is true.
		mMediaPlayer = MediaPlayer.create(this, R.raw.beep);
		mMediaPlayer.setLooping(false);
		// The seek bar works in percent, 0 to 100, matching getPresettingPercent and
		// setPresettingPercent on radioT650.
		seekBarPresetting.setMax(100);
		seekBarPresetting.setOnSeekBarChangeListener(new seekBarPresettingListener());
		// Get local Bluetooth adapter
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (bluetoothAdapter == null) {
			Toast.makeText(this, R.string.device_does_not_have_bluetooth, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		if (!bluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
		setupFirst();
	}

	/**
	 * Must run before anything touches a view field. The normal status font size is a quarter of
	 * the layout's size; the connecting countdown doubles it, and the connected state puts it
	 * back.
	 */
	void initUI() {
		// labels initialization
		textViewCaption = (TextView) findViewById(R.id.textViewCaption);
		textViewCaption2 = (TextView) findViewById(R.id.textViewCaption2);
		textViewFlow = (TextView) findViewById(R.id.textViewFlow);
		textViewFlowCapt = (TextView) findViewById(R.id.textViewFlowCaption);
		textViewPressure = (TextView) findViewById(R.id.textViewPressure);
		textViewPressureCapt = (TextView) findViewById(R.id.textViewPressureCaption);
		textViewTemperature = (TextView) findViewById(R.id.textViewTemperature);
		textViewTemperatureCapt = (TextView) findViewById(R.id.textViewTemperatureCaption);
		textViewValve = (TextView) findViewById(R.id.textViewValve);
		textViewValveCapt = (TextView) findViewById(R.id.textViewValveCaption);
		textViewPresetting = (TextView) findViewById(R.id.textViewPresetting);
		textViewPresettingCapt = (TextView) findViewById(R.id.textViewPresettingCaption);
		textViewMedium = (TextView) findViewById(R.id.textViewMedium);
		textViewMediumCapt = (TextView) findViewById(R.id.textViewMediumCaption);
		buttonOk = (Button) findViewById(R.id.buttonOk);
		buttonInfo = (Button) findViewById(R.id.buttonInfo);
		buttonQuickRecord = (Button) findViewById(R.id.buttonQuickRecord);
		buttonZeroSetting = (Button) findViewById(R.id.buttonZeroSetting);
		textViewStatus = (TextView) findViewById(R.id.textViewStatus);
		imageViewValve = (ImageView) findViewById(R.id.imageViewValve);
		seekBarPresetting = (SeekBar) findViewById(R.id.seekBarPresetting);
		fontStatusSize = textViewStatus.getTextSize() / 4.0f;
	}

	/**
	 * Removes any pending tick before posting a new one, so only one timer chain runs even after
	 * repeated start and stop cycles. The first tick comes after 100 ms. The Bluetooth link is
	 * created here only once and only when the adapter is already on.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.d(this.toString(), "on start");
		mHandler1s.removeCallbacks(mUpdateTimeTask);
		// spustime cekac
		mHandler1s.postDelayed(mUpdateTimeTask, 100);
		// If BT is on, set up the connection. Otherwise setupBluetooth() is
		// called during onActivityResult
		if (bluetoothAdapter.isEnabled()) {
			if (bluetoothT650 == null)
				setupBluetooth();
		}
	}

	/**
	 * Restarts the Bluetooth object only when it reports state 3.
	 */
	@Override
	public synchronized void onResume() {
		super.onResume();
		Log.d(this.toString(), "on resume");

		if (bluetoothT650 != null) {
			// connected
			if (bluetoothT650.getState() == BluetoothT650.STATE_CONNECTED)
				bluetoothT650.start();
		}
	}

	/**
	 * Waits 200 ms, then flushes the BLE buffer around stopping the link and disconnects it. The
	 * media player is released and set to null so that a late readReply52 does not start a
	 * released player.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(this.toString(), "on destroy");
		SystemClock.sleep(200);
		if (bluetoothT650 != null) {
			bluetoothT650.flushBufferBle();
			bluetoothT650.flushBufferBle();
			if (bluetoothT650.getState() == BluetoothT650.STATE_CONNECTED)
				bluetoothT650.stop();
			bluetoothT650.flushBufferBle();
			bluetoothT650.flushBufferBle();
			bluetoothT650.disconnect();
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * Saves the settings every time the screen leaves the foreground, so changes survive even if
	 * the process is killed afterwards.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.d(this.toString(), "on pause");
		saveConfig();
	}

	/**
	 * Stops the timer chain; onStart starts it again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		Log.d(this.toString(), "on stop");
		mHandler1s.removeCallbacks(mUpdateTimeTask);
	}

	/**
	 * The direct-assignment item takes its title from the current valve, so radioT650 must already
	 * be loaded when the menu is built.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menu_measure, menu);
		menu.findItem(R.id.itemSetDirectKv).setTitle(radioT650.getValve().directAssignmentStr());
		return true;
	}

	/**
	 * Change presetting is enabled only when direct Kv is off, the presetting flag is on, and the
	 * valve has a presetting. Its visibility follows the select-valve flag, so the two items
	 * appear and disappear together.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		boolean itemEnabled = true;
		itemEnabled &= radioT650.isDirectKv() == false;
		itemEnabled &= isChangePresettingEnabled;
		itemEnabled &= radioT650.valveHasPresetting();
		menu.findItem(R.id.itemChangePresetting).setEnabled(itemEnabled);
		menu.findItem(R.id.itemChangePresetting).setVisible(isSelectValveEnabled);
		menu.findItem(R.id.itemSelectValve).setVisible(isSelectValveEnabled);
		menu.findItem(R.id.itemSelectMedium).setVisible(isSelectMediumEnabled);
		menu.findItem(R.id.itemSetDirectKv).setVisible(isSetDirectKvEnabled);
		menu.findItem(R.id.itemSetTemperature).setVisible(isSetTemperatureEnabled);
		return true;
	}

	/**
	 * Each command gets the focused view, which may be null; the cm* methods shown here never read
	 * their View argument.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.itemChangePresetting:
			cmChangePresetting(getCurrentFocus());
			return true;
		case R.id.itemSelectValve:
			cmSelectValve(getCurrentFocus());
			return true;
		case R.id.itemSelectMedium:
			cmSelectMedium(getCurrentFocus());
			return true;
		case R.id.itemSetDirectKv:
			cmSetDirectKv(getCurrentFocus());
			return true;
		case R.id.itemSetTemperature:
			cmSetTemperature(getCurrentFocus());
			return true;
		case R.id.itemSetRequestedFlow:
			cmSetRequestedFlow(getCurrentFocus());
			return true;
		case R.id.button_scan:
			Intent serverIntent = new Intent(this, DeviceListActivity.class);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			return true;
		case R.id.itemSensorZeroSetting:
			cmSenzorZeroSetting(getCurrentFocus());
			return true;
		}
		return false;
	}

	/**
	 * Appears when the countdown runs out. "Yes" reloads the 20-second countdown, restarts the
	 * timer chain that the task stopped when it showed this dialog, and retries the connection;
	 * "No" closes the activity.
	 */
	void replyDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.device_was_not_connected);
		builder.setMessage(R.string.would_you_like_to_continue_connecting);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				restConnecting = REST_CONNECTING;
				// spustime cekac
				mHandler1s.postDelayed(mUpdateTimeTask, 1000 * 2);
				// new connection and return to main loop
				bluetoothT650.go();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		});
		AlertDialog answerDialog = builder.create();
		answerDialog.show();
	}

	// cyclic task
	private Handler mHandler1s = new Handler();
	/**
	 * Countdown start, in seconds, used when a device is chosen from the device list and when the
	 * user retries in replyDialog.
	 */
	public static final int REST_CONNECTING = 20;
	/**
	 * Runs every two seconds. While the link reports state 3 it sends the current request.
	 * Otherwise, a positive restConnecting shows "connecting Ns" in a double-size font and
	 * subtracts 2: 20, 18, … 2, then 0. At 0 it clears the status, shows replyDialog, sets -1 and
	 * returns without reposting, which ends the chain. At -1 with no link it only reposts.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			if (bluetoothT650 != null) {
				// connected
				if (bluetoothT650.getState() == BluetoothT650.STATE_CONNECTED) {
					sendCommand();
				} else {
					if (restConnecting > 0) {
						String s = getText(R.string.title_connecting).toString();
						s += String.format(" %ds", restConnecting);
						message(s);
						textViewStatus.setTextSize(fontStatusSize * 2);
						restConnecting -= 2;
					} else {
						if (restConnecting == 0) {
							message("");
							textViewStatus.setTextSize(fontStatusSize);
							replyDialog();
							restConnecting = -1;
							return;
						}
					}
				}
			}
			mHandler1s.postDelayed(mUpdateTimeTask, 2 * 1000);
		}
	};

	// function for starting cyclic message sending
	void sendCommand() {
		// countSendings goes up on every tick and is reset by any read reply, so it counts the
		// unanswered requests. In zero-setting mode that count is shown as "…: 3x" after three
		// unanswered ticks.
		countSendings++;
		switch (state) {
		case STATE_MEASURE:
			// The caption is reset before " *" is added, so the star marks a pending read-all
			// request and never piles up.
			textViewCaption.setText(savedCaption);
			textViewCaption.append(" *");
			sendMeasure();
			break;
		case STATE_ZERO:
			message(getString(R.string.sensor_zero_setting) + ": " + Integer.toString(countSendings) + "x");
			sendSensorZeroSetting();
			break;
		}
	}

	/**
	 * Receives the Bluetooth object's status, data, device-name and toast messages on the UI
	 * thread, since that object was built with this handler.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				switch (msg.arg1) {
				case BluetoothT650.STATE_CONNECTED: // connected
					// Reaching state 3 cancels the countdown and restores the normal status font.
					restConnecting = -1;
					// general view is slowly switching back
					textViewStatus.setTextSize(fontStatusSize);
					textViewStatus.setText(R.string.title_connected_to);
					textViewStatus.append(": " + connectedDeviceName);
					break;
				case BluetoothT650.STATE_CONNECTING: // connecting
					textViewStatus.setText(R.string.title_connecting);
					break;
				case BluetoothT650.STATE_NONE: // none
					textViewStatus.setText(R.string.title_not_connected);
					break;
				}
				break;
			case MESSAGE_WRITE:
				break;
			case MESSAGE_READ:
				byte[] readBuf = (byte[]) msg.obj;
				// arg1 picks the parser: 12 for short command confirmations, 52 for the read-all
				// data.
				int replyType = msg.arg1;
				if (replyType == BluetoothT650.REPLY_LEN)
					readReply12(readBuf);
				if (replyType == BluetoothT650.READ_ALL_LEN)
					readReply52(readBuf);
				// Any reply, valid or not, resets the unanswered-request counter.
				countSendings = 0;
				break;
			case MESSAGE_DEVICE_NAME:
				connectedDeviceName = msg.getData().getString(DEVICE_NAME);
				Log.d(TAG, "conecting =" + connectedDeviceName);
				message(getString(R.string.title_connecting) + " " + connectedDeviceName);
				break;
			case MESSAGE_TOAST:
				Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};

	// Messages to GUI to see what happens here
	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * The msg.what values handled by mHandler; DEVICE_NAME and TOAST are the Bundle keys that
	 * carry the text for those messages.
	 */
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final String DEVICE_NAME = "devname";
	public static final int MESSAGE_TOAST = 5;
	public static final String TOAST = "toast";
	// Intent extras

	public final static String MANUFACTURER = "manufacturer";
	/**
	 * Extra keys shared with the calling activity, both for the start Intent read in setupFirst
	 * and the result built in cmOk. MEASURE set to FLOW or PRESSURE narrows the screen to that one
	 * quantity.
	 */
	public final static String VALVE_FILE = "valve_file";
	public final static String PRESSURE = "pressure";
	public final static String PRESETTING = "presetting";
	public final static String FLOW = "flow";
	public final static String CAPTION = "caption";
	public final static String CAPTION2 = "caption2";
	public final static String BUTTON_TEXT = "button_text";
	public final static String MEASURE = "measure";
	// sound
	private MediaPlayer mMediaPlayer;

	// function to write the contents at GUI
	void message(String text) {
		textViewStatus.setText(text);
	}

	// state functions
	private static final int STATE_MEASURE = 0;
	/**
	 * The two modes that decide which request sendCommand sends on each tick.
	 */
	private static final int STATE_ZERO = 1;
	private int state;
	// size for TextViewStatus und StatusBar And Big Screen
	private static final float STATUS_LOW_SIZE = 30.0f;
	private static final float STATUS_BIG_SIZE = 30.0f;
	/**
	 * Set by initUI to a quarter of the status text size; the countdown shows it doubled.
	 */
	float fontStatusSize = 0.0f;
	// questions to the device
	// 1. set to which area data should be written
	boolean sendWriteMem() {
		// The first command byte is built from ubyte.set of the clamped length, plus ubyte.hilo of
		// the address shifted 4 bits up; the address is then set again so that lo and hi give its
		// two address bytes. For example, a length of 10 is cut to 4 before any encoding.
		byte data;
		int len = writeMemLen;
		if (len >= EXTRA_MEM_SIZE)
			len = EXTRA_MEM_SIZE;
		data = ubyte.set(len);
		ubyte.set(writeMemAddr);
		data = (byte) (data + (ubyte.hilo() << 4));
		ubyte.set(writeMemAddr);
		// write memory command
		fix12.command(fix12.CM_WRITE_MEM, data, ubyte.lo(), ubyte.hi(), fix12.buffer128);
		return true;
	}

	// 2. meassured values
	boolean sendMeasure() {
		// Sends read-all request 33 through fix12 only while the link reports state 3; otherwise
		// it returns false and sends nothing, and the next tick tries again.
		Log.d(this.toString(), "sendMeasure");
		// not connected
		if (bluetoothT650.getState() != BluetoothT650.STATE_CONNECTED) {
			return false;
		}
		// read all command
		fix12.command(fix12.CM_READ_ALL, (byte) 0, (byte) 0, (byte) 0, null);
		Log.d(this.toString(), "sendMeasure - > Write");
		return true;
	}

	// 4. Zero setting sensor
	boolean sendSensorZeroSetting() {
		// Sends sensor zero-setting request 20 under the same state-3 rule; the confirming reply
		// carries 20 at index 3.
		Log.d(this.toString(), "sendZero");
		if (bluetoothT650.getState() != BluetoothT650.STATE_CONNECTED) {
			return false;
		}
		// sensor zero setting command
		fix12.command(fix12.CM_ZERO, (byte) 0, (byte) 0, (byte) 0, null);
		Log.d(this.toString(), "sendZero - > Write");
		return true;
	}

	// button traps and commands
	public void clickOnConnect(View theButton) {
		// Button handler from the layout; it opens the same device picker as the scan menu item.
		BTConnect();
	}

	// Connect to another device via BT
	private void BTConnect() {
		// The chosen address comes back under REQUEST_CONNECT_DEVICE, and a cancelled picker
		// closes this activity.
		Intent serverIntent = new Intent(this, DeviceListActivity.class);
		startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
	}

	// number of requests sent since the last reply
	private int countSendings = 0;
	/**
	 * The caption without the pending-request star; it is set from resources or from the CAPTION
	 * extra in setupFirst.
	 */
	public String savedCaption = "";

	/**
	 * The caption is reset even before the check, so a bad short packet still clears the star. In
	 * zero mode, a valid reply whose byte at index 3 is 20 moves on to the second zero-setting
	 * step.
	 */
	void readReply12(byte[] readBuf) {
		textViewCaption.setText(savedCaption);
		// do not accept the packet if crc is not ok
		if (!fix12.response(readBuf, BluetoothT650.REPLY_LEN))
			return;
		// confirmation of the sensor zero setting command
		switch (state) {
		case STATE_ZERO:
			if (readBuf[3] == fix12.CM_ZERO)
				cmSenzorZeroSettingNext();
			break;
		default:
		}
	}

	/**
	 * The beep plays before validation, so every received read-all packet is heard even if it is
	 * rejected. Only a packet that passes the CRC check and decodeBuffer updates the views. The
	 * first good packet enables OK, zero setting and quick record, which setupFirst had disabled.
	 * A low-battery flag turns the status bar red.
	 */
	void readReply52(byte[] readbuf) {
		if ((mMediaPlayer != null) && (isSound))
			mMediaPlayer.start();
		if (!fix12.checkCrc(readbuf, RadioT650.READ_ALL_CRC))
			return;

		if (radioT650.decodeBuffer(readbuf) != true)
			return;

		textViewStatus.setText(radioT650.deviceInfoStr());
		textViewStatus.setBackgroundColor(radioT650.deviceLoBat ? Color.RED : Color.LTGRAY);
		radioT650.calculateFlow();
		buttonInfo.setVisibility(radioT650.valveFlowHasMessage() ? View.VISIBLE : View.GONE);
		textViewFlow.setText(radioT650.flowValueStrExt());
		textViewPressure.setText(radioT650.pressureValueStr());
		textViewTemperature.setText(radioT650.temperatureValueStr());
		textViewTemperatureCapt.setText(radioT650.temperatureCaptionStr());
		buttonOk.setEnabled(true);
		buttonZeroSetting.setEnabled(true);
		buttonQuickRecord.setEnabled(true);
	}

	// Members & object declaration
	Fix12 fix12 = null; // data exchange from bluetooth
	/**
	 * Scratch value shared by sendWriteMem across its set, hilo, lo and hi calls; its contents are
	 * valid only within that sequence.
	 */
	public Ubyte ubyte = new Ubyte();

	/**
	 * A device choice starts the 20-second countdown before connecting, so the timer shows
	 * progress right away. Each editor result is applied only with RESULT_OK and a non-null
	 * Intent, and then refreshTexts redraws. Choosing a presetting turns direct Kv off and
	 * entering Kv/Cv turns it on, so only one of the two modes is active at a time. Missing extras
	 * fall back to the current radioT650 value, and the quick-record result is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// Get the device MAC address
				String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				restConnecting = REST_CONNECTING;
				bluetoothT650.go(address);
			} else {
				// not connected
				Toast.makeText(this, getString(R.string.device_does_not_have_bluetooth_enabled), Toast.LENGTH_LONG).show();
				finish();
			}
			break;
		case REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK) {
				setupBluetooth();
			} else {
				Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		case MESSAGE_GO_SELECT_VALVE:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					String manufacturer = data.getStringExtra(MANUFACTURER);
					String file = data.getStringExtra("valve_file_str");
					Integer connectionType = data.getIntExtra("connection_type", 0);
					String groupStr = data.getStringExtra("group");
					// A valve result is applied only when neither the manufacturer nor the file is
					// an empty string.
					if ((!"".equals(manufacturer)) && (!"".equals(file))) {
						radioT650.setManufacturerAndValve(manufacturer, file);
						radioT650.setGroup(groupStr);
						radioT650.setConnectionType(connectionType);
						refreshTexts();
					}
				}
			}
			break;
		case MESSAGE_GO_CHANGE_PRESETTING:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					double presetting = data.getDoubleExtra(PRESETTING, radioT650.presettingValue());
					radioT650.setPresettingValue(presetting);
					radioT650.setIsDirectKv(false);
					refreshTexts();
				}
			}
			break;
		case MESSAGE_GO_SELECT_MEDIUM:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					int mediumIndex = data.getIntExtra("index", radioT650.mediumIndex());
					double concentration = data.getDoubleExtra("concentration", radioT650.concentrationValue());
					radioT650.setConcentrationValue(concentration);
					radioT650.setMediumIndex(mediumIndex);
					refreshTexts();
				}
			}
			break;
		case MESSAGE_GO_SET_DIRECT_KVCV:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					double kvcv = data.getDoubleExtra("kvcv", radioT650.directKvCv());
					radioT650.setDirectKvCv(kvcv);
					radioT650.setIsDirectKv(true);
					refreshTexts();
				}
			}
			break;
		case MESSAGE_GO_SET_TEMPERATURE:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					double temperature = data.getDoubleExtra("temperature", radioT650.temperatureValue());
					radioT650.setTemperatureValue(temperature);
					refreshTexts();
				}
			}
			break;
		case MESSAGE_GO_SET_REQUESTED_FLOW:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					double requestedFlow = data.getDoubleExtra(FLOW, radioT650.requestedFlowValue());
					radioT650.setRequestedFlowValue(requestedFlow);
					refreshTexts();
				}
			}
			break;
		case MESSAGE_GO_QUICK_RECORD:
			break;
		}
	}

	// get bluetooth parameters
	private void setupBluetooth() {
		// The Bluetooth object is created only once and reused afterwards. fix12 gets a reference
		// to it so that its commands can be written to the link; setupFirst creates fix12 during
		// onCreate, before this can run from onStart or onActivityResult.
		if (bluetoothT650 == null) {
			bluetoothT650 = new BluetoothT650(this, mHandler);
		}
		if (fix12 != null)
			fix12.setBluetooth(bluetoothT650);
		BTConnect();
	}

	// menu items and options enabled
	private boolean isSelectValveEnabled = true;
	/**
	 * Menu and touch flags: onPrepareOptionsMenu and refreshTexts read them, and setupFirst resets
	 * them for each launch and then narrows them by the MEASURE extra.
	 */
	private boolean isChangePresettingEnabled = true;
	private boolean isSelectMediumEnabled = true;
	private boolean isSetDirectKvEnabled = true;
	private boolean isSetTemperatureEnabled = true;
	private boolean isSound = true;

	/**
	 * The order sets the priority. The valve is loaded first, then saved preferences replace it,
	 * then the start Intent's valve and presetting extras replace both. OK, zero setting and quick
	 * record stay disabled until the first good read-all reply.
	 */
	private void setupFirst() {
		radioT650 = new RadioT650(this);
		fix12 = new Fix12();
		radioT650.loadValve();
		loadConfig();

		isSelectValveEnabled = true;
		isChangePresettingEnabled = true;
		isSelectMediumEnabled = true;
		isSetDirectKvEnabled = true;
		isSetTemperatureEnabled = true;

		if ((getIntent().hasExtra(MANUFACTURER)) && (getIntent().hasExtra(VALVE_FILE))) {
			String manufacturer = getIntent().getStringExtra(MANUFACTURER);
			String file = getIntent().getStringExtra(VALVE_FILE);
			radioT650.setManufacturerAndValve(manufacturer, file);
		}
		if (getIntent().hasExtra(PRESETTING)) {
			double presetting = getIntent().getDoubleExtra(PRESETTING, radioT650.presettingValue());
			radioT650.setPresettingValue(presetting);
		}

		savedCaption = getString(R.string.measure);
		if (getIntent().hasExtra(CAPTION)) {
			savedCaption = getIntent().getStringExtra(CAPTION);
			textViewCaption.setText(savedCaption);
		}
		if (getIntent().hasExtra(CAPTION2)) {
			String s = getIntent().getStringExtra(CAPTION2);
			textViewCaption2.setText(s);
			textViewCaption2.setVisibility(View.VISIBLE);
		}
		if (getIntent().hasExtra(BUTTON_TEXT)) {
			String s = getIntent().getStringExtra(BUTTON_TEXT);
			buttonOk.setText(s);
			buttonOk.setVisibility(View.VISIBLE);
			buttonOk.setEnabled(false);
		}
		buttonZeroSetting.setEnabled(false);
		buttonQuickRecord.setEnabled(false);

		// FLOW mode hides pressure with GONE and a width of 1 so the flow column can take the
		// freed space, and it leaves only the medium and temperature menus. PRESSURE mode hides
		// flow the same way and turns off every option menu.
		if (getIntent().hasExtra(MEASURE)) {
			String s = getIntent().getStringExtra(MEASURE);
			if (s.equals(FLOW)) {
				textViewPressure.setVisibility(View.GONE);
				textViewPressureCapt.setVisibility(View.GONE);
				textViewPressure.setWidth(1);
				textViewPressureCapt.setWidth(1);
				textViewTemperature.setVisibility(View.INVISIBLE);
				textViewTemperatureCapt.setVisibility(View.INVISIBLE);
				textViewMedium.setVisibility(View.INVISIBLE);
				textViewMediumCapt.setVisibility(View.INVISIBLE);
				seekBarPresetting.setVisibility(View.INVISIBLE);
				buttonQuickRecord.setVisibility(View.INVISIBLE);
				buttonZeroSetting.setVisibility(View.INVISIBLE);
				isSelectValveEnabled = false;
				isChangePresettingEnabled = false;
				isSelectMediumEnabled = true;
				isSetDirectKvEnabled = false;
				isSetTemperatureEnabled = true;
			}
			if (s.equals(PRESSURE)) {
				textViewFlow.setVisibility(View.GONE);
				textViewFlowCapt.setVisibility(View.GONE);
				textViewFlow.setWidth(1);
				textViewFlowCapt.setWidth(1);
				textViewTemperature.setVisibility(View.INVISIBLE);
				textViewTemperatureCapt.setVisibility(View.INVISIBLE);
				textViewMedium.setVisibility(View.INVISIBLE);
				textViewMediumCapt.setVisibility(View.INVISIBLE);
				seekBarPresetting.setVisibility(View.INVISIBLE);
				buttonQuickRecord.setVisibility(View.INVISIBLE);
				buttonZeroSetting.setVisibility(View.INVISIBLE);
				isSelectValveEnabled = false;
				isChangePresettingEnabled = false;
				isSelectMediumEnabled = false;
				isSetDirectKvEnabled = false;
				isSetTemperatureEnabled = false;
			}
		}
		refreshTexts();
	}

	// Texboxes with values and buttons
	private TextView textViewCaption;
	/**
	 * Set by initUI from the measure4 layout.
	 */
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
	private Button buttonQuickRecord;
	private Button buttonZeroSetting;
	private TextView textViewStatus;
	private SeekBar seekBarPresetting;
	private ImageView imageViewValve;

	/**
	 * Recalculates the flow before redrawing, so the flow shown always matches the current
	 * presetting, medium and temperature. The seek bar is moved and shown only when presetting
	 * changes are allowed, and then only if the valve has a presetting. Touchable values get
	 * colorValueTouch and locked ones get colorValueBackgroud.
	 */
	public void refreshTexts() {

		radioT650.calculateFlow();
		buttonInfo.setVisibility(radioT650.valveFlowHasMessage() ? View.VISIBLE : View.GONE);
		textViewFlow.setText(radioT650.flowValueStrExt());
		textViewFlowCapt.setText(radioT650.flowCaptionStr());
		textViewPressure.setText(radioT650.pressureValueStr());
		textViewPressureCapt.setText(radioT650.pressureCaptionStr());
		textViewTemperature.setText(radioT650.temperatureValueStr());
		textViewTemperatureCapt.setText(radioT650.temperatureCaptionStr());
		textViewValve.setText(radioT650.valveDescriptionStr());
		textViewPresetting.setText(radioT650.presettingStr());

		if (isChangePresettingEnabled) {
			seekBarPresetting.setProgress(radioT650.getPresettingPercent());
			seekBarPresetting.setVisibility(radioT650.valveHasPresetting() ? View.VISIBLE : View.INVISIBLE);
		}
		textViewMedium.setText(radioT650.mediumStr());
		loadImage();

		if ((radioT650.valveHasPresetting()) && (isChangePresettingEnabled)) {
			textViewPresetting.setEnabled(true);
			textViewPresetting.setBackgroundColor(this.getResources().getColor(R.color.colorValueTouch));
		} else {
			textViewPresetting.setEnabled(false);
			textViewPresetting.setBackgroundColor(this.getResources().getColor(R.color.colorValueBackgroud));
		}
		if (isSelectValveEnabled) {
			textViewValve.setEnabled(true);
			textViewValve.setBackgroundColor(this.getResources().getColor(R.color.colorValueTouch));
		} else {
			textViewValve.setEnabled(false);
			textViewValve.setBackgroundColor(this.getResources().getColor(R.color.colorValueBackgroud));
		}
	}

	/**
	 * Reacts only to user drags: setProgress from refreshTexts passes fromUser false, which stops
	 * a feedback loop. Each drag updates the presetting percent, recalculates the flow and redraws
	 * just those two values, and any exception from radioT650 is swallowed so the drag goes on.
	 */
	private class seekBarPresettingListener implements SeekBar.OnSeekBarChangeListener {
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				try {
					radioT650.setPresettingPercent(progress);
					radioT650.calculateFlow();
					textViewPresetting.setText(radioT650.presettingStr());
					textViewFlow.setText(radioT650.flowValueStrExt());
				} catch (final Exception e) {
				}
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	/**
	 * Loads the valve picture from the assets at ValveImages/<image in lower case>.png; an image
	 * named "ABC" gives ValveImages/abc.png. A missing file shows the no_image drawable, and the
	 * picture is hidden while direct Kv is in use.
	 */
	public void loadImage() {
		Valve v = radioT650.getValve();
		if (v == null)
			return;
		imageViewValve.setVisibility(v.isDirectKv ? View.INVISIBLE : View.VISIBLE);
		String imageFile = v.image.toLowerCase();

		String dir = "ValveImages";
		String ext = ".png";
		String path = dir + "/" + imageFile + ext;

		try {
			AssetManager mngr = getAssets();
			InputStream in = new BufferedInputStream(mngr.open(path));
			Bitmap bitmap;
			bitmap = BitmapFactory.decodeStream(in);
			imageViewValve.setImageBitmap(bitmap);
			in.close();
		} catch (final IOException e) {
			imageViewValve.setImageResource(R.drawable.no_image);
		}
	}

	// preference keys
	public final static String SOUND = "sound";
	/**
	 * Declared default for the sound key; loadConfig reads that key with getBoolean and its own
	 * default of true.
	 */
	public final static String SOUND_DEFAULT = "1";

	// parameters save/cons
	@SuppressWarnings("deprecation")
	public void loadConfig() {
		// The unit, medium, concentration, temperature, flow, battery and coefficient values are
		// stored as strings and parsed here; each parse sits in its own try so that one bad entry
		// does not stop the rest. A failed parse leaves the radioT650 value unchanged, except
		// temperature, which falls back to 20, and requested flow, which falls back to 0.0.
		// Presetting and direct Kv are stored as floats, so their keys must be written with
		// putFloat.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs == null)
			return;
		// bulk upload of items
		String manufacturer = prefs.getString(MANUFACTURER, getString(R.string.default_manufacturer));
		String valve = prefs.getString("valve", getString(R.string.default_valve).replace('@', ' '));
		radioT650.setManufacturerAndValve(manufacturer, valve);

		Integer connType = prefs.getInt("connection_type", Valve.CONNECTION_TYPE_DEFAULT);
		radioT650.setConnectionType(connType);
		String group = prefs.getString("group", getString(R.string.default_group));
		radioT650.setGroup(group);
		float preset = prefs.getFloat(PRESETTING, Valve.PRESETTING_DEFAULT);
		radioT650.setPresettingValue(preset);
		boolean isDirectKv = prefs.getBoolean("is_direct_kv", false);
		radioT650.setIsDirectKv(isDirectKv);
		float directKv = prefs.getFloat("direct_kv", Valve.DIRECT_KV_DEFAULT);
		radioT650.setDirectKv(directKv);
		// fixed units
		try {
			int pressureUnit = Integer.valueOf(prefs.getString("pressure_unit", Pressure.PRESSURE_UNIT_DEFAULT));
			radioT650.setPressureUnit(pressureUnit);
		} catch (Exception e) {
		}
		;
		try {
			int flowUnit = Integer.valueOf(prefs.getString("flow_unit", Flow.FLOW_UNIT_DEFAULT));
			radioT650.setFlowUnit(flowUnit);
		} catch (Exception e) {
		}
		;
		try {
			int temperatureUnit = Integer.valueOf(prefs.getString("temperature_unit", Temperature.TEMPERATURE_UNIT_DEFAULT));
			radioT650.setTemperatureUnit(temperatureUnit);
		} catch (Exception e) {
		}
		;
		try {
			int mediumIndex = Integer.valueOf(prefs.getString("T650_medium", Medium.MEDIUM_DEFAULT));
			radioT650.setMediumIndex(mediumIndex);
		} catch (Exception e) {
		}
		;
		try {
			float concentration = Float.valueOf(prefs.getString("T650_concentration", Concentration.CONCENTRATION_DEFAULT));
			radioT650.setConcentrationValue(concentration);
		} catch (Exception e) {
		}
		;
		try {
			float temperature = Float.valueOf(prefs.getString("T650_temperature", Temperature.TEMPERATURE_DEFAULT));
			radioT650.setTemperatureValue(temperature);
		} catch (Exception e) {
			radioT650.setTemperatureValue(Float.valueOf("20"));
		}
		;
		try {
			float requestedFlow = Float.valueOf(prefs.getString("T650_requested_flow", Flow.REQUESTED_FLOW_DEFAULT));
			radioT650.setRequestedFlowValue(requestedFlow);
		} catch (Exception e) {
			radioT650.setRequestedFlowValue(Float.valueOf("0.0"));
		}
		;

		try {
			isSound = prefs.getBoolean(SOUND, true);
		} catch (Exception e) {
		}
		;
		try {
			int batteryType = Integer.valueOf(prefs.getString("battery_type", RadioT650.BATTERY_TYPE_DEFAULT));
			radioT650.setBatteryType(batteryType);
		} catch (Exception e) {
		}
		;
		try {
			int flowCoefficient = Integer.valueOf(prefs.getString("flow_coefficient", RadioT650.FLOW_COEFFICIENT_DEFAULT));
			radioT650.setFlowCoefficient(flowCoefficient);
		} catch (Exception e) {
		}
		;
	}

	/**
	 * Writes the keys back in the same types loadConfig reads them: floats for presetting and
	 * direct Kv, strings for medium, concentration, temperature and requested flow. The unit,
	 * battery, coefficient and sound keys are not written here. commit writes the values
	 * synchronously before returning.
	 */
	public void saveConfig() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putString(MANUFACTURER, radioT650.manufacturerStr());
		editor.putString("valve", radioT650.valveFileStr());
		editor.putInt("connection_type", radioT650.connectionType());
		editor.putString("group", radioT650.group());
		editor.putFloat(PRESETTING, (float) radioT650.presettingValue());
		editor.putBoolean("is_direct_kv", radioT650.isDirectKv());
		editor.putFloat("direct_kv", (float) radioT650.directKv());
		// write values
		editor.putString("T650_medium", Integer.toString(radioT650.mediumIndex()));
		editor.putString("T650_concentration", Double.toString(radioT650.concentrationValue()));
		editor.putString("T650_temperature", Double.toString(radioT650.temperatureValue()));
		editor.putString("T650_requested_flow", Double.toString(radioT650.requestedFlowValue()));
		editor.commit();
	}

	// upper menu comand functions
	public void cmSelectValve(View button) {
		// Passes the current valve selection so the picker can start from it; the answer returns
		// under MESSAGE_GO_SELECT_VALVE.
		Bundle b = new Bundle();
		Intent intent = new Intent(MeasureAct.this, SelectValveAct.class);
		b.putString(MANUFACTURER, radioT650.manufacturerStr());
		b.putString("valve_name", radioT650.valveName());
		b.putString("valve_file_str", radioT650.valveFileStr());
		b.putInt("connection_type", radioT650.connectionType());
		b.putString("group", radioT650.group());
		intent.putExtras(b);
		startActivityForResult(intent, MESSAGE_GO_SELECT_VALVE);
	}

	public final static int MESSAGE_GO_SELECT_VALVE = 100;

	public void cmChangePresetting(View button) {
		// Passes the current presetting with the valve's minimum and maximum so the editor can
		// keep its input within that range.
		Bundle b = new Bundle();
		Intent intent = new Intent(MeasureAct.this, ChangePresettingAct.class);
		b.putDouble(PRESETTING, radioT650.presettingValue());
		b.putDouble("min_presetting", radioT650.minPresettingValue());
		b.putDouble("max_presetting", radioT650.maxPresettingValue());
		b.putString(MANUFACTURER, radioT650.manufacturerStr());
		b.putString("valve", radioT650.valveName());
		intent.putExtras(b);
		startActivityForResult(intent, MESSAGE_GO_CHANGE_PRESETTING);
	}

	public final static int MESSAGE_GO_CHANGE_PRESETTING = 101;

	public void cmSelectMedium(View button) {
		// The current index goes out under "medium_index", but onActivityResult reads the result
		// under "index".
		Bundle b = new Bundle();
		Intent intent = new Intent(MeasureAct.this, SelectMediumAct.class);
		b.putDouble("concentration", radioT650.concentrationValue());
		b.putInt("medium_index", radioT650.mediumIndex());
		intent.putExtras(b);
		startActivityForResult(intent, MESSAGE_GO_SELECT_MEDIUM);
	}

	public final static int MESSAGE_GO_SELECT_MEDIUM = 102;

	public void cmSetDirectKv(View button) {
		// The Kv/Cv editor gets its title and label from radioT650, and its result turns direct Kv
		// on.
		Bundle b = new Bundle();
		Intent intent = new Intent(MeasureAct.this, SetDirectKvAct.class);
		b.putDouble("kvcv", radioT650.directKvCv());
		b.putString("title", radioT650.directAssignmentStr());
		b.putString("name", radioT650.kvcvStr());
		intent.putExtras(b);
		startActivityForResult(intent, MESSAGE_GO_SET_DIRECT_KVCV);
	}

	public final static int MESSAGE_GO_SET_DIRECT_KVCV = 103;

	public void cmSetTemperature(View view) {
		// Sends the temperature together with the current unit index so the editor can show it in
		// the unit in use.
		Bundle b = new Bundle();
		Intent intent = new Intent(MeasureAct.this, SetTemperatureAct.class);
		b.putDouble("temperature", radioT650.temperatureValue());
		b.putInt("temperature_Index", radioT650.TemperatureUnit());
		intent.putExtras(b);
		startActivityForResult(intent, MESSAGE_GO_SET_TEMPERATURE);
	}

	public final static int MESSAGE_GO_SET_TEMPERATURE = 104;

	public void cmSetRequestedFlow(View view) {
		// Sends the requested flow and the flow unit index; the result is stored under the same
		// FLOW key.
		Bundle b = new Bundle();
		Intent intent = new Intent(MeasureAct.this, SetRequestedFlowAct.class);
		b.putDouble(FLOW, radioT650.requestedFlowValue());
		b.putInt("flow_Index", radioT650.FlowUnit());
		intent.putExtras(b);
		startActivityForResult(intent, MESSAGE_GO_SET_REQUESTED_FLOW);
	}

	public final static int MESSAGE_GO_SET_REQUESTED_FLOW = 105;

	public void cmOk(View button) {
		// hand over data to the caller
		Intent intent = new Intent();
		// Returns the selected valve, presetting and the latest measured pressure, flow and
		// temperature as RESULT_OK, then closes the screen.
		intent.putExtra(MANUFACTURER, radioT650.manufacturerStr());
		intent.putExtra(VALVE_FILE, radioT650.valveFileStr());
		intent.putExtra(PRESETTING, radioT650.presettingValue());
		intent.putExtra(PRESSURE, radioT650.pressureValue());
		intent.putExtra(FLOW, radioT650.flowValue());
		intent.putExtra("temperature", radioT650.temperatureValue());
		setResult(RESULT_OK, intent);
		finish();
	}

	// info button on screen needed by some valves with special value
	public void cmInfo(View button) {
		// valveFlowMessage supplies a string resource id; this button is visible only while
		// readReply52 and refreshTexts find the valve has such a message.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(radioT650.valveFlowMessage()));
		builder.setTitle(getString(R.string.info));
		builder.setCancelable(true);
		builder.setIcon(R.drawable.info);
		builder.setPositiveButton(getString(R.string.ok), null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	// quick record
	public void cmQuickRecord(View button) {
		// The button is disabled while the intent is built and re-enabled right after
		// startActivityForResult returns. The record gets the latest measured pressure and flow
		// together with the current valve settings.
		buttonQuickRecord.setEnabled(false);
		Bundle b = new Bundle();
		Intent intent = new Intent(MeasureAct.this, QuickRecordAct.class);
		b.putDouble(PRESSURE, radioT650.pressureValue());
		b.putDouble(FLOW, radioT650.flowValue());
		b.putString(MANUFACTURER, radioT650.manufacturerStr());
		b.putString("valve", radioT650.valveFileStr());
		b.putInt("connection_type", radioT650.connectionType());
		b.putDouble(PRESETTING, radioT650.presettingValue());
		b.putBoolean("is_direct_kv", radioT650.isDirectKv());
		b.putDouble("direct_kv", radioT650.directKv());
		intent.putExtras(b);
		startActivityForResult(intent, MESSAGE_GO_QUICK_RECORD);
		refreshTexts();
		buttonQuickRecord.setEnabled(true);
	}

	/**
	 * Quick-record results come back under this code and are ignored by onActivityResult.
	 */
	public final static int MESSAGE_GO_QUICK_RECORD = 204;

	// zero setting functions
	public void cmSenzorZeroSetting(View button) {
		// Step one: pressing OK only switches state to STATE_ZERO, and the next timer tick starts
		// sending request 20 until a confirming reply arrives.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.sensor_zero_setting1));
		builder.setTitle(getString(R.string.sensor_zero_setting));
		builder.setCancelable(true);
		builder.setIcon(R.drawable.t650close64);
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				state = STATE_ZERO;
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Step two: it runs from readReply12 on confirmation and switches back to measuring first, so
	 * the next tick sends read-all again while the second dialog is open.
	 */
	private void cmSenzorZeroSettingNext() {
		state = STATE_MEASURE;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.sensor_zero_setting2));
		builder.setTitle(getString(R.string.sensor_zero_setting));
		builder.setCancelable(true);
		builder.setIcon(R.drawable.t650open64);
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				cmSenzorZeroSettingFinal();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void cmSenzorZeroSettingFinal() {
	}

	/**
	 * Upper limit on the length sent by sendWriteMem; any larger value is cut to 4.
	 */
	private static final int EXTRA_MEM_SIZE = 4;
}
