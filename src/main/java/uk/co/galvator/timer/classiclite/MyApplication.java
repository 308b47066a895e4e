/*
 * Application subclass whose startup only runs the platform's own onCreate.
 */
package uk.co.galvator.timer.classiclite;

import android.app.Application;

public class MyApplication extends Application implements Globals {

	@Override
	public void onCreate() {
		super.onCreate();

	}
}
