/*
 * Holds one quick record's values as public fields with defaults, concentration 100 and every
 * other field zero or empty, and joins date and time with a space.
 */
package cz.peltetix.android.T650;

public class QuickRecordItem {
    public String time = "";
    public String date = "";
    public String description = "";
    public double pressure = 0.0;
    public double flow = 0.0;
    public double presetting = 0.0;
    public double initialPresetting = 0.0;
    public double requestedFlow = 0.0;
    public double temperature = 0.0;
    public String mediumStr = "";
    public double concentration = 100.0;

    public String dateAndTime() {
        return date + " " + time;
    }

}
