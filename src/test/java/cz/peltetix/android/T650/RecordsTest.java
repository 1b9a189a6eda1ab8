package cz.peltetix.android.T650;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** new record, read record, open a .reco, export and mail, run from MainAct. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    /**
     * The header check decodes this as UTF-16LE at offset 4, so every character takes two bytes.
     */
    private static final String PLACE = "Kotelna č. 2";     // characters beyond ASCII
    private static final String DESCRIPTION = "Café";
    /**
     * Both the valve's kv and the header's presetting text "3.5" derive from this value.
     */
    private static final double PRESETTING = 3.5;
    // five samples of 12 bytes: the fifth pressure ends at 4815, the last memory byte of the
    // instrument's sixth 119-byte block
    private static final double[] SAMPLES_PA = {2000, 3000, 4500, 1250, 800};
    /**
     * Shown in °F as 55.5 * 9 / 5 + 32 = 131.9.
     */
    private static final double SAMPLE_C = 55.5;

    private T650StandIn dev;

    @After
    public void unplug() {
        // dev is null when a test fails before recordsScreen assigns it.
        if (dev != null) dev.stop();
    }

    @Test
    public void newRecordRefusesBadChoicesStopsAndOverwritesThenWritesHeaderAndStarts() throws Exception {
        RecordsAct records = recordsScreen();
        // Five samples, one taken, leave 4, which is the count the stop dialog reports.
        startRecording(records, "Sklep", "first");          // a recording still running
        dev.advanceClock(10);                               // has taken 1 of its 5 samples

        shadowOf(records).clickMenuItem(R.id.itemNewRecord);
        RecordNewSelectionAct sel = Host.next(records, RecordNewSelectionAct.class);
        Button cont = sel.findViewById(R.id.buttonContinue);
        // In the cases tried, Continue stays disabled whenever pressure is unchecked, and becomes
        // enabled once pressure and temperature are both checked.
        check(sel, R.id.checkBoxPressure, false);
        assertFalse(cont.isEnabled());                      // temperature and flow
        check(sel, R.id.checkBoxTemperature, false);
        assertFalse(cont.isEnabled());                      // flow
        check(sel, R.id.checkBoxFlow, false);
        assertFalse(cont.isEnabled());                      // nothing
        check(sel, R.id.checkBoxTemperature, true);
        assertFalse(cont.isEnabled());                      // temperature
        check(sel, R.id.checkBoxPressure, true);
        assertTrue(cont.isEnabled());
        check(sel, R.id.checkBoxTemperature, true);
        check(sel, R.id.checkBoxFlow, true);

        sel.cmContinue(null);
        // The controller is kept so the screen's lifecycle can be cycled below.
        ActivityController<RecordsNewOptionsAct> optsCtl = open(sel, RecordsNewOptionsAct.class);
        RecordsNewOptionsAct opts = optsCtl.get();
        // A period of 60 in the seconds unit is refused.
        enter(opts, PLACE, DESCRIPTION, "60", "3");
        opts.cmStartRecording(null);
        assertEquals("Invalid number in the period", ShadowToast.getTextOfLatestToast());
        // A count of 2271 is refused with a different toast.
        enter(opts, PLACE, DESCRIPTION, "10", "2271");
        opts.cmStartRecording(null);
        assertEquals("Number of records out of range", ShadowToast.getTextOfLatestToast());
        // Neither refusal started the communication screen.
        assertNull(shadowOf(opts).peekNextStartedActivity());
        enter(opts, PLACE, DESCRIPTION, "", "3");
        // Pausing and resuming with an empty period must not end or break the screen, because the
        // same opts is used afterwards.
        optsCtl.pause().stop().start().resume();            // leaving with an empty period
        enter(opts, PLACE, DESCRIPTION, "10", "3");
        opts.cmStartRecording(null);

        RecordsComunicationAct comm = communicate(opts);
        AlertDialog running = await(comm);
        // The first dialog reports the running recording; its positive button stops it.
        assertTrue(shadowOf(running).getMessage().toString().startsWith("4 records remaining"));
        running.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog unread = await(comm);
        // The second dialog covers the samples still in memory; confirming lets the new header
        // overwrite them.
        assertEquals("Overwrite this record without reading it?", shadowOf(unread).getMessage().toString());
        unread.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // No third dialog: the screen finishes once the header is written and the recording
        // started.
        assertNull(await(comm));
        // The screens close in the order they were opened, so each result reaches its parent.
        Host.close(comm, opts);
        Host.back(opts, sel);
        Host.back(sel, records);
        assertEquals("New record was started", Host.dialogMessage());

        // the header as the app wrote it, and its fields read back from the stand-in's memory
        byte[] header = dev.readMemory(4096, 325);
        assertArrayEquals(Arrays.copyOfRange(EEprom.data, 4096, 4096 + 325), header);
        assertEquals(0x17, header[0]);                      // pressure, temperature, flow, unicode
        // The place starts at header offset 4 and the description at offset 44, both UTF-16LE.
        assertEquals(PLACE, new String(header, 4, 2 * PLACE.length(), StandardCharsets.UTF_16LE));
        assertEquals(DESCRIPTION, new String(header, 44, 2 * DESCRIPTION.length(), StandardCharsets.UTF_16LE));
        // Offsets are written as absolute address minus 4096, the start of the header.
        assertEquals(10, header[4390 - 4096]);               // period: 10 s, 0 min, 0 h
        assertEquals(3, header[4399 - 4096]);                // count
        // Three records remain to be taken, equal to the count entered, so recording has started.
        assertEquals(3, dev.recordsLeft());                 // started
        // The end address is back at the start, so nothing from the stopped recording is left.
        assertEquals(RecordT650.ADR_RECORD_START, dev.recordEnd());
        // The app set the instrument's clock to the current time, allowing two minutes of drift.
        assertTrue(Math.abs(Duration.between(dev.getClock(), LocalDateTime.now()).getSeconds()) < 120);
    }

    @Test
    public void readRecordShowsHeaderAndSamplesErasesThemSavesAndSaysNoRecordsWhenEmpty() throws Exception {
        RecordsAct records = recordsScreen();
        LocalDateTime start = recordSamples(records);
        List<String> shown = readAndSave(records, "boiler");
        assertEquals("Successfully saved", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.file("Records/boiler.reco").isFile());
        // After a read, the record end is back at ADR_RECORD_START, so reading also erases the
        // record.
        assertEquals(RecordT650.ADR_RECORD_START, dev.recordEnd());    // erased in the instrument

        // Dates are shown without zero padding, for example 5.3.2026 style day.month.year.
        String today = String.format("%d.%d.%d", start.getDayOfMonth(), start.getMonthValue(), start.getYear());
        String medium = records.getString(R.string.water);
        // header; its temperature is the last sample's once temperatures are recorded (RecordT650)
        assertEquals(Arrays.asList("boiler.reco", PLACE, today, DESCRIPTION, "Generic GV DN 15", "3.5", medium,
                "Temperature [°F]", "131.9"),
                shown.subList(0, 9));
        // The kv of GV DN15 at presetting 3.5, read from the valve file.
        double kv = Host.kv("Generic/GV DN15.xml", PRESETTING);
        for (int i = 0; i < SAMPLES_PA.length; i++) {
            // Sample i is dated 10 * (i + 1) seconds after the start, because the first sample
            // comes one period in.
            LocalDateTime t = start.plusSeconds(10 * (i + 1));
            assertEquals(Arrays.asList(String.format("%d.%d.%d", t.getDayOfMonth(), t.getMonthValue(), t.getYear()),
                    String.format("%d:%02d:%02d", t.getHour(), t.getMinute(), t.getSecond()),
                    String.format("%.0f", kv * Math.sqrt(SAMPLES_PA[i] * 10)),       // l/h, water
                    String.format("%.1f", SAMPLES_PA[i] / 1000),                      // kPa
                    "131.9"),                                                         // °F
                    shown.subList(9 + 5 * i, 14 + 5 * i));
        }
        // 9 header texts and 5 per row; nothing else is shown.
        assertEquals(9 + 5 * SAMPLES_PA.length, shown.size());
        List<Double> saved = new ArrayList<>();
        // The saved file is read as UTF-16 and every Pressure element is collected in order.
        Matcher pressure = Pattern.compile("<Pressure>([^<]*)<").matcher(new String(Files.readAllBytes(
                Host.file("Records/boiler.reco").toPath()), StandardCharsets.UTF_16));
        while (pressure.find()) saved.add(Double.valueOf(pressure.group(1)));
        // Exact values show that every sample byte came back, including the fifth ending at the
        // last byte of a block.
        assertEquals(Arrays.asList(2000.0, 3000.0, 4500.0, 1250.0, 800.0), saved);     // every byte read back

        // saving where the file cannot be written says so
        records.cmRecordSaveAs(null);
        // A name inside a missing subfolder cannot be written, so saving fails with a toast.
        Host.type(records, RenameAct.class, R.id.editName, "missing/boiler");
        assertEquals("Save error", ShadowToast.getTextOfLatestToast());

        // nothing left in the instrument
        shadowOf(records).clickMenuItem(R.id.itemReadRecord);
        RecordsComunicationAct comm = communicate(records);
        // With nothing recorded, the communication screen finishes without a dialog.
        assertNull(await(comm));
        Host.close(comm, records);
        // RecordsAct reports that there was nothing to read.
        assertEquals("No records", Host.dialogMessage());
    }

    @Test
    public void openedRecordShowsWhatWasRead() throws Exception {
        RecordsAct read = recordsScreen();
        recordSamples(read);
        List<String> shown = readAndSave(read, "boiler");

        // A new MainAct and RecordsAct ensure what is shown comes only from the file.
        MainAct main = Host.startMain();
        main.cmRecords(null);
        RecordsAct records = Host.next(main, RecordsAct.class);
        shadowOf(records).clickMenuItem(R.id.itemOpenRecord);
        Host.pickFile(records, "boiler.reco");
        // The opened file shows exactly the texts that reading showed, so saving and loading keep
        // every header field and row.
        assertEquals(shown, screen(records));
    }

    @Test
    public void exportsAndMailStayDisabledUntilShownThenWriteAndSendTheFiles() throws Exception {
        RecordsAct records = recordsScreen();
        // Items are named as strings and resolved by id, so a failing assertion names the item.
        String[] exports = {"itemRecordExportAsCsv", "itemdExportAndMailRecordsAsCsv", "itemRecordExportAsXls",
                "itemdExportAndMailRecordsAsXls", "itemMailRecord"};
        for (String item : exports)
            assertFalse(item, menu(records).findItem(id(item)).isEnabled());
        recordSamples(records);
        List<String> shown = readAndSave(records, "boiler");
        for (String item : exports)
            assertTrue(item, menu(records).findItem(id(item)).isEnabled());

        File export = Host.file("Export");
        shadowOf(records).clickMenuItem(R.id.itemRecordExportAsCsv);
        // The export is named after the saved record, boiler.
        List<String> csv = Files.readAllLines(new File(export, "boiler.csv").toPath());
        assertEquals("Date\tTime\tFlow [l/h]\tPressure [kPa]\tTemperature [°F]", csv.get(0));
        // The first data line is the first table row joined with tabs.
        assertEquals(String.join("\t", shown.subList(9, 14)), csv.get(1));
        assertEquals(1 + SAMPLES_PA.length, csv.size());
        shadowOf(records).clickMenuItem(R.id.itemRecordExportAsXls);
        // Only a non-empty file is checked for the XLS.
        assertTrue(new File(export, "boiler.xls").length() > 0);

        assertMailed(records, R.id.itemdExportAndMailRecordsAsCsv, "/export/boiler.csv");
        assertMailed(records, R.id.itemdExportAndMailRecordsAsXls, "/export/boiler.xls");
        // The paths show exports shared from an export/ folder and the record from records/.
        assertMailed(records, R.id.itemMailRecord, "/records/boiler.reco");
    }

    // ---- a recording's connection type, flow only when recorded, the header temperature on Save ----

    @Test
    public void recordKeepsConnectionTypeFlowOnlyWhenRecordedAndHeaderTemperature() throws Exception {
        // 45 * 9 / 5 + 32 = 113.0 °F, the header temperature expected when temperature is not
        // recorded.
        Host.prefs("temperature", "45");                    // the medium at 45 °C: 113.0 °F
        RecordsAct records = recordsScreen();
        shadowOf(records).clickMenuItem(R.id.itemNewRecord);
        RecordNewSelectionAct sel = Host.next(records, RecordNewSelectionAct.class);
        check(sel, R.id.checkBoxTemperature, false);
        check(sel, R.id.checkBoxFlow, true);
        sel.cmSelectValve(null);
        SelectValveAct select = Host.next(sel, SelectValveAct.class);
        Host.select((Spinner) select.findViewById(R.id.spinnerManufacturers), "Other");
        Host.select((Spinner) select.findViewById(R.id.spinnerValves), "PC DN 50");
        // The connection type chosen here must stay with the recording and be used when its flows
        // are computed.
        Host.select((Spinner) select.findViewById(R.id.spinnerConnectionType), "P1P3");
        select.cmOk(null);
        Host.back(select, sel);
        sel.cmChangePresetting(null);
        Host.type(sel, ChangePresettingAct.class, R.id.editTextPresetting, "50");
        double[] pa = {30000, 10000, 36000, 22500};
        // The description "P1P3" only labels this record.
        start(records, sel, "Strojovna", "P1P3", pa.length);
        // Each setPressure before advanceClock(10) becomes one sample.
        for (double p : pa) dev.setPressure(p).advanceClock(10);
        List<String> shown = readAndSave(records, "pc");
        // PC DN 50 at 50 % between P1 and P3 passes 1500 l/h above its dpm, none below it
        assertEquals(Arrays.asList("1500", "---", "1500", "1500"), flows(shown, pa.length));
        // The last header text, just before the table, is the header temperature, here from
        // settings since no temperature was recorded.
        assertEquals("113.0", shown.get(shown.size() - 5 * pa.length - 1));
        shadowOf(records).clickMenuItem(R.id.itemOpenRecord);
        Host.pickFile(records, "pc.reco");
        // Reopening pc.reco shows the same flows, so the connection type and the flows survive the
        // file.
        assertEquals(shown, screen(records));

        // pressure and temperature alone: no flow, whatever valve the record before had
        shadowOf(records).clickMenuItem(R.id.itemNewRecord);
        sel = Host.next(records, RecordNewSelectionAct.class);
        check(sel, R.id.checkBoxTemperature, true);
        check(sel, R.id.checkBoxFlow, false);
        start(records, sel, "Strojovna", "dp", pa.length);
        for (double p : pa) dev.setPressure(p).advanceClock(10);
        // Without flow recorded, every flow cell is "0" although a valve was chosen before.
        assertEquals(Arrays.asList("0", "0", "0", "0"), flows(readAndSave(records, "dp"), pa.length));
    }

    /** The flow column of the last count table rows in shown. */
    private static List<String> flows(List<String> shown, int count) {
        List<String> flows = new ArrayList<>();
        // Rows have 5 texts: date, time, flow, pressure and temperature. Starting count rows from
        // the end and adding 2 gives each flow.
        for (int i = shown.size() - 5 * count; i < shown.size(); i += 5) flows.add(shown.get(i + 2));
        return flows;
    }

    // ---- the user and the instrument ----

    /** Pairs the stand-in, starts MainAct with temperatures in °F and opens Records. */
    private RecordsAct recordsScreen() throws Exception {
        Host.grantAll();
        dev = new T650StandIn().setTemperature(SAMPLE_C).start();
        // Unit "1" gives the °F labels and values these tests expect.
        Host.prefs("temperature_unit", "1");
        MainAct main = Host.startMain();
        main.cmRecords(null);
        return Host.next(main, RecordsAct.class);
    }

    /** New record of pressure, temperature and flow through GV DN15 at presetting 3.5, 5 samples 10 s apart. */
    private void startRecording(RecordsAct records, String place, String description) throws Exception {
        shadowOf(records).clickMenuItem(R.id.itemNewRecord);
        RecordNewSelectionAct sel = Host.next(records, RecordNewSelectionAct.class);
        // check only clicks when the state differs, so both boxes end up checked whatever the
        // defaults.
        check(sel, R.id.checkBoxTemperature, true);
        check(sel, R.id.checkBoxFlow, true);
        sel.cmChangePresetting(null);
        // Double.toString(3.5) gives "3.5", the text the header later shows.
        Host.type(sel, ChangePresettingAct.class, R.id.editTextPresetting, Double.toString(PRESETTING));
        start(records, sel, place, description, SAMPLES_PA.length);
    }

    /** Continues from the choices in sel to a recording of count samples 10 s apart, started in the stand-in. */
    private void start(RecordsAct records, RecordNewSelectionAct sel, String place, String description, int count)
            throws Exception {
        sel.cmContinue(null);
        RecordsNewOptionsAct opts = Host.next(sel, RecordsNewOptionsAct.class);
        // A period of 10 in seconds, so each advanceClock(10) takes one sample.
        enter(opts, place, description, "10", Integer.toString(count));
        opts.cmStartRecording(null);
        RecordsComunicationAct comm = communicate(opts);
        assertNull(await(comm));
        Host.close(comm, opts);
        Host.back(opts, sel);
        // Closing back to records leaves it ready for the next menu action.
        Host.back(sel, records);
    }

    /** Records the samples; returns the instrument's clock at the start. */
    private LocalDateTime recordSamples(RecordsAct records) throws Exception {
        startRecording(records, PLACE, DESCRIPTION);
        // Read after starting, because the app sets the instrument's clock during the start.
        LocalDateTime start = dev.getClock();
        for (double pa : SAMPLES_PA)
            dev.setPressure(pa).advanceClock(10);
        return start;
    }

    /** Read record, then Save As under name; returns the header and table shown. */
    private List<String> readAndSave(RecordsAct records, String name) throws Exception {
        shadowOf(records).clickMenuItem(R.id.itemReadRecord);
        RecordsComunicationAct comm = communicate(records);
        assertNull(await(comm));
        Host.close(comm, records);
        // RenameAct opens for Save As once the read finishes, and the typed name becomes the .reco
        // file name.
        Host.type(records, RenameAct.class, R.id.editName, name);
        return screen(records);
    }

    /** Starts RecordsComunicationAct asked for by parent and connects it to the stand-in. */
    private RecordsComunicationAct communicate(Activity parent) {
        RecordsComunicationAct comm = Host.next(parent, RecordsComunicationAct.class);
        Host.pickDevice(comm, dev);
        return comm;
    }

    /** Runs timers and replies until the screen finishes (null) or shows a new dialog. */
    private static AlertDialog await(Activity screen) throws InterruptedException {
        // The dialog already showing is remembered, so only one that appears after this call is
        // returned.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // A 15-second wall-clock limit stops a screen that never finishes or asks.
        long end = System.currentTimeMillis() + 15000;
        while (!screen.isFinishing()) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // A dialog counts only if it is new and still showing.
            if (dialog != null && dialog != before && dialog.isShowing()) return dialog;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("stuck at " + Host.texts(screen.getWindow().getDecorView()));
            // Queued work runs 50 ms forward, then the real sleep lets replies that come in real
            // time arrive.
            Host.idle(50);
            Thread.sleep(10);
        }
        return null;
    }

    /** Like Host.next, keeping the controller for the screen's later lifecycle. */
    private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
        // This consumes the next started intent, so it must be the screen just requested.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, as Host.next does, but the controller stays
        // available to the caller.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    private static void check(Activity screen, int id, boolean checked) {
        CheckBox box = screen.findViewById(id);
        // performClick toggles and fires the screen's listeners, which setChecked alone might not.
        if (box.isChecked() != checked) box.performClick();
    }

    private static void enter(RecordsNewOptionsAct opts, String place, String description, String period, String count) {
        ((EditText) opts.findViewById(R.id.editTextPlace)).setText(place);
        ((EditText) opts.findViewById(R.id.editTextDescription)).setText(description);
        ((EditText) opts.findViewById(R.id.editTextPeriodOfRecords)).setText(period);
        ((Spinner) opts.findViewById(R.id.spinnerPeriodTypeHHMMSS)).setSelection(0);     // seconds
        ((EditText) opts.findViewById(R.id.editTextNumberOfRecords)).setText(count);
    }

    /** The record tab's texts, then each table row's. */
    private static List<String> screen(RecordsAct records) {
        List<String> texts = new ArrayList<>();
        for (String s : Host.texts(records.findViewById(R.id.tab1)))
            if (!Arrays.asList("File", "Place", "Date", "Description", "Valve", "Presetting", "Medium").contains(s))
                texts.add(s);
        ListView list = records.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.addAll(Host.texts(list.getAdapter().getView(i, null, list)));
        return texts;
    }

    private static Menu menu(RecordsAct records) {
        // A fresh RoboMenu built by the activity's own callbacks, in framework order, reflects the
        // current enabling.
        Menu menu = new RoboMenu(records);
        records.onCreateOptionsMenu(menu);
        records.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static int id(String name) {
        // Looks up the generated id by its resource name in the app's package.
        return Host.app().getResources().getIdentifier(name, "id", Host.app().getPackageName());
    }

    private static void assertMailed(RecordsAct records, int item, String path) {
        // Clicking the item both writes or selects the file and sends it; only the sent Uri's path
        // is checked.
        shadowOf(records).clickMenuItem(item);
        assertEquals(path, Host.sent(records).getPath());
    }
}
