/*
 * Writes debug-log lines only when GijonEnBusApp.debug is set. Each line is prefixed with the
 * seconds since the first logged call and the seconds since the previous one, both kept in static
 * fields.
 */
package com.seldabex.gijonenbus;

import android.util.Log;

import java.util.Calendar;

public class Logger {

	private static long initialTimeMs;
	private static long previousTimeMs;
	private static Calendar calendar;

	public static void log(String message) {
		if (!GijonEnBusApp.debug) {
			return;
		}

		if (calendar == null) {
			initialization();
		}
		
		String logMsg = "GijonEnBus: " + getCurrentTime() + message;
		Log.d("GijonEnBus", logMsg);
	}

	private static String getCurrentTime() {
		calendar = Calendar.getInstance();
		long currentTime = calendar.getTimeInMillis();
		// The first call prints "[0.0 / 0.0] ", and a call 1500 ms later prints "[1.5 / 1.5] ".
		float timeSinceInitializationInSeconds = (currentTime - initialTimeMs)/1000f;
		float timeSincePreviousCallInSeconds = (currentTime - previousTimeMs)/1000f;
		previousTimeMs = currentTime;
		return "[" + timeSinceInitializationInSeconds + " / " + timeSincePreviousCallInSeconds + "] ";
	}

	private static void initialization() {
		calendar = Calendar.getInstance();
		// Both times start at the same instant, so the first interval since the previous call is
		// measured from initialization.
		previousTimeMs = initialTimeMs = calendar.getTimeInMillis();
	}

}
