package cz.peltetix.android.T650;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Calculations, from MainAct, with the T650 stand-in supplying the readings. Expected numbers
 * come from the valve files: Kv(n) = K01 + K02*n + K03*n^2 (the files used have no higher terms),
 * Q[m3/h] = Kv*sqrt(dp[bar]), i.e. Q[l/h] = 1000*Kv*sqrt(dp[Pa]/100000).
 */
@RunWith(RobolectricTestRunner.class)
public class CalculationsTest {

    private T650StandIn dev;

    @Before
    public void setUp() throws Exception {
        Host.grantAll();
        dev = new T650StandIn().start();
    }

    @After
    public void tearDown() {
        dev.stop();
    }

    /** The presetting at which the valve has this kv. */
    private static double presetting(String file, double kv) throws Exception {
        double a = Host.valveData(file, "K03"), b = Host.valveData(file, "K02"), c = Host.valveData(file, "K01") - kv;
        return a == 0 ? -c / b : (-b + Math.sqrt(b * b - 4 * a * c)) / (2 * a);
    }

    /** Kv that passes flow q [l/h] at the part of h [Pa] the circuit leaves, the circuit taking h - pi at qi. */
    private static double kvNeeded(double q, double h, double pi, double qi) {
        double valveDp = h - (h - pi) * (q / qi) * (q / qi);
        return q / 1000 / Math.sqrt(valveDp / 100000);
    }

    /** Flow in l/h through kv at dp in Pa. */
    private static double flow(double kv, double pa) {
        return 1000 * kv * Math.sqrt(pa / 100000);
    }

    private static CalculationsAct openCalculations() {
        MainAct main = Host.startMain();
        main.cmCalculations(null);
        return Host.next(main, CalculationsAct.class);
    }

    /** ChangeRequestFlowAct, opened by calc: the user types the flow and presses OK. */
    private static void requestFlow(CalculationsAct calc, String flow) throws Exception {
        Host.type(calc, ChangeRequestFlowAct.class, R.id.editTextFlow, flow);
    }

    /**
     * MeasureAct, opened by calc: the stand-in is at pa, the user picks it in the device list, waits
     * for the reading (the OK button is enabled by the first one), checks the value shown and presses
     * OK. Then the system closes the finished MeasureAct (its link is closed) and the stand-in is
     * ready for the next connection.
     */
    private void measure(CalculationsAct calc, double pa, int view, String shown) throws Exception {
        dev.setPressure(pa);
        MeasureAct measure = Host.next(calc, MeasureAct.class);
        Host.pickDevice(measure, dev);
        Button ok = measure.findViewById(R.id.buttonOk);
        Host.waitFor("reading", ok::isEnabled);
        assertEquals(shown, Host.text(measure, view));
        ok.performClick();
        Host.closeLink(measure, calc, dev);
    }

    /** SelectValveAct, opened by calc: the user chooses items in its spinners (id, text, ...) and OK. */
    private static void selectValve(CalculationsAct calc, Object... choices) {
        SelectValveAct select = Host.next(calc, SelectValveAct.class);
        for (int c = 0; c < choices.length; c += 2) {
            Host.select((Spinner) select.findViewById((Integer) choices[c]), (String) choices[c + 1]);
        }
        select.cmOk(null);
        Host.back(select, calc);
    }

    // select valve and presetting: the texts follow, the presetting range is the valve's
    @Test
    public void selectValveAndPresetting() throws Exception {
        CalculationsAct calc = openCalculations();
        assertEquals("Generic GV DN 15", Host.text(calc, R.id.textValve));
        assertEquals("5.0", Host.text(calc, R.id.textPresetting));

        calc.cmSelectValve(null);
        selectValve(calc, R.id.spinnerGroups, "Step valves");  // GS DN20, whole steps
        assertEquals("Generic GS DN 20", Host.text(calc, R.id.textValve));
        assertEquals("5", Host.text(calc, R.id.textPresetting));

        calc.cmChangePresetting(null);
        ChangePresettingAct cp = Host.next(calc, ChangePresettingAct.class);
        assertEquals(String.format("Min: %1.1f", Host.valveData("Generic/GS DN20.xml", "A01")), Host.text(cp, R.id.textViewMinPresetting));
        assertEquals(String.format("Max: %1.1f", Host.valveData("Generic/GS DN20.xml", "A02")), Host.text(cp, R.id.textViewMaxPresetting));
        ((EditText) cp.findViewById(R.id.editTextPresetting)).setText("3");
        cp.cmOk(null);
        Host.back(cp, calc);
        assertEquals("3", Host.text(calc, R.id.textPresetting));
    }

