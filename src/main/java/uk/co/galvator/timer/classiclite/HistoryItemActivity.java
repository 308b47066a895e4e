/*
 * Shows one saved stopwatch session, read from an XML file on external storage, and lets the user
 * page through its views, share it as text or delete it. onCreate first calls load, which takes
 * the file name from the launching intent's extras and parses the file into a HistoryItem with its
 * complete laps. If parsing fails, load finishes the activity and onCreate stops; otherwise views,
 * adapters and listeners are built. The three list adapters and the two time displays share the
 * displayPrecision string, which updateForDisplayPrecision pushes into them whenever that
 * preference changes. Flings and the swipe buttons step a ViewFlipper forward or back, and
 * doDelete removes the same file that load read.
 */
package uk.co.galvator.timer.classiclite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import uk.co.galvator.timer.classiclite.adapters.HistoryLapCumulativeAdapter;
import uk.co.galvator.timer.classiclite.adapters.HistoryLapTimeAdapter;
import uk.co.galvator.timer.classiclite.adapters.LapStatsAdapter;
import uk.co.galvator.timer.classiclite.model.HistoryItem;
import uk.co.galvator.timer.classiclite.model.HistoryLap;

/**
 * Displays a full history item and everything about it
 * that was recorded.
 *
 */
public class HistoryItemActivity extends Activity implements Globals, OnSharedPreferenceChangeListener {
	/** Laps for the whole session */
	private ListView lapTimeListView;
	/** Laps for the whole session, with split time */
	private ListView lapCumulativeListView;
	/** Statistics */
	private ListView lapStatsListView;
	/**
	 * Table holding the session title, date, start, notes and lap-count rows; it takes the swipe
	 * listener so flings over it also page the flipper.
	 */
	private TableLayout sessionInfoView;
	
	/**
	 * Built in onCreate with the configuration locale; the time pattern is a 12-hour clock with an
	 * AM/PM marker, so 14:05 shows as 02:05 PM in an English locale.
	 */
	private SimpleDateFormat dateformat;
	private SimpleDateFormat timeformat;
	
	/**
	 * Adapters over the loaded item's laps and stats; updateForDisplayPrecision sets the precision
	 * on each and asks it to redraw.
	 */
	private HistoryLapTimeAdapter lapTimeAdapter;
	private HistoryLapCumulativeAdapter lapCumulativeAdapter;
	private LapStatsAdapter lapStatsAdapter;
	
	/** List flipper */
	private ViewFlipper listFlipper;
	
	/**
	 * These rows are set to GONE when the item has no title or no notes, so the table shrinks
	 * instead of showing empty rows.
	 */
	private TableRow titleRow;
	private TableRow notesRow;
	
	/** Elapsed time text display */
	private TextView sessionTimeDisplay;
	/** Remainder lap time text display */
	private TextView lapTimeDisplay;
	/** Session title */
	private TextView sessionTitle;
	/** Session date title */
	private TextView sessionDate;
	/** Session start time title */
	private TextView sessionStart;
	/** Session notes title */
	private TextView sessionNotes;
	/** Session number of laps title */
	private TextView sessionLapNum;
		
	private ImageButton deleteButton;
	private ImageButton emailButton;
	private ImageButton backButton;
	
	/**
	 * Panel that receives the swipe listener so flings anywhere on it page the flipper.
	 */
	private LinearLayout infoPanel;
	
	private AlertDialog deleteDialog;
	private Dialog aboutDialog;
	
	/**
	 * Set by updateForDisplayPrecision from the elapsed-time text and read only there, to pick the
	 * session display's text size.
	 */
	boolean isShowingHours;
	
	/**
	 * The 1, 3 and 4 buttons are hidden and reshown around every page change; the 0 buttons only
	 * take the click listener.
	 */
	private TextView swipeLeftButton0;
	private TextView swipeLeftButton1;
	private TextView swipeLeftButton3;
	private TextView swipeLeftButton4;
	
	private TextView swipeRightButton0;
	private TextView swipeRightButton1;
	private TextView swipeRightButton3;
	private TextView swipeRightButton4;

	/** Preferences */
	private SharedPreferences prefs;
	
