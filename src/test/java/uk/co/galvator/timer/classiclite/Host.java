package uk.co.galvator.timer.classiclite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What the tests share: storage mounted as on a phone with its card in, and the touches, keys
 * and gestures a user makes on the app's views.
 */
public abstract class Host {

	/**
	 * Runs before every test, so saving and history see storage as mounted.
	 */
	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static File xmlDir() {
		// Main saves sessions here. The active session file goes in the sibling folder "active".
		return new File(Environment.getExternalStorageDirectory(), "ClassicStopwatch/xml");
	}

	/** A finger pressing and lifting, as the touch-down buttons see it. */
	static void touch(View view) {
		view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1, 1, 10));
	}

	/** Start, a lap, then stop, with time passing between. */
	static void startLapStop(Activity activity) {
		touch(activity.findViewById(R.id.start_button));
		// Real time passes between steps, so each lap and the total differ from zero.
		elapse(20);
		touch(activity.findViewById(R.id.lap_button));
		elapse(20);
		touch(activity.findViewById(R.id.stop_button));
	}

	static void key(Activity activity, int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/** Lets real time pass, then runs what the main looper has due in the next 200 ms. */
	static void elapse(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** Presses one of a dialog's buttons and lets its handler run. */
	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// idle runs the work the click posted before the test checks results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A fast horizontal swipe from x1 to x2. */
	static void fling(View view, float x1, float x2) {
		view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x1, 100, 0));
		// A single midpoint move, with 40 ms from down to up, keeps the swipe fast.
		view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, (x1 + x2) / 2, 100, 20));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x2, 100, 40));
	}

	/** Two fingers moving apart. */
	static void pinchOut(View view) {
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(),
				new MotionEvent.PointerProperties() };
		// Distinct pointer ids 0 and 1 are needed for a two-finger gesture.
		props[1].id = 1;
		long time = 0;
		view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_DOWN, 1, props, 60, 0, time));
		// The shift by 8 puts pointer index 1 into the action, per MotionEvent's pointer-index
		// layout.
		view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 2, props, 60,
				260, time));
		// Five steps of 10 px each way widen the gap from 200 to 300.
		for (int step = 1; step <= 5; step++) {
			time += 20;
			view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 2, props, 60 - step * 10,
					260 + step * 10, time));
		}
		view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << 8), 2, props, 10, 310,
				time + 20));
		view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_UP, 1, props, 10, 0, time + 40));
	}

	private static MotionEvent twoFingers(int action, int count, MotionEvent.PointerProperties[] props,
			float x0, float x1, long time) {
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(),
				new MotionEvent.PointerCoords() };
		coords[0].x = x0;
		coords[0].y = 100;
		coords[1].x = x1;
		coords[1].y = 100;
		// Pressure and size are both 1. Only the first count pointers are used.
		return MotionEvent.obtain(0, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static MotionEvent event(int action, float x, float y, long time) {
		return MotionEvent.obtain(0, time, action, x, y, 0);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String word(Activity activity, int id) {
		// ImageTextButton draws its word and also sets it as the content description, so the lap
		// number is read from there.
		return activity.findViewById(id).getContentDescription().toString();
	}

	/** The texts of one row of a list, as its adapter draws it. */
	static String row(Activity activity, int listId, int position) {
		ListView list = (ListView) activity.findViewById(listId);
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.lap_row_name)).getText() + " "
				+ ((TextView) row.findViewById(R.id.lap_row_time)).getText();
	}

	static int count(Activity activity, int listId) {
		return ((ListView) activity.findViewById(listId)).getAdapter().getCount();
	}

	static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		// setAccessible lets tests reach private members such as soundPool and emptyView.
		field.setAccessible(true);
		return field.get(owner);
	}
}