    // requested flow, flow at the current presetting (5), disposal pressure: the presetting
    @Test
    public void presetting() throws Exception {
        CalculationsAct calc = openCalculations();
        double pi = 4000, h = 8000, qi = flow(Host.kv("Generic/GV DN15.xml", 5), pi);
        // 65.4 l/h lies just below a shown step (1.45): the presetting found is shown, not the last one tried
        String[][] cases = {{"150", "3.4"}, {"65.4", "1.4"}};
        for (String[] c : cases) {
            calc.findViewById(R.id.buttonCalculatePresetting).performClick();
            requestFlow(calc, c[0]);
            measure(calc, pi, R.id.textViewFlow, String.format("%1.0f", qi));
            measure(calc, h, R.id.textViewPressure, "8.0");
            double n = presetting("Generic/GV DN15.xml", kvNeeded(Double.parseDouble(c[0]), h, pi, qi));
            assertEquals("Presetting: " + String.format("%1.1f", n), Host.text(calc, R.id.textResults));
            assertEquals("Presetting: " + c[1], Host.text(calc, R.id.textResults));
            assertEquals("5.0", Host.text(calc, R.id.textPresetting));
        }
    }

    // The presetting search on a valve set in percent from 20 to 100: answers above 64 % and close above the minimum
    @Test
    public void presettingOfPercentValve() throws Exception {
        CalculationsAct calc = openCalculations();
        calc.cmSelectValve(null);
        selectValve(calc, R.id.spinnerManufacturers, "Other", R.id.spinnerValves, "PC DN 50");
        assertEquals("Other PC DN 50 P1P2", Host.text(calc, R.id.textValve));
        assertEquals("20%", Host.text(calc, R.id.textPresetting));
        double pi = 10000, h = 20000, qi = flow(Host.kv("Other/PC DN50.xml", 20), pi);
        for (double q : new double[] {630, 520}) {
            calc.cmCalculatePresetting(null);
            requestFlow(calc, String.format("%1.0f", q));
            measure(calc, pi, R.id.textViewFlow, String.format("%1.0f", qi));
            measure(calc, h, R.id.textViewPressure, "20.0");
            double n = presetting("Other/PC DN50.xml", kvNeeded(q, h, pi, qi));
            assertEquals("Presetting: " + String.format("%1.0f%%", n), Host.text(calc, R.id.textResults));
        }
        assertEquals("Presetting: 27%", Host.text(calc, R.id.textResults));
    }

    // pressure loss of the valve at the requested flow, in the unit of the settings (kPa)
    @Test
    public void pressureLoss() throws Exception {
        CalculationsAct calc = openCalculations();
        calc.findViewById(R.id.buttonCalculatePressureLoss).performClick();
        requestFlow(calc, "300");
        double dp = 100000 * Math.pow(300 / 1000.0 / Host.kv("Generic/GV DN15.xml", 5), 2);
        assertEquals("Pressure loss [kPa]: " + String.format("%3.1f", dp / 1000), Host.text(calc, R.id.textResults));
        assertEquals("Pressure loss [kPa]: 8.2", Host.text(calc, R.id.textResults));
    }