	/** Current full screen status */
	private boolean fullScreen = true;
	
	/** Current display precision */
	private String displayPrecision = PREF_DISPLAY_PRECISION_MILLIS;
	
	/**
	 * Loaded once in onCreate; the swipe methods assign only the two slide-in animations to the
	 * flipper.
	 */
	private Animation slideInRight;
	private Animation slideOutRight;
	private Animation slideInLeft;
	private Animation slideOutLeft;
	
	/** Gesture detector */
	private GestureDetector gestureDetector;
	
	/**
	 * Filled by load before any view is built; the displays, adapters, window title and share text
	 * all read from it.
	 */
	private HistoryItem item;
	
	/** File name */
	private String fileName;
	
	/**
	 * Called when the activity is first created
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// load runs first because nearly every step below reads item; when parsing fails it has
		// already called finish, and the check below stops before item is used.
		load();
		// A file that could not be read has closed the screen.
		if (isFinishing()) return;
		
		// Requested before setContentView further down, since Android requires window features to
		// be set before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setTitle(FORMAT_DATE__DAY_SHORT.format(new Date(item.getStartTimeLong())) + " - " + item.getTitle());		
		
		// Full screen is set unconditionally here; the preference applied a few lines down can
		// clear it again.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		// The detector reports to MyGestureDetector; the touch listener below forwards raw events
		// from the panels and lists to it.
		gestureDetector = new GestureDetector(new MyGestureDetector());
		
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// This registration is undone in onDestroy.
		prefs.registerOnSharedPreferenceChangeListener(this);
		displayPrecision = prefs.getString("display_precision", PREF_DISPLAY_PRECISION_MILLIS);
		// Applies the full-screen preference by reusing the change callback. Only the full_screen
		// key works this early, because the display_precision branch writes to adapters and views
		// that are created later in this method.
		onSharedPreferenceChanged(prefs, "full_screen");
		
		setContentView(R.layout.history_item);
		
		Locale locale = getResources().getConfiguration().locale; 
		
		dateformat = new SimpleDateFormat("EEE, d MMM yyyy", locale);
		timeformat = new SimpleDateFormat("hh:mm a", locale);
		
		slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
		slideOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
		slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		slideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
		
		// Swipe listener
		OnTouchListener swipeListener = new View.OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {
	        	// Returning the detector's result means the down event is consumed (onDown returns
	        	// true), so the view keeps receiving the rest of the gesture and onFling can fire.
	        	return gestureDetector.onTouchEvent(event);
	        }
	      };
	      
		// LIST FLIPPER
		listFlipper = (ViewFlipper) findViewById(R.id.list_flipper);
		// SESSION AND LAP TIME DISPLAY
		sessionTimeDisplay = (TextView) findViewById(R.id.session_time_display);
		// Raw text from the file; updateForDisplayPrecision at the end of setup replaces both
		// texts with precision-corrected ones.
		sessionTimeDisplay.setText(item.getElapsedTime());
		lapTimeDisplay = (TextView) findViewById(R.id.lap_time_display);
		lapTimeDisplay.setText(item.getRemainderTime());
		// SESSION INFORMATION
		titleRow = (TableRow) findViewById(R.id.title_row);
		notesRow = (TableRow) findViewById(R.id.notes_row);
		sessionTitle = (TextView) findViewById(R.id.session_title);
		if (item.getTitle() != null && item.getTitle().length() > 0) {
			// The title goes through Html.fromHtml, so markup stored in it is shown as formatting
			// rather than as literal text.
			sessionTitle.setText(Html.fromHtml(item.getTitle()));
		} else {
			titleRow.setVisibility(View.GONE);
		}
		sessionDate = (TextView) findViewById(R.id.session_date);
		sessionDate.setText(dateformat.format(new Date(item.getStartTimeLong())));
		sessionStart = (TextView) findViewById(R.id.session_start);
		sessionStart.setText(timeformat.format(new Date(item.getStartTimeLong())));
		sessionNotes = (TextView) findViewById(R.id.session_notes);
		if (item.getNotes() != null && item.getNotes().length() > 0) {
			sessionNotes.setText(item.getNotes());
		} else {
			notesRow.setVisibility(View.GONE);
		}
		sessionLapNum = (TextView) findViewById(R.id.session_lapnum);
		// Counts only the laps marked complete in the file; the incomplete remainder lap is not in
		// this list.
		sessionLapNum.setText(item.getLaps().size()+"");
		infoPanel = (LinearLayout) findViewById(R.id.info_panel);
		infoPanel.setOnTouchListener(swipeListener);
		
		// LAP TIME LIST
		lapTimeAdapter = new HistoryLapTimeAdapter(
                this, android.R.layout.simple_list_item_1, item.getLaps());
		lapTimeListView = (ListView) findViewById(R.id.lap_time_list);
		lapTimeListView.setAdapter(lapTimeAdapter);
		lapTimeListView.setOnTouchListener(swipeListener);
		lapTimeListView.setOnFocusChangeListener(listFocusListener);
		// A zero cache colour hint is transparent, so the list's background stays visible while it
		// scrolls.
		lapTimeListView.setCacheColorHint(0);
		
		// CUMULATIVE LAP TIME LIST
		lapCumulativeAdapter = new HistoryLapCumulativeAdapter(
                this, android.R.layout.simple_list_item_1, item.getLaps());
		lapCumulativeListView = (ListView) findViewById(R.id.lap_cumulative_list);
		lapCumulativeListView.setAdapter(lapCumulativeAdapter);
		lapCumulativeListView.setOnTouchListener(swipeListener);
		lapCumulativeListView.setOnFocusChangeListener(listFocusListener);
		lapCumulativeListView.setCacheColorHint(0);
		
		// STATS
		lapStatsAdapter = new LapStatsAdapter(
                this, android.R.layout.simple_list_item_1, item.getStats());
		lapStatsListView = (ListView) findViewById(R.id.lap_stats_list);
		lapStatsListView.setAdapter(lapStatsAdapter);
		lapStatsListView.setOnTouchListener(swipeListener);
		lapStatsListView.setOnFocusChangeListener(listFocusListener);
		// The stats list is display only; clicks and long clicks are turned off.
		lapStatsListView.setClickable(false);
		lapStatsListView.setLongClickable(false);
		lapStatsListView.setCacheColorHint(0);
		
		// STATISTICS VIEW
		sessionInfoView = (TableLayout) findViewById(R.id.session_info_panel);
		sessionInfoView.setOnTouchListener(swipeListener);
		sessionInfoView.setClickable(false);
		sessionInfoView.setLongClickable(false);
		
		// SWIPE BUTTONS
		swipeLeftButton0 = (TextView) findViewById(R.id.swipe_left_button_0);
		swipeLeftButton1 = (TextView) findViewById(R.id.swipe_left_button_1); 
		swipeLeftButton3 = (TextView) findViewById(R.id.swipe_left_button_3);
		swipeLeftButton4 = (TextView) findViewById(R.id.swipe_left_button_4);
		// The left-hand buttons call doSwipeRight and the right-hand ones call doSwipeLeft,
		// through the listeners defined at the end of the class.
		swipeLeftButton0.setOnClickListener(swipeLeftListener);
		swipeLeftButton1.setOnClickListener(swipeLeftListener);
		swipeLeftButton3.setOnClickListener(swipeLeftListener);
		swipeLeftButton4.setOnClickListener(swipeLeftListener);
		
		swipeRightButton0 = (TextView) findViewById(R.id.swipe_right_button_0);
		swipeRightButton1 = (TextView) findViewById(R.id.swipe_right_button_1); 
		swipeRightButton3 = (TextView) findViewById(R.id.swipe_right_button_3);
		swipeRightButton4 = (TextView) findViewById(R.id.swipe_right_button_4);
		swipeRightButton0.setOnClickListener(swipeRightListener);
		swipeRightButton1.setOnClickListener(swipeRightListener);
		swipeRightButton3.setOnClickListener(swipeRightListener);
		swipeRightButton4.setOnClickListener(swipeRightListener);
		
		// ABOUT DIALOG
		aboutDialog = new Dialog(this);
		Window window = aboutDialog.getWindow();
		// Dims the window behind the dialog; the next lines let back or an outside touch close it.
		window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		aboutDialog.setTitle("This is my dialog title");
		aboutDialog.setCancelable(true);
		aboutDialog.setCanceledOnTouchOutside(true);
		
		// BUTTONS
		emailButton = (ImageButton) findViewById(R.id.email_button);
		emailButton.setOnClickListener(emailListener);
		
		deleteButton = (ImageButton) findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(deleteListener);
		
		backButton = (ImageButton) findViewById(R.id.back_button);
		backButton.setOnClickListener(backListener);
		// The back button gives haptic feedback when pressed.
		backButton.setHapticFeedbackEnabled(true);
		findViewById(R.id.settings_button).setOnClickListener(settingsListener);
		
		// Must follow the creation of all three adapters and both time displays, since it writes
		// into each of them.
		updateForDisplayPrecision();
		
        // Delete confirmation dialog
        deleteDialog = new AlertDialog.Builder(HistoryItemActivity.this)
		.create();
        // Only the yes button deletes; the no listener is empty, so pressing it just dismisses the
        // dialog.
        deleteDialog.setTitle(getText(R.string.delete));
		deleteDialog.setIcon(android.R.drawable.ic_dialog_info);
		deleteDialog.setButton(getText(android.R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Don't delete!
			}
		});
        deleteDialog.setButton2(getText(android.R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// doDelete ends by finishing the activity, so this screen closes after a confirmed
				// delete.
				doDelete();
			}
		});	
	}
	
	/**
	 * Load history item
	 */
	private void load() {
		Bundle extras = getIntent().getExtras(); 
        // The name is kept in a field so doDelete can rebuild the same path later.
        fileName = extras.getString("fileName");
        
		// Collects completed laps in document order; they are attached to item only after the
		// whole file has parsed.
		LinkedList<HistoryLap> laps = new LinkedList<HistoryLap>();
		FileInputStream fis = null;
		
		try {
			// The path is ClassicStopwatch/xml/fileName under external storage; doDelete builds
			// the identical path, so the two must change together.
			File rootPath = new File(
					Environment.getExternalStorageDirectory(),
					"ClassicStopwatch");
			File xmlPath = new File(rootPath, "xml");
			File file = new File(xmlPath, fileName);
			fis = new FileInputStream(file);
			DocumentBuilderFactory dbf =DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			// Never resolve external entities
			db.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document doc = db.parse(fis);
			Element root = doc.getDocumentElement();
			
			item = new HistoryItem();
			
			// XML PARSING
			// MAIN
			NodeList nodes = root.getChildNodes();
			// DOWN 1 LEVEL
			for (int j=0; j < nodes.getLength(); j++) {
				Node node = nodes.item(j);
				String name = node.getNodeName();
				if (name.equalsIgnoreCase("title")) {
					NodeList titleNodes = node.getChildNodes();
					StringBuffer title = new StringBuffer();
					// Joins every child node's value, so text split into several nodes, such as
					// text and CDATA pieces, comes back as one string.
					for (int m = 0; m < titleNodes.getLength(); m++) {
						title.append(titleNodes.item(m).getNodeValue());
					}
					item.setTitle(title.toString());
				}
				if (name.equalsIgnoreCase("notes")) {
					NodeList notesNodes = node.getChildNodes();
					StringBuffer notes = new StringBuffer();
					for (int m = 0; m < notesNodes.getLength(); m++) {
						notes.append(notesNodes.item(m).getNodeValue());
					}
					item.setNotes(notes.toString());
				} else if (name.equalsIgnoreCase("start_time")) {
					// The element text is the display form and the long attribute is the epoch
					// milliseconds used for date formatting. An empty element or a missing
					// attribute throws, which the catch turns into a toast and a closed screen.
					item.setStartTime(node.getFirstChild().getNodeValue());
					NamedNodeMap ats = node.getAttributes();
					item.setStartTimeLong(Long.parseLong(ats.getNamedItem("long").getNodeValue()));
				} else if (name.equalsIgnoreCase("end_time")) {
					item.setEndTime(node.getFirstChild().getNodeValue());
					NamedNodeMap ate = node.getAttributes();
					item.setEndTimeLong(Long.parseLong(ate.getNamedItem("long").getNodeValue()));
				} else if (name.equalsIgnoreCase("elapsed_time")) {
					item.setElapsedTime(node.getFirstChild().getNodeValue());
				} else if (name.equalsIgnoreCase("fastest_time")) {
					item.setFastestLapTime(node.getFirstChild().getNodeValue());
				} else if (name.equalsIgnoreCase("slowest_time")) {
					item.setSlowestLapTime(node.getFirstChild().getNodeValue());
				} else if (name.equalsIgnoreCase("average_time")) {
					item.setAverageLapTime(node.getFirstChild().getNodeValue());
				} else if (name.equalsIgnoreCase("range")) {
					item.setRange(node.getFirstChild().getNodeValue());
				} else if (name.equalsIgnoreCase("laps")) {
					// LAPS SECTION
					NodeList lapNodes = node.getChildNodes();
					for (int k=0; k < lapNodes.getLength(); k++) {
						Node lapNode = lapNodes.item(k);
						if (lapNode.getNodeName().equalsIgnoreCase("lap")) {
							NamedNodeMap attribs = lapNode.getAttributes();
							// Boolean.parseBoolean accepts "true" in any case and treats anything
							// else as false, so such laps go to the remainder branch; a lap
							// without the complete attribute throws instead.
							if (Boolean.parseBoolean(attribs.getNamedItem("complete").getNodeValue())) {
								HistoryLap lap = new HistoryLap();
								NodeList lapDataNodes = lapNode.getChildNodes();
								for (int l=0; l < lapDataNodes.getLength(); l++) {
									Node lapDataNode = lapDataNodes.item(l);
									if (lapDataNode.getNodeName().equalsIgnoreCase("lap_time")) {
										lap.setTime(lapDataNode.getFirstChild().getNodeValue());
									} else if (lapDataNode.getNodeName().equalsIgnoreCase("elapsed_time")) {
										lap.setElapsedTime(lapDataNode.getFirstChild().getNodeValue());
									} else if (lapDataNode.getNodeName().equalsIgnoreCase("name")){
										lap.setName(lapDataNode.getFirstChild().getNodeValue());
									} else if (lapDataNode.getNodeName().equalsIgnoreCase("delta_fastest")) {
										lap.setDeltaFastest(lapDataNode.getFirstChild().getNodeValue());
										NamedNodeMap at1 = lapDataNode.getAttributes();
										lap.setDeltaFastestState(at1.getNamedItem("state").getNodeValue());
									} else if (lapDataNode.getNodeName().equalsIgnoreCase("delta_average")) {
										lap.setDeltaAverage(lapDataNode.getFirstChild().getNodeValue());
										NamedNodeMap at2 = lapDataNode.getAttributes();
										lap.setDeltaAverageState(at2.getNamedItem("state").getNodeValue());
									}
								}
								// Added only after all of its child fields have been read.
								laps.add(lap);
							} else {
								// REMAINDER
								NodeList lapDataNodes = lapNode.getChildNodes();
								for (int l=0; l < lapDataNodes.getLength(); l++) {
									Node lapDataNode = lapDataNodes.item(l);
									if (lapDataNode.getNodeName().equalsIgnoreCase("lap_time")) {
										// An incomplete lap contributes only its lap_time, as the
										// item's remainder time; if several laps are incomplete,
										// the last one in the file wins.
										item.setRemainderTime(lapDataNode.getFirstChild().getNodeValue());
									}
								}
							}
						}
					}
				}
			}
			// The finally block closes the stream again; closing an already closed FileInputStream
			// has no effect.
			fis.close();
		} catch (Exception e) {
			// Any parse or I/O failure shows the exception message and finishes the activity;
			// concatenating with an empty string turns a null message into the text "null" instead
			// of passing null.
			Toast.makeText(this, ""+e.getMessage(), Toast.LENGTH_SHORT).show();
			finish();
			// Returning here skips setLaps, so onCreate relies on isFinishing to stop before it
			// uses item.
			return;
		} finally {
			try {
				if (fis != null) fis.close();
			} catch (IOException e) {}
		}
		
		item.setLaps(laps);
	}
	
	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate, so preference changes stop calling into this
		// activity once it is destroyed.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	
	
