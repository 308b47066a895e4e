/*
 * Runs the main stopwatch screen. It reads preferences, builds the views, and drives a Timer
 * through start, stop, continue, lap and reset, in response to touch listeners and the volume
 * keys. A Handler reposts timerTask every updateInterval milliseconds to refresh the session and
 * lap displays; updateForDisplayPrecision sets that interval and the session font size from the
 * display precision preference. Three list adapters share the timer's lap list and stats, and each
 * is notified after every lap or reset. A running timer is serialized to external storage on pause
 * and restored in onCreate, while a finished session can be saved as XML, shared as text or
 * browsed in history. The actionBusy flag is set on a key-down or touch-down and cleared by the
 * following key-up or touch event, so one press fires one action.
 */
package uk.co.galvator.timer.classiclite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.adincube.sdk.AdinCube;
import com.adincube.sdk.BannerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

import uk.co.galvator.timer.classiclite.adapters.LapCumulativeAdapter;
import uk.co.galvator.timer.classiclite.adapters.LapStatsAdapter;
import uk.co.galvator.timer.classiclite.adapters.LapTimeAdapter;
import uk.co.galvator.timer.classiclite.controller.SpeechUtils;
import uk.co.galvator.timer.classiclite.controller.Timer;
import uk.co.galvator.timer.classiclite.model.Lap;
import uk.co.galvator.timer.classiclite.views.ImageTextButton;

/**
 * The PREF_, TIMER_UPDATE_INTERVAL_ and BASE_FONT_SIZE constants are used unqualified through the
 * Globals interface; onInit from the speech listener is left empty.
 */