    // Pressure loss after the presetting search: it is still the one at the presetting shown (PC DN 50 at 75 %)
    @Test
    public void pressureLossAfterPresetting() throws Exception {
        CalculationsAct calc = openCalculations();
        calc.cmSelectValve(null);
        selectValve(calc, R.id.spinnerManufacturers, "Other", R.id.spinnerValves, "PC DN 50");
        calc.cmChangePresetting(null);
        Host.type(calc, ChangePresettingAct.class, R.id.editTextPresetting, "75");
        double kv75 = Host.kv("Other/PC DN50.xml", 75);
        String loss = "Pressure loss [kPa]: " + String.format("%3.1f", 100 * Math.pow(1.5 / kv75, 2));
        calc.cmCalculatePressureLoss(null);
        requestFlow(calc, "1500");
        assertEquals(loss, Host.text(calc, R.id.textResults));
        assertEquals("Pressure loss [kPa]: 12.5", loss);

        calc.cmCalculatePresetting(null);
        requestFlow(calc, "450");
        // Measure opens on the valve at its own presetting (20 %), as in presettingOfPercentValve
        measure(calc, 10000, R.id.textViewFlow, String.format("%1.0f", flow(Host.kv("Other/PC DN50.xml", 20), 10000)));
        measure(calc, 20000, R.id.textViewPressure, "20.0");
        assertEquals("Presetting: 41%", Host.text(calc, R.id.textResults));
        assertEquals("75%", Host.text(calc, R.id.textPresetting));
        calc.cmCalculatePressureLoss(null);
        requestFlow(calc, "1500");
        assertEquals(loss, Host.text(calc, R.id.textResults));
    }

    // requested flow, flow and pressure measured, pressure with the valve closed: available pressure
    @Test
    public void availablePressure() throws Exception {
        CalculationsAct calc = openCalculations();
        calc.cmCalculateAvailablePressure(null);
        requestFlow(calc, "180");
        double kv5 = Host.kv("Generic/GV DN15.xml", 5), pi = 4000, h = 9000, qr = 180;
        double qi = flow(kv5, pi);
        measure(calc, pi, R.id.textViewFlow, String.format("%1.0f", qi));
        measure(calc, h, R.id.textViewPressure, "9.0");
        // at qr the valve takes its own loss, the circuit (h - pi)*(qr/qi)^2
        double need = 100000 * Math.pow(qr / 1000 / kv5, 2) + (h - pi) * (qr / qi) * (qr / qi);
        assertEquals("Available pressure: " + String.format("%3.1f", need / 1000) + "kPa", Host.text(calc, R.id.textResults));
        assertEquals("Available pressure: 6.6kPa", Host.text(calc, R.id.textResults));
    }

    // pressure with the valve closed, then fully open: authority in %
    @Test
    public void valveAuthority() throws Exception {
        CalculationsAct calc = openCalculations();
        calc.cmCalculateValveAuthority(null);
        measure(calc, 40000, R.id.textViewPressure, "40.0");
        measure(calc, 12000, R.id.textViewPressure, "12.0");
        assertEquals("Valve authority: 30.0%", Host.text(calc, R.id.textResults));
    }

    // a flow over ChangeRequestFlowAct's maximum is refused; an orifice has no calculations
    @Test
    public void refusals() throws Exception {
        CalculationsAct calc = openCalculations();
        calc.cmCalculatePressureLoss(null);
        ChangeRequestFlowAct rf = Host.next(calc, ChangeRequestFlowAct.class);
        ((EditText) rf.findViewById(R.id.editTextFlow)).setText("10000001");
        rf.cmOk(null);
        assertEquals("Value is greater than the maximum", ShadowToast.getTextOfLatestToast());
        assertFalse(rf.isFinishing());

        calc.cmSelectValve(null);
        selectValve(calc, R.id.spinnerGroups, "Orifices");  // MO DN25, no presetting
        assertEquals("Generic MO DN 25", Host.text(calc, R.id.textValve));
        assertFalse(calc.findViewById(R.id.buttonCalculatePresetting).isEnabled());
        assertFalse(calc.findViewById(R.id.buttonCalculatePressureLoss).isEnabled());
        calc.cmCalculateAvailablePressure(null);
        assertEquals("The valve does not have this type of calculation", Host.text(calc, R.id.textResults));
        calc.cmCalculateValveAuthority(null);
        assertEquals("The valve does not have this type of calculation", Host.text(calc, R.id.textResults));
    }
}
