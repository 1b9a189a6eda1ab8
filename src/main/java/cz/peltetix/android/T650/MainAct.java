/*
 * Main menu screen: each menu action first makes sure the needed runtime permissions are held,
 * then starts its target screen for a result. Storage access is checked first and, for most
 * screens, location second. A permission request carries a code naming the screen to open, so
 * onRequestPermissionsResult can resume the same navigation once the user answers. When the
 * settings screen returns, the "sensor_type" preference is read again into isMultiSourceSensor. On
 * creation the screen also shows the app's version name.
 */
package cz.peltetix.android.T650;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class MainAct extends Activity {
    // Name of the connected device
    public static final String DEVICE_NAME = "devname";
    // Message types
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_READ_EXTRA = 200;
    // Key names
    public static final String TOAST = "toast";
    Intent serverIntent = null;
    // Intent request codes
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_CONNECT_DEVICE = 1;
    // Permission request codes, each continuing with its activity once granted
    public static final int CONTINUE_WITH_PROJECTS = 1001;
    public static final int CONTINUE_WITH_RECORDS = 1003;
    public static final int CONTINUE_WITH_MEASURE = 1005;
    public static final int CONTINUE_WITH_CALCULATIONS = 1007;
    public static final int CONTINUE_WITH_DB_QUICK_RECORDS = 1009;
    // Request codes for started activities
    public static final int MESSAGE_GO_PROJECTS = 11;
    public static final int MESSAGE_GO_RECORDS = 12;
    public static final int MESSAGE_GO_SETTINGS = 13;
    public static final int MESSAGE_GO_MEASURE = 10;
    public static final int MESSAGE_GO_MEASURE_PROPORTIONAL = 14;
    public static final int MESSAGE_GO_CALCULATIONS = 15;
    private static final int MESSAGE_GO_SIGNAL_ON_ROUTERS = 16;
    private static final int MESSAGE_GO_QUICK_RECORDS_DATABASE = 17;



    public static Fix12 fix12A;
    private TextView textVersion;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;


    /**
     * Returns true only if WRITE_EXTERNAL_STORAGE is already granted. Otherwise it asks for write
     * and read storage together and returns false at once, because the request is asynchronous.
     * request_code comes back in onRequestPermissionsResult, so callers must stop on false and let
     * that callback carry on.
     */
    boolean checkWritePermission(int request_code) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    request_code);
            return false;
        } else {
            // Permission has already been granted
            return true;
        }
    }

    boolean checkAccessLocationPermission(int request_code) {
        // Keeps only the leading "major.minor" of the release string, e.g. "8.1.0" becomes "8.1"
        // and parses to 8.1. A release without a dot, such as "10", does not match the pattern, is
        // left unchanged and parses to 10.0.
        double version = Double.parseDouble(Build.VERSION.RELEASE.replaceAll("(\\d+[.]\\d+)(.*)", "$1"));
        // Below release 10 coarse location is enough; from 10 on, fine location is requested
        // instead. Both branches return false after starting an asynchronous request.
        if (version < 10.0) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                        request_code);
                return false;
            } else {
                // Permission has already been granted
                return true;
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        request_code);
                return false;
            } else {
                // Permission has already been granted
                return true;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int request_code, String[] permissions, int[] grantResults) {

        // Continues only if every result in this answer was granted. It then checks location
        // again; if that is still missing, a new request goes out with the same code and its
        // answer comes back here. This is how the storage and location requests are chained. If
        // anything is denied, nothing happens.
        if (verifyPermission(grantResults) && checkAccessLocationPermission(request_code)) {
            switch (request_code) {
                case CONTINUE_WITH_PROJECTS:
                    startProjectsActivity();
                    break;
                case CONTINUE_WITH_RECORDS:
                    startRecordsActivity();
                    break;
                case CONTINUE_WITH_MEASURE:
                    startMeasureActivity();
                    break;
                case CONTINUE_WITH_CALCULATIONS:
                    startCalculationsActivity();
                    break;
                case CONTINUE_WITH_DB_QUICK_RECORDS:
                    startDBRecordsQuickActivity();
                    break;
                // Reached only for codes that are not navigation codes, after all permissions were
                // granted.
                default:
                    super.onRequestPermissionsResult(request_code, permissions, grantResults);
            }
        }
    }

    /**
     * Returns false at the first result that is not PERMISSION_GRANTED. An empty array yields
     * true.
     */
    boolean verifyPermission(int[] grantResult) {
        for (int i = 0; i < grantResult.length; i++) {
            if (grantResult[i] != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    void startProjectsActivity() {
        Intent intentGo;

        intentGo = new Intent();
        intentGo.setComponent(new ComponentName(this, ProjectsAct.class));
        startActivityForResult(intentGo, MESSAGE_GO_PROJECTS);
    }

    void startRecordsActivity() {
        Intent intentGo;

        intentGo = new Intent();
        intentGo.setComponent(new ComponentName(this, RecordsAct.class));
        startActivityForResult(intentGo, MESSAGE_GO_RECORDS);

    }

    /**
     * Defaults to true until loadConfig has read a valid "sensor_type"; it is true only when that
     * setting is "1".
     */
    boolean isMultiSourceSensor = true;
    void startMeasureActivity() {
        Intent intentGo;

        intentGo = new Intent();
        intentGo.setComponent(new ComponentName(this, MeasureAct.class));
        startActivityForResult(intentGo, MESSAGE_GO_MEASURE);

    }


    void startDBRecordsQuickActivity() {
        Intent intentGo;

        intentGo = new Intent();
        intentGo.setComponent(new ComponentName(this, QuickRecordsDatabaseAct.class));
        startActivityForResult(intentGo, MESSAGE_GO_QUICK_RECORDS_DATABASE);

    }


    void startCalculationsActivity() {
        Intent intentGo;

        intentGo = new Intent();
        intentGo.setComponent(new ComponentName(this, CalculationsAct.class));
        startActivityForResult(intentGo, MESSAGE_GO_CALCULATIONS);

    }


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        // Must run before the version text is set below, since it looks up textVersion.
        initUI();

        loadConfig();
        updateUI();
        PackageManager manager = this.getPackageManager();
        PackageInfo info;
        // Shows the version label, a space and the versionName. If the package lookup fails, the
        // text stays as the layout defines it.
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
            textVersion.setText(R.string.version);
            textVersion.append(" ");
            textVersion.append(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    void initUI() {
        textVersion = (TextView) findViewById(R.id.textVersion);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
    }

    /**
     * Only the settings screen's return is handled, so that changed preferences take effect.
     * Results from the other screens are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MESSAGE_GO_SETTINGS:
                loadConfig();
                updateUI();
                break;
        }
    }

    /**
     * Storage is checked before location; the same pattern is used by the following handlers. A
     * failed check has already sent a request tagged CONTINUE_WITH_PROJECTS, so returning here
     * hands control to onRequestPermissionsResult.
     */
    public void cmProjects(View arg0) {
        if (!checkWritePermission(CONTINUE_WITH_PROJECTS)) return;
        if (!checkAccessLocationPermission(CONTINUE_WITH_PROJECTS)) return;
        startProjectsActivity();
    }

    public void cmRecords(View arg0) {
        if (!checkWritePermission(CONTINUE_WITH_RECORDS)) return;
        if (!checkAccessLocationPermission(CONTINUE_WITH_RECORDS)) return;
        startRecordsActivity();
    }

    public void cmMeasure(View arg0) {
        if (!checkWritePermission(CONTINUE_WITH_MEASURE)) return;
        if (!checkAccessLocationPermission(CONTINUE_WITH_MEASURE)) return;
        startMeasureActivity();
    }

    public void cmCalculations(View arg0) {
        if (!checkWritePermission(CONTINUE_WITH_CALCULATIONS)) return;
        if (!checkAccessLocationPermission(CONTINUE_WITH_CALCULATIONS)) return;
        startCalculationsActivity();
    }

    /**
     * Only storage is checked here. When a storage request is answered, however,
     * onRequestPermissionsResult also requires location before it opens this screen.
     */
    public void cmDatabaseOfQuickRecords(View arg0) {
        if (!checkWritePermission(CONTINUE_WITH_DB_QUICK_RECORDS)) return;
        startDBRecordsQuickActivity();
    }

    /**
     * Needs no permission. Its MESSAGE_GO_SETTINGS request code is what makes onActivityResult
     * reload the configuration.
     */
    public void cmSettings(View arg0) {
        Intent intentGo = new Intent(this, PreferenceAct.class);
        startActivityForResult(intentGo, MESSAGE_GO_SETTINGS);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    void updateUI() {
    }

    /**
     * "sensor_type" is stored as a string: "1" sets isMultiSourceSensor true, and any other
     * integer such as the default "0" sets it false. A non-numeric value throws inside the try and
     * is ignored, so the previous flag is kept.
     */
    public void loadConfig(){
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (defaultSharedPreferences == null) return;
        try {
            String item = defaultSharedPreferences.getString("sensor_type", "0");
            int index = Integer.valueOf(item);
            isMultiSourceSensor = (index == 1);
        } catch (Exception e) {
        }
    }

}
