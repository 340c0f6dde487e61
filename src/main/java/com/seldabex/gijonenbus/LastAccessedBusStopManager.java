/*
 * Keeps a static, most-recent-first list of six bus stop numbers shared by the whole process, and
 * persists it through GijonEnBusPreferences after each change. Moving a stop to the front shifts
 * the entries before it down by one, and removing a stop shifts the later entries up.
 * initializeLastAccessedBusStops fills the list from saved values.
 */
package com.seldabex.gijonenbus;

import android.content.Context;

public class LastAccessedBusStopManager {

	/**
	 * Starts with distinct negative placeholders, which are replaced once saved values are loaded.
	 */
	private static int lastAccessedBusStops[] = { -1, -2, -3, -4, -5, -6 };

	public static void updateLastAccessedBusStops(int busStopNumber,
			Context context) {
		// Starting from [5, 7, 9, -4, -5, -6] and visiting 9, the loop shifts 5 and 7 down and
		// stops at 9, and then the first slot gets 9, giving [9, 5, 7, -4, -5, -6]. A stop not in
		// the list pushes the last entry out.
		int i = 0;
		int currentBusStopNumber = lastAccessedBusStops[i];

		// Shift the entries one place down until the bus stop or the end is reached
		while (!(i == lastAccessedBusStops.length - 1 || currentBusStopNumber == busStopNumber)) {
			i++;
			int nextBusStopNumber = lastAccessedBusStops[i];
			lastAccessedBusStops[i] = currentBusStopNumber;
			currentBusStopNumber = nextBusStopNumber;
		}

		lastAccessedBusStops[0] = busStopNumber;

		GijonEnBusPreferences gijonEnBusPreferences = new GijonEnBusPreferences(
				context.getApplicationContext());
		gijonEnBusPreferences.saveLastAccessedBusStops();
	}

	public static int[] getLastAccessedBusStops() {
		return lastAccessedBusStops;
	}

	public static void initializeLastAccessedBusStops(
			int lastAccessedBusStopsInitialValues[]) {
		// Copies exactly six values, so the source array needs at least that many.
		System.arraycopy(lastAccessedBusStopsInitialValues, 0,
				lastAccessedBusStops, 0, lastAccessedBusStops.length);
	}

	/**
	 * Each entry from the match onward takes the next one's value and the last slot becomes -1, so
	 * removing 5 from [9, 5, 7, …] gives [9, 7, …, -1]. Preferences are written only when the stop
	 * was found.
	 */
	public static void removeBusStop(int busStopNumber, Context context) {
		boolean deleteBusStop = false;

		for (int i = 0; i < lastAccessedBusStops.length; i++) {
			if (lastAccessedBusStops[i] == busStopNumber) {
				deleteBusStop = true;
			}

			if (deleteBusStop) {
				if (i == lastAccessedBusStops.length - 1) {
					lastAccessedBusStops[i] = -1;
				} else {
					lastAccessedBusStops[i] = lastAccessedBusStops[i + 1];
				}
			}
		}

		if (deleteBusStop) {
			GijonEnBusPreferences gijonEnBusPreferences = new GijonEnBusPreferences(
					context.getApplicationContext());
			gijonEnBusPreferences.saveLastAccessedBusStops();
		}
	}
}