	/**
	 * Handle a fling interaction
	 */
	class MyGestureDetector extends SimpleOnGestureListener {
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Example: a fling from x=400,y=300 to x=250,y=330 with velocityX=-800 drifts 30
			// vertically (under 250), travels 150 leftward (over 100) at speed 800 (over 100), so
			// doSwipeLeft runs.
			final float MAX_DISPLACEMENT_Y = 250;
			final float MIN_DISPLACEMENT_X = 100;
			final float MIN_SPEED_X = 100;
			
			// Too much movement in Y
			if (Math.abs(e1.getY() - e2.getY()) > MAX_DISPLACEMENT_Y) {
				// Too much vertical drift means the gesture is not treated as a horizontal swipe.
				return false;
			}
			
			// Horizontal right to left
			if (e1.getX() - e2.getX() > MIN_DISPLACEMENT_X && Math.abs(velocityX) > MIN_SPEED_X) {
				doSwipeLeft();
			// Horizontal left to right
			} else if (e2.getX() - e1.getX() > MIN_DISPLACEMENT_X && Math.abs(velocityX) > MIN_SPEED_X) {
				doSwipeRight();
			}
			// Returns false whether or not a page changed.
			return false;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			// Claiming the down event makes the touch listener return true for it, so later move
			// and up events reach the detector.
			return true;
		}
		
	}
	
	/**
	 * Swipe right
	 */
	private void doSwipeRight() {
		// The buttons are hidden during the change and shown again straight after, in the same
		// call.
		hideShowDirectionButtons(View.INVISIBLE);
		listFlipper.setInAnimation(slideInLeft);
		// ViewFlipper wraps around, so showNext on the last child returns to the first.
		listFlipper.showNext();
		hideShowDirectionButtons(View.VISIBLE);
	}
	
	/**
	 * Swipe left
	 */
	private void doSwipeLeft() {
		hideShowDirectionButtons(View.INVISIBLE);
		listFlipper.setInAnimation(slideInRight);
		// showPrevious on the first child wraps to the last.
		listFlipper.showPrevious();
		hideShowDirectionButtons(View.VISIBLE);
	}
	
	/**
	 * Hide or show direction buttons
	 */
	private void hideShowDirectionButtons(int vis) {
		// The 0 buttons are left untouched by this toggle.
		swipeLeftButton1.setVisibility(vis);
		swipeLeftButton3.setVisibility(vis);
		swipeLeftButton4.setVisibility(vis);
		
		swipeRightButton1.setVisibility(vis);
		swipeRightButton3.setVisibility(vis);
		swipeRightButton4.setVisibility(vis);
	}
	
	/**
	 * Back to main screen
	 */
	private void doBack() {
		// Finishing returns to whatever activity started this one.
		finish();
	}

	/**
	 * Open settings page
	 */
	private void doSettings() {
		Intent i = new Intent(HistoryItemActivity.this, MyPreferenceActivity.class);
        // Changes made in the settings screen reach this one through onSharedPreferenceChanged
        // while the listener stays registered.
        startActivityForResult(i, 1);
	}

	/**
	 * Delete this history item
	 */
	private void doDelete() {
		File rootPath = new File(
				Environment.getExternalStorageDirectory(),
				"ClassicStopwatch");
		File xmlPath = new File(rootPath, "xml");
		// Same path that load built from the same fileName.
		File file = new File(xmlPath, fileName);
		// The activity finishes whatever delete() returned, and reports the deletion only when it
		// happened.
		if (file.delete()) {
			Toast.makeText(this, getString(R.string.session_deleted), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "Unable to access storage", Toast.LENGTH_SHORT).show();
		}
		
		finish();
	}
	
	/**
	 * Share this history item as text
	 */
	private void doEmail() {
		// Local formatters with the same patterns as the fields built in onCreate.
		Locale locale = this.getResources().getConfiguration().locale; 
		SimpleDateFormat dateformat = new SimpleDateFormat("EEE, d MMM yyyy", locale);
		SimpleDateFormat timeformat = new SimpleDateFormat("hh:mm a", locale);
		
		StringBuffer sb = new StringBuffer();
		sb.append(dateformat.format(new Date(item.getStartTimeLong())) + "\n");
		sb.append(timeformat.format(new Date(item.getStartTimeLong())) + "\n");
		sb.append("-----------------------------------\n");
		// Elapsed and remainder times are reformatted with the current precision, matching what
		// the screen shows.
		sb.append(Utils.correctTimeForPrecision(item.getElapsedTime(), displayPrecision) + "\n");
		sb.append(Utils.correctTimeForPrecision(item.getRemainderTime(), displayPrecision) + "\n");
				
		List<HistoryLap> laps = item.getLaps();
		
		// With zero or one complete lap, only the date, time, totals and footer are written.
		if (laps.size() > 1) {
			sb.append("-----------------------------------\n");
			// Walks from the last stored lap down and numbers it size minus index: with 3 laps,
			// index 2 is written as 1 and index 0 as 3.
			for (int i = laps.size() - 1; i >= 0; i--) {
				HistoryLap lap = laps.get(i);
				int lapNum = laps.size() - i;
				sb.append(lapNum + ":    " + 
						Utils.correctTimeForPrecision(lap.getTime(), displayPrecision) + "\n");
			}
			
			sb.append("-----------------------------------\n");
			// Lists each lap's elapsed value with the same order and numbering as the block above.
			for (int i = laps.size() - 1; i >= 0; i--) {
				HistoryLap lap = laps.get(i);
				int lapNum = laps.size() - i;
				sb.append(lapNum + ":    " + 
						Utils.correctTimeForPrecision(lap.getElapsedTime(), displayPrecision) + "\n");
			}
			
			sb.append("\n--------- CSV ------------------\n");
			for (int i = laps.size() - 1; i >= 0; i--) {
				HistoryLap lap = laps.get(i);
				int lapNum = laps.size() - i;
				// Each CSV row is the lap number, then the lap time and the elapsed time, each in
				// double quotes, e.g. 1,"lap","elapsed".
				sb.append(lapNum + ",\"" + 
						Utils.correctTimeForPrecision(lap.getTime(), displayPrecision) 	+ "\",\"" +
						Utils.correctTimeForPrecision(lap.getElapsedTime(), displayPrecision) + "\"\n");
			}
		}
		sb.append("\n-----------------------------------\n");
		// Footer text naming the app.
		sb.append(getText(R.string.app_name) + " - Chronus\n");
		sb.append("https://play.google.com/store/apps/details?id=uk.co.galvator.timer.classiclite\n");
		sb.append("\n");
		
		// Email
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// A generic plain-text send intent; the chooser offers any app that accepts it, not only
		// email.
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.app_name));
		emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
		startActivity(Intent.createChooser(emailIntent, ""));	
	}
	
    /**
     * On preference change
     */
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    	// Precision is stored as a string preference, milliseconds by default here and in onCreate.
    	if (key.equals("display_precision")) {
    		// Reads the new value, then pushes it into every adapter and display.
    		displayPrecision = prefs.getString("display_precision", PREF_DISPLAY_PRECISION_MILLIS);
    		updateForDisplayPrecision();
    	} else if (key.equals("full_screen")) {
    		// Defaults to true, matching the field's initial value.
    		fullScreen = prefs.getBoolean("full_screen", true);
    		if (fullScreen) {
        		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        				WindowManager.LayoutParams.FLAG_FULLSCREEN);    			
    		} else {
    			// setFlags changes only the bits inside the mask, here FLAG_FULLSCREEN, so this
    			// call clears full screen.
    			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
        				WindowManager.LayoutParams.FLAG_FULLSCREEN);
    		}
    	}
    }
	
    /**
     * Update for a new display precision
     */
    private void updateForDisplayPrecision() {
    	// Each adapter stores the precision, and notifyDataSetChanged then redraws its rows with
    	// it.
    	lapTimeAdapter.setDisplayPrecision(displayPrecision);
        lapCumulativeAdapter.setDisplayPrecision(displayPrecision);
        lapStatsAdapter.setDisplayPrecision(displayPrecision);
        
        lapTimeAdapter.notifyDataSetChanged();
        lapCumulativeAdapter.notifyDataSetChanged();
        lapStatsAdapter.notifyDataSetChanged();
        
        // Both displays are rewritten from the stored text on every call, so repeated precision
        // changes do not compound.
        sessionTimeDisplay.setText(Utils.correctTimeForPrecision(item.getElapsedTime(), displayPrecision));
        lapTimeDisplay.setText(Utils.correctTimeForPrecision(item.getRemainderTime(), displayPrecision));
        
        
        // Elapsed text beginning with "00:" sets isShowingHours false and anything else sets it
        // true, e.g. "00:05:12" gives false and "01:05:12" gives true.
        String currentTime = item.getElapsedTime();
        if (currentTime.startsWith("00:")) {
            isShowingHours = false;
        } else {
        	isShowingHours = true;
        }
        
        if (PREF_DISPLAY_PRECISION_SECONDS.equals(displayPrecision)) {
			sessionTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 62);
		} else if (PREF_DISPLAY_PRECISION_TENTHS.equals(displayPrecision)) {
			sessionTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 49);
		} else if (PREF_DISPLAY_PRECISION_HUNDS.equals(displayPrecision)) {
			sessionTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 44);
		} else {
			sessionTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 41);
		}
		
        // Size depends on precision and whether hours are shown
		if (PREF_DISPLAY_PRECISION_SECONDS.equals(displayPrecision)) {
			// Seconds precision ends at 60 dip whatever isShowingHours holds.
			sessionTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 60);
		} else if (PREF_DISPLAY_PRECISION_TENTHS.equals(displayPrecision)) {
			// Example: tenths precision with elapsed "00:05:12.3" gives 60 dip, and with
			// "01:05:12.3" gives 48 dip.
			if (isShowingHours) {
				sessionTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48);
			} else {
				sessionTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 60);
			}
		} else if (PREF_DISPLAY_PRECISION_HUNDS.equals(displayPrecision)) {
			if (isShowingHours) {
				sessionTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 43);
			} else {
				sessionTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 59);
			}
		} else {
			// Any precision not matched above, including the milliseconds default, takes this
			// branch: 40 dip when isShowingHours is true, 54 otherwise.
			if (isShowingHours) {
				sessionTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
			} else {
				sessionTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 54);
			}
		}
    }
    
	@Override
	public void onStart() {
		// Only defers to Activity; nothing extra happens on start or stop.
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Reset list selection on focus
	 */
	private OnFocusChangeListener listFocusListener =  new OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			// When a list gains focus, its selection moves to the first row after any header.
			if (hasFocus) {
				((ListView)v).setSelectionAfterHeaderView();
			}
		}};

	/**
	 * Swipe right button click
	 */
	private OnClickListener swipeRightListener = new OnClickListener() {
		public void onClick(View v) {
			// The right-hand buttons call doSwipeLeft, showing the previous page with the
			// slide-in-right animation.
			doSwipeLeft();
		}
	};

	/**
	 * Email button click
	 */
	private OnClickListener emailListener = new OnClickListener() {
		public void onClick(View v) {
			doEmail();
		}
	};

	/**
	 * Delete button click
	 */
	private OnClickListener deleteListener = new OnClickListener() {
		public void onClick(View v) {
			// Delete asks for confirmation first; only the dialog's yes button reaches doDelete.
			deleteDialog.show();
		}
	};
	
	/**
	 * Back button click
	 */
	private OnClickListener backListener = new OnClickListener() {
		public void onClick(View v) {
			doBack();
		}
	};

	/**
	 * Settings button click
	 */
	private OnClickListener settingsListener = new OnClickListener() {
		public void onClick(View v) {
			doSettings();
		}
	};

	/**
	 * Swipe left button click
	 */
	private OnClickListener swipeLeftListener = new OnClickListener() {
		public void onClick(View v) {
			// The left-hand buttons call doSwipeRight, showing the next page with the
			// slide-in-left animation.
			doSwipeRight();
		}
	};
}
