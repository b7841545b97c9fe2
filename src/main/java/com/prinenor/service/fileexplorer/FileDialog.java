/*
 * Browses the file system one folder at a time: open rebuilds m_entries and the adapter's labels
 * in step, so a clicked row's position indexes its File directly, and select ends the activity
 * with that path.
 */
package com.prinenor.service.fileexplorer;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Lists the folders and the files of START_PATH whose extension is in FORMAT_FILTER (all files when
 * none is given). A folder opens on click, "../" goes to the parent; a click on a file returns
 * RESULT_OK with its path as RESULT_PATH. With CAN_SELECT_DIR a long click returns a folder.
 */
public class FileDialog extends ListActivity {
	private static final String START_PATH = "START_PATH";
	private static final String CAN_SELECT_DIR = "CAN_SELECT_DIR";
	private static final String FORMAT_FILTER = "FORMAT_FILTER";
	private static final String RESULT_PATH = "RESULT_PATH";

	/**
	 * Parallel to the adapter's labels, row for row: the parent first, then folders, then accepted
	 * files.
	 */
	private final List<File> m_entries = new ArrayList<File>();
	private String[] m_filter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_filter = getIntent().getStringArrayExtra(FORMAT_FILTER);
		if (getIntent().getBooleanExtra(CAN_SELECT_DIR, false)) {
			getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					File file = m_entries.get(position);
					if (file.isDirectory())
						select(file);
					// Only folders consume the long click; on a file it is reported unhandled.
					return file.isDirectory();
				}
			});
		}
		String start = getIntent().getStringExtra(START_PATH);
		// Without START_PATH, browsing starts at the root.
		open(new File(start != null ? start : "/"));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = m_entries.get(position);
		if (file.isDirectory())
			open(file);
		else
			select(file);
	}

	private void open(File dir) {
		File[] files = dir.listFiles();
		// listFiles gives null for a folder that can't be read; the current listing then stays on
		// screen.
		if (files == null) {
			Toast.makeText(this, "Can't read folder: " + dir.getName(), Toast.LENGTH_LONG).show();
			return;
		}
		// File sorts by path, so folders and files each come out in name order.
		Arrays.sort(files);
		List<File> entries = new ArrayList<File>();
		List<String> names = new ArrayList<String>();
		// The root has no parent, so it gets no ../ row.
		if (dir.getParentFile() != null) {
			entries.add(dir.getParentFile());
			names.add("../");
		}
		for (File file : files) {
			if (file.isDirectory()) {
				entries.add(file);
				names.add(file.getName() + "/");
			}
		}
		// A second pass puts files after all folders; entries that are neither file nor folder are
		// left out.
		for (File file : files) {
			if (file.isFile() && accepts(file.getName())) {
				entries.add(file);
				names.add(file.getName());
			}
		}
		m_entries.clear();
		m_entries.addAll(entries);
		setTitle(dir.getAbsolutePath());
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	private boolean accepts(String name) {
		if (m_filter == null)
			return true;
		// Case-insensitive under the US locale and anchored on the dot: filter png accepts
		// Icon.PNG but not apng.
		String lower = name.toLowerCase(Locale.US);
		for (String ext : m_filter) {
			if (lower.endsWith("." + ext.toLowerCase(Locale.US)))
				return true;
		}
		return false;
	}

	private void select(File file) {
		setResult(RESULT_OK, new Intent().putExtra(RESULT_PATH, file.getAbsolutePath()));
		finish();
	}
}
