/*
 * Drives the stopwatch's Main screen the way a user would, through Host's touch, key, fling and
 * pinch helpers. It checks the displays, the lap lists, the dialogs, the toasts and the started
 * intents. elapse sleeps in real time and then idles the main looper, so timings are checked by
 * pattern or by order, not by exact value. Several tests seed the shared preferences or the
 * storage folders before building Main, because Main reads them during setup.
 */
package uk.co.galvator.timer.classiclite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends Host {

	/**
	 * setup runs create, start and resume, so Main is showing and has read its preferences.
	 */
	private static Main main() {
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	private static boolean shown(Main main, int id) {
		return main.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void startButtonStartsTheTimerAndTheDisplaysTick() {
		Main main = main();
		// Before the first start, the lap button is disabled.
		assertFalse(main.findViewById(R.id.lap_button).isEnabled());

		touch(main.findViewById(R.id.start_button));
		// The real sleep plus the looper idle lets at least one display tick run.
		elapse(30);

		assertNotEquals("00:00.00", text(main, R.id.session_time_display));
		assertNotEquals("00:00.00", text(main, R.id.lap_time_display));
		assertTrue(main.findViewById(R.id.lap_button).isEnabled());
		// The lap button's word is the number of the next lap.
		assertEquals("1", word(main, R.id.lap_button));
		assertTrue(shown(main, R.id.stop_button));
		assertFalse(shown(main, R.id.start_button));
	}

	@Test
	public void lapButtonAndVolumeDownRecordLaps() {
		Main main = main();
		touch(main.findViewById(R.id.start_button));
		elapse(20);
		touch(main.findViewById(R.id.lap_button));

		assertEquals("2", word(main, R.id.lap_button));
		// Two rows: row 0 holds the running lap and row 1 the completed lap 1.
		assertEquals(2, count(main, R.id.lap_time_list));
		// Real time passes, so only the format is checked: lap 1 is under a second, with two
		// fraction digits.
		assertTrue(row(main, R.id.lap_time_list, 1).matches("1 00:00\\.\\d\\d"));
		assertTrue(row(main, R.id.lap_cumulative_list, 1).matches("1 00:00\\.\\d\\d"));
		assertEquals(6, count(main, R.id.lap_stats_list));

		elapse(20);
		// Volume down records a lap just as the lap button does.
		key(main, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals("3", word(main, R.id.lap_button));
		assertEquals(3, count(main, R.id.lap_time_list));
		// The newest completed lap takes row 1, moving lap 1 further down.
		assertTrue(row(main, R.id.lap_time_list, 1).startsWith("2 00:00."));
	}

	@Test
	public void pauseShowsTheTimesInAToastAndTheTimerRunsOn() {
		Main main = main();
		touch(main.findViewById(R.id.start_button));
		elapse(20);
		touch(main.findViewById(R.id.pause_button));

		ViewGroup toast = (ViewGroup) ShadowToast.getLatestToast().getView();
		// Children 2 and 4 of the toast's layout hold the total and the lap time.
		String total = ((TextView) toast.getChildAt(2)).getText().toString();
		String lap = ((TextView) toast.getChildAt(4)).getText().toString();
		assertTrue(total, total.matches("00:00\\.\\d\\d"));
		assertTrue(lap, lap.matches("00:00\\.\\d\\d"));
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

		elapse(30);
		// Pause only reports the times: the stop button stays and the total keeps moving.
		assertTrue(shown(main, R.id.stop_button));
		assertNotEquals(total, text(main, R.id.session_time_display));
	}

	@Test
	public void stopAsksFirstWithWarnOnStopAndLapsWithLapOnStop() {
		// Both preferences must be written before Main is built so they are in effect from the
		// start.
		prefs().edit().putBoolean("warn_on_stop", true).putBoolean("lap_on_stop", true).commit();
		Main main = main();
		// Volume up starts the timer while it is stopped.
		key(main, KeyEvent.KEYCODE_VOLUME_UP);
		elapse(20);

		key(main, KeyEvent.KEYCODE_VOLUME_UP);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Stop the timer?", shadowOf(dialog).getTitle().toString());
		// In this dialog the positive button declines, so the timer keeps running.
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue("no keeps it running", shown(main, R.id.stop_button));

		// Only a key-down is sent; cancel then dismisses the dialog as back or an outside tap
		// would.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		dialog.cancel();
		String shownAt = text(main, R.id.session_time_display);
		elapse(30);
		assertNotEquals("back or a tap outside keeps the times moving", shownAt,
				text(main, R.id.session_time_display));

		// Asks again. stoppedAt is captured before the answer is given.
		key(main, KeyEvent.KEYCODE_VOLUME_UP);
		String stoppedAt = text(main, R.id.session_time_display);
		// The negative button confirms: the timer stops and, because lap_on_stop is set, a lap is
		// recorded.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);

		assertTrue(shown(main, R.id.start_button));
		assertTrue(shown(main, R.id.reset_button));
		assertTrue(shown(main, R.id.save_button));
		assertEquals("2", word(main, R.id.lap_button));
		assertFalse(main.findViewById(R.id.lap_button).isEnabled());
		// The session's only lap runs from start to stop, so its row matches the captured total.
		assertEquals("1 " + stoppedAt, row(main, R.id.lap_time_list, 1));
		elapse(30);
		// Once stopped, the total no longer changes.
		assertEquals(stoppedAt, text(main, R.id.session_time_display));
	}

	@Test
	public void startAfterAStopContinuesTheSession() {
		Main main = main();
		touch(main.findViewById(R.id.start_button));
		elapse(50);
		touch(main.findViewById(R.id.stop_button));
		String stoppedAt = text(main, R.id.session_time_display);

		touch(main.findViewById(R.id.start_button));
		elapse(20);

		assertTrue(shown(main, R.id.stop_button));
		assertTrue(main.findViewById(R.id.lap_button).isEnabled());
		// The times are zero-padded to a fixed width, so string order matches time order.
		assertTrue(text(main, R.id.session_time_display).compareTo(stoppedAt) > 0);
	}

	@Test
	public void resetClearsLapsAndDisplaysAndOffersTheRatePrompt() {
		// Seeds the rate counters as four launches, with the first launch four days ago, so the
		// rate prompt appears after the reset.
		prefs().edit().putInt("appirater_launch_count", 4)
				.putLong("appirater_first_launch", System.currentTimeMillis() - 4 * 86400000L).commit();
		Main main = main();
		startLapStop(main);

		main.findViewById(R.id.reset_button).performClick();

		assertEquals("00:00.00", text(main, R.id.session_time_display));
		assertEquals("00:00.00", text(main, R.id.lap_time_display));
		assertEquals(0, count(main, R.id.lap_time_list));
		assertEquals(0, count(main, R.id.lap_stats_list));
		assertEquals("1", word(main, R.id.lap_button));
		assertFalse(main.findViewById(R.id.lap_button).isEnabled());
		// After a reset, the history panel is shown again and the reset button is hidden.
		assertTrue(shown(main, R.id.bottom_panel_history));
		assertFalse(shown(main, R.id.reset_button));
		assertEquals("Rate Classic Stopwatch Lite",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void saveWritesTheSessionAndLocksItUntilReset() throws Exception {
		Main main = main();
		startLapStop(main);

		main.findViewById(R.id.save_button).performClick();

		File[] saved = xmlDir().listFiles();
		assertEquals(1, saved.length);
		// The file is named after a 13-digit millisecond time.
		assertTrue(saved[0].getName().matches("\\d{13}\\.xml"));
		String xml = new String(Files.readAllBytes(saved[0].toPath()), "UTF-8");
		assertTrue(xml.contains("<numLaps>1</numLaps>"));
		assertTrue(xml.contains("<lap complete=\"true\" index=\"1\">"));
		assertTrue(xml.contains("<lap complete=\"false\" index=\"2\">"));
		assertEquals("Session saved", ShadowToast.getTextOfLatestToast());
		// The save button is disabled after one save, so the same session cannot be written twice.
		assertFalse(main.findViewById(R.id.save_button).isEnabled());

		touch(main.findViewById(R.id.start_button));
		// A saved session cannot be resumed: start leaves the timer stopped.
		assertTrue("saved session does not continue", shown(main, R.id.start_button));

		// A reset clears the lock, and start runs again.
		main.findViewById(R.id.reset_button).performClick();
		touch(main.findViewById(R.id.start_button));
		assertTrue(shown(main, R.id.stop_button));
	}

	@Test
	public void saveRefusesWhenThreeSessionsExist() throws Exception {
		// Three empty files are enough: only their number matters here, not their content.
		xmlDir().mkdirs();
		for (int i = 1; i <= 3; i++) {
			new File(xmlDir(), i + ".xml").createNewFile();
		}
		Main main = main();
		touch(main.findViewById(R.id.start_button));
		touch(main.findViewById(R.id.stop_button));

		main.findViewById(R.id.save_button).performClick();

		assertEquals(main.getString(R.string.max_save_warning), ShadowToast.getTextOfLatestToast());
		assertEquals(3, xmlDir().listFiles().length);
		// On refusal nothing is written, and the button stays enabled for another try.
		assertTrue(main.findViewById(R.id.save_button).isEnabled());
	}

	@Test
	public void emailSendsTheTextSummaryThroughAChooser() {
		Main main = main();
		startLapStop(main);
		String total = text(main, R.id.session_time_display);
		// Drops the "1 " prefix, leaving lap 1's time text.
		String lap1 = row(main, R.id.lap_time_list, 1).substring(2);

		main.findViewById(R.id.email_button).performClick();

		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Classic Stopwatch Lite", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("\n" + total + "\n"));
		assertTrue(body, body.contains("\n1:    " + lap1 + "\n"));
		// The CSV part follows a dashed header. With one lap, its lap time and cumulative time are
		// the same text.
		assertTrue(body, body.contains("--------- CSV ------------------\n1,\"" + lap1 + "\",\"" + lap1 + "\"\n"));
	}

	@Test
	public void flingsAndArrowsFlipThePanels() throws Exception {
		Main main = main();
		ViewFlipper flipper = (ViewFlipper) main.findViewById(R.id.list_flipper);
		// The flipper opens on the lap time panel.
		assertEquals(main.findViewById(R.id.lap_time_panel), flipper.getCurrentView());

		main.findViewById(R.id.swipe_left_button_1).performClick();
		assertEquals(main.findViewById(R.id.lap_cumulative_list).getParent(), flipper.getCurrentView());
		// The arrow on the last panel goes forward and wraps round to the lap time panel.
		main.findViewById(R.id.swipe_right_button_3).performClick();
		assertEquals(main.findViewById(R.id.lap_time_panel), flipper.getCurrentView());

		// The private emptyView is read by reflection so a fling can be dispatched to it.
		View emptyPanel = (View) field(main, "emptyView");
		// A right-to-left fling on the empty view lands on the stats list's panel. A left-to-right
		// fling on that list returns to the lap time panel.
		fling(emptyPanel, 300, 20);
		assertEquals(main.findViewById(R.id.lap_stats_list).getParent(), flipper.getCurrentView());
		fling(main.findViewById(R.id.lap_stats_list), 20, 300);
		assertEquals(main.findViewById(R.id.lap_time_panel), flipper.getCurrentView());
	}

	@Test
	public void pinchesResizeTheTextsAndAreKept() throws Exception {
		Main main = main();
		TextView lapTime = (TextView) main.findViewById(R.id.lap_time_display);
		TextView session = (TextView) main.findViewById(R.id.session_time_display);
		float lapSize = lapTime.getTextSize();
		float sessionSize = session.getTextSize();

		// Each pinch grows one text, and the third widens the panel text through the empty view.
		pinchOut(lapTime);
		pinchOut(session);
		pinchOut((View) field(main, "emptyView"));

		assertTrue(lapTime.getTextSize() > lapSize);
		assertTrue(session.getTextSize() > sessionSize);
		// Each size change is stored as a positive adjustment under its own key.
		assertTrue(prefs().getInt("lap_text_adj", 0) > 0);
		assertTrue(prefs().getInt("session_text_adj", 0) > 0);
		assertTrue(prefs().getInt("panel_text_adj", 0) > 0);

		// A new Main applies the stored adjustment, so the size matches to within 0.1.
		Main again = main();
		assertEquals(lapTime.getTextSize(), ((TextView) again.findViewById(R.id.lap_time_display)).getTextSize(), 0.1);
	}

	@Test
	public void aRunningTimerIsSavedOnPauseAndRestored() {
		// The controller is kept so the test can drive pause, stop and destroy itself.
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		touch(main.findViewById(R.id.start_button));
		elapse(20);
		touch(main.findViewById(R.id.lap_button));
		controller.pause().stop().destroy();
		// The running timer is saved as a serialized file in an active folder beside the xml
		// folder.
		File saved = new File(xmlDir().getParentFile(), "active/session1.dat");
		assertTrue(saved.exists());
		String shownAt = text(main, R.id.session_time_display);
		elapse(30);
		assertEquals("a destroyed screen stops ticking", shownAt, text(main, R.id.session_time_display));

		controller = Robolectric.buildActivity(Main.class).setup();
		Main restored = controller.get();
		// Restoring reads the file during setup. The timer is running again, with the earlier lap.
		elapse(20);

		assertFalse("read once, then deleted", saved.exists());
		assertTrue(shown(restored, R.id.stop_button));
		assertEquals("2", String.valueOf(count(restored, R.id.lap_time_list)));
		assertTrue(restored.findViewById(R.id.lap_button).isEnabled());
		// 00:00.04 is 40 ms, less than the 70 ms the test has slept since the start. The fixed
		// width makes the string comparison work.
		assertTrue(text(restored, R.id.session_time_display).compareTo("00:00.04") >= 0);

		controller.pause().resume();
		touch(restored.findViewById(R.id.stop_button));
		controller.pause();
		// Pausing while stopped removes the file, so the next launch starts fresh.
		assertFalse("a stopped timer leaves no session to restore", saved.exists());
	}

	@Test
	public void aSavedFileWithAClassFromOutsideTheAppIsRefusedAndDeleted() throws Exception {
		File saved = new File(xmlDir().getParentFile(), "active/session1.dat");
		saved.getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(saved))) {
			// Writes a serialized object of a class the app does not define.
			out.writeObject(new java.net.URI("http://localhost/"));
		}

		Main main = main();

		// The file is deleted and Main starts empty instead of restoring it.
		assertFalse(saved.exists());
		assertTrue(shown(main, R.id.start_button));
		assertEquals(0, count(main, R.id.lap_time_list));
	}

	@Test
	public void settingsScreenChangesAreFollowed() {
		Main main = main();
		main.findViewById(R.id.settings_button).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MyPreferenceActivity.class.getName(), intent.getComponent().getClassName());
		MyPreferenceActivity settings = Robolectric.buildActivity(MyPreferenceActivity.class, intent)
				.setup().get();

		((ListPreference) settings.findPreference("display_precision")).setValue("3");
		// Setting the value writes the preference, and Main's listener redraws at three digits
		// without being recreated.
		assertEquals("00:00.000", text(main, R.id.session_time_display));

		((CheckBoxPreference) settings.findPreference("full_screen")).setChecked(false);
		// Unchecking full_screen clears the full-screen flag on Main's window.
		assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

		((CheckBoxPreference) settings.findPreference("warn_on_stop")).setChecked(true);
		touch(main.findViewById(R.id.start_button));
		touch(main.findViewById(R.id.stop_button));
		// The stop now asks first, as the changed preference requires.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void backKeyOffersTheCloseDialogAndYesFinishes() {
		Main main = main();
		key(main, KeyEvent.KEYCODE_BACK);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Close the stopwatch?", shadowOf(dialog).getTitle().toString());
		// In the close dialog the negative button confirms and finishes Main.
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void backKeyShowsTheRatePromptWhenItIsDue() {
		// The same seeding as the reset test makes the prompt due on the back key.
		prefs().edit().putInt("appirater_launch_count", 4)
				.putLong("appirater_first_launch", System.currentTimeMillis() - 4 * 86400000L).commit();
		Main main = main();

		key(main, KeyEvent.KEYCODE_BACK);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate Classic Stopwatch Lite", shadowOf(dialog).getTitle().toString());
		// When the prompt is due, back shows it instead of the close dialog, and Main stays open.
		assertFalse(main.isFinishing());
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		// The rate button here opens the store page built from the app's own package name.
		assertEquals("market://details?id=uk.co.galvator.timer.classiclite",
				shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void rateAndBuyOpenTheStorePages() {
		Main main = main();
		main.findViewById(R.id.rate_button).performClick();
		Intent rate = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.example.stopwatch.classiclite", rate.getDataString());

		main.findViewById(R.id.buy_button).performClick();
		assertEquals("market://details?id=com.example.stopwatch.classic",
				shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void actionsBeepOnceTheSoundHasLoaded() throws Exception {
		prefs().edit().putBoolean("sound_enabled", true).commit();
		Main main = main();
		// The sound pool is read by reflection so its shadow can be told when the beep has loaded.
		SoundPool sounds = (SoundPool) field(main, "soundPool");
		touch(main.findViewById(R.id.start_button));
		// No beep plays until the pool reports the sound as loaded.
		assertFalse("not loaded yet", shadowOf(sounds).wasResourcePlayed(R.raw.beep1));

		shadowOf(sounds).notifyResourceLoaded(R.raw.beep1, true);
		// Once it is loaded, a lap plays the beep.
		touch(main.findViewById(R.id.lap_button));

		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.beep1));
	}

	@Test
	public void buttonLockIgnoresTouchWhileRunningButNotTheVolumeKeys() {
		prefs().edit().putBoolean("button_lock", true).commit();
		Main main = main();
		key(main, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(shown(main, R.id.stop_button));

		// With the lock on and the timer running, both touches are ignored: no lap is taken and
		// the timer keeps running.
		touch(main.findViewById(R.id.lap_button));
		touch(main.findViewById(R.id.stop_button));
		assertEquals("1", word(main, R.id.lap_button));
		assertTrue(shown(main, R.id.stop_button));

		// The volume keys still take a lap and stop the timer.
		key(main, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals("2", word(main, R.id.lap_button));
		key(main, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(shown(main, R.id.start_button));
	}

	@Test
	public void historyWithNothingSavedSaysSo() {
		Main main = main();
		main.findViewById(R.id.history_button).performClick();

		assertEquals("No saved sessions", ShadowToast.getTextOfLatestToast());
		// With nothing saved, only a toast appears and no screen is started.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void lapWhileNotRunningDoesNothing() {
		Main main = main();
		// While idle, neither the lap button nor volume down records a lap or starts the timer.
		touch(main.findViewById(R.id.lap_button));
		key(main, KeyEvent.KEYCODE_VOLUME_DOWN);

		assertEquals("1", word(main, R.id.lap_button));
		assertEquals(0, count(main, R.id.lap_time_list));
		assertEquals("00:00.00", text(main, R.id.session_time_display));
	}
}
