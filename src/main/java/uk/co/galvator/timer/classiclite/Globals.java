/*
 * Shared constants that classes such as HistoryListActivity and Utils pull in by implementing the
 * interface, so the names need no prefix. It holds preference keys with their defaults, the string
 * codes stored for display and speech precision and for speech events, storage folder names, swipe
 * and timer tuning values, and menu item ids. Precision codes are compared as strings. Utils reads
 * the display codes "1" and "2" as how many digits to keep after the decimal point.
 */
package uk.co.galvator.timer.classiclite;

import android.view.Menu;

import java.text.SimpleDateFormat;

public interface Globals {
    /**
     * SimpleDateFormat instances keep mutable state, so these shared formatters should be used
     * from one thread at a time.
     */
    SimpleDateFormat FORMAT_DATE__DAY_SHORT = new SimpleDateFormat("d MMM");
    SimpleDateFormat FORMAT_DATE__DAY = new SimpleDateFormat("EEE, d MMM yyyy ");
    SimpleDateFormat FORMAT_DATE__TIME = new SimpleDateFormat("HH:mm:ss");
    /**
     * HistoryListActivity reads and deletes session files in DIR_XML inside this folder on
     * external storage.
     */
    String DIR_ROOT = "ClassicStopwatch";
    String DIR_XML = "xml";

    String PREFS_SESSION_COUNT = "session_count";
    String PREFS_SESSION_TEXT_ADJ = "session_text_adj";
    String PREFS_PANEL_TEXT_ADJ = "panel_text_adj";
    String PREFS_LAP_TEXT_ADJ = "lap_text_adj";

    // Preferences
    String PREF_DISPLAY_PRECISION = "display_precision";
    /**
     * Utils treats any stored value other than "0", "1" or "2" as millisecond precision.
     */
    String PREF_DISPLAY_PRECISION_SECONDS = "0";
    String PREF_DISPLAY_PRECISION_TENTHS = "1";
    String PREF_DISPLAY_PRECISION_HUNDS = "2";
    String PREF_DISPLAY_PRECISION_MILLIS = "3";
    String PREF_BUTTON_LOCK = "button_lock";
    boolean PREF_BUTTON_LOCK_DEFAULT = false;

    String PREF_FULLSCREEN = "full_screen";
    boolean PREF_FULLSCREEN_DEFAULT = true;

    String PREF_HAPTIC_FEEDBACK = "haptic_feedback";
    boolean PREF_HAPTIC_FEEDBACK_DEFAULT = true;

    String PREF_LAPSTOP = "lap_on_stop";
    boolean PREF_LAPSTOP_DEFAULT = false;

    String PREF_SESSION_TITLE = "session_title";
    boolean PREF_SESSION_TITLE_DEFAULT = false;

    String PREF_WARN_ON_STOP = "warn_on_stop";
    boolean PREF_WARN_ON_STOP_DEFAULT = false;

    String PREF_SIDE_BUTTONS = "side_buttons";
    boolean PREF_SIDE_BUTTONS_DEFAULT = true;

    String PREF_SOUND_ENABLED = "sound_enabled";
    boolean PREF_SOUND_ENABLED_DEFAULT = false;

    String PREF_SPEECH_ENABLED = "speech_enabled";
    boolean PREF_SPEECH_ENABLED_DEFAULT = true;

    String PREF_SPEECH_PRECISION = "speech_precision";
    String PREF_SPEECH_PRECISION_SECONDS = "0";
    String PREF_SPEECH_PRECISION_TENTHS = "1";
    String PREF_SPEECH_PRECISION_HUNDS = "2";
    String PREF_SPEECH_PRECISION_MILLIS = "3";


    String PREF_SPEECH_VOLUME = "speech_volume";
    int PREF_SPEECH_VOLUME_DEFAULT = 12;

    String PREF_SPEECH_EVENT_START = "on_start";
    String PREF_SPEECH_EVENT_STOP = "on_stop";
    String PREF_SPEECH_EVENT_LAP = "on_lap";
    String PREF_SPEECH_EVENT_RESET = "on_reset";
    String PREF_SPEECH_EVENT_SPLIT = "on_split";

    String PREF_SPEECH_EVENT_VALUE_NULL = "0";
    String PREF_SPEECH_EVENT_VALUE_ACTION = "1";
    String PREF_SPEECH_EVENT_VALUE_LAP = "2";
    String PREF_SPEECH_EVENT_VALUE_ELAPSED = "3";
    String PREF_SPEECH_EVENT_VALUE_DELTA = "4";
    String PREF_SPEECH_EVENT_VALUE_VIEW = "5";

    // Swipe

    int SWIPE_MIN_DISTANCE = 100;
    int SWIPE_THRESHOLD_VELOCITY = 100;
    int SWIPE_MAX_OFF_PATH = 250;

    // Timer update interval

    long TIMER_UPDATE_INTERVAL_SECONDS = 199;
    /**
     * Together with the SECONDS value above, these shrink as precision gets finer: 199, 101, 61,
     * then 31 for milliseconds.
     */
    long TIMER_UPDATE_INTERVAL_TENTHS = 101;
    long TIMER_UPDATE_INTERVAL_HUNDS = 61;
    long TIMER_UPDATE_INTERVAL_MILLIS = 31;


    // Menu
    int MENU_ITEM_SETTINGS = Menu.FIRST;
    /**
     * Ids run consecutively from Menu.FIRST, so inserting an item here shifts the id of every item
     * after it.
     */
    int MENU_ITEM_ABOUT = MENU_ITEM_SETTINGS + 1;
    int MENU_ITEM_HISTORY = MENU_ITEM_ABOUT + 1;
    int MENU_ITEM_SCALING = MENU_ITEM_HISTORY + 1;
    int MENU_ITEM_GLOSSARY = MENU_ITEM_SCALING + 1;
    int MENU_ITEM_DELETE_HISTORY = MENU_ITEM_GLOSSARY + 1;
    int MENU_ITEM_DELETE_SESSION = MENU_ITEM_DELETE_HISTORY + 1;
    int MENU_ITEM_UPGRADE = MENU_ITEM_DELETE_SESSION + 1;
    int MENU_ITEM_RATE = MENU_ITEM_UPGRADE + 1;

    // Ad Stuff

    String ADMOB_ID_BANNER = "YOUR_ADMOB_BANNER_ID";
    String ADMOB_ID_INTER = "YOUR_ADMOB_INTERSTITIAL_ID";
    String FLURRY_ID = "YOUR_FLURRY_API_KEY";
    /**
     * Base text size in dip of the lap list rows and of MyMain's lap time. The stored panel and lap
     * text adjustments (PREFS_PANEL_TEXT_ADJ, PREFS_LAP_TEXT_ADJ) are added to it.
     */
    int BASE_FONT_SIZE = 37;


}
