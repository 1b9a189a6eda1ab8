/*
 * Shows a browsable list for picking one file and returns its name and absolute path as an
 * activity result. onCreate takes an optional start directory, caption and name filter from the
 * extras and calls fill. fill lists folders first, then matching files, each group sorted, with a
 * ".." entry on top. Tapping a folder or ".." calls fill again on that path and replaces the list
 * adapter. Tapping a file returns "file_name" and "file_name_full" with RESULT_OK.
 */
package cz.peltetix.android.T650;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileDialogAct extends ListActivity {
	
	public static final String CAPTION = "caption";
	public static final String DEFAULT_PATH = "default_path";
	public static final String FILTER = "filter";
	String mCaption = "Select file";
	String mFilter = "*.*";
	private FileArrayAdapter adapter;
	protected File currentDir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts at the filesystem root unless DEFAULT_PATH is supplied.
		currentDir = new File("/");
		if (getIntent().hasExtra(DEFAULT_PATH))
			currentDir = new File(getIntent().getStringExtra(DEFAULT_PATH));
		if (getIntent().hasExtra(CAPTION))
			mCaption = getIntent().getStringExtra(
					CAPTION);
		if (getIntent().hasExtra(FILTER))
			mFilter = getIntent().getStringExtra(FILTER);
		fill(currentDir);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void fill(File f) {
		// listFiles returns null for a non-directory or an unreadable one; the loop's exception is
		// then caught below and only the parent entry is listed.
		File[] dirs = f.listFiles();
		this.setTitle(mCaption + " " + getString(R.string.in_directory) + ": " + f.getName());
		List<Option> dir = new ArrayList<Option>();
		List<Option> fls = new ArrayList<Option>();
		try {
			for (File ff : dirs) {
				if (ff.isDirectory())
					dir.add(new Option(ff.getName(), getString(R.string.folder), 
									   ff.getAbsolutePath()));
				// Files are listed only when their name ends as the filter does ("*.proj"); "*.*" lists all.
				else if (mFilter.equals("*.*") || ff.getName().endsWith(mFilter.substring(1))) {
					long millisec = ff.lastModified();
					Date date = new java.sql.Date(millisec);
					// Day.month.year, then a 24-hour hour:minute:second time.
					String s = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss").format(date);					
					fls.add(new Option(ff.getName(), 
									   getString(R.string.last_change) + ": " + s, 
						               ff.getAbsolutePath()));
				}
			}
		} catch (Exception e) {

		}
		// Relies on Option's natural ordering for both groups.
		Collections.sort(dir);
		Collections.sort(fls);
		// Folders are placed before files in the final list.
		dir.addAll(fls);
		// The root directory has no parent entry
		if (!f.getName().equalsIgnoreCase(
				"sdcard") && f.getParent() != null)
			dir.add(0, new Option("..", getString(R.string.parent_directory), 
								  f.getParent()));
		adapter = new FileArrayAdapter(FileDialogAct.this, R.layout.file_view, dir);
		this.setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Option o = adapter.getItem(position);
		// An entry's kind is recognized by its data text matching the folder or parent label,
		// ignoring case; file entries carry the last-change text and so never match.
		if (o.getData().equalsIgnoreCase(getString(R.string.folder))
				|| o.getData().equalsIgnoreCase(getString(R.string.parent_directory))) {
			currentDir = new File(o.getPath());
			fill(currentDir);
		} else {
			onFileClick(o);
		}
	}

	private void onFileClick(Option o) {
		Toast.makeText(this,
				getString(R.string.file) + ": " + o.getName(),
				Toast.LENGTH_SHORT).show();
		Intent intent = new Intent();
		// These keys are plain literals, so the caller must read exactly "file_name" and
		// "file_name_full".
		intent.putExtra("file_name", o.getName());
		intent.putExtra("file_name_full", o.getPath());
		setResult(RESULT_OK, intent);
		finish();
	}
}
