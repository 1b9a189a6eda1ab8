/*
 * Lets the user pick a manufacturer, an optional group and a valve from asset files, shows that
 * valve's picture and, for some valve types, a connection-type choice, then returns the choice to
 * the caller. Starting values arrive as intent extras under the same keys that cmOk writes into
 * its result. Control runs from onStart into loadManufacturers, whose spinner listener calls
 * refreshGroups; that loads groups, then the filtered or full valve list, then loadImageAndType.
 * The group and valve spinner listeners re-enter this chain at later steps. listFiles and
 * listNames are parallel lists indexed by valve spinner position, and listGroupNames and
 * listGroupFilters are indexed by group position.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SelectValveAct extends Activity {

	/**
	 * Extra keys shared by the incoming intent read in onCreate and the result intent built in
	 * cmOk.
	 */
	public static final String MANUFACTURER = "manufacturer";
	public static final String VALVE_NAME = "valve_name";
	public static final String VALVE_FILE_STR = "valve_file_str";
	public static final String CONNECTION_TYPE = "connection_type";
	public static final String GROUP = "group";

	/**
	 * True when the current manufacturer's group file was opened and parsed; decides whether
	 * refreshGroups shows the group spinner and filters the valve list.
	 */
	private boolean hasGroups;
	private Spinner mSpinnerManufacturers = null;
	private Spinner mSpinnerValves = null;
	private Spinner spinnerConnectionTypes = null;
	private Spinner spinnerGroups = null;
	private TextView textViewConnectionType = null;
	private TextView textViewGroups = null;
	private LinearLayout layoutConnectionType;
	private ImageView imageValve = null;

	/**
	 * Current selection state, first filled from the extras, then updated by the spinner listeners
	 * and returned by cmOk.
	 */
	String manufacturerStr;
	String valveFileStr;
	String valveName = "";
	int valveType;
	/**
	 * listFiles holds asset file names and listNames the display name for the same index; both are
	 * rebuilt together by loadValves and loadValvesWithFilter and read by position in the valve
	 * listener and cmOk.
	 */
	List<String> listFiles = new ArrayList<String>();
	List<String> listNames = new ArrayList<String>();
	List<String> listManufacturers = new ArrayList<String>();
	List<String> listConnectionTypes = new ArrayList<String>();

	/**
	 * Group names and their filters, paired by index in the order the group file lists them;
	 * findGroup and the group listener depend on that pairing.
	 */
	List<String> listGroupNames = new ArrayList<String>();
	List<String> listGroupFilters = new ArrayList<String>();

	/**
	 * filterStr is the file-name prefix for loadValvesWithFilter; loadGroups sets it from the
	 * first filter only while it is still empty, and after that only the group spinner listener
	 * changes it.
	 */
	String groupStr = "";
	String filterStr = "";
	/**
	 * One of the Valve connection-type constants; loadImageAndType adjusts it to a value the
	 * selected valve offers, and cmOk recomputes it from the spinner label.
	 */
	private int connectionType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(this.toString(), "selectvalve - onCreate");
		setContentView(R.layout.select_valve);

		mSpinnerManufacturers = (Spinner) findViewById(R.id.spinnerManufacturers);
		mSpinnerValves = (Spinner) findViewById(R.id.spinnerValves);
		spinnerConnectionTypes = (Spinner) findViewById(R.id.spinnerConnectionType);
		spinnerGroups = (Spinner) findViewById(R.id.spinnerGroups);
		textViewGroups = (TextView) findViewById(R.id.textViewSelectGroupCapt);
		textViewConnectionType = (TextView) findViewById(R.id.textViewConnectionType);
		layoutConnectionType = (LinearLayout) findViewById(R.id.layoutConnectionType);
		imageValve = (ImageView) findViewById(R.id.imageValve);

		// Get values from main activity
		Bundle extras = getIntent().getExtras();
		// Without extras the fields stay null and the valve name empty; refreshGroups turns a null
		// group into "" before it is used.
		if (extras != null) {
			manufacturerStr = extras.getString(MANUFACTURER);
			groupStr = extras.getString(GROUP);
			valveName = extras.getString(VALVE_NAME, "");
			valveFileStr = extras.getString(VALVE_FILE_STR);
			// Bundle.getInt yields 0 when the key is missing.
			connectionType = extras.getInt(CONNECTION_TYPE);
		}

		if (listConnectionTypes != null)
			listConnectionTypes.clear();
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(this.toString(), "selectvalve - onStart");

		// The group controls start hidden and become visible only when refreshGroups finds a group
		// file.
		spinnerGroups.setVisibility(View.GONE);
		textViewGroups.setVisibility(View.GONE);

		// Groups, valves and the image are not loaded here; they follow from the manufacturer
		// spinner's selection listener that loadManufacturers installs.
		loadManufacturers(manufacturerStr);
		Log.d(this.toString(), "selectvalve - loaded");
	}

	/**
	 * Rebuilds everything below the manufacturer. When the manufacturer has groups but no group
	 * was passed in, loadGroups runs twice: first to fill the filters so findGroup can match
	 * valveName, then again so the adapter preselects the found group. Example: filters "A B" and
	 * "C" with names "G1" and "G2" and valveName "C 20" give groupStr "G2".
	 */
	public void refreshGroups() {
		
		hasGroups = loadGroups(manufacturerStr, groupStr);
		// extras.getString returns null when the group key is missing, and the isEmpty call below
		// needs a non-null string.
		if (groupStr == null)
			groupStr = "";
		if (hasGroups && groupStr.isEmpty()) {
			groupStr = findGroup(valveName);
			hasGroups = loadGroups(manufacturerStr, groupStr);
		}
		spinnerGroups.setVisibility((hasGroups) ? View.VISIBLE
				: View.GONE);
		textViewGroups.setVisibility((hasGroups) ? View.VISIBLE
				: View.GONE);
		if (hasGroups)
			loadValvesWithFilter(manufacturerStr, filterStr, valveName);
		else
			loadValves(manufacturerStr, valveName);
		// Uses the current valveFileStr, which was set from the extras or by the last valve
		// spinner pick.
		loadImageAndType(manufacturerStr, valveFileStr);
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		Log.d(this.toString(), "selectvalve - onResume");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(this.toString(), "selectvalve - onDestroy");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(this.toString(), "selectvalve - onStop");
	}

	/**
	 * Reads manufacturer names from the UTF-16 asset Valves/MANFLIST.XML, taking every non-blank
	 * text node whatever its tag, and binds them to the manufacturer spinner with
	 * selectedManufacturer preselected when present. Returns false if the asset cannot be opened
	 * or parsed, and then this adapter and listener are not installed; the stream is closed either
	 * way.
	 */
	public boolean loadManufacturers(String selectedManufacturer) {
		InputStream is = null;
		try {
			XmlPullParserFactory parserFactory = XmlPullParserFactory
					.newInstance();
			parserFactory.setNamespaceAware(false);
			XmlPullParser parser = parserFactory.newPullParser();

			AssetManager assetManager = getAssets();
			is = assetManager.open("Valves/MANFLIST.XML");
			parser.setInput(is, "UTF-16");
			int eventType = parser.getEventType();

			// Cleared because onStart runs each time the activity becomes visible, and without
			// this the names would be appended again.
			listManufacturers.clear();

			while (eventType != XmlPullParser.END_DOCUMENT) {

				if (eventType == XmlPullParser.TEXT) {
					String nazev = parser.getText().trim();
					if (nazev.length() > 0) {
						Log.d(this.toString(), "Parse Text " + parser.getText());
						listManufacturers.add(nazev);
					}
				}
				eventType = parser.next();
			}

			// data do spinneru ze seznamu
			ArrayAdapter<String> spinnerListAdapter = new ArrayAdapter<String>(
					this, R.layout.spinner_item, listManufacturers);

			spinnerListAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			mSpinnerManufacturers.setAdapter(spinnerListAdapter);
			// getPosition gives -1 when the name is absent, for example with no extras, and the
			// selection is then left unchanged.
			int index = spinnerListAdapter.getPosition(selectedManufacturer);
			if (index >= 0)
				mSpinnerManufacturers.setSelection(index);

			mSpinnerManufacturers
					.setOnItemSelectedListener(new OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// Each manufacturer selection rebuilds groups, valves and the image
							// for it through refreshGroups.
							manufacturerStr = listManufacturers.get(position);
							refreshGroups();
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});

		} catch (IOException | XmlPullParserException e) {
			return false;
		} finally {
			try { if (is != null) is.close(); } catch (IOException e) { }
		}
		return true;
	}

	/**
	 * Returns the name of the first group whose filter occurs anywhere in valveStr, or "" if none
	 * matches. Relies on listGroupNames and listGroupFilters having matching indices.
	 */
	public String findGroup(String valveStr) {
		for (int i = 0; i < listGroupFilters.size(); i++) {
			// This is a substring match, not a prefix match: filter "B" matches valve "AB 15".
			if (valveStr.indexOf(listGroupFilters.get(i)) >= 0) {
				return listGroupNames.get(i);
			}
		}
		return "";
	}

	/**
	 * Parses Valves/<manufacturer>-groups.XML into paired name and filter lists, binds the names
	 * to the group spinner with selectedGroup preselected, and returns true. For a manufacturer
	 * without that asset, open throws, so the method returns false; this is how refreshGroups
	 * learns there are no groups.
	 */
	public boolean loadGroups(String selectedManufacturer, String selectedGroup) {
		InputStream is = null;
		try {
			XmlPullParserFactory parserFactory = XmlPullParserFactory
					.newInstance();
			parserFactory.setNamespaceAware(false);
			XmlPullParser parser = parserFactory.newPullParser();

			AssetManager assetManager = getAssets();
			String xmlPath = "Valves/" + selectedManufacturer + "-groups.XML";
			is = assetManager.open(xmlPath);
			if (is == null)
				return false;
			parser.setInput(is, "UTF-16");

			int eventType = parser.getEventType();

			listGroupNames.clear();
			listGroupFilters.clear();
			// tag holds the most recent start tag, so each non-blank text is filed under the
			// element it follows; whitespace between tags is dropped by the length check.
			String tag = "";
			while (eventType != XmlPullParser.END_DOCUMENT) {

				if (eventType == XmlPullParser.START_TAG) {
					tag = parser.getName().trim();
					Log.d(this.toString(), "Tag: " + tag);
				}

				if (eventType == XmlPullParser.TEXT) {
					String nazev = parser.getText().trim();
					if (nazev.length() > 0) {
						Log.d(this.toString(), "Parse Text " + parser.getText());
						if (tag.equals("Name"))
							listGroupNames.add(nazev);
						if (tag.equals("Filter")) {
							// Underscores in the file become spaces, so "AB_15" filters on "AB
							// 15".
							String filter = nazev.replace('_', ' ');
							listGroupFilters.add(filter);
							// Only the first filter becomes the default, and only when no filter
							// has been chosen yet.
							if (filterStr.isEmpty())
								filterStr = filter;
						}
					}
				}

				eventType = parser.next();
			}

			// data do spinneru ze seznamu
			ArrayAdapter<String> spinnerListAdapter = new ArrayAdapter<String>(
					this, R.layout.spinner_item, listGroupNames);

			spinnerListAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			spinnerGroups.setAdapter(spinnerListAdapter);
			int index = spinnerListAdapter.getPosition(selectedGroup);
			if (index >= 0)
				spinnerGroups.setSelection(index);

			spinnerGroups
					.setOnItemSelectedListener(new OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// This handler reloads only the valve list, not the image.
							groupStr = listGroupNames.get(position);
							filterStr = listGroupFilters.get(position);
							loadValvesWithFilter(manufacturerStr, filterStr,
									valveName);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});

		} catch (IOException | XmlPullParserException e) {
			return false;
		} finally {
			try { if (is != null) is.close(); } catch (IOException e) { }
		}
		return true;
	}

	/**
	 * Lists every file in the asset folder Valves/<manufacturer>, storing the file name in
	 * listFiles and the trimmed Valve.valveName() for it in listNames, so both lists grow in step.
	 * If listing throws, the stack trace is printed and the spinner gets empty lists.
	 */
	public void loadValves(String selectedManufacturer,
						   String selectedValveStr) {
		Valve valve = new Valve(this);
		String filename = "Valves/" + selectedManufacturer;
		listFiles.clear();
		listNames.clear();
		AssetManager assetManager = getAssets();
		String[] fileNames;
		try {
			fileNames = assetManager.list(filename);
			for (String fn : fileNames) {
				if (fn == null)
					continue;
				// One Valve instance is reused for every file by resetting valveFileStr before
				// valveName() is read.
				valve.valveFileStr = fn;
				listFiles.add(valve.valveFileStr);
				listNames.add(valve.valveName().trim());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// data do spinneru ze seznamu
		ArrayAdapter<String> spinnerListAdapter = new ArrayAdapter<String>(
				this, R.layout.spinner_item, listNames);
		spinnerListAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mSpinnerValves.setAdapter(spinnerListAdapter);

		// Set valve name
		int index = spinnerListAdapter.getPosition(selectedValveStr);
		// If the exact name is not listed, a second lookup tries the name as returned by
		// addSpaceDN.
		if (index < 0)
			index = spinnerListAdapter.getPosition(valve.addSpaceDN(selectedValveStr));
		if (index >= 0)
			mSpinnerValves.setSelection(index);

		mSpinnerValves.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				// The position indexes both parallel lists, which were filled together in the loop
				// above.
				valveFileStr = listFiles.get(position);
				valveName = listNames.get(position);
				loadImageAndType(manufacturerStr, valveFileStr);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Works like loadValves but keeps only files whose name starts with filter: filter "AB 1"
	 * keeps "AB 15" and drops "X AB 15". A null filter lists nothing, and an empty filter matches
	 * at index 0 for every name, so it lists them all.
	 */
	public void loadValvesWithFilter(String selectedManufacturer, String filter, String selectedValveStr) {
		Valve valve = new Valve(this);
		String filename = "Valves/" + selectedManufacturer;

		listFiles.clear();
		listNames.clear();

		AssetManager assetManager = getAssets();
		String[] fileNames;
		try {
			fileNames = assetManager.list(filename);
			for (String fn : fileNames) {
				if (fn == null)
					continue;
				valve.valveFileStr = fn;
				if (filter == null)
					continue;
				if (fn.indexOf(filter) == 0) {
					listFiles.add(valve.valveFileStr);
					listNames.add(valve.valveName().trim());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// data do spinneru ze seznamu
		ArrayAdapter<String> spinnerListAdapter = new ArrayAdapter<String>(
				this, R.layout.spinner_item, listNames);
		spinnerListAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mSpinnerValves.setAdapter(spinnerListAdapter);

		// Set valve name
		int index = spinnerListAdapter.getPosition(selectedValveStr);
		if (index < 0)
			index = spinnerListAdapter.getPosition(valve.addSpaceDN(selectedValveStr));
		if (index >= 0)
			mSpinnerValves.setSelection(index);

		mSpinnerValves.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				valveFileStr = listFiles.get(position);
				valveName = listNames.get(position);
				loadImageAndType(manufacturerStr, valveFileStr);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Load image to select activity
	 * @param manufacturerStr
	 * @param filename
	 */
	public void loadImageAndType(String manufacturerStr, String filename) {
		// Loads the valve definition to get its image name and type. The image asset is
		// ValveImages/ plus the lower-cased image name plus .png, so image "Xy" becomes
		// ValveImages/xy.png.
		Valve valve = new Valve(SelectValveAct.this);
		valve.manufacturerStr = manufacturerStr;
		valve.valveFileStr = filename;
		valve.loadValve();
		String imageFileName = valve.image.toLowerCase();
		AssetManager assetManager = getAssets();
		String imageFullFileName = "ValveImages/" + imageFileName + ".png";
		valveType =  valve.type;

		try {
			BufferedInputStream bis = new BufferedInputStream(
					assetManager.open(imageFullFileName));
			Bitmap bitmap = BitmapFactory.decodeStream(bis);
			imageValve.setImageBitmap(bitmap);
			bis.close();

		} catch (IOException e) {
			// A missing image asset falls back to the bundled no_image drawable.
			imageValve.setImageResource(R.drawable.no_image);
		}
		// Load connection types
		spinnerConnectionTypes.setSelection(0);
		// The list is rebuilt for every valve; the switch sets both the labels offered and
		// connectionType.
		listConnectionTypes.clear();
		switch (valveType) {

		case Valve.DANFOSS_ABQM_DN40_DN100:
		case Valve.DANFOSS_ABQM_DN125_DN250:
		case Valve.DANFOSS_ABQM_NOVOCON_DN40_DN100:
		case Valve.SCHNEIDER_SMARTX_DN40_DN250:
			listConnectionTypes.add("P1P2");
			listConnectionTypes.add("P1P3");
			// P2P3 is not offered for these types, so a passed-in P2P3 becomes P1P2; any other
			// value is kept.
			connectionType = (connectionType == Valve.DANFOSS_CONNECTION_TYPE_P2P3) ? Valve.DANFOSS_CONNECTION_TYPE_P1P2 : connectionType;
			break;

		case Valve.DANFOSS_ABQM40_DN10_DN32:
		case Valve.DANFOSS_ABQM40_DN40_DN250:
			listConnectionTypes.add("P1P2");
			connectionType = Valve.DANFOSS_CONNECTION_TYPE_P1P2;
			break;

		case Valve.DANFOSS_ABQM_DN10_DN32:
		case Valve.DANFOSS_ABQM_NOVOCON_DN10_DN32:
		case Valve.SCHNEIDER_SMARTX_DN10_DN32:
			listConnectionTypes.add("P2P3");
			connectionType = Valve.DANFOSS_CONNECTION_TYPE_P2P3;
			break;
		
		// Valve types with no connection choice hide all three connection views and skip the
		// adapter, so cmOk finds the spinner hidden and returns NO_CONNECTION_TYPE.
		default:
			spinnerConnectionTypes.setVisibility(View.GONE);
			textViewConnectionType.setVisibility(View.GONE);
			layoutConnectionType.setVisibility(View.GONE);
			return;
		}

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
				SelectValveAct.this, R.layout.spinner_item,
				listConnectionTypes);
		arrayAdapter
				.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		spinnerConnectionTypes.setAdapter(arrayAdapter);
		// Index 1 is "P1P3" in the two-entry list, the only list that contains it.
		if (connectionType == Valve.DANFOSS_CONNECTION_TYPE_P1P3)
			spinnerConnectionTypes.setSelection(1);
		spinnerConnectionTypes.setVisibility(View.VISIBLE);
		textViewConnectionType.setVisibility(View.VISIBLE);
		layoutConnectionType.setVisibility(View.VISIBLE);

	}

	// Ok
	public void cmOk(View view) {
		// Create data for return
		Intent intent = new Intent();
		// Get values from spinners (index little mess)
		int index = mSpinnerValves.getSelectedItemPosition();
		// getSelectedItemPosition gives -1 when nothing is selected; both out-of-range cases fall
		// back to the first file.
		if (index < 0)
			index = 0;
		if (index > listFiles.size())
			index = 0;

		// The manufacturer is read from the spinner rather than from the field, so the returned
		// name is the one on screen.
		manufacturerStr = mSpinnerManufacturers.getItemAtPosition(
				mSpinnerManufacturers.getSelectedItemPosition()).toString();
		// With an empty valve list, valveFileStr keeps its earlier value instead of indexing an
		// empty list.
		if (listFiles.size() > 0)
			valveFileStr = listFiles.get(index);

		// Recomputed from the visible label, so the connectionType field set in loadImageAndType
		// only decides the initial selection.
		connectionType = Valve.NO_CONNECTION_TYPE;
		if (spinnerConnectionTypes.getVisibility() == View.VISIBLE) {
			String connectionTypeStr = spinnerConnectionTypes.getItemAtPosition(
					spinnerConnectionTypes.getSelectedItemPosition())
					.toString();
			if (connectionTypeStr.equals("P1P2"))
				connectionType = Valve.DANFOSS_CONNECTION_TYPE_P1P2;
			if (connectionTypeStr.equals("P1P3"))
				connectionType = Valve.DANFOSS_CONNECTION_TYPE_P1P3;
			if (connectionTypeStr.equals("P2P3"))
				connectionType = Valve.DANFOSS_CONNECTION_TYPE_P2P3;
		}
		intent.putExtra(MANUFACTURER, manufacturerStr);
		intent.putExtra(VALVE_FILE_STR, valveFileStr);
		// valveName is the field last set by the valve listener or by the extras; it is not looked
		// up by index here.
		intent.putExtra(VALVE_NAME, valveName);
		intent.putExtra(CONNECTION_TYPE, connectionType);
		intent.putExtra(GROUP, groupStr);
		// Set result
		setResult(RESULT_OK, intent);
		finish();
	}

}
