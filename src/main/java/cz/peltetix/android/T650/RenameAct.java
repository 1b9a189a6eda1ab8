/*
 * Asks for a name, using captions, a starting name, a directory and an extension that come in the
 * intent extras, and returns the typed name under NAME with RESULT_OK. When the name already
 * matches a file in that directory with that extension, a confirmation dialog decides: yes returns
 * the name, no leaves the screen open for editing. Without extras, the captions and name stay as
 * the layout sets them and fileExists always gives false.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

public class RenameAct extends Activity {
	/**
	 * Kept as a field because the dialog's yes listener sends it after cmOk has already returned.
	 */
	Intent resultData;
	private TextView textViewCaption;
	private TextView textViewCaption2;
	private EditText editName;
	
	/**
	 * Read only by fileExists; they stay null when the caller does not pass them.
	 */
	private String directory;
	private String extension;
	
	public static final String CAPTION = "caption";
	public static final String CAPTION2 = "caption2";
	public static final String NAME = "name";
	public static final String DIRECTORY = "directory";
	public static final String EXTENSION = "extension";
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rename);
        
        textViewCaption = (TextView)findViewById(R.id.textViewCaption);
        textViewCaption2 = (TextView)findViewById(R.id.textViewCaption2);
        editName = (EditText) findViewById(R.id.editName); 
        
        Bundle extras = getIntent().getExtras();
    	if(extras != null) {
    		String caption = extras.getString(CAPTION);
    		textViewCaption.setText(caption);
    		String caption2 = extras.getString(CAPTION2);
    		textViewCaption2.setText(caption2);	
    		String name = extras.getString(NAME);
    		editName.setText(name);	
    		directory = extras.getString(DIRECTORY);
    		extension = extras.getString(EXTENSION);
    	}
	}
	
    public void cmOk(View view)
    {
    	resultData = new Intent();
    	
     	String name = editName.getText().toString();
    	resultData.putExtra(NAME, name); 
    	// Returning here keeps the screen open until the user answers the dialog; only yes sets
    	// the result and finishes.
    	if(fileExists(name)) {
    		String title = String.format(getString(R.string.file_s_exists), name);
    		new AlertDialog.Builder(this)
    		.setTitle(title)
    		.setMessage(R.string.do_you_want_to_overwrite_it)
    		.setIcon(android.R.drawable.ic_dialog_alert)
    		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				setResult(RESULT_OK, resultData);
    				finish();
    			}
    		}).setNegativeButton(R.string.no, null).show();  
        	return;
    	}
    	setResult(RESULT_OK, resultData);
		finish();
    }
    
    public void cmClear(View view)
    {
    	editName.setText("");
    	return;
    }
    
    /**
     * Builds directory/name.extension; for example "/data/x", "a" and "csv" check "/data/x/a.csv".
     * A null or empty directory or extension gives false, so no overwrite prompt appears.
     */
    public boolean fileExists(String name) {
    	if(directory == null) return false;
    	if(extension == null) return false;
    	if(directory.isEmpty()) return false;
    	if(extension.isEmpty()) return false;
    	File f = new File(directory + "/" + name + "." + extension);
    	return f.exists();
    } 
}
