/*
 * Unit tests fix the rules under the screens: Session lap statistics and how stopped time is left
 * out, Lap differences against the average and the fastest lap, Utils time trimming, Timer modes,
 * SpeechUtils wording, TimeUtils field splitting and boundaries, and when Appirater offers its
 * rating dialog. Every timing call receives its millisecond clock value as an argument, so each
 * result can be traced by hand. Only the Appirater test reads the system clock and preferences.
 */
package uk.co.galvator.timer.classiclite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.galvator.timer.classiclite.controller.SpeechUtils;
import uk.co.galvator.timer.classiclite.controller.TimeUtils;
import uk.co.galvator.timer.classiclite.controller.Timer;
import uk.co.galvator.timer.classiclite.model.Lap;
import uk.co.galvator.timer.classiclite.model.NameValue;
import uk.co.galvator.timer.classiclite.model.Session;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends Host {

	@Test
	public void sessionStatsCountCompletedLapsAndALapWhileStoppedLeavesOutTheStop() {
		Session session = new Session();
		session.doStart(0);
		session.doLap(1000);
		// Laps end at 1000, 4000 and 6000, which gives lap times of 1000, 3000 and 2000.
		session.doLap(4000);
		session.doLap(6000);

		assertEquals(3000, session.getSlowestLap().getFinalTime());
		assertEquals(1000, session.getFastestLap().getFinalTime());
		// The average is (1000+3000+2000)/3 = 2000, and the range is slowest minus fastest,
		// 3000-1000 = 2000.
		assertEquals(2000, session.getAverageLapTime());
		assertEquals(2000, session.getRange());
		StringBuilder stats = new StringBuilder();
		for (NameValue stat : session.getStats()) {
			stats.append(stat.getName()).append('=').append(stat.getValue()).append(' ');
		}
		// Previous is the last completed lap (2000), and Distance has no value.
		assertEquals("Previous=00:00:02.000 Slowest=00:00:03.000 Fastest=00:00:01.000 "
				+ "Average=00:00:02.000 Range=00:00:02.000 Distance= ", stats.toString());

		session.doStop(7000);
		// A lap taken at the stop closes a fourth lap of 6000 to 7000 = 1000.
		session.doLapWhenStopped(7000);
		session.doContinue(8000);
		// Index 0 is the running lap, so index 1 is the newest completed lap.
		assertEquals(1000, session.getLaps().get(1).getFinalTime());
		// The new lap began at 7000, and the pause from 7000 to 8000 is left out, so at 8500 it
		// reads 500 and the session reads 8500-1000 = 7500.
		assertEquals(500, session.getCurrentLap().getElapsedTime(8500));
		assertEquals("00:00:07.500", session.getTimeText(8500));
		// (1000+3000+2000+1000)/4 = 1750.
		assertEquals(1750, session.getAverageLapTime());

		session.doStop(9000);
		session.doLapWhenStopped(9500);
		session.doContinue(10000);
		// Running time is 0 to 7000 plus 8000 to 9000, which is 8000, so the 9000 to 10000 pause
		// is taken off only once although a lap fell inside it.
		assertEquals("a lap after the stop counts the pause once", "00:00:08.000",
				session.getTimeText(10000));
	}

	@Test
	public void lapTimeLeavesOutTimeStoppedAndDiffsAreAgainstAverageAndFastest() {
		Session session = new Session();
		session.doStart(0);
		session.doStop(1000);
		session.doContinue(61000);
		// The 1000 to 61000 pause is taken off, so 65123 gives 5123 ms and 125000 gives 65000 ms.
		assertEquals("00:00:05.123", session.getCurrentLap().getTimeText(65123));
		assertEquals("00:01:05.000", session.getCurrentLap().getTimeText(125000));

		// After the pause, the laps are 62000-60000 = 2000, then 3000, then 1000, and the list
		// runs newest first.
		session.doLap(62000);
		session.doLap(65000);
		session.doLap(66000);
		LinkedList<Lap> laps = session.getLaps();
		Lap fast = laps.get(1);
		Lap slow = laps.get(2);
		Lap average = laps.get(3);
		assertEquals(2000, average.getFinalTime());
		assertTrue(fast.isDiffAverageNegative());
		// The fastest lap is the target, and its difference text carries no sign.
		assertTrue(fast.isDiffTarget());
		assertEquals("1.000", fast.getDiffAverageText());
		assertFalse(slow.isDiffAverageNegative());
		assertEquals("1.000", slow.getDiffAverageText());
		// 3000 minus the fastest lap of 1000.
		assertEquals("2.000", slow.getDiffTargetText());
		assertTrue(average.isDiffAverage());
		assertEquals("", session.getCurrentLap().getDiffAverageText());
		// At 66500 the running lap is 500, which is 500 under the fastest lap of 1000.
		assertEquals("0.500", session.getCurrentLap().getDiffTargetTextWhilstRunning(66500));
		assertEquals(-500, session.getCurrentLap().getDiffTargetTimeWhilstRunning(66500));
	}

	@Test
	public void utilsTrimToThePrecisionAndDropAZeroHour() {
		// The precision digit sets how many fraction digits are kept, by cutting rather than
		// rounding (23.456 becomes 23.45), and a zero hour is dropped.
		assertEquals("01:23", Utils.correctTimeForPrecision("00:01:23.456", "0"));
		assertEquals("01:23.4", Utils.correctTimeForPrecision("00:01:23.456", "1"));
		assertEquals("01:23.45", Utils.correctTimeForPrecision("00:01:23.456", "2"));
		assertEquals("01:23.456", Utils.correctTimeForPrecision("00:01:23.456", "3"));
		// A null precision keeps all three digits.
		assertEquals("01:23.456", Utils.correctTimeForPrecision("00:01:23.456", null));
		assertEquals("02:01:23", Utils.correctTimeForPrecision("02:01:23.456", "0"));
		// An input without a fraction keeps its zero hour here.
		assertEquals("00:05:00", Utils.correctTimeForPrecision("00:05:00", "0"));
		assertEquals("05:00", Utils.correctForHoursVisble("00:05:00"));
		assertEquals("--:--.-", Utils.nullTimeForPrecision("1"));
		// An unknown precision gives three dashes, the same as "3".
		assertEquals("--:--.---", Utils.nullTimeForPrecision("x"));
	}

	@Test
	public void timerModesFollowEachAction() {
		Timer timer = new Timer();
		assertTrue(timer.isPending());
		timer.doStart(0);
		assertTrue(timer.isRunning());
		// With 1000 ms elapsed and no lap completed, the difference is -14000.
		assertEquals("before any lap ends, against the target", -14000, timer.getCurrentLapDiff(1000));
		timer.doLap(1000);
		assertTrue(timer.isRunning());
		// One lap done makes the running lap number 2.
		assertEquals(2, timer.getCurrentLapNumber());
		assertEquals(1000, timer.getPreviousLap().getFinalTime());
		timer.doStop(1500);
		assertTrue(timer.isStopped());
		timer.doLapWhenStopped(1500);
		// A lap taken while stopped leaves the timer stopped.
		assertTrue(timer.isStopped());
		timer.doContinue(2000);
		assertTrue(timer.isRunning());
		// 0 to 1500 ran, and 1500 to 2000 was stopped, so the total is 1500.
		assertEquals(1500, timer.getTotalTime(2000));
		timer.doReset();
		assertTrue(timer.isPending());
		assertEquals(0, timer.getLaps().size());
		// Reset returns the timer to pending with no laps and no stats.
		assertEquals(0, timer.getStats().size());
	}

	@Test
	public void speechWordsEachNonZeroUnitAndTheChosenFraction() {
		assertEquals("One Hour,   2 Minutes, 3 Seconds    Point   4  5",
				SpeechUtils.getTimeString(3723450, "2"));
		// 61005 ms gives fraction digits 0 0 5, and a count of one is spelled out.
		assertEquals("one Minute, one Second    Point 0  0   5", SpeechUtils.getTimeString(61005, "3"));
		assertEquals("one Second    Point   2", SpeechUtils.getTimeString(1200, "1"));
		assertEquals("one Second  ", SpeechUtils.getTimeString(1200, null));
		// Zero yields an empty string.
		assertEquals("", SpeechUtils.getTimeString(0, "3"));
		// 90000000 ms is 25 hours, with no fraction spoken.
		assertEquals("  25 Hours, ", SpeechUtils.getTimeStringExludingHundths(90000000));
	}

	@Test
	public void timeUtilsSplitFieldsAndFindBoundariesOnWholeSeconds() {
		assertEquals(25, TimeUtils.getHoursTimeElement(90000000));
		assertEquals(2, TimeUtils.getMinutesTimeElement(3723450));
		assertEquals(3, TimeUtils.getSecondsTimeElement(3723450));
		// The remainder of 450 ms gives 45 hundredths and 4 tenths.
		assertEquals(45, TimeUtils.getHundrethsTimeElement(3723450));
		assertEquals(4, TimeUtils.getTenthsTimeElement(3723450));
		assertEquals(450, TimeUtils.getMillisTimeElement(3723450));
		assertTrue(TimeUtils.isHour(900));
		assertTrue(TimeUtils.isHour(3600999));
		// isHour is true through the first second after each whole hour, so 3601000 falls outside
		// it.
		assertFalse(TimeUtils.isHour(3601000));
		assertTrue(TimeUtils.isFiveSecondDivision(10000));
		assertFalse(TimeUtils.isFiveSecondDivision(11000));
		assertTrue(TimeUtils.isSecond(1099));
		// isSecond is true for the first 100 ms of each second, so 1100 falls outside it.
		assertFalse(TimeUtils.isSecond(1100));
	}

	@Test
	public void rateDialogWaitsForLaunchesAndDaysAndStopsOnceAnswered() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		for (int i = 0; i < 5; i++) {
			Appirater.appLaunched(RuntimeEnvironment.getApplication());
		}
		// Five launches on the first day are still refused, because not enough days have passed.
		assertFalse("days not passed", Appirater.requestRateDialog(activity));

		// The first launch is moved four days back.
		prefs().edit().putLong("appirater_first_launch", System.currentTimeMillis() - 4 * 86400000L)
				.putInt("appirater_launch_count", 4).commit();
		// Four launches are too few, and a fifth launch is enough.
		assertFalse("launches not reached", Appirater.requestRateDialog(activity));
		Appirater.appLaunched(RuntimeEnvironment.getApplication());
		assertTrue(Appirater.requestRateDialog(activity));

		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		// "Later" (the neutral button) holds the dialog back until five more launches have passed.
		assertFalse("later waits for more launches", Appirater.requestRateDialog(activity));
		for (int i = 0; i < 5; i++) {
			Appirater.appLaunched(RuntimeEnvironment.getApplication());
		}
		assertTrue(Appirater.requestRateDialog(activity));

		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		for (int i = 0; i < 5; i++) {
			Appirater.appLaunched(RuntimeEnvironment.getApplication());
		}
		// "No" (the negative button) ends the prompts even after further launches.
		assertFalse("declined", Appirater.requestRateDialog(activity));
	}
}
