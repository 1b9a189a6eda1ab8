package cz.peltetix.android.T650;

import android.content.Context;

/**
 * One branch of a project (slot 0 of ProjectT650.branches is the main valve): its valve, the
 * requested and measured values and the hydraulic resistance rv used by BalancingAct.
 */
public class BranchT650 {

    public String name;
    public String lastChange;
    public String manufacturer;
    public String valveFile;
    public String group;
    public double requestFlow;
    public double closedPressure;
    public double initialPresetting;
    public double initialFlow;
    public double presetting;
    public double flow;
    // hydraulicka rezistance ventilu: dp[Pa] = 0.1*(rv*Q[l/h])^2
    public double rv;
    public int state;
    public int connectionType;

    Context context;

    BranchT650(Context context)
    {
        this.context = context;
        name = "";
        lastChange = "";
        manufacturer = context.getString(R.string.default_manufacturer);
        valveFile = context.getString(R.string.default_valve).replace('@', ' ');
        group = context.getString(R.string.default_group);
        initialPresetting = Valve.PRESETTING_DEFAULT;
        presetting = Valve.PRESETTING_DEFAULT;
        connectionType = Valve.CONNECTION_TYPE_DEFAULT;
    }

    String valveName()
    {
        Valve valve = new Valve(context);
        valve.valveFileStr = valveFile;
        return valve.valveName();
    }

    /**
     * rv = 1/Kv of the loaded valve at this branch's presetting (at nMax when fullyOpen);
     * a valve that is not used has no resistance.
     */
    void vypocetRVN(Valve valve, boolean fullyOpen, boolean used)
    {
        if (!used) {
            rv = 0;
            return;
        }
        valve.n = fullyOpen ? valve.nMax : presetting;
        valve.calculateKv();
        rv = 1 / valve.kv;
    }
}
