/*
 * Robolectric tests that drive the quick-record flow end to end and check screens, toasts and
 * written files. MeasureAct takes a reading from a T650StandIn, QuickRecordAct appends it as a
 * QuickRecord element to an XML file under QuickRecords, and QuickRecordsDatabaseAct reads such
 * files back into a table. The database screen also switches file through FileDialogAct and
 * exports or mails CSV and XLS copies under Export. The helpers write fixture files and
 * preferences before the database screen starts, because it loads the file named by
 * quick_record_filename when it opens. Every test calls Host.grantAll first and starts from
 * MainAct.
 */
package cz.peltetix.android.T650;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class QuickRecordsTest {

    /**
     * Folder, relative to Host.file, that the fixtures are written to and that the app saves quick
     * records into.
     */
    private static final String DIR = "QuickRecords";

    /** Main -> Measure, connected to the stand-in through DeviceListActivity, with a first reading shown. */
    private static MeasureAct measureWithReading(MainAct main, T650StandIn dev) throws Exception {
        // Host.next picks up the activity that cmMeasure started, so this call has to come first.
        main.cmMeasure(null);
        MeasureAct measure = Host.next(main, MeasureAct.class);
        Host.pickDevice(measure, dev);
        Host.waitFor("reading", () -> measure.findViewById(R.id.buttonQuickRecord).isEnabled());
        return measure;
    }

    /** A record as QuickRecordAct writes it (valve Generic GV DN15, presettings 3 and 5). */
    private static String record(String description, double pa, double flow, double requested, String time) {
        // Doubles are concatenated with Java's default formatting, so record("First", 1500, 2500,
        // 2000, ...) writes <Pressure>1500.0</Pressure> and
        // <Requested_Flow>2000.0</Requested_Flow>.
        return "<QuickRecord><Device>T650</Device><Version>1.0</Version><Description>" + description
                + "</Description><Pressure>" + pa + "</Pressure><Flow>" + flow + "</Flow><Requested_Flow>"
                + requested + "</Requested_Flow><Manufacturer>Generic</Manufacturer><Valve_File>GV DN15.xml"
                + "</Valve_File><Connection_Type>12</Connection_Type><Init_Presetting>3.0</Init_Presetting>"
                + "<Presetting>5.0</Presetting><IsDirectKv>0</IsDirectKv><DirectKv>1.0</DirectKv>"
                + "<Date>01.02.2026</Date><Time>" + time + "</Time></QuickRecord>";
    }

    private static File writeRecords(String name, String... records) throws Exception {
        // The file has to sit in DIR, because that is where the database screen and FileDialogAct
        // look.
        File f = Host.file(DIR + "/" + name);
        // The folder may not exist yet in a fresh test file system, and Files.write does not
        // create parents.
        f.getParentFile().mkdirs();
        // The declared encoding matches the bytes written below, and Java's UTF_16 encoder puts a
        // byte-order mark in front, so an XML parser can detect the encoding either way.
        String xml = "<?xml version='1.0' encoding='UTF-16' standalone='yes' ?>\n<All>" + String.join("\n", records) + "\n</All>";
        Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_16));
        return f;
    }

    /** A file named as a quick record that holds no record. */
    private static void notRecord() throws Exception {
        // Plain UTF-8 text with the .qrec extension, so FileDialogAct lists it and only its
        // content can make the reader reject it.
        Files.write(Host.file(DIR + "/notes.qrec").toPath(), "Description;Flow\nnot a record\n".getBytes(StandardCharsets.UTF_8));
    }

    /** Units m3/h and Pa, and the file the database opens at start. */
    private static void settings(String lastFile) {
        // Arguments are key/value pairs, with all values as strings.
        Host.prefs("flow_unit", "2", "pressure_unit", "0", "quick_record_filename", lastFile);
    }

    private static QuickRecordsDatabaseAct openDatabase(MainAct main) {
        main.cmDatabaseOfQuickRecords(null);
        return Host.next(main, QuickRecordsDatabaseAct.class);
    }

    /** The table rows as the list adapter of the database shows them. */
    private static List<List<String>> rows(QuickRecordsDatabaseAct db) {
        // Rows are read through the adapter rather than the visible children, so every row counts
        // even without a layout pass.
        ListView list = db.findViewById(R.id.list);
        List<List<String>> rows = new ArrayList<>();
        // getView with a null convertView inflates a new row for each position, and Host.texts
        // collects its texts in column order.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(Host.texts(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    /** Menu "Open", then a click on the entry called name in FileDialogAct. */
    private static void open(QuickRecordsDatabaseAct db, String name) {
        shadowOf(db).clickMenuItem(R.id.itemOpenRecord);
        Host.pickFile(db, name);
    }

    /** A menu item that asks RenameAct for a name; the user types name. Returns the suggested name. */
    private static String export(QuickRecordsDatabaseAct db, int item, String name) {
        // Host.next below relies on this menu item starting RenameAct.
        shadowOf(db).clickMenuItem(item);
        RenameAct rn = Host.next(db, RenameAct.class);
        // The suggested name is read before it is overwritten; the tests expect it to be the
        // loaded file's base name with the export's extension.
        String suggested = Host.text(rn, R.id.editName);
        ((EditText) rn.findViewById(R.id.editName)).setText(name);
        rn.cmOk(null);
        // Returning to db delivers RenameAct's result, which is what makes the export happen.
        Host.back(rn, db);
        return suggested;
    }

    private static boolean[] exportItemsEnabled(QuickRecordsDatabaseAct db) {
        // A fresh RoboMenu is filled by the activity itself, so the check sees the items the
        // activity creates.
        Menu menu = new RoboMenu(db);
        db.onCreateOptionsMenu(menu);
        // Both callbacks run in the order the framework uses, so any enabling done while preparing
        // the menu is included.
        db.onPrepareOptionsMenu(menu);
        // The order of ids fixes the order of the returned flags: CSV, mail CSV, XLS, mail XLS.
        int[] ids = {R.id.itemRecordExportAsCsv, R.id.itemdExportAndMailRecordsAsCsv, R.id.itemRecordExportAsXls,
                R.id.itemdExportAndMailRecordsAsXls};
        boolean[] enabled = new boolean[ids.length];
        for (int i = 0; i < ids.length; i++) enabled[i] = menu.findItem(ids[i]).isEnabled();
        return enabled;
    }

    /** The ACTION_SEND in the chooser the activity started: its stream is a provider Uri that resolves to f. */
    private static void assertMailed(Activity a, File f) throws Exception {
        // Host.sent gives the stream Uri of the last ACTION_SEND.
        Uri uri = Host.sent(a);
        // The existence check comes first, so a missing export fails with the file's path rather
        // than a cursor error.
        assertTrue(f + " missing", f.exists());
        // the provider's own answer for the Uri names the file and gives its size
        try (Cursor c = Host.app().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(f.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // Comparing the size as well as the name shows the Uri resolves to this exact file and
            // not just a file with the same name.
            assertEquals(f.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    /** a quick record from Measure, edited and saved; a second one follows in the same file. */
    @Test
    public void quickRecordFromMeasure() throws Exception {
        Host.grantAll();
        // 1234.5 Pa is the pressure the first saved record must carry, within 0.5.
        T650StandIn dev = new T650StandIn().setPressure(1234.5).start();
        MainAct main = Host.startMain();
        MeasureAct measure = measureWithReading(main, dev);

        measure.findViewById(R.id.buttonQuickRecord).performClick();
        QuickRecordAct qr = Host.next(measure, QuickRecordAct.class);
        assertEquals(Host.text(measure, R.id.textViewPressure), Host.text(qr, R.id.textViewPressure)); // kPa in both
        assertEquals(Host.text(measure, R.id.textViewFlow), Host.text(qr, R.id.textViewFlow));
        // The default valve, presetting 5.0 and the date and time are taken without any user
        // input.
        assertEquals("Generic GV DN 15", Host.text(qr, R.id.textViewValve));
        assertEquals("5.0", Host.text(qr, R.id.textViewPresetting));
        // Kept so it can be compared with the Date and Time elements joined by a space.
        String shown = Host.text(qr, R.id.textViewDateAndTime);

        // Each button starts a sub-activity, and Host.type fills its field and returns the result
        // to qr before the next button is pressed.
        qr.findViewById(R.id.buttonChangeRequestedFlow).performClick();
        Host.type(qr, SetRequestedFlowAct.class, R.id.editTextFlow, "100");
        qr.findViewById(R.id.buttonChangeInitialPresetting).performClick();
        Host.type(qr, ChangePresettingAct.class, R.id.editTextPresetting, "3");
        qr.findViewById(R.id.buttonSelectFilename).performClick();
        Host.type(qr, RenameAct.class, R.id.editName, "site");
        ((EditText) qr.findViewById(R.id.editTextDescription)).setText("Riser 1");
        // Requested flow 100 l/h makes the deviation in percent equal the flow number, for example
        // 87 l/h gives 87 / 100 * 100 = 87.
        assertEquals("100", Host.text(qr, R.id.textViewRequestedFlow));
        assertEquals(Host.text(measure, R.id.textViewFlow), Host.text(qr, R.id.textViewFlowDeviance));   // flow / 100 l/h in %
        assertEquals("3.0", Host.text(qr, R.id.textViewInitialPresetting));
        assertEquals("site.qrec", Host.text(qr, R.id.textViewFilename));
        qr.findViewById(R.id.buttonOk).performClick();
        // OK finishes the screen, so Host.back can hand control back to measure.
        assertTrue(qr.isFinishing());
        Host.back(qr, measure);

        // the second record: same file and description from the settings, only the description changed
        measure.findViewById(R.id.buttonQuickRecord).performClick();
        qr = Host.next(measure, QuickRecordAct.class);
        // The filename chosen for the first record is kept for the next quick record.
        assertEquals("site.qrec", Host.text(qr, R.id.textViewFilename));
        ((EditText) qr.findViewById(R.id.editTextDescription)).setText("Riser 2");
        qr.findViewById(R.id.buttonOk).performClick();
        Host.back(qr, measure);

        NodeList records;
        try (FileInputStream in = new FileInputStream(Host.file(DIR + "/site.qrec"))) {
            // The default DocumentBuilder detects the UTF-16 encoding from the byte-order mark and
            // declaration, so the file is read as written.
            records = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("QuickRecord");
        }
        // Two elements show that the second OK appended to site.qrec instead of replacing it.
        assertEquals(2, records.getLength());
        Element first = (Element) records.item(0);
        assertEquals("Riser 1", first.getElementsByTagName("Description").item(0).getTextContent());
        assertEquals("Riser 2", ((Element) records.item(1)).getElementsByTagName("Description").item(0).getTextContent());
        double flow = Double.parseDouble(first.getElementsByTagName("Flow").item(0).getTextContent());
        // The stored flow rounded with %1.0f equals Measure's flow text, so the file keeps the
        // same unit and value that Measure shows.
        assertEquals(Host.text(measure, R.id.textViewFlow), String.format("%1.0f", flow));
        assertEquals(1234.5, Double.parseDouble(first.getElementsByTagName("Pressure").item(0).getTextContent()), 0.5);
        // The requested flow typed as "100" is stored as a double, hence "100.0".
        assertEquals("100.0", first.getElementsByTagName("Requested_Flow").item(0).getTextContent());
        assertEquals("3.0", first.getElementsByTagName("Init_Presetting").item(0).getTextContent());
        assertEquals("5.0", first.getElementsByTagName("Presetting").item(0).getTextContent());
        assertEquals(shown, first.getElementsByTagName("Date").item(0).getTextContent() + " "
                + first.getElementsByTagName("Time").item(0).getTextContent());

        // the app's own reader takes both records back
        measure.finish();
        Host.close(measure, main);
        // It opens site.qrec because saving the quick records left that name as the last file.
        QuickRecordsDatabaseAct db = openDatabase(main);
        List<List<String>> rows = rows(db);
        assertEquals(2, rows.size());
        assertEquals("Riser 1", rows.get(0).get(0));
        assertEquals("Riser 2", rows.get(1).get(0));
        // Column 3 is the deviation; the second record kept a requested flow of 100, so it equals
        // the flow to the nearest unit.
        assertEquals(String.format("%1.0f", flow / 100 * 100), rows.get(1).get(3));
        dev.stop();
    }

    /** the last file at start, in the chosen units; "Open" lists folders, "..", files and opens one. */
    @Test
    public void databaseOpensLastAndChosenFile() throws Exception {
        Host.grantAll();
        // With m3/h and Pa this row shows 2000 l/h as 2.0, 2500 as 2.5, a deviation of 2500 / 2000
        // * 100 = 125 and 1500 Pa.
        writeRecords("a.qrec", record("First", 1500, 2500, 2000, "10:00:00"));
        File b = writeRecords("b.qrec", record("B1", 2000, 1000, 0, "11:00:00"), record("B2", 3000, 500, 1000, "11:30:00"));
        // A fixed modification time lets the test format the expected "Last change" text itself,
        // with the same pattern and the default time zone.
        b.setLastModified(1767225600000L);
        // An empty folder shows that folders are listed, and listed before the files.
        Host.file(DIR + "/older").mkdirs();
        settings("a.qrec");
        // Only a.qrec is loaded at start, because settings named it.
        QuickRecordsDatabaseAct db = openDatabase(Host.startMain());

        // The header labels are read from the parent of the description label, which holds the
        // whole header row.
        assertEquals(Arrays.asList("Description", "Requested flow [m3/h]", "Flow [m3/h]", "Deviation [%]", "Valve",
                "Initial presetting", "Presetting", "Date", "Time", "Pressure [Pa]"),
                Host.texts((View) db.findViewById(R.id.textViewDescription).getParent()));
        assertEquals(Arrays.asList(Arrays.asList("First", "2.0", "2.5", "125", "Generic GV DN 15", "3.0", "5.0",
                "01.02.2026", "10:00:00", "1500")), rows(db));

        shadowOf(db).clickMenuItem(R.id.itemOpenRecord);
        FileDialogAct fd = Host.next(db, FileDialogAct.class);
        ListView list = fd.getListView();
        List<String> entries = new ArrayList<>();
        // Every entry gives two texts, a name and a subtitle, so entry k starts at index 2k.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            entries.addAll(Host.texts(list.getAdapter().getView(i, null, list)));
        String date = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss").format(new Date(1767225600000L));
        // a.qrec's subtitle at index 5 is skipped, since its time is whenever the test wrote it.
        assertEquals(Arrays.asList("..", "Parent directory", "older", "Folder", "a.qrec"), entries.subList(0, 5));
        assertEquals(Arrays.asList("b.qrec", "Last change: " + date), entries.subList(6, 8));
        // Position 3 is b.qrec, after "..", older and a.qrec.
        list.performItemClick(null, 3, 3);
        Host.back(fd, db);

        // The toast confirms the load happened in db after FileDialogAct returned.
        assertEquals("Successfully opened", ShadowToast.getTextOfLatestToast());
        List<List<String>> rows = rows(db);
        assertEquals(2, rows.size());
        // A requested flow of 0 gives "0.0" and an empty deviation instead of a division result.
        assertEquals(Arrays.asList("B1", "0.0", "1.0", "", "Generic GV DN 15", "3.0", "5.0", "01.02.2026",
                "11:00:00", "2000"), rows.get(0));
        // For B2, 500 l/h against 1000 l/h requested gives 50 %.
        assertEquals(Arrays.asList("B2", "1.0", "0.5", "50"), rows.get(1).subList(0, 4));
    }

    /** The cells of an XLS file as XLSWriter writes them: BOF, CODEPAGE, LABEL records (row, col, xf, length, text), EOF. */
    private static List<List<String>> xlsCells(File f) throws Exception {
        // All XLS fields are little-endian, so each getShort reads one two-byte field.
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0x0809, in.getShort());
        // 8 is the BOF body length that the reads below consume: the version short is skipped
        // inside getInt, and the next getInt skips the last four bytes.
        assertEquals(8, in.getShort());
        // The upper 16 bits of this int hold the second field of the BOF body.
        assertEquals(0x0010, in.getInt() >>> 16);                           // worksheet
        in.getInt();
        // The record id 0x0042 and length 2 are read as one int, id in the low half because of the
        // byte order.
        assertEquals(0x00020042, in.getInt());                              // CODEPAGE
        // The code page value goes with decoding the labels as windows-1250 below.
        assertEquals(1250, in.getShort());
        List<List<String>> rows = new ArrayList<>();
        int id;
        // Reading continues for as long as record ids are LABEL; the first other id has to be EOF.
        while ((id = in.getShort()) == 0x0204) {
            // Java evaluates these declarators left to right, so length, row and column are read
            // in file order.
            int len = in.getShort(), row = in.getShort(), col = in.getShort();
            assertEquals(0, in.getShort());
            byte[] text = new byte[in.getShort()];
            // The record length counts row, column, xf and string length, 2 bytes each, plus the
            // text, so 8 + text length.
            assertEquals(8 + text.length, len);
            in.get(text);
            // A new row is added only when row equals the current count, so rows must come in
            // order with no gaps.
            if (row == rows.size()) rows.add(new ArrayList<>());
            // The column must equal the cells already in the row, so cells come left to right and
            // none is skipped.
            assertEquals(rows.get(row).size(), col);
            rows.get(row).add(new String(text, "windows-1250"));
        }
        assertEquals(0x000A, id);                                            // EOF
        assertEquals(0, in.getShort());
        // Nothing may follow the EOF record.
        assertFalse(in.hasRemaining());
        return rows;
    }

    /** exports disabled until a file is loaded; then CSV and XLS under Export/ with header and rows. */
    @Test
    public void exportCsvAndXls() throws Exception {
        Host.grantAll();
        writeRecords("a.qrec", record("First", 1500, 2500, 2000, "10:00:00"), record("Second", 800, 1000, 0, "10:05:00"));
        notRecord();
        // none.qrec does not exist, so the screen opens with no file loaded.
        settings("none.qrec");
        QuickRecordsDatabaseAct db = openDatabase(Host.startMain());
        // A new boolean[4] is all false: every export item is disabled.
        assertArrayEquals(new boolean[4], exportItemsEnabled(db));
        open(db, "notes.qrec");
        assertEquals("Opening error", ShadowToast.getTextOfLatestToast());
        // A failed open does not enable the exports.
        assertArrayEquals(new boolean[4], exportItemsEnabled(db));
        open(db, "a.qrec");
        assertArrayEquals(new boolean[] {true, true, true, true}, exportItemsEnabled(db));

        // The suggested name is taken from the loaded a.qrec, not from the typed report.csv.
        assertEquals("a.csv", export(db, R.id.itemRecordExportAsCsv, "report.csv"));
        assertEquals("Successfully saved", ShadowToast.getTextOfLatestToast());
        // The CSV header differs from the screen header: Deviation has no unit, and the pressure
        // has a longer label.
        List<String> header = Arrays.asList("Description", "Requested flow [m3/h]", "Flow [m3/h]", "Deviation",
                "Valve", "Initial presetting", "Presetting", "Date", "Time", "Differential pressure across valve [Pa]");
        List<List<String>> expected = Arrays.asList(header,
                Arrays.asList("First", "2.0", "2.5", "125", "Generic GV DN 15", "3.0", "5.0", "01.02.2026", "10:00:00", "1500"),
                Arrays.asList("Second", "0.0", "1.0", "", "Generic GV DN 15", "3.0", "5.0", "01.02.2026", "10:05:00", "800"));
        List<List<String>> csv = new ArrayList<>();
        for (String line : Files.readAllLines(Host.file("Export/report.csv").toPath()))
            csv.add(Arrays.asList(line.split("\t", -1)));
        assertEquals(expected, csv);

        assertEquals("a.xls", export(db, R.id.itemRecordExportAsXls, "report.xls"));
        // The XLS holds exactly the same cells as the CSV, header included.
        assertEquals(expected, xlsCells(Host.file("Export/report.xls")));
    }

    /** export and mail (CSV, XLS) attach the export; "Send record" after either still attaches the record file. */
    @Test
    public void exportAndMailThenSendRecord() throws Exception {
        Host.grantAll();
        File a = writeRecords("a.qrec", record("First", 1500, 2500, 2000, "10:00:00"));
        settings("a.qrec");
        QuickRecordsDatabaseAct db = openDatabase(Host.startMain());

        export(db, R.id.itemdExportAndMailRecordsAsCsv, "mail.csv");
        // Export and mail writes the export and attaches that file.
        assertMailed(db, Host.file("Export/mail.csv"));
        shadowOf(db).clickMenuItem(R.id.itemRecordSend);
        // Send record then attaches a.qrec, so mailing an export does not change which file counts
        // as the record.
        assertMailed(db, a);

        export(db, R.id.itemdExportAndMailRecordsAsXls, "mail.xls");
        assertMailed(db, Host.file("Export/mail.xls"));
        shadowOf(db).clickMenuItem(R.id.itemRecordSend);
        assertMailed(db, a);
    }

    /** a file that is not a quick-record file gives the opening error and leaves the table and its file as they were. */
    @Test
    public void openingOtherFileKeepsTable() throws Exception {
        Host.grantAll();
        File a = writeRecords("a.qrec", record("First", 1500, 2500, 2000, "10:00:00"));
        notRecord();
        settings("a.qrec");
        QuickRecordsDatabaseAct db = openDatabase(Host.startMain());
        List<List<String>> before = rows(db);
        // The loaded file has one record, so an unchanged table is easy to tell apart.
        assertEquals(1, before.size());

        open(db, "notes.qrec");
        assertEquals("Opening error", ShadowToast.getTextOfLatestToast());
        assertEquals(before, rows(db));
        // "Send record" and the export names still follow the file loaded
        shadowOf(db).clickMenuItem(R.id.itemRecordSend);
        // The failed open left a.qrec as the current file for sending.
        assertMailed(db, a);
        assertEquals("a.csv", export(db, R.id.itemRecordExportAsCsv, "report.csv"));
    }
}
