package cz.peltetix.android.T650;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class QuickRecordsTest {

    /** Main -> Measure, connected to the stand-in through DeviceListActivity, with a first reading shown. */
    private static MeasureAct measureWithReading(MainAct main, T650StandIn dev) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        main.cmMeasure(null);
        MeasureAct measure = Host.next(main, MeasureAct.class);
        DeviceListActivity list = Host.next(measure, DeviceListActivity.class);
        list.setResult(Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, dev.getMac()));
        list.finish();
        Host.back(list, measure);
        for (int i = 0; i < 500 && !measure.findViewById(R.id.buttonQuickRecord).isEnabled(); i++) {
            Host.idle(50);
            Thread.sleep(10);
        }
        assertTrue("no reading", measure.findViewById(R.id.buttonQuickRecord).isEnabled());
        return measure;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Document xml(File f) throws Exception {
        try (FileInputStream in = new FileInputStream(f)) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
    }

    private static String field(Element record, String tag) {
        return record.getElementsByTagName(tag).item(0).getTextContent();
    }

    /** Job 1: a quick record from Measure, edited and saved; a second one follows in the same file. */
    @Test
    public void quickRecordFromMeasure() throws Exception {
        Host.grantAll();
        T650StandIn dev = new T650StandIn().setPressure(1234.5).start();
        MainAct main = Host.startMain();
        MeasureAct measure = measureWithReading(main, dev);

        measure.findViewById(R.id.buttonQuickRecord).performClick();
        QuickRecordAct qr = Host.next(measure, QuickRecordAct.class);
        assertEquals("0.012", text(qr, R.id.textViewPressure));          // 1234.5 Pa in bar
        System.out.println("measure flow " + text(measure, R.id.textViewFlow));
        assertEquals("Generic GV DN 15", text(qr, R.id.textViewValve));
        assertEquals("5.0", text(qr, R.id.textViewPresetting));
        assertTrue(text(qr, R.id.textViewDateAndTime).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));

        qr.findViewById(R.id.buttonChangeRequestedFlow).performClick();
        SetRequestedFlowAct rf = Host.next(qr, SetRequestedFlowAct.class);
        ((EditText) rf.findViewById(R.id.editTextFlow)).setText("100");
        rf.cmOk(null);
        Host.back(rf, qr);
        qr.findViewById(R.id.buttonChangeInitialPresetting).performClick();
        ChangePresettingAct cp = Host.next(qr, ChangePresettingAct.class);
        ((EditText) cp.findViewById(R.id.editTextPresetting)).setText("3");
        cp.cmOk(null);
        Host.back(cp, qr);
        qr.findViewById(R.id.buttonSelectFilename).performClick();
        RenameAct rn = Host.next(qr, RenameAct.class);
        ((EditText) rn.findViewById(R.id.editName)).setText("site");
        rn.cmOk(null);
        Host.back(rn, qr);
        ((EditText) qr.findViewById(R.id.editTextDescription)).setText("Riser 1");
        for (String s : Host.texts(qr.getWindow().getDecorView())) System.out.println(s);
        qr.findViewById(R.id.buttonOk).performClick();
        assertTrue(qr.isFinishing());
        Host.back(qr, measure);

        measure.findViewById(R.id.buttonQuickRecord).performClick();
        qr = Host.next(measure, QuickRecordAct.class);
        for (String s : Host.texts(qr.getWindow().getDecorView())) System.out.println(s);
        ((EditText) qr.findViewById(R.id.editTextDescription)).setText("Riser 2");
        qr.findViewById(R.id.buttonOk).performClick();
        Host.back(qr, measure);
        File f = new File(Host.app().getExternalFilesDir(null), "QuickRecords/site.qrec");
        byte[] b = java.nio.file.Files.readAllBytes(f.toPath());
        System.out.println(new String(b, "UTF-16"));
        for (int i = 0; i < 8; i++) System.out.print(b[i] + " ");
        NodeList records = xml(f).getDocumentElement().getElementsByTagName("QuickRecord");
        System.out.println(records.getLength());
    }
}
