/*
 * Lists the saved stopwatch sessions, each an XML file under DIR_ROOT/DIR_XML on external storage.
 * loadFiles runs each file up to the history limit through parse and adds the results to
 * mHistoryFiles, the list handed to the adapter, so a refresh is clear, reload, then
 * notifyDataSetChanged. onResume repeats that every time the screen returns and closes the screen
 * when nothing loads. Tapping a row opens HistoryItemActivity for that file, and the delete button
 * asks for confirmation through a reused dialog before every file is removed. The display
 * precision preference is read at start and followed through a change listener into the adapter.
 */
package uk.co.galvator.timer.classiclite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.xml.sax.Attributes;

import uk.co.galvator.timer.classiclite.adapters.HistoryListAdapter;
import uk.co.galvator.timer.classiclite.model.HistoryFile;

public class HistoryListActivity extends Activity implements Globals, OnSharedPreferenceChangeListener {

	/**
	 * Only files before this count are parsed. The file at position HISTORY_MAX and every later
	 * one, newest first by name (the start time), are deleted, so at most 99 are kept.
	 */
	private static final int HISTORY_MAX = 100;

	/**
	 * Built once in onCreate and shown again on every delete tap.
	 */
	private AlertDialog mAlertDialog;

	/**
	 * Passed to mHistoryListAdapter in onCreate; loadFiles and doClearHistory change this list and
	 * then call notifyDataSetChanged.
	 */
	private ArrayList<HistoryFile> mHistoryFiles;
	private HistoryListAdapter mHistoryListAdapter;

	private ImageButton mBackButton;
	private ImageButton mBuyButton;

	private ImageButton mDeleteButton;

	private ImageButton mSettingsButton;

	private SharedPreferences mPrefs;
	private ListView mHistoryList;

	private static final int DATE_DIALOG_ID = 0;

	private int mYear;
	private int mMonth;
	private int mDay;

	// preferences
	private String mDisplayPrecision = PREF_DISPLAY_PRECISION_MILLIS;

