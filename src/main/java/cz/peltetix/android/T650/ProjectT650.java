/*
 * Keeps a project of valve branches in memory and reads and writes it as a UTF-16 XML file under
 * the app's external files Projects directory. Slot 0 of branches holds the main valve and slots
 * 1..branchCount hold the branches. branchSelected names the slot that the many selectedBranch
 * accessors read and write, while listBranchNames mirrors the branch names for display. Shared
 * Pressure, Flow and Valve helpers turn stored numbers into text: each string getter first writes
 * a value into a helper and then formats it, so helper state changes with every call. Valve limits
 * and descriptions reflect whichever valve was loaded last.
 */
package cz.peltetix.android.T650;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class ProjectT650 {

    Context context;

    /**
     * Status codes kept in state and in each branch's state; stateStr and selectedBranchStatus
     * turn codes 0 to 9 into text. These are instance fields, not static, so reading them needs an
     * object.
     */
    public final int STATE_NEW = 0;
    public final int STATE_MEASURED = 1;
    public final int STATE_BALANCED = 2;
    public final int STATE_NOT_BALANCED = 3;
    public final int STATE_CHECKED = 4;
    public final int STATE_NOT_BALANCED_BIG = 5;
    public final int STATE_NOT_BALANCED_LOW = 6;
    public final int STATE_LOW_MINIMAL_P = 7;
    public final int STATE_PROPORTIONAL_MEASURED = 8;
    public final int STATE_ENTERED_MANUALY = 9;

    /**
     * The array gets one slot more than this, because slot 0 holds the main valve, so indices run
     * 0..100.
     */
    public final int MAXBRANCHES = 100;
    /**
     * Written into every saved file; the version field instead receives whatever a loaded file
     * contained.
     */
    public final String VERSION = "1.0";

    /**
     * Formatting helpers shared by all getters below; each getter overwrites the helper's value
     * (or valve.n) before formatting, so its text follows the unit indices set through
     * setPressureUnit, setFlowUnit and setTemperatureUnit.
     */
    Pressure pressure = null;
    Flow flow = null;
    Temperature temperature = null;
    Valve valve = null;

    public String name;
    public String version;
    /**
     * Filled from the Device element of a loaded file; saving writes DEVICE, the app name,
     * instead.
     */
    public String device;
    public int state;
    /**
     * Number of real branches in slots 1..branchCount; the main valve in slot 0 is not counted.
     */
    public int branchCount;
    /**
     * Slot index read by selectedBranch: 1..branchCount selects a branch, 0 the main valve slot,
     * and loadProject leaves -1 when the file holds no branches.
     */
    public int branchSelected;
    public double inputPressure;
    public BranchT650[] branches;
    /**
     * isChanged is set by adding, moving or deleting a branch and cleared by a successful save or
     * load; isNew is set by newProject and cleared by a successful save or load.
     */
    public boolean isChanged;
    public boolean isNew;
    /**
     * Names of slots 1..branchCount in order, so list index i belongs to slot i+1; the methods
     * here that add, move, delete or rename a branch keep it in step.
     */
    public List<String> listBranchNames = new ArrayList<String>();
    /**
     * Project date text, copied from the main valve's Date on load; the setters below stamp branch
     * dates, not this field.
     */
    public String lastChange;
    public String DEVICE;
    /**
     * Saved as 1 or 0; on load any positive number turns it on.
     */
    public boolean useMainValve;
    private String[] stateArray;
    /**
     * Holds one saved selection; a second saveBranchIndex before restoreBranchIndex overwrites the
     * first.
     */
    int saveBranchSelected;

    public static final String PROJECT_FILENAME = "project_filename";
    public static final String PROJECT_NAME = "project_name";
    public static final String RECENT_PROJECT_FILENAME = "recent_project_filename";

    /**
     * Creates the helpers and fills all MAXBRANCHES+1 slots with fresh branches, so no slot is
     * null; the status texts are read once here from resources.
     */
    ProjectT650(Context ctx)
    {
        context = ctx;
        pressure = new Pressure(ctx);
        flow = new Flow(ctx);
        temperature = new Temperature(ctx);
        valve = new Valve(ctx);
        lastChange = "";

        branches = new BranchT650[MAXBRANCHES+1];
        branchCount = 0;

        for (int i=0;i <= MAXBRANCHES; i++)
        {
            branches[i] = new BranchT650(ctx);
        }
        // Slot 0 is the main valve, so its date starts equal to the empty project date.
        branches[0].lastChange = lastChange;
        stateArray = context.getResources().getStringArray(R.array.project_status_list);

        DEVICE = ctx.getString(R.string.app_name);
    }

    /**
     * Project files sit under the app-specific directory from getExternalFilesDir(null); saving
     * and loading both build on it through defaultPath.
     */
    private String baseDir()
    {
        return (context.getExternalFilesDir(null).getAbsolutePath());
    }

    private String baseProjectsDir()
    {
        return (baseDir() + "/Projects");
    }

    void saveBranchIndex()
    {
        saveBranchSelected = branchSelected;
    }

    void restoreBranchIndex()
    {
        branchSelected = saveBranchSelected;
    }
    /**
     * Takes a zero-based branch number as used by listBranchNames and selects slot num+1, so num 0
     * selects slot 1; an out-of-range number leaves the selection as it is. The branch's valve is
     * loaded into the shared helper and both presettings are run through checkN against it. Unlike
     * the no-argument overload, this one leaves valve.connectionType unchanged.
     */
    void selectBranch(int num)
    {
        if (num < 0 || num >= branchCount) {
            return;
        }
        branchSelected = num + 1;
        valve.manufacturerStr = branches[branchSelected].manufacturer;
        valve.valveFileStr = branches[branchSelected].valveFile;
        valve.loadValve();
        // Each value goes into valve.n, through checkN and back into the branch one at a time,
        // because both share the same helper field; initialPresetting is done last, so valve.n
        // ends up holding it.
        valve.n = selectedBranch().presetting;
        valve.checkN();
        selectedBranch().presetting = valve.n;
        valve.n = selectedBranch().initialPresetting;
        valve.checkN();
        selectedBranch().initialPresetting = valve.n;
    }

    /**
     * Reapplies the current branchSelected without moving it: reloads its valve, checks both
     * presettings and also copies the branch's connection type into the helper. branchSelected
     * must be a valid slot, as it indexes branches directly.
     */
    void selectBranch()
    {
        valve.manufacturerStr = branches[branchSelected].manufacturer;
        valve.valveFileStr = branches[branchSelected].valveFile;
        valve.loadValve();
        valve.n = selectedBranch().presetting;
        valve.checkN();
        selectedBranch().presetting = valve.n;
        valve.n = selectedBranch().initialPresetting;
        valve.checkN();
        selectedBranch().initialPresetting = valve.n;
        valve.connectionType = selectedBranch().connectionType;
    }

    /**
     * Does for the main valve in slot 0 what selectBranch does for a branch, but leaves
     * branchSelected alone, so selectedBranch still returns the old branch while the helper holds
     * the main valve.
     */
    void selectProject()
    {
        valve.manufacturerStr = mainValve().manufacturer;
        valve.valveFileStr = mainValve().valveFile;
        valve.loadValve();
        valve.n = mainValve().presetting;
        valve.checkN();
        mainValve().presetting = valve.n;
        valve.n = mainValve().initialPresetting;
        valve.checkN();
        mainValve().initialPresetting = valve.n;
        valve.connectionType = mainValve().connectionType;
    }
    /**
     * No range check; callers must keep branchSelected on a valid slot, 0 being the main valve.
     */
    BranchT650 selectedBranch()
    {
        return branches[branchSelected];
    }
    boolean saveProject(String filename)
    {
        // An exception during writing reports failure; isChanged and isNew are only cleared when
        // writing completes.
        boolean res = true;
        // The file always goes into the Projects directory; unlike loadProject, filename is never
        // tried as a path of its own.
        String path =  defaultPath();

        try {
            XmlPullParserFactory xmlFactoryObject =  XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(false);
            // create a serializer object through factory object
            XmlSerializer serializer = xmlFactoryObject.newSerializer();

            // Enable line breaks and indentation
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            File fle = new File(path+filename);
            FileOutputStream fileos = new FileOutputStream(fle);
            // UTF-16 here must match the encoding loadProject passes to setInput.
            serializer.setOutput(fileos,"UTF-16");
            serializer.startDocument("UTF-16", true);

            serializer.startTag("", "Project");
            serializer.startTag("", "Device").text(DEVICE).endTag("", "Device");
            serializer.startTag("", "Version").text(VERSION).endTag("", "Version");
            serializer.startTag("", "Name").text(name).endTag("", "Name");
            serializer.startTag("", "State").text(Integer.toString(state)).endTag("", "State");
            // Written for reference only: loadProject overwrites it with its own count of Branch
            // elements.
            serializer.startTag("", "Branch_Count").text(Integer.toString(branchCount)).endTag("", "Branch_Count");
            serializer.startTag("", "Input_Pressure").text(Double.toString(inputPressure)).endTag("", "Input_Pressure");
            serializer.startTag("", "Use_Main_Valve").text(Integer.toString(useMainValve ? 1:0)).endTag("", "Use_Main_Valve");

            serializer.startTag("", "Branches");

            // Writes branchCount+1 Branch elements, slot 0 first, so the main valve travels as the
            // first Branch; with branchCount 3 the file gets four, and loadProject relies on this
            // order to put the first one back into slot 0.
            for (int i=0;i < branchCount + 1; i++)
            {
                // The indentation feature set above puts whitespace text right after this start
                // tag and after the Branches start tag; loadProject switches to branch fields and
                // counts branches from exactly those text events.
                serializer.startTag("", "Branch");
                serializer.startTag("", "Name").text(branches[i].name).endTag("", "Name");
                serializer.startTag("", "Date").text(branches[i].lastChange).endTag("", "Date");
                serializer.startTag("", "Manufacturer").text(branches[i].manufacturer).endTag("", "Manufacturer");
                serializer.startTag("", "Valve").text(branches[i].valveFile).endTag("", "Valve");
                // Double.toString always writes a dot as decimal separator; the loader also
                // accepts a comma.
                serializer.startTag("", "Request_Flow").text(Double.toString(branches[i].requestFlow)).endTag("", "Request_Flow");
                serializer.startTag("", "Close_Pressure").text(Double.toString(branches[i].closedPressure)).endTag("", "Close_Pressure");
                serializer.startTag("", "Init_Presetting").text(Double.toString(branches[i].initialPresetting)).endTag("", "Init_Presetting");
                serializer.startTag("", "Init_Flow").text(Double.toString(branches[i].initialFlow)).endTag("", "Init_Flow");
                serializer.startTag("", "Presetting").text(Double.toString(branches[i].presetting)).endTag("", "Presetting");
                serializer.startTag("", "Flow").text(Double.toString(branches[i].flow)).endTag("", "Flow");
                serializer.startTag("", "State").text(Integer.toString(branches[i].state)).endTag("", "State");
                serializer.startTag("", "Connection_Type").text(Integer.toString(branches[i].connectionType)).endTag("", "Connection_Type");

                serializer.endTag("", "Branch");
            }
            serializer.endTag("", "Branches");
            serializer.endTag("", "Project");
            serializer.endDocument();
            fileos.close();
            isChanged = false;
            isNew = false;

        }
        catch (Exception E) {
            res = false;
        }
        return (res);
    }
    /**
     * Ends in a slash, so a bare file name can be appended directly.
     */
    String defaultPath()
    {
        return(baseProjectsDir()+"/");
    }

    /**
     * Fills this object from a file written by saveProject and returns false on I/O or parser
     * errors, or when the file holds more than MAXBRANCHES+1 Branch elements. Fields are assigned
     * while parsing, so a failed load can leave some already overwritten; branchCount, the name
     * list, the selection and the flags change only after the whole file was read.
     */
    boolean loadProject(String filename)
    {
        // Index of the Branch being filled: -1 before the first, 0 for the main valve, then 1
        // onward for branches.
        int branch_num = -1;

        String path = defaultPath();


        path = path + filename;
        XmlPullParser xpp = null;
        try {
            XmlPullParserFactory xmlFactoryObject =  XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(false);
            xpp = xmlFactoryObject.newPullParser();
            //First try existing file
            String text = null;
            // filename is first tried as a path of its own; only when no such file exists is it
            // looked up in the Projects directory.
            File fle = new File(filename);
            if(!fle.exists())
            {
                // try default path
                fle = new File(path);
            }

            FileInputStream fileis = new FileInputStream(fle);
            xpp.setInput(fileis,"UTF-16");
            // Keeps the name of the latest start tag, even after its end tag, so whitespace
            // between elements arrives as text under the previous tag name and is then dropped by
            // the empty-length check below.
            String actValue = "";
            int eventType = XmlPullParser.START_DOCUMENT;
            // Turns true at Branches and stays true, so a Name or State after that point goes to a
            // branch instead of the project.
            boolean isBranch = false;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                eventType = xpp.next();
                if (eventType == XmlPullParser.START_TAG)
                {
                    actValue = xpp.getName().trim();
                    Log.d(this.toString(), "Tag: " + actValue);
                }
                if (eventType == XmlPullParser.TEXT) {
                    text = xpp.getText().trim();
                    // Branches and Branch carry no text of their own; the whitespace event that
                    // follows their start tag is what reaches these two checks.
                    if (actValue.equals("Branches")) {
                        isBranch = true;
                        continue;
                    }
                    if (actValue.equals("Branch")) {
                        // A further Branch once branch_num has reached MAXBRANCHES would index
                        // past the array: 101 Branch elements fill slots 0..100, and a 102nd ends
                        // the load with false after closing the stream.
                        if (branch_num >= MAXBRANCHES) {
                            fileis.close();
                            return(false);
                        }
                        branch_num++;
                        continue;
                    }
                    if (text.length() > 0) {
                        Log.d(this.toString(), "Parse Text " + text);
                        if (!isBranch) {
                            if (actValue.equals("Device")) {
                                device = text;
                                continue;
                            } else if (actValue.equals("Version")) {
                                version = text;
                                continue;
                            } else if (actValue.equals("Name")) {
                                name = text;
                                continue;
                            } else if (actValue.equals("State")) {
                                // Integer.valueOf and Double.valueOf throw NumberFormatException
                                // on bad text, and neither catch clause below handles it, so it
                                // reaches the caller.
                                state = Integer.valueOf(text);
                                continue;
                            } else if (actValue.equals("Branch_Count")) {
                                branchCount = Integer.valueOf(text);
                                continue;
                            } else if (actValue.equals("Input_Pressure")) {
                                // Decimal commas become dots before parsing, so both 2,5 and 2.5
                                // read as 2.5.
                                String text2 = text.replace(',', '.');
                                inputPressure = Double.valueOf(text2);
                                continue;
                            }
                            else if (actValue.equals("Use_Main_Valve"))
                            {
                                // Any positive number turns the flag on; 0 or a negative one turns
                                // it off.
                                useMainValve = Integer.valueOf(text) > 0;
                            }
                        } else
                        {
                            // Text inside Branches before the first Branch has no slot to go to
                            // and is skipped.
                            if (branch_num < 0) {
                                continue;
                            }
                            if (actValue.equals("Name")) {
                                branches[branch_num].name = text;
                                continue;
                            } else if (actValue.equals("Date")) {
                                branches[branch_num].lastChange = text;
                                continue;
                            } else if (actValue.equals("Manufacturer")) {
                                branches[branch_num].manufacturer = text;
                                continue;
                            } else if (actValue.equals("Valve")) {
                                branches[branch_num].valveFile = text;
                                continue;
                            } else if (actValue.equals("Request_Flow")) {
                                double value;
                                String text2 = text.replace(',', '.');
                                value = Double.valueOf(text2);
                                branches[branch_num].requestFlow = value;
                                continue;
                            }
                            else if (actValue.equals("Close_Pressure")) {
                                double value;
                                String text2 = text.replace(',', '.');
                                value = Double.valueOf(text2);
                                branches[branch_num].closedPressure = value;
                                continue;
                            }
                            else if (actValue.equals("Init_Presetting")) {
                                double value;
                                String text2 = text.replace(',', '.');
                                value = Double.valueOf(text2);
                                branches[branch_num].initialPresetting = value;
                                continue;
                            }
                            else if (actValue.equals("Init_Flow")) {
                                double value;
                                String text2 = text.replace(',', '.');
                                value = Double.valueOf(text2);
                                branches[branch_num].initialFlow = value;
                                continue;
                            }
                            else if (actValue.equals("Presetting")) {
                                double value;
                                String text2 = text.replace(',', '.');
                                value = Double.valueOf(text2);
                                branches[branch_num].presetting = value;
                                continue;
                            }
                            else if (actValue.equals("Flow")) {
                                double value;
                                String text2 = text.replace(',', '.');
                                value = Double.valueOf(text2);
                                branches[branch_num].flow = value;
                                continue;
                            }
                            else if (actValue.equals("State")) {
                                branches[branch_num].state=Integer.valueOf(text);
                                continue;
                            }
                            else if (actValue.equals("Connection_Type")) {
                                branches[branch_num].connectionType=Integer.valueOf(text);
                                continue;
                            }
                        }
                    }
                }
            }
            fileis.close();
            System.out.println("End document");
        }
        catch (IOException e)
        {
            return(false);
        }

        catch (XmlPullParserException e) {
            return(false);
        }
        listBranchNames.clear();
        // The parsed Branch_Count is replaced by the number of Branch elements less the main
        // valve: with four Branch elements branch_num ends at 3, giving branches in slots 1..3.
        branchCount = branch_num;
        branchSelected = -1;
        // Selection starts at the first branch; with none it stays -1, which is not a valid slot
        // for selectedBranch.
        if (branchCount > 0) branchSelected = 1;
        for (int i = 0; i< branchCount; i++)
        {
            // List index i takes the name of slot i+1; the main valve's name is not listed.
            listBranchNames.add(branches[i+1].name);
        }
        // The shared valve helper is not reloaded here; selectBranch or selectProject does that.
        isChanged = false;
        isNew = false;
        lastChange = branches[0].lastChange ;
        return(true);

    }

    /**
     * Resets to a fresh main valve and one fresh branch and selects that branch; the list entry is
     * first added under the fresh branch's default name so that setSelectedBranchName can then
     * replace entry 0 with branchName. Always returns true.
     */
    boolean newProject(String projectName, String branchName)
    {

        branchCount = 1;
        branches[0] = new BranchT650(context);
        branches[1] = new BranchT650(context);
        listBranchNames.clear();
        listBranchNames.add (branches[1].name);
        inputPressure = 0.0;
        isNew = true;
        isChanged = false;
        state = STATE_NEW;
        lastChange = "";
        useMainValve = false;
        // Sets branchSelected to 1 and loads the fresh branch's valve; it must come before
        // setSelectedBranchName, which writes through selectedBranch.
        selectBranch(0);
        name = projectName;
        setSelectedBranchName(branchName);
        return(true);
    }

    /**
     * Formats through the shared pressure helper, so the text follows its current unit; the helper
     * keeps this value afterwards.
     */
    String inputPressureStr()
    {
        pressure.value = inputPressure;
        return pressure.valueStr();
    }

    String selectedBranchRequestedFlow()
    {
        flow.value = selectedBranch().requestFlow;
        return (flow.valueStr());
    }
    Double selectedBranchRequestedFlowValue()
    {
        return(selectedBranch().requestFlow);
    }

    String selectedBranchInitialFlow()
    {
        flow.value = selectedBranch().initialFlow;
        return (flow.valueStr());
    }
    String selectedBranchRealFlow()
    {
        flow.value = selectedBranch().flow;
        return (flow.valueStr());
    }
    String selectedBranchDisposalPressure()
    {
        pressure.value = selectedBranch().closedPressure;
        return (pressure.valueStr());
    }
    /**
     * Overwrites valve.n and formats with presettingStr(false); the text depends on whichever
     * valve the helper holds, which is this branch's only after it was selected or loaded.
     */
    String selectedBranchPresetting()
    {
        valve.n = selectedBranch().presetting;
        return(valve.presettingStr(false));
    }
    String selectedBranchInitialPresetting()
    {
        valve.n = selectedBranch().initialPresetting;
        return(valve.presettingStr(false));
    }
    double selectedBranchInitialPresettingValue()
    {
        return(selectedBranch().initialPresetting);
    }
    /**
     * Gives the same text as selectedBranchInitialPresetting.
     */
    String selectedInitBranchPresetting()
    {
        valve.n = selectedBranch().initialPresetting;
        return(valve.presettingStr(false));
    }

    /**
     * Loads the branch's valve but, unlike selectBranch, leaves both presettings unchecked.
     */
    void loadSelectedBranchValve()
    {
        valve.manufacturerStr = selectedBranch().manufacturer;
        valve.valveFileStr = selectedBranch().valveFile;
        valve.loadValve();
    }
    /**
     * Describes whatever valve the helper loaded last, which after mainValveStr or selectProject
     * is the main valve, not the selected branch.
     */
    String selectedBranchValveDescriptionStr()
    {
        return(valve.descriptionStr());
    }


    public String pressureCaptionStr(String caption)
    {
        return(pressure.captionStr(caption));
    }
    public String pressureCaptionStr()
    {
        return(pressure.captionStr());
    }

    /**
     * Unit indices are stored in the helpers and take effect on the next string getter call;
     * stored values are not converted.
     */
    public void setPressureUnit(int unit)
    {
        pressure.unitIndex = unit;
    }
    public void setFlowUnit(int unit)
    {
        flow.unitIndex = unit;
    }
    public void setTemperatureUnit(int unit)
    {
        temperature.unitIndex = unit;
    }
    public String flowCaptionStr(String caption) { return (flow.captionStr(caption)); }
    public int FlowUnit()
    {
        return(flow.unitIndex);
    }
    public int PressureUnit()
    {
        return(pressure.unitIndex);
    }
    /**
     * The chained assignments store the new manufacturer and valve file in both the selected
     * branch and the helper; both presettings are then run through checkN against the newly loaded
     * valve. No date is stamped.
     */
    public void setSelectedManufacturerAndValve(String manufacturer, String valveStr)
    {
        valve.manufacturerStr = selectedBranch().manufacturer = manufacturer;
        valve.valveFileStr = selectedBranch().valveFile = valveStr;
        valve.loadValve();
        valve.n = selectedBranch().presetting;
        valve.checkN();
        selectedBranch().presetting = valve.n;
        valve.n = selectedBranch().initialPresetting;
        valve.checkN();
        selectedBranch().initialPresetting = valve.n;
    }
    /**
     * Keeps the branch and the helper in step; otherwise the helper takes the branch's connection
     * type only when selectBranch() runs.
     */
    public void setSelectedConnectionType(Integer connectionType)
    {
        selectedBranch().connectionType = connectionType;
        valve.connectionType = connectionType;
    }

    /**
     * Limit of the valve last loaded into the helper, so it belongs to the selected branch only
     * after it was selected or given a valve.
     */
    public double selectedMinPresettingValue()
    {
        return(valve.nMin);
    }
    public double selectedMaxPresettingValue()
    {
        return(valve.nMax);
    }
    public String selectedBranchManufacturerStr()
    {
        return(selectedBranch().manufacturer );
    }
    public String selectedBranchValveName()
    {
        return(selectedBranch().valveName() );
    }
    public double selectedBranchPresettingValue ()
    {
        return(selectedBranch().presetting );
    }
    public String selectedBranchLastChange ()
    {
        return(selectedBranch().lastChange);
    }
    public String mainValveLastChange()
    {
        return(branches[0].lastChange);
    }
    public void setSelectedBranchPresettingValue(double presetting)
    {
        selectedBranch().presetting = presetting;
    }
    public void setSelectedBranchInitialPresettingValue(double presetting)
    {
        selectedBranch().initialPresetting = presetting;
    }

    public String selectedBranchName()
    {
        return(selectedBranch().name );
    }
    public String selectedBranchValveFileStr()
    {
        return(selectedBranch().valveFile);
    }
    public double selectedBranchDisposalPressureValue()
    {
        return(selectedBranch().closedPressure);
    }
    /**
     * Changing a measured value also stamps the branch's date; the presetting setters do not.
     */
    public void setSelectedBranchDisposalPressureValue(double pressure)
    {
        selectedBranch().closedPressure = pressure;
        selectedBranch().lastChange = dateNow();
    }
    /**
     * Today in the local time zone as day.month.four-digit year with dots between; a new formatter
     * is built on each call.
     */
    private String dateNow()
    {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        String formattedDate = df.format(c.getTime());
        return(formattedDate);
    }
    public double selectedBranchInitialFlowValue()
    {
        return(selectedBranch().initialFlow);
    }
    public double selectedBranchRealFlowValue()
    {
        return(selectedBranch().flow);
    }

    public void setSelectedBranchInitialFlowValue(double flow)
    {
        selectedBranch().initialFlow = flow;
        selectedBranch().lastChange = dateNow();
    }
    public void setSelectedBranchRealFlowValue(double flow)
    {
        selectedBranch().flow = flow;
        selectedBranch().lastChange = dateNow();
    }
    /**
     * Saved and loaded as the first Branch element and never listed in listBranchNames.
     */
    BranchT650 mainValve()
    {
        return branches[0];
    }
    /**
     * Loads the main valve into the shared helper as a side effect, so helper-based getters for
     * the selected branch describe the main valve until that branch is selected again.
     */
    public String mainValveStr()
    {
        valve.manufacturerStr = mainValve().manufacturer;
        valve.valveFileStr = mainValve().valveFile;
        valve.loadValve();
        return valve.descriptionStr();
    }
    public String mainValveInitialPresetting()
    {
        valve.n = mainValve().initialPresetting;
        return valve.presettingStr(false);
    }
    public String mainValvePresetting()
    {
        valve.n = mainValve().presetting;
        return valve.presettingStr(false);
    }
    public double mainValveInitialPresettingValue()
    {
        return(mainValve().initialPresetting);
    }
    /**
     * Same helper limits as selectedMinPresettingValue; they belong to the main valve only after
     * selectProject, mainValveStr or setMainValveManufacturerAndValve.
     */
    public double mainValveMinPresettingValue()
    {
        return(valve.nMin);
    }
    public double mainValveMaxPresettingValue()
    {
        return(valve.nMax);
    }
    public String mainValveManufacturerStr()
    {
        return(mainValve().manufacturer);
    }
    public String mainValveValveFileStr()
    {
        return(mainValve().valveFile );
    }
    public String mainValveValveName()
    {
        return(mainValve().valveName() );
    }
    public double mainValvePresettingValue ()
    {
        return(mainValve().presetting );
    }

    /**
     * selectProject reloads the valve from the values just stored and checks both main-valve
     * presettings against it.
     */
    public void setMainValveManufacturerAndValve(String manufacturer, String valveStr)
    {
        valve.manufacturerStr = mainValve().manufacturer = manufacturer;
        valve.valveFileStr = mainValve().valveFile = valveStr;
        selectProject();
    }
    /**
     * group lives only in memory; saveProject writes no element for it.
     */
    public void setMainGroup(String group)
    {
        mainValve().group = group;
    }
    public void setSelectedGroup(String group)
    {
        selectedBranch().group = group;
    }
    public void setMainConnectionType(Integer connectionType)
    {
        mainValve().connectionType = connectionType;
        valve.connectionType = connectionType;
    }
    public void setMainValvePresettingValue(double presetting)
    {
        mainValve().presetting = presetting;
    }
    public void setMainValveInitialPresettingValue(double presetting)
    {
        mainValve().initialPresetting = presetting;
    }
    /**
     * List entry branchSelected-1 belongs to the selected slot; with the main valve or no slot
     * selected (0 or less) only the branch object is renamed.
     */
    public void setSelectedBranchName(String name)
    {
        selectedBranch().name = name;
        if (branchSelected > 0)
        listBranchNames.set(branchSelected - 1, name);
    }

    public double mainValveInputPressureValue()
    {
        return ( inputPressure);
    }
    /**
     * The pressure is a project field, but its date goes to the main valve's slot, which
     * saveProject writes as the first Branch's Date.
     */
    public void setMainValveInputPressureValue(double pressure)
    {
        inputPressure = pressure;
        branches[0].lastChange = dateNow();
    }

    /**
     * The new branch starts fresh with the valve and presettings of the branch selected before it,
     * then becomes selected at slot branchCount; a project that already holds MAXBRANCHES is
     * left as it is.
     */
    public void addBranch(String newname)
    {
        if (branchCount >= MAXBRANCHES) return;
        // Valve choice and presettings are read before branchSelected moves, since selectedBranch
        // switches to the new empty slot afterwards.
        String man=selectedBranchManufacturerStr();
        String valv=selectedBranchValveFileStr();

         Double presetting = selectedBranchPresettingValue ();
        Double initpresetting = selectedBranchInitialPresettingValue();

        // Pre-increment makes the new slot the one just past the last branch: with 3 branches pos
        // is 4 and branchCount becomes 4.
        int pos = ++branchCount;
        branches[pos] = new BranchT650(context);
        branchSelected = pos;
        selectedBranch().name = newname;
        selectedBranch().manufacturer = man;
        selectedBranch().valveFile = valv;
        selectedBranch().presetting = presetting;
        selectedBranch().initialPresetting = initpresetting;
        // Reloads the helper with the copied valve and runs the copied presettings through checkN;
        // connection type and measured values start as in a fresh branch.
        setSelectedManufacturerAndValve(man , valv);


        // The name goes at the end of the list, matching slot pos, the last one.
        if (branchSelected > 0)
        listBranchNames.add( newname);
        isChanged = true;
    }

    /**
     * Swaps the selected branch with the one above and keeps the selection on the moved branch:
     * from slot 3 it swaps 3 and 2 and selects 2. Slot 1 cannot move up, which keeps branches out
     * of slot 0; with one or no branch nothing moves. The name list is rebuilt from scratch.
     */
    public boolean moveBranchUp()
    {
        if (branchCount <= 1) return(false);
        if (branchSelected > 1)
        {
            BranchT650 temp = branches[branchSelected];
            branches[branchSelected] = branches[branchSelected - 1];
            branches[branchSelected - 1] = temp;
            isChanged = true;
            branchSelected--;

            listBranchNames.clear();
            for (int i = 0; i< branchCount; i++)
            {
                listBranchNames.add(branches[i+1].name);
            }
            return(true);
        }
        return(false);
    }

    /**
     * Mirror of moveBranchUp: from slot 2 of 4 it swaps 2 and 3 and selects 3; the last branch
     * cannot move down.
     */
    public boolean moveBranchDown()
    {
        if (branchCount <= 1) return(false);
        if (branchSelected < branchCount)
        {
            BranchT650 temp = branches[branchSelected];
            branches[branchSelected] = branches[branchSelected + 1];
            branches[branchSelected + 1] = temp;
            isChanged = true;
            branchSelected++;
            listBranchNames.clear();
            for (int i = 0; i< branchCount; i++)
            {
                listBranchNames.add(branches[i+1].name);
            }
            return(true);
        }
        return(false);
    }

    /**
     * Removes the selected branch by shifting the ones after it down one slot; the last remaining
     * branch cannot be deleted. With 4 branches and slot 2 selected, slots 3 and 4 move to 2 and
     * 3, slot 4 gets a fresh branch, branchCount drops to 3 and list entry 1 goes.
     */
    public void deleteBranch()
    {
        if (branchCount <= 1) return;

        for (int i = branchSelected;i < branchCount;i++)
        {
            branches[i] = branches[i + 1];
        }
        // After the shift the last two slots hold the same object; a fresh one in the vacated slot
        // ends that sharing.
        branches[branchCount] = new BranchT650(context);
        branchCount--;
        // Runs before the clamp below, while branchSelected still names the deleted slot.
        listBranchNames.remove(branchSelected - 1);
        // After deleting the last branch the selection moves to the new last one.
        if (branchSelected > branchCount) branchSelected = branchCount;
        isChanged = true;

    }
    /**
     * Same date as mainValveLastChange, the main valve slot's Date.
     */
    public String mainValveDateofMeasurement()
    {
        return (branches[0].lastChange);
    }

    /**
     * No range check; stateStr gives an empty string for codes outside 0 to 9.
     */
    public void setState(int state)
    {
        this.state = state;
    }
    private String MyPath(String cls)
    {

        return("");
    }

    /**
     * Maps 0..9, the range of the STATE_ codes, to the matching entry of the status array read in
     * the constructor.
     */
    public String stateStr()
    {
        if (state >= 0 && state <= 9)
        {
            return (stateArray[state]);
        }
        return("");
    }

    /**
     * Same mapping for the selected branch's own state code.
     */
    public String selectedBranchStatus()
    {
        int state;
        state = selectedBranch().state;
        if (state >= 0 && state <= 9)
        {
            return (stateArray[state]);
        }
        return("");

    }

    /**
     * Saved with the branch as its State element.
     */
    public void setSelectedBranchState(int state)
    {
        selectedBranch().state = state;

    }
}
