/*
 * Edits one project of valves, pressures and flows, held in a ProjectT650 model, on two tabs:
 * project-level data and a per-branch panel chosen from a spinner. onCreate loads either the file
 * handed in by a launching intent or the recently used file name kept in preferences, and
 * otherwise builds a default project and asks for its name. Every edit starts a child activity
 * with startActivityForResult; onActivityResult writes the returned value into the model, sets
 * isChanged and redraws through showProject or showBranch. The state field records a pending child
 * activity or a new/open command, and onStop autosaves only while it is STATE_DONE. Exports write
 * tab-separated CSV or XLS files into the Export folder and can be mailed through a FileProvider
 * URI.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public class ProjectsAct extends Activity {
    /**
     * Application context stored in onCreate; the mail methods pass it to
     * FileProvider.getUriForFile.
     */
    Context context;

    private static final String LOG_TAG="DEBUG";

    /**
     * Index of the project tab, the first tab added in initTabs; onPrepareOptionsMenu compares the
     * current tab against it.
     */
    private static final int TAB_PROJECT = 0;

    /**
     * Default names are read from preferences in loadConfig and applied whenever newProject builds
     * a fresh project.
     */
    private String defaultProjectName;
    private String defaultBranchName;
    private String defaultProjectFilename;
    /**
     * The project model shared by every method here. Most getters read the currently selected
     * branch or the project level, so the selection methods must be called first.
     */
    ProjectT650 projectT650;

    /**
     * Name passed to loadProject and saveProject, shown in textFileName and persisted as
     * recent_project_filename by saveConfig.
     */
    public String fileName;
    public String DEVICE;

    TabHost tabHost;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; each must stay
     * distinct, or results would be applied to the wrong field.
     */
    private static final int MESSAGE_GO_SELECT_FILE_OPEN = 100;

    private static final int MESSAGE_GO_CHANGE_REQUEST_FLOW = 102;
    private static final int MESSAGE_GO_MEASURE_DISPOSAL_PRESSURE = 103;
    private static final int MESSAGE_GO_MEASURE_INITIAL_FLOW = 104;
    private static final int MESSAGE_GO_MEASURE_REAL_FLOW = 105;
    private static final int MESSAGE_GO_CHANGE_INITIAL_PRESETTING = 106;
    private static final int MESSAGE_GO_CHANGE_PRESETTING = 107;
    private static final int MESSAGE_GO_SELECT_VALVE = 108;

    private static final int MESSAGE_GO_PROJECT_CHANGE_INITIAL_PRESETTING = 109;
    private static final int MESSAGE_GO_PROJECT_CHANGE_PRESETTING = 110;
    private static final int MESSAGE_GO_PROJECT_SELECT_VALVE = 111;
    private static final int MESSAGE_GO_PROJECT_BALANCING = 112;
    private static final int MESSAGE_GO_PROJECT_RENAME = 113;
    private static final int MESSAGE_GO_RENAME_BRANCH = 114;
    private static final int MESSAGE_GO_PROJECT_MEASURE_INPUT_PRESSURE = 115;
    private static final int MESSAGE_GO_PROJECT_SAVE_AS = 116;
    private static final int MESSAGE_GO_PROJECT_CHANGE_INPUT_PRESSURE = 117;
    private static final int MESSAGE_GO_ADD_BRANCH = 118;

    /**
     * STATE_DONE is the idle value that onActivityResult always restores. STATE_NEW_PRJ and
     * STATE_OPEN_PRJ mark a new or open command waiting behind a save. STATE_ACTIVITY marks a
     * child screen in progress, so onStop does not save meanwhile.
     */
    private static final int STATE_DONE = 200;
    private static final int STATE_NEW_PRJ = 201;
    private static final int STATE_OPEN_PRJ = 202;
    private static final int STATE_ACTIVITY = 203;

    private int state=STATE_DONE;
    int ret;


    private Button buttonProjectName;
    private TextView textFileName;
    private TextView textInputPressureCaption;
    private TextView textInputPressure;
    private TextView textProjectDate;
    private TextView textProjectValve;
    private TextView textProjectValveCaption;
    private TextView textProjectInitialPresettingCaption;
    private TextView textProjectInitialPresetting;
    private TextView textProjectPresettingCaption;
    private TextView textProjectPresetting;
    CheckBox checkBoxCommonValve;
    private TextView textViewProjectStatus;
    private Spinner spinnerBranches;
    private TextView textValve;
    private TextView textBranchDate;
    private TextView textBranchStatus;
    private TextView textRequestedFlowCaption;
    private TextView textRequestedFlow;
    private TextView textDisposalPressureCaption;
    private TextView textDisposalPressure;
    private TextView textInitialFlowCaption;
    private TextView textInitialFlow;
    private TextView textRealFlowCaption;
    private TextView textRealFlow;
    private TextView textInitialPresettingCaption;
    private TextView textInitialPresetting;
    private TextView textPresettingCaption;
    private TextView textPresetting;
    private Button buttonMeasureDisposalPressure;
    private Button buttonMeasureInitialFlow;
    private Button buttonMeasureRealFlow;

    /**
     * Rebuilt in each showProject over projectT650.listBranchNames; showBranch only calls
     * notifyDataSetChanged, so showProject must have run at least once before any showBranch.
     */
    ArrayAdapter<String> dataAdapter;


    /**
     * Startup order matters: the view must exist before initUI, the model before loadConfig, and
     * units before captions. Only after that is the project loaded and drawn.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        String filename;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.projects2);

        DEVICE = getString(R.string.app_name);

        context = getApplicationContext();

        // The tabs are set up before the project panels are filled, so both tab contents exist
        // when initUI looks up their views.
        initTabs ();

        // The model must exist before loadConfig, which pushes the unit preferences into it and
        // also sets fileName to the recently used project.
        projectT650 = new ProjectT650(this);
        loadConfig ();

        // Binds the view fields; the caption setText calls and showProject below would throw on
        // null views without it.
        initUI ();

        // Makes sure the Projects and Export folders exist before any load, save or export.
        createDirs();

        boolean fileLoaded = true;

        intent = getIntent();
        // An intent carrying both an action and a MIME type means another app asked to open a
        // file. Its Uri path is loaded directly; otherwise the last project named in preferences
        // is tried.
        if (intent != null
                && intent.getAction() != null
                && intent.getType() != null) {
            // The Uri path is a full path, unlike the short names used in the else branch.
            filename = intent.getData().getPath();
            fileLoaded = projectT650.loadProject(filename);
            if (fileLoaded) {
                Toast.makeText(this, R.string.successfully_opened, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.opening_error, Toast.LENGTH_LONG).show();
            }
            // Keeps only the last path segment, e.g. "/sdcard/x/pump.proj" gives "pump.proj". If
            // there is no slash, lastIndexOf gives -1, so the substring starts at 0 and keeps the
            // whole string.
            fileName = filename.substring(filename.lastIndexOf("/")+1);
            // Flagged new so that a later Save goes through Save As, and flagged changed so the
            // title shows the unsaved mark.
            projectT650.isNew = true;
            projectT650.isChanged=true;

        } else {
            // fileName here is the recent_project_filename value that loadConfig just read.
            fileLoaded = projectT650.loadProject(fileName);
            if (fileLoaded) {
                Toast.makeText(this, R.string.successfully_opened, Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(this, R.string.opening_error, Toast.LENGTH_LONG).show();
                // When the recent file cannot be loaded, a default project with one default branch
                // replaces it, and the rename screen asks for its name. The reply arrives under
                // MESSAGE_GO_PROJECT_RENAME.
                projectT650.newProject(defaultProjectName, defaultBranchName);
                fileName = defaultProjectFilename;
                cmRenameNewProject(getCurrentFocus());
            }
        }

            // Captions are built by the model with the unit text appended, so they depend on the
            // units that loadConfig set above.
            textInputPressureCaption.setText(projectT650.pressureCaptionStr(getString(R.string.input_pressure)));
            textRequestedFlowCaption.setText(projectT650.flowCaptionStr(getString(R.string.requested_flow)));
            textDisposalPressureCaption.setText(projectT650.pressureCaptionStr(getString(R.string.disposal_pressure)));
            textInitialFlowCaption.setText(projectT650.flowCaptionStr(getString(R.string.initial_flow)));
            textRealFlowCaption.setText(projectT650.flowCaptionStr(getString(R.string.real_flow)));


        // showProject creates the spinner adapter that showBranch later relies on. The trailing
        // cmChangeCommonValve copies the checkbox (just set by showProject) into useMainValve and
        // shows or hides the main-valve rows. As a side effect it also marks the project changed.
        showProject();
        refreshButtons();
        cmChangeCommonValve(getCurrentFocus());
    }

    /**
     * Adds the project tab first, so it sits at index TAB_PROJECT, and the branches tab second.
     * The loop then recolours every tab title to black.
     */
    void initTabs () {
        tabHost = (TabHost) findViewById(R.id.tabhost);
        tabHost.setup();
        // create the tab specs for the project and branches tabs
        TabHost.TabSpec tab1 = tabHost.newTabSpec("tag1");
        TabHost.TabSpec tab2 = tabHost.newTabSpec("tag2");

        tab1.setContent(R.id.tab1);
        tab1.setIndicator(getString(R.string.project));
        tabHost.addTab(tab1);

        tab2.setContent(R.id.tab2);
        tab2.setIndicator(getString(R.string.branches));
        tabHost.addTab(tab2);

        for (int i=0;i<tabHost.getTabWidget().getChildCount();i++)
        {
            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(getResources().getColor(R.color.colorBlack));
        }
    }

    /**
     * Binds every view of the projects2 layout to a field. It must run after setContentView, or
     * findViewById returns null.
     */
    void initUI () {
        buttonProjectName = (Button)findViewById(R.id.buttonProjectName);
        textFileName = (TextView)findViewById(R.id.textFileName);
        textInputPressureCaption = (TextView)findViewById(R.id.textInputPressureCaption);
        textInputPressure = (TextView)findViewById(R.id.textInputPressure);
        textProjectDate = (TextView)findViewById(R.id.textProjectDate);
        textProjectValveCaption = (TextView)findViewById(R.id.textProjectValveCaption);
        textProjectValve = (TextView)findViewById(R.id.textProjectValve);
        textProjectInitialPresettingCaption = (TextView)findViewById(R.id.textProjectInitialPresettingCaption);
        textProjectInitialPresetting = (TextView)findViewById(R.id.textProjectInitialPresetting);
        textProjectPresettingCaption = (TextView)findViewById(R.id.textProjectPresettingCaption);
        textProjectPresetting = (TextView)findViewById(R.id.textProjectPresetting);
        checkBoxCommonValve = (CheckBox)findViewById(R.id.checkBoxCommonValve);
        textViewProjectStatus = (TextView)findViewById(R.id.textViewProjectStatus);
        spinnerBranches = (Spinner)findViewById(R.id.spinnerBranches);
        textValve = (TextView)findViewById(R.id.textValve);
        textBranchDate = (TextView)findViewById(R.id.textBranchDate);
        textBranchStatus = (TextView)findViewById(R.id.textBranchStatus);
        textRequestedFlowCaption = (TextView)findViewById(R.id.textRequestedFlowCaption);
        textRequestedFlow = (TextView)findViewById(R.id.textRequestedFlow);
        textDisposalPressureCaption = (TextView)findViewById(R.id.textDisposalPressureCaption);
        textDisposalPressure = (TextView)findViewById(R.id.textDisposalPressure);
        textInitialFlowCaption = (TextView)findViewById(R.id.textInitialFlowCaption);
        textInitialFlow = (TextView)findViewById(R.id.textInitialFlow);
        textRealFlowCaption = (TextView)findViewById(R.id.textRealFlowCaption);
        textRealFlow = (TextView)findViewById(R.id.textRealFlow);
        textInitialPresettingCaption = (TextView)findViewById(R.id.textInitialPresettingCaption);
        textInitialPresetting = (TextView)findViewById(R.id.textInitialPresetting);
        textPresettingCaption = (TextView)findViewById(R.id.textPresettingCaption);
        textPresetting = (TextView)findViewById(R.id.textPresetting);
        buttonMeasureDisposalPressure = (Button)findViewById(R.id.buttonMeasureDisposalPressure);
        buttonMeasureInitialFlow = (Button)findViewById(R.id.buttonMeasureInitialFlow);
        buttonMeasureRealFlow = (Button)findViewById(R.id.buttonMeasureRealFlow);
    }

    /**
     * Autosaves on leaving only when no child screen or pending command is active. While state is
     * not STATE_DONE, onStop usually fires because this activity is being covered by its own
     * child, and the result is still to come.
     */
    @Override
    public void onStop(){
        super.onStop();

        if (state == STATE_DONE && projectT650.isChanged) {
            projectT650.saveProject(fileName);
            Toast.makeText(getApplicationContext(), R.string.project_was_saved, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_projects, menu);
        return true;
    }

    /**
     * Rebuilds menu visibility each time the menu opens. Project commands are shown on the project
     * tab and branch commands on the branches tab. Every id looked up here must exist in
     * menu_projects, or setVisible throws on null.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean project_tab;

        // Make sure the base class performs whatever it needs to.
        super.onPrepareOptionsMenu(menu);

        if (tabHost.getCurrentTab() == TAB_PROJECT) {
            project_tab = true;
        } else {
            project_tab = false;
        }

        // Show only the menu items that belong to the current tab.
        MenuItem item = menu.findItem(R.id.itemNewProject);
        item.setVisible(project_tab);
        item = menu.findItem(R.id.itemOpenProject);
        item.setVisible(project_tab);
        item = menu.findItem(R.id.itemSaveProject);
        item.setVisible(project_tab);
        item = menu.findItem(R.id.itemSaveAsProject);
        item.setVisible(project_tab);
        item = menu.findItem(R.id.itemRenameProject);
        item.setVisible(project_tab);
        item = menu.findItem(R.id.itemSendProject);
        item.setVisible(project_tab);
        item = menu.findItem(R.id.itemProjectExportAsXls);
        item.setVisible(project_tab);
        item = menu.findItem(R.id.itemdExportAndSendProjectAsXls);
        item.setVisible(project_tab);
        item = menu.findItem(R.id.itemProjectExportAsCsv);
        item.setVisible(project_tab);
        item = menu.findItem(R.id.itemdExportAndSendProjectAsCsv);
        item.setVisible(project_tab);
        item = menu.findItem(R.id.itemRenameBranch);
        item.setVisible(!project_tab);
        item = menu.findItem(R.id.itemAddBranch);
        item.setVisible(!project_tab);
        item = menu.findItem(R.id.itemDeleteBranch);
        item.setVisible(!project_tab);
        item = menu.findItem(R.id.itemMoveBranchUp);
        item.setVisible(!project_tab);
        item = menu.findItem(R.id.itemMoveBranchDown);
        item.setVisible(!project_tab);
        return true;
    }

    /**
     * Routes each menu id to its cm* handler with the focused view, which may be null. Unknown ids
     * return false, so the framework handles them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {
            case R.id.itemMoveBranchDown:
                cmMoveBranchDown(getCurrentFocus());
                ret = true;
                break;
            case R.id.itemMoveBranchUp:
                cmMoveBranchUp(getCurrentFocus());
                ret = true;
                break;
            case R.id.itemNewProject:
                cmNewProject(getCurrentFocus());
                ret = true;
                break;
            case R.id.itemOpenProject:
                cmOpenProject(getCurrentFocus());
                ret = true;
                break;
            case R.id.itemSendProject:
                cmMailProject(getCurrentFocus());
                ret = true;
                break;
            case R.id.itemProjectExportAsXls:
                cmExportProjectAsXls(getCurrentFocus());
                ret = true;
                break;
            case R.id.itemProjectExportAsCsv:
                cmExportProjectAsCsv(getCurrentFocus());
                ret = true;
                break;
            case R.id.itemdExportAndSendProjectAsXls:
                cmExportAndSendProjectXls(getCurrentFocus());
                ret = true;
                break;
            case R.id.itemdExportAndSendProjectAsCsv:
                cmExportAndSendProjectAsCsv(getCurrentFocus());
                ret = true;
                break;
            case R.id.itemSaveProject:
                cmProjectSave(getCurrentFocus());
                ret = true;
                break;
            case R.id.itemSaveAsProject:
                cmProjectSaveAs(getCurrentFocus());
                ret = true;
                break;
            case R.id.itemRenameProject:
                cmRenameProject(getCurrentFocus());
                ret = true;
                break;
            case R.id.itemRenameBranch:
                cmRenameBranch(getCurrentFocus());
                ret = true;
                break;
            case R.id.itemAddBranch:
                cmAddBranch(getCurrentFocus());
                ret = true;
                break;
            case R.id.itemDeleteBranch:
                cmDeleteBranch(getCurrentFocus());
                ret = true;
                break;
        }
        return ret;
    }

    /**
     * The model reorders the branches and updates branchSelected. The spinner is then positioned
     * one below branchSelected, and the branch panel is redrawn so the moved entry is shown.
     */
    private void cmMoveBranchUp(View view) {
        projectT650.moveBranchUp();
        spinnerBranches.setSelection(projectT650.branchSelected-1);
        showBranch();
        Toast.makeText(getApplicationContext(), R.string.move_branch_up, Toast.LENGTH_SHORT).show();
    }

    private void cmMoveBranchDown(View view) {
        projectT650.moveBranchDown();
        spinnerBranches.setSelection(projectT650.branchSelected-1);
        showBranch();
        Toast.makeText(getApplicationContext(), R.string.move_branch_down, Toast.LENGTH_SHORT).show();
    }

    /**
     * state is set before anything else to record that a new project was requested. The save
     * dialog is cancelable, and cancelling leaves state at STATE_NEW_PRJ until the next
     * onActivityResult.
     */
    public void cmNewProject (View view) {
        state = STATE_NEW_PRJ;

        if (projectT650.isChanged) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.would_you_like_to_save));
            builder.setTitle(getString(R.string.project_was_changed));
            builder.setCancelable(true);
            builder.setPositiveButton(
                    getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            cmNewProjectYes();
                        }
                    });
            builder.setNegativeButton(
                    getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            cmNewProjectNo();
                        }
                    });
            builder.create().show();
        } else {
            cmNewProjectNo();
        }
    }

    /**
     * A project that was never saved needs a name, so Save As starts a child screen and this
     * method returns at once. A project with a file is saved in place and the new project is
     * created immediately.
     */
    void cmNewProjectYes () {
        if (projectT650.isNew) {
            cmProjectSaveAs(getCurrentFocus());
        } else {
            cmProjectSave(getCurrentFocus());
            cmNewProjectNo();
        }
    }

    /**
     * Replaces the model with a default project under the default file name. The checkbox is
     * cleared before cmChangeCommonValve reads it, so useMainValve starts false. The panels are
     * then redrawn and the user is asked to name the project.
     */
    void cmNewProjectNo () {
        projectT650.newProject(defaultProjectName, defaultBranchName);
        fileName = defaultProjectFilename;

        refreshButtons();
        checkBoxCommonValve.setChecked(false);
        cmChangeCommonValve(getCurrentFocus());

        showProject();
        showBranch();

        cmRenameNewProject(getCurrentFocus());
    }

    /**
     * Same save-then-continue pattern as cmNewProject. createDirs runs first so the Projects
     * folder exists before the file dialog opens in it.
     */
    public void cmOpenProject (View view) {

        createDirs();
        state = STATE_OPEN_PRJ;

        if (projectT650.isChanged) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.would_you_like_to_save));
            builder.setTitle(getString(R.string.project_was_changed));
            builder.setCancelable(true);
            builder.setPositiveButton(
                    getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            cmOpenProjectYes();
                        }
                    });
            builder.setNegativeButton(
                    getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            cmOpenProjectNo();
                        }
                    });
            builder.create().show();
        } else {
            cmOpenProjectNo();
        }
    }

    void cmOpenProjectYes () {
        if (projectT650.isNew) {
            cmProjectSaveAs(getCurrentFocus());
        } else {
            cmProjectSave(getCurrentFocus());
            cmOpenProjectNo();
        }
    }

    /**
     * FileDialogAct starts in the Projects folder and filters for *.proj files. Its result carries
     * file_name and file_name_full, both handled under MESSAGE_GO_SELECT_FILE_OPEN.
     */
    void cmOpenProjectNo () {
        Intent i = new Intent(getBaseContext(), FileDialogAct.class);
        i.putExtra("default_path", baseProjectsDir());
        i.putExtra("caption", getString(R.string.open_project));
        i.putExtra("filter", "*.proj");
        startActivityForResult(i, MESSAGE_GO_SELECT_FILE_OPEN);
    }

    /**
     * File.mkdirs also returns false when the folder already exists, so these log lines appear on
     * every call after the first without meaning failure.
     */
    private void createDirs() {
        File dir1 = new File(getApplicationContext().getExternalFilesDir(null), "Projects");
        if (!dir1.mkdirs()) {
            Log.e(LOG_TAG, "Directory not created");
        }

        File dir2 = new File(getApplicationContext().getExternalFilesDir(null), "Export");
        if (!dir2.mkdirs()) {
            Log.e(LOG_TAG, "Directory not created");
        }
    }

    /**
     * Projects folder with a trailing slash; mailProject appends the file name to it.
     */
    public String defaultPath () {
        return (baseProjectsDir()+"/");
    }

    /**
     * Root of the app's external files folder. getExternalFilesDir can return null when shared
     * storage is unavailable, and getAbsolutePath would then throw.
     */
    private String baseDir () {
        return (getApplicationContext().getExternalFilesDir(null)).getAbsolutePath();
    }

    private String baseProjectsDir () {
        return (baseDir()+"/Projects");
    }

    /**
     * Export targets and export mail attachments both resolve under this folder, so the two paths
     * must stay the same.
     */
    private String baseExportDir () {
        return (baseDir()+"/Export");
    }

    private String defaultExportPath () {
        return (baseExportDir()+"/");
    }

    /**
     * Writes a tab-separated file into the Export folder. It holds a project header row and a
     * project value row (9 columns with a common valve, otherwise 5), then an empty row, then an
     * 11-column branch header, then one row per branch. Example: 3 branches give 2+1+1+3 = 7 rows.
     * It returns false on any IOException.
     */
    boolean exportProjectAsCsv (String fileName) {
        try {
            // Built with a tab separator and a newline line end; the other two characters are
            // passed as they stand.
            CSVWriter writer = new CSVWriter(new FileWriter(defaultExportPath() + fileName), '\t' , '\0', '\"', "\n");

            String[] header1 = new String[]{};
            String[] header2;
            String[] values2;
            // With a common valve, the date column comes from mainValveLastChange and four valve
            // columns are added; otherwise it comes from the project's lastChange field.
            if (projectT650.useMainValve) {
                header2 = new String[]{getResources().getText(R.string.project_name).toString(), getResources().getText(R.string.project_state).toString(), getResources().getText(R.string.date_of_acquisition).toString(), projectT650.pressureCaptionStr(getString(R.string.input_pressure)), getResources().getText(R.string.common_valve).toString(), getResources().getText(R.string.manufacturer).toString(), getResources().getText(R.string.type).toString(), getResources().getText(R.string.initial_presetting).toString(), getResources().getText(R.string.presetting).toString()};
                values2 = new String[]{projectT650.name, projectT650.stateStr() , projectT650.mainValveLastChange(), projectT650.inputPressureStr(), mainValveHasCommonValve(), projectT650.mainValveManufacturerStr(), projectT650.mainValveValveName(), projectT650.mainValveInitialPresetting(), projectT650.mainValvePresetting()};
                writer.writeNext(header2);
                writer.writeNext(values2);
            } else {
                header2 = new String[]{getResources().getText(R.string.project_name).toString(), getResources().getText(R.string.project_state).toString(), getResources().getText(R.string.date_of_acquisition).toString(), projectT650.pressureCaptionStr(getString(R.string.input_pressure)), getResources().getText(R.string.common_valve).toString()};
                values2 = new String[]{projectT650.name, projectT650.stateStr() , projectT650.lastChange, projectT650.inputPressureStr(), mainValveHasCommonValve()};
                writer.writeNext(header2);
                writer.writeNext(values2);
            }
            String[] header3 = new String[]{getResources().getText(R.string.branch_name).toString(), getResources().getText(R.string.branch_state).toString(), getResources().getText(R.string.manufacturer).toString(), getResources().getText(R.string.type).toString(), projectT650.pressureCaptionStr(getString(R.string.disposal_pressure)), projectT650.flowCaptionStr(getString(R.string.initial_flow)), projectT650.flowCaptionStr(getString(R.string.requested_flow)), projectT650.flowCaptionStr(getString(R.string.real_flow)), getResources().getText(R.string.initial_presetting).toString(), getResources().getText(R.string.presetting).toString(), getResources().getText(R.string.date_of_acquisition).toString()};
            writer.writeNext(header1);
            writer.writeNext(header3);

            // selectBranch(i) moves the model's selection, so the loop is bracketed by
            // saveBranchIndex and restoreBranchIndex to give the user back the branch they had
            // selected.
            projectT650.saveBranchIndex();
            for (int i = 0; i < projectT650.branchCount; i++) {
                projectT650.selectBranch(i);
                String[] values3 = new String[]{projectT650.selectedBranchName(), projectT650.selectedBranchStatus(), projectT650.selectedBranchManufacturerStr(), projectT650.selectedBranchValveName(), projectT650.selectedBranchDisposalPressure(), projectT650.selectedBranchInitialFlow(), projectT650.selectedBranchRequestedFlow(), projectT650.selectedBranchRealFlow(), projectT650.selectedBranchInitialPresetting(), projectT650.selectedBranchPresetting(), projectT650.selectedBranchLastChange()};
                writer.writeNext(values3);
            }
            projectT650.restoreBranchIndex();

            writer.close();
            return(true);
        }
        catch (IOException e) {
            e.printStackTrace();
            return(false);
        }
    }

    /**
     * Localized yes or no text for the common-valve column, taken from useMainValve.
     */
    String mainValveHasCommonValve() {
        return(projectT650.useMainValve ? (getResources().getText(R.string.yes)).toString() : (getResources().getText(R.string.no)).toString());
    }

    /**
     * Same row layout as the CSV export, written as label cells through XLSWriter with
     * writeNewLine as the row break. Unlike the CSV path, the project date always comes from
     * mainValveLastChange. If xlsWriteStart fails, the stream is closed and the method returns
     * false.
     */
    boolean exportProjectAsXls (String fileName) {
        try {
            File file = new File(defaultExportPath(), fileName);
            FileOutputStream fileOutputStream = new FileOutputStream(file);

            XLSWriter xlsWriter = new XLSWriter(fileOutputStream);
            if (xlsWriter.xlsWriteStart() == false) {
                fileOutputStream.close();
                return(false);
            }

            xlsWriter.writeNextLabel(getResources().getText(R.string.project_name).toString());
            xlsWriter.writeNextLabel(getResources().getText(R.string.project_state).toString());
            xlsWriter.writeNextLabel(getResources().getText(R.string.date_of_acquisition).toString());
            xlsWriter.writeNextLabel(projectT650.pressureCaptionStr(getString(R.string.input_pressure)));
            xlsWriter.writeNextLabel(getResources().getText(R.string.common_valve).toString());

            if (projectT650.useMainValve) {
                xlsWriter.writeNextLabel(getResources().getText(R.string.manufacturer).toString());
                xlsWriter.writeNextLabel(getResources().getText(R.string.type).toString());
                xlsWriter.writeNextLabel(getResources().getText(R.string.initial_presetting).toString());
                xlsWriter.writeNextLabel(getResources().getText(R.string.presetting).toString());
            }
            xlsWriter.writeNewLine();
            xlsWriter.writeNextLabel(projectT650.name);
            xlsWriter.writeNextLabel(projectT650.stateStr());
            xlsWriter.writeNextLabel(projectT650.mainValveLastChange());
            xlsWriter.writeNextLabel(projectT650.inputPressureStr());
            xlsWriter.writeNextLabel(mainValveHasCommonValve());

            if (projectT650.useMainValve) {
                xlsWriter.writeNextLabel(projectT650.mainValveManufacturerStr());
                xlsWriter.writeNextLabel(projectT650.mainValveValveName());
                xlsWriter.writeNextLabel(projectT650.mainValveInitialPresetting());
                xlsWriter.writeNextLabel(projectT650.mainValvePresetting());
            }
            // Two consecutive line breaks end the project value row and leave one empty row before
            // the branch header.
            xlsWriter.writeNewLine();

            xlsWriter.writeNewLine();
            xlsWriter.writeNextLabel(getResources().getText(R.string.branch_name).toString());
            xlsWriter.writeNextLabel(getResources().getText(R.string.branch_state).toString());
            xlsWriter.writeNextLabel(getResources().getText(R.string.manufacturer).toString());
            xlsWriter.writeNextLabel(getResources().getText(R.string.type).toString());
            xlsWriter.writeNextLabel(projectT650.pressureCaptionStr(getString(R.string.disposal_pressure)));
            xlsWriter.writeNextLabel(projectT650.flowCaptionStr(getString(R.string.initial_flow)));
            xlsWriter.writeNextLabel(projectT650.flowCaptionStr(getString(R.string.requested_flow)));
            xlsWriter.writeNextLabel(projectT650.flowCaptionStr(getString(R.string.real_flow)));
            xlsWriter.writeNextLabel(getResources().getText(R.string.initial_presetting).toString());
            xlsWriter.writeNextLabel(getResources().getText(R.string.presetting).toString());
            xlsWriter.writeNextLabel(getResources().getText(R.string.date_of_acquisition).toString());
            xlsWriter.writeNewLine();

            projectT650.saveBranchIndex();
            for (int i=0; i<projectT650.branchCount; i++) {
                projectT650.selectBranch(i);
                xlsWriter.writeNextLabel(projectT650.selectedBranchName());
                xlsWriter.writeNextLabel(projectT650.selectedBranchStatus());
                xlsWriter.writeNextLabel(projectT650.selectedBranchManufacturerStr());
                xlsWriter.writeNextLabel(projectT650.selectedBranchValveName());
                xlsWriter.writeNextLabel(projectT650.selectedBranchDisposalPressure());
                xlsWriter.writeNextLabel(projectT650.selectedBranchInitialFlow());
                xlsWriter.writeNextLabel(projectT650.selectedBranchRequestedFlow());
                xlsWriter.writeNextLabel(projectT650.selectedBranchRealFlow());
                xlsWriter.writeNextLabel(projectT650.selectedBranchInitialPresetting());
                xlsWriter.writeNextLabel(projectT650.selectedBranchPresetting());
                xlsWriter.writeNextLabel(projectT650.selectedBranchLastChange());
                xlsWriter.writeNewLine();
            }
            projectT650.restoreBranchIndex();

            // The closing record is written before the stream is closed; reversing these two would
            // leave the file unfinished.
            xlsWriter.xlsWriteEnd();
            xlsWriter.close();
            return(true);
        }
        catch (IOException e) {
            e.printStackTrace();
            return(false);
        }
    }

    /**
     * Opens RenameAct with the current file name minus .proj and the Projects folder for its
     * overwrite check. The reply is handled under MESSAGE_GO_PROJECT_SAVE_AS. state becomes
     * STATE_ACTIVITY unless a STATE_NEW_PRJ or STATE_OPEN_PRJ is pending, which then continues
     * after the save.
     */
    public void cmProjectSaveAs(View view) {

        if (state == STATE_DONE) state = STATE_ACTIVITY;
        Bundle b = new Bundle();
        Intent i = new Intent(this, RenameAct.class);
        b.putString("caption", getString(R.string.save_project_as));
        b.putString("caption2", getString(R.string.project_name));
        b.putString("name", removeExtension(fileName));
        b.putString("directory", baseProjectsDir());
        b.putString("extension", "proj");
        i.putExtras(b);
        startActivityForResult(i, MESSAGE_GO_PROJECT_SAVE_AS);

    }

    /**
     * A new project or a missing name goes through Save As, which finishes later in
     * onActivityResult. Otherwise the file is written in place and the label is redrawn without
     * the unsaved mark. saveConfig runs in every case, storing whatever fileName currently holds
     * as the recent project.
     */
    public void cmProjectSave(View view) {
        if (projectT650.isNew) {
            cmProjectSaveAs(view);
        } else if (fileName != null) {
            if (projectT650.saveProject(fileName)) {
                textFileName.setText(fileName);
                Toast.makeText(this, R.string.successfully_saved, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.save_error, Toast.LENGTH_LONG).show();
            }
        } else {
            cmProjectSaveAs(view);
        }
        saveConfig();
    }

    /**
     * The project is saved first so that BalancingAct, which receives only the file name, reads
     * the current data. The result handler reloads from balanced.template when a balancing ran.
     */
    public void cmBalancingProject(View view) {
        cmProjectSave(view);

        Bundle b = new Bundle();
        Intent i = new Intent(this, BalancingAct.class);
        b.putString("project_filename", fileName);
        i.putExtras(b);
        startActivityForResult(i, MESSAGE_GO_PROJECT_BALANCING);
    }

    /**
     * Sends the current main-valve input pressure together with the pressure unit index; the reply
     * is applied under MESSAGE_GO_PROJECT_CHANGE_INPUT_PRESSURE.
     */
    public void cmProjectChangeInputPressure(View view) {

        state = STATE_ACTIVITY;
        Bundle b = new Bundle();
        Intent i = new Intent(this, ChangeInputPressureAct.class);
        b.putDouble("pressure", projectT650.mainValveInputPressureValue());
        b.putInt("pressure_index", projectT650.PressureUnit());
        i.putExtras(b);
        startActivityForResult(i, MESSAGE_GO_PROJECT_CHANGE_INPUT_PRESSURE);

    }

    /**
     * Asks for a branch name, starting from an empty field; the reply adds the branch and selects
     * the last spinner position.
     */
    public void cmAddBranch(View view) {

        state = STATE_ACTIVITY;
        Bundle b = new Bundle();
        Intent i = new Intent(this, RenameAct.class);
        b.putString("caption", getString(R.string.add_branch));
        b.putString("caption2", getString(R.string.name_of_the_new_branch));
        b.putString("name", "");
        i.putExtras(b);
        startActivityForResult(i, MESSAGE_GO_ADD_BRANCH);

    }

    /**
     * The confirmation cannot be dismissed without a button, so the user must choose. Yes deletes
     * the selected branch and redraws the panel; this path does not set isChanged itself. No child
     * activity follows, so state is left as it is and onStop still autosaves.
     */
    public void cmDeleteBranch(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.do_you_agree));
        builder.setTitle(getString(R.string.delete) + " " + projectT650.selectedBranchName());
        builder.setCancelable(false);
        builder.setPositiveButton(
                getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        projectT650.deleteBranch();
                        showBranch();
                    }
                });
        builder.setNegativeButton(
                getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.create().show();
    }

    /**
     * selectProject is called first so that the getters below read project-level values. A
     * trailing "*" marks unsaved changes. The spinner adapter and its listener are rebuilt on
     * every call from listBranchNames.
     */
    public void showProject () {

        projectT650.selectProject();
        textFileName.setText(fileName);
        if (projectT650.isChanged)
            textFileName.append("*");

        textViewProjectStatus.setText(projectT650.stateStr());
        buttonProjectName.setText(projectT650.name);
        textInputPressure.setText(projectT650.inputPressureStr());
        textProjectDate.setText(projectT650.mainValveDateofMeasurement());
        textProjectValve.setText(projectT650.mainValveStr());
        textProjectInitialPresetting.setText(projectT650.mainValveInitialPresetting());
        textProjectPresetting.setText(projectT650.mainValvePresetting());
        checkBoxCommonValve.setChecked(projectT650.useMainValve);

         dataAdapter = new ArrayAdapter<String>(ProjectsAct.this, R.layout.spinner_item, projectT650.listBranchNames);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinnerBranches.setAdapter(dataAdapter);

        spinnerBranches.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions are passed straight to selectBranch as branch indices, so the
                // spinner order must match listBranchNames.
                projectT650.selectBranch(position);
                showBranch();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * The main-valve presetting rows depend only on projectT650.valve here. cmChangeCommonValve
     * also requires useMainValve, so the last of the two calls decides what is visible.
     */
    public void refreshProjectButtons () {
        textProjectPresetting.setVisibility(projectT650.valve.hasPresetting()?View.VISIBLE:View.GONE);
        textProjectInitialPresetting.setVisibility(projectT650.valve.hasPresetting()?View.VISIBLE:View.GONE);
        textProjectPresettingCaption.setVisibility(projectT650.valve.hasPresetting()?View.VISIBLE:View.GONE);
        textProjectInitialPresettingCaption.setVisibility(projectT650.valve.hasPresetting()?View.VISIBLE:View.GONE);
    }

    /**
     * selectBranch() is called before the getters and refreshBranchButtons read the model. The
     * file label is redrawn here too, so the unsaved mark follows every branch edit.
     */
    public void showBranch () {

        projectT650.selectBranch();
        textFileName.setText(fileName);
        if (projectT650.isChanged)
            textFileName.append("*");

        textValve.setText(projectT650.selectedBranchValveDescriptionStr());
        // Reads the branch's lastChange field directly, while the exports use
        // selectedBranchLastChange.
        textBranchDate.setText(projectT650.selectedBranch().lastChange);
        textBranchStatus.setText(projectT650.selectedBranchStatus());
        textRequestedFlow.setText(projectT650.selectedBranchRequestedFlow());
        textDisposalPressure.setText(projectT650.selectedBranchDisposalPressure());
        textInitialFlow.setText(projectT650.selectedBranchInitialFlow());
        textRealFlow.setText(projectT650.selectedBranchRealFlow());
        textInitialPresetting.setText(projectT650.selectedBranchInitialPresetting());
        textPresetting.setText(projectT650.selectedBranchPresetting());

        // Makes the spinner pick up renamed, added or removed names from listBranchNames; this
        // needs the adapter that showProject created.
        dataAdapter.notifyDataSetChanged();
        refreshBranchButtons();
    }

    /**
     * The four branch presetting rows are shown only when the current valve has presetting, e.g.
     * after a valve change in MESSAGE_GO_SELECT_VALVE.
     */
    public void refreshBranchButtons () {
        textPresettingCaption.setVisibility(projectT650.valve.hasPresetting()?View.VISIBLE:View.GONE);
        textPresetting.setVisibility(projectT650.valve.hasPresetting()?View.VISIBLE:View.GONE);
        textInitialPresettingCaption.setVisibility(projectT650.valve.hasPresetting()?View.VISIBLE:View.GONE);
        textInitialPresetting.setVisibility(projectT650.valve.hasPresetting()?View.VISIBLE:View.GONE);
    }

    /**
     * Unit preferences are stored as strings and parsed with Integer.valueOf. If a stored value
     * does not parse, the exception is swallowed and that unit in the model is left unchanged.
     * Example: pressure_unit "abc" throws NumberFormatException, and setPressureUnit is skipped.
     */
    public void loadConfig () {
        int i;

        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(this);
        if (shp == null)
            return;

        try {
            i = Integer.valueOf(shp.getString("pressure_unit", Pressure.PRESSURE_UNIT_DEFAULT));
            projectT650.setPressureUnit(i);
        } catch (Exception e) {}

        try {
            i = Integer.valueOf(shp.getString("flow_unit", Flow.FLOW_UNIT_DEFAULT));
            projectT650.setFlowUnit(i);
        } catch (Exception e) {}

        try {
            i = Integer.valueOf(shp.getString("temperature_unit", Temperature.TEMPERATURE_UNIT_DEFAULT));
            projectT650.setTemperatureUnit(i);
        } catch (Exception e) {}

        // The fallback names are built from string resources with "1" appended, and the file name
        // also gets ".proj".
        defaultProjectName = shp.getString("project_name", getString(R.string.project)+"1");
        defaultBranchName = shp.getString("branch_name", getString(R.string.branch)+"1");
        defaultProjectFilename = shp.getString("project_filename", getString(R.string.file)+"1.proj");
        fileName = shp.getString("recent_project_filename", "");
    }


    /**
     * Persists only the recent project name; commit writes synchronously, and its boolean result
     * is not checked.
     */
    public void saveConfig () {

        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(this);
        if (shp == null)
            return;
        SharedPreferences.Editor editor = shp.edit();

        editor.putString("recent_project_filename", fileName);
        editor.commit();
    }

    /**
     * Applies each child screen's reply to the model. Most cases act only on RESULT_OK with data;
     * a cancelled child leaves the project untouched. After every case, state returns to
     * STATE_DONE, which re-enables onStop's autosave.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean fileLoaded;

        switch (requestCode) {
            // The short name is tried first and the full path second. If only the full path loads,
            // the project is marked changed so that Save or onStop writes it back under fileName.
            // A failed open leaves the project, fileName and the changed mark as they were.
            case MESSAGE_GO_SELECT_FILE_OPEN:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String shortFileName = data.getStringExtra("file_name");
                    String fullFileName = data.getStringExtra("file_name_full");
                    fileLoaded = projectT650.loadProject(shortFileName);
                    if (!fileLoaded) {
                        fileLoaded = projectT650.loadProject(fullFileName);
                        projectT650.isChanged |= fileLoaded;
                    }
                    if (fileLoaded) {
                        fileName = shortFileName;
                        Toast.makeText(this, R.string.successfully_opened, Toast.LENGTH_LONG).show();
                        showProject();
                        refreshButtons();
                        cmChangeCommonValve(getCurrentFocus());
                        saveConfig();
                    } else {
                        Toast.makeText(this, R.string.opening_error, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case MESSAGE_GO_CHANGE_REQUEST_FLOW:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Each getDoubleExtra uses the current value as its default, so a reply
                    // without the extra leaves the field unchanged.
                    projectT650.selectedBranch().requestFlow = data.getDoubleExtra("flow", projectT650.selectedBranchRequestedFlowValue());
                    projectT650.isChanged=true;
                    showBranch();
                }
                break;

            case MESSAGE_GO_MEASURE_DISPOSAL_PRESSURE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    double pressureValue;
                    // A measured disposal pressure or initial flow also sets the branch state to
                    // 1, while a measured real flow sets 4.
                    pressureValue = data.getDoubleExtra("pressure", projectT650.selectedBranchDisposalPressureValue());
                    projectT650.setSelectedBranchDisposalPressureValue(pressureValue);
                    projectT650.setSelectedBranchState(projectT650.STATE_MEASURED);
                    projectT650.isChanged=true;
                    showBranch();
                }
                break;

            case MESSAGE_GO_MEASURE_INITIAL_FLOW:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    double initialFlowValue;
                    initialFlowValue = data.getDoubleExtra("flow", projectT650.selectedBranchInitialFlowValue());
                    projectT650.setSelectedBranchInitialFlowValue(initialFlowValue);
                    projectT650.setSelectedBranchState(projectT650.STATE_MEASURED);
                    projectT650.isChanged=true;
                    showBranch();
                }
                break;

            case MESSAGE_GO_MEASURE_REAL_FLOW:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    double realFlowValue;
                    realFlowValue = data.getDoubleExtra("flow", projectT650.selectedBranchRealFlowValue());
                    projectT650.setSelectedBranchRealFlowValue(realFlowValue);
                    projectT650.setSelectedBranchState(projectT650.STATE_CHECKED);
                    projectT650.isChanged=true;
                    showBranch();
                }
                break;

            case MESSAGE_GO_CHANGE_INITIAL_PRESETTING:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    projectT650.setSelectedBranchInitialPresettingValue(data.getDoubleExtra("presetting", projectT650.selectedBranchInitialPresettingValue()));
                    projectT650.isChanged=true;
                    showBranch();
                }
                break;

            case MESSAGE_GO_CHANGE_PRESETTING:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    projectT650.setSelectedBranchPresettingValue(data.getDoubleExtra("presetting", projectT650.selectedBranchPresettingValue()));
                    projectT650.isChanged=true;
                    showBranch();
                }
                break;

            case MESSAGE_GO_SELECT_VALVE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String manufacturer;
                    String valveFileStr;
                    int connectionType;
                    String group;

                    manufacturer = data.getStringExtra("manufacturer");
                    valveFileStr = data.getStringExtra("valve_file_str");
                    connectionType = data.getIntExtra("connection_type", 0);
                    group = data.getStringExtra("group");

                    if (manufacturer != "" && valveFileStr != "") {
                        // Valve, connection type and group are set together. refreshBranchButtons
                        // follows because the new valve decides whether the presetting rows are
                        // visible.
                        projectT650.setSelectedManufacturerAndValve(manufacturer, valveFileStr);
                        projectT650.setSelectedConnectionType(connectionType);
                        projectT650.setSelectedGroup(group);
                        projectT650.isChanged=true;
                        showBranch();
                        refreshBranchButtons();
                    }
                }
                break;

            // The typed name becomes both the project name (without .proj) and the file name, with
            // .proj added only when the name has no dot. Example: "pump" gives name "pump" and
            // file "pump.proj", while "pump.v2" stays "pump.v2" for both.
            case MESSAGE_GO_PROJECT_SAVE_AS:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        fileName = data.getStringExtra("name");

                        projectT650.name = removeExtension(fileName);
                        fileName = addExtension(fileName, ".proj");
                        if (projectT650.saveProject(fileName)) {
                            textFileName.setText(fileName);
                            Toast.makeText(this, R.string.successfully_saved, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, R.string.save_error, Toast.LENGTH_LONG).show();
                        }

                        // If state still marks a pending new or open command, that command
                        // continues after the save.
                        if (state == STATE_NEW_PRJ)
                            cmNewProjectNo();

                        if (state == STATE_OPEN_PRJ)
                            cmOpenProjectNo();

                        showProject();
                        saveConfig();
                    }
                } else {
                    // A cancelled Save As still continues a pending new or open command, this time
                    // without saving.
                    if (state == STATE_NEW_PRJ)
                        cmNewProjectNo();

                    if (state == STATE_OPEN_PRJ)
                        cmOpenProjectNo();
                }
                break;

            // The file name is always the new name plus ".proj", e.g. "Boiler" gives
            // "Boiler.proj". isNew is cleared so the next Save writes straight to that file, and
            // saveConfig stores it as recent.
            case MESSAGE_GO_PROJECT_RENAME:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String newName = data.getStringExtra("name");
                    projectT650.name = newName;
                    fileName = newName + ".proj";
                    projectT650.isChanged=true;
                    projectT650.isNew=false;
                    showProject();
                    saveConfig();
                }
                break;

            case MESSAGE_GO_RENAME_BRANCH:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    projectT650.setSelectedBranchName(data.getStringExtra("name"));
                    // The spinner is looked up again; showBranch then notifies its adapter so the
                    // new name appears.
                    spinnerBranches = (Spinner)findViewById(R.id.spinnerBranches);
                    projectT650.isChanged=true;
                    showBranch();
                }
                break;

            case MESSAGE_GO_ADD_BRANCH:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    projectT650.addBranch(data.getStringExtra("name"));
                    // The spinner is moved to the last index; e.g. after adding to 2 branches,
                    // branchCount is 3 and position 2 is selected.
                    spinnerBranches.setSelection(projectT650.branchCount-1);
                    projectT650.isChanged=true;
                    showBranch();
                }
                break;

            case MESSAGE_GO_PROJECT_SELECT_VALVE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String manufacturer;
                    String valveFileStr;
                    int connectionType;
                    String group;

                    manufacturer = data.getStringExtra("manufacturer");
                    valveFileStr = data.getStringExtra("valve_file_str");
                    connectionType = data.getIntExtra("connection_type", 0);
                    group = data.getStringExtra("group");

                    if (manufacturer != "" && valveFileStr != "") {
                        projectT650.setMainValveManufacturerAndValve(manufacturer, valveFileStr);
                        projectT650.setMainConnectionType(connectionType);
                        projectT650.setMainGroup(group);
                        projectT650.isChanged=true;
                        showProject();
                        refreshProjectButtons();
                    }
                }
                break;

            case MESSAGE_GO_PROJECT_CHANGE_PRESETTING:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    projectT650.setMainValvePresettingValue(data.getDoubleExtra("presetting", projectT650.mainValvePresettingValue()));
                    projectT650.isChanged=true;
                    showProject();
                }
                break;

            case MESSAGE_GO_PROJECT_CHANGE_INPUT_PRESSURE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    projectT650.setMainValveInputPressureValue(data.getDoubleExtra("pressure", projectT650.mainValveInputPressureValue()));
                    // A typed input pressure sets the project state to 9, while a measured one
                    // sets it to 1.
                    projectT650.setState(projectT650.STATE_ENTERED_MANUALY);
                    projectT650.isChanged=true;
                    showProject();
                }
                break;

            case MESSAGE_GO_PROJECT_MEASURE_INPUT_PRESSURE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    projectT650.setMainValveInputPressureValue(data.getDoubleExtra("pressure", projectT650.mainValveInputPressureValue()));
                    projectT650.setState(projectT650.STATE_MEASURED);
                    projectT650.isChanged=true;
                    showProject();
                }
                break;

            case MESSAGE_GO_PROJECT_CHANGE_INITIAL_PRESETTING:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    projectT650.setMainValveInitialPresettingValue(data.getDoubleExtra("presetting", projectT650.mainValveInitialPresettingValue()));
                    projectT650.isChanged=true;
                    showProject();
                }
                break;

            // A balancing that ran returns RESULT_OK: the model is reloaded from
            // "balanced.template", marked changed so that Save or onStop writes it under fileName,
            // and both panels are redrawn.
            case MESSAGE_GO_PROJECT_BALANCING:
                if (resultCode == Activity.RESULT_OK) {
                    projectT650.loadProject("balanced.template");
                    projectT650.isChanged=true;
                    showProject();
                    showBranch();
                    saveConfig();
                }
                break;

        }
        state = STATE_DONE;
    }

    /**
     * Appends ext only when the name contains no dot at all. Example: "pump" with ".csv" gives
     * "pump.csv", but "pump.v2" is returned unchanged.
     */
    String addExtension(String fileName, String ext) {
        if (fileName.lastIndexOf(".") == -1) {
            fileName += ext;
        }
        return (fileName);
    }

    /**
     * Attaches the project file as it is on disk in the Projects folder; unsaved edits are not
     * written first.
     */
    public void cmMailProject(View view){
        mailProject(fileName);
    }

    /**
     * Export name: .proj is stripped, then .csv is added. Example: "pump.proj" becomes "pump.csv",
     * but "pump.v2.proj" becomes "pump.v2" with no .csv added. On success the label is redrawn
     * from fileName, which drops the unsaved mark.
     */
    public void cmExportProjectAsCsv(View view) {
        if (exportProjectAsCsv(addExtension(removeExtension(fileName), ".csv"))) {
            textFileName.setText(fileName);
            Toast.makeText(this, R.string.successfully_saved, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.save_error, Toast.LENGTH_LONG).show();
        }
    }

    public void cmExportProjectAsXls(View view) {
        if (exportProjectAsXls(addExtension(removeExtension(fileName), ".xls"))) {
            textFileName.setText(fileName);
            Toast.makeText(this, R.string.successfully_saved, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.save_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The file is mailed only when the export succeeded; a failed export shows no message here.
     */
    public void cmExportAndSendProjectAsCsv(View view) {
        String exportFileName = addExtension(removeExtension(fileName), ".csv");
        if (exportProjectAsCsv(exportFileName)) {
            mailExportProject(exportFileName);
        }
    }

    public void cmExportAndSendProjectXls(View view) {
        String exportFileName = addExtension(removeExtension(fileName), ".xls");
        if (exportProjectAsXls(exportFileName)) {
            mailExportProject(exportFileName);
        }
    }

    /**
     * Builds an ACTION_SEND mail with an empty recipient and the exported file attached. The
     * FileProvider authority is the package name plus ".provider". It must match a provider
     * declared by the app whose paths cover the Export folder, or getUriForFile throws
     * IllegalArgumentException. The read-permission flag lets the chosen mail app open the URI.
     */
    void mailExportProject(String exportFileName) {
        final String PATH = defaultExportPath() + exportFileName;
        final Intent email = new Intent();
        email.setAction(Intent.ACTION_SEND);
        // set the type to 'email'
        email.setType("message/rfc822");
        String to[] = {""};
        email.putExtra(Intent.EXTRA_EMAIL, to);
        email.putExtra(Intent.EXTRA_SUBJECT, "Project " + exportFileName);
        email.putExtra(Intent.EXTRA_TEXT, "Check out the attachment!");

        File file = new File(PATH);

        Uri uri = FileProvider.getUriForFile(context, this.getApplicationContext().getPackageName() + ".provider", file);
        email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (uri != null) {
            email.putExtra(Intent.EXTRA_STREAM, uri);
        }
        try {
            // The chooser lets the user pick the mail app; when none can handle the intent, a
            // toast is shown instead.
            startActivity(Intent.createChooser(email, "Send mail..."));

        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same mail flow as mailExportProject, but the attachment comes from the Projects folder, so
     * the provider paths must cover that folder too.
     */
    void mailProject(String fileName) {
        final String PATH = defaultPath() + fileName;
        final Intent email = new Intent();
        email.setAction(Intent.ACTION_SEND);
        // set the type to 'email'
        email.setType("message/rfc822");
        String to[] = {""};
        email.putExtra(Intent.EXTRA_EMAIL, to);
        email.putExtra(Intent.EXTRA_SUBJECT, "Project " + fileName);
        email.putExtra(Intent.EXTRA_TEXT, "Check out the attachment!");

        File file = new File(PATH);

        Uri uri = FileProvider.getUriForFile(context, this.getApplicationContext().getPackageName() + ".provider", file);
        email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (uri != null) {
            email.putExtra(Intent.EXTRA_STREAM, uri);
        }
        try {
            startActivity(Intent.createChooser(email, "Send mail..."));

        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the current project name and the Projects folder with the proj extension. The reply
     * renames both the project and its file under MESSAGE_GO_PROJECT_RENAME.
     */
    public void cmRenameProject(View view) {

        state = STATE_ACTIVITY;
        Bundle b = new Bundle();
        Intent i = new Intent(this, RenameAct.class);
        b.putString("caption", getString(R.string.rename_project));
        b.putString("caption2", getString(R.string.project_name));
        b.putString("name", projectT650.name);
        b.putString("directory", baseProjectsDir());
        b.putString("extension", "proj");
        i.putExtras(b);
        startActivityForResult(i, MESSAGE_GO_PROJECT_RENAME);
    }

    /**
     * Shares MESSAGE_GO_PROJECT_RENAME with cmRenameProject, so a new project gets its name and
     * file name through the same result path; only the caption differs.
     */
    public void cmRenameNewProject(View view) {

        state = STATE_ACTIVITY;
        Bundle b = new Bundle();
        Intent i = new Intent(this, RenameAct.class);
        b.putString("caption", getString(R.string.new_project));
        b.putString("caption2", getString(R.string.project_name));
        b.putString("name", projectT650.name);
        b.putString("directory", baseProjectsDir());
        b.putString("extension", "proj");
        i.putExtras(b);
        startActivityForResult(i, MESSAGE_GO_PROJECT_RENAME);
    }

    /**
     * Passes only a caption and the current branch name; the reply goes to setSelectedBranchName.
     */
    public void cmRenameBranch(View view) {

        state = STATE_ACTIVITY;
        Bundle b = new Bundle();
        Intent i = new Intent(this, RenameAct.class);
        b.putString("caption", getString(R.string.rename_branch));
        b.putString("name", projectT650.selectedBranchName());
        i.putExtras(b);

        startActivityForResult(i, MESSAGE_GO_RENAME_BRANCH);
    }

    /**
     * Passes the selected branch's valve (manufacturer, name, file, connection type, group) as the
     * starting choice; the reply is handled under MESSAGE_GO_SELECT_VALVE.
     */
    public void cmSelectValve(View view) {

        state = STATE_ACTIVITY;
        Bundle b = new Bundle();
        Intent i = new Intent(this, SelectValveAct.class);
        b.putString("manufacturer", projectT650.selectedBranch().manufacturer);
        b.putString("valve_name", projectT650.selectedBranch().valveName());
        b.putString("valve_file_str", projectT650.selectedBranch().valveFile);
        b.putInt("connection_type", projectT650.selectedBranch().connectionType);
        b.putString("group", projectT650.selectedBranch().group);
        i.putExtras(b);
        startActivityForResult(i, MESSAGE_GO_SELECT_VALVE);
    }

    /**
     * Same valve picker for the main valve; the reply is handled under
     * MESSAGE_GO_PROJECT_SELECT_VALVE and updates the project panel.
     */
    public void cmProjectSelectValve(View view) {

        state = STATE_ACTIVITY;
        Bundle b = new Bundle();
        Intent i = new Intent(this, SelectValveAct.class);
        b.putString("manufacturer", projectT650.mainValve().manufacturer);
        b.putString("valve_name", projectT650.mainValve().valveName());
        b.putString("valve_file_str", projectT650.mainValve().valveFile);
        b.putInt("connection_type", projectT650.mainValve().connectionType);
        b.putString("group", projectT650.mainValve().group);
        i.putExtras(b);
        startActivityForResult(i, MESSAGE_GO_PROJECT_SELECT_VALVE);
    }

    /**
     * Sends the requested flow together with the flow unit index, so the editor can show it in the
     * configured unit.
     */
    public void cmChangeRequestFlow(View view) {

        state = STATE_ACTIVITY;
        Bundle b = new Bundle();
        Intent i = new Intent(this, ChangeRequestFlowAct.class);
        b.putDouble("flow", projectT650.selectedBranchRequestedFlowValue());
        b.putInt("flow_index", projectT650.FlowUnit());
        i.putExtras(b);
        startActivityForResult(i, MESSAGE_GO_CHANGE_REQUEST_FLOW);
    }

    /**
     * Starts MeasureAct in pressure mode for the selected branch, passing its valve but no
     * presetting value.
     */
    public void cmMeasureDisposalPressure(View view) {

        state = STATE_ACTIVITY;
        Bundle b = new Bundle();
        Intent i = new Intent(this, MeasureAct.class);
        b.putString("caption", getString(R.string.disposal_pressure));
        b.putString("caption2", projectT650.selectedBranchName());
        b.putString("measure", "pressure");
        b.putString("button_text", getString(R.string.save));
        b.putString("manufacturer", projectT650.selectedBranchManufacturerStr());
        b.putString("valve_file", projectT650.selectedBranchValveFileStr());
        i.putExtras(b);
        startActivityForResult(i, MESSAGE_GO_MEASURE_DISPOSAL_PRESSURE);
    }

    /**
     * Measures the project input pressure with the main valve's data and its initial presetting.
     */
    public void cmProjectMeasureInputPressure(View view) {

        state = STATE_ACTIVITY;
        Bundle b = new Bundle();
        Intent i = new Intent(this, MeasureAct.class);
        b.putString("caption", getString(R.string.input_pressure));
        b.putString("caption2", projectT650.name);
        b.putString("measure", "pressure");
        b.putString("button_text", getString(R.string.save));
        b.putString("manufacturer", projectT650.mainValveManufacturerStr());
        b.putString("valve_file", projectT650.mainValveValveFileStr());
        b.putDouble("presetting", projectT650.mainValve().initialPresetting);
        i.putExtras(b);
        startActivityForResult(i, MESSAGE_GO_PROJECT_MEASURE_INPUT_PRESSURE);
    }

    /**
     * Initial flow is measured with the branch's initialPresetting, while real flow below uses its
     * current presetting.
     */
    public void cmMeasureInitialFlow(View view) {

        state = STATE_ACTIVITY;
        Bundle b = new Bundle();
        Intent i = new Intent(this, MeasureAct.class);
        b.putString("caption", getString(R.string.initial_flow));
        b.putString("caption2", projectT650.selectedBranchName());
        b.putString("measure", "flow");
        b.putString("button_text", getString(R.string.save));
        b.putString("manufacturer", projectT650.selectedBranchManufacturerStr());
        b.putString("valve_file", projectT650.selectedBranchValveFileStr());
        b.putDouble("presetting", projectT650.selectedBranch().initialPresetting);
        i.putExtras(b);
        startActivityForResult(i, MESSAGE_GO_MEASURE_INITIAL_FLOW);
    }

    public void cmMeasureRealFlow(View view) {

        state = STATE_ACTIVITY;
        Bundle b = new Bundle();
        Intent i = new Intent(this, MeasureAct.class);
        b.putString("caption", getString(R.string.real_flow));
        b.putString("caption2", projectT650.selectedBranchName());
        b.putString("measure", "flow");
        b.putString("button_text", getString(R.string.save));
        b.putString("manufacturer", projectT650.selectedBranchManufacturerStr());
        b.putString("valve_file", projectT650.selectedBranchValveFileStr());
        b.putDouble("presetting", projectT650.selectedBranch().presetting);
        i.putExtras(b);
        startActivityForResult(i, MESSAGE_GO_MEASURE_REAL_FLOW);
    }

    /**
     * Sends the current value with the selected valve's minimum and maximum presetting, giving the
     * editor its allowed range.
     */
    public void cmChangeInitialPresetting(View view) {

        state = STATE_ACTIVITY;
        projectT650.selectBranch();
        Bundle b = new Bundle();
        Intent i = new Intent(this, ChangePresettingAct.class);
        b.putDouble("presetting", projectT650.selectedBranchInitialPresettingValue());
        b.putDouble("min_presetting", projectT650.selectedMinPresettingValue());
        b.putDouble("max_presetting", projectT650.selectedMaxPresettingValue());
        b.putString("manufacturer", projectT650.selectedBranchManufacturerStr());
        b.putString("valve", projectT650.selectedBranchValveName());
        i.putExtras(b);
        startActivityForResult(i, MESSAGE_GO_CHANGE_INITIAL_PRESETTING);
    }

    /**
     * Same editor for the main valve's initial presetting, bounded by the main valve's range.
     */
    public void cmProjectChangeInitialPresetting(View view) {

        state = STATE_ACTIVITY;
        projectT650.selectProject();
        Bundle b = new Bundle();
        Intent i = new Intent(this, ChangePresettingAct.class);
        b.putDouble("presetting", projectT650.mainValveInitialPresettingValue());
        b.putDouble("min_presetting", projectT650.mainValveMinPresettingValue());
        b.putDouble("max_presetting", projectT650.mainValveMaxPresettingValue());
        b.putString("manufacturer", projectT650.mainValveManufacturerStr());
        b.putString("valve", projectT650.mainValveValveName());
        i.putExtras(b);
        startActivityForResult(i, MESSAGE_GO_PROJECT_CHANGE_INITIAL_PRESETTING);
    }

    /**
     * Edits the branch's current presetting within the same range as its initial presetting.
     */
    public void cmChangePresetting(View view) {

        state = STATE_ACTIVITY;
        projectT650.selectBranch();
        Bundle b = new Bundle();
        Intent i = new Intent(this, ChangePresettingAct.class);
        b.putDouble("presetting", projectT650.selectedBranchPresettingValue());
        b.putDouble("min_presetting", projectT650.selectedMinPresettingValue());
        b.putDouble("max_presetting", projectT650.selectedMaxPresettingValue());
        b.putString("manufacturer", projectT650.selectedBranchManufacturerStr());
        b.putString("valve", projectT650.selectedBranchValveName());
        i.putExtras(b);
        startActivityForResult(i, MESSAGE_GO_CHANGE_PRESETTING);
    }

    /**
     * Edits the main valve's current presetting; the reply is applied under
     * MESSAGE_GO_PROJECT_CHANGE_PRESETTING.
     */
    public void cmProjectChangePresetting(View view) {

        state = STATE_ACTIVITY;
        projectT650.selectProject();
        Bundle b = new Bundle();
        Intent i = new Intent(this, ChangePresettingAct.class);
        b.putDouble("presetting", projectT650.mainValvePresettingValue());
        b.putDouble("min_presetting", projectT650.mainValveMinPresettingValue());
        b.putDouble("max_presetting", projectT650.mainValveMaxPresettingValue());
        b.putString("manufacturer", projectT650.mainValveManufacturerStr());
        b.putString("valve", projectT650.mainValveValveName());
        i.putExtras(b);
        startActivityForResult(i, MESSAGE_GO_PROJECT_CHANGE_PRESETTING);
    }

    /**
     * The checkbox is the source of truth for useMainValve. The main-valve rows show only when it
     * is checked, and the presetting rows also need a valve with presetting. Both operands of &
     * are evaluated, with the same result as &&. The project is always marked changed, even when
     * this is called only to sync the view; no child screen starts, so state is left as it is.
     */
    public void cmChangeCommonValve(View view) {

        projectT650.useMainValve = checkBoxCommonValve.isChecked();

        textProjectValveCaption.setVisibility(projectT650.useMainValve?View.VISIBLE:View.GONE);
        textProjectValve.setVisibility(projectT650.useMainValve?View.VISIBLE:View.GONE);
        textProjectInitialPresettingCaption.setVisibility(projectT650.useMainValve&projectT650.valve.hasPresetting()?View.VISIBLE:View.GONE);
        textProjectInitialPresetting.setVisibility(projectT650.useMainValve&projectT650.valve.hasPresetting()?View.VISIBLE:View.GONE);
        textProjectPresettingCaption.setVisibility(projectT650.useMainValve&projectT650.valve.hasPresetting()?View.VISIBLE:View.GONE);
        textProjectPresetting.setVisibility(projectT650.useMainValve&projectT650.valve.hasPresetting()?View.VISIBLE:View.GONE);

        projectT650.isChanged=true;
        showProject();
    }

    /**
     * The measure buttons are enabled only when at least one branch exists and the selection index
     * is not negative; e.g. a branchCount of 0 disables all three.
     */
    public void refreshButtons () {
        boolean enable;

        enable = (projectT650.branchCount > 0 && projectT650.branchSelected >= 0)?true:false;
        buttonMeasureDisposalPressure.setEnabled(enable);
        buttonMeasureInitialFlow.setEnabled(enable);
        buttonMeasureRealFlow.setEnabled(enable);
    }

    /**
     * null gives "". The last ".proj" is cut only when it starts after index 0, so ".proj" alone
     * is returned unchanged. Example: "pump.proj" gives "pump", and "pump.proj.bak" also gives
     * "pump", because everything from that match on is dropped.
     */
    String removeExtension(String s) {
        if (s == null) {
            return "";
        }
        if (s == "") {
            return "";
        }
        int extIndex = s.lastIndexOf(".proj");
        if (extIndex > 0) {
            return s.substring(0, extIndex);
        }
        return s;
    }

}
