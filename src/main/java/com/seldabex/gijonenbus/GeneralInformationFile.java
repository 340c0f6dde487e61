package com.seldabex.gijonenbus;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

/********************************************************************************
 GeneralInformationFile reads from and saves the data received from the server
 in a local file.
 *********************************************************************************/

public class GeneralInformationFile {
    /**
     * Both save overloads and both readers share this one file, and each save overwrites it.
     */
    private static final String INFO_FILE_NAME = "busgijoninfo.json";


    /*
        reads the bus lines data from the local file
    */
    public static String read(Context context) {
        // Returns null on any failure, including a missing file.
        String busLinesData;

        try (FileInputStream fis = context.openFileInput(INFO_FILE_NAME)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] inputBuffer = new byte[2 * 1024 * 1024];
            int length;
            while ((length = fis.read(inputBuffer)) != -1) {
                bytes.write(inputBuffer, 0, length);
            }
            busLinesData = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            busLinesData = null;
            Log.d("GijonEnBus", "Exception while reading General Information File:" + ex.getMessage());
        }

        return busLinesData;
    }

    /*
        save the bus lines data from the string provided to a local file
    */
    public static void save(Context context, String busLinesData) throws IOException {
        FileOutputStream fos = context.openFileOutput(INFO_FILE_NAME, Context.MODE_PRIVATE);
        // Unlike the stream overload, this does not record an update time, so it does not affect
        // isRecent.
        fos.write(busLinesData.getBytes());
        fos.close();
    }

    private static void saveUpdateTime(Context context) {
        GijonEnBusPreferences preferences = new GijonEnBusPreferences(context);
        preferences.saveLastGeneralInformationUpdate();
    }

    /*
        verifies that the bus lines data file stored locally is recent.
        We will consider that the bus lines file is recent if last update was done
        within the same day as this check.
    */
    public static boolean isRecent(Context context) {
        Date lastUpdate;
        /* get last update time */
        GijonEnBusPreferences preferences = new GijonEnBusPreferences(context);
        // Null when no update was ever recorded, which counts as not recent.
        lastUpdate = preferences.getLastGeneralInformationUpdate();
        if (lastUpdate == null)
            return false;
        Calendar now = Calendar.getInstance();
        Calendar updateTime = Calendar.getInstance();
        updateTime.setTime(lastUpdate);
        /* check if stored file was updated today */
        return sameDay(updateTime, now);
    }

    /**
     * Compares calendar days in the default time zone. For example, Dec 31 and Jan 1 share no day
     * of year or year, so they differ even minutes apart.
     */
    private static boolean sameDay(Calendar cal1, Calendar cal2) {
        return (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR));
    }

    /* gets an input stream to read data from the local file */
    public static InputStream getInputStream(Context context) {
        // Returns null when the file does not exist. Otherwise the caller owns and must close the
        // stream.
        InputStream inputStream;
        try {
            inputStream = context.openFileInput(INFO_FILE_NAME);
        } catch (FileNotFoundException e) {
            inputStream = null;
            Log.d("GeneralInformationFile", "Error reading general information", e);
        }
        return inputStream;
    }

    /* saves the incoming stream into a local file */
    public static void save(Context context, InputStream is) throws IOException {
        // Opening in MODE_PRIVATE truncates the existing file before anything is copied.
        FileOutputStream fos = context.openFileOutput(INFO_FILE_NAME, Context.MODE_PRIVATE);
        try {
            byte[] buffer = new byte[512];
            int length;
            while ((length = is.read(buffer)) != -1) {
                fos.write(buffer, 0, length);
            }
            // Recorded only after the whole stream was copied. If reading or writing throws, the
            // time is not saved, although the old file was already truncated.
            saveUpdateTime(context);
        } finally {
            fos.close();
        }
    }
}
