/*
 * Runs app-wide startup once per process by handing the application context to AppInitializer.
 */
package uk.co.galvator.timer.split;

import startup.AppInitializer;

import android.app.Application;

public class StopwatchApplication extends Application {


	@Override
	public void onCreate() {
		super.onCreate();
		AppInitializer.initialize(this.getApplicationContext());

	}

}
