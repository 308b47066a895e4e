/*
 * Tests the saved-history screens under Robolectric. Each test writes session XML files straight
 * into Host's xmlDir in the layout Main's save produces, then builds HistoryListActivity or
 * HistoryItemActivity. It checks the rows their adapters draw, the intents they start and the
 * files left on disk. Display precision is read from the shared preferences that Host exposes, so
 * changing it mid-test changes the next row drawn.
 */
package uk.co.galvator.timer.classiclite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends Host {

	/**
	 * Formats milliseconds as hours, minutes, seconds and milliseconds. For example, 3,723,004
	 * gives 01:02:03.004, and 3500 gives 00:00:03.500.
	 */
	private static String time(long millis) {
		return String.format("%02d:%02d:%02d.%03d", millis / 3600000, millis / 60000 % 60,
				millis / 1000 % 60, millis % 1000);
	}

	/** A session file as Main's save writes it: complete laps oldest first, then the remainder. */
	private static String save(long start, String title, String notes, long remainder, long... laps)
			throws Exception {
		StringBuilder lapsXml = new StringBuilder();
		long elapsed = 0;
		// Each complete lap is inserted at the front, so the newest lap comes first in the XML,
		// and elapsed is the running total. Laps 1000 and 2000 give lap 2 with elapsed 3000 ahead
		// of lap 1 with elapsed 1000.
		for (int i = 0; i < laps.length; i++) {
			elapsed += laps[i];
			lapsXml.insert(0, "<lap complete=\"true\" index=\"" + (i + 1) + "\"><name>" + (i + 1)
					+ "</name><lap_time long=\"" + laps[i] + "\">" + time(laps[i])
					+ "</lap_time><elapsed_time long=\"" + elapsed + "\">" + time(elapsed)
					+ "</elapsed_time><delta_average state=\"equals\">0.000</delta_average>"
					+ "<delta_fastest state=\"equals\">0.000</delta_fastest></lap>");
		}
		// The unfinished lap goes in front of all complete laps. It has the next index and no
		// name, and it holds the remainder as its lap time.
		lapsXml.insert(0, "<lap complete=\"false\" index=\"" + (laps.length + 1) + "\"><lap_time long=\""
				+ remainder + "\">" + time(remainder) + "</lap_time></lap>");
		// The session total includes the remainder: laps 1000 and 2000 with 500 left over give
		// 3500, which the list draws as 00:03.500.
		elapsed += remainder;
		// Every statistic text takes the first lap's time, or a single space when there are no
		// laps. Their long attributes are all zero.
		String stat = laps.length == 0 ? " " : time(laps[0]);
		String xml = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><session><title>" + title
				+ "</title><notes>" + notes + "</notes><start_time long=\"" + start + "\">start</start_time>"
				+ "<end_time long=\"" + (start + elapsed) + "\">end</end_time><elapsed_time long=\"" + elapsed
				+ "\">" + time(elapsed) + "</elapsed_time><slowest_time long=\"0\">" + stat
				+ "</slowest_time><fastest_time long=\"0\">" + stat + "</fastest_time><average_time long=\"0\">"
				+ stat + "</average_time><range long=\"0\">" + stat + "</range><laps>" + lapsXml
				+ "</laps><numLaps>" + laps.length + "</numLaps></session>";
		xmlDir().mkdirs();
		// The file is named after the start time, so a start of 1000 writes 1000.xml. item() takes
		// this returned name as its extra.
		String name = start + ".xml";
		try (FileOutputStream out = new FileOutputStream(new File(xmlDir(), name))) {
			out.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		return name;
	}

	private static HistoryListActivity list() {
		return Robolectric.buildActivity(HistoryListActivity.class).setup().get();
	}

	private static HistoryItemActivity item(String fileName) {
		Intent intent = new Intent().putExtra("fileName", fileName);
		return Robolectric.buildActivity(HistoryItemActivity.class, intent).setup().get();
	}

	private static View listRow(HistoryListActivity list, int position) {
		ListView view = (ListView) list.findViewById(R.id.history_list_view);
		// A null convertView makes the adapter build a fresh row. The row then reflects the
		// preferences as they are at this call.
		return view.getAdapter().getView(position, null, view);
	}

	private static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void historyListShowsTheSavedSessionAndOpensIt() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		startLapStop(main);
		// The save comes after startLapStop has stopped the timer, so exactly one file with one
		// complete lap exists.
		main.findViewById(R.id.save_button).performClick();
		String total = text(main, R.id.session_time_display);

		main.findViewById(R.id.history_button).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		HistoryListActivity list = Robolectric.buildActivity(HistoryListActivity.class, open).setup().get();

		ListView rows = (ListView) list.findViewById(R.id.history_list_view);
		assertEquals(1, rows.getAdapter().getCount());
		// The lap count is drawn with a trailing space.
		assertEquals("1 ", rowText(listRow(list, 0), R.id.laps));
		// The list row draws one more fraction digit than Main's display at the default setting,
		// for example 9 characters against 8.
		assertEquals(total.length() + 1, rowText(listRow(list, 0), R.id.elapsed_time).length());

		rows.performItemClick(listRow(list, 0), 0, 0);
		Intent item = shadowOf(list).getNextStartedActivity();
		assertEquals(HistoryItemActivity.class.getName(), item.getComponent().getClassName());
		// Only one file exists, so the opened item must name that file.
		assertEquals(xmlDir().listFiles()[0].getName(), item.getStringExtra("fileName"));
	}

	@Test
	public void historyListButtonsClearAllAfterYesGoBackAndOpenSettingsAndStore() throws Exception {
		save(1000, "", "", 500);
		save(2000, "", "", 500);
		HistoryListActivity list = list();

		list.findViewById(R.id.settings_button).performClick();
		assertEquals(MyPreferenceActivity.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		list.findViewById(R.id.buy_button).performClick();
		assertEquals("market://details?id=com.example.timer.classic",
				shadowOf(list).getNextStartedActivity().getDataString());

		list.findViewById(R.id.delete_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete all saved sessions?", shadowOf(dialog).getTitle().toString());
		// In this dialog the positive button declines: both files stay.
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("no keeps them", 2, xmlDir().listFiles().length);
		list.findViewById(R.id.delete_button).performClick();
		// The negative button confirms, which empties the folder and closes the list.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, xmlDir().listFiles().length);
		assertTrue(list.isFinishing());

		// A fresh file is needed, since a list with nothing to show finishes at once, as the next
		// test shows.
		save(3000, "", "", 500);
		HistoryListActivity again = list();
		again.findViewById(R.id.back_button).performClick();
		assertTrue(again.isFinishing());
	}

	@Test
	public void historyListParsesEachFileAndPutsTheNewestFirst() throws Exception {
		// With no folder yet, the list finishes during setup.
		assertTrue("no folder yet closes the screen", list().isFinishing());
		save(1_700_000_000_000L, "", "", 500, 1000);
		// A truncated file named between two good ones. Row 1 turns out to be the two-lap session,
		// so the cut file takes none of the first three places.
		try (FileOutputStream out = new FileOutputStream(new File(xmlDir(), "1750000000001.xml"))) {
			out.write("<session><start_time long=\"1750000000001\">cut".getBytes(StandardCharsets.UTF_8));
		}
		save(1_800_000_000_000L, "Race", "", 250);
		// Written out of start order. The rows must come out sorted newest start first:
		// 1,800,000,000,000, then 1,750,000,000,000, then 1,700,000,000,000.
		save(1_750_000_000_000L, "", "", 500, 1000, 2000);
		HistoryListActivity list = list();

		assertEquals("Race", rowText(listRow(list, 0), R.id.title));
		assertEquals(View.VISIBLE, listRow(list, 0).findViewById(R.id.title).getVisibility());
		// A session without complete laps shows a dash instead of a count.
		assertEquals("-", rowText(listRow(list, 0), R.id.laps));
		// 250 ms is shown as minutes, seconds and three fraction digits, with no hours part.
		assertEquals("00:00.250", rowText(listRow(list, 0), R.id.elapsed_time));
		assertEquals(View.GONE, listRow(list, 1).findViewById(R.id.title).getVisibility());
		assertEquals("2 ", rowText(listRow(list, 1), R.id.laps));
		assertEquals("00:03.500", rowText(listRow(list, 1), R.id.elapsed_time));
		assertEquals("1 ", rowText(listRow(list, 2), R.id.laps));

		prefs().edit().putString("display_precision", "1").commit();
		// The same screen, without being rebuilt, now draws 3500 ms with one digit: 00:03.5.
		assertEquals("00:03.5", rowText(listRow(list, 1), R.id.elapsed_time));
	}

	@Test
	public void historyListOverItsLimitDeletesTheOldestFiles() throws Exception {
		// A hundred files whose start times are one millisecond apart.
		for (int i = 0; i < 100; i++) {
			save(1_700_000_000_000L + i, "", "", 500);
		}
		list();
		// Opening the list trims 100 files down to 99, and the file removed is the one with the
		// earliest start.
		assertEquals(99, xmlDir().list().length);
		assertFalse(new File(xmlDir(), "1700000000000.xml").exists());
	}

	@Test
	public void historyItemShowsTheSessionFlipsSharesOpensSettingsAndDeletesAfterYes() throws Exception {
		// Laps of 1000 and 3000 plus 300 still running give a total of 4300 and a current lap of
		// 300.
		String file = save(1_700_000_000_000L, "Morning run", "Windy", 300, 1000, 3000);
		HistoryItemActivity item = item(file);

		assertEquals("00:04.300", text(item, R.id.session_time_display));
		assertEquals("00:00.300", text(item, R.id.lap_time_display));
		assertEquals("Morning run", text(item, R.id.session_title));
		assertEquals("Windy", text(item, R.id.session_notes));
		assertEquals("2", text(item, R.id.session_lapnum));
		assertTrue(text(item, R.id.session_date).contains("2023"));
		assertEquals(2, count(item, R.id.lap_time_list));
		// Lap rows list the newest lap first. The cumulative row for lap 2 is 1000 + 3000 = 4000.
		assertEquals("2 00:03.000", row(item, R.id.lap_time_list, 0));
		assertEquals("1 00:01.000", row(item, R.id.lap_time_list, 1));
		assertEquals("2 00:04.000", row(item, R.id.lap_cumulative_list, 0));
		assertEquals(4, count(item, R.id.lap_stats_list));

		ViewFlipper flipper = (ViewFlipper) item.findViewById(R.id.list_flipper);
		// The arrow buttons move the flipper to the lap list's panel and back to the info panel.
		item.findViewById(R.id.swipe_left_button_0).performClick();
		assertEquals(item.findViewById(R.id.lap_time_list).getParent(), flipper.getCurrentView());
		item.findViewById(R.id.swipe_right_button_1).performClick();
		assertEquals(item.findViewById(R.id.info_panel), flipper.getCurrentView());

		item.findViewById(R.id.email_button).performClick();
		// The share action starts a chooser, and the send intent is carried inside it as
		// EXTRA_INTENT.
		Intent send = shadowOf(item).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String body = send.getStringExtra(Intent.EXTRA_TEXT);
		// The body gives the total, then the current lap, each on its own line.
		assertTrue(body, body.contains("00:04.300\n00:00.300\n"));
		// In the text, laps run oldest first, padded after the colon.
		assertTrue(body, body.contains("1:    00:01.000\n2:    00:03.000\n"));
		// Each CSV row holds the lap number, the lap time and the cumulative time, quoted.
		assertTrue(body, body.contains("1,\"00:01.000\",\"00:01.000\"\n2,\"00:03.000\",\"00:04.000\"\n"));

		item.findViewById(R.id.settings_button).performClick();
		assertEquals(MyPreferenceActivity.class.getName(),
				shadowOf(item).getNextStartedActivity().getComponent().getClassName());

		item.findViewById(R.id.delete_button).performClick();
		// As in the list's clear-all dialog, the negative button confirms the deletion.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(new File(xmlDir(), file).exists());
		assertEquals("Session deleted", ShadowToast.getTextOfLatestToast());
		assertTrue(item.isFinishing());
	}

	@Test
	public void historyItemWithoutLapsTitleOrNotesHidesTheirRowsAndBackCloses() throws Exception {
		// A file name that does not exist makes the item screen finish during setup.
		assertTrue("a missing file closes the screen", item("1.xml").isFinishing());
		HistoryItemActivity item = item(save(1_700_000_000_000L, "", "", 1500));

		assertEquals("0", text(item, R.id.session_lapnum));
		// With no complete laps, the lap display shows the whole remainder of 1500.
		assertEquals("00:01.500", text(item, R.id.lap_time_display));
		assertEquals(View.GONE, item.findViewById(R.id.title_row).getVisibility());
		assertEquals(View.GONE, item.findViewById(R.id.notes_row).getVisibility());
		assertEquals(0, count(item, R.id.lap_time_list));

		prefs().edit().putString("display_precision", "0").commit();
		// With no fraction digits, 1500 ms shows as 00:01: the half second is dropped, not rounded
		// up.
		assertEquals("00:01", text(item, R.id.session_time_display));

		item.findViewById(R.id.back_button).performClick();
		assertTrue(item.isFinishing());
	}
}