public class MyMain extends Activity implements Globals,
		OnInitListener, OnSharedPreferenceChangeListener {

	private GestureDetector panelSwipDetector;
	private ScaleGestureDetector lapTimeScaleDetector;
	private ScaleGestureDetector sessionTimeScaleDetector;
	private ScaleGestureDetector panelScaleDetector;
	private TableLayout bottomPanelHistory;
	private TableLayout bottomPanelRunning;
	private ViewFlipper listFlipper;
	private LinearLayout lapTimePanel;	
	/**
	 * Timestamp of the last display update or user action. doStop stops the timer at the instant
	 * captured by doStopInit, so the recorded stop time matches the time the display froze on,
	 * even if a confirmation dialog was open in between.
	 */
	private long timeNow;
	/**
	 * Pinch adjustments in dip, added to the base font sizes of the lap display, the session
	 * display and the lap panels; each is stored in preferences when its pinch ends and read back
	 * in onCreate.
	 */
	private int lapTextAdj;
	private int sessionTextAdj;
	private int panelTextAdj;	
	/**
	 * hasShownRateDialog is only cleared in the back-key path, and blockInterstitial is set by
	 * performSessionTasks from the launch count.
	 */
	private boolean hasShownRateDialog;
	private boolean blockInterstitial;
	/**
	 * Number of launches, read from and written back to the "session_count" preference by
	 * performSessionTasks.
	 */
	private int sessionCount;
	
	/**
	 * One of the PREF_DISPLAY_PRECISION_ values. It is passed to Utils.correctTimeForPrecision for
	 * every displayed time and to the adapters, and it chooses both the refresh interval and the
	 * session font size.
	 */
	private String displayPrecision = PREF_DISPLAY_PRECISION_HUNDS;
	private String speechPrecision = PREF_SPEECH_PRECISION_HUNDS;
	private boolean fullScreen = true;
    private boolean lapOnStop = false;
    private boolean sideButtonsActive = true;
    private boolean screenButtonsLocked = false;
    private boolean hapticEnabled = true;
    private boolean warnOnStop = false;
    private boolean soundsEnabled = false;
    /**
     * Step in dip that each onScale callback adds to or removes from a text adjustment, so a long
     * pinch grows or shrinks the text one dip per callback.
     */
    private int scaleFactor = 1;
	
	private SharedPreferences prefs;

    private ImageButton startButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
	private ImageButton buyButton;
	
	private LapStatsAdapter lapStatsAdapter;
	private LapCumulativeAdapter lapCumulativeAdapter;
	private LapTimeAdapter lapTimeAdapter;
	
	private ListView lapTimeListView;
	private ListView lapCumulativeListView;
	private ListView lapStatsListView;
	private LinearLayout emptyView;
	private ImageTextButton lapButton;
	/**
	 * Separate from timerHandler so the lap button colour restore is not removed when the refresh
	 * callbacks are cancelled.
	 */
	private final Handler lapButtonHandler = new Handler();
	
	private LinearLayout mainPanel;
	private FrameLayout stopStartButtons;
	private Animation slideInRight;
	private Animation slideInLeft;
	private Animation slideDown;
	/**
	 * May be replaced in onCreate by a timer restored from disk; the adapters are created
	 * afterwards, so they take their lap list and stats from whichever instance ends up here.
	 */
	private Timer timer = new Timer();
	
	/**
	 * Milliseconds between display refreshes; it is 0 until updateForDisplayPrecision first runs
	 * in onCreate.
	 */
	private long updateInterval;
    /**
     * Set to null by finishNow, which is why onDestroy checks it before use.
     */
    private Handler timerHandler = new Handler();
    
	private TextView swipeLeftButton1;
	private TextView swipeLeftButton3;
	private TextView swipeLeftButton4;
	private TextView swipeRightButton1;
	private TextView swipeRightButton3;
	private TextView swipeRightButton4;
	
	private TextView sessionTimeDisplay;
	private TextView lapTimeDisplay;
	private ImageButton rateButton;
	private ImageButton helpButton;
    private ImageButton helpButton2;
    
	private ImageButton saveButton;
	private ImageButton emailButton;
	
	private ImageButton historyButton;
	
	private ImageButton settingsButton;
	private ImageButton settingsButton2;
	private ImageButton settingsButton3;
	
	private ImageButton resetButton;
    /**
     * Position of the lap time panel inside the flipper; doDefaultPanel returns to it after a
     * save.
     */
    private int defaultPanelIndex;
    
    /**
     * Shown instead of stopping at once when warnOnStop is set; the refresh is paused while it is
     * open, but the timer keeps counting until the user answers.
     */
    private AlertDialog stopDialog;
    
    /**
     * Built on first use by doOkConfirmation and reused afterwards.
     */
    private Toast okToast = null;
    
    /**
     * Pause does not stop the timer; this toast shows a snapshot of the current lap time and total
     * time taken at the moment of the press.
     */
    private Toast pauseToast;
    private TextView pauseTimeLabel;
    private TextView pauseTimeValue;
    private TextView pauseElapsedTimeLabel;
    private TextView pauseElapsedTimeValue;
    
    private SoundPool soundPool;
    private int soundID;
    /**
     * Set by the SoundPool load listener; until then doSound plays nothing.
     */
    boolean soundsReady = false;
    
    /**
     * Set after a successful save. doLap and doContinue refuse to act while it is set, and doReset
     * clears it, so a saved session cannot change after it is written.
     */
    private boolean isSaveLocked;
    /**
     * True when the total time text at the last precision update had a non-zero hour field; it
     * selects the smaller session font sizes so the longer text fits.
     */
    boolean isShowingHours;
    

	public MyMain() {
	}

    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Sound is set up before the window and preferences so that soundPool exists before any
        // listener can call doSound.
        super.onCreate(savedInstanceState);		

        initSound();
        
        // The title feature must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        
        AdinCube.setAppKey("YOUR_ADINCUBE_APP_KEY");
        //init shared preferences
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Registered here and unregistered in onDestroy; later changes from the settings screen
		// update the cached fields below.
		prefs.registerOnSharedPreferenceChangeListener(this);
		fullScreen = prefs.getBoolean("full_screen", true);		
		lapOnStop = prefs.getBoolean("lap_on_stop", false);		
		sideButtonsActive = prefs.getBoolean("side_buttons", true);		
		// Haptic feedback is not read from preferences, and onSharedPreferenceChanged never
		// changes it.
		hapticEnabled = true;
		screenButtonsLocked = prefs.getBoolean("button_lock", false);
		displayPrecision = prefs.getString("display_precision", PREF_DISPLAY_PRECISION_HUNDS);
		warnOnStop = prefs.getBoolean("warn_on_stop", false);
		soundsEnabled = prefs.getBoolean("sound_enabled", false);
		
		// FLAG_FULLSCREEN is the mask in both calls, so the non-full-screen case clears that bit
		// while setting FLAG_FORCE_NOT_FULLSCREEN.
		if(fullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		
		// One fling detector and three pinch detectors; each listener below routes its view's
		// touch events to the right detector.
		panelSwipDetector = new GestureDetector(this, new MyGestureDetector());
		panelScaleDetector = new ScaleGestureDetector(this, new PanelScaleGestureDetector());
		
		lapTimeScaleDetector = new ScaleGestureDetector(this, new LapTimeScaleGestureDetector());
		sessionTimeScaleDetector = new ScaleGestureDetector(this, new SessionTimeScaleGestureDetector());
		
		// Portrait is forced, so the layout never recreates for rotation and the running timer is
		// not interrupted by it.
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		
		setContentView(R.layout.main);
				
		// The banner ad view from the layout is asked to load its content.
		BannerView bannerView = (BannerView) findViewById(R.id.bannerView);
		bannerView.load();
		
		mainPanel = (LinearLayout) findViewById(R.id.main_panel);
		stopStartButtons = (FrameLayout) findViewById(R.id.stop_start_buttons);
		slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
		slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down);
		
		// swipe and pinch gestures on the lap panels
		OnTouchListener panelGestureListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only a consumed fling-detector event returns true. Because
				// MyGestureDetector.onDown returns true, ACTION_DOWN is consumed and the view
				// keeps delivering the rest of the gesture.
				boolean success = false;
				try {					
					if(touchActionsEnabled()) {
						if(panelSwipDetector.onTouchEvent(event)) { 
							success = true;
						} else if(panelScaleDetector.onTouchEvent(event)) {
							
						}
					}						
				} catch(Exception e) {}				
				return success;
			}
		};
		
		// pinch gestures on the lap time display
		OnTouchListener lapTimeGestureListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {	
					if(touchActionsEnabled() && lapTimeScaleDetector.onTouchEvent(event)) return true;					
				} catch(Exception e) {}				
				return false;
			}
		};
		
		// pinch gestures on the session time display
		OnTouchListener sessionTimeGestureListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {	
					if(touchActionsEnabled() && sessionTimeScaleDetector.onTouchEvent(event)) return true;
				} catch(Exception e) {}				
				return false;
			}
		};

		
		lapTimePanel = (LinearLayout) findViewById(R.id.lap_time_panel);
		
		//rate and buy buttons
		rateButton = (ImageButton) findViewById(R.id.rate_button);
		rateButton.setOnClickListener(rateListener);
		rateButton.setHapticFeedbackEnabled(true);
		
		
		
		buyButton = (ImageButton) findViewById(R.id.buy_button);
		buyButton.setOnClickListener(buyListener);
		buyButton.setHapticFeedbackEnabled(true);
		

		buyButton = (ImageButton) findViewById(R.id.buy_button);
		buyButton.setOnClickListener(buyListener);
		buyButton.setHapticFeedbackEnabled(true);
		

		// Start, pause and stop use touch listeners rather than click listeners, so they react on
		// ACTION_DOWN instead of waiting for the finger to lift.
		startButton = (ImageButton) findViewById(R.id.start_button);
		startButton.setOnTouchListener(startListener);
		startButton.setHapticFeedbackEnabled(true);
		startButton.setSoundEffectsEnabled(true);
	
		pauseButton = (ImageButton) findViewById(R.id.pause_button);
		pauseButton.setOnTouchListener(pauseListener);
		pauseButton.setHapticFeedbackEnabled(true);
		pauseButton.setSoundEffectsEnabled(true);
		
		stopButton = (ImageButton) findViewById(R.id.stop_button);
		stopButton.setOnTouchListener(stopListener);
		stopButton.setHapticFeedbackEnabled(true);
		stopButton.setSoundEffectsEnabled(true);
		
		// The history panel is visible while idle or stopped and the running panel while the timer
		// runs; each state change swaps the two.
		bottomPanelHistory = (TableLayout) findViewById(R.id.bottom_panel_history);
		bottomPanelRunning = (TableLayout) findViewById(R.id.bottom_panel_running);
		bottomPanelRunning.setVisibility(View.GONE);
		
		// Reset, save and email stay hidden until doStop shows them.
		resetButton = (ImageButton) findViewById(R.id.reset_button); 
		resetButton.setOnClickListener(resetListener);
		resetButton.setVisibility(View.GONE);
		resetButton.setHapticFeedbackEnabled(true);
		
		
		saveButton = (ImageButton) findViewById(R.id.save_button); 
		saveButton.setOnClickListener(saveListener);
		saveButton.setVisibility(View.GONE);
		saveButton.setHapticFeedbackEnabled(true);
		
		emailButton = (ImageButton) findViewById(R.id.email_button); 
		emailButton.setOnClickListener(emailListener);
		emailButton.setVisibility(View.GONE);
		emailButton.setHapticFeedbackEnabled(true);
		
		historyButton = (ImageButton) findViewById(R.id.history_button); 
		historyButton.setOnClickListener(historyListener);
		historyButton.setHapticFeedbackEnabled(true);
		
		settingsButton = (ImageButton) findViewById(R.id.settings_button); 
		settingsButton.setOnClickListener(settingsListener);
		settingsButton.setHapticFeedbackEnabled(true);
		
		settingsButton2 = (ImageButton) findViewById(R.id.settings2_button); 
		settingsButton2.setOnClickListener(settingsListener);
		settingsButton2.setHapticFeedbackEnabled(true);
		
		
		settingsButton3 = (ImageButton) findViewById(R.id.settings3_button); 
		settingsButton3.setOnClickListener(settingsListener);
		settingsButton3.setHapticFeedbackEnabled(true);
		settingsButton3.setVisibility(View.GONE);
		
		// The lap button shows the lap number and stays disabled with a black background until a
		// session starts.
		lapButton = (ImageTextButton) findViewById(R.id.lap_button);
		lapButton.setHapticFeedbackEnabled(true);
		lapButton.setOnTouchListener(lapListener);
		lapButton.setBackgroundResource(R.drawable.black);
		lapButton.setEnabled(false);
		
		sessionTimeDisplay = (TextView) findViewById(R.id.session_time_display); 
		// The zero time text is trimmed to the chosen precision before it is shown.
		sessionTimeDisplay.setText(Utils.correctTimeForPrecision("00:00:00.000", displayPrecision));
		sessionTimeDisplay.setSingleLine(true);
		
		lapTimeDisplay = (TextView) findViewById(R.id.lap_time_display); 
		lapTimeDisplay.setText(Utils.correctTimeForPrecision("00:00:00.000", displayPrecision));
		lapTimeDisplay.setSingleLine(true);
		
		// Start and stop share a FrameLayout; only one is visible at a time, and bringChildToFront
		// is used when they swap.
		stopButton.setVisibility(View.INVISIBLE);
		
		// The saved session is restored before the adapters are built, so they bind to the
		// restored timer's laps. updateInterval is still 0 here, so the first refresh runs as soon
		// as the main thread is free, by which time updateForDisplayPrecision has set the real
		// interval.
		initLoadedSession(loadSession());
		
		// store the ViewFlipper reference for use later
		listFlipper = (ViewFlipper) findViewById(R.id.list_flipper);

		// initialize the adapters
		lapTimeAdapter = new LapTimeAdapter(this, android.R.layout.simple_list_item_1, timer.getLaps());
		lapTimeAdapter.setAnimation1(slideDown);
		
		lapTimeListView = (ListView) findViewById(R.id.lap_time_list);
		lapTimeListView.setAdapter(lapTimeAdapter);
		lapTimeListView.setOnTouchListener(panelGestureListener);
		lapTimeListView.setOnFocusChangeListener(listFocusListener);
		// A non-zero cache colour hint is set on each list.
		lapTimeListView.setCacheColorHint(1);
		// The lists are display only; clicks and long clicks are turned off so touches go to the
		// swipe and pinch handling.
		lapTimeListView.setClickable(false);
		lapTimeListView.setLongClickable(false);
				
		lapCumulativeAdapter = new LapCumulativeAdapter(this, android.R.layout.simple_list_item_1, timer.getLaps());
		lapCumulativeAdapter.setAnimation1(slideDown);
		
		lapCumulativeListView = (ListView) findViewById(R.id.lap_cumulative_list);
		lapCumulativeListView.setAdapter(lapCumulativeAdapter);
		lapCumulativeListView.setOnTouchListener(panelGestureListener);
		lapCumulativeListView.setOnFocusChangeListener(listFocusListener);
		lapCumulativeListView.setCacheColorHint(1);
		lapCumulativeListView.setClickable(false);
		lapCumulativeListView.setLongClickable(false);
		
		
		
		// The stats adapter reads timer.getStats() rather than the lap list.
		lapStatsAdapter = new LapStatsAdapter(this, android.R.layout.simple_list_item_1, timer.getStats());
		lapStatsAdapter.setAnimation1(slideDown);
		
		lapStatsListView = (ListView) findViewById(R.id.lap_stats_list);
		lapStatsListView.setAdapter(lapStatsAdapter);
		lapStatsListView.setOnTouchListener(panelGestureListener);
		lapStatsListView.setOnFocusChangeListener(listFocusListener);
		lapStatsListView.setCacheColorHint(1);
		lapStatsListView.setClickable(false);
		lapStatsListView.setLongClickable(false);
		
		
		// Placeholder shown by the lap time list while it has no laps. It carries the panel
		// gesture listener, so swipes still work on an empty list.
		emptyView = new LinearLayout(this);
		emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		emptyView.setVisibility(View.GONE);
		emptyView.setOnTouchListener(panelGestureListener);
		((ViewGroup)lapTimeListView.getParent()).addView(emptyView);
		
		// The intro background fades through its transition over 2700 ms; doStart and doReset
		// later replace it with the plain list background.
		lapTimeListView.setEmptyView(emptyView);		
		emptyView.setBackgroundResource(R.drawable.c_list_intro);
		((TransitionDrawable) emptyView.getBackground()).startTransition(2700);
		
		
		// The left arrow buttons run doSwipeRight (next panel) and the right arrow buttons run
		// doSwipeLeft (previous panel).
		swipeLeftButton1 = (TextView) findViewById(R.id.swipe_left_button_1);
		swipeLeftButton3 = (TextView) findViewById(R.id.swipe_left_button_3);
		swipeLeftButton4 = (TextView) findViewById(R.id.swipe_left_button_4);
		swipeLeftButton1.setOnClickListener(swipeLeftListener);
		swipeLeftButton3.setOnClickListener(swipeLeftListener);
		swipeLeftButton4.setOnClickListener(swipeLeftListener);
		
		
		swipeRightButton1 = (TextView) findViewById(R.id.swipe_right_button_1);
		swipeRightButton3 = (TextView) findViewById(R.id.swipe_right_button_3);
		swipeRightButton4 = (TextView) findViewById(R.id.swipe_right_button_4);
		swipeRightButton1.setOnClickListener(swipeRightListener);
		swipeRightButton3.setOnClickListener(swipeRightListener);
		swipeRightButton4.setOnClickListener(swipeRightListener);


		// The button labelled "no" resumes the display refresh and the one labelled "yes" stops
		// the timer; in both cases the timer itself has kept running since the stop press.
		stopDialog = new AlertDialog.Builder(this).create();
		stopDialog.setTitle(getString(R.string.stop));		
		stopDialog.setIcon(android.R.drawable.ic_dialog_info);
		stopDialog.setButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
        	  doStopResume();
          }
        });
		stopDialog.setButton2(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int which) {
	        	  doStop();
	          }
	        });
		// back or a tap outside answers "no" too
		stopDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	          public void onCancel(DialogInterface dialog) {
	        	  doStopResume();
	          }
	        });

		// Looked up after the layout is inflated, since it depends on the order of the flipper's
		// children.
		defaultPanelIndex = listFlipper.indexOfChild(lapTimePanel);
		
		// Must run after the adapters exist because it calls them; it also sets updateInterval and
		// the session font size.
		updateForDisplayPrecision();
		
		performSessionTasks();
		
		// The stored pinch adjustments are applied after the adapters are created, since
		// doPanelTextAdj pushes panelTextAdj into them.
		lapTextAdj = prefs.getInt("lap_text_adj", 0);
		sessionTextAdj = prefs.getInt("session_text_adj", 0);
		panelTextAdj = prefs.getInt("panel_text_adj", 0);		
		doPanelTextAdj();
		
		lapTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, lapTextAdj + BASE_FONT_SIZE);
		
		sessionTimeDisplay.setOnTouchListener(sessionTimeGestureListener);
		lapTimeDisplay.setOnTouchListener(lapTimeGestureListener);	
		
		// The pause toast reuses its default view, which is cast to a LinearLayout, and gets four
		// extra text rows: elapsed label and value, then lap label and value.
		pauseToast = Toast.makeText(this, "",
			   Toast.LENGTH_LONG); 
		pauseToast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 90);
		
		LinearLayout toastView = (LinearLayout) pauseToast.getView();
		// Minimum width is in pixels, so the toast keeps its width when the values change length.
		toastView.setMinimumWidth(600);
		
		// The centred layout params are given to the two label rows only; the value rows rely on
		// their own centre gravity.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		
		
		
        pauseElapsedTimeLabel = new TextView(this);		
        pauseElapsedTimeLabel.setText("");
        pauseElapsedTimeLabel.setGravity(Gravity.CENTER); 
        pauseElapsedTimeLabel.setPadding(0, 20, 0, 0);
        pauseElapsedTimeLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_el_time_light, 0, 0, 0);
		pauseElapsedTimeLabel.setTextSize(18f);
		pauseElapsedTimeLabel.setTextColor(getResources().getColor(R.color.default_lgrey));
		
        pauseElapsedTimeValue = new TextView(this);
        pauseElapsedTimeValue.setText("---");
        pauseElapsedTimeValue.setTextSize(45);
        pauseElapsedTimeValue.setGravity(Gravity.CENTER);	
		pauseElapsedTimeValue.setTextColor(getResources().getColor(R.color.default_white));
        
        pauseTimeLabel = new TextView(this);		
        pauseTimeLabel.setText("");
        pauseTimeLabel.setGravity(Gravity.CENTER); 
        
        pauseTimeLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_lap_light, 0, 0, 0);
        pauseTimeLabel.setTextSize(18f);
        pauseTimeLabel.setPadding(0, 20, 0, 0);
        pauseTimeLabel.setTextColor(getResources().getColor(R.color.default_lgrey));
		
        pauseTimeValue = new TextView(this);
		pauseTimeValue.setText("---");
		pauseTimeValue.setTextSize(45);
		pauseTimeValue.setGravity(Gravity.CENTER);		
		pauseTimeValue.setTextColor(getResources().getColor(R.color.default_white));
        
		toastView.addView(pauseElapsedTimeLabel,params);	
		toastView.addView(pauseElapsedTimeValue);
		toastView.addView(pauseTimeLabel,params);	
		toastView.addView(pauseTimeValue);	
		
	}
	

	/**
	 * Creates the toast once. The green tick icon is added only if the default toast view contains
	 * the standard message TextView; without it the toast is shown plain.
	 */
	private void doOkConfirmation() {
			if (okToast == null) {
				okToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				TextView tv = (TextView) okToast.getView().findViewById(
						android.R.id.message);
				if (tv != null) {
					
					tv.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_action_accept_green, 0, 0, 0);
				}
			}
			okToast.show();
    }
	
	@Override
	public void onPause() {
		// A running session is written to disk so it can be restored on the next launch; otherwise
		// any leftover file is removed so a finished session is not restored.
		if(timer != null && timer.isRunning()) {
			saveSession();
		} else {
			// The path must match the one saveSession writes and loadSession reads.
			deleteStaleSessionFile(new File(Environment.getExternalStorageDirectory(), "ClassicStopwatch/active/session1.dat"));
		}
		super.onPause();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the adapters and fonts in case the precision changed while the settings screen
		// was open.
		updateForDisplayPrecision();
	}
	
	/**
	 * Called when the user clicks the rate button
	 */
	private void doRate() {
	    // Opens the store listing through a market: URI with ACTION_VIEW.
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setData(Uri.parse("market://details?id=com.example.timer.classiclite"));
	    startActivity(intent);
	}
	
	/**
	 * Called when the user clicks the buy button
	 */
	private void doBuy() {
	    // Same as doRate, but for the other listing.
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setData(Uri.parse("market://details?id=com.example.timer.classic"));
	    startActivity(intent);
	}

	/**
	 * Called when the user clicks the pause button
	 */
	private void doPause() {
		// Does nothing unless the timer is running; the timer keeps counting and only the toast
		// shows the times at this instant.
		if(timer.isRunning()) {
			long time = System.currentTimeMillis();
			//haptic feedback
			if(hapticEnabled) pauseButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			
			pauseTimeValue.setText(Utils.correctTimeForPrecision(timer.getCurrentLapTimeText(time), displayPrecision));
			pauseElapsedTimeValue.setText(Utils.correctTimeForPrecision(timer.getTotalTimeText(time), displayPrecision));
			
			pauseToast.setDuration(Toast.LENGTH_LONG);
			pauseToast.show();
			
			// Plays the beep once (loop 0).
			doSound(0);	    	
		}
	}
	
	

	
	/**
	 * Cancels pending refreshes before finishing; a second call hits the null handler and the
	 * NullPointerException is ignored.
	 */
	public void finishNow() {
		try {
			timerHandler.removeCallbacks(timerTask);
			timerHandler = null;
		} catch (NullPointerException e) {}		
        finish();		
	}

	@Override
	public void onDestroy() {
		// finishNow may have dropped the handler already
		if(timerHandler != null) timerHandler.removeCallbacks(timerTask);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		// Releases the SoundPool's native resources; doSound must not run after this.
		soundPool.release();
		super.onDestroy();
	}

	
	@Override
	public void onInit(int status) {
		 
	}
	
	/**
	 * Set on a key-down or touch-down and cleared on key-up or on any other touch event. While
	 * set, repeat key-downs fall through to the second switch, so holding a key does not start and
	 * stop the timer repeatedly.
	 */
	private boolean actionBusy;
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The first key-down of a press claims the flag, and it stays set until onKeyUp.
		if(!actionBusy) {
			actionBusy = true;
			
	        switch (keyCode) {
	        // With side buttons on, volume up toggles the timer: running goes to stop, pending
	        // goes to start, and stopped goes to continue (which itself refuses while the session
	        // is save-locked).
	        case KeyEvent.KEYCODE_VOLUME_UP:
	            if(sideButtonsActive) {
		        	if(timer.isRunning()) {
		        		doStopInit();
		        	}else if (timer.isPending()) {
		    			doStart();
		    		} else {
		    			doContinue();
		    		} 
		        	return true;
	            }
	            return false;
	        // Volume down records a lap, but only while the lap button is enabled; that covers
	        // running and the single lap allowed after a stop.
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	            if(sideButtonsActive) {
		        	if(lapButton.isEnabled()) doLap();
		        	return true;
	            }
	            return false;
	        // Search opens history when touch actions are allowed; returning false leaves the key
	        // unconsumed.
	        case KeyEvent.KEYCODE_SEARCH:
	        	if(touchActionsEnabled()) {
	        		doHistory();
	        	}
	            return false;
	        // Back ends the activity through finishNow, which cancels the refresh before finish().
	        case KeyEvent.KEYCODE_BACK:
	        	if(touchActionsEnabled()) {
	        		hasShownRateDialog = false;
	        		if(hasShownRateDialog) {
	        			blockInterstitial = true;
	        		}
	        		if(hasShownRateDialog) {
	        			
	        		} else {
	        			finishNow();
	        		}
	        	}
	            return false;
	        }
		}
		
		
		// Reached for repeat key-downs and unhandled keys. Volume keys are consumed so a held key
		// does not change the system volume or beep; anything else goes to the default handling.
		switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        	//inhibit beep from sounding
            return true;
        }
		
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Any key-up clears the flag, ready for the next press.
		actionBusy = false;
	    	
		return super.onKeyUp(keyCode, event);
	}
	
	
	private void doSpeech(String term, int queueMode, Object object) {
		// speech output is not implemented
	}
	
	
	
	
	/**
	 * Acts only from the pending state; after a stop, doContinue is used instead so earlier laps
	 * are kept.
	 */
	private void doStart() {
		emptyView.setBackgroundResource(R.drawable.c_list_bak);
		if(timer.isPending()) {
			//haptic feedback
			if(hapticEnabled) startButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			doSound(1);
			
			bottomPanelHistory.setVisibility(View.GONE);
			bottomPanelRunning.setVisibility(View.VISIBLE);
			
			// Removes any refresh already queued before posting a new one, so two refresh loops
			// never run at once.
			timerHandler.removeCallbacks(timerTask);
		    timeNow = System.currentTimeMillis();
		    timer.doStart(timeNow);
	    	// The lap button shows the timer's lap count right after start.
	    	lapButton.setText("" + timer.getLaps().size());
	    	
	    	// alert the adapter to the lap change
	    	lapTimeAdapter.notifyDataSetChanged();
	    	lapCumulativeAdapter.notifyDataSetChanged();
	    	timerHandler.postDelayed(timerTask, updateInterval);
	    	resetButton.setVisibility(View.GONE);
	    	saveButton.setVisibility(View.GONE);
	    	
	    	// The running panel is set visible again after the refresh is posted.
	    	bottomPanelRunning.setVisibility(View.VISIBLE);
	    	
	    	emailButton.setVisibility(View.GONE);
	    	settingsButton3.setVisibility(View.GONE);

	    	startButton.setVisibility(View.INVISIBLE);
	    	stopButton.setVisibility(View.VISIBLE);
	    	// A blue background marks the lap button as live; grey is a brief press flash and
	    	// black means inactive.
	    	lapButton.setBackgroundResource(R.drawable.blue);
	    	
	    	//active buttons
	    	lapButton.setEnabled(true);
	    	
	    	//speech on start
	    	String speechOption = prefs.getString("on_start", PREF_SPEECH_EVENT_VALUE_ACTION);
	    	if(PREF_SPEECH_EVENT_VALUE_ACTION.equals(speechOption)) {
	    		doSpeech("Start", TextToSpeech.QUEUE_FLUSH, null);
	    	} 
		} 
	}

	//will only help stopping the timer
	private void doStopInit() {
		// Freezes both displays at one timestamp and stops the refresh; the timer is not stopped
		// until doStop runs, either directly or from the dialog.
		if(timer.isRunning()) {
			timeNow = System.currentTimeMillis();
			timerHandler.removeCallbacks(timerTask);
			sessionTimeDisplay.setText(
					Utils.correctTimeForPrecision(timer.getTotalTimeText(timeNow), displayPrecision));
			lapTimeDisplay.setText(Utils.correctTimeForPrecision(
					timer.getCurrentLapTimeText(timeNow), displayPrecision));
			if(hapticEnabled) stopButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			
			// Loop 2 plays the beep three times in total.
			doSound(2);
			
			if(warnOnStop) {
				// the dialog takes the key-up that would end the busy state
				actionBusy = false;
				stopDialog.show();
			} else {
				doStop();
			}
			
		} 
	}
	
	private void doStopResume() {
		// Only restarts the refresh; since the timer was never stopped, the display jumps forward
		// by the time the dialog was open.
		timerHandler.postDelayed(timerTask, updateInterval);
	}
	
	private void doStop() {
		if(timer.isRunning()) {
			// Uses timeNow from doStopInit, so with the dialog on, the stop time is the moment of
			// the press, not the moment of the answer.
			timer.doStop(timeNow);
			stopButton.setVisibility(View.INVISIBLE);
	    	stopStartButtons.bringChildToFront(startButton);
	    	startButton.setVisibility(View.VISIBLE);
	    	resetButton.setVisibility(View.VISIBLE);
	    	saveButton.setVisibility(View.VISIBLE);
	    	emailButton.setVisibility(View.VISIBLE);
	    	settingsButton3.setVisibility(View.VISIBLE);
	    	
	    	bottomPanelRunning.setVisibility(View.GONE);
	    	// With lap-on-stop set, doLap takes its stopped branch and closes the current lap at
	    	// the stop time, which also disables the lap button.
	    	if(lapOnStop) doLap();
		}
	}
	
	private void doContinue() {
		// Continuing is refused after a save until reset, so the saved XML always matches the
		// session's final state.
		if(timer.isStopped() && !isSaveLocked) {
			//haptic feedback
			if(hapticEnabled) startButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			// Loop 1 plays the beep twice.
			doSound(1);
			timeNow = System.currentTimeMillis();
		    // The timer resumes from timeNow; the earlier laps and elapsed time are kept.
		    timer.doContinue(timeNow);
		    timerHandler.postDelayed(timerTask, updateInterval);
		    stopButton.setVisibility(View.VISIBLE);
	    	lapButton.setBackgroundResource(R.drawable.blue);
	    	
	    	lapButton.setEnabled(true);

	    	startButton.setVisibility(View.INVISIBLE);
	    	stopStartButtons.bringChildToFront(stopButton);
	    	stopButton.setVisibility(View.VISIBLE);
	    	resetButton.setVisibility(View.GONE);
	    	saveButton.setVisibility(View.GONE);
	    	emailButton.setVisibility(View.GONE);
	    	settingsButton3.setVisibility(View.GONE);
	    	bottomPanelRunning.setVisibility(View.VISIBLE);
	    	
	    	//speech on start
	    	String speechOption = prefs.getString("on_start", PREF_SPEECH_EVENT_VALUE_ACTION);
	    	if(PREF_SPEECH_EVENT_VALUE_ACTION.equals(speechOption)) {
	    		doSpeech("Start", TextToSpeech.QUEUE_FLUSH, null);
	    	} 
		}
	}
	
	private void doDefaultPanel() {
        // Only switches when another panel is showing, so the flipper is left alone if the lap
        // time panel is already displayed.
        if (listFlipper.getDisplayedChild() != defaultPanelIndex) {
            listFlipper.setDisplayedChild(defaultPanelIndex);
        }
	}
	
	
	
	/**
	 * Allows a save only while the xml folder holds fewer than three files. A missing folder gives
	 * a null listing and counts as empty. For example, with two saved files the save goes ahead,
	 * and once there are three every later attempt shows the limit warning.
	 */
	private boolean getCanSave() {
		boolean canSave = true;
		try {
			File rootPath = new File(Environment.getExternalStorageDirectory(), "ClassicStopwatch");
			File xmlPath = new File(rootPath, "xml");
			File[] rawFiles = xmlPath.listFiles();
			
			// no folder yet means nothing has been saved
			if(rawFiles != null && rawFiles.length >= 3) {
				canSave = false;
				Toast.makeText(this, R.string.max_save_warning, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			canSave = false;
			Toast.makeText(this, "External storage card required to save sessions", Toast.LENGTH_LONG).show();
		} 
		return canSave;
	}
	
	private void doSave() {
		if(getCanSave()) {
			if(hapticEnabled) saveButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		    // Checked again here, since getCanSave only counts files and does not check the mount
		    // state.
		    if (Environment.getExternalStorageState().equals(
		            Environment.MEDIA_MOUNTED))
		        {
		    	
		    	File rootPath = new File(Environment.getExternalStorageDirectory(), "ClassicStopwatch");
		    	if(!rootPath.exists())
		    	  {
		    		rootPath.mkdirs();
		    	  }
		    	
		    	File xmlPath = new File(rootPath, "xml");
		    	if(!xmlPath.exists())
		    	  {
		    	  	xmlPath.mkdirs();
		    	  }
		    	
		    	
		    	FileOutputStream fileos = null;
		    	try {

		    	
		            // The file is named after the start time in milliseconds, so each session gets
		            // its own file, and sorting names in doHistory gives chronological order.
		            String fileName = timer.getStartTime() + ".xml";
		            
		            
		            File file = new File(xmlPath, fileName);
		            file.createNewFile();

		            fileos = new FileOutputStream(file);
		            
		    	
		            XmlSerializer serializer = Xml.newSerializer();
		            serializer.setOutput(fileos, "UTF-8");
		            // An XML declaration with standalone="yes" and UTF-8 encoding is written
		            // before the indented session element.
		            serializer.startDocument(null, true); 

		            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		            serializer.startTag(null, "session"); 
		            	// Title and notes are written empty.
		            	serializer.startTag(null, "title"); 
		            	serializer.text("");
		            	serializer.endTag(null, "title");
		            	
		            	serializer.startTag(null, "notes"); 
		            	serializer.text("");
		            	serializer.endTag(null, "notes");
		            	
		            	
		            	// Each time element carries its raw milliseconds in a "long" attribute and
		            	// formatted text as content, so readers can use either form.
		            	serializer.startTag(null, "start_time"); 
		            	serializer.attribute(null, "long", "" + timer.getStartTime());
		            	serializer.text("" + timer.getStartTimeText());
		               	serializer.endTag(null, "start_time");
		               	
		               	serializer.startTag(null, "end_time"); 
		               	serializer.attribute(null, "long", "" + timer.getStopTime());
		               	serializer.text("" + timer.getStopTimeText());
		               	serializer.endTag(null, "end_time");
		               	
		               	serializer.startTag(null, "elapsed_time"); 
		               	// Elapsed time is measured up to the stop time, not the current clock.
		               	serializer.attribute(null, "long", "" + timer.getTotalTime(timer.getStopTime()));
		               	serializer.text("" + timer.getTotalTimeText(timer.getStopTime()));
		               	serializer.endTag(null, "elapsed_time");
		               	
		               	serializer.startTag(null, "slowest_time"); 
		               	// With at most one lap there are no statistics: each stat element gets
		               	// long="0" and a single space as text. The same test is repeated for
		               	// fastest, average and range.
		               	if(timer.getLaps().size() <= 1) {
		           			serializer.attribute(null, "long", "" + 0);
		           			serializer.text(" ");
		               	}else {
		               		serializer.attribute(null, "long", "" + timer.getSession().getSlowestLap().getFinalTime());
		               		serializer.text("" + timer.getSession().getSlowestLap().getFinalTimeText());
		               	}
		               	
		               	serializer.endTag(null, "slowest_time");
		               	
		               	serializer.startTag(null, "fastest_time");
			               	if(timer.getLaps().size() <= 1) {
			           			serializer.attribute(null, "long", "" + 0);
			           			serializer.text(" ");
			               	}else {
			               		serializer.attribute(null, "long", "" + timer.getSession().getFastestLap().getFinalTime());
			               		serializer.text("" + timer.getSession().getFastestLap().getFinalTimeText());
			               	}
		               	serializer.endTag(null, "fastest_time");
		               	
		               	serializer.startTag(null, "average_time"); 
		               	if(timer.getLaps().size() <= 1) {
		           			serializer.attribute(null, "long", "" + 0);
		           			serializer.text(" ");
		               	}else {
		               		serializer.attribute(null, "long", "" + timer.getSession().getAverageLapTime());
		               		serializer.text("" + timer.getSession().getAverageLapTimeText());
		               	}
		               	serializer.endTag(null, "average_time");
		               	
		               	serializer.startTag(null, "range"); 
		               	if(timer.getLaps().size() <= 1) {
		           			serializer.attribute(null, "long", "" + 0);
		           			serializer.text(" ");
		               	}else {
		               		serializer.attribute(null, "long", "" + timer.getSession().getRange());
		               		serializer.text("" + timer.getSession().getRangeText());
		               	}
		               	serializer.endTag(null, "range");
		               	
		               	serializer.startTag(null, "laps"); 
		               		// The lap list holds the newest lap first, so indices count down. With
		               		// three laps, the elements get index 3, 2 and 1, and the first one is
		               		// the lap still open at the stop.
		               		int i = timer.getLaps().size();
		               		int numLaps = 0;
		               		for (Lap lap : timer.getLaps()) {
		               			serializer.startTag(null, "lap"); 
		               			serializer.attribute(null, "complete", "" + lap.isComplete());
		               			serializer.attribute(null, "index", "" + i);
		               			
		               			// Only completed laps get name, deltas and count towards numLaps;
		               			// the open lap records just its time up to the stop.
		               			if(lap.isComplete()) {
		               				numLaps++;
			               			serializer.startTag(null, "name"); 
			               			serializer.text("" + i);
			               			serializer.endTag(null, "name");
			               			
			               			serializer.startTag(null, "lap_time"); 
			               			serializer.attribute(null, "long", "" + lap.getFinalTime());
			               			serializer.text("" + lap.getFinalTimeText());
			               			serializer.endTag(null, "lap_time");
			               			
			               			serializer.startTag(null, "elapsed_time"); 
			               			serializer.attribute(null, "long", "" + lap.getElapsedTotalTime());
			                      	serializer.text("" + lap.getElapsedTotalTimeText());
			                      	serializer.endTag(null, "elapsed_time");
			                      	
			                      	serializer.startTag(null, "delta_average"); 
			                      	// Negative difference from the average is written as "faster",
			                      	// zero difference as "equals" and anything else as "slower".
			                      	if(lap.isDiffAverageNegative()) {
			                      		serializer.attribute(null, "state", "faster");
			                      	} else if (lap.isDiffAverage()) {
			                      		serializer.attribute(null, "state", "equals");
			                      	} else {
			                      		serializer.attribute(null, "state", "slower");
			                      	}
			                      	
			               			serializer.text("" + lap.getDiffAverageText());
			               			serializer.endTag(null, "delta_average");
			               			
			               			serializer.startTag(null, "delta_fastest"); 
			               			// The fastest-lap delta is only ever "equals" or "slower",
			               			// since no lap can beat the fastest.
			               			if (lap.isDiffTarget()) {
			               				serializer.attribute(null, "state", "equals");
			               			} else {
			               				serializer.attribute(null, "state", "slower");
			               			}
			               			
			               			serializer.text("" + lap.getDiffTargetText());
			               			serializer.endTag(null, "delta_fastest");
		               			} else {
		               				serializer.startTag(null, "lap_time"); 
			               			serializer.attribute(null, "long", "" + timer.getCurrentLapTime(timer.getStopTime()));
			               			serializer.text("" + timer.getCurrentLapTimeText(timer.getStopTime()));
			               			serializer.endTag(null, "lap_time");
		               			}
		               			serializer.endTag(null, "lap"); 
		               			i--;
		               		}

		               	serializer.endTag(null, "laps");
		               	serializer.startTag(null, "numLaps"); 
		               	serializer.text("" + numLaps);
		               	serializer.endTag(null, "numLaps");
		               	
		            serializer.endTag(null, "session"); 



		            serializer.endDocument();
		            serializer.flush(); 
		            fileos.close();

		            // The session is locked once written: save is disabled and greyed, and lap and
		            // continue are refused until reset.
		            isSaveLocked = true;
		            
		            saveButton.setEnabled(false);	
		            saveButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_save_dark));
		            
		            lapButton.setBackgroundResource(R.drawable.black);
		            startButton.setBackgroundResource(R.drawable.black);
		            
		    		this.doDefaultPanel();
		            
		            Toast.makeText(this, R.string.session_saved, Toast.LENGTH_SHORT).show();
		            
		    	} catch (FileNotFoundException e) {
		    		e.printStackTrace();
					Toast.makeText(this, "Unable to save to external storage!", Toast.LENGTH_LONG).show();
		    	} catch (IOException e) {
					e.printStackTrace();					
					Toast.makeText(this, "Unable to save to external storage!", Toast.LENGTH_LONG).show();
		    	} catch (Exception e) {
		    		e.printStackTrace();	
					Toast.makeText(this, "Unable to save to external storage!", Toast.LENGTH_LONG).show();
		    	} finally {
		    		try {
		    			if(fileos != null) fileos.close();
		    		} catch (IOException e) { }
		    	}

            } else {
            	//not saved
            	Toast.makeText(this, "Unable to save to external storage!", Toast.LENGTH_LONG).show();
            }

		}
		
	}
	
	private void doSettings() {
		if(hapticEnabled) {
			settingsButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			settingsButton2.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}
		
		// Opens the preference screen; changes come back through onSharedPreferenceChanged rather
		// than through an activity result.
		Intent i = new Intent(this, MyPreferenceActivity.class);
	    startActivityForResult(i, 1);
	    
	}

	private void doEmail() {
		if(hapticEnabled) emailButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		
		// Date and time are formatted in the device's current locale.
		Locale locale  = this.getResources().getConfiguration().locale;
		SimpleDateFormat dateformat = new SimpleDateFormat("EEE, d MMM yyyy", locale);
		SimpleDateFormat timeformat = new SimpleDateFormat("hh:mm a", locale);
		
		StringBuffer sb = new StringBuffer();
		sb.append(dateformat.format(new Date(timer.getStartTime())) + '\n');
		
		sb.append(timeformat.format(new Date(timer.getStartTime())) + '\n');
		
		sb.append("-----------------------------------\n");
		
		// The first two times are the session total and the open lap at the stop, both trimmed to
		// the display precision.
		sb.append(Utils.correctTimeForPrecision(timer.getTotalTimeText(timer.getStopTime()), displayPrecision) + '\n');
		
		sb.append(Utils.correctTimeForPrecision(timer.getCurrentLapTimeText(timer.getStopTime()), displayPrecision) + '\n');
		
		
		List<Lap> laps = timer.getLaps();
		
		// The per-lap sections appear only with more than one lap, since a single lap would repeat
		// the total.
		if(laps.size() > 1) {
			
			sb.append("-----------------------------------\n");
			
			// Walks the newest-first list backwards so lap 1 comes first; with three laps, i = 2
			// gives lapNum 1 and i = 0 gives lapNum 3. Incomplete laps are skipped.
			for (int i = laps.size() - 1; i >= 0; i--) {
				Lap lap = laps.get(i);
				int lapNum = laps.size() - i;
				if(lap.isComplete()) {
					sb.append(lapNum + ":    " + Utils.correctTimeForPrecision(lap.getFinalTimeText(), displayPrecision) + '\n');
				}
			}
			
			sb.append("-----------------------------------\n");
			
			// Same order, listing the cumulative time at the end of each completed lap.
			for (int i = laps.size() - 1; i >= 0; i--) {
				Lap lap = laps.get(i);
				int lapNum = laps.size() - i;
				if(lap.isComplete()) {
					sb.append(lapNum + ":    " + Utils.correctTimeForPrecision(lap.getElapsedTotalTimeText(), displayPrecision) + '\n');
				}
			}
			
			sb.append("\n--------- CSV ------------------\n");
			
			// A CSV block with the lap number, the lap time and the cumulative time, the times
			// quoted.
			for (int i = laps.size() - 1; i >= 0; i--) {
				Lap lap = laps.get(i);
				int lapNum = laps.size() - i;
				if(lap.isComplete()) {
					sb.append(lapNum + ",\"" + Utils.correctTimeForPrecision(lap.getFinalTimeText(), displayPrecision) + "\",\"" + Utils.correctTimeForPrecision(lap.getElapsedTotalTimeText(), displayPrecision) + "\"\n");
				}
			}
		}
		
		sb.append("\n-----------------------------------\n");
		sb.append(getText(R.string.app_name) + " - Northfield Apps\n");
		sb.append("https://play.google.com/store/apps/details?id=com.example.timer.classiclite\n");
		sb.append("\n");
		

		// Plain text is shared through a chooser with an empty title, so any app that accepts
		// ACTION_SEND text can take it.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		   
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.app_name));
		emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
		
		startActivity(Intent.createChooser(emailIntent, ""));
		
		
	}
	
	
	private void doHistory() {
		if(hapticEnabled) historyButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		
		if (Environment.getExternalStorageState().equals(
	            Environment.MEDIA_MOUNTED))
	        {
	        
	    	// The folders are created if missing, so the history screen can rely on them existing.
	    	File rootPath = new File(Environment.getExternalStorageDirectory(), "ClassicStopwatch");
	    	if(!rootPath.exists())
	    	  {
	    		rootPath.mkdirs();
	    	  }
	    	
	    	File xmlPath = new File(rootPath, "xml");
	    	if(!xmlPath.exists())
	    	  {
	    	  	xmlPath.mkdirs();
	    	  }
	    	
	    	// History opens only when at least one saved file exists; otherwise an empty-history
	    	// message is shown.
	    	if (getFileNameForLastSession() != null) {
	    		Intent i = new Intent(this, HistoryListActivity.class);
			    startActivityForResult(i, 3);
	    	} else {
	    		Toast.makeText(this, getText(R.string.history_empty), Toast.LENGTH_LONG).show();
	    	}
	    	
	        		        
	        } else {
	    		Toast.makeText(this, "Unable to read SD card", Toast.LENGTH_LONG).show();
	        }

	}
	
	/**
	 * Orders files by plain string comparison of their names. Because names are start times in
	 * milliseconds of the same digit count, this is chronological.
	 */
	class HistoryFileNameComparator implements Comparator<File>
	{
	    @Override
	    public int compare(File file1, File file2)
	    {
	    	String f1 = file1.getName();
	    	String f2 = file2.getName();

	        //ascending order
	        return f1.compareTo(f2);
	    }
	}
	
	/**
	 * Returns the name of the newest saved file, or null when the folder is missing or empty.
	 */
	private String getFileNameForLastSession() {
		File rootPath = new File(Environment.getExternalStorageDirectory(), "ClassicStopwatch");
    	File xmlPath = new File(rootPath, "xml");	    	
    	File[] rawFiles = xmlPath.listFiles();
    	
    	if(rawFiles != null) {
    		// Arrays.asList is backed by the array, so the sort reorders rawFiles in place.
    		List<File> rawFilesList = Arrays.asList(rawFiles);
    		
	    	//reverse list to latest is first
	        Collections.sort(rawFilesList, Collections.reverseOrder(new HistoryFileNameComparator()));
	    	if(rawFilesList.size() > 0) {
	    		return rawFilesList.get(0).getName();
	    	}
    	}
    	return null;
	}
	
	private void doReset() {
		// Reset only works from the stopped state, so a running timer cannot be cleared by
		// accident.
		if(timer.isStopped()) {
			if(hapticEnabled) resetButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			
			// Loop 5 plays the beep six times.
			doSound(5);
			
			// Unlocks saving, laps and continue for the next session.
			isSaveLocked = false;
			
			// Any pending refresh is cancelled before the timer is cleared, so no stale time is
			// drawn over the zeros.
			timerHandler.removeCallbacks(timerTask);
			timer.doReset();
			
	    	// All three adapters are refreshed because the lap list and stats they wrap have been
	    	// emptied.
	    	lapTimeAdapter.notifyDataSetChanged();
	    	lapCumulativeAdapter.notifyDataSetChanged();
	    	lapStatsAdapter.notifyDataSetChanged();

	    	sessionTimeDisplay.setText(Utils.correctTimeForPrecision("00:00:00.000", displayPrecision));
	    	lapTimeDisplay.setText(Utils.correctTimeForPrecision("00:00:00.000", displayPrecision));
	    	
	    	saveButton.setEnabled(true);
	    	saveButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_save));
	    	
	    	// The lap button is reset to "1", the number the next session's first lap will have.
	    	lapButton.setText("1");
	    	
	    	lapButton.setBackgroundResource(R.drawable.black);
	    	startButton.setBackgroundResource(R.drawable.dgreen);
	    	
	    	lapButton.setEnabled(false);
	    	resetButton.setVisibility(View.GONE);
	    	saveButton.setVisibility(View.GONE);
	    	emailButton.setVisibility(View.GONE);
	    	settingsButton3.setVisibility(View.GONE);
	    	
	    	//speech on reset
	    	String speechOption = prefs.getString("on_reset", PREF_SPEECH_EVENT_VALUE_ACTION);
	    	if(PREF_SPEECH_EVENT_VALUE_ACTION.equals(speechOption)) {
	    		doSpeech("Reset", TextToSpeech.QUEUE_FLUSH, null);
	    	} 
	    	
	    	// Recomputes the session font and refresh interval for the cleared timer.
	    	updateForDisplayPrecision();
	    	
	    	emptyView.setBackgroundResource(R.drawable.c_list_bak);
	    	
	    	bottomPanelHistory.setVisibility(View.VISIBLE);
	    	bottomPanelRunning.setVisibility(View.GONE);
		}
	}

	/**
	 * Lap button clicked
	 */
	private void doLap() {
		// Laps are refused while the session is save-locked.
		if(!isSaveLocked) {
			// One timestamp is used for both the speech text and the lap, so the announced time
			// equals the recorded one.
			long time = System.currentTimeMillis();
			
			if(timer.isRunning()) {
				
				//disable button and restore
				lapButton.setBackgroundResource(R.drawable.grey);
				
				
				if(hapticEnabled) lapButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				
				doSound(0);
				
				//speech on lap
				String speechOption = prefs.getString("on_lap", PREF_SPEECH_EVENT_VALUE_VIEW);
				if(PREF_SPEECH_EVENT_VALUE_ACTION.equals(speechOption)) {
					doSpeech("Lap " + timer.getCurrentLapNumber(), TextToSpeech.QUEUE_FLUSH, null);
				} else if(PREF_SPEECH_EVENT_VALUE_VIEW.equals(speechOption) && lapCumulativeListView.isShown() || PREF_SPEECH_EVENT_VALUE_ELAPSED.equals(speechOption)) {
					doSpeech("Split " + timer.getCurrentLapNumber() + ". " + SpeechUtils.getTimeString(timer.getTotalTime(time), speechPrecision), TextToSpeech.QUEUE_FLUSH, null);
				} else if(PREF_SPEECH_EVENT_VALUE_NULL.equals(speechOption)){
					//do nothing
				} else {
					doSpeech("Lap " + timer.getCurrentLapNumber() + ". " + SpeechUtils.getTimeString(timer.getCurrentLapTime(time), speechPrecision), TextToSpeech.QUEUE_FLUSH, null);
				}
		    	
		    	// capture the time of the current lap when the lap button is clicked
		    	timer.doLap(time);

		    	lapTimeDisplay.setText(Utils.correctTimeForPrecision("00:00:00.000", displayPrecision));
		    	
		    	// A visible list gets notifyNewLap while a hidden one gets a plain data refresh;
		    	// the same pattern repeats for the cumulative and stats lists.
		    	if(lapTimeListView.isShown()) {
		    		lapTimeAdapter.notifyNewLap();
		    	} else {
		    		lapTimeAdapter.notifyDataSetChanged();
		    	}
		    	
		    	
		    	if(lapCumulativeListView.isShown()) {
		    		lapCumulativeAdapter.notifyNewLap();
		    	} else {
		    		lapCumulativeAdapter.notifyDataSetChanged();
		    	}
		    	
		    	if(lapStatsListView.isShown()) {
		    		lapStatsAdapter.notifyNewLap();
		    	} else {
		    		lapStatsAdapter.notifyDataSetChanged();
		    	}
		    	
		    	lapButton.setText("" + timer.getCurrentLapNumber());
		    	
		    	lapButtonHandler.postDelayed(new Runnable() {
			          @Override
			          public void run() {
			        	  lapButton.setBackgroundResource(R.drawable.blue);
			          }
			        }, 100L);
			} else if (timer.isStopped() && lapButton.isEnabled()) {
				time = timer.getStopTime();
				
				// When lap-on-stop triggered this, doStopInit already gave feedback and played the
				// stop sound, so neither is repeated.
				if(lapOnStop) {
					//stop will perform haptic and sound
				} else {
					if(hapticEnabled) lapButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					doSound(0);
				}
				
				timer.doLapWhenStopped(time);

		    	lapTimeDisplay.setText(Utils.correctTimeForPrecision("00:00:00.000", displayPrecision));
		    	
		    	if(lapTimeListView.isShown()) {
		    		lapTimeAdapter.notifyNewLap();
		    	} else {
		    		lapTimeAdapter.notifyDataSetChanged();
		    	}
		    	if(lapCumulativeListView.isShown()) {
		    		lapCumulativeAdapter.notifyNewLap();
		    	} else {
		    		lapCumulativeAdapter.notifyDataSetChanged();
		    	}
		    	if(lapStatsListView.isShown()) {
		    		lapStatsAdapter.notifyNewLap();
		    	} else {
		    		lapStatsAdapter.notifyDataSetChanged();
		    	}
		    	
		    	lapButton.setText("" + timer.getCurrentLapNumber());
		    	
		    	lapButton.setBackgroundResource(R.drawable.black);
		    	// actionBusy is cleared here, and the lap button is disabled so no further lap can
		    	// be taken until continue.
		    	actionBusy = false;
		    	
		    	//active buttons
		    	lapButton.setEnabled(false);
			}
		}
	    
	}
	
	
	
	private void updateForDisplayPrecision() {
		// The precision is pushed into every adapter before they are refreshed.
		lapTimeAdapter.setDisplayPrecision(displayPrecision);
		lapCumulativeAdapter.setDisplayPrecision(displayPrecision);
		lapStatsAdapter.setDisplayPrecision(displayPrecision);
		
		lapTimeAdapter.notifyDataSetChanged();
		lapCumulativeAdapter.notifyDataSetChanged();
		lapStatsAdapter.notifyDataSetChanged();
    	
    	// A pending timer shows zeros; otherwise both displays are redrawn from the last timeNow.
    	if(timer.isPending()) {
    		sessionTimeDisplay.setText(Utils.correctTimeForPrecision("00:00:00.000", displayPrecision));
    		lapTimeDisplay.setText(Utils.correctTimeForPrecision("00:00:00.000", displayPrecision));
    		isShowingHours = false;
    	} else {
    		sessionTimeDisplay.setText(Utils.correctTimeForPrecision(timer.getTotalTimeText(timeNow), displayPrecision));
	    	lapTimeDisplay.setText(Utils.correctTimeForPrecision(timer.getCurrentLapTimeText(timeNow), displayPrecision));
	    	// The hour field is taken from the start of the total time text, so a total of
	    	// "00:..." keeps the large font.
	    	if(timer.getTotalTimeText(timeNow).startsWith("00:")) {
	    		isShowingHours = false;
	    	} else {
	    		isShowingHours = true;
	    	}
    	}
    	
    	// Font base sizes per precision, plus sessionTextAdj: seconds uses 60 dip; tenths uses 48
    	// or 60; hundredths 43 or 59; any other value (milliseconds) 40 or 54, the smaller size
    	// applying when hours are shown. For example, hundredths with 1 h 05 m elapsed and an
    	// adjustment of 5 gives 48 dip.
    	if(PREF_DISPLAY_PRECISION_SECONDS.equals(displayPrecision)) {
    		sessionTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sessionTextAdj + 60);
    		
    		updateInterval = TIMER_UPDATE_INTERVAL_SECONDS;
		} else if(PREF_DISPLAY_PRECISION_TENTHS.equals(displayPrecision)) {
    		if (isShowingHours) {
    			sessionTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sessionTextAdj + 48);
    		}else {
    			sessionTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sessionTextAdj + 60);
    		}
    		updateInterval = TIMER_UPDATE_INTERVAL_TENTHS;
		} else if(PREF_DISPLAY_PRECISION_HUNDS.equals(displayPrecision)) {
    		if (isShowingHours) {
    			sessionTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sessionTextAdj + 43);
    		}else {
    			sessionTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sessionTextAdj + 59);
    		}
    		updateInterval = TIMER_UPDATE_INTERVAL_HUNDS;
		} else {
			if (isShowingHours) {
    			sessionTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sessionTextAdj + 40);
    		}else {
    			sessionTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sessionTextAdj + 54);
    		}
    		
    		updateInterval = TIMER_UPDATE_INTERVAL_MILLIS;
		}
	}
	
	
	/**
	 * When a list gains focus, it returns to its first row and drops any text filter.
	 */
	private OnFocusChangeListener listFocusListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				ListView list = (ListView) v;
				list.setSelectionAfterHeaderView();
				list.clearTextFilter();
			}
		}
	};
	
	/**
	 * ACTION_DOWN while not busy starts a pending timer or continues a stopped one, and doContinue
	 * applies its own checks. Any other event clears actionBusy. The event is always consumed, and
	 * touches are ignored while the screen lock is active.
	 */
	private OnTouchListener startListener = new OnTouchListener() {         
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(touchActionsEnabled()) {
				if(!actionBusy && event.getAction() == MotionEvent.ACTION_DOWN) {
					actionBusy = true;
					if(timer.isPending()) {
						doStart();
					} else {
						doContinue();
					}
				} else {
					actionBusy = false;
				}
			}
			return true;
		}
	};
	
	/**
	 * Same press pattern as start; pause only acts while the timer is running.
	 */
	private OnTouchListener pauseListener = new OnTouchListener() {         
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(touchActionsEnabled()) {
				if(!actionBusy && event.getAction() == MotionEvent.ACTION_DOWN) {
					actionBusy = true;
					if(timer.isRunning()) doPause();
				} else {
					actionBusy = false;
				}
			}
			return true;
		}
	};
	
	/**
	 * Linked to the right arrow buttons and shows the previous panel.
	 */
	private OnClickListener swipeRightListener = new OnClickListener() {         
		@Override
		public void onClick(View v) {
			if(touchActionsEnabled()) doSwipeLeft();
		}
	};
	

	/**
	 * Linked to the left arrow buttons and shows the next panel.
	 */
	private OnClickListener swipeLeftListener = new OnClickListener() {         
		@Override
		public void onClick(View v) {
			if(touchActionsEnabled()) doSwipeRight();
		}
	};
	
	
	/**
	 * Same press pattern; doStopInit does nothing unless the timer is running.
	 */
	private OnTouchListener stopListener = new OnTouchListener() {         
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(touchActionsEnabled()) {
				if(!actionBusy && event.getAction() == MotionEvent.ACTION_DOWN) {
		    		actionBusy = true;
		    		doStopInit();
		    	} else {
		    		actionBusy = false;
		    	}
			}
			return true;
		}
	};
	
	private OnClickListener resetListener = new OnClickListener() {         
		@Override
		public void onClick(View v) {
			doReset();
		}
	};
	
	private OnClickListener rateListener = new OnClickListener() {         
		@Override
		public void onClick(View v) {
			doRate();
		}
	};
	
	private OnClickListener buyListener = new OnClickListener() {         
		@Override
		public void onClick(View v) {
			doBuy();
		}
	};
	
	private OnClickListener saveListener = new OnClickListener() {         
		@Override
		public void onClick(View v) {
			doSave();
		}
	};
	
	private OnClickListener emailListener = new OnClickListener() {         
		@Override
		public void onClick(View v) {
			doEmail();
		}
	};
	
	private OnClickListener historyListener = new OnClickListener() {         
		@Override
		public void onClick(View v) {
			doHistory();
		}
	};
	
	private OnClickListener settingsListener = new OnClickListener() {         
		@Override
		public void onClick(View v) {
			doSettings();
		}
	};
	
	/**
	 * Same press pattern; doLap decides from the timer state whether a lap is taken.
	 */
	private OnTouchListener lapListener = new OnTouchListener() {         
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(touchActionsEnabled()) {
				if(!actionBusy && event.getAction() == MotionEvent.ACTION_DOWN) {
					actionBusy = true;
					doLap();
				} else {
					actionBusy = false;
				}
			}
			return true;
		}
	};

	/**
	 * Reposts itself before drawing, so it keeps running until removeCallbacks is called by
	 * doStart, doStopInit, doReset, finishNow or onDestroy.
	 */
	private Runnable timerTask = new Runnable() {
		@Override
		public void run() {
			// refresh the time displays every update interval
			timerHandler.postDelayed(this, updateInterval);
			timeNow = System.currentTimeMillis();
			
			sessionTimeDisplay.setText(Utils.correctTimeForPrecision(timer.getTotalTimeText(timeNow), displayPrecision));
	    	lapTimeDisplay.setText(Utils.correctTimeForPrecision(timer.getCurrentLapTimeText(timeNow), displayPrecision));
	    	// resize the session display once it passes one hour
	    	if(!isShowingHours && timer.getTotalTime(timeNow) >= 3600000L) {
				updateForDisplayPrecision();
			}
		}
	};

	/**
	 * The arrows are hidden during the flip and shown again after. ViewFlipper wraps around, so
	 * showNext on the last panel returns to the first.
	 */
	private void doSwipeRight() {
		//shows the next panel
		
		hideShowDirectionButtons(View.INVISIBLE);
		
		listFlipper.setInAnimation(slideInLeft);
	    listFlipper.showNext();
	    
	    hideShowDirectionButtons(View.VISIBLE);
	}

	private void doSwipeLeft() {
		//shows the previous panel
		
		hideShowDirectionButtons(View.INVISIBLE);
		
		listFlipper.setInAnimation(slideInRight);
	    listFlipper.showPrevious();
	    
	    hideShowDirectionButtons(View.VISIBLE);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Each key only refreshes its own cached field; display precision also redraws at once,
		// and full screen reapplies the window flags.
		if(key.equals("speech_volume")) {
			// speech volume needs no update here
		}else if(key.equals("display_precision")) {
			displayPrecision = prefs.getString("display_precision", PREF_DISPLAY_PRECISION_HUNDS);
			updateForDisplayPrecision();
			
		}else if(key.equals("speech_precision")) {
			speechPrecision = prefs.getString("speech_precision", PREF_SPEECH_PRECISION_HUNDS);
			
		}else if(key.equals("lap_on_stop")) {
			lapOnStop = prefs.getBoolean("lap_on_stop", false);		
			
		}else if(key.equals("warn_on_stop")) {
			warnOnStop = prefs.getBoolean("warn_on_stop", false);			
		
		}else if(key.equals("sound_enabled")) {
			soundsEnabled = prefs.getBoolean("sound_enabled", false);			
		
		}else if(key.equals("side_buttons")) {
			sideButtonsActive = prefs.getBoolean("side_buttons", true);
				
		} else if(key.equals("button_lock")) {
			screenButtonsLocked = prefs.getBoolean("button_lock", false);
				
		} else if(key.equals("full_screen")) {
			fullScreen = prefs.getBoolean("full_screen", true);			
			
			if(fullScreen) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}else {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			
		}
		
	}
	
	/**
	 * Touch is disabled only when side buttons are on, the screen lock is on and the timer is
	 * running. In that state the volume keys still control the timer, while touches cannot stop it
	 * by accident.
	 */
	private boolean touchActionsEnabled() {

		if(sideButtonsActive && screenButtonsLocked && timer.isRunning()) return false;
		
		return true;
	}
	
	private void hideShowDirectionButtons(int visibility) {
		swipeLeftButton1.setVisibility(visibility);
		swipeLeftButton3.setVisibility(visibility);
		swipeLeftButton4.setVisibility(visibility);
		
		swipeRightButton1.setVisibility(visibility);
		swipeRightButton3.setVisibility(visibility);
		swipeRightButton4.setVisibility(visibility);
	}
	
	
	// handles swipes on the ListViews
	class MyGestureDetector extends SimpleOnGestureListener {
		
		/**
		 * A fling that moves more than 250 px vertically is ignored, so list scrolling is not
		 * taken as a swipe. Otherwise it needs more than 100 px of horizontal travel and a
		 * horizontal speed over 100 px/s. A right-to-left fling shows the previous panel and
		 * left-to-right shows the next.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		    if(touchActionsEnabled()) {
		        if (Math.abs(e1.getY() - e2.getY()) > 250.0f) {
		        	return false;
		        }	        
		        if(e1.getX() - e2.getX() > 100.0f && Math.abs(velocityX) > 100.0f) {
		        	doSwipeLeft();
		        }  else if (e2.getX() - e1.getX() > 100.0f && Math.abs(velocityX) > 100.0f) {
		        	doSwipeRight();
		        }
		    }
			return true;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
	}
	
	// handles pinch scaling of the lap panel text
	class PanelScaleGestureDetector extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		public PanelScaleGestureDetector() {
			
		}
		
		@Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}
		
		@Override
        public boolean onScale(ScaleGestureDetector detector) {
			// Each callback moves the adjustment one step, up for a spread (scale factor at least
			// 1) and down for a pinch.
			int newTextSizeAdj = panelTextAdj + scaleFactor;
			
			boolean zoom = true;
			
			if(detector.getScaleFactor() < 1) {
				newTextSizeAdj = panelTextAdj - scaleFactor;
				zoom = false;
			}
			
			// Accepts steps inside the range -15 to 90 (exclusive) and any step that moves back
			// towards it. At 89, a spread to 90 is refused but a pinch to 88 is allowed; a stored
			// value of -16 may still grow to -15.
			if((newTextSizeAdj > -15 && newTextSizeAdj < 90) || (newTextSizeAdj <= -15 && zoom == true) || (newTextSizeAdj >= 90 && zoom == false)) {
				panelTextAdj = newTextSizeAdj;
				doPanelTextAdj();
			}
			
			return true;
		}
		
		@Override
        public void onScaleEnd(ScaleGestureDetector detector) {
			
			// The adjustment is saved once per gesture rather than on every step.
			Editor editor = prefs.edit();
			editor.putInt("panel_text_adj", panelTextAdj);
			editor.commit();
			
		}
	}
	
	
	
	
	// handles pinch scaling of the lap time display
	class LapTimeScaleGestureDetector extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		public LapTimeScaleGestureDetector() {
			
		}
		
		@Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}
		
		@Override
        public boolean onScale(ScaleGestureDetector detector) {
			int newTextSizeAdj = lapTextAdj + scaleFactor;
			
			boolean zoom = true;
			
			if(detector.getScaleFactor() < 1) {
				newTextSizeAdj = lapTextAdj - scaleFactor;
				zoom = false;
			}
			
			// Same limits as the panel pinch; the result is applied directly on top of
			// BASE_FONT_SIZE.
			if((newTextSizeAdj > -15 && newTextSizeAdj < 90) || (newTextSizeAdj <= -15 && zoom == true) || (newTextSizeAdj >= 90 && zoom == false)) {
				lapTextAdj = newTextSizeAdj;
				lapTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, lapTextAdj + BASE_FONT_SIZE);
			}
			
			return true;
		}
		
		@Override
        public void onScaleEnd(ScaleGestureDetector detector) {
			
			Editor editor = prefs.edit();
			editor.putInt("lap_text_adj", lapTextAdj);
			editor.commit();
			
		}
	}
	
	// handles pinch scaling of the session time display
	class SessionTimeScaleGestureDetector extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		public SessionTimeScaleGestureDetector() {
			
		}
		
		@Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}
		
		@Override
        public boolean onScale(ScaleGestureDetector detector) {
			int newTextSizeAdj = sessionTextAdj + scaleFactor;
			
			boolean zoom = true;
			
			if(detector.getScaleFactor() < 1) {
				newTextSizeAdj = sessionTextAdj - scaleFactor;
				zoom = false;
			}
			
			// Wider limits, -40 to 60. The base size depends on the precision and the hour field,
			// so the adjustment is applied through updateForDisplayPrecision rather than directly.
			if((newTextSizeAdj > -40 && newTextSizeAdj < 60) || (newTextSizeAdj <= -40 && zoom == true) || (newTextSizeAdj >= 60 && zoom == false)) {
				sessionTextAdj = newTextSizeAdj;
				updateForDisplayPrecision();
			}
			
			return true;
		}
		
		@Override
        public void onScaleEnd(ScaleGestureDetector detector) {
			// Redraws with the final adjustment before it is saved.
			updateForDisplayPrecision();
			Editor editor = prefs.edit();
			editor.putInt("session_text_adj", sessionTextAdj);
			editor.commit();
			
		}
	}
	
	private void initSound() {
        // Volume keys in this activity control the music stream, the same stream the beep plays
        // on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Load the sound
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        // Loading is asynchronous; this flag marks the pool as loaded and does not check the load
        // status.
        soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {

            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundsReady = true;
            }
        });

        // The beep is the only sample loaded; its id is used by every doSound call.
        soundID = soundPool.load(this, R.raw.beep1, 1);

    }

    /**
     * Plays the loaded soundID using maximum volume from the music channel at normal playback
     * rate - does nothing if the sound has not yet been loaded or if sounds are disabled
     */
    private void doSound(int loop) {
        // only play the sound if it has been fully loaded, and the sound
        // option has been enabled
        if (soundsReady && soundsEnabled) {
            // SoundPool plays a sample loop + 1 times, so loop 0 plays once and loop 2 three
            // times; a priority of 1 and a rate of 1.0 leave the sample's pitch unchanged.
            soundPool.play(soundID, 10, 10, 1, loop, 1.0f);
        }
    }
	
	
	
	private void performSessionTasks() {
	    
		// Counts launches in preferences; the count is written straight back with commit.
		sessionCount = prefs.getInt("session_count", 0);
		sessionCount++;
		
		final Editor editor = prefs.edit();
		editor.putInt("session_count", sessionCount);
		editor.commit();
		
		// From the fourth launch on, blockInterstitial is set except on every third launch up to
		// 10, every fourth below 35, and every fifth after that. For example, launch 12 leaves it
		// unset (12 % 4 == 0) while launch 13 sets it.
		if(sessionCount > 3) {
			
			// decide whether the interstitial is blocked for this session
			if(sessionCount > 3 && sessionCount < 11) {
				if(sessionCount % 3 != 0) blockInterstitial = true;
			} else if(sessionCount < 35){
				if(sessionCount % 4 != 0) blockInterstitial = true;
			} else {
				if(sessionCount % 5 != 0) blockInterstitial = true;
			}
			
		}
		
	}
	
	
	@Override
	public void onStart(){
	    super.onStart();
	}
	
	@Override
	public void onStop(){
	    super.onStop();
	}
	
	private boolean saveSession() {
		// Writes only while the timer runs and the card is mounted; any other case returns false
		// and writes nothing.
		if(timer != null && timer.isRunning()) {
			
		    
			if (Environment.getExternalStorageState().equals(
		            Environment.MEDIA_MOUNTED))
		        {

		    	File rootPath = new File(Environment.getExternalStorageDirectory(), "ClassicStopwatch");
		    	if(!rootPath.exists())
		    	  {
		    		rootPath.mkdirs();
		    	  }
		    	
		    	File filePath = new File(rootPath, "active");
		    	if(!filePath.exists())
		    	  {
		    	  	filePath.mkdirs();
		    	  }
		    	
		    	
		    	FileOutputStream fileOut = null;
		    	ObjectOutput out = null;
				try {
			    	String fileName = "session1.dat";
					File file = new File(filePath, fileName);
		            // The file is reused each time, so only the latest running session is kept.
		            file.createNewFile();

		            fileOut = new FileOutputStream(file);
					
					out = new ObjectOutputStream(fileOut);
					// The whole Timer object graph is serialized; a non-serializable field would
					// raise an IOException, which is logged and reported as false.
					out.writeObject(timer);
					out.close();
					return true;
				    
				} catch (IOException e) {
					Log.e("serializeObject","error", e);
					return false;
				} finally {
					 try {
						 if (out != null) out.close();
						 if (fileOut != null) fileOut.close();
				        } catch (Exception ex) { }
				}
		    	
			}
		}
		return false;
	}
	
	private Timer loadSession() {
		FileInputStream fis = null;
		ObjectInputStream in  = null;
		File file = null;
		Timer tm = null;
		
		try
		{

			// Reads the file saveSession writes; a missing file returns null without touching
			// anything.
			File rootPath = new File(Environment.getExternalStorageDirectory(), "ClassicStopwatch");
	    	File filePath = new File(rootPath, "active");
			file = new File(filePath, "session1.dat");

			
			if (file == null || !file.exists()) {
				Log.e("deserializeObject","no file");
				return null;
			}
			
			
			fis = new FileInputStream(file);
			in = new Main.SessionInputStream(fis);
			Object o = in.readObject();
			in.close();
			fis.close();
			
			// Any read or cast failure is logged and leaves tm null, so the screen starts fresh.
			tm = (Timer)o;
		}
		catch(ClassNotFoundException ex)
		{
			Log.e("deserializeObject","class not found error", ex);
		}
		catch (Exception e) {
			Log.e("deserializeObject","io error", e);
		} finally {
			try {
				 if (in != null) in.close();
				 if (fis!= null) fis.close();
	        } catch (Exception ex) { }
		}
		
		// The file is deleted after every read attempt, good or bad, so a file that failed once is
		// not read again. onPause writes a new one if the timer is still running.
		deleteStaleSessionFile(file);
		
		return tm;
    }
	
	private void deleteStaleSessionFile(File file) {

		try {
			// Deletion errors are ignored; a leftover file is removed on the next onPause when the
			// timer is not running.
			if (file != null && file.exists()) {
				file.delete();
			}
		} catch (Exception e) {
			
		}
			
	}
	
	private void initLoadedSession(Timer loadedTimer) {
		// only resume sessions shorter than 99 hours
		if(loadedTimer != null  && loadedTimer.isRunning() && loadedTimer.getTotalTime(System.currentTimeMillis()) < 356400000L) {
			timer = loadedTimer;
			//restore UI
			timerHandler.postDelayed(timerTask, updateInterval);
			stopButton.setVisibility(View.VISIBLE);
			lapButton.setBackgroundResource(R.drawable.blue);
			lapButton.setEnabled(true);
			startButton.setVisibility(View.INVISIBLE);
			stopStartButtons.bringChildToFront(stopButton);
			stopButton.setVisibility(View.VISIBLE);
			
			bottomPanelHistory.setVisibility(View.GONE);
			bottomPanelRunning.setVisibility(View.VISIBLE);
		}
	}
	
	private void doPanelTextAdj() {
		// The pinch adjustment is pushed into all three adapters, which are then refreshed so the
		// new size shows at once.
		lapTimeAdapter.setTextSizeAdjustment(panelTextAdj);
		lapCumulativeAdapter.setTextSizeAdjustment(panelTextAdj);
		lapStatsAdapter.setTextSizeAdjustment(panelTextAdj);
		
		lapTimeAdapter.notifyDataSetChanged();
		lapCumulativeAdapter.notifyDataSetChanged();
		lapStatsAdapter.notifyDataSetChanged();
	}
}
