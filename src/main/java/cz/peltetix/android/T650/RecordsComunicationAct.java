/*
 * Runs a timer-driven command and reply exchange with a Bluetooth measuring device, then finishes
 * with a result code for the caller. It either reads the stored record into the static EEprom
 * image or writes a new record header and starts recording. setupFirst picks the flow from the
 * "request_code" extra, startRecord or readRecord prepares the image and the first state, and
 * setupBluetooth with the device picker opens the link. About once a second mUpdateTimeTask counts
 * down countToReply, and when it runs out sendCommand sends the command for the current state
 * through mFix12. Replies arrive on mHandler, where readReply or readReplyExtra move the state on
 * and send the next command at once; yes/no dialogs park the machine in a waiting state until a
 * button picks the next state.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows the progress of the communication with the device.
 */
public class RecordsComunicationAct extends Activity {
    // Debugging
    private static final String TAG = "RecordsComunicationAct";
    /**
     * Number of timer ticks allowed to pass without a reply before sendCommand repeats the current
     * command; see the countdown in mUpdateTimeTask.
     */
    private static final int COUNT_TO_REPLY = 4;
    /**
     * Timer period in milliseconds for mUpdateTimeTask, used both for the reply countdown and for
     * the connecting countdown.
     */
    private static final int TIMER_TO_REPLY = 1050;
    /**
     * Register read by sendTestRecord; readReply compares its reply word with
     * RecordT650.ADR_RECORD_START to decide whether a record is stored.
     */
    private static final byte REG_ZAZNAM = (byte)0x0B;
    /**
     * Register read by sendIsRecording; readReply treats a nonzero reply word as records still to
     * be taken, which means the device is recording.
     */
    private static final byte REG_RECORD_COUNT = (byte)0x0C;
    /**
     * Most header bytes sent in one write packet; the 325-byte header goes out as 17 packets of 19
     * bytes plus one of 2.
     */
    private static final byte EXTRA_MEM_SIZE = (byte)19;
    /**
     * Memory bytes requested per read packet and copied from each data reply by readReplyExtra.
     */
    private static final byte EXTRA_MEM_SIZE_READ = (byte)119;
    /**
     * Length in timer ticks of the connecting countdown, started when a device is chosen or when
     * the user asks to keep connecting.
     */
    public  static final int REST_CONNECTING = 20;

    /**
     * Static memory image of the device: startRecord fills its header before writing, and
     * readReplyExtra fills it while reading. Its data and length are also used through the class
     * name EEprom, which the language allows only for static members, so both forms refer to the
     * same storage.
     */
    static EEprom eeprom = new EEprom();

	// Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;

    // Name of the connected device
    private String mConnectedDeviceName = null;

    // Bluetooth service, record and protocol helper
    BluetoothT650 mTBLservice = null;
    RecordT650 mRecord = null;
    Fix12 mFix12 = null;

    private TextView mTextViewCaption2;
    private TextView mTextViewTX;
    private TextView mTextViewTXExtra;
    private TextView mTextViewRX;
    private TextView mTextViewRXExtra;
    private TextView mTextViewStatus;
    float mFontStatusSize;
    float mFontStatusSize2;

    private BluetoothAdapter mBluetoothAdapter = null;       

    // Message types sent from the BluetoothTBLservice Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_READ_EXTRA = 200;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    // constatnt for start activity
    public static final int MESSAGE_GO_RECORD_READ = 102;
    public static final int MESSAGE_GO_RECORD_NEW = 111;
    public static final int MESSAGE_GO_IPHONE_121 = 121;
    public static final int MESSAGE_GO_IPHONE_122 = 122;
    public static final int MESSAGE_GO_IPHONE_123 = 123;
    
    // Key names received from the BluetoothTBLservice Handler
    public static final String DEVICE_NAME = "devname";
    public static final String TOAST = "toast";
    public static final String FLOW = "flow";
    public static final String MEASURE = "measure";
    public static final String VALVE_FILE = "valve_file";
    public static final String PRESETTING = "presetting"; 
    public static final String CAPTION = "caption"; 
    public static final String CAPTION2 = "caption2"; 
    public static final String MANUFACTURER = "manufacturer"; 
    public static final String TEMPERATURE = "temperature"; 
    public static final String PRESSURE = "pressure"; 
    public static final String TEMPERATURE_UNIT = "temperature_unit"; 
    public static final String BUTTON_TEXT = "button_text"; 

    /**
     * States of the exchange: readRecord starts at STATE_IS_RECORDING, startRecord at
     * STATE_IS_RECORDING_NEW, and the STATE_RETURN_* values make the next sendCommand finish the
     * activity with a result.
     */
    private static final int STATE_INITIAL = 0;
    private static final int STATE_IS_RECORDING_NEW = 1;
    private static final int STATE_ERASE = 107;
    private static final int STATE_TEST_RECORD_NEW = 3;
    private static final int STATE_WRITE_MEM = 4;
    private static final int STATE_SET_TIME = 5;
    private static final int STATE_SET_DATE = 6;
    private static final int STATE_START_RECORD = 7;
    private static final int STATE_RETURN_OK = 8;
    private static final int STATE_PAUSE_RETURN_OK = 9;
    private static final int STATE_IS_RECORDING = 101;
    private static final int STATE_QUERY_STOP_RECORD = 102;
    private static final int STATE_TEST_RECORD = 103;
    private static final int STATE_STOP_RECORD = 104;
    private static final int STATE_RETURN_CANCELED = 200;
    private static final int STATE_READ_VC = 105;
    private static final int STATE_READ_MEM = 106;
    private static final int STATE_RETURN_MO_RECORDS = 300;
    private static final int STATE_RETURN_HAS_RECORD = 400;
    private static final int STATE_QUERY_STOP_RECORD_NEW = 1002;
    private static final int STATE_STOP_RECORD_NEW = 1004;
    private static final int STATE_HAS_MESSAGE_OVERWRITE_WAITING = 501;

