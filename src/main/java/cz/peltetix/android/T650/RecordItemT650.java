/*
 * Holds one stored measurement: time and date text plus pressure, flow and temperature.
 */
package cz.peltetix.android.T650;

public class RecordItemT650 
{
	public String time="";
	public String date;
	public double pressure=0;
	public double flow=0;
	public double temperature=0;
};
