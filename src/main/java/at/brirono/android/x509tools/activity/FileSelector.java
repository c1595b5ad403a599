/*
 * Lists one folder at a time: its ".." entry when it has a parent, then its sorted subfolders,
 * then its sorted files that pass the extension filter. A click on a folder or ".." lists that
 * folder. A click on a file ends the activity with its absolute path. The folder field holds the
 * folder being shown and is read by the click handler.
 */
package at.brirono.android.x509tools.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import at.brirono.android.x509tools.Constants;
import at.brirono.android.x509tools.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user walk the folders of external storage and pick a file. Only files whose extension
 * is in the comma separated "extFilter" extra are listed (all files without it); the chosen path
 * is returned as "filepath" with RESULT_OK.
 */
public class FileSelector extends Activity implements Constants {

	private static final String PARENT = "..";

	private File folder;
	private List<String> extensions;
	private TextView textFolder;
	private ListView listEntries;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fileopenview);
		textFolder = (TextView) findViewById(R.id.textOpenFile);
		listEntries = (ListView) findViewById(R.id.listOpenFile);

		String filter = getIntent().getStringExtra(INTENT_KEY_FILE_EXTENSION_FILTER);
		if (filter != null) {
			// The filter is lowercased and split at commas, with the spaces around them dropped,
			// so "PEM, cer" gives [pem, cer].
			extensions = Arrays.asList(filter.toLowerCase().split("\\s*,\\s*"));
		}
		listEntries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String entry = (String) parent.getItemAtPosition(position);
				// Names resolve against the folder currently shown, which show() has just set.
				File chosen = entry.equals(PARENT) ? folder.getParentFile() : new File(folder, entry);
				if (chosen.isDirectory()) {
					show(chosen);
				} else {
					Intent result = new Intent();
					result.putExtra(RETURN_KEY_FILE_SELECTOR_FILEPATH, chosen.getAbsolutePath());
					setResult(RESULT_OK, result);
					finish();
				}
			}
		});
		show(Environment.getExternalStorageDirectory());
	}

	private void show(File dir) {
		folder = dir;
		textFolder.setText(dir.getAbsolutePath());
		List<String> folders = new ArrayList<String>();
		List<String> files = new ArrayList<String>();
		// listFiles returns null for an unreadable folder, which then shows only its ".." entry.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					folders.add(child.getName());
				} else if (extensions == null || extensions.contains(extension(child.getName()))) {
					files.add(child.getName());
				}
			}
		}
		Collections.sort(folders);
		Collections.sort(files);
		List<String> entries = new ArrayList<String>();
		// Storage roots such as "/" have no parent, so they get no ".." entry.
		if (dir.getParentFile() != null) {
			entries.add(PARENT);
		}
		entries.addAll(folders);
		entries.addAll(files);
		listEntries.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
	}

	private static String extension(String name) {
		int dot = name.lastIndexOf('.');
		// Uses the last dot and lowercases the result, so "a.tar.GZ" gives "gz". A name without a
		// dot gives "", so it is listed only when the filter holds an empty entry.
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
	}
}
