/*
 * Wraps a private SharedPreferences file that stores the last version code shown, the last view
 * and its navigation resource id, the recently accessed stops and the last general-information
 * update time. Each save method opens an editor, writes one key, or all six stop keys, and commits
 * at once. Each getter supplies its own default when a key is missing.
 */
package com.seldabex.gijonenbus;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GijonEnBusPreferences {

	private static final String PREFS_NAME = "GijonEnBus";
	private static final String LAST_VERSION_CODE_SHOWN = "NewVersionMessage";
	private static final String LAST_GENERAL_INFORMATIN_UPDATE = "LastGeneralInformationUpdate";
	private static final String LAST_VIEW = "LastView";
	private static final String LAST_VIEW_RESOURCE_ID = "LastViewResourceId";
	private static final String LAST_ACCESSED_BUS_STOP_PREFIX = "lastAccessedBusStop";

	private Context context;

	public GijonEnBusPreferences(Context context) {
		this.context = context;
	}

	private SharedPreferences getSharedPreferences() {
		// Every method reopens the same file by name, so separate instances built on any Context
		// of the app see the same values.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public int getLastVersionCodeShown() {
		SharedPreferences settings = getSharedPreferences();
		// -1 means no version code has been saved yet.
		return settings.getInt(LAST_VERSION_CODE_SHOWN, -1);
	}

	/**
	 * Guarda el último código de versión vista
	 */
	public void saveLastVersionCodeShown(int versionCode) {
		SharedPreferences settings = getSharedPreferences();
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(LAST_VERSION_CODE_SHOWN, versionCode);
		// commit writes synchronously before returning, so the value is on disk by the time the
		// caller continues.
		editor.commit();
	}

	public int getLastView() {
		SharedPreferences settings = getSharedPreferences();
		return settings.getInt(LAST_VIEW, 0);
	}

	/**
	 * Guarda la última vista seleccionada por el usuario
	 */
	public void saveLastView(int view) {
		SharedPreferences settings = getSharedPreferences();
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(LAST_VIEW, view);
		editor.commit();
	}

	public int getLastViewResourceId() {
		SharedPreferences settings = getSharedPreferences();
		return settings.getInt(LAST_VIEW_RESOURCE_ID, 0);
	}

	/**
	 * Guarda el último id de recurso de navegación entre vistas seleccionado
	 * por el usuario
	 */
	public void saveLastViewResourceId(int resourceId) {
		SharedPreferences settings = getSharedPreferences();
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(LAST_VIEW_RESOURCE_ID, resourceId);
		editor.commit();
	}

	/**
	 * Writes the manager's current static array under keys "lastAccessedBusStop0" to
	 * "lastAccessedBusStop5", one key per slot.
	 */
	public void saveLastAccessedBusStops() {
		SharedPreferences settings = getSharedPreferences();
		SharedPreferences.Editor editor = settings.edit();

		for (int i = 0; i < LastAccessedBusStopManager
				.getLastAccessedBusStops().length; i++) {
			editor.putInt(
					LAST_ACCESSED_BUS_STOP_PREFIX + i,
					LastAccessedBusStopManager.getLastAccessedBusStops()[i]);
		}

		editor.commit();
	}

	public int getLastAccessedBusStop(int i) {
		SharedPreferences settings = getSharedPreferences();
		// A slot that was never saved reads as -1.
		return settings.getInt(LAST_ACCESSED_BUS_STOP_PREFIX+i, -1);
	}

	/**
	 * Returns null both when no time is stored and when the stored text doesn't match "HH:mm:ss
	 * yyyy-MM-dd".
	 */
	public Date getLastGeneralInformationUpdate() {
		SharedPreferences preferences = getSharedPreferences();
		String dateAsString = preferences.getString(
				LAST_GENERAL_INFORMATIN_UPDATE, null);

		if (dateAsString == null) {
			return null;
		}
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"HH:mm:ss yyyy-MM-dd");
		
		try {
			return simpleDateFormat.parse(dateAsString);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Stores the current device time as text in the same pattern that
	 * getLastGeneralInformationUpdate parses.
	 */
	public void saveLastGeneralInformationUpdate() {
		Date currentDate = new Date();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"HH:mm:ss yyyy-MM-dd");
		String dateAsString = simpleDateFormat.format(currentDate);

		SharedPreferences settings = getSharedPreferences();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(LAST_GENERAL_INFORMATIN_UPDATE, dateAsString);
		editor.commit();
	}

	public void removeLastGeneralInformationUpdate() {
		SharedPreferences settings = getSharedPreferences();
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(LAST_GENERAL_INFORMATIN_UPDATE);
		editor.commit();
	}

}
