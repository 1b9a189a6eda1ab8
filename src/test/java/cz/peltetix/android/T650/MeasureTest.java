/*
 * Robolectric tests of MeasureAct against a T650StandIn that answers over Bluetooth with a set
 * pressure, battery voltage and calibration date. The helpers measure, connect and again put a
 * test into a connected Measure and keep dev, main and last for later steps and for tearDown.
 * Assertions compare the shown text with values worked out here, mostly flow = Kv * sqrt(pressure
 * in Pa * 10 / medium factor), formatted the way the screen formats them. Readings arrive
 * asynchronously, so checks that follow a device change wait with Host.waitFor instead of
 * asserting at once.
 */
package cz.peltetix.android.T650;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Measure, from MainAct, with the T650 stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MeasureTest {

    /**
     * Created in each test and started, or paired and attached, before Measure connects to it;
     * tearDown stops it.
     */
    private T650StandIn dev;
    /**
     * Set by measure(); again() reopens Measure from it, so again() works only after measure().
     */
    private MainAct main;
    private MeasureAct last;   // the Measure connected last

    @After
    public void tearDown() {
        // closed first, so that its link does not report the stopped stand-in lost in a later test
        if (last != null) Host.close(last, null);
        // dev stays null when a test fails before creating it.
        if (dev != null) dev.stop();
    }

    /** The parent opened Measure: it connects to the stand-in and shows one reading. */
    private MeasureAct connect(Activity parent) throws Exception {
        // last is assigned before the wait below, so tearDown still closes this Measure if the
        // connection times out.
        MeasureAct measure = last = Host.next(parent, MeasureAct.class);
        Host.pickDevice(measure, dev);
        // Status text contains "Address" only once the device details are shown, as in "Connected
        // to T650 Address:1234 ...", so returning after this means a reading is on screen.
        Host.waitFor("measured", () -> Host.text(measure, R.id.textViewStatus).contains("Address"));
        return measure;
    }

    /** The stand-in at this pressure, MainAct -> Measure, connected. */
    private MeasureAct measure(double pa) throws Exception {
        // Permissions are granted before MainAct starts, so cmMeasure opens Measure without first
        // asking for storage and location.
        Host.grantAll();
        // Pressure is in Pa: 5000 shows as "5.0" in the default kPa.
        dev = new T650StandIn().setPressure(pa).start();
        main = Host.startMain();
        main.cmMeasure(null);
        return connect(main);
    }

    /** Measure closed, these Settings changed, Measure opened again from MainAct and connected. */
    private MeasureAct again(MeasureAct measure, String... keyValues) throws Exception {
        // The open link is closed before Settings change, so the Measure opened next reads the new
        // values; keyValues may be empty, which just reconnects.
        Host.closeLink(measure, null, dev);
        Host.prefs(keyValues);
        main.cmMeasure(null);
        return connect(main);
    }

    private static <T extends Activity> T menu(MeasureAct measure, int item, Class<T> cls) {
        // Dispatches the item as if the user chose it from the options menu.
        shadowOf(measure).clickMenuItem(item);
        return Host.next(measure, cls);
    }

    private static AlertDialog dialog() {
        // Returns null while no dialog has been shown, which silentDeviceCountdownAndRetry relies
        // on.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Width of the shown picture: the valve pictures are 96 px wide, no_image 64. */
    private static int picture(View image) {
        // The cast fails if the ImageView holds anything other than a bitmap drawable.
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getWidth();
    }

    /** Medium factor of ethylene glycol 30 % at t °C: A(t) + B(t)*30, Medium's tables. */
    private static double glycol30(double t) {
        // A(t) is quadratic and B(t) cubic in t; at t = 20, A is 0.8355 and B*30 is 0.3904, giving
        // 1.226.
        return 0.9321255775803140 - 0.00526589473684211 * t + 2.18263841421736e-05 * t * t
                + (18.6821254703544e-3 - 344.580178040747e-6 * t + 3.26588217214939e-6 * t * t
                        - 1.0328507114119e-8 * t * t * t) * 30;
    }

    private static String flow(double lh) {
        // Rounds to whole l/h as the flow field does, for example 1.05 * sqrt(50000) = 234.79
        // becomes "235".
        return String.format("%1.0f", lh);
    }

    private static MediaPlayer beeper(MeasureAct measure) {
        // Reads the private field by its name, so renaming mMediaPlayer in MeasureAct breaks these
        // checks.
        return ReflectionHelpers.getField(measure, "mMediaPlayer");
    }

    // Bluetooth switched on when asked, the list, connect, status, pressure, flow, low battery
    @Test
    public void connectAndMeasure() throws Exception {
        Host.grantAll();
        // The expiry in the status line is two years after the calibration date set here.
        dev = new T650StandIn().setPressure(5000).setCalibrationDate(2025, 1, 15).start();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter off, Measure first asks the system to turn Bluetooth on.
        shadowOf(adapter).setEnabled(false);
        // ethylene glycol 30 % at 50 °C, presetting 4
        Host.prefs("T650_medium", "1", "T650_concentration", "30", "T650_temperature", "50");
        // presetting is stored as a float, so it is written directly rather than through the
        // string-valued Host.prefs.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putFloat("presetting", 4f).commit();

        // Every source the shadow player loads gets a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));

        main = Host.startMain();
        main.cmMeasure(null);
        MeasureAct measure = last = Host.next(main, MeasureAct.class);
        // the system's "turn Bluetooth on?" screen, answered Yes
        ShadowActivity.IntentForResult ask = shadowOf(measure).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        // The adapter is switched on before the result is delivered, so Measure finds Bluetooth
        // enabled when it handles RESULT_OK.
        shadowOf(adapter).setEnabled(true);
        shadowOf(measure).receiveResult(ask.intent, Activity.RESULT_OK, null);
        // Runs the tasks queued by the result before the device is picked.
        Host.idle(0);

        Host.pickDevice(measure, dev);
        Host.waitFor("measured", () -> Host.text(measure, R.id.textViewStatus).contains("Address"));

        // NiMH at 1.30 V: -147899.1 + 327754.5 v - 241888.3 v^2 + 59490.1 v^3 = 90 %
        assertEquals("Connected to T650 Address:1234 Power:90% Calibration expires:15.1.2027 Version:2.3",
                Host.text(measure, R.id.textViewStatus));
        assertEquals("5.0", Host.text(measure, R.id.textViewPressure));   // kPa
        assertEquals("Pressure [kPa]", Host.text(measure, R.id.textViewPressureCaption));
        // GV DN15 at 4: Kv = 0.05 + 0.1*4 + 0.02*4^2 = 0.77
        assertEquals(flow(0.77 * Math.sqrt(5000 * 10 / glycol30(50))), Host.text(measure, R.id.textViewFlow));
        assertEquals("175", Host.text(measure, R.id.textViewFlow));   // by hand: 0.77 * sqrt(50000 / 0.9732) = 174.5
        assertEquals("50.0", Host.text(measure, R.id.textViewTemperature));
        assertEquals("Temperature [°C]", Host.text(measure, R.id.textViewTemperatureCaption));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(beeper(measure)).getState());   // sound on
        // Light grey is the normal status background; it turns red below after the voltage drops.
        assertEquals(Color.LTGRAY, ((ColorDrawable) measure.findViewById(R.id.textViewStatus).getBackground()).getColor());

        dev.setBatteryVoltage(1.03);
        // The low-battery colour follows a later reading, so the test waits for it instead of
        // asserting at once.
        Host.waitFor("low battery", () -> ((ColorDrawable) measure.findViewById(R.id.textViewStatus).getBackground())
                .getColor() == Color.RED);
    }

    // the instrument does not answer: countdown, "continue connecting?", Yes tries again
    @Test
    public void silentDeviceCountdownAndRetry() throws Exception {
        Host.grantAll();
        dev = new T650StandIn();
        // Paired only, not started, so the device is listed but does not answer.
        dev.pair();
        // no answer: the socket the app gets refuses to connect
        Host.socket(dev).close();
        main = Host.startMain();
        main.cmMeasure(null);
        MeasureAct measure = last = Host.next(main, MeasureAct.class);
        Host.pickDevice(measure, dev);
        // The countdown starts at 18 s: 16 s later it shows 2 s and no dialog yet, and the dialog
        // appears only after the last 2 s.
        Host.waitFor("countdown", () -> Host.text(measure, R.id.textViewStatus).equals("Connecting... 18s"));
        Host.idle(16000);
        assertEquals("Connecting... 2s", Host.text(measure, R.id.textViewStatus));
        assertNull(dialog());
        Host.idle(2000);
        AlertDialog dialog = dialog();
        assertTrue(dialog.isShowing());
        assertEquals("Would you like to continue connecting?", shadowOf(dialog).getMessage().toString());

        // the instrument is on now: Yes connects
        ShadowBluetoothDevice.reset();
        dev.attach();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("measured", () -> Host.text(measure, R.id.textViewStatus).contains("Address"));
    }

    // select valve: group, valve, connection type, picture; a valve without presetting
    @Test
    public void selectValve() throws Exception {
        MeasureAct measure = measure(5000);
        measure.findViewById(R.id.textViewValve).performClick();
        SelectValveAct select = Host.next(measure, SelectValveAct.class);
        // Gives SelectValveAct time to fill its spinners before they are read.
        Host.idle(100);
        Spinner groups = select.findViewById(R.id.spinnerGroups);
        assertEquals(View.VISIBLE, groups.getVisibility());
        assertEquals("Balancing", groups.getSelectedItem());
        Host.select(groups, "Orifices");
        Host.select((Spinner) select.findViewById(R.id.spinnerValves), "MO DN 25");
        assertEquals(View.GONE, select.findViewById(R.id.spinnerConnectionType).getVisibility());
        select.cmOk(null);
        Host.back(select, measure);
        assertEquals("Generic MO DN 25", Host.text(measure, R.id.textViewValve));
        // A valve without presetting has a fixed Kv that is shown as both Kv and Kvs.
        assertEquals("No preset Kv=4.20 Kvs=4.20", Host.text(measure, R.id.textViewPresetting));
        // Water adds no medium factor: 4.2 * sqrt(50000) = 939.1, shown as "939".
        assertEquals(flow(4.2 * Math.sqrt(5000 * 10)), Host.text(measure, R.id.textViewFlow));
        assertEquals(96, picture(measure.findViewById(R.id.imageViewValve)));   // mo.png, not no_image
        assertEquals(View.INVISIBLE, measure.findViewById(R.id.seekBarPresetting).getVisibility());
        assertFalse(measure.findViewById(R.id.textViewPresetting).isEnabled());
        // The menu is built and prepared by hand, so the enabled state set in onPrepareOptionsMenu
        // can be read.
        Menu menu = new RoboMenu(measure);
        measure.onCreateOptionsMenu(menu);
        measure.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.itemChangePresetting).isEnabled());

        // another manufacturer, a valve with connection types
        select = menu(measure, R.id.itemSelectValve, SelectValveAct.class);
        Host.idle(100);
        Host.select((Spinner) select.findViewById(R.id.spinnerManufacturers), "Other");
        // The "Other" manufacturer has no valve groups, so the group spinner is hidden.
        assertEquals(View.GONE, select.findViewById(R.id.spinnerGroups).getVisibility());
        Host.select((Spinner) select.findViewById(R.id.spinnerValves), "PC DN 50");
        Spinner connection = select.findViewById(R.id.spinnerConnectionType);
        assertEquals(View.VISIBLE, connection.getVisibility());
        Host.select(connection, "P1P3");
        // Checked in the selection screen itself, before OK, against the picture of the chosen
        // connection type.
        assertEquals(96, picture(select.findViewById(R.id.imageValve)));   // pc.png
        select.cmOk(null);
        Host.back(select, measure);
        assertEquals("Other PC DN 50 P1P3", Host.text(measure, R.id.textViewValve));
        assertEquals("20% dpm=20.0", Host.text(measure, R.id.textViewPresetting));   // n clamped to 20..100
        assertEquals("---", Host.text(measure, R.id.textViewFlow));   // P1P3 below dpm: no flow
        assertEquals(View.VISIBLE, measure.findViewById(R.id.seekBarPresetting).getVisibility());
    }

    // change presetting by its editor (range checked) and by the seek bar
    @Test
    public void changePresetting() throws Exception {
        MeasureAct measure = measure(5000);
        measure.findViewById(R.id.textViewPresetting).performClick();
        ChangePresettingAct change = Host.next(measure, ChangePresettingAct.class);
        EditText edit = change.findViewById(R.id.editTextPresetting);
        // Measure opens on GV DN15 at presetting 5, which the editor shows first.
        assertEquals("5.0", edit.getText().toString());
        // GV DN15 accepts presetting 1 to 8, so 8.5 and 0.5 are refused with a toast and the
        // editor stays open.
        edit.setText("8.5");
        change.cmOk(null);
        assertEquals("Value is greater than the maximum", ShadowToast.getTextOfLatestToast());
        edit.setText("0.5");
        change.cmOk(null);
        assertEquals("Value is less than the minimum", ShadowToast.getTextOfLatestToast());
        assertFalse(change.isFinishing());
        edit.setText("6");
        change.cmOk(null);
        Host.back(change, measure);
        // GV DN15: Kv(n) = 0.05 + 0.1 n + 0.02 n^2, Kvs = Kv(8)
        assertEquals("6.0 Kv=1.37 Kvs=2.13", Host.text(measure, R.id.textViewPresetting));
        assertEquals(flow(1.37 * Math.sqrt(5000 * 10)), Host.text(measure, R.id.textViewFlow));

        SeekBar bar = measure.findViewById(R.id.seekBarPresetting);
        assertEquals(71, bar.getProgress());   // (6 - 1) / (8 - 1)
        // The key step size is not fixed here; n is worked out from whatever progress results.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Progress is a percentage of the 1..8 range, so for example progress 76 gives n = 1 + 7 *
        // 0.76 = 6.32.
        double n = 1 + 7 * bar.getProgress() / 100.0;
        // The expected Kv is read from the valve file rather than from the formula, so the check
        // holds at any step.
        double kv = Host.kv("Generic/GV DN15.xml", n);
        assertEquals(String.format("%1.1f Kv=%1.2f Kvs=2.13", n, kv), Host.text(measure, R.id.textViewPresetting));
        assertEquals(flow(kv * Math.sqrt(5000 * 10)), Host.text(measure, R.id.textViewFlow));
    }

    // medium and concentration (20..60)
    @Test
    public void selectMedium() throws Exception {
        MeasureAct measure = measure(5000);
        assertEquals("Water", Host.text(measure, R.id.textViewMedium));
        SelectMediumAct medium = menu(measure, R.id.itemSelectMedium, SelectMediumAct.class);
        Host.select((Spinner) medium.findViewById(R.id.spinnerMedium), "Ethylene glycol");
        EditText edit = medium.findViewById(R.id.editTextConcentration);
        // Concentration must be between 20 and 60: 61 and 19.5 are refused and the screen stays
        // open.
        edit.setText("61");
        medium.cmOk(null);
        assertEquals("Value is greater than the maximum", ShadowToast.getTextOfLatestToast());
        edit.setText("19.5");
        medium.cmOk(null);
        assertEquals("Value is less than the minimum", ShadowToast.getTextOfLatestToast());
        assertFalse(medium.isFinishing());
        edit.setText("30");
        medium.cmOk(null);
        Host.back(medium, measure);
        assertEquals("Ethylene glycol (30.0%)", Host.text(measure, R.id.textViewMedium));
        // The default temperature is 20 °C, so 1.05 * sqrt(50000 / 1.226) = 212.0, shown as "212".
        assertEquals(flow(1.05 * Math.sqrt(5000 * 10 / glycol30(20))), Host.text(measure, R.id.textViewFlow));

        // back to water: what the hidden concentration field holds does not matter
        medium = menu(measure, R.id.itemSelectMedium, SelectMediumAct.class);
        ((EditText) medium.findViewById(R.id.editTextConcentration)).setText("10");
        Host.select((Spinner) medium.findViewById(R.id.spinnerMedium), "Water");
        medium.cmOk(null);
        Host.back(medium, measure);
        assertEquals("Water", Host.text(measure, R.id.textViewMedium));
        assertEquals(flow(1.05 * Math.sqrt(5000 * 10)), Host.text(measure, R.id.textViewFlow));
    }

    // direct Kv
    @Test
    public void directKv() throws Exception {
        MeasureAct measure = measure(5000);
        SetDirectKvAct kv = menu(measure, R.id.itemSetDirectKv, SetDirectKvAct.class);
        assertEquals("Direct assignment of Kv", Host.text(kv, R.id.textViewTitle));
        ((EditText) kv.findViewById(R.id.editTextKv)).setText("2.5");
        kv.cmOk(null);
        Host.back(kv, measure);
        // A direct Kv replaces both the valve name and its presetting line.
        assertEquals("Kv=2.5", Host.text(measure, R.id.textViewPresetting));
        assertEquals("Direct assignment of Kv", Host.text(measure, R.id.textViewValve));
        // 2.5 * sqrt(50000) = 559.0, shown as "559".
        assertEquals(flow(2.5 * Math.sqrt(5000 * 10)), Host.text(measure, R.id.textViewFlow));
    }

    // temperature in the chosen unit
    @Test
    public void setTemperature() throws Exception {
        // Unit "1" is °F, so the default 20 °C shows as 68.0.
        Host.prefs("temperature_unit", "1");
        MeasureAct measure = measure(5000);
        assertEquals("68.0", Host.text(measure, R.id.textViewTemperature));
        assertEquals("Temperature [°F]", Host.text(measure, R.id.textViewTemperatureCaption));
        SetTemperatureAct temp = menu(measure, R.id.itemSetTemperature, SetTemperatureAct.class);
        // The editor caption has two spaces before the unit, unlike the caption in Measure.
        assertEquals("Temperature  [°F]", Host.text(temp, R.id.textViewCaption));
        EditText edit = temp.findViewById(R.id.editTemperature);
        assertEquals("68.0", edit.getText().toString());
        // 122 °F is 50 °C; the reopened Measure below shows that same temperature in kelvin, so
        // the value is kept across reconnects.
        edit.setText("122");
        temp.cmOk(null);
        Host.back(temp, measure);
        assertEquals("122.0", Host.text(measure, R.id.textViewTemperature));

        measure = again(measure, "temperature_unit", "2");
        assertEquals("323.2", Host.text(measure, R.id.textViewTemperature));   // 50 °C = 323.15 K
        assertEquals("Temperature [K]", Host.text(measure, R.id.textViewTemperatureCaption));
        temp = menu(measure, R.id.itemSetTemperature, SetTemperatureAct.class);
        ((EditText) temp.findViewById(R.id.editTemperature)).setText("300");
        temp.cmOk(null);
        Host.back(temp, measure);
        assertEquals("300.0", Host.text(measure, R.id.textViewTemperature));
    }

    // requested flow, in l/h and in another unit
    @Test
    public void requestedFlow() throws Exception {
        // At 50 kPa on GV DN15 at 5 the flow is 1.05 * sqrt(500000) = 742.46 l/h.
        double lh = 1.05 * Math.sqrt(50000 * 10);
        MeasureAct measure = measure(50000);
        SetRequestedFlowAct req = menu(measure, R.id.itemSetRequestedFlow, SetRequestedFlowAct.class);
        ((EditText) req.findViewById(R.id.editTextFlow)).setText("1485");
        req.cmOk(null);
        Host.back(req, measure);
        // Shown as actual/requested percent: 742.46 / 1485 gives "742/50%".
        assertEquals(String.format("%1.0f/%1.0f%%", lh, lh / 1485 * 100), Host.text(measure, R.id.textViewFlow));

        // The requested flow is kept across the reconnect and shown in the new unit.
        measure = again(measure, "flow_unit", "3");   // l/s
        req = menu(measure, R.id.itemSetRequestedFlow, SetRequestedFlowAct.class);
        assertEquals("Flow  [l/s]", Host.text(req, R.id.textViewCaption));
        EditText edit = req.findViewById(R.id.editTextFlow);
        assertEquals("0.413", edit.getText().toString());   // 1485 l/h
        edit.setText("0.412");
        req.cmOk(null);
        Host.back(req, measure);
        // 742.46 / 3600 = 0.206 l/s, and 742.46 / (0.412 * 3600) = 50 %.
        String expected = String.format("%5.3f/%1.0f%%", lh / 3600, lh / (0.412 * 3600) * 100);
        assertEquals(expected, Host.text(measure, R.id.textViewFlow));
        // opened again it shows the same number, and OK keeps it
        req = menu(measure, R.id.itemSetRequestedFlow, SetRequestedFlowAct.class);
        assertEquals("0.412", ((EditText) req.findViewById(R.id.editTextFlow)).getText().toString());
        req.cmOk(null);
        Host.back(req, measure);
        assertEquals(expected, Host.text(measure, R.id.textViewFlow));
        // and OK on a cleared field keeps it too
        req = menu(measure, R.id.itemSetRequestedFlow, SetRequestedFlowAct.class);
        // Clearing the field and pressing OK leaves the earlier requested flow in place.
        req.cmClear(null);
        req.cmOk(null);
        Host.back(req, measure);
        assertEquals(expected, Host.text(measure, R.id.textViewFlow));
    }

    // sensor zero setting
    @Test
    public void sensorZeroSetting() throws Exception {
        MeasureAct measure = measure(5000);
        assertEquals("5.0", Host.text(measure, R.id.textViewPressure));
        measure.findViewById(R.id.buttonZeroSetting).performClick();
        AlertDialog first = dialog();
        assertEquals("Connect both pressure inputs together and press OK.", shadowOf(first).getMessage().toString());
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The second dialog follows the device's answer, so the test waits until the latest dialog
        // is a different one.
        Host.waitFor("second dialog", () -> dialog() != first);
        assertEquals("Zero is set. Disconnect the pressure inputs and press OK.", Host.dialogMessage());
        // At least one frame dev received has 0x14 at index 3.
        assertTrue(dev.receivedFrames().stream().anyMatch(f -> f[3] == 0x14));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // dev still holds 5000 Pa, so the pressure turning to 0.0 shows that the zero setting took
        // effect.
        Host.waitFor("0 Pa", () -> Host.text(measure, R.id.textViewPressure).equals("0.0"));
    }

    // the regulator's flow message behind the info button
    @Test
    public void regulatorInfo() throws Exception {
        // The valve comes straight from Settings; "Other" plus FR DN15.xml is shown as "Other FR
        // DN 15".
        Host.prefs("manufacturer", "Other", "valve", "FR DN15.xml");
        MeasureAct measure = measure(5000);   // below its 15 kPa
        assertEquals("Other FR DN 15", Host.text(measure, R.id.textViewValve));
        // Below the regulator's range no flow is shown, only the info button with the reason.
        assertEquals("---", Host.text(measure, R.id.textViewFlow));
        View info = measure.findViewById(R.id.buttonInfo);
        assertEquals(View.VISIBLE, info.getVisibility());
        info.performClick();
        assertEquals("Differential pressure is too low", Host.dialogMessage());
        dev.setPressure(20000);
        // Raising the pressure above 15 kPa hides the info button once the new reading arrives.
        Host.waitFor("in range", () -> info.getVisibility() == View.GONE);
        assertEquals("500", Host.text(measure, R.id.textViewFlow));   // 100 * n at n = 5
    }

    // Info follows the valve chosen; °F takes its shown limits; Cv shows from the start
    @Test
    public void infoFahrenheitLimitsAndCv() throws Exception {
        // flow_coefficient "1" switches Kv to Cv, and temperature_unit "1" to °F.
        Host.prefs("manufacturer", "Other", "valve", "FR DN15.xml", "temperature_unit", "1", "flow_coefficient", "1");
        MeasureAct measure = measure(9000);   // below FR DN15's 15 kPa
        View info = measure.findViewById(R.id.buttonInfo);
        assertEquals(View.VISIBLE, info.getVisibility());
        SelectValveAct select = menu(measure, R.id.itemSelectValve, SelectValveAct.class);
        Host.idle(100);
        Host.select((Spinner) select.findViewById(R.id.spinnerManufacturers), "Generic");
        Host.select((Spinner) select.findViewById(R.id.spinnerValves), "GV DN 15");
        select.cmOk(null);
        Host.back(select, measure);
        // Still at 9 kPa, switching to a GV valve hides the info button, so it depends on the
        // valve and not on the pressure alone.
        assertEquals(View.GONE, info.getVisibility());

        // -20 and 200 °C
        for (String limit : new String[] {"-4.0", "392.0"}) {
            SetTemperatureAct temp = menu(measure, R.id.itemSetTemperature, SetTemperatureAct.class);
            // The limits shown in the editor are in °F, and entering exactly a limit is accepted
            // and closes the editor.
            assertTrue((Host.text(temp, R.id.textViewMin) + Host.text(temp, R.id.textViewMax)).contains(": " + limit));
            ((EditText) temp.findViewById(R.id.editTemperature)).setText(limit);
            temp.cmOk(null);
            assertTrue(temp.isFinishing());
            Host.back(temp, measure);
            assertEquals(limit, Host.text(measure, R.id.textViewTemperature));
        }

        SetDirectKvAct cv = menu(measure, R.id.itemSetDirectKv, SetDirectKvAct.class);
        ((EditText) cv.findViewById(R.id.editTextKv)).setText("3.7");
        cv.cmOk(null);
        Host.back(cv, measure);
        // Reconnecting with no Settings changed keeps the direct Cv.
        measure = again(measure);
        assertEquals("Direct assignment of Cv", Host.text(measure, R.id.textViewValve));
        assertEquals("Cv=3.7", Host.text(measure, R.id.textViewPresetting));
    }

    // OK hands the values back to the caller (Calculations: presetting)
    @Test
    public void okHandsBack() throws Exception {
        Host.grantAll();
        dev = new T650StandIn().setPressure(5000).start();
        main = Host.startMain();
        main.cmCalculations(null);
        CalculationsAct calc = Host.next(main, CalculationsAct.class);
        calc.cmCalculatePresetting(null);
        // Calculations asks for a requested flow before it opens Measure.
        Host.type(calc, ChangeRequestFlowAct.class, R.id.editTextFlow, "300");
        MeasureAct measure = connect(calc);
        View ok = measure.findViewById(R.id.buttonOk);
        // Opened from Calculations, Measure shows an enabled Save button.
        assertEquals("Save", ((TextView) ok).getText().toString());
        assertTrue(ok.isEnabled());
        ok.performClick();
        Intent result = shadowOf(measure).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(measure).getResultCode());
        assertEquals("Generic", result.getStringExtra("manufacturer"));
        assertEquals("GV DN15.xml", result.getStringExtra("valve_file"));
        assertEquals(5.0, result.getDoubleExtra("presetting", 0), 1e-6);
        // The pressure handed back is in Pa, not in the kPa shown on screen.
        assertEquals(5000, result.getDoubleExtra("pressure", 0), 1e-3);
        assertEquals(1.05 * Math.sqrt(5000 * 10), result.getDoubleExtra("flow", 0), 1e-3);
        // Temperature is handed back as the default 20 °C.
        assertEquals(20, result.getDoubleExtra("temperature", 0), 1e-6);
        Host.back(measure, calc);
        // last still points to the first Measure, so tearDown closes that one; this second one is
        // never connected.
        MeasureAct next = Host.next(calc, MeasureAct.class);   // Calculations goes on: disposal pressure
        assertEquals(View.GONE, next.findViewById(R.id.textViewFlow).getVisibility());
    }

    // Settings: pressure and flow units, battery type, Kv/Cv, sound
    @Test
    public void settingsTakeEffect() throws Exception {
        // Values follow the captions checked below: "5" is bar, "2" is m3/h, "1" is alkaline and
        // "1" is Cv.
        Host.prefs("pressure_unit", "5", "flow_unit", "2", "battery_type", "1", "flow_coefficient", "1");
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("sound", false).commit();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        MeasureAct measure = measure(50000);
        // 50000 Pa is 0.5 bar, shown with three decimals.
        assertEquals("0.500", Host.text(measure, R.id.textViewPressure));
        assertEquals("Pressure [bar]", Host.text(measure, R.id.textViewPressureCaption));
        // 742.46 l/h is 0.742 m3/h, shown as "0.7".
        assertEquals(String.format("%3.1f", 1.05 * Math.sqrt(50000 * 10) / 1000), Host.text(measure, R.id.textViewFlow));
        assertEquals("Flow [m3/h]", Host.text(measure, R.id.textViewFlowCaption));
        // alkaline at 1.30 V: -3794.7 + 8304.3 v - 5963.3 v^2 + 1439.1 v^3 = 84 %
        assertTrue(Host.text(measure, R.id.textViewStatus).contains("Power:84%"));
        // With sound off, the player is prepared but never started.
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(beeper(measure)).getState());   // no beep
        // Cv = 1.156 Kv: Kv(5) = 1.05, Kvs = Kv(8) = 2.13
        assertEquals(String.format("5.0 Cv=%1.2f Cvs=%1.2f", 1.05 * 1.156, 2.13 * 1.156),
                Host.text(measure, R.id.textViewPresetting));
        SetDirectKvAct cv = menu(measure, R.id.itemSetDirectKv, SetDirectKvAct.class);
        assertEquals("Direct assignment of Cv", Host.text(cv, R.id.textViewTitle));
        ((EditText) cv.findViewById(R.id.editTextKv)).setText("2.5");
        cv.cmOk(null);
        Host.back(cv, measure);
        assertEquals("Cv=2.5", Host.text(measure, R.id.textViewPresetting));
        // The Cv entered is turned back into Kv: 2.5 / 1.156 = 2.163, giving 1529 l/h, which shows
        // as "1.5" m3/h.
        assertEquals(String.format("%3.1f", 2.5 / 1.156 * Math.sqrt(50000 * 10) / 1000), Host.text(measure, R.id.textViewFlow));
    }
}
