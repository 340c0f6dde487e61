/*
 * An Application that creates one GijonBusData from the application context on first request and
 * returns that same instance every time after.
 */
package com.seldabex.gijonenbus;

import android.app.Application;

public class GijonEnBusApp extends Application {
	
	public static boolean debug = false;

	private GijonBusData gijonBusData = null;

	public GijonBusData getGijonBusData() {
		if (gijonBusData == null) {
			gijonBusData = new GijonBusData(
					getApplicationContext());
		}

		return gijonBusData;
	}

}
