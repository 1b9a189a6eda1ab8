package cz.peltetix.android.T650;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;

@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {

    private static Document xml(File f) throws Exception {
        try (FileInputStream in = new FileInputStream(f)) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
    }

    private static String field(Document d, String tag, int i) {
        return d.getElementsByTagName(tag).item(i).getTextContent();
    }

    /** The user types a name into RenameAct (started by parent) and confirms it. */
    private static RenameAct name(Activity parent, String name) throws Exception {
        return Host.type(parent, RenameAct.class, R.id.editName, name);
    }

    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);
    }

    /** The user picks a manufacturer, its valve group (if it has groups) and a valve in SelectValveAct. */
    private static void pickValve(Activity parent, String manufacturer, String group, String valve) {
        SelectValveAct s = Host.next(parent, SelectValveAct.class);
        Host.select((Spinner) s.findViewById(R.id.spinnerManufacturers), manufacturer);
        if (group != null) Host.select((Spinner) s.findViewById(R.id.spinnerGroups), group);
        Host.select((Spinner) s.findViewById(R.id.spinnerValves), valve);
        s.cmOk(null);
        Host.back(s, parent);
    }

    /** MeasureAct started by parent connects to the stand-in; the user saves its first reading. */
    private static void measure(Activity parent, T650StandIn dev) throws Exception {
        MeasureAct m = Host.next(parent, MeasureAct.class);
        Host.pickDevice(m, dev);
        Host.waitFor("reading", () -> m.findViewById(R.id.buttonOk).isEnabled());
        m.cmOk(null);
        Host.closeLink(m, parent, dev);
    }

    /** Main -> Projects on a fresh phone: the new project gets its name first. */
    private static ProjectsAct newProjects(MainAct main, String name) throws Exception {
        main.cmProjects(null);
        ProjectsAct p = Host.next(main, ProjectsAct.class);
        name(p, name);
        return p;
    }

    /** New, Save, Save As, Rename, Open; the recent project opens at start. */
    @Test
    public void projectFiles() throws Exception {
        Host.grantAll();
        MainAct main = Host.startMain();
        ProjectsAct p = newProjects(main, "Alpha");
        p.findViewById(R.id.textInputPressure).performClick();
        Host.type(p, ChangeInputPressureAct.class, R.id.editTextPressure, "123.4");
        shadowOf(p).clickMenuItem(R.id.itemSaveProject);
        assertEquals("Successfully saved", ShadowToast.getTextOfLatestToast());
        Document d = xml(new File(Host.file("Projects"), "Alpha.proj"));
        assertEquals("Alpha", field(d, "Name", 0));
        assertEquals(123400.0, Double.parseDouble(field(d, "Input_Pressure", 0)), 0.1);

        // Save As onto an existing name asks before overwriting it
        shadowOf(p).clickMenuItem(R.id.itemSaveAsProject);
        RenameAct r = name(p, "Alpha");
        assertEquals("File Alpha already exists", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        yes();
        Host.back(r, p);
        assertEquals("Alpha.proj", Host.text(p, R.id.textFileName));

        // New on a changed project asks to save first; the new project's name is left unset
        p.findViewById(R.id.checkBoxCommonValve).performClick();
        shadowOf(p).clickMenuItem(R.id.itemNewProject);
        assertEquals("Would you like to save it?", Host.dialogMessage());
        yes();
        RenameAct unnamed = Host.next(p, RenameAct.class);
        unnamed.finish();
        Host.back(unnamed, p);
        assertEquals("1", field(xml(new File(Host.file("Projects"), "Alpha.proj")), "Use_Main_Valve", 0));
        assertEquals("0.0", Host.text(p, R.id.textInputPressure));

        // Open on the unsaved new project: save it as Gamma, then the file dialog opens
        shadowOf(p).clickMenuItem(R.id.itemOpenProject);
        assertEquals("Would you like to save it?", Host.dialogMessage());
        yes();
        name(p, "Gamma");
        assertTrue(new File(Host.file("Projects"), "Gamma.proj").exists());
        Host.pickFile(p, "Alpha.proj");
        assertEquals("Alpha", Host.text(p, R.id.buttonProjectName));
        assertEquals("123.4", Host.text(p, R.id.textInputPressure));

        // Rename, then Save writes the new file
        p.findViewById(R.id.buttonProjectName).performClick();
        name(p, "Delta");
        shadowOf(p).clickMenuItem(R.id.itemSaveProject);
        assertEquals("Delta", field(xml(new File(Host.file("Projects"), "Delta.proj")), "Name", 0));

        // At start the recent project opens
        main.cmProjects(null);
        ProjectsAct again = Host.next(main, ProjectsAct.class);
        assertEquals("Delta", Host.text(again, R.id.buttonProjectName));
        assertEquals("123.4", Host.text(again, R.id.textInputPressure));

        // A file that cannot be written shows the save error
        for (File f : Host.file("Projects").listFiles()) f.delete();
        Host.file("Projects").delete();
        shadowOf(again).clickMenuItem(R.id.itemSaveProject);
        assertEquals("Save error", ShadowToast.getTextOfLatestToast());
    }

    /** input pressure typed (range checked) and measured; the common valve and its presettings. */
    @Test
    public void projectTab() throws Exception {
        Host.grantAll();
        T650StandIn dev = new T650StandIn().setPressure(45678).start();
        MainAct main = Host.startMain();
        ProjectsAct p = newProjects(main, "P");
        p.findViewById(R.id.textInputPressure).performClick();
        ChangeInputPressureAct c = Host.type(p, ChangeInputPressureAct.class, R.id.editTextPressure, "2300");
        assertEquals("Value is greater than the maximum", ShadowToast.getTextOfLatestToast());
        ((EditText) c.findViewById(R.id.editTextPressure)).setText("-250");
        c.cmOk(null);
        assertEquals("Value is less than the minimum", ShadowToast.getTextOfLatestToast());
        assertFalse(c.isFinishing());
        ((EditText) c.findViewById(R.id.editTextPressure)).setText("150");
        c.cmOk(null);
        Host.back(c, p);
        assertEquals("150.0", Host.text(p, R.id.textInputPressure));
        assertEquals("Entered manually", Host.text(p, R.id.textViewProjectStatus));

        p.cmProjectMeasureInputPressure(null);
        measure(p, dev);
        assertEquals("45.7", Host.text(p, R.id.textInputPressure));
        assertEquals("Measured", Host.text(p, R.id.textViewProjectStatus));

        // the common valve, then a branch valve of another manufacturer
        assertEquals(View.GONE, p.findViewById(R.id.textProjectValve).getVisibility());
        p.findViewById(R.id.checkBoxCommonValve).performClick();
        assertEquals(View.VISIBLE, p.findViewById(R.id.textProjectValve).getVisibility());
        p.findViewById(R.id.textProjectValve).performClick();
        pickValve(p, "Generic", "Step valves", "GS DN 20");
        p.tabHost.setCurrentTab(1);
        p.findViewById(R.id.textValve).performClick();
        pickValve(p, "Other", null, "FR DN 15");
        p.tabHost.setCurrentTab(0);
        assertEquals("Generic GS DN 20", Host.text(p, R.id.textProjectValve));

        // the common valve's presettings are edited in its own range (GS DN20: 1 to 6)
        p.findViewById(R.id.textProjectInitialPresetting).performClick();
        ChangePresettingAct cp = Host.type(p, ChangePresettingAct.class, R.id.editTextPresetting, "7");
        assertEquals("Value is greater than the maximum", ShadowToast.getTextOfLatestToast());
        assertEquals("Manufacturer: Generic", Host.text(cp, R.id.textViewManufacturer));
        assertEquals("Max: 6.0", Host.text(cp, R.id.textViewMaxPresetting));
        ((EditText) cp.findViewById(R.id.editTextPresetting)).setText("3");
        cp.cmOk(null);
        Host.back(cp, p);
        assertEquals("3", Host.text(p, R.id.textProjectInitialPresetting));
        p.findViewById(R.id.textProjectPresetting).performClick();
        Host.type(p, ChangePresettingAct.class, R.id.editTextPresetting, "6");
        assertEquals("6", Host.text(p, R.id.textProjectPresetting));

        // and the branch's presetting in the branch valve's range (FR DN15: 1 to 5)
        p.tabHost.setCurrentTab(1);
        p.findViewById(R.id.textPresetting).performClick();
        ChangePresettingAct bp = Host.type(p, ChangePresettingAct.class, R.id.editTextPresetting, "6");
        assertFalse(bp.isFinishing());
        assertEquals("Manufacturer: Other", Host.text(bp, R.id.textViewManufacturer));

        shadowOf(p).clickMenuItem(R.id.itemSaveProject);
        Document d = xml(new File(Host.file("Projects"), "P.proj"));
        assertEquals("1", field(d, "Use_Main_Valve", 0));
        assertEquals("GS DN20.xml", field(d, "Valve", 0));
        assertEquals(3.0, Double.parseDouble(field(d, "Init_Presetting", 0)), 1e-9);
        assertEquals(6.0, Double.parseDouble(field(d, "Presetting", 0)), 1e-9);
        assertEquals(45678, Double.parseDouble(field(d, "Input_Pressure", 0)), 0.5);
    }

    /** branches added, renamed, moved, deleted; a branch's valve, values and measurements. */
    @Test
    public void branchesTab() throws Exception {
        Host.grantAll();
        T650StandIn dev = new T650StandIn().setPressure(10000).start();
        MainAct main = Host.startMain();
        ProjectsAct p = newProjects(main, "B");
        p.tabHost.setCurrentTab(1);
        Spinner sp = (Spinner) p.findViewById(R.id.spinnerBranches);
        shadowOf(p).clickMenuItem(R.id.itemAddBranch);
        name(p, "B2");
        shadowOf(p).clickMenuItem(R.id.itemAddBranch);
        name(p, "B3");
        assertEquals("B3", sp.getSelectedItem());
        shadowOf(p).clickMenuItem(R.id.itemRenameBranch);
        name(p, "B3x");
        shadowOf(p).clickMenuItem(R.id.itemMoveBranchUp);
        assertEquals("Branch1|B3x|B2|", Host.names(sp));
        shadowOf(p).clickMenuItem(R.id.itemMoveBranchDown);
        assertEquals("Branch1|B2|B3x|", Host.names(sp));
        shadowOf(p).clickMenuItem(R.id.itemMoveBranchUp);
        shadowOf(p).clickMenuItem(R.id.itemDeleteBranch);
        assertEquals("Delete B3x", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        yes();
        assertEquals("Branch1|B2|", Host.names(sp));

        // B2: valve GS DN20, requested flow, presettings, then the three measurements
        p.findViewById(R.id.textValve).performClick();
        pickValve(p, "Generic", "Step valves", "GS DN 20");
        p.findViewById(R.id.textRequestedFlow).performClick();
        Host.type(p, ChangeRequestFlowAct.class, R.id.editTextFlow, "300");
        p.findViewById(R.id.textInitialPresetting).performClick();
        Host.type(p, ChangePresettingAct.class, R.id.editTextPresetting, "3");
        p.findViewById(R.id.textPresetting).performClick();
        Host.type(p, ChangePresettingAct.class, R.id.editTextPresetting, "5");
        assertEquals("New", Host.text(p, R.id.textBranchStatus));
        p.findViewById(R.id.buttonMeasureDisposalPressure).performClick();
        measure(p, dev);
        assertEquals("Measured", Host.text(p, R.id.textBranchStatus));
        p.findViewById(R.id.buttonMeasureInitialFlow).performClick();
        measure(p, dev);
        p.findViewById(R.id.buttonMeasureRealFlow).performClick();
        measure(p, dev);
        assertEquals("Checked", Host.text(p, R.id.textBranchStatus));

        shadowOf(p).clickMenuItem(R.id.itemSaveProject);
        Document d = xml(new File(Host.file("Projects"), "B.proj"));
        assertEquals("B2", field(d, "Name", 3));
        assertEquals("GS DN20.xml", field(d, "Valve", 2));
        assertEquals(300, Double.parseDouble(field(d, "Request_Flow", 2)), 1e-9);
        assertEquals(10000, Double.parseDouble(field(d, "Close_Pressure", 2)), 0.5);
        // GS DN20 (Type 13): Kv = 0.1 + 0.2 n + 0.05 n^2; water flow [l/h] = Kv * sqrt(10 dp[Pa])
        assertEquals(1.15 * Math.sqrt(1e5), Double.parseDouble(field(d, "Init_Flow", 2)), 4);
        assertEquals(2.35 * Math.sqrt(1e5), Double.parseDouble(field(d, "Flow", 2)), 8);
        assertEquals("4", field(d, "State", 3));

        // deleting the last branch selects the one before it; an edit with no child screen
        // (the common valve) is saved on leaving
        shadowOf(p).clickMenuItem(R.id.itemDeleteBranch);
        yes();
        shadowOf(p).clickMenuItem(R.id.itemRenameBranch);
        name(p, "Solo");
        assertEquals("Solo|", Host.names(sp));
        p.tabHost.setCurrentTab(0);
        p.findViewById(R.id.checkBoxCommonValve).performClick();
        Host.close(p, main);
        d = xml(new File(Host.file("Projects"), "B.proj"));
        assertEquals("Solo", field(d, "Name", 2));
        assertEquals("1", field(d, "Use_Main_Valve", 0));

        // a project that holds the most branches (100) takes no more
        double[] full = new double[100];
        measuredProject("Full.proj", 50000, full, full, full);
        Host.prefs("recent_project_filename", "Full.proj");
        main.cmProjects(null);
        p = Host.next(main, ProjectsAct.class);
        p.tabHost.setCurrentTab(1);
        shadowOf(p).clickMenuItem(R.id.itemAddBranch);
        name(p, "X");
        sp = (Spinner) p.findViewById(R.id.spinnerBranches);
        assertEquals(100, sp.getCount());
        assertEquals("V100", sp.getSelectedItem());
    }

    /** A measured project of GV DN15 branches at initial presetting 2, saved as the user's file. */
    private static void measuredProject(String file, double input, double[] closed, double[] init, double[] requested) {
        ProjectT650 pr = new ProjectT650(Host.app());
        pr.newProject(file.replace(".proj", ""), "V1");
        pr.inputPressure = input;
        for (int i = 0; i < closed.length; i++) {
            if (i > 0) pr.addBranch("V" + (i + 1));
            BranchT650 b = pr.branches[i + 1];
            b.closedPressure = closed[i];
            b.initialPresetting = 2;
            b.initialFlow = init[i];
            b.requestFlow = requested[i];
            b.state = 1;
        }
        Host.file("Projects").mkdirs();
        assertTrue(pr.saveProject(file));
    }

    /** Initial flows of Flat's three branches. */
    private static final double[] FLAT_INIT = {229.1, 213.4, 197.2};

    /**
     * Flat (no collector loss: closed pressure = input pressure, so each branch sees the input
     * pressure) and Net2 saved, Flat the recent project; MainAct started.
     */
    private static MainAct flatAndNet2() {
        Host.grantAll();
        measuredProject("Flat.proj", 60000, new double[]{60000, 60000, 60000}, FLAT_INIT, new double[]{250, 220, 300});
        measuredProject("Net2.proj", 50000, new double[]{45000, 42000, 38000, 35000},
                new double[]{300, 280, 260, 240}, new double[]{200, 200, 200, 200});
        Host.prefs("recent_project_filename", "Flat.proj");
        return Host.startMain();
    }

    /** basic balancing of three branches, checked by hand; middle-power balancing of two projects. */
    @Test
    public void balancing() throws Exception {
        MainAct main = flatAndNet2();
        main.cmProjects(null);
        ProjectsAct p = Host.next(main, ProjectsAct.class);
        assertEquals("Flat", Host.text(p, R.id.buttonProjectName));

        p.cmBalancingProject(null);
        BalancingAct b = Host.next(p, BalancingAct.class);
        b.findViewById(R.id.buttonBasicBalancing).performClick();
        assertTrue(Host.text(b, R.id.textViewStatus).endsWith("Count of balanced branches:\n3 / 3"));
        double rv0 = 1 / Host.kv("Generic/GV DN15.xml", 2);
        for (int i = 1; i <= 3; i++) {
            BranchT650 br = b.project.branches[i];
            assertEquals(2, br.state);
            assertTrue(br.presetting >= 1 && br.presetting <= 8);
            // the branch pipe is what its initial measurement leaves after its valve at presetting 2
            // (less the 3 % the balancing takes off the total to converge)
            double total = 0.97 * Math.sqrt(10 * 60000) / FLAT_INIT[i - 1];
            assertEquals(total * total - rv0 * rv0, b.RL[i] * b.RL[i], 0.01);
        }
        // by hand, the last branch: its valve at the computed presetting passes the requested flow
        // at the pressure the network leaves it (branch pressure less the pipe loss 0.1*(RL*Q)^2)
        double q = 300;
        double dpValve = b.Tlak_Vyp[3] - 0.1 * Math.pow(b.RL[3] * q, 2);
        double n3 = b.project.branches[3].presetting;
        assertEquals(q, Host.kv("Generic/GV DN15.xml", n3) * Math.sqrt(10 * dpValve), 0.5);
        Host.back(b, p);
        p.tabHost.setCurrentTab(1);
        ((Spinner) p.findViewById(R.id.spinnerBranches)).setSelection(2);
        Host.idle(0);
        assertEquals("Balanced", Host.text(p, R.id.textBranchStatus));
        assertEquals(String.format("%3.1f", n3), Host.text(p, R.id.textPresetting));

        // middle power: the same project is refused, another one is balanced with it
        p.cmBalancingProject(null);
        b = Host.next(p, BalancingAct.class);
        b.findViewById(R.id.buttonMiddlePowerBalancing).performClick();
        Host.pickFile(b, "Flat.proj");
        assertEquals("Select two different projects", Host.text(b, R.id.textViewStatus));
        b.findViewById(R.id.buttonMiddlePowerBalancing).performClick();
        Host.pickFile(b, "Net2.proj");
        assertEquals("Binding projects:\n - Flat\n - Net2\nDone.", Host.text(b, R.id.textViewStatus));
        Document d = xml(new File(Host.file("Projects"), "Net2.proj"));
        for (int i = 1; i <= 4; i++) assertEquals("2", field(d, "State", i + 1));
        Host.back(b, p);

        // Two: the second branch reduces its flow on the way; the collector piece before branch 1
        // then carries both requested flows, and a common valve that would have to open past its
        // limit leaves the project not balanced
        measuredProject("Two.proj", 56100, new double[]{46753, 33145}, new double[]{174, 145}, new double[]{286, 301});
        shadowOf(p).clickMenuItem(R.id.itemOpenProject);
        yes();
        Host.pickFile(p, "Two.proj");
        p.tabHost.setCurrentTab(0);
        p.findViewById(R.id.checkBoxCommonValve).performClick();
        p.cmBalancingProject(null);
        b = Host.next(p, BalancingAct.class);
        b.findViewById(R.id.buttonBasicBalancing).performClick();
        assertEquals(0.1 * Math.pow(b.RS[1] * (286 + 301), 2), b.Tlak_Vyp[0] - b.Tlak_Vyp[1], 1);
        Host.back(b, p);
        assertEquals("Not balanced", Host.text(p, R.id.textViewProjectStatus));

        // a branch valve whose range does not start at a halving step (PC DN 50: 20 to 100)
        measuredProject("Pc.proj", 20000, new double[]{20000}, new double[]{500}, new double[]{550});
        shadowOf(p).clickMenuItem(R.id.itemOpenProject);
        yes();
        Host.pickFile(p, "Pc.proj");
        p.tabHost.setCurrentTab(1);
        p.findViewById(R.id.textValve).performClick();
        pickValve(p, "Other", null, "PC DN 50");
        p.cmBalancingProject(null);
        b = Host.next(p, BalancingAct.class);
        b.findViewById(R.id.buttonBasicBalancing).performClick();
        // PC DN50 (Type 19): Kv = K01 + K02 n
        double n = b.project.branches[1].presetting;
        double kv = Host.valveData("Other/PC DN50.xml", "K01") + Host.valveData("Other/PC DN50.xml", "K02") * n;
        assertEquals(550, kv * Math.sqrt(10 * (b.Tlak_Vyp[1] - 0.1 * Math.pow(b.RL[1] * 550, 2))), 0.5);
    }

    /** The texts of the selected branch's values on the branches tab. */
    private static String branchValues(ProjectsAct p) {
        return Host.text(p, R.id.textBranchStatus) + "|" + Host.text(p, R.id.textRequestedFlow) + "|"
                + Host.text(p, R.id.textDisposalPressure) + "|" + Host.text(p, R.id.textInitialFlow) + "|"
                + Host.text(p, R.id.textRealFlow);
    }

    /** Balancing results stay with the current project; a failed open keeps it; a new branch starts empty. */
    @Test
    public void balancingResultOpenErrorNewBranch() throws Exception {
        MainAct main = flatAndNet2();
        main.cmProjects(null);
        ProjectsAct p = Host.next(main, ProjectsAct.class);
        p.cmBalancingProject(null);
        BalancingAct b = Host.next(p, BalancingAct.class);
        b.findViewById(R.id.buttonBasicBalancing).performClick();
        String n3 = String.format("%3.1f", b.project.branches[3].presetting);
        Host.back(b, p);
        assertEquals("Flat.proj*", Host.text(p, R.id.textFileName));
        // leaving Projects writes the result to Flat.proj, so it is there on return
        Host.close(p, main);
        main.cmProjects(null);
        p = Host.next(main, ProjectsAct.class);
        p.tabHost.setCurrentTab(1);
        ((Spinner) p.findViewById(R.id.spinnerBranches)).setSelection(2);
        Host.idle(0);
        assertEquals(n3, Host.text(p, R.id.textPresetting));

        // Net2: back from BalancingAct without a run keeps it; middle power with Flat gives its own result
        shadowOf(p).clickMenuItem(R.id.itemOpenProject);
        yes();
        Host.pickFile(p, "Net2.proj");
        p.cmBalancingProject(null);
        Host.back(Host.next(p, BalancingAct.class), p);
        assertEquals("Net2", Host.text(p, R.id.buttonProjectName));
        p.cmBalancingProject(null);
        b = Host.next(p, BalancingAct.class);
        b.findViewById(R.id.buttonMiddlePowerBalancing).performClick();
        Host.pickFile(b, "Flat.proj");
        Host.back(b, p);
        assertEquals("Net2", Host.text(p, R.id.buttonProjectName));
        assertEquals("Net2.proj*", Host.text(p, R.id.textFileName));
        ((Spinner) p.findViewById(R.id.spinnerBranches)).setSelection(3);
        Host.idle(0);
        double n4 = Double.parseDouble(field(xml(new File(Host.file("Projects"), "Net2.proj")), "Presetting", 4));
        assertEquals(String.format("%3.1f", n4), Host.text(p, R.id.textPresetting));

        // a file that does not open leaves the project, its name and its changed mark
        shadowOf(p).clickMenuItem(R.id.itemSaveProject);
        Files.write(new File(Host.file("Projects"), "Bad.proj").toPath(), "not a project".getBytes());
        shadowOf(p).clickMenuItem(R.id.itemOpenProject);
        Host.pickFile(p, "Bad.proj");
        assertEquals("Opening error", ShadowToast.getTextOfLatestToast());
        assertEquals("Net2.proj", Host.text(p, R.id.textFileName));
        assertEquals("Net2", Host.text(p, R.id.buttonProjectName));

        // after New, an added branch is as empty as the first one
        shadowOf(p).clickMenuItem(R.id.itemNewProject);
        name(p, "N");
        String fresh = branchValues(p);
        shadowOf(p).clickMenuItem(R.id.itemAddBranch);
        name(p, "Nova");
        assertEquals("Nova", ((Spinner) p.findViewById(R.id.spinnerBranches)).getSelectedItem());
        assertEquals(fresh, branchValues(p));
    }

    /** The label cells of an XLS file (BIFF records), keyed "row,col". */
    private static Map<String, String> xlsCells(File f) throws Exception {
        ByteBuffer bb = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        Map<String, String> cells = new HashMap<>();
        while (bb.remaining() >= 4) {
            int type = bb.getShort() & 0xffff, len = bb.getShort() & 0xffff;
            int end = bb.position() + len;
            if (type == 0x0204) {
                int row = bb.getShort(), col = bb.getShort();
                bb.getShort();
                byte[] chars = new byte[bb.getShort()];
                bb.get(chars);
                cells.put(row + "," + col, new String(chars, "windows-1250"));
            }
            bb.position(end);
        }
        return cells;
    }

    /** export as CSV and XLS, export and mail, send the project file. */
    @Test
    public void exportAndSend() throws Exception {
        Host.grantAll();
        MainAct main = Host.startMain();
        ProjectsAct p = newProjects(main, "E");
        p.findViewById(R.id.checkBoxCommonValve).performClick();
        p.tabHost.setCurrentTab(1);
        shadowOf(p).clickMenuItem(R.id.itemAddBranch);
        name(p, "Větev");
        p.findViewById(R.id.textValve).performClick();
        pickValve(p, "Other", null, "FR DN 15");
        p.tabHost.setCurrentTab(0);

        shadowOf(p).clickMenuItem(R.id.itemProjectExportAsCsv);
        assertEquals("Successfully saved", ShadowToast.getTextOfLatestToast());
        File export = Host.file("Export");
        List<String> rows = Files.readAllLines(new File(export, "E.csv").toPath());
        assertEquals(6, rows.size());
        String[] project = rows.get(1).split("\t");
        assertEquals("E", project[0]);
        assertEquals("Yes", project[4]);
        assertEquals("Generic", project[5]);
        assertEquals("", rows.get(2));
        assertEquals(11, rows.get(3).split("\t").length);
        assertTrue(rows.get(4).startsWith("Branch1\tNew\tGeneric\tGV DN 15\t"));
        assertTrue(rows.get(5).startsWith("Větev\tNew\tOther\tFR DN 15\t"));

        shadowOf(p).clickMenuItem(R.id.itemProjectExportAsXls);
        Map<String, String> cells = xlsCells(new File(export, "E.xls"));
        assertEquals("E", cells.get("1,0"));
        assertEquals("Generic", cells.get("1,5"));
        assertEquals("Branch1", cells.get("4,0"));
        assertEquals("Větev", cells.get("5,0"));
        assertEquals("Other", cells.get("5,2"));
        assertEquals(null, cells.get("6,0"));

        shadowOf(p).clickMenuItem(R.id.itemdExportAndSendProjectAsCsv);
        assertEquals("/export/E.csv", Host.sent(p).getPath());
        shadowOf(p).clickMenuItem(R.id.itemdExportAndSendProjectAsXls);
        assertEquals("/export/E.xls", Host.sent(p).getPath());

        shadowOf(p).clickMenuItem(R.id.itemSaveProject);
        shadowOf(p).clickMenuItem(R.id.itemSendProject);
        assertEquals("/projects/E.proj", Host.sent(p).getPath());
    }
}
