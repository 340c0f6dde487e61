/*
 * Fetches the city's bus data on a background AsyncTask and keeps it in maps of stops, lines,
 * paths and positions for the activity to read. getAllInformation loads general information, from
 * a recent cached file or the server, and then the positions; updateBusPositions clears stop
 * arrivals and loads only positions. The background step walks the paired URL arrays by one shared
 * index and moves to the next index only on a socket timeout. Any other failure is recorded as an
 * error code, which onPostExecute shows before it calls onInformationReady. The task writes the
 * outer fields directly, so the activity should read them from that callback onward. The
 * constructor also loads the recently accessed stops from preferences into their static list.
 */
package com.seldabex.gijonenbus;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.seldabex.gijonenbus.ui.GijonEnBusActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class GijonBusData {

	/**
	 * Both URL arrays are indexed by the same attempt counter, and doInBackground takes the
	 * attempt count from this array, so the two arrays must have the same length.
	 */
	private final static String URL_POSITIONS[] = {
			"https://datos.gijon.es/doc/transporte/busgijontr.json",
			"http://195.235.57.63/doc/transporte/busgijontr.json" };

	private final static String URL_GENERAL_INFO[] = {
			"https://datos.gijon.es/doc/transporte/busgijoninfo.json",
			"http://195.235.57.63/doc/transporte/busgijoninfo.json" };

	/**
	 * The system property gijonenbus.server (like "http://127.0.0.1:8765") replaces the scheme and
	 * host of both URL arrays; without it the URLs are used as written.
	 */
	private static URL url(String address) throws MalformedURLException {
		String server = System.getProperty("gijonenbus.server");
		// When the property is set, only the path of the address is kept and appended to the
		// property value; any query in the address is dropped.
		return server == null ? new URL(address) : new URL(server + new URL(address).getPath());
	}

	private Context context;
	
	public final static int ALL_INFORMATION = 0;
	public final static int GENERAL_INFORMATION = 1;
	public final static int BUS_INFORMATION = 2;

	/**
	 * These maps are null until the first task run. Each general-information run replaces the
	 * line, path and stop maps with new empty ones before downloading.
	 */
	private HashMap<Integer, BusStop> busStops = null;
	private HashMap<Integer, BusLine> busLines = null;
	private HashMap<String, BusPath> busPaths = null;
	private HashMap<String, BusPosition> busPositions = null;
	/**
	 * This value is kept until a position parse succeeds. It doesn't match the date pattern, so
	 * ageOfUpdateInformationInSec returns 0 for it and no age warning is shown.
	 */
	private String lastUpdateTime = "[desconocido]";
	/**
	 * This is the index into both URL arrays. It is reset to 0 at the start of each doInBackground
	 * and raised only after a timeout.
	 */
	private int attempt;

	public GijonBusData(Context context) {
		this.context = context;
		initializeLastAccessedBusStops();
	}

	/**
	 * Copies the saved stops into the manager's static array; slots that were never saved come
	 * back as -1. The array length follows the manager's array, which holds six entries.
	 */
	private void initializeLastAccessedBusStops() {
		int lastAccessedBusStops[] = new int[LastAccessedBusStopManager
				.getLastAccessedBusStops().length];
		GijonEnBusPreferences preferences = new GijonEnBusPreferences(context);

		for (int i = 0; i < LastAccessedBusStopManager.getLastAccessedBusStops().length; i++) {
			lastAccessedBusStops[i] = preferences.getLastAccessedBusStop(i);
		}

		LastAccessedBusStopManager
				.initializeLastAccessedBusStops(lastAccessedBusStops);
	}

	/**
	 * Builds a new client on each call, with a 20 s connect and a 60 s read timeout. It returns
	 * the body stream unread, so the caller's parser does the reading. Timeouts are rethrown as
	 * they are so the task can retry; a non-successful status closes the response, and that case
	 * and any other failure surface as BadHttpCodeException.
	 */
	private InputStream getResponse(URL url) throws IOException,
			BadHttpCodeException {
		OkHttpClient client = new OkHttpClient.Builder()
				.connectTimeout(20, TimeUnit.SECONDS)
				.readTimeout(60, TimeUnit.SECONDS).build();

		Log.d("GijonEnBus", "Trying URL: " + url);

		InputStream result = null;

		try {

			Request request = new Request.Builder().url(url).build();
			Response response = client.newCall(request).execute();
			if (!response.isSuccessful()) {
				response.close();
				throw new BadHttpCodeException();
			}
			ResponseBody body = response.body();
			result = body.byteStream();

		} catch (SocketTimeoutException e) {
			Log.d("GijonEnBus", "Timeout in getResponse()");
			throw e;
		} catch (BadHttpCodeException e) {
			throw e;
		} catch (Exception e) {
			Log.d("GijonEnBus", e.getLocalizedMessage());
			throw new BadHttpCodeException();
		}

		return result;
	}

	private class GetInformationTask extends AsyncTask<Void, String, Void> {
		/**
		 * Only one code is held in error, so a later failure overwrites an earlier one, and the
		 * code stays set for the rest of this task's run.
		 */
		static final int NO_ERROR = 0;
		static final int GENERAL_INFORMATION_NETWORK_ERROR = 1;
		static final int BUS_POSITIONS_NETWORK_ERROR = 2;
		static final int FILE_ERROR = 3;
		static final int PARSING_ERROR = 4;
		static final int OUT_OF_MEMORY_ERROR = 5;
		static final int BAD_HTTP_CODE_ERROR = 6;
		static final int TIMEOUT_ERROR = 7;

		/**
		 * oldInformation compares this value against seconds, while showOldInformationWarning
		 * compares it against minutes.
		 */
		private final static int BIG_DIFFERENCE_IN_TIME_IN_SEC = 120;

		int error = NO_ERROR;

		private GijonEnBusActivity activity;
		private int informationToGet;

		public GetInformationTask(GijonEnBusActivity activity,
				int informationToGet) {
			this.activity = activity;
			this.informationToGet = informationToGet;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (GijonEnBusApp.debug) {
				String message = context.getString(R.string.downloading);
				activity.showInfoMessage(message);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Each pass reruns every requested step against the URL at index attempt. With two
			// URLs there are at most two passes, and TIMEOUT_ERROR is set only if both end in a
			// SocketTimeoutException. Network and parse errors are recorded inside the steps, and
			// the pass then reaches the return normally.
			int numAttempts = URL_POSITIONS.length;
			attempt = 0;

			while (attempt < numAttempts) {
				try {
					if (informationToGet == ALL_INFORMATION
							|| informationToGet == GENERAL_INFORMATION) {
						obtainAndParseGeneralInformation();
					}

					if (informationToGet == ALL_INFORMATION
							|| informationToGet == BUS_INFORMATION) {
						obtainAndParsePositions();
					}

					return null;

				} catch (SocketTimeoutException e) {
					Log.d("GijonEnBus", "Timeout in doInBackground. ");
					attempt++;
				} catch (OutOfMemoryError e) {
					error = OUT_OF_MEMORY_ERROR;
					return null;
				}
			}

			error = TIMEOUT_ERROR;
			return null;
		}

		private void obtainAndParseGeneralInformation()
				throws SocketTimeoutException {
			// The maps are replaced before the download starts, so a failed run leaves empty maps
			// rather than the previous data.
			busLines = new HashMap<Integer, BusLine>();
			busPaths = new HashMap<String, BusPath>();
			busStops = new HashMap<Integer, BusStop>();

			InputStream generalInfo = null;

			try {
				generalInfo = obtainGeneralInformation();
			} catch (SocketTimeoutException e) {
				throw e;
			} catch (IOException e) {

				error = GENERAL_INFORMATION_NETWORK_ERROR;
				return;
			} catch (BadHttpCodeException e) {
				error = BAD_HTTP_CODE_ERROR;
				return;
			}

			parseGeneralInformation(generalInfo);
		}

		private InputStream obtainGeneralInformation() throws IOException,
				BadHttpCodeException {
			boolean useFile = false;
			InputStream stream = null;

			// A cached file is used only when it is recent and its stream opens. Otherwise the
			// data is downloaded, saved to the file and read back from it. If saving or reopening
			// throws, the server is asked again rather than reusing serverStream.
			if (GeneralInformationFile.isRecent(context)) {
				String message = context
						.getString(R.string.reading_general_information);
				publishProgress(message);

				stream = GeneralInformationFile.getInputStream(context);
				useFile = (stream != null);
			}

			if (!useFile) {
				String message = context
						.getString(R.string.downloading_general_information);
				publishProgress(message);

				InputStream serverStream = obtainGeneralInformationFromServer();

				try {
					GeneralInformationFile.save(context, serverStream);
					stream = GeneralInformationFile.getInputStream(context);
				} catch (Exception e) {
					Log.d("GijonBusData", "Error writting file", e);
					stream = obtainGeneralInformationFromServer();
				}

			}

			return stream;
		}

		private void invalidateGeneralInformationFile() {
			GijonEnBusPreferences preferences = new GijonEnBusPreferences(
					context);
			preferences.removeLastGeneralInformationUpdate();
		}

		/**
		 * Both a timeout and any other parse failure remove the stored general-information update
		 * time. A timeout is then rethrown so doInBackground tries the next URL.
		 */
		private void parseGeneralInformation(InputStream generalInfoInputStream)
				throws SocketTimeoutException {
			try {
				String message = context
						.getString(R.string.analyzing_general_information);
				publishProgress(message);

				GeneralInformationParser generalInformationParser = new GeneralInformationParser(
						busLines, busPaths, busStops);
				generalInformationParser
						.parseGeneralInformation(generalInfoInputStream);

			} catch (SocketTimeoutException e) {
				invalidateGeneralInformationFile();
				throw e;
			} catch (Exception e) {
				error = PARSING_ERROR;
				Log.d("GijonBusData",
						"Error parsing general information: " + e.getMessage(),
						e);
				invalidateGeneralInformationFile();
			}
		}

		private InputStream obtainGeneralInformationFromServer()
				throws IOException, BadHttpCodeException {
			URL url = url(URL_GENERAL_INFO[attempt]);

			return getResponse(url);
		}

		private void obtainAndParsePositions() throws SocketTimeoutException {
			// Starts from an empty map, so a network failure leaves no positions from a previous
			// run.
			busPositions = new HashMap<String, BusPosition>();

			String message = context
					.getString(R.string.downloading_bus_information);
			publishProgress(message);

			InputStream response = null;
			try {
				URL url = url(URL_POSITIONS[attempt]);
				response = getResponse(url);

			} catch (SocketTimeoutException e) {
				throw e;
			} catch (IOException e) {
				error = BUS_POSITIONS_NETWORK_ERROR;
				return;
			} catch (BadHttpCodeException e) {
				error = BAD_HTTP_CODE_ERROR;
				return;
			}

			try {

				message = context.getString(R.string.analyzing_bus_information);
				publishProgress(message);

				HashMap<String, BusPosition> positions = new HashMap<String, BusPosition>();
				BusInformationParser busInformationParser = new BusInformationParser(
						positions, busLines, busPaths, busStops);

				// The map is published before parsing, so a parse that throws partway leaves the
				// entries parsed so far. lastUpdateTime changes only when parsing completes.
				busPositions = positions;
				busInformationParser.parseBusInformation(response);
				lastUpdateTime = busInformationParser.getLastUpdateTime();
			} catch (SocketTimeoutException e) {
				throw e;
			} catch (Exception e) {
				error = PARSING_ERROR;
				Log.d("GijonBusData",
						"Error parsing bus information: " + e.getMessage(), e);
			}
		}

		@SuppressWarnings("unused")
		private String readPositionsFromFile() {
			String result = "";

			try {
				AssetManager assetManager = context.getAssets();
				InputStream inputStream = assetManager
						.open("busgijontr.json");

				BufferedReader in = new BufferedReader(new InputStreamReader(
						inputStream));

				StringBuilder buf = new StringBuilder();
				String line = in.readLine();
				while (line != null) {
					buf.append(line);
					line = in.readLine();
				}

				result = buf.toString();

			} catch (Exception e) {

				error = BUS_POSITIONS_NETWORK_ERROR;
				result = null;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			activity.hideMessages();

			switch (error) {
			case NO_ERROR:
				break;
			case GENERAL_INFORMATION_NETWORK_ERROR:
				showMessage(R.string.general_information_network_error);
				break;
			case BUS_POSITIONS_NETWORK_ERROR:
				showMessage(R.string.bus_positions_network_error);
				break;
			case FILE_ERROR:
				showMessage(R.string.file_error);
				return;
			case PARSING_ERROR:
				showMessage(R.string.parsing_error);
				break;
			case OUT_OF_MEMORY_ERROR:
				showMessage(R.string.out_of_memory_error);
				break;
			case BAD_HTTP_CODE_ERROR:
				showMessage(R.string.bad_code_error);
				break;
			case TIMEOUT_ERROR:
				showMessage(R.string.timeout_error);
				break;
			}

			if (oldInformation()) {
				showOldInformationWarning();
			}

			activity.onInformationReady(informationToGet);
		}

		private void showMessage(int messageId) {
			String message = context.getString(messageId);
			activity.showErrorMessage(message);
		}

		private void showOldInformationWarning() {
			// The age is shown in minutes when it is under 120 minutes, otherwise in whole hours:
			// 300 s gives "5 minutos." and 9000 s (150 minutes) gives "2 horas.".
			long ageInSec = ageOfUpdateInformationInSec();
			String age = null;

			if (ageInSec / 60 < BIG_DIFFERENCE_IN_TIME_IN_SEC) {
				age = (ageInSec / 60) + " minutos.";
			} else {
				age = (ageInSec / 3600) + " horas.";
			}

			String message = context.getString(R.string.old_information) + " "
					+ age;
			activity.showWarningMessage(message);
		}

		private boolean oldInformation() {
			// The data counts as old once the last update is more than 120 seconds behind the
			// device clock.
			return (ageOfUpdateInformationInSec() > BIG_DIFFERENCE_IN_TIME_IN_SEC);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);

			if (GijonEnBusApp.debug) {
				activity.showInfoMessage(values[0]);
			}
		}

	}

	public HashMap<Integer, BusStop> getBusStops() {
		return busStops;
	}

	public HashMap<String, BusPosition> getBusPositions() {
		return busPositions;
	}

	public HashMap<String, BusPath> getBusPaths() {
		return busPaths;
	}

	public void getAllInformation(GijonEnBusActivity activity) {
		new GetInformationTask(activity, ALL_INFORMATION).execute();
	}

	/**
	 * Measures the time between lastUpdateTime, read with the pattern "HH:mm:ss yyyy-MM-dd", and
	 * the current clock, in whole seconds. Text that can't be parsed gives 0.
	 */
	public long ageOfUpdateInformationInSec() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"HH:mm:ss yyyy-MM-dd");
		Date date;
		try {
			date = simpleDateFormat.parse(lastUpdateTime);
		} catch (Exception e) {
			return 0;
		}

		Date currentDate = new Date();

		long lastUpdateTimeInSec = date.getTime() / 1000;
		long currentTimeInSec = currentDate.getTime() / 1000;

		if (lastUpdateTime.startsWith("00:")) {
			// Update times starting at "00:" are counted as one day later
			lastUpdateTimeInSec += 86400;
		}

		return currentTimeInSec - lastUpdateTimeInSec;
	}

	/**
	 * Clears the arrivals on every known stop before the positions-only task starts. If general
	 * information has never been loaded, the stop map is null and the reset does nothing.
	 */
	public void updateBusPositions(GijonEnBusActivity activity) {
		resetArrivals();
		new GetInformationTask(activity, BUS_INFORMATION).execute();
	}

	public String getLastUpdateTime() {
		return lastUpdateTime;
	}

	void resetArrivals() {
		if (getBusStops() == null) {
			return;
		}

		for (BusStop busStop : getBusStops().values()) {
			busStop.resetArrivals();
		}
	}

	/**
	 * Rewrites "HH:mm:ss yyyy-MM-dd" text as hours, minutes, weekday, day and short month in the
	 * default locale. Input that can't be parsed is returned unchanged.
	 */
	public static String formatDate(String date) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"HH:mm:ss yyyy-MM-dd");
		Date d = null;

		try {
			d = simpleDateFormat.parse(date);
		} catch (Exception e) {
			return date;
		}

		simpleDateFormat = new SimpleDateFormat("HH:mm 'del' E d 'de' MMM");

		return simpleDateFormat.format(d);

	}

	public String getLastUpdateTimeFormated() {
		return formatDate(lastUpdateTime);
	}
}