	private View.OnClickListener mBackListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			doBack();

		}
	};

	private View.OnClickListener mDeleteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			doClearHistoryDialog();

		}
	};

	private View.OnClickListener mBuyListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			doBuy();

		}
	};

	private View.OnClickListener mSettingsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			doSettings();

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Any exception in the setup below is shown as a toast, and the remaining steps are
		// skipped, leaving later fields unset.
		try {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			mPrefs.registerOnSharedPreferenceChangeListener(this);

			mDisplayPrecision = mPrefs.getString(PREF_DISPLAY_PRECISION, PREF_DISPLAY_PRECISION_MILLIS);

			mHistoryFiles = new ArrayList<HistoryFile>();
			// Files are loaded before the adapter exists, and onResume, which follows onCreate,
			// clears the list and loads them again.
			loadFiles();
			setContentView(R.layout.history_list);

			mHistoryListAdapter = new HistoryListAdapter(this, android.R.layout.simple_list_item_1, mHistoryFiles);

			mHistoryList = (ListView) findViewById(R.id.history_list_view);
			mHistoryList.setAdapter(mHistoryListAdapter);

			mHistoryList.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					HistoryFile file = mHistoryListAdapter.getSelectedFile(position);

					Intent i = new Intent(parent.getContext(), HistoryItemActivity.class);

					// The next screen is given only the file name, under the "fileName" key.
					i.putExtra("fileName", file.getFileName());

					startActivity(i);
				}
			});
			mDeleteButton = (ImageButton) findViewById(R.id.delete_button);
			mDeleteButton.setOnClickListener(mDeleteListener);
			mDeleteButton.setHapticFeedbackEnabled(true);
			mBackButton = (ImageButton) findViewById(R.id.back_button);
			mBackButton.setOnClickListener(mBackListener);
			mBackButton.setHapticFeedbackEnabled(true);
			mSettingsButton = (ImageButton) findViewById(R.id.settings_button);
			mSettingsButton.setOnClickListener(mSettingsListener);
			mSettingsButton.setHapticFeedbackEnabled(true);
			mBuyButton = (ImageButton) findViewById(R.id.buy_button);
			mBuyButton.setOnClickListener(mBuyListener);
			mBuyButton.setHapticFeedbackEnabled(true);

			mAlertDialog = new AlertDialog.Builder(this).create();
			mAlertDialog.setTitle(getText(R.string.clear_history));
			mAlertDialog.setIcon(android.R.drawable.ic_dialog_info);
			// The "no" button has an empty handler, so tapping it only dismisses the dialog.
			mAlertDialog.setButton(getText(android.R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// do nothing
				}
			});
			mAlertDialog.setButton2(getText(android.R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doClearHistory();
				}
			});
		}

		catch (Exception e) {
			// Concatenating with "" turns a null message into the text "null" instead of passing
			// null to makeText.
			Toast.makeText(this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onDestroy() {

		// Pairs with the registration in onCreate, so no preference changes reach this activity
		// after it is destroyed.
		mPrefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();

	}

	private void doBuy() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=com.example.timer.classic"));
		startActivity(intent);
	}

	private void doBack() {
		finish();
	}

	private void doSettings() {
		Intent i = new Intent(this, MyPreferenceActivity.class);
		// Precision changes made there reach this screen through onSharedPreferenceChanged, not
		// through a result.
		this.startActivityForResult(i, 1);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Cleared first because onCreate has already filled the list; loading again without this
		// would show every session twice.
		mHistoryFiles.clear();
		try {
			loadFiles();
			mHistoryListAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			Toast.makeText(this, "Unable to access storage", Toast.LENGTH_SHORT).show();
		}

		// Also reached when loading failed, so an empty or unreadable folder closes the screen.
		// finish does not return early, so the precision update below still runs.
		if (mHistoryFiles.size() < 1) {
			finish();
		}
		updateForDisplayPrecision();
	}

	private void loadFiles() throws Exception {

		File rootPath = new File(Environment.getExternalStorageDirectory(), DIR_ROOT);

		File xmlPath = new File(rootPath, DIR_XML);
		// listFiles returns null when the directory is missing or unreadable, which counts as
		// empty.
		File[] rawFiles = xmlPath.listFiles();
		if (rawFiles != null && rawFiles.length > 0) {
			// Names are start times, so the oldest files are the ones past the limit.
			Arrays.sort(rawFiles, Collections.reverseOrder());
			// count is raised before the test: with 120 files, positions 1 to 99 are parsed and
			// positions 100 to 120 are deleted.
			int count = 0;
			for (File rawFile : rawFiles) {
				count++;
				if (count < HISTORY_MAX) {

					try {
						mHistoryFiles.add(parse(rawFile));
					} catch (IOException ioex) {
						// A file that fails to parse is skipped, but it stays on disk and still
						// takes one of the places under the limit.
						System.out.println(ioex.getMessage());
					}
				} else {
					rawFile.delete();
				}
			}

			// Re-sorted by the parsed start_time value, newest first, so the shown order follows
			// the stored start time rather than the file name. HistoryFileComparator sorts
			// ascending and reverseOrder flips it.
			Collections.sort(mHistoryFiles, Collections.reverseOrder(new HistoryFileComparator()));

		} else {
			// An empty folder gives only this message, and onResume then finishes the activity.
			Toast.makeText(this, getText(R.string.history_empty), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds a SAX element tree for a root "session" whose children each copy their text into one
	 * HistoryFile, then streams the file through it as UTF-8. Absent elements leave their fields
	 * unset, and the file name comes from the File itself before parsing starts. Any parse or
	 * listener failure comes back as an IOException, and the stream is closed either way.
	 */
	public HistoryFile parse(File rawFile) throws IOException {
		FileInputStream inputStream = new FileInputStream(rawFile);

		final HistoryFile file = new HistoryFile();

		file.setFileName(rawFile.getName());
		RootElement root = new RootElement("session");
		root.getChild("title").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				file.setTitle(body);
			}
		});

		// start_time supplies two values: the numeric "long" attribute when the element opens and
		// its text when it closes.
		root.getChild("start_time").setStartElementListener(new StartElementListener() {
			public void start(Attributes attribs) {
				String startTimeLong = attribs.getValue("long");
				// A missing or non-numeric "long" attribute throws here. That failure is rethrown
				// below as an IOException, so loadFiles skips this file.
				file.setDateLong(Long.parseLong(startTimeLong));
			}
		});
		root.getChild("start_time").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				file.setDate(body);
			}
		});

		root.getChild("elapsed_time").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				file.setElapsedTime(body);
			}
		});

		root.getChild("numLaps").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				file.setLapsNum(body);
			}
		});

		root.getChild("fastest_time").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (body.trim().equals("")) {
					// A blank value is kept as twelve spaces, the width of a full time.
					file.setFastest("            ");
				} else {
					file.setFastest(body);
				}
			}
		});

		root.getChild("average_time").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (body.trim().equals("")) {
					// Same twelve-space rule as for fastest_time.
					file.setAverage("            ");
				} else {
					file.setAverage(body);
				}
			}
		});

		try {
			Xml.parse(inputStream, Xml.Encoding.UTF_8, root.getContentHandler());
			return file;
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			inputStream.close();
		}

	}

	/**
	 * Orders sessions by their parsed start time, oldest first; loadFiles wraps it in reverseOrder
	 * to list the newest first.
	 */
	class HistoryFileComparator implements Comparator<HistoryFile> {
		public int compare(HistoryFile file1, HistoryFile file2) {

			Long date1 = file1.getDateLong();
			Long date2 = file2.getDateLong();

			return date1.compareTo(date2);

		}
	}

	private void doClearHistoryDialog() {

		mAlertDialog.show();

	}

	private void doClearHistory() {

		File rootPath = new File(Environment.getExternalStorageDirectory(), DIR_ROOT);

		File xmlPath = new File(rootPath, DIR_XML);
		File[] rawFiles = xmlPath.listFiles();
		// A missing directory gives null here, and there is nothing to clear.
		if (rawFiles != null && rawFiles.length > 0) {
			// Every entry in the folder is deleted, not only those the list shows, so files past
			// the limit or that failed to parse go as well.
			for (File rawFile : rawFiles) {
				rawFile.delete();
			}
			mHistoryFiles.clear();
			mHistoryListAdapter.notifyDataSetChanged();
			Toast.makeText(this, getText(R.string.history_empty), Toast.LENGTH_LONG).show();
			// The screen closes only when something was deleted. With an empty folder the dialog
			// closes and the list stays.
			finish();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Only the display precision key is acted on; other keys are ignored.
		if (key.equals(PREF_DISPLAY_PRECISION)) {
			mDisplayPrecision = prefs.getString(PREF_DISPLAY_PRECISION, PREF_DISPLAY_PRECISION_MILLIS);
			updateForDisplayPrecision();
		}

	}

	private void updateForDisplayPrecision() {
		// The code string is handed to the adapter and the rows are redrawn with it.
		mHistoryListAdapter.setDisplayPrecision(mDisplayPrecision);
		mHistoryListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();

	}

}
