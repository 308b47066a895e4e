/*
 * Decides when to ask for a store rating, using two counters in the default shared preferences.
 * appLaunched runs on each launch: it adds one to the launch count and stamps the first launch
 * only once. requestRateDialog compares both counters with the integer resources and, when the
 * prompt is due, shows a three-button dialog. Its handlers either set the done flag or reset the
 * count, and the two methods share nothing but these keys.
 */
package uk.co.galvator.timer.classiclite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

/**
 * Asks the user to rate the app once it has been launched R.integer.appirator_launches_until_prompt
 * times and R.integer.appirator_days_until_prompt days have passed since the first launch. Rating
 * or declining ends the asking; "later" asks again after as many launches more.
 */
public class Appirater {

	private static final String PREF_LAUNCH_COUNT = "appirater_launch_count";
	private static final String PREF_FIRST_LAUNCH = "appirater_first_launch";
	private static final String PREF_DONE = "appirater_done";

	public static void appLaunched(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PREF_LAUNCH_COUNT, prefs.getInt(PREF_LAUNCH_COUNT, 0) + 1);
		// Zero means no first launch is stored yet, so the stamp is written once and later
		// launches keep the original time.
		if (prefs.getLong(PREF_FIRST_LAUNCH, 0) == 0) {
			editor.putLong(PREF_FIRST_LAUNCH, System.currentTimeMillis());
		}
		editor.commit();
	}

	/**
	 * Shows the rate dialog and returns true when it is due, else returns false.
	 */
	public static boolean requestRateDialog(final Activity activity) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		int launches = activity.getResources().getInteger(R.integer.appirator_launches_until_prompt);
		int days = activity.getResources().getInteger(R.integer.appirator_days_until_prompt);
		// An int times a long gives a long, so this cannot overflow: 3 days adds 259,200,000 ms to
		// the first launch. If appLaunched never ran, the base is 0 and the due time has long
		// passed.
		long dueTime = prefs.getLong(PREF_FIRST_LAUNCH, 0) + days * DateUtils.DAY_IN_MILLIS;

		if (prefs.getBoolean(PREF_DONE, false) || prefs.getInt(PREF_LAUNCH_COUNT, 0) < launches
				|| System.currentTimeMillis() < dueTime) {
			return false;
		}

		new AlertDialog.Builder(activity).setTitle(R.string.rate_title)
				.setMessage(R.string.rate_message)
				.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(PREF_DONE, true).commit();
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
						activity.startActivity(intent);
					}
				}).setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only the count is reset, so the first-launch stamp stays and the day
						// condition stays met. The prompt returns after the full number of
						// launches again.
						prefs.edit().putInt(PREF_LAUNCH_COUNT, 0).commit();
					}
				}).setNegativeButton(R.string.rate_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(PREF_DONE, true).commit();
					}
				}).show();
		return true;
	}

}
