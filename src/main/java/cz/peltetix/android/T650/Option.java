package cz.peltetix.android.T650;

/**
 * One entry of the FileDialogAct list: the shown name, a description line (folder, parent
 * directory or last change) and the absolute path. Entries are ordered by name, ignoring case.
 */
public class Option implements Comparable<Option> {
	private String name;
	private String data;
	private String path;

	public Option(String name, String data, String path) {
		this.name = name;
		this.data = data;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public String getData() {
		return data;
	}

	public String getPath() {
		return path;
	}

	@Override
	public int compareTo(Option o) {
		return this.name.compareToIgnoreCase(o.getName());
	}
}
