/*
 * Runs a stopwatch screen in which touch buttons, volume keys and gestures move a Timer between
 * pending, running and stopped. A Handler task reposts itself to redraw the total and lap times,
 * at an interval chosen from the display precision. Laps and statistics come from the Timer
 * through three list adapters in a ViewFlipper, and swipes or arrow labels move between them. A
 * running timer is serialized to external storage on pause and read back in onCreate through a
 * stream that resolves only a limited set of classes; a stopped session can be written as XML,
 * shared as text or opened in history. Preferences are read in onCreate and kept current by a
 * change listener, and the shared actionBusy flag stops touch listeners and key handlers from
 * acting twice on one press.
 */
package uk.co.galvator.timer.classiclite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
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
import android.view.ScaleGestureDetector.SimpleOnScaleGestureListener;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.InvalidClassException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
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

public class Main extends Activity implements Globals, TextToSpeech.OnInitListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * A fling that drifts vertically more than this many pixels is not treated as a swipe. The
     * next two constants set the least horizontal travel in pixels and the least horizontal speed
     * in pixels per second. For example, a fling moving 150 pixels left at 800 per second with 30
     * pixels of vertical drift flips the panels.
     */
    private static final float SWIPE_MAX_OFF_Y = 250;
    private static final float SWIPE_MIN_DISTANCE = 100;
    private static final float SWIPE_THRESHOLD_VELOCITY = 100;
    /**
     * Set by the SoundPool load-complete listener; until then doSound plays nothing, so a press
     * made before the beep sample has loaded is silent even with sounds enabled.
     */
    boolean soundsReady = false;
    /**
     * Set by the first press of a touch or key and cleared by the next non-down touch event, by
     * any key-up, or explicitly before the stop dialog opens and after a lap taken while stopped.
     * While it is set, further down events are ignored, so a held volume key's repeats do not fire
     * the same action again.
     */
    private boolean actionBusy;
    private AdView ad;
    /**
     * Set when the back key brought up the rate dialog; finishNow then calls finish directly
     * instead of showing a loaded interstitial.
     */
    private boolean blockInterstitial;
    private TableLayout bottomPanelHistory;
    private TableLayout bottomPanelRunning;
    private ImageButton buyButton;

    /**
     * Index of the lap time panel inside listFlipper, found once in onCreate; doDefaultPanel flips
     * back to it after a save.
     */
    private int defaultPanelIndex;
    private ImageButton emailButton;

    private LinearLayout emptyView;
    private AlertDialog exitDialog;
    private boolean hasShownRateDialog;
    private ImageButton helpButton;
    private ImageButton helpButton2;
    private ImageButton historyButton;
    private InterstitialAd interstitial;
    /**
     * True when the total time text has a nonzero hour field. The timer task tests it on every
     * tick, so crossing one hour triggers exactly one font recalculation rather than one per tick.
     */
    boolean isShowingHours;
    private ImageTextButton lapButton;
    /**
     * Posts the delayed restore of the lap button's blue background that follows the grey flash of
     * a lap.
     */
    private final Handler lapButtonHandler = new Handler();
    private LapCumulativeAdapter lapCumulativeAdapter;
    private ListView lapCumulativeListView;
    private LapStatsAdapter lapStatsAdapter;
    private ListView lapStatsListView;
    private LapTimeAdapter lapTimeAdapter;
    private ListView lapTimeListView;
    private LinearLayout lapTimePanel;
    /**
     * Offset in dip added to the lap display's base size of 27. The session and panel offsets
     * below work the same way for their views. Each offset is changed by pinching its view and is
     * stored in preferences when the pinch ends.
     */
    private int lapTextAdj;

    private TextView lapTimeDisplay;
    private ScaleGestureDetector lapTimeScaleDetector;
    private ViewFlipper listFlipper;
    private GestureDetector panelSwipDetector;
    private ScaleGestureDetector panelScaleDetector;
    private int panelTextAdj;
    private ImageButton pauseButton;
    private TextView pauseElapsedTimeLabel;
    private TextView pauseElapsedTimeValue;
    private TextView pauseTimeLabel;
    private TextView pauseTimeValue;
    private Toast pauseToast;
    private SharedPreferences prefs;

    private ImageButton resetButton;

    private ImageButton saveButton;
    private int sessionTextAdj;
    private TextView sessionTimeDisplay;
    private ScaleGestureDetector sessionTimeScaleDetector;
    private ImageButton settingsButton;
    private ImageButton settingsButton2;
    private Animation slideDown;
    private Animation slideInLeft;
    private Animation slideInRight;

    private ImageButton startButton;
    private ImageButton stopButton;
    private AlertDialog stopDialog;
    /**
     * Attached to the three swipe-right labels. It calls doSwipeLeft, which slides the incoming
     * panel in from the right and shows the previous panel. Like the swipe-left listener, it does
     * nothing while touchActionsEnabled is false.
     */
    private View.OnClickListener swipeRightListener = new View.OnClickListener() {
        public void onClick(View v) {

            if (touchActionsEnabled()) {
                doSwipeLeft();
            }
        }
    };
    private TextView swipeLeftButton1;
    private TextView swipeLeftButton3;
    private TextView swipeLeftButton4;
    private TextView swipeRightButton1;
    private TextView swipeRightButton3;
    private TextView swipeRightButton4;
    /**
     * Last clock time sampled by a tick, start, continue or stop. doStop stops the timer at the
     * value doStopInit sampled, so the stored stop time matches the frozen display.
     * updateForDisplayPrecision and doPause-style redraws also read it as the current time.
     */
    private long timeNow;
    /**
     * Tick period in milliseconds, set by updateForDisplayPrecision from the precision. Its
     * initial value is 0, and onCreate restores a running session before it first calls
     * updateForDisplayPrecision, so that first restored tick is posted with the value held at that
     * moment.
     */
    private long updateInterval;

    private String displayPrecision = PREF_DISPLAY_PRECISION_HUNDS;
    private boolean fullScreen = true;
    private Toast okToast = null;
    /**
     * Step in dip that each onScale callback moves a text offset, so a pinch changes size by one
     * unit per callback no matter how far the fingers move.
     */
    private int scaleFactor = 1;
    private FrameLayout stopStartButtons;
    /**
     * Replaced only by initLoadedSession, which onCreate calls before building the adapters; the
     * adapters therefore receive the lap and stat lists of whichever timer is current by then.
     */
    private Timer timer = new Timer();
    private Handler timerHandler = new Handler();
    private Runnable timerTask = new Runnable() {

        // Reposts itself before drawing, so each tick is scheduled from the start of the previous
        // one; the loop continues until removeCallbacks drops the pending post.
        public void run() {

            timerHandler.postDelayed(this, updateInterval);

            timeNow = System.currentTimeMillis();

            sessionTimeDisplay.setText(Utils.correctTimeForPrecision(timer.getTotalTimeText(timeNow),
                    displayPrecision));
            lapTimeDisplay.setText(Utils.correctTimeForPrecision(timer
                    .getCurrentLapTimeText(timeNow), displayPrecision));

            // 3600000 ms is one hour. When the total reaches it and isShowingHours is false,
            // updateForDisplayPrecision re-reads the total text, sets isShowingHours once the text
            // no longer starts with 00:, and picks the narrower hour font, after which this test
            // is skipped.
            if (!isShowingHours && timer.getTotalTime(timeNow) >= 3600000) {
                updateForDisplayPrecision();
            }
        }

    };
    private String speechPrecision = PREF_SPEECH_PRECISION_HUNDS;
    private boolean isSaveLocked;
    private boolean soundsEnabled = false;
    private boolean sideButtonsActive = true;
    private boolean hapticEnabled = true;
    private SoundPool soundPool;
    private int soundID;
    private boolean lapOnStop = false;
    private boolean warnOnStop = false;
    private boolean screenButtonsLocked = false;
    /**
     * On gaining focus, a lap list scrolls back to its first row and drops any typed text filter.
     */
    private View.OnFocusChangeListener listFocusListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {

            if (hasFocus) {
                ListView list = ((ListView) v);
                list.setSelectionAfterHeaderView();
                list.clearTextFilter();
            }

        }
    };
    /**
     * On an ACTION_DOWN while not busy, this starts a pending timer or continues a stopped one;
     * any other event clears actionBusy so that the next press is accepted. It returns true for
     * every event, so the button's own press handling never sees them.
     */
    private View.OnTouchListener startListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {

            if (touchActionsEnabled()) {
                if (!actionBusy && event.getAction() == MotionEvent.ACTION_DOWN) {
                    actionBusy = true;
                    if (timer.isPending()) {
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
     * On a press this only takes a split through doPause while the timer runs, and in every other
     * state the press just sets actionBusy. The debounce works as in the start listener.
     */
    private View.OnTouchListener pauseListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {

            if (touchActionsEnabled()) {
                if (!actionBusy && event.getAction() == MotionEvent.ACTION_DOWN) {
                    actionBusy = true;
                    if (timer.isRunning()) {
                        doPause();
                    }
                } else {
                    actionBusy = false;
                }
            }
            return true;
        }
    };

    private View.OnClickListener swipeLeftListener = new View.OnClickListener() {
        public void onClick(View v) {

            if (touchActionsEnabled()) {
                doSwipeRight();
            }
        }
    };
    /**
     * A press goes to doStopInit, which acts only on a running timer and may open the confirmation
     * dialog instead of stopping straight away.
     */
    private View.OnTouchListener stopListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {

            if (touchActionsEnabled()) {
                if (!actionBusy && event.getAction() == MotionEvent.ACTION_DOWN) {
                    actionBusy = true;
                    doStopInit();
                } else {
                    actionBusy = false;
                }
            }
            return true;
        }
    };
    private View.OnClickListener resetListener = new View.OnClickListener() {
        public void onClick(View v) {

            doReset();
        }
    };
    private View.OnClickListener rateListener = new View.OnClickListener() {
        public void onClick(View v) {

            doRate();
        }
    };
    private View.OnClickListener buyListener = new View.OnClickListener() {
        public void onClick(View v) {

            doBuy();
        }
    };
    private View.OnClickListener saveListener = new View.OnClickListener() {
        public void onClick(View v) {

            doSave();
        }
    };
    private View.OnClickListener emailListener = new View.OnClickListener() {
        public void onClick(View v) {

            doEmail();
        }
    };
    private View.OnClickListener historyListener = new View.OnClickListener() {
        public void onClick(View v) {

            doHistory();
        }
    };
    private View.OnClickListener settingsListener = new View.OnClickListener() {
        public void onClick(View v) {

            doSettings();
        }
    };
    /**
     * A press goes to doLap, which handles both the running case and the single lap allowed after
     * a stop.
     */
    private View.OnTouchListener lapListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {

            if (touchActionsEnabled()) {
                if (!actionBusy && event.getAction() == MotionEvent.ACTION_DOWN) {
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
     * Builds the confirmation toast once and reuses it on later calls. The accept icon is added
     * only if the toast's default view has the platform message TextView.
     */
    private void doOkConfirmation() {
        if (okToast == null) {
            okToast = Toast.makeText(Main.this, "", Toast.LENGTH_SHORT);
            TextView tv = (TextView) okToast.getView().findViewById(android.R.id.message);
            if (tv != null) {
                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_accept_green, 0, 0,
                        0);
            }
        }
        okToast.show();
    }

    /**
     * Sets up the screen in an order that later steps depend on. Window features are requested
     * before setContentView. A saved session is restored before the adapters are created, so they
     * wrap the restored timer's lists. The adapters exist before updateForDisplayPrecision and
     * doPanelTextAdj, which use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Appirater.appLaunched(this);

        // Started first, so the beep sample loads while the rest of the screen is built.
        initSound();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.prefs.registerOnSharedPreferenceChangeListener(this);

        // These flags are cached from preferences and kept current by onSharedPreferenceChanged.
        // hapticEnabled is set to true here without reading any preference, and no listener branch
        // changes it.
        this.fullScreen = prefs.getBoolean("full_screen", true);
        this.lapOnStop = prefs.getBoolean("lap_on_stop", false);
        this.sideButtonsActive = prefs.getBoolean("side_buttons", true);
        this.hapticEnabled = true;
        this.screenButtonsLocked = prefs.getBoolean("button_lock", false);
        this.displayPrecision = prefs.getString("display_precision", PREF_DISPLAY_PRECISION_HUNDS);
        this.warnOnStop = prefs.getBoolean("warn_on_stop", false);
        this.soundsEnabled = prefs.getBoolean("sound_enabled", false);

        // setFlags changes only the bits in its mask, FLAG_FULLSCREEN. The else branch therefore
        // clears full screen, and the FORCE_NOT_FULLSCREEN bit, which lies outside the mask, is
        // not set by this call.
        if (this.fullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // One fling detector drives the panel swipes, and three scale detectors each resize their
        // own text: the lap lists, the lap display and the session display.
        this.panelSwipDetector = new GestureDetector(this, new MyGestureDetector());
        this.panelScaleDetector = new ScaleGestureDetector(this, new PanelScaleGestureDetector());
        this.lapTimeScaleDetector = new ScaleGestureDetector(this,
                new LapTimeScaleGestureDetector());
        this.sessionTimeScaleDetector = new ScaleGestureDetector(this,
                new SessionTimeScaleGestureDetector());

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.main);

        stopStartButtons = (FrameLayout) findViewById(R.id.stop_start_buttons);

        slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down);

        // Gives the fling detector each event first. When it reports the event handled, the
        // listener returns true and the list does not receive it; otherwise the scale detector
        // sees the event and false lets the list scroll. Exceptions from either detector are
        // swallowed so that a gesture cannot crash the screen.
        OnTouchListener panelGestureListener = new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    if (touchActionsEnabled()) {
                        if (panelSwipDetector.onTouchEvent(event)) {
                            return true;
                        } else {
                            panelScaleDetector.onTouchEvent(event);
                        }
                    }
                } catch (Exception e) {

                }

                return false;

            }
        };

        // Passes events to the lap-display pinch detector only; an event it handles is consumed,
        // and anything else, including every event while touches are disabled, returns false.
        OnTouchListener lapTimeGestureListener = new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    if (touchActionsEnabled()) {
                        if (lapTimeScaleDetector.onTouchEvent(event)) {
                            return true;
                        }
                    }
                } catch (Exception e) {

                }

                return false;
            }
        };

        OnTouchListener sessionTimeGestureListener = new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    if (touchActionsEnabled()) {
                        if (sessionTimeScaleDetector.onTouchEvent(event)) {
                            return true;
                        }
                    }
                } catch (Exception e) {

                }

                return false;
            }
        };

        lapTimePanel = (LinearLayout) findViewById(R.id.lap_time_panel);

        findViewById(R.id.rate_button).setOnClickListener(rateListener);

        buyButton = (ImageButton) findViewById(R.id.buy_button);
        buyButton.setOnClickListener(buyListener);
        buyButton.setHapticFeedbackEnabled(true);

        // Start, pause and stop take raw touch listeners instead of click listeners, so they act
        // on the down event and share the actionBusy debounce with the volume keys. Haptic
        // feedback is enabled here and then fired explicitly in each do method.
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

        bottomPanelHistory = (TableLayout) findViewById(R.id.bottom_panel_history);
        bottomPanelRunning = (TableLayout) findViewById(R.id.bottom_panel_running);
        // The running panel, reset, save and email stay hidden until a start or a stop changes the
        // screen state.
        bottomPanelRunning.setVisibility(View.GONE);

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

        // Create an ad.
        this.ad = (AdView) findViewById(R.id.adView);

        // Set an AdListener on the AdView to wait for a successful load
        // before showing the ad container.
        this.ad.setAdListener(new AdListener() {
            // The banner stays hidden until an ad has actually loaded; loading also records an
            // analytics event.
            @Override
            public void onAdLoaded() {
                ad.setVisibility(View.VISIBLE);
                FlurryAgent.logEvent("v3-admob-loaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // On failure the banner is hidden and a new request with the same targeting is
                // sent at once, so failures lead straight to another attempt.
                ad.setVisibility(View.GONE);
                FlurryAgent.logEvent("v3-admob-failed: " + errorCode);

                AdRequest adRequest2 = new AdRequest.Builder().setGender(AdRequest.GENDER_MALE)
                        .setBirthday(new GregorianCalendar(1975, 4, 6).getTime())
                        .build();

                ad.loadAd(adRequest2);

            }
        });

        AdRequest adRequest = new AdRequest.Builder().setGender(AdRequest.GENDER_MALE)
                .setBirthday(new GregorianCalendar(1975, 4, 6).getTime())
                .build();

        ad.loadAd(adRequest);
        FlurryAgent.logEvent("v3-admob-request");

        // Create the interstitial.
        this.interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

        // The interstitial is shown only by finishNow, and closing it calls finish, so leaving the
        // app through the exit dialog ends once the ad is dismissed. A failed load is retried at
        // once with a fresh request.
        interstitial.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                FlurryAgent.logEvent("v2-admob-loaded-inter");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                FlurryAgent.logEvent("v2-admob-failed-inter: " + errorCode);

                AdRequest adRequest2 = new AdRequest.Builder().setGender(AdRequest.GENDER_MALE)
                        .setBirthday(new GregorianCalendar(1975, 4, 6).getTime())
                        .build();

                interstitial.loadAd(adRequest2);

            }

            @Override
            public void onAdClosed() {
                finish();
            }
        });

        AdRequest adRequest2 = new AdRequest.Builder().setGender(AdRequest.GENDER_MALE)
                .setBirthday(new GregorianCalendar(1975, 4, 6).getTime())
                .build();

        interstitial.loadAd(adRequest2);

        // The lap button starts disabled and black; doStart, doContinue and a restored running
        // session enable it and turn it blue.
        this.lapButton = (ImageTextButton) findViewById(R.id.lap_button);
        lapButton.setHapticFeedbackEnabled(true);
        lapButton.setOnTouchListener(lapListener);
        lapButton.setBackgroundResource(R.drawable.black);
        lapButton.setEnabled(false);

        sessionTimeDisplay = (TextView) findViewById(R.id.session_time_display);
        // Both displays begin with a zero time string trimmed to the current precision by
        // Utils.correctTimeForPrecision.
        sessionTimeDisplay.setText(Utils.correctTimeForPrecision("00:00:00.000", displayPrecision));
        sessionTimeDisplay.setSingleLine(true);

        lapTimeDisplay = (TextView) findViewById(R.id.lap_time_display);
        lapTimeDisplay.setText(Utils.correctTimeForPrecision("00:00:00.000", displayPrecision));
        lapTimeDisplay.setSingleLine(true);

        stopButton.setVisibility(View.INVISIBLE);

        // loadSession returns null when there is no readable saved timer and always deletes the
        // file it tried. initLoadedSession adopts the result only if it is running and less than
        // 99 hours old.
        initLoadedSession(loadSession());

        listFlipper = (ViewFlipper) findViewById(R.id.list_flipper);

        // The three adapters are handed the current timer's lap and stat lists. The timer field is
        // not reassigned after this point, and reset goes through timer.doReset, so the lists the
        // adapters hold stay the live ones.
        lapTimeAdapter = new LapTimeAdapter(this, android.R.layout.simple_list_item_1,
                this.timer.getLaps());
        lapTimeAdapter.setAnimation1(this.slideDown);
        lapTimeListView = (ListView) findViewById(R.id.lap_time_list);
        lapTimeListView.setAdapter(this.lapTimeAdapter);
        lapTimeListView.setOnTouchListener(panelGestureListener);
        lapTimeListView.setOnFocusChangeListener(listFocusListener);
        lapTimeListView.setCacheColorHint(1);
        lapTimeListView.setClickable(false);
        lapTimeListView.setLongClickable(false);

        lapCumulativeAdapter = new LapCumulativeAdapter(this, android.R.layout.simple_list_item_1,
                this.timer.getLaps());
        lapCumulativeAdapter.setAnimation1(this.slideDown);
        lapCumulativeListView = (ListView) findViewById(R.id.lap_cumulative_list);
        lapCumulativeListView.setAdapter(this.lapCumulativeAdapter);
        lapCumulativeListView.setOnTouchListener(panelGestureListener);
        lapCumulativeListView.setOnFocusChangeListener(listFocusListener);
        lapCumulativeListView.setCacheColorHint(1);
        lapCumulativeListView.setClickable(false);
        lapCumulativeListView.setLongClickable(false);

        lapStatsAdapter = new LapStatsAdapter(this, android.R.layout.simple_list_item_1,
                this.timer.getStats());
        lapStatsAdapter.setAnimation1(this.slideDown);
        lapStatsListView = (ListView) findViewById(R.id.lap_stats_list);
        lapStatsListView.setAdapter(this.lapStatsAdapter);
        lapStatsListView.setOnTouchListener(panelGestureListener);
        lapStatsListView.setOnFocusChangeListener(listFocusListener);
        lapStatsListView.setCacheColorHint(1);
        lapStatsListView.setClickable(false);
        lapStatsListView.setLongClickable(false);

        // A view built in code, placed in the lap list's parent and set as that list's empty view,
        // so it shows while there are no laps. It carries the panel gesture listener so that
        // swipes still work on an empty list.
        emptyView = new LinearLayout(this);
        emptyView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        emptyView.setVisibility(View.GONE);
        emptyView.setOnTouchListener(panelGestureListener);

        ((ViewGroup) lapTimeListView.getParent()).addView(this.emptyView);

        lapTimeListView.setEmptyView(this.emptyView);

        this.emptyView.setBackgroundResource(R.drawable.c_list_intro);
        TransitionDrawable tDrawable = (TransitionDrawable) this.emptyView.getBackground();
        // The intro background is a TransitionDrawable that crossfades from its first layer to its
        // second over 2700 ms; doStart and doReset later replace it with the plain background.
        tDrawable.startTransition(2700);

        this.swipeLeftButton1 = (TextView) findViewById(R.id.swipe_left_button_1);
        this.swipeLeftButton3 = (TextView) findViewById(R.id.swipe_left_button_3);
        this.swipeLeftButton4 = (TextView) findViewById(R.id.swipe_left_button_4);

        // The left labels call doSwipeRight and the right labels call doSwipeLeft; both hide all
        // six labels during the flip and then show them again.
        this.swipeLeftButton1.setOnClickListener(swipeLeftListener);
        this.swipeLeftButton3.setOnClickListener(swipeLeftListener);
        this.swipeLeftButton4.setOnClickListener(swipeLeftListener);

        this.swipeRightButton1 = (TextView) findViewById(R.id.swipe_right_button_1);
        this.swipeRightButton3 = (TextView) findViewById(R.id.swipe_right_button_3);
        this.swipeRightButton4 = (TextView) findViewById(R.id.swipe_right_button_4);

        this.swipeRightButton1.setOnClickListener(swipeRightListener);
        this.swipeRightButton3.setOnClickListener(swipeRightListener);
        this.swipeRightButton4.setOnClickListener(swipeRightListener);

        exitDialog = new AlertDialog.Builder(this).create();
        exitDialog.setTitle(getString(R.string.close_application));
        exitDialog.setIcon(android.R.drawable.ic_dialog_info);
        // The first button slot carries the no label and only dismisses the dialog; the second
        // carries yes and calls finishNow, which may show the interstitial before finishing.
        exitDialog.setButton(getString(android.R.string.no), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        exitDialog.setButton2(getString(android.R.string.yes), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finishNow();
            }
        });

        // doStopInit removes the tick before showing this dialog, so the display stays frozen at
        // the sampled stop time. No reposts the tick without touching the timer, which is still
        // running, while yes calls doStop with the time sampled earlier.
        stopDialog = new AlertDialog.Builder(this).create();
        stopDialog.setTitle(getString(R.string.stop));
        stopDialog.setIcon(android.R.drawable.ic_dialog_info);
        stopDialog.setButton(getString(android.R.string.no), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                doStopResume();
            }
        });
        stopDialog.setButton2(getString(android.R.string.yes), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                doStop();
            }
        });
        // Back or a tap outside answers "no" too.
        stopDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                doStopResume();
            }
        });

        // Looked up after setContentView, because the panel must already be a child of the flipper
        // for indexOfChild to find it.
        defaultPanelIndex = listFlipper.indexOfChild(lapTimePanel);

        // Sets the update interval and the session font. It runs before sessionTextAdj is read
        // below, so the saved session offset is first applied when onResume calls it again.
        updateForDisplayPrecision();

        performSessionTasks();

        // Saved offsets default to 0. The panel offset is pushed to the adapters at once, and the
        // lap display is sized 27 plus its offset; an offset of 5, for example, gives 32 dip.
        lapTextAdj = prefs.getInt("lap_text_adj", 0);
        sessionTextAdj = prefs.getInt("session_text_adj", 0);
        panelTextAdj = prefs.getInt("panel_text_adj", 0);
        doPanelTextAdj();

        lapTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 27 + lapTextAdj);

        sessionTimeDisplay.setOnTouchListener(sessionTimeGestureListener);
        lapTimeDisplay.setOnTouchListener(lapTimeGestureListener);

        // START: pause display
        pauseToast = Toast.makeText(Main.this, "", Toast.LENGTH_LONG);
        // Builds a custom toast for doPause. The message TextView of the default toast view is
        // hidden, and two label and value pairs, elapsed and lap, are added below it. This depends
        // on the default view being a LinearLayout whose first child is the message view. The
        // 90-pixel offset lifts the toast above the bottom buttons.
        pauseToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 90);
        LinearLayout toastView = (LinearLayout) pauseToast.getView();
        toastView.setMinimumWidth(600);

        TextView toastMessage = (TextView) toastView.getChildAt(0);
        toastMessage.setVisibility(View.GONE);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        pauseElapsedTimeLabel = new TextView(this);
        pauseElapsedTimeLabel.setText("");
        pauseElapsedTimeLabel.setGravity(Gravity.CENTER);
        pauseElapsedTimeLabel.setPadding(0, 20, 0, 0);
        pauseElapsedTimeLabel.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_action_el_time_light, 0, 0, 0);
        pauseElapsedTimeLabel.setTextSize(18.0f);
        pauseElapsedTimeLabel.setTextColor(getResources().getColor(R.color.default_lgrey));

        pauseElapsedTimeValue = new TextView(this);
        pauseElapsedTimeValue.setText("---");
        pauseElapsedTimeValue.setTextSize(45.0f);
        pauseElapsedTimeValue.setGravity(Gravity.CENTER);
        pauseElapsedTimeValue.setTextColor(getResources().getColor(R.color.default_white));

        pauseTimeLabel = new TextView(this);
        pauseTimeLabel.setText("");
        pauseTimeLabel.setGravity(Gravity.CENTER);
        pauseTimeLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_lap_light, 0, 0, 0);
        pauseTimeLabel.setTextSize(18.0f);
        pauseTimeLabel.setPadding(0, 20, 0, 0);
        pauseTimeLabel.setTextColor(getResources().getColor(R.color.default_lgrey));

        pauseTimeValue = new TextView(this);
        pauseTimeValue.setText("---");
        pauseTimeValue.setTextSize(45.0f);
        pauseTimeValue.setGravity(Gravity.CENTER);
        pauseTimeValue.setTextColor(getResources().getColor(R.color.default_white));

        toastView.addView(this.pauseElapsedTimeLabel, params);
        toastView.addView(this.pauseElapsedTimeValue);
        toastView.addView(this.pauseTimeLabel, params);
        toastView.addView(this.pauseTimeValue);

    }

    /**
     * The running timer is saved on every pause, because the process may be killed afterwards. A
     * stopped or pending timer is not saved, and an earlier saved file is deleted, so it is lost on
     * restart.
     */
    @Override
    public void onPause() {

        // The banner is paused with the activity and resumed in onResume.
        if (this.ad != null) {
            this.ad.pause();
        }

        // save the timer
        if (this.timer != null) {
            if (this.timer.isRunning()) {
                saveSession();
            } else {
                deleteStaleSessionFile(new File(Environment.getExternalStorageDirectory(),
                        "ClassicStopwatch/active/session1.dat"));
            }
        }

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Refreshes both displays, the adapters and the tick interval for the current precision on
        // every return to the screen, and this call is the one that applies the saved session text
        // offset.
        updateForDisplayPrecision();

        if (this.ad != null) {
            this.ad.resume();
        }
    }

    /**
     * Opens the store page through an ACTION_VIEW intent after logging an analytics event; doBuy
     * does the same for the paid edition's page.
     */
    private void doRate() {
        FlurryAgent.logEvent("v3-rate");

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.example.stopwatch.classiclite"));
        startActivity(intent);
    }

    private void doBuy() {
        FlurryAgent.logEvent("v3-upgrade-main");

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.example.stopwatch.classic"));
        startActivity(intent);
    }

    /**
     * The timer keeps running. This samples the clock once, shows the current lap time and the
     * total at that instant in pauseToast, and plays the beep with a loop count of 0, meaning
     * once.
     */
    private void doPause() {
        FlurryAgent.logEvent("v3-point-time");

        if (this.timer.isRunning()) {
            long time = System.currentTimeMillis();
            if (this.hapticEnabled) {
                this.pauseButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }

            // update toast
            this.pauseTimeValue.setText(Utils.correctTimeForPrecision(
                    this.timer.getCurrentLapTimeText(time), this.displayPrecision));

            this.pauseElapsedTimeValue.setText(Utils.correctTimeForPrecision(
                    this.timer.getTotalTimeText(time), this.displayPrecision));

            this.pauseToast.setDuration(Toast.LENGTH_LONG);
            this.pauseToast.show();

            doSound(0);
        }
    }

    /**
     * Stops the tick and drops the handler, so onDestroy skips its own removal. The
     * NullPointerException catch covers a second call after the handler is already null. A loaded
     * interstitial is shown unless the rate dialog blocked it, and its close callback calls
     * finish; otherwise the activity finishes here.
     */
    public void finishNow() {
        try {
            this.timerHandler.removeCallbacks(this.timerTask);
            this.timerHandler = null;
        } catch (NullPointerException npe) {

        }

        if (this.interstitial.isLoaded() && !this.blockInterstitial) {
            this.interstitial.show();
        } else {
            finish();
        }

    }

    @Override
    public void onDestroy() {

        // Cleanup mirrors onCreate: the banner is destroyed, any pending tick removed, the
        // preference listener unregistered and the SoundPool released.
        if (this.ad != null) {
            this.ad.destroy();
        }

        // finishNow may have dropped the handler already.
        if (this.timerHandler != null) {
            this.timerHandler.removeCallbacks(this.timerTask);
        }
        this.prefs.unregisterOnSharedPreferenceChangeListener(this);
        this.soundPool.release();

        super.onDestroy();
    }

    public void onInit(int status) {

    }

    /**
     * Acts only when no other press is in progress. Volume up stops a running timer, starts a
     * pending one or continues a stopped one, and volume down takes a lap if the lap button is
     * enabled; both return true only while side buttons are active, and otherwise false leaves
     * volume to the system. Back and search return false without calling super, so the activity
     * does not finish by itself on back.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (this.actionBusy == false) {
            this.actionBusy = true;
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (this.sideButtonsActive) {
                        if (this.timer.isRunning()) {
                            doStopInit();
                        } else if (this.timer.isPending()) {
                            doStart();
                        } else {
                            doContinue();
                        }
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (this.sideButtonsActive) {
                        if (this.lapButton.isEnabled()) {
                            doLap();
                        }
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_BACK:
                    if (touchActionsEnabled()) {

                        // When the rate dialog appears, the exit dialog is skipped and the
                        // interstitial is blocked for a later finishNow, so only one prompt
                        // appears per back press.
                        this.hasShownRateDialog = Appirater.requestRateDialog(this);

                        if (this.hasShownRateDialog) {
                            this.blockInterstitial = true;
                        }

                        if (!this.hasShownRateDialog) {
                            doExitDialog();
                        }
                    }
                    return false;
                case KeyEvent.KEYCODE_SEARCH:
                    if (touchActionsEnabled()) {
                        doHistory();
                    }
                    return false;
            }

        }
        // Reached when busy or for keys not handled above. Volume keys are always consumed here,
        // so repeats of a held key while busy change neither the timer nor the volume; other keys
        // get default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Any key-up clears the debounce, so the next volume press is accepted even if the key
        // that set the flag was a different one.
        this.actionBusy = false;
        return super.onKeyUp(keyCode, event);
    }

    private void doSpeech(String term, int behaviour, Object callback) {

    }

    /**
     * Acts only on a pending timer. A tick already queued is removed before the timer starts and a
     * new one is posted, so only one redraw loop runs. The lap button shows the lap count right
     * after the start, and doSound(1) plays the beep twice.
     */
    private void doStart() {
        FlurryAgent.logEvent("v3-start");

        this.emptyView.setBackgroundResource(R.drawable.c_list_bak);

        if (this.timer.isPending()) {
            if (this.hapticEnabled) {
                this.startButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }

            doSound(1);

            this.bottomPanelHistory.setVisibility(View.GONE);
            this.bottomPanelRunning.setVisibility(View.VISIBLE);

            this.timerHandler.removeCallbacks(this.timerTask);

            this.timeNow = System.currentTimeMillis();
            this.timer.doStart(this.timeNow);

            this.lapButton.setText("" + this.timer.getLaps().size());

            lapTimeAdapter.notifyDataSetChanged();
            lapCumulativeAdapter.notifyDataSetChanged();

            this.timerHandler.postDelayed(this.timerTask, this.updateInterval);

            this.resetButton.setVisibility(View.GONE);
            this.saveButton.setVisibility(View.GONE);
            this.bottomPanelRunning.setVisibility(View.VISIBLE);
            this.emailButton.setVisibility(View.GONE);

            this.startButton.setVisibility(View.INVISIBLE);

            this.stopButton.setVisibility(View.VISIBLE);
            this.lapButton.setBackgroundResource(R.drawable.blue);
            this.lapButton.setEnabled(true);

            String speechOption = this.prefs.getString("on_start", PREF_SPEECH_EVENT_VALUE_ACTION);

            if (PREF_SPEECH_EVENT_VALUE_ACTION.equals(speechOption)) {
                doSpeech("Start", 0, null);
            }
        }
    }

    /**
     * Samples the stop time once, stops the tick and draws both displays at that instant, so the
     * frozen figures match what doStop records. doSound(2) beeps three times. With warnOnStop the
     * stop is only confirmed by the dialog, and until then the timer keeps running underneath.
     */
    private void doStopInit() {

        if (this.timer.isRunning()) {
            this.timeNow = System.currentTimeMillis();
            this.timerHandler.removeCallbacks(this.timerTask);

            // update to get exact stop time
            this.sessionTimeDisplay.setText(Utils.correctTimeForPrecision(
                    this.timer.getTotalTimeText(this.timeNow), this.displayPrecision));
            this.lapTimeDisplay.setText(Utils.correctTimeForPrecision(
                    this.timer.getCurrentLapTimeText(this.timeNow), this.displayPrecision));

            if (this.hapticEnabled) {
                this.stopButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }

            doSound(2);

            if (this.warnOnStop) {
                // The dialog takes the key-up that would end the busy state.
                this.actionBusy = false;
                this.stopDialog.show();
            } else {
                doStop();
            }

        }
    }

    /**
     * Used when the stop is declined. The timer never stopped, so restarting the tick lets the
     * display catch up to the running time.
     */
    private void doStopResume() {

        this.timerHandler.postDelayed(this.timerTask, this.updateInterval);
    }

    private void doStop() {

        // The guard makes a stop after a stop do nothing. With lapOnStop, doLap then finds the
        // timer stopped and records one silent final lap at the stop time.
        if (this.timer.isRunning()) {

            // stop the timer at the exact time taken in doStopInit
            this.timer.doStop(this.timeNow);

            this.stopButton.setVisibility(View.INVISIBLE);
            this.stopStartButtons.bringChildToFront(this.startButton);
            this.startButton.setVisibility(View.VISIBLE);
            this.resetButton.setVisibility(View.VISIBLE);
            this.saveButton.setVisibility(View.VISIBLE);
            this.emailButton.setVisibility(View.VISIBLE);
            this.bottomPanelRunning.setVisibility(View.GONE);

            // option to trigger lap on stopping
            if (this.lapOnStop) {
                doLap();
            }

        }

    }

    /**
     * Acts only on a stopped timer that has not been saved; after a save, doReset must clear
     * isSaveLocked before the session can run again. Unlike doStart, it posts the tick without
     * removing a queued one first, because doStopInit already removed it.
     */
    private void doContinue() {
        if (this.timer.isStopped()) {
            if (!isSaveLocked) {

                if (this.hapticEnabled) {
                    this.startButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }

                doSound(1);

                this.timeNow = System.currentTimeMillis();
                this.timer.doContinue(this.timeNow);

                this.timerHandler.postDelayed(this.timerTask, this.updateInterval);

                this.stopButton.setVisibility(View.VISIBLE);
                this.lapButton.setBackgroundResource(R.drawable.blue);
                this.lapButton.setEnabled(true);

                this.startButton.setVisibility(View.INVISIBLE);
                this.stopStartButtons.bringChildToFront(this.stopButton);
                this.stopButton.setVisibility(View.VISIBLE);
                this.resetButton.setVisibility(View.GONE);
                this.saveButton.setVisibility(View.GONE);
                this.emailButton.setVisibility(View.GONE);
                this.bottomPanelRunning.setVisibility(View.VISIBLE);

                String speechOption = this.prefs.getString("on_start",
                        PREF_SPEECH_EVENT_VALUE_ACTION);

                if (PREF_SPEECH_EVENT_VALUE_ACTION.equals(speechOption)) {
                    doSpeech("Start", 0, null);
                }

            }
        }
    }

    /**
     * Flips back to the lap time panel only when another panel is showing, so no animation plays
     * if it is already displayed.
     */
    private void doDefaultPanel() {
        if (this.listFlipper.getDisplayedChild() != this.defaultPanelIndex) {
            this.listFlipper.setDisplayedChild(this.defaultPanelIndex);
        }
    }

    /**
     * A save is allowed only while fewer than three files exist in ClassicStopwatch/xml; a folder
     * not made yet holds none. Any exception while listing the folder disallows it.
     */
    private boolean getCanSave() {

        boolean canSave = true;

        try {

            File rootPath = new File(Environment.getExternalStorageDirectory(), "ClassicStopwatch");

            File xmlPath = new File(rootPath, "xml");

            File[] rawFiles = xmlPath.listFiles();

            if (rawFiles == null || rawFiles.length < 3) {
                canSave = true;
            } else {
                canSave = false;
            }

        } catch (Exception e) {
            canSave = false;
        }

        return canSave;
    }

    /**
     * Writes the stopped session to ClassicStopwatch/xml as a file named after the start time in
     * milliseconds, so a start time of 12345 gives 12345.xml. createNewFile does nothing for an
     * existing file and FileOutputStream truncates it, so saving the same session again overwrites
     * it.
     */
    private void doSave() {
        FlurryAgent.logEvent("v3-save");

        if (!getCanSave()) {
            Toast.makeText(Main.this, R.string.max_save_warning, Toast.LENGTH_LONG).show();
        } else {
            if (this.hapticEnabled) {
                this.saveButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }

            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                File rootPath = new File(Environment.getExternalStorageDirectory(),
                        "ClassicStopwatch");

                if (!rootPath.exists()) {
                    rootPath.mkdirs();
                }

                File xmlPath = new File(rootPath, "xml");

                if (!xmlPath.exists()) {
                    xmlPath.mkdirs();
                }

                FileOutputStream fileos = null;

                try {

                    String fileName = this.timer.getStartTime() + ".xml";

                    File file = new File(xmlPath, fileName);
                    file.createNewFile();

                    fileos = new FileOutputStream(file);

                    XmlSerializer serializer = Xml.newSerializer();
                    serializer.setOutput(fileos, "UTF-8");
                    // The declaration is written as standalone UTF-8 XML; the indentation feature
                    // is set after startDocument and before the first tag, so all later output is
                    // indented.
                    serializer.startDocument(null, true);
                    serializer
                            .setFeature("http://xmlpull.org/v1/doc/features.html#indent-output",
                                    true);

                    serializer.startTag(null, "session");

                    serializer.startTag(null, "title");
                    serializer.text("");
                    serializer.endTag(null, "title");

                    serializer.startTag(null, "notes");
                    serializer.text("");
                    serializer.endTag(null, "notes");

                    serializer.startTag(null, "start_time");
                    serializer.attribute(null, "long", "" + this.timer.getStartTime());
                    serializer.text("" + this.timer.getStartTimeText());
                    serializer.endTag(null, "start_time");

                    serializer.startTag(null, "end_time");
                    serializer.attribute(null, "long", "" + this.timer.getStopTime());
                    serializer.text("" + this.timer.getStopTimeText());
                    serializer.endTag(null, "end_time");

                    serializer.startTag(null, "elapsed_time");
                    serializer.attribute(null, "long",
                            "" + this.timer.getTotalTime(this.timer.getStopTime()));
                    serializer.text("" + this.timer.getTotalTimeText(this.timer.getStopTime()));
                    serializer.endTag(null, "elapsed_time");

                    serializer.startTag(null, "slowest_time");
                    // With one lap or none, the four statistic elements are written as a long of 0
                    // with a single space as text, instead of asking the session for figures.
                    if (this.timer.getLaps().size() <= 1) {
                        serializer.attribute(null, "long", 0 + "");
                        serializer.text(" ");
                    } else {
                        serializer.attribute(null, "long",
                                "" + this.timer.getSession().getSlowestLap().getFinalTime());
                        serializer.text("" + this.timer.getSession().getSlowestLap()
                                .getFinalTimeText());
                    }
                    serializer.endTag(null, "slowest_time");

                    serializer.startTag(null, "fastest_time");
                    if (this.timer.getLaps().size() <= 1) {
                        serializer.attribute(null, "long", 0 + "");
                        serializer.text(" ");
                    } else {
                        serializer.attribute(null, "long",
                                "" + this.timer.getSession().getFastestLap().getFinalTime());
                        serializer.text("" + this.timer.getSession().getFastestLap()
                                .getFinalTimeText());
                    }
                    serializer.endTag(null, "fastest_time");

                    serializer.startTag(null, "average_time");
                    if (this.timer.getLaps().size() <= 1) {
                        serializer.attribute(null, "long", 0 + "");
                        serializer.text(" ");
                    } else {
                        serializer.attribute(null, "long",
                                "" + this.timer.getSession().getAverageLapTime());
                        serializer.text("" + this.timer.getSession().getAverageLapTimeText());
                    }
                    serializer.endTag(null, "average_time");

                    serializer.startTag(null, "range");
                    if (this.timer.getLaps().size() <= 1) {
                        serializer.attribute(null, "long", 0 + "");
                        serializer.text(" ");
                    } else {
                        serializer.attribute(null, "long", "" + this.timer.getSession().getRange());
                        serializer.text("" + this.timer.getSession().getRangeText());
                    }
                    serializer.endTag(null, "range");

                    serializer.startTag(null, "laps");

                    // The laps list is read newest first, so the index counts down from the size.
                    // With three laps the elements get index 3, 2 and 1, and numLaps counts only
                    // the completed ones.
                    int i = this.timer.getLaps().size();

                    int numLaps = 0;

                    for (Lap lap : this.timer.getLaps()) {

                        serializer.startTag(null, "lap");
                        serializer.attribute(null, "complete", "" + lap.isComplete());
                        serializer.attribute(null, "index", "" + i);

                        // A completed lap gets its name, lap time, running total and both deltas.
                        // The open lap, recorded when no lap was taken at the stop, gets only its
                        // lap time measured at the stop time.
                        if (lap.isComplete()) {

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
                            // Faster than the average is checked first, then an exact match;
                            // anything else is written as slower. Against the fastest lap the
                            // state is only equals or slower.
                            if (lap.isDiffAverageNegative()) {
                                serializer.attribute(null, "state", "faster");
                            } else if (lap.isDiffAverage()) {
                                serializer.attribute(null, "state", "equals");
                            } else {
                                serializer.attribute(null, "state", "slower");
                            }

                            serializer.text("" + lap.getDiffAverageText());
                            serializer.endTag(null, "delta_average");

                            serializer.startTag(null, "delta_fastest");
                            if (lap.isDiffTarget()) {
                                serializer.attribute(null, "state", "equals");
                            } else {
                                serializer.attribute(null, "state", "slower");
                            }
                            serializer.text("" + lap.getDiffTargetText());
                            serializer.endTag(null, "delta_fastest");

                        } else {

                            serializer.startTag(null, "lap_time");
                            serializer.attribute(null, "long",
                                    "" + this.timer.getCurrentLapTime(this.timer.getStopTime()));
                            serializer.text(""
                                    + this.timer.getCurrentLapTimeText(this.timer.getStopTime()));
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

                    // A successful write locks the session: save is disabled and shown dark, lap
                    // and start turn black, and doLap and doContinue refuse to act until doReset
                    // clears the lock.
                    this.isSaveLocked = true;

                    this.saveButton.setEnabled(false);
                    this.saveButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_action_save_dark));
                    this.lapButton.setBackgroundResource(R.drawable.black);
                    this.startButton.setBackgroundResource(R.drawable.black);

                    doDefaultPanel();

                    Toast.makeText(this, R.string.session_saved, Toast.LENGTH_SHORT).show();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // An unmounted card, a failed write and any other exception all show the same
                    // toast, and the finally block closes the stream if it was opened.
                    Toast.makeText(this, "Unable to save to external storage!", Toast.LENGTH_LONG)
                            .show();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Unable to save to external storage!", Toast.LENGTH_LONG)
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Unable to save to external storage!", Toast.LENGTH_LONG)
                            .show();

                } finally {
                    try {
                        if (fileos != null) {
                            fileos.close();
                        }
                    } catch (IOException e) {
                    }
                }

            } else {
                Toast.makeText(this, "Unable to save to external storage!", Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Opens the settings screen; changes come back through onSharedPreferenceChanged, not through
     * an activity result.
     */
    private void doSettings() {
        if (this.hapticEnabled) {
            this.settingsButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            this.settingsButton2.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        Intent i = new Intent(this, MyPreferenceActivity.class);
        startActivityForResult(i, 1);
    }

    /**
     * Builds plain text for a share chooser: the start date and 12-hour time, then the total and
     * current-lap times at the stop. When there is more than one lap it adds lap times, running
     * totals and a CSV block, each formatted to the current precision.
     */
    private void doEmail() {
        FlurryAgent.logEvent("v3-email");

        if (this.hapticEnabled) {
            this.emailButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }

        Locale locale = getResources().getConfiguration().locale;

        SimpleDateFormat dateformat = new SimpleDateFormat("EEE, d MMM yyyy", locale);
        SimpleDateFormat timeformat = new SimpleDateFormat("hh:mm a", locale);

        StringBuffer sb = new StringBuffer();

        sb.append(dateformat.format(new Date(this.timer.getStartTime())) + "\n");
        sb.append(timeformat.format(new Date(this.timer.getStartTime())) + "\n");

        sb.append("-----------------------------------" + "\n");

        sb.append(Utils.correctTimeForPrecision(this.timer.getTotalTimeText(this.timer.getStopTime()),
                this.displayPrecision)
                + "\n");

        sb.append(Utils.correctTimeForPrecision(
                this.timer.getCurrentLapTimeText(this.timer.getStopTime()), this.displayPrecision)
                + "\n");

        List<Lap> laps = this.timer.getLaps();

        if (laps.size() > 1) {
            sb.append("-----------------------------------" + "\n");

            // Walks the newest-first list backwards so numbering starts at 1 for the oldest lap.
            // With a list of three, i = 2, 1 and 0 give lap numbers 1, 2 and 3, and an incomplete
            // newest entry is skipped.
            for (int i = laps.size() - 1; i >= 0; i--) {
                Lap lap = laps.get(i);
                int lapNum = laps.size() - i;
                if (lap.isComplete()) {
                    sb.append(lapNum
                            + ":    "
                            + Utils.correctTimeForPrecision(lap.getFinalTimeText(),
                                    this.displayPrecision) + "\n");
                }
            }

            sb.append("-----------------------------------" + "\n");

            for (int i = laps.size() - 1; i >= 0; i--) {
                Lap lap = laps.get(i);
                int lapNum = laps.size() - i;
                if (lap.isComplete()) {
                    sb.append(lapNum
                            + ":    "
                            + Utils.correctTimeForPrecision(lap.getElapsedTotalTimeText(),
                                    this.displayPrecision) + "\n");
                }
            }

            sb.append("\n--------- CSV ------------------" + "\n");

            for (int i = laps.size() - 1; i >= 0; i--) {
                Lap lap = laps.get(i);
                int lapNum = laps.size() - i;

                if (lap.isComplete()) {

                    // Each CSV row is the lap number followed by the lap time and the running
                    // total, both in double quotes, for example 2,"00:01:05.23","00:02:10.40".
                    sb.append(lapNum
                            + ",\""
                            + Utils.correctTimeForPrecision(lap.getFinalTimeText(),
                                    this.displayPrecision)
                            + "\",\""
                            + Utils.correctTimeForPrecision(lap.getElapsedTotalTimeText(),
                                    this.displayPrecision) + "\"" + "\n");
                }
            }
        }

        sb.append("\n-----------------------------------" + "\n");

        sb.append(getText(R.string.app_name) + " - Chronus" + "\n");

        sb.append("https://play.google.com/store/apps/details?id=com.example.stopwatch.classiclite"
                + "\n");
        sb.append("\n");

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getText(R.string.app_name));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());

        startActivity(Intent.createChooser(emailIntent, ""));
    }

    /**
     * Creates the folders first, so the lookup below lists a directory. History opens only when at
     * least one saved file exists; otherwise a toast says the history is empty.
     */
    private void doHistory() {
        FlurryAgent.logEvent("v3-history");
        if (this.hapticEnabled) {
            this.historyButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            File rootPath = new File(Environment.getExternalStorageDirectory(), "ClassicStopwatch");

            if (!rootPath.exists()) {
                rootPath.mkdirs();
            }

            File xmlPath = new File(rootPath, "xml");

            if (!xmlPath.exists()) {
                xmlPath.mkdirs();
            }

            String fileName = getFileNameForLastSession();

            if (fileName != null) {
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
     * Sorts the file names in reverse string order and returns the first, which is the greatest
     * name. Start-time names of equal length sort in numeric order; names of different length do
     * not, since 200.xml sorts after 1000.xml.
     */
    private String getFileNameForLastSession() {

        File rootPath = new File(Environment.getExternalStorageDirectory(), "ClassicStopwatch");

        File xmlPath = new File(rootPath, "xml");

        File[] rawFiles = xmlPath.listFiles();

        List<File> rawFilesList = Arrays.asList(rawFiles);
        Collections.sort(rawFilesList, Collections
                .reverseOrder(new HistoryFileNameComparator()));

        if (rawFilesList.size() > 0) {
            return rawFilesList.get(0).getName();
        }

        return null;
    }

    /**
     * Compares plain file names with String.compareTo and does not parse them as numbers.
     */
    class HistoryFileNameComparator implements Comparator<File> {

        public int compare(File file1, File file2) {

            String f1 = file1.getName();
            String f2 = file2.getName();

            return f1.compareTo(f2);

        }

    }

    /**
     * Acts only on a stopped timer. doSound(5) plays the beep six times. The save lock and the
     * tick are cleared before the timer resets, and the screen returns to the pending layout with
     * the lap button back at 1.
     */
    private void doReset() {
        if (this.timer.isStopped()) {
            if (this.hapticEnabled) {
                this.resetButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }

            doSound(5);

            this.isSaveLocked = false;

            this.timerHandler.removeCallbacks(this.timerTask);

            this.timer.doReset();

            this.lapTimeAdapter.notifyDataSetChanged();
            this.lapCumulativeAdapter.notifyDataSetChanged();
            this.lapStatsAdapter.notifyDataSetChanged();

            this.sessionTimeDisplay.setText(Utils.correctTimeForPrecision("00:00:00.000",
                    this.displayPrecision));
            this.lapTimeDisplay.setText(Utils.correctTimeForPrecision("00:00:00.000",
                    this.displayPrecision));

            this.saveButton.setEnabled(true);
            this.saveButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_action_save));
            this.lapButton.setText("1");
            this.lapButton.setBackgroundResource(R.drawable.black);
            this.startButton.setBackgroundResource(R.drawable.dgreen);
            this.lapButton.setEnabled(false);

            this.resetButton.setVisibility(View.GONE);
            this.saveButton.setVisibility(View.GONE);
            this.emailButton.setVisibility(View.GONE);

            String speechOption = this.prefs.getString("on_reset", PREF_SPEECH_EVENT_VALUE_ACTION);

            if (PREF_SPEECH_EVENT_VALUE_ACTION.equals(speechOption)) {
                doSpeech("Reset", 0, null);
            }

            // Redraws the displays for the reset timer; if it now reports pending, both show zeros
            // and isShowingHours goes back to false.
            updateForDisplayPrecision();

            this.emptyView.setBackgroundResource(R.drawable.c_list_bak);
            this.bottomPanelHistory.setVisibility(View.VISIBLE);
            this.bottomPanelRunning.setVisibility(View.GONE);

            Appirater.requestRateDialog(this);

        }
    }

    /**
     * Does nothing while the session is save-locked. When running, the lap is taken at a single
     * sampled time; when stopped, it is allowed only while the lap button is still enabled, so at
     * most one lap is added per stop.
     */
    private void doLap() {
        if (!isSaveLocked) {
            long time = System.currentTimeMillis();
            if (this.timer.isRunning()) {
                this.lapButton.setBackgroundResource(R.drawable.grey);
                if (this.hapticEnabled) {
                    this.lapButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }

                doSound(0);

                // The speech choice is made before timer.doLap, so the spoken number and time
                // refer to the lap being closed. && binds tighter than ||, so a split is spoken
                // for the view option only while the cumulative list is shown, or for the elapsed
                // option in any case. With the view option and the lap list showing, the third
                // branch applies and the lap time is spoken.
                String speechOption = this.prefs.getString("on_lap", PREF_SPEECH_EVENT_VALUE_VIEW);

                if (PREF_SPEECH_EVENT_VALUE_ACTION.equals(speechOption)) {
                    doSpeech("Lap " + this.timer.getCurrentLapNumber(), 0, null);
                } else if (PREF_SPEECH_EVENT_VALUE_VIEW.equals(speechOption)
                        && this.lapCumulativeListView.isShown()
                        || PREF_SPEECH_EVENT_VALUE_ELAPSED.equals(speechOption)) {
                    doSpeech("Split " + this.timer.getCurrentLapNumber() + ". "
                            + SpeechUtils.getTimeString(this.timer.getTotalTime(time), speechPrecision),
                            0, null);
                } else if (!PREF_SPEECH_EVENT_VALUE_NULL.equals(speechOption)) {
                    doSpeech("Lap " + this.timer.getCurrentLapNumber() + ". "
                            + SpeechUtils.getTimeString(this.timer.getCurrentLapTime(time), speechPrecision),
                            0, null);
                }

                this.timer.doLap(time);

                this.lapTimeDisplay.setText(Utils.correctTimeForPrecision("00:00:00.000",
                        this.displayPrecision));

                // The visible list is told through notifyNewLap and hidden lists get a plain data
                // refresh.
                if (this.lapTimeListView.isShown()) {
                    lapTimeAdapter.notifyNewLap();
                } else {
                    lapTimeAdapter.notifyDataSetChanged();
                }

                if (this.lapCumulativeListView.isShown()) {
                    lapCumulativeAdapter.notifyNewLap();
                } else {
                    lapCumulativeAdapter.notifyDataSetChanged();
                }

                if (this.lapStatsListView.isShown()) {
                    lapStatsAdapter.notifyNewLap();
                } else {
                    lapStatsAdapter.notifyDataSetChanged();
                }

                // The lap button flashes grey for 100 ms and then turns blue again through
                // lapButtonHandler, while its label moves to the new lap number.
                this.lapButton.setText("" + this.timer.getCurrentLapNumber());
                this.lapButtonHandler.postDelayed(new Runnable() {

                    public void run() {
                        lapButton.setBackgroundResource(R.drawable.blue);
                    }

                }, 100);

            } else if (this.timer.isStopped() && this.lapButton.isEnabled()) {

                // The lap is closed at the recorded stop time, not at the present time. When
                // lapOnStop brought us here it is taken silently, and afterwards the button is
                // disabled and the debounce cleared.
                time = this.timer.getStopTime();

                // silent when the lap is triggered by stopping
                if (!this.lapOnStop) {
                    if (this.hapticEnabled) {
                        this.lapButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }

                    doSound(0);
                }

                this.timer.doLapWhenStopped(time);

                this.lapTimeDisplay.setText(Utils.correctTimeForPrecision("00:00:00.000",
                        this.displayPrecision));

                if (this.lapTimeListView.isShown()) {
                    lapTimeAdapter.notifyNewLap();
                } else {
                    lapTimeAdapter.notifyDataSetChanged();
                }

                if (this.lapCumulativeListView.isShown()) {
                    lapCumulativeAdapter.notifyNewLap();
                } else {
                    lapCumulativeAdapter.notifyDataSetChanged();
                }

                if (this.lapStatsListView.isShown()) {
                    lapStatsAdapter.notifyNewLap();
                } else {
                    lapStatsAdapter.notifyDataSetChanged();
                }

                this.lapButton.setText("" + this.timer.getCurrentLapNumber());
                this.lapButton.setBackgroundResource(R.drawable.black);
                this.lapButton.setEnabled(false);
                this.actionBusy = false;
            }
        }
    }

    /**
     * Pushes the precision to the adapters and redraws both displays, at zero when pending or at
     * timeNow otherwise. It then picks the session font and the tick interval. For example,
     * hundredths with a total of 01:02 hours sets isShowingHours true and a size of 43 plus
     * sessionTextAdj, so an offset of minus 5 gives 38 dip.
     */
    private void updateForDisplayPrecision() {

        lapTimeAdapter.setDisplayPrecision(this.displayPrecision);
        lapCumulativeAdapter.setDisplayPrecision(this.displayPrecision);
        lapStatsAdapter.setDisplayPrecision(this.displayPrecision);

        lapTimeAdapter.notifyDataSetChanged();
        lapCumulativeAdapter.notifyDataSetChanged();
        lapStatsAdapter.notifyDataSetChanged();

        if (this.timer.isPending()) {
            this.sessionTimeDisplay.setText(Utils.correctTimeForPrecision("00:00:00.000",
                    this.displayPrecision));
            this.lapTimeDisplay.setText(Utils.correctTimeForPrecision("00:00:00.000",
                    this.displayPrecision));
            this.isShowingHours = false;
        } else {
            this.sessionTimeDisplay.setText(Utils.correctTimeForPrecision(
                    this.timer.getTotalTimeText(this.timeNow), this.displayPrecision));
            this.lapTimeDisplay.setText(Utils.correctTimeForPrecision(
                    this.timer.getCurrentLapTimeText(this.timeNow), this.displayPrecision));
            // The hour flag follows the formatted total text, not a numeric comparison: any text
            // that does not begin with 00: counts as showing hours.
            if (this.timer.getTotalTimeText(this.timeNow).startsWith("00:")) {
                this.isShowingHours = false;
            } else {
                this.isShowingHours = true;
            }
        }

        if (PREF_DISPLAY_PRECISION_SECONDS.equals(this.displayPrecision)) {
            this.sessionTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 60 + sessionTextAdj);
            this.updateInterval = TIMER_UPDATE_INTERVAL_SECONDS;
        } else if (PREF_DISPLAY_PRECISION_TENTHS.equals(this.displayPrecision)) {

            if (this.isShowingHours) {
                this.sessionTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48 + sessionTextAdj);
            } else {
                this.sessionTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 60 + sessionTextAdj);
            }

            this.updateInterval = TIMER_UPDATE_INTERVAL_TENTHS;
        } else if (PREF_DISPLAY_PRECISION_HUNDS.equals(this.displayPrecision)) {
            if (this.isShowingHours) {
                this.sessionTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 43 + sessionTextAdj);
            } else {
                this.sessionTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 59 + sessionTextAdj);
            }

            this.updateInterval = TIMER_UPDATE_INTERVAL_HUNDS;
        } else {

            if (this.isShowingHours) {
                this.sessionTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40 + sessionTextAdj);
            } else {
                this.sessionTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 54 + sessionTextAdj);
            }

            this.updateInterval = TIMER_UPDATE_INTERVAL_MILLIS;
        }

    }

    /**
     * showNext wraps from the last panel to the first, so repeated swipes cycle through every
     * panel. The direction labels are hidden while the flip starts and then shown again.
     */
    private void doSwipeRight() {

        hideShowDirectionButtons(View.INVISIBLE);

        this.listFlipper.setInAnimation(this.slideInLeft);

        this.listFlipper.showNext();

        hideShowDirectionButtons(View.VISIBLE);

    }

    private void doSwipeLeft() {

        hideShowDirectionButtons(View.INVISIBLE);

        this.listFlipper.setInAnimation(this.slideInRight);

        this.listFlipper.showPrevious();

        hideShowDirectionButtons(View.VISIBLE);

    }

    /**
     * Updates only the cached flag named by the key and leaves other keys alone. The speech event
     * options are read from preferences each time they are used, so they need no branch here, and
     * a full-screen change is applied to the window at once.
     */
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (!key.equals("speech_volume")) {
            if (key.equals("display_precision")) {
                this.displayPrecision = prefs.getString("display_precision",
                        PREF_DISPLAY_PRECISION_HUNDS);
                updateForDisplayPrecision();
            } else if (key.equals("speech_precision")) {
                this.speechPrecision = prefs.getString("speech_precision",
                        PREF_SPEECH_PRECISION_HUNDS);
            } else if (key.equals("lap_on_stop")) {
                this.lapOnStop = prefs.getBoolean("lap_on_stop", false);
            } else if (key.equals("warn_on_stop")) {
                this.warnOnStop = prefs.getBoolean("warn_on_stop", false);
            } else if (key.equals("sound_enabled")) {
                this.soundsEnabled = prefs.getBoolean("sound_enabled", false);
            } else if (key.equals("side_buttons")) {
                this.sideButtonsActive = prefs.getBoolean("side_buttons", true);
            } else if (key.equals("button_lock")) {
                this.screenButtonsLocked = prefs.getBoolean("button_lock", false);
            } else if (key.equals("full_screen")) {
                this.fullScreen = prefs.getBoolean("full_screen", true);
                if (this.fullScreen) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
        }
    }

    /**
     * Returns false only when side buttons are active, screen buttons are locked and the timer is
     * running. In that state touch presses, swipes and pinches are ignored and the volume keys are
     * the only controls.
     */
    private boolean touchActionsEnabled() {
        return (!this.sideButtonsActive || !this.screenButtonsLocked) || !this.timer.isRunning();
    }

    /**
     * Applies one visibility to all six direction labels at once.
     */
    private void hideShowDirectionButtons(int visibilityFlag) {
        this.swipeLeftButton1.setVisibility(visibilityFlag);
        this.swipeLeftButton3.setVisibility(visibilityFlag);
        this.swipeLeftButton4.setVisibility(visibilityFlag);
        this.swipeRightButton1.setVisibility(visibilityFlag);
        this.swipeRightButton3.setVisibility(visibilityFlag);
        this.swipeRightButton4.setVisibility(visibilityFlag);
    }

    private void doExitDialog() {
        this.exitDialog.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The analytics session spans the activity's visible lifetime, from onStart to onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    private void initSound() {

        // Volume keys adjust the music stream that the beep plays on, whenever onKeyDown passes
        // them to the system.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The pool allows up to 10 streams at once. Only one sample is loaded, and its id is kept
        // in soundID for doSound.
        this.soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

        this.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

                soundsReady = true;

            }
        });

        this.soundID = this.soundPool.load(this, R.raw.beep1, 1);

    }

    /**
     * Plays only after the sample has loaded and while sounds are enabled. The argument is
     * SoundPool's loop count, so 0 plays once, 2 plays three times and 5 plays six times.
     */
    private void doSound(int loop) {

        if (this.soundsReady) {

            if (this.soundsEnabled) {
                this.soundPool.play(this.soundID, 10, 10, 1, loop, 1);
            }

        }

    }

    /**
     * Increments a launch counter in preferences on every onCreate; commit writes it synchronously
     * before returning.
     */
    private void performSessionTasks() {

        int sessionCount = this.prefs.getInt("session_count", 0);

        sessionCount += 1;

        SharedPreferences.Editor editor = this.prefs.edit();

        editor.putInt("session_count", sessionCount);

        editor.commit();

    }

    /**
     * Serializes the whole running Timer to ClassicStopwatch/active/session1.dat, replacing any
     * earlier copy. It returns true only after a write, and false when the timer is not running,
     * storage is not mounted, or an IOException occurs.
     */
    private boolean saveSession() {

        if (this.timer != null) {
            if (this.timer.isRunning()) {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                    FileOutputStream fileos = null;
                    ObjectOutput out = null;

                    File rootPath = new File(Environment.getExternalStorageDirectory(),
                            "ClassicStopwatch");

                    if (!rootPath.exists()) {
                        rootPath.mkdirs();
                    }

                    File filePath = new File(rootPath, "active");

                    if (!filePath.exists()) {
                        filePath.mkdirs();
                    }

                    try {
                        String fileName = "session1.dat";

                        File file = new File(filePath, fileName);

                        file.createNewFile();

                        fileos = new FileOutputStream(file);

                        out = new ObjectOutputStream(fileos);
                        out.writeObject(this.timer);
                        out.close();

                        return true;

                    } catch (IOException e) {
                        Log.e("serializeObject", "error", e);
                    } finally {

                        try {
                            if (out != null) {
                                out.close();
                            }
                            if (fileos != null) {
                                fileos.close();
                            }
                        } catch (Exception eof) {
                        }

                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns the deserialized Timer, or null when the file is missing, a class is refused, or
     * reading fails. The file is deleted after every attempt, so a saved session is restored at
     * most once, and the next onPause writes a new one if the timer is still running.
     */
    private Timer loadSession() {

        Timer tm = null;
        File file = null;
        FileInputStream fis = null;
        ObjectInputStream in = null;

        try {

            File rootPath = new File(Environment.getExternalStorageDirectory(), "ClassicStopwatch");
            File filePath = new File(rootPath, "active");

            file = new File(filePath, "session1.dat");

            // Check if file exists to avoid IOException
            if (file != null && file.exists()) {

                // Class descriptors in the file are checked by SessionInputStream, so a refused
                // class ends the read with an exception and this method returns null.
                fis = new FileInputStream(file);
                in = new SessionInputStream(fis);
                tm = (Timer) in.readObject();
                in.close();
                fis.close();

            } else {
                Log.e("deserializeObject", "no file");
            }

        } catch (ClassNotFoundException e) {
            Log.e("deserializeObject", "class not found error", e);

        } catch (Exception e) {
            Log.e("deserializeObject", "io error", e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

                if (fis != null) {
                    fis.close();
                }
            } catch (Exception eof) {
            }

        }

        deleteStaleSessionFile(file);

        return tm;
    }

    private static boolean isSessionClass(String name) {
        String element = name;
        if (element.startsWith("[")) {
            while (element.startsWith("[")) {
                element = element.substring(1);
            }
            if (element.length() == 1) {
                return true;
            }
            if (element.startsWith("L") && element.endsWith(";")) {
                element = element.substring(1, element.length() - 1);
            }
        }
        String appName = Main.class.getName();
        // The package prefix keeps its trailing dot, so a name like
        // "uk.co.galvator.timer.classiclitefoo.X" does not match.
        String appPackage = appName.substring(0, appName.lastIndexOf('.') + 1);
        // Accepts classes in this app's package and its subpackages, plus java.lang and java.util;
        // any other class found in the stream is refused.
        return element.startsWith(appPackage) || element.startsWith("java.lang.")
                || element.startsWith("java.util.");
    }

    /**
     * Reads a saved timer back, for Main and MyMain alike.
     */
    static class SessionInputStream extends ObjectInputStream {

        SessionInputStream(InputStream in) throws IOException {
            super(in);
        }

        /**
         * Every class descriptor in the stream passes through here before it is loaded, and a
         * refused name aborts readObject with an InvalidClassException.
         */
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException,
                ClassNotFoundException {
            if (!isSessionClass(desc.getName())) {
                throw new InvalidClassException(desc.getName(), "unexpected class");
            }
            return super.resolveClass(desc);
        }

        /**
         * Proxy classes are refused whatever interfaces they name.
         */
        @Override
        protected Class<?> resolveProxyClass(String[] interfaces) throws IOException,
                ClassNotFoundException {
            throw new InvalidClassException("proxy", "unexpected class");
        }
    }

    /**
     * A null or missing file does nothing, and a failed delete is ignored.
     */
    private void deleteStaleSessionFile(File file) {
        try {
            if (file != null && file.exists()) {
                file.delete();
            }
        } catch (Exception allElse) {

        }
    }

    /**
     * Adopts the loaded timer only when it is running and its total is under 356400000 ms, which
     * is 99 times 3600000. Otherwise the fresh Timer stays and the pending layout from onCreate is
     * kept. On adoption the running layout is set and the tick posted.
     */
    private void initLoadedSession(Timer loadedTimer) {

        if (loadedTimer != null) {
            if (loadedTimer.isRunning()) {

                // check session was within the last 99 hours
                if (loadedTimer.getTotalTime(System.currentTimeMillis()) < 356400000) {

                    this.timer = loadedTimer;

                    this.timerHandler.postDelayed(this.timerTask, this.updateInterval);

                    this.stopButton.setVisibility(View.VISIBLE);
                    this.lapButton.setBackgroundResource(R.drawable.blue);
                    this.lapButton.setEnabled(true);

                    this.startButton.setVisibility(View.INVISIBLE);
                    this.stopStartButtons.bringChildToFront(this.stopButton);
                    this.stopButton.setVisibility(View.VISIBLE);

                    this.bottomPanelHistory.setVisibility(View.GONE);
                    this.bottomPanelRunning.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    class MyGestureDetector extends SimpleOnGestureListener {
        /**
         * Returning true from onDown makes the GestureDetector follow the gesture and report
         * onFling.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A leftward fling, where the start x exceeds the end x by more than 100, calls
            // doSwipeLeft; a rightward one calls doSwipeRight. For example, 300 to 150 at minus
            // 800 per second with 30 pixels of drift goes left. The method returns true whether or
            // not touches are enabled.
            if (touchActionsEnabled()) {

                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_Y) {
                    return false;
                }

                // right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    doSwipeLeft();
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    doSwipeRight();
                }
            }
            return true;
        }
    }

    class LapTimeScaleGestureDetector extends SimpleOnScaleGestureListener {

        public LapTimeScaleGestureDetector() {
            super();
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        /**
         * Each callback moves lapTextAdj by one step in the pinch direction. Values strictly
         * between minus 15 and 90 are accepted, and beyond them only moves back toward that range,
         * so a pinch keeps the offset between minus 14 and 89. For example, at 89 a spread to 90
         * is refused.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            int newTextSizeAdj = lapTextAdj + scaleFactor;
            boolean zoom = true;

            if (detector.getScaleFactor() < 1.0f) {
                newTextSizeAdj = lapTextAdj - scaleFactor;
                zoom = false;
            }

            if ((newTextSizeAdj > -15 && newTextSizeAdj < 90)
                    || (newTextSizeAdj <= -15 && zoom)
                    || (newTextSizeAdj >= 90 && !zoom)) {

                lapTextAdj = newTextSizeAdj;
                lapTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 27 + lapTextAdj);
            }

            return true;
        }

        /**
         * The offset is stored only when the pinch ends, not on every step.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("lap_text_adj", lapTextAdj);
            editor.commit();
        }

    }

    class SessionTimeScaleGestureDetector extends SimpleOnScaleGestureListener {

        public SessionTimeScaleGestureDetector() {
            super();
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        /**
         * Same stepping rule with bounds of minus 40 and 60, so a pinch keeps the session offset
         * between minus 39 and 59. Each accepted step reruns updateForDisplayPrecision, because
         * the base size depends on the precision and the hour state.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            int newTextSizeAdj = sessionTextAdj + scaleFactor;
            boolean zoom = true;

            if (detector.getScaleFactor() < 1.0f) {
                newTextSizeAdj = sessionTextAdj - scaleFactor;
                zoom = false;
            }

            if ((newTextSizeAdj > -40 && newTextSizeAdj < 60)
                    || (newTextSizeAdj <= -40 && zoom)
                    || (newTextSizeAdj >= 60 && !zoom)) {

                sessionTextAdj = newTextSizeAdj;
                updateForDisplayPrecision();

            }

            return true;
        }

        /**
         * Redraws once more with the final offset and then stores it.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

            updateForDisplayPrecision();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("session_text_adj", sessionTextAdj);
            editor.commit();
        }

    }

    class PanelScaleGestureDetector extends SimpleOnScaleGestureListener {

        public PanelScaleGestureDetector() {
            super();
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        /**
         * Same bounds as the lap display, minus 14 to 89. Each accepted step is pushed to all
         * three adapters through doPanelTextAdj.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            int newTextSizeAdj = panelTextAdj + scaleFactor;
            boolean zoom = true;

            if (detector.getScaleFactor() < 1.0f) {
                newTextSizeAdj = panelTextAdj - scaleFactor;
                zoom = false;
            }

            if ((newTextSizeAdj > -15 && newTextSizeAdj < 90)
                    || (newTextSizeAdj <= -15 && zoom)
                    || (newTextSizeAdj >= 90 && !zoom)) {

                panelTextAdj = newTextSizeAdj;
                doPanelTextAdj();

            }

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("panel_text_adj", panelTextAdj);
            editor.commit();
        }

    }

    /**
     * All three adapters get the same offset and are refreshed so that rows already drawn pick up
     * the new size.
     */
    private void doPanelTextAdj() {
        lapTimeAdapter.setTextSizeAdjustment(panelTextAdj);
        lapCumulativeAdapter.setTextSizeAdjustment(panelTextAdj);
        lapStatsAdapter.setTextSizeAdjustment(panelTextAdj);

        lapTimeAdapter.notifyDataSetChanged();
        lapCumulativeAdapter.notifyDataSetChanged();
        lapStatsAdapter.notifyDataSetChanged();
    }

}
