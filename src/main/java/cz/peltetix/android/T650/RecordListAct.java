/*
 * A list screen that takes all its behaviour unchanged from ListActivity.
 */
package cz.peltetix.android.T650;

import android.app.ListActivity;

public class RecordListAct extends ListActivity
{
    
}
