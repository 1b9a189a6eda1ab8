package cz.peltetix.android.T650;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * List adapter of FileDialogAct: each row is inflated from the given layout (file_view) and shows
 * the entry's name and its description line.
 */
public class FileArrayAdapter extends ArrayAdapter<Option> {
	private Context c;
	private int id;
	private List<Option> items;

	public FileArrayAdapter(Context context, int textViewResourceId, List<Option> objects) {
		super(context, textViewResourceId, objects);
		c = context;
		id = textViewResourceId;
		items = objects;
	}

	@Override
	public Option getItem(int i) {
		return items.get(i);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(c);
			v = vi.inflate(id, parent, false);
		}
		Option o = items.get(position);
		TextView t1 = (TextView) v.findViewById(R.id.textViewName);
		TextView t2 = (TextView) v.findViewById(R.id.textViewData);
		t1.setText(o.getName());
		t2.setText(o.getData());
		return v;
	}
}