    public int sekundy = 100;
    /**
     * Current step; sendCommand reads it to choose what to send, readReply moves it on after each
     * accepted reply, and dialog buttons set it directly.
     */
    public int state = STATE_INITIAL;
    public Ubyte ubyte = new Ubyte();

    /**
     * Next header offset and remaining byte count for the write loop; sendWriteMem128 sends from
     * here, and readReply advances both by 19 after each acknowledged packet.
     */
    public int writeMemAddr = 0;
    public int writeMemLen = 0;
    /**
     * Reply word of the record-count register, shown in the two stop-recording dialogs.
     */
    public int recordsRemaining;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set up the window layout
        setContentView(R.layout.records_comunication);

        Log.d(toString(), "on create");

        initUI();

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); 
        // If the adapter is null, then Bluetooth is not supported
        if(mBluetoothAdapter == null) {
            Toast.makeText(this, getString(R.string.device_does_not_have_bluetooth), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Enabling is requested asynchronously; setupFirst still runs now, and the Bluetooth
        // service is then created from onActivityResult rather than from onStart.
        if(!mBluetoothAdapter.isEnabled()){
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
        // Builds the record and the protocol helper and chooses the flow; none of this needs
        // Bluetooth, so it runs whether or not the adapter is enabled yet.
        setupFirst();
    }
    
    /**
     * Flow selector read from the launching intent's "request_code" extra in setupFirst; stays 0
     * when the extra is absent.
     */
    int requestCode;

	void initUI() {
        // Initialize the UI:
        mTextViewCaption2 = (TextView) findViewById(R.id.textCaption2);
        mTextViewStatus = (TextView) findViewById(R.id.textViewStatus);
        // A quarter of the layout text size, kept as the base size that the status line is reset
        // to after the enlarged connecting countdown.
        mFontStatusSize = mTextViewStatus.getTextSize()/4;

	}
    
    /** Called when the activity is now visible. */
    @Override
    public void onStart(){
        super.onStart();
        Log.d(toString(), "on start");
        // Removing before posting keeps only one pending timer run when the activity is restarted.
        mHandler1s.removeCallbacks(mUpdateTimeTask);
        mHandler1s.postDelayed(mUpdateTimeTask, 1000);
        // If BT is not on yet, setupBluetooth() is called from onActivityResult
        if(mBluetoothAdapter.isEnabled()){
    	    // The null check keeps a restart from opening the device picker again once a service
    	    // exists.
    	    if(mTBLservice==null){
            	setupBluetooth();
            }
        }
    }
    
    /** Called when the activity is now resumed. */
    @Override
    public synchronized void onResume() {
        super.onResume();
        Log.d(toString(), "on resume");
        if(mTBLservice != null) {
            // 3 = connected
            if (mTBLservice.getState() == BluetoothT650.STATE_CONNECTED) {
                mTBLservice.start();
            }
        }

    }
    
    /** Called when the activity is destroyed. */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(toString(), "on destroy");
        // Blocks the main thread for one second before the link is torn down.
        SystemClock.sleep(1000L);
        if(mTBLservice!=null) {
        	// flush the device buffers before disconnecting
        	mTBLservice.flushBufferBle();
        	mTBLservice.flushBufferBle();
            // The stop call is made only while still connected; disconnect is called in any case.
            if (mTBLservice.getState() == BluetoothT650.STATE_CONNECTED) {
            	mTBLservice.stop();
            }
        	mTBLservice.flushBufferBle();
        	mTBLservice.flushBufferBle();
            mTBLservice.disconnect();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(toString(), "on pause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(toString(), "on stop");
        // Halts the timer while the activity is hidden; onStart posts it again.
        mHandler1s.removeCallbacks(mUpdateTimeTask);
    }

    /**
     * Connecting countdown: above 0 the timer shows the remaining ticks, 0 makes it show
     * replyDialog once, and -1 means no countdown, which is the value set when the connection is
     * made.
     */
    public int restConnecting = -1;

    /**
     * Both handlers are created with the activity on the main thread, so the timer runs, the reply
     * handling and the dialog callbacks all execute there one after another.
     */
    private Handler mHandler1s = new Handler();
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            if(mTBLservice!=null) {
            	if(mTBLservice.getState() == BluetoothT650.STATE_CONNECTED){
    	            synchronized (this) {
                		// The clamp stops a larger stored value from stretching the wait. Starting
                		// from 4, five ticks bring it to -1 and the sixth calls sendCommand, which
                		// sets 4 again, so an unanswered command repeats about every 6.3 s; a
                		// value of 1 left by the reply handler repeats it on the third tick.
                		if(countToReply>COUNT_TO_REPLY) countToReply = COUNT_TO_REPLY;
                		if(countToReply>=0) countToReply--;
                		else sendCommand();
               		}
           		}
                else {
            		// canceled or error
    		        if(restConnecting>0) {
    		        	// Counts down once per tick in the status line, in double-size text, while
    		        	// the link is not connected.
    		        	message(getText(R.string.title_connecting)+String.format(" %ds", restConnecting));
    		        	mFontStatusSize2 = mTextViewStatus.getTextSize();
    		        	mTextViewStatus.setTextSize(mFontStatusSize*2);
    		        	restConnecting--;
    		        }
    		        else if(restConnecting==0) {
    		        	message("");
    		        	mTextViewStatus.setTextSize(mFontStatusSize);
    		        	// At 0 the user decides whether to retry; the return below leaves the
    		        	// timer unposted, so it resumes only if the dialog's yes button posts it
    		        	// again.
    		        	replyDialog();
    		        	restConnecting = -1;
    		        	return; // only for 1x replyDialog();
    		        }
            	}
            }
    		// Reposted on every other path, including while connected in a waiting state where
    		// sendCommand sends nothing.
    		mHandler1s.postDelayed(mUpdateTimeTask, TIMER_TO_REPLY); // cca. 1 sec
        }
    };

    /**
     * Asks whether to keep connecting after the countdown ran out. Yes restarts the 20-tick
     * countdown, reposts the timer that stopped, and calls mTBLservice.go() with no address; no
     * finishes the activity without setting a result, which an Activity reports as canceled.
     */
    void replyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.device_was_not_connected);
        builder.setMessage(R.string.would_you_like_to_continue_connecting);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				restConnecting = REST_CONNECTING;
				mHandler1s.postDelayed(mUpdateTimeTask, TIMER_TO_REPLY); // cca. 1 sec
	        	mTBLservice.go();
	        }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				finish();
				
			}
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * A value of zero makes the timer send the current state's command on its second tick; dialog
     * buttons call this so the state they chose is acted on quickly.
     */
    private synchronized void resetCountToReply(){
    		countToReply = 0;
    }

    /**
     * Ticks left before the current command is resent; written by the timer, sendCommand,
     * resetCountToReply and the reply handler.
     */
    public int countToReply = 0;

    /**
     * Sends the command for the current state and rearms the reply countdown, after sleeping 200
     * ms on the calling thread. Waiting states such as STATE_INITIAL, the two QUERY_STOP states
     * and STATE_HAS_MESSAGE_OVERWRITE_WAITING fall to default and send nothing, and the return
     * states end the activity.
     */
    void sendCommand() {
		SystemClock.sleep(200); // 200 ms
		synchronized (this) {
			// Rearmed before sending, so a lost reply leads to a repeat only after the full
			// countdown.
			countToReply = COUNT_TO_REPLY;
		}
		switch(state){
			case STATE_IS_RECORDING:
				message(getString(R.string.test_is_device_recording));
				sendIsRecording();
			break;
			// The new-record flow sends the same register query as the read flow; readReply tells
			// the two apart by state.
			case STATE_IS_RECORDING_NEW:
				message(getString(R.string.test_is_device_recording));
				sendIsRecording();
			break;
			case STATE_STOP_RECORD:
				message(getString(R.string.stop_recording));
				sendStopRecord();
			break;
			case STATE_TEST_RECORD_NEW:
				message(getString(R.string.test_record));
				sendTestRecord();
			break;
			case STATE_STOP_RECORD_NEW:
				message(getString(R.string.stop_recording));
				sendStopRecord();
			break;
			case STATE_TEST_RECORD:
				message(getString(R.string.test_record));
				sendTestRecord();
			break;
			case STATE_SET_TIME:
				message(getString(R.string.writing_time));
				sendWriteTime();
			break;
			case STATE_SET_DATE:
				message(getString(R.string.writing_the_date));
				sendWriteDate();
			break;
			case STATE_START_RECORD:
				message(getString(R.string.start_record));
				sendStartRecord();
			break;
			case STATE_WRITE_MEM:
				message(getString(R.string.writing_header)+": "+writeMemPercentStr());
				Log.d(TAG, getString(R.string.writing_header)+": "+writeMemPercentStr());
				sendWriteMem128();
			break;
			case STATE_READ_VC:
				message(getString(R.string.reading_serial_number));
				sendReadVC();
			break;
			case STATE_READ_MEM:
				message(getString(R.string.reading)+": "+readMemPercentStr());
				Log.d(TAG, getString(R.string.reading)+": "+readMemPercentStr());
				sendReadMem128();
			break;
			// Reached from readReplyExtra once the whole record has been read; the device is
			// erased only if checkRecordBeforeErase accepts the image, otherwise the activity ends
			// with RESULT_ERROR_READING.
			case STATE_ERASE:
				if(mRecord.checkRecordBeforeErase()){
					Log.d(TAG, "Check Record: OK");
					message(getString(R.string.erase_record));
					sendEraseRecord();
				}
				else {
					Log.d(TAG, "Check Record: ERROR");
					message(getString(R.string.reading_record_failed));
					state = STATE_INITIAL;
					returnError();
				}
			break;
			case STATE_PAUSE_RETURN_OK:
				state = STATE_RETURN_OK;
			break;
			case STATE_RETURN_OK:
				state = STATE_INITIAL;
				returnOk();
			break;
			case STATE_RETURN_CANCELED:
				state = STATE_INITIAL;
				returnCanceled();
			break;
			case STATE_RETURN_MO_RECORDS:
				state = STATE_INITIAL;
				returnNoRecords();
			break;
			case STATE_RETURN_HAS_RECORD:
				state = STATE_INITIAL;
				returnHasRecords();
			break;
			default:
			break;
		}
    }

    /**
     * Shown in the read flow when the device reports records still to be taken. Yes moves to
     * STATE_STOP_RECORD, no to STATE_RETURN_CANCELED, and both reset the countdown so the timer
     * acts within two ticks.
     */
    private void showMessageBox(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format("%d ",recordsRemaining) + getString(R.string.records_remaining) + "\n" + getString(R.string.stop_recording_ot)); 
        builder.setTitle(getString(R.string.sensor_is_recording));
        builder.setCancelable(true);
        builder.setIcon(R.drawable.stop);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
				state = STATE_STOP_RECORD;
				resetCountToReply();
			}
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		state = STATE_RETURN_CANCELED;
        		resetCountToReply();
			}
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Same dialog for the new-record flow; yes continues with STATE_STOP_RECORD_NEW, so after the
     * stop the flow goes on to the overwrite check instead of reading.
     */
    private void showMessageBoxNew(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format("%d ",recordsRemaining) + getString(R.string.records_remaining) + "\n" + getString(R.string.stop_recording_ot)); 
        builder.setTitle(getString(R.string.sensor_is_recording));
        builder.setCancelable(true);
        builder.setIcon(R.drawable.stop);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
				state = STATE_STOP_RECORD_NEW;
				resetCountToReply();
			}
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		state = STATE_RETURN_CANCELED;
        		resetCountToReply();
			}
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Shown when a record is already stored before a new one is written; yes starts the header
     * write over it, no cancels.
     */
    private void showMessageBoxOverwrite(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.overwrite_this_record_without_reading)); 
        builder.setTitle(getString(R.string.found_record_in_device));
        builder.setCancelable(true);
        builder.setIcon(R.drawable.stop);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
				state = STATE_WRITE_MEM;
				resetCountToReply();
			}
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		state = STATE_RETURN_CANCELED;
        		resetCountToReply();
			}
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Called after a reply fails its checks, before the command is resent.
     */
    private void flushBufferBle() {
        mTBLservice.flushBufferBle();
    }
    private void resetBufferBle() {
        mTBLservice.resetBufferBle();
    }

    /**
     * Read cursor into eeprom.data and the bytes still to read; set from the record-end register
     * in readReply and advanced by readReplyExtra.
     */
    public int readMemAddr = 0;
    public int readMemLen = 0;
    
    /**
     * Requests EXTRA_MEM_SIZE_READ bytes from readMemAddr. Unlike the other commands, the address
     * travels in the data array, as the two bytes from ubyte after set(readMemAddr), followed by
     * two zeros.
     */
    private void sendReadMem128() {
    	byte cmd1 = ubyte.set(EXTRA_MEM_SIZE_READ);	// request for the extra read bytes
		synchronized (this) {
        	ubyte.set(readMemAddr);
		}
    	byte cmd5 = ubyte.lo();
    	byte cmd6 = ubyte.hi();
		byte[] dataToWrite = {cmd5,cmd6,0,0};
        mFix12.command(mFix12.CM_READ_128, cmd1,(byte)0,(byte)0,dataToWrite);
    }

    /**
     * Reads 2 bytes at RecordT650.ADR_VC; readReply stores the reply word at that offset in the
     * image.
     */
    private void sendReadVC() {
    	byte cmd1 = ubyte.set(2);
    	ubyte.set(RecordT650.ADR_VC);
    	byte cmd5 = ubyte.lo();
    	byte cmd6 = ubyte.hi();
        mFix12.command(mFix12.CM_READ_MEM, cmd1,cmd5,cmd6,null);
    }

    private void sendStopRecord() {
        mFix12.command(mFix12.CM_STOP_RECORD, (byte)0,(byte)0,(byte)0,null);
    }

    /**
     * Copies at most 19 bytes from eeprom.data at writeMemAddr into mFix12.buffer128 and sends
     * them, with the count in cmd1 and the address in the four-byte array. A repeat before any
     * reply sends the same packet, because the cursor moves only in readReply.
     */
    void sendWriteMem128() {
		synchronized (this) {
			int packetLen = writeMemLen;
			if(packetLen>EXTRA_MEM_SIZE) packetLen=EXTRA_MEM_SIZE;
			for (int i = 0; i < packetLen; i++) {
				mFix12.buffer128[i] = eeprom.data[writeMemAddr + i];
			}
	        byte cmd1 = ubyte.set(packetLen);
	    	ubyte.set(writeMemAddr);
        	byte cmd5 = ubyte.lo();
        	byte cmd6 = ubyte.hi();
        	byte[] byteAddrHiLo = {cmd5,cmd6,0,0};	
		    mFix12.commandExt(mFix12.CM_WRITE_128, cmd1,(byte)0,(byte)0,byteAddrHiLo,mFix12.buffer128);
		}
    }

    /**
     * Sends the buffers that readReply refreshes with dateTimeToBuffers after the last header
     * packet.
     */
    void sendWriteTime() {
        mFix12.command(mFix12.CM_SET_TIME,(byte)0,(byte)0,(byte)0, mRecord.bufferTime);
    }
    void sendWriteDate() {
        mFix12.command(mFix12.CM_SET_DATE,(byte)0,(byte)0,(byte)0, mRecord.bufferDate);
    }
    void sendStartRecord() {
        mFix12.command(mFix12.CM_START_RECORD,(byte)0,(byte)0,(byte)0, null);
    }
    /**
     * In the read flow readReply clamps the reply word to MAX_RECORD_EEPROM and uses it as the end
     * of the image.
     */
    void sendTestRecord() {
        mFix12.command(mFix12.CM_READ_REG, REG_ZAZNAM,(byte)0,(byte)0, null);
    }
	void sendIsRecording() {
        mFix12.command(mFix12.CM_READ_REG, REG_RECORD_COUNT,(byte)0,(byte)0, null);
    }
	void sendEraseRecord() {
        mFix12.command(mFix12.CM_ERASE_RECORDS,(byte)0,(byte)0,(byte)0, null);
    }

    void message(String str) {
        mTextViewStatus.setText(str);
    }
    
    void messageAppend(String str) {
        mTextViewStatus.append(str);
    }

	/**
	 * Writes go only to the local image; nothing reaches the device until the write loop sends the
	 * header.
	 */
	void writeMemByte(int adr, byte val){
		eeprom.data[adr] = val;
	}
	
	/**
	 * Stores the two bytes from ubyte after set(val) at adr and adr+1, lo() first and hi() second.
	 */
	void writeMemInt(int adr, int val){
		ubyte.set(val);
		eeprom.data[adr] = ubyte.lo();
		eeprom.data[adr+1] = ubyte.hi();
	}

	/**
	 * Both float writers go straight to EEprom.data, the same array as eeprom.data, and mFix12
	 * picks the byte layout; startRecord uses the Pic form for temperature and concentration and
	 * the Intel form for the valve values.
	 */
	void writeMemFloatPic(int adr, double val){
		mFix12.intelToPic(EEprom.data, adr, (float)val); 
	}
	void writeMemFloatIntel(int adr, double val){
		mFix12.intelToIntel(EEprom.data, adr, (float)val); 
	}
	
	/**
	 * Writes exactly size characters as two-byte values, so 2*size bytes from adr. Longer strings
	 * are cut and shorter ones are padded with zero pairs: "Place1" with size 40 fills 12 bytes
	 * and then 68 zero bytes.
	 */
	void writeMemString(int adr, String str, int size){
		char[] chars = str.toCharArray();
		int strLength = str.length();
		for(int i=0; i<size; i++){
			if(i<strLength){
				writeMemInt(adr, chars[i]);
			}
			else {
				writeMemInt(adr, 0);
			}
			adr+=2;
		}
	}
	
	/**
	 * Fills the header of the static image from mRecord, points the write cursor at
	 * ADR_RECORD_HEADER with 325 bytes, and starts the new-record flow with the register query.
	 * The header is built only here; later only the clock buffers are refreshed.
	 */
	boolean startRecord(){
		mTextViewCaption2.setText(R.string.new_record);
		// The unicode flag is set before the options byte is stored, alongside the two-byte
		// characters written by writeMemString.
		mRecord.options |= RecordT650.OPTIONS_UNICODE;
		writeMemByte(RecordT650.ADR_RECORD_OPTIONS, ubyte.set(mRecord.options));
		writeMemString(RecordT650.ADR_RECORD_PLACE, mRecord.place, 40);
		writeMemString(RecordT650.ADR_RECORD_DESC, mRecord.description, 40);
		writeMemString(RecordT650.ADR_RECORD_MANUFACT, mRecord.valve.manufacturerStr, 40);
		writeMemString(RecordT650.ADR_RECORD_VALVE, mRecord.valve.valveFileStr, 40);
		writeMemFloatIntel(RecordT650.ADR_RECORD_PRESET, mRecord.valve.n);
		writeMemByte(RecordT650.ADR_CONNECTION_TYPE, ubyte.set(mRecord.valve.connectionType));
		writeMemFloatIntel(RecordT650.ADR_RECORD_DIRECT_KV, mRecord.valve.directKv);
		writeMemFloatPic(RecordT650.ADR_RECORD_TEMPERATURE, mRecord.temperature.value);// temperature unit is internal
		writeMemFloatPic(RecordT650.ADR_RECORD_CONCENTRATION, mRecord.concentration.value);// concentration unit is internal
		writeMemByte(RecordT650.ADR_RECORD_MEDIUM, ubyte.set(mRecord.medium.unitIndex));// medium index
		// The period takes three consecutive bytes: seconds, then minutes, then hours.
		writeMemByte(RecordT650.ADR_RECORD_PERIOD, ubyte.set(mRecord.periodSec));
		writeMemByte(RecordT650.ADR_RECORD_PERIOD+1, ubyte.set(mRecord.periodMin));
		writeMemByte(RecordT650.ADR_RECORD_PERIOD+2, ubyte.set(mRecord.periodHour));
		// Fills bufferTime and bufferDate, whose three bytes each are copied below as the record's
		// start time and date.
		mRecord.dateTimeToBuffers();
		writeMemByte(RecordT650.ADR_RECORD_START_TIME, mRecord.bufferTime[0]);
		writeMemByte(RecordT650.ADR_RECORD_START_TIME+1, mRecord.bufferTime[1]);
		writeMemByte(RecordT650.ADR_RECORD_START_TIME+2, mRecord.bufferTime[2]);
		writeMemByte(RecordT650.ADR_RECORD_START_DATE, mRecord.bufferDate[0]);
		writeMemByte(RecordT650.ADR_RECORD_START_DATE+1, mRecord.bufferDate[1]);
		writeMemByte(RecordT650.ADR_RECORD_START_DATE+2, mRecord.bufferDate[2]);
		writeMemInt(RecordT650.ADR_RECORD_COUNT, mRecord.count);
		writeMemAddr = RecordT650.ADR_RECORD_HEADER;
		// Write length in bytes; writeMemPercentStr divides by 324, the offset of the last byte.
		writeMemLen = 325;
		state = STATE_IS_RECORDING_NEW;
		return true;			
	}
	
	/**
	 * Starts the read flow; readMemLen stays 0 until the record-end register has been read.
	 */
	boolean readRecord(){
		mTextViewCaption2.setText(R.string.read_record);
		readMemAddr = RecordT650.ADR_RECORD_HEADER;
		readMemLen = 0;
		state = STATE_IS_RECORDING;
		return true;			
	}

	public boolean validExtraAddress = true;

	/**
	 * Share of the image read so far, measured from ADR_RECORD_HEADER to eeprom.length, with a
	 * zero readMemLen shown as 100%. With the end 238 bytes past the header, one 119-byte packet
	 * gives 50%.
	 */
	String readMemPercentStr(){
		return String.format("%.0f%%", readMemLen != 0 ? (float)((readMemAddr-RecordT650.ADR_RECORD_HEADER)*(100.0/(EEprom.length-RecordT650.ADR_RECORD_HEADER))) : 100.0f);
	}

	/**
	 * Share of the header written, out of 324 bytes. After 8 packets writeMemAddr is 152 past the
	 * header, and 152*100/324 = 46.9 prints as 47%.
	 */
	String writeMemPercentStr(){
		return String.format("%.0f%%", writeMemAddr != 0 ? (float)((writeMemAddr-RecordT650.ADR_RECORD_HEADER)*(100.0/324)) : 100.0f);
	}
	
    /**
     * Handles the data reply of a read command. A packet of the expected length that
     * mFix12.responseExtraBytes accepts is copied into the image and advances readMemAddr; any
     * other packet is flushed. sendCommand runs in both cases, so a rejected packet is requested
     * again from the unchanged address, and a finished read goes straight on to the erase step.
     */
    public void readReplyExtra(byte[] data, int length){
    	synchronized (this) {
    		// packet of 120 extra bytes: 119 bytes of memory and their CRC
    		if(length==Fix12.extraBytesInResponseAndCrc){
    			if(mFix12.responseExtraBytes(data, length)){
        	    	synchronized (this) {
            			// The loop is bounded by both the memory bytes of the packet and the buffer
            			// end, so a wrong readMemLen cannot write past eeprom.data; readMemLen may go
            			// negative on the last packet.
            			for(int i=0; i<EXTRA_MEM_SIZE_READ && readMemAddr >= 0 && readMemAddr < eeprom.data.length; i++) {
	            			eeprom.data[readMemAddr++] = data[i];
	            			readMemLen--;
	            		}
	        			// Example: readMemLen 238 becomes 119 after the first packet and 0 after
	        			// the second, which moves to STATE_ERASE.
	        			if(readMemLen <= 0 || readMemAddr >= eeprom.data.length){
	        				// all data read, continue with the erase
	        				state = STATE_ERASE;
	        			}
	        		}
    			}
    			else {
	        		flushBufferBle();
	        	}
    		}
    		else {
        		flushBufferBle();
        	}
		    sendCommand();
    	}
    }
    

	/**
	 * Handles the short reply to a command. When mFix12.response accepts it, responseWord drives
	 * the state change and the next command goes out at once; a rejected reply is flushed and left
	 * for the timer to repeat.
	 */
	public void readReply(byte[] data, int length){
		synchronized (this) {
		    if(mFix12.response(data, length)){
				switch(state){
					case STATE_IS_RECORDING:
					    recordsRemaining = mFix12.responseWord;
					    // A nonzero count means the device is still recording, so the user is
					    // asked whether to stop; otherwise the flow checks for a stored record.
					    if(recordsRemaining>0) {
					    	state = STATE_QUERY_STOP_RECORD;
					    	showMessageBox();
					    }
					    else state = STATE_TEST_RECORD;
					break;
					case STATE_IS_RECORDING_NEW:
					    recordsRemaining = mFix12.responseWord;
					    if(recordsRemaining>0) {
					    	state = STATE_QUERY_STOP_RECORD_NEW;
					    	showMessageBoxNew();
					    }
					    else state = STATE_TEST_RECORD_NEW;
					break;
					case STATE_READ_VC:
						ubyte.set(mFix12.responseWord);
						eeprom.data[RecordT650.ADR_VC] = ubyte.lo();          // serial number
						eeprom.data[RecordT650.ADR_VC+1] = ubyte.hi();
						state = STATE_READ_MEM;
					break;
					case STATE_STOP_RECORD_NEW:
						state = STATE_TEST_RECORD_NEW; // query, again
					break;
					case STATE_STOP_RECORD:
						state = STATE_TEST_RECORD; // query, again
					break;
					case STATE_ERASE:
						// The sendCommand call below then finishes the activity with RESULT_OK.
						state = STATE_RETURN_OK;
					break;
					case STATE_TEST_RECORD:
						// Values up to ADR_RECORD_START mean no record is stored.
						if(mFix12.responseWord>RecordT650.ADR_RECORD_START) {
							state = STATE_READ_VC;
							readMemAddr = RecordT650.ADR_RECORD_HEADER;
							// The clamp comes first, so neither readMemLen nor eeprom.length is
							// computed from a value above MAX_RECORD_EEPROM.
							if(mFix12.responseWord>RecordT650.MAX_RECORD_EEPROM) mFix12.responseWord=RecordT650.MAX_RECORD_EEPROM;
							// Reads from the header through two bytes past the reported end; an
							// end 236 bytes past the header gives 238 bytes, which is two full
							// packets.
							readMemLen = mFix12.responseWord - readMemAddr + 2;
						    eeprom.length = mFix12.responseWord;
						}
						else {
							state = STATE_RETURN_MO_RECORDS;
						}
					break;
					case STATE_TEST_RECORD_NEW:
						if(mFix12.responseWord>RecordT650.ADR_RECORD_START) {
							// The overwrite dialog decides; nothing is sent until one of its
							// buttons sets the next state.
							state = STATE_HAS_MESSAGE_OVERWRITE_WAITING;
							showMessageBoxOverwrite();
						}
						else {
							state = STATE_WRITE_MEM;
						}
					break;
					case STATE_WRITE_MEM:
						synchronized (this) {
							// An acknowledged packet advances the cursor by 19 while more than 19
							// bytes remain. From 325 this takes 17 steps down to 2, the 18th
							// packet carries those 2 bytes, and its reply moves on to setting the
							// clock.
							if(writeMemLen > EXTRA_MEM_SIZE){
								writeMemLen-=EXTRA_MEM_SIZE;
								writeMemAddr+=EXTRA_MEM_SIZE;
							}
							else {
								// Refreshed here so the date and time sent next are read after the
								// header transfer has finished.
								mRecord.dateTimeToBuffers();
								// The date is set before the time: SET_DATE, then SET_TIME, then
								// START_RECORD.
								state = STATE_SET_DATE;
							}
						}
					break;
					case STATE_SET_TIME:
						state = STATE_START_RECORD;
					break;
					case STATE_SET_DATE:
						state = STATE_SET_TIME;
					break;
					case STATE_START_RECORD:
						// successful exit from modal loop
						state = STATE_RETURN_OK;
					break;
					case STATE_READ_MEM:
						// memory data come through readReplyExtra()
						return;
					default:
					break;
				}
				// Sending right away keeps each step to one round trip; the handler then lowers
				// countToReply to 1.
				sendCommand();
		    }
		    else {
        		flushBufferBle();
        	}
    	}
	}

	/**
	 * Each return helper sets the result for the caller and finishes; sendCommand reaches them
	 * from the return states or from a failed erase check.
	 */
	private void returnOk(){
		setResult(RESULT_OK);
		finish();
	}

	private void returnCanceled(){
		setResult(RESULT_CANCELED);
		finish();
	}

	private void returnNoRecords(){
		setResult(RecordT650.RESULT_NO_RECORDS);
		finish();
	}

	private void returnHasRecords(){
		setResult(RecordT650.RESULT_HAS_RECORDS);
		finish();
	}

	private void returnError(){
		setResult(RecordT650.RESULT_ERROR_READING);
		finish();
	}

	/**
	 * Opens the device picker; its result arrives in onActivityResult with REQUEST_CONNECT_DEVICE.
	 */
	private void BTConnect() {
    	Intent serverIntent = new Intent(this, DeviceListActivity.class);
    	startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_CONNECT_DEVICE:
                // When DeviceListActivity returns with a device to connect
                if(resultCode == Activity.RESULT_OK) {
                    // Get the device MAC address
                    String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
					// Starts the connecting countdown, which the timer shows until the
					// STATE_CONNECTED event clears it.
					restConnecting = REST_CONNECTING;
                    // Attempt to connect to the device
                    mTBLservice.go(address);
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Toast.makeText(this, getString(R.string.device_does_not_have_bluetooth_enabled), Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if(resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up a session
                    setupBluetooth();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    finish();
                }
        }
    }

    /**
     * Creates the service only once, bound to mHandler, hands it to mFix12 so commands go out
     * through it, and opens the picker. mFix12 already exists here because setupFirst runs in
     * onCreate.
     */
    private void setupBluetooth() {
        // Initialize the BluetoothTBLservice to perform bluetooth connections
        if(mTBLservice == null) mTBLservice = new BluetoothT650(this, mHandler);
        if(mFix12!=null) mFix12.setBluetooth(mTBLservice);
		BTConnect();
    }

    /**
     * Must run before any command is sent. It creates mRecord and mFix12 and loads settings into
     * mRecord. Request code 111 builds the header and enters STATE_IS_RECORDING_NEW, 102 enters
     * STATE_IS_RECORDING, and any other code leaves STATE_INITIAL, where nothing is sent.
     */
    private void setupFirst() {
        mRecord = new RecordT650(this);
        mFix12 = new Fix12();
        loadConfig();
        
        if(getIntent().hasExtra("request_code")) {
        	requestCode =getIntent().getIntExtra("request_code", 0);
        }
        switch(requestCode){
        	case MESSAGE_GO_RECORD_NEW:
        		startRecord();
        	break;
        	case MESSAGE_GO_RECORD_READ:
        		readRecord();
        	break;
        }
    }

    /**
     * Copies the saved settings into mRecord, using the given defaults for keys that are missing.
     */
    public void loadConfig(){
        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if(mySharedPreferences==null) {
        	return;
        }
        mRecord.options = mySharedPreferences.getInt("record_options", 7);
        mRecord.place = mySharedPreferences.getString("record_place", "Place1");
        mRecord.description = mySharedPreferences.getString("record_description", "Description1");

        mRecord.periodSec = mySharedPreferences.getInt("record_period_sec", 1);
        mRecord.periodMin = mySharedPreferences.getInt("record_period_min", 0);
        mRecord.periodHour = mySharedPreferences.getInt("record_period_hour", 0);
        mRecord.count = mySharedPreferences.getInt("record_count", 1);

        mRecord.valve.manufacturerStr = mySharedPreferences.getString("manufacturer", getString(R.string.default_manufacturer));
        mRecord.valve.valveFileStr = mySharedPreferences.getString("valve", getString(R.string.default_valve).replace('@', ' '));
        mRecord.valve.group = mySharedPreferences.getString("group", getString(R.string.default_group));
        mRecord.valve.connectionType = mySharedPreferences.getInt("connection_type", Valve.CONNECTION_TYPE_DEFAULT);
        mRecord.valve.n = mySharedPreferences.getFloat("presetting", 1.0f);
        mRecord.valve.isDirectKv = mySharedPreferences.getBoolean("is_direct_kv", false);
        mRecord.valve.directKv = mySharedPreferences.getFloat("direct_kv", Valve.DIRECT_KV_DEFAULT);
        
        mRecord.temperature.unitIndex = Integer.valueOf(mySharedPreferences.getString("temperature_unit", Temperature.TEMPERATURE_UNIT_DEFAULT));
        try{
        	String str = mySharedPreferences.getString("temperature", Temperature.TEMPERATURE_DEFAULT);
        	// Accepts a decimal comma, so "21,5" becomes 21.5; any parse failure falls back to 20.
        	str = str.replace(',', '.');
        	mRecord.temperature.value = Float.valueOf(str);
        } catch (Exception e){
        	mRecord.temperature.value = Float.valueOf("20");
        }

        mRecord.medium.unitIndex = Integer.valueOf(mySharedPreferences.getString("medium", Medium.MEDIUM_DEFAULT));
        try{
        	String str = mySharedPreferences.getString("concentration", Concentration.CONCENTRATION_DEFAULT);
        	// Same comma handling; text that fails to parse gives 25.
        	str = str.replace(',', '.');
        	mRecord.concentration.value = Float.valueOf(str);
        } catch (Exception e){
        	mRecord.concentration.value = Float.valueOf("25");
        }

    }

    // The Handler that gets information back from the BluetoothT650 service
    private final Handler mHandler = new Handler() {
        // Receives service events on the main thread: state changes update the status line, and
        // reply packets go to readReply or readReplyExtra.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    switch (msg.arg1) {
                        case BluetoothT650.STATE_CONNECTED: // connected
							restConnecting = -1;	// stop timer
                        	mTextViewStatus.setTextSize(mFontStatusSize);
                            mTextViewStatus.setText(R.string.title_connected_to);
                            mTextViewStatus.append(": " + mConnectedDeviceName);
                        break;
                        case BluetoothT650.STATE_CONNECTING: // connecting
                            mTextViewStatus.setText(R.string.title_connecting);
                        break;
                        case BluetoothT650.STATE_NONE: // not connected
                            mTextViewStatus.setText(R.string.title_not_connected);
                        break;
                    }
                break;
                case MESSAGE_WRITE:
                    break;
					case MESSAGE_READ:
						byte[] readBuf = (byte[]) msg.obj;
						readReply(readBuf, msg.arg1);
						synchronized (this) {
   							// Set after readReply, which has usually just sent the next command
   							// and set 4, so an unanswered command is repeated on the third tick
   							// instead of the sixth.
   							countToReply = 1;	// small delay if count>0
						}
					break;
					case MESSAGE_READ_EXTRA:
						byte[] readBufExtra = (byte[]) msg.obj;
						readReplyExtra(readBufExtra, msg.arg1);
						synchronized (this) {
   							countToReply = 1;	// small delay if count>0
						}
					break;
					case MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                        mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    break;
                case MESSAGE_TOAST:
                    Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };
    
    /**
     * Button handler that opens the device picker again.
     */
    public void clickOnConnect(View theButton) {
    	BTConnect();
    }
    
}
