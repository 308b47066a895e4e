/*
 * Robolectric tests drive the MyMain activity through its buttons, volume keys and lifecycle, and
 * check what the screen, toasts, started intents, preferences and files show afterwards. Each test
 * builds its own activity with setup(), which takes it through create, start and resume so every
 * view exists. Helpers inherited from Host advance time and feed touches, keys and gestures.
 */
package uk.co.galvator.timer.classiclite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyMainTest extends Host {

	@Test
	public void myMainStartsLapsPeeksStopsContinuesAndResets() {
		MyMain main = Robolectric.buildActivity(MyMain.class).setup().get();
		// While the timer is pending, settings3_button starts out hidden.
		assertEquals(View.GONE, main.findViewById(R.id.settings3_button).getVisibility());

		touch(main.findViewById(R.id.start_button));
		elapse(20);
		assertNotEquals("00:00.00", text(main, R.id.session_time_display));
		// A touch on the lap button and the volume-down key after it each end a lap, so both the
		// button and the list read 3.
		touch(main.findViewById(R.id.lap_button));
		key(main, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals("3", word(main, R.id.lap_button));
		assertEquals(3, count(main, R.id.lap_time_list));

		touch(main.findViewById(R.id.pause_button));
		// Child index 2 is the third child of the pause toast's layout, and the test expects it to
		// hold the session time.
		ViewGroup toast = (ViewGroup) ShadowToast.getLatestToast().getView();
		// The pattern accepts only a time under one minute with exactly two fraction digits, such
		// as 00:00.20.
		assertTrue(((TextView) toast.getChildAt(2)).getText().toString().matches("00:00\\.\\d\\d"));

		// Volume-up while paused brings back the start button, and the settings button along with
		// it.
		key(main, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(View.VISIBLE, main.findViewById(R.id.settings3_button).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.start_button).getVisibility());

		touch(main.findViewById(R.id.start_button));
		// Starting again hides the settings button.
		assertEquals(View.GONE, main.findViewById(R.id.settings3_button).getVisibility());
		touch(main.findViewById(R.id.stop_button));
		// Reset is clicked directly, and it zeroes the display and empties the lap list.
		main.findViewById(R.id.reset_button).performClick();
		assertEquals("00:00.00", text(main, R.id.session_time_display));
		assertEquals(0, count(main, R.id.lap_time_list));
	}

	@Test
	public void myMainSavesSharesFlipsAndPinches() throws Exception {
		MyMain main = Robolectric.buildActivity(MyMain.class).setup().get();
		startLapStop(main);

		main.findViewById(R.id.save_button).performClick();
		assertEquals("Session saved", ShadowToast.getTextOfLatestToast());
		// One save writes exactly one file into the XML directory.
		assertEquals(1, xmlDir().listFiles().length);

		main.findViewById(R.id.email_button).performClick();
		// The email button starts an activity whose EXTRA_INTENT is the send intent, so the text
		// is read from that inner intent.
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text holds a CSV section whose first row begins with lap number 1 and a
		// quoted field.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("--------- CSV ------------------\n1,\""));

		ViewFlipper flipper = (ViewFlipper) main.findViewById(R.id.list_flipper);
		main.findViewById(R.id.swipe_left_button_1).performClick();
		// The flipper's page is the list's parent and not the list, so the parent is compared.
		assertEquals(main.findViewById(R.id.lap_cumulative_list).getParent(), flipper.getCurrentView());

		TextView lapTime = (TextView) main.findViewById(R.id.lap_time_display);
		float size = lapTime.getTextSize();
		pinchOut(lapTime);
		assertTrue(lapTime.getTextSize() > size);
		// A pinch-out both enlarges the lap time text and stores a positive lap_text_adj
		// adjustment.
		assertTrue(prefs().getInt("lap_text_adj", 0) > 0);
	}

	@Test
	public void myMainStopDialogDismissedKeepsTheTimesMoving() {
		// The preference is written before the activity is built, so the warning is on from its
		// first stop.
		prefs().edit().putBoolean("warn_on_stop", true).commit();
		MyMain main = Robolectric.buildActivity(MyMain.class).setup().get();
		key(main, KeyEvent.KEYCODE_VOLUME_UP);
		elapse(20);

		// A key-down event alone is enough to raise the stop warning dialog.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// cancel() stands for back or a tap outside, and the timer then does not stop.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		String shownAt = text(main, R.id.session_time_display);
		elapse(30);
		assertNotEquals("back or a tap outside keeps the times moving", shownAt,
				text(main, R.id.session_time_display));
	}

	@Test
	public void myMainKeepsASessionToRestoreOnlyWhileItRuns() {
		ActivityController<MyMain> controller = Robolectric.buildActivity(MyMain.class).setup();
		MyMain main = controller.get();
		touch(main.findViewById(R.id.start_button));
		// A pause with the timer running writes active/session1.dat next to the XML directory.
		controller.pause().resume();
		File saved = new File(xmlDir().getParentFile(), "active/session1.dat");
		assertTrue(saved.exists());

		touch(main.findViewById(R.id.stop_button));
		// After a stop, the next pause removes that file again.
		controller.pause();
		assertFalse("a stopped timer leaves no session to restore", saved.exists());
	}
}
