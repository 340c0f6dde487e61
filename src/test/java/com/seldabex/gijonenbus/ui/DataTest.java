/*
 * Tests of downloading, saving, parsing, refreshing and error reporting, run against the HTTP
 * server that AppTest points the app at. Each test picks the data it serves with serve(), data()
 * or positions(), or with handlers of its own. It then launches with start() and polls the main
 * looper with waitFor or waitUntilUpdated before asserting. The expected counts come from the
 * sample files under stubs/data: 10 stops, 6 bus positions, and path "3-1" with 6 stops.
 */
package com.seldabex.gijonenbus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import androidx.appcompat.widget.Toolbar;

import com.seldabex.gijonenbus.BusStop;
import com.seldabex.gijonenbus.GeneralInformationFile;
import com.seldabex.gijonenbus.GijonBusData;
import com.seldabex.gijonenbus.GijonEnBusPreferences;
import com.seldabex.gijonenbus.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DataTest extends AppTest {

    @Test
    public void firstStartDownloadsSavesAndParsesEverything() throws Exception {
        start();
        String sample = Files.readString(Paths.get("stubs/data/doc/transporte/busgijoninfo.json"));
        // The saved general information must match the downloaded sample file exactly.
        assertEquals(sample, GeneralInformationFile.read(activity));
        // A recorded update time is what lets a later start read the saved file instead of
        // downloading again.
        assertNotNull(new GijonEnBusPreferences(activity).getLastGeneralInformationUpdate());

        GijonBusData data = activity.gijonBusData;
        assertEquals(10, data.getBusStops().size());
        assertEquals(6, data.getBusPaths().get("3-1").getBusStops().size());
        assertEquals(100, data.getBusPaths().get("3-1").getHeader().getId());
        assertEquals(6, data.getBusPositions().size());
        assertEquals(3, data.getBusStops().get(102).getArrivals().size());
        // The expected text is built from the time and date strings in the sample busgijontr.json,
        // passed through formatDate.
        assertEquals("Última actualización a las " + GijonBusData.formatDate("10:15:30 2026-12-17"),
                text(R.id.update_time));
        ListAdapter suggestions = ((AutoCompleteTextView) find(R.id.autocomplete_bus_stop)).getAdapter();
        // The suggestions hold one entry per stop, in the form "id NAME".
        assertEquals(10, suggestions.getCount());
        boolean found = false;
        for (int i = 0; i < suggestions.getCount(); i++) {
            // The |= keeps found true once any entry matches, whatever the later entries are.
            found |= suggestions.getItem(i).equals("102 PLAZA DEL CARMEN");
        }
        assertTrue(found);
    }

    @Test
    public void secondStartTheSameDayReadsTheSavedFile() throws Exception {
        start();
        // The new folder holds only busgijontr.json, so the stop data can come only from the file
        // saved by the first start.
        File onlyPositions = temporary.newFolder();
        File files = new File(onlyPositions, "doc/transporte");
        files.mkdirs();
        Files.copy(Paths.get("stubs/data/doc/transporte/busgijontr.json"), files.toPath().resolve("busgijontr.json"));
        serve(onlyPositions);

        // A fresh GijonBusData is built on the existing activity, so the load does not depend on
        // any state already held in activity.gijonBusData.
        GijonBusData data = new GijonBusData(activity.getApplicationContext());
        data.getAllInformation(activity);
        waitFor(() -> data.getBusPositions() != null && !data.getLastUpdateTime().startsWith("["));
        assertEquals(10, data.getBusStops().size());
        assertEquals(6, data.getBusPositions().size());
    }

    @Test
    public void refreshFetchesPositionsOnlyAndOnResumeWhenOld() throws Exception {
        // Data stamped as updated now, so the resume below sees nothing old enough to refresh.
        serve(data(0, null));
        start();
        HashMap<Integer, BusStop> stops = activity.gijonBusData.getBusStops();
        controller.pause().resume();
        // With fresh data, a pause and resume does not start an update.
        assertFalse(activity.updating);

        File fiveMinutesOld = new File(data(5, null), "doc/transporte/busgijontr.json");
        AtomicInteger requests = new AtomicInteger();
        // Each request for the general information adds 1000. Any such request would push the
        // count far from the 1 or 2 expected, so the test shows that only positions are fetched.
        server.createContext("/doc/transporte/busgijoninfo.json", exchange -> {
            requests.addAndGet(1000);
            exchange.sendResponseHeaders(404, -1);
        });
        server.createContext("/doc/transporte/busgijontr.json", exchange -> {
            requests.incrementAndGet();
            // Serves positions whose update time is five minutes back.
            exchange.sendResponseHeaders(200, fiveMinutesOld.length());
            Files.copy(fiveMinutesOld.toPath(), exchange.getResponseBody());
            exchange.close();
        });
        Menu menu = ((Toolbar) find(R.id.tool_bar)).getMenu();
        menu.performIdentifierAction(R.id.action_update, 0);
        View spinner = menu.findItem(R.id.action_update).getActionView();
        assertTrue(spinner instanceof ImageView);
        assertNotNull(spinner.getAnimation());
        // A second tap while the spinner is showing must not start another download. requests
        // stays at 1 below.
        menu.performIdentifierAction(R.id.action_update, 0);
        waitUntilUpdated();
        assertEquals(1, requests.get());
        // The action view is removed once the update ends, so the static icon comes back.
        assertNull(menu.findItem(R.id.action_update).getActionView());
        // Same instance: the refresh left the stop map untouched and replaced only the positions.
        assertSame(stops, activity.gijonBusData.getBusStops());
        // The data is now five minutes old, and the message bar reports that age.
        assertTrue(message().endsWith(" 5 minutos."));

        controller.pause().resume();
        // The positions are now five minutes old, so this resume starts an update and makes the
        // second request.
        assertTrue(activity.updating);
        waitUntilUpdated();
        assertEquals(2, requests.get());
    }

    @Test
    public void messageBarShowsErrorsAndWarningsAndCloses() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the app reports no connection before trying the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start();
        assertEquals("No hay conexión a Internet", message());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The port of the server just stopped has no listener, so the connection is refused and
        // the app shows bad_code_error.
        int closedPort = server.getAddress().getPort();
        stopServer();
        System.setProperty("gijonenbus.server", "http://127.0.0.1:" + closedPort);
        start();
        assertEquals(activity.getString(R.string.bad_code_error), message());

        // Truncated JSON for the general information makes parsing fail.
        serve(data(0, "{\"lineas\":{\"linea\":[{\"idlinea\":"));
        start();
        assertEquals(activity.getString(R.string.parsing_error), message());
        // A file that failed to parse leaves no update time behind, so it is not treated as
        // current data.
        assertNull(new GijonEnBusPreferences(activity).getLastGeneralInformationUpdate());

        // Data 180 minutes old is reported as " 3 horas.".
        serve(data(180, null));
        start();
        assertEquals(activity.getString(R.string.old_information) + " 3 horas.", message());
        find(R.id.message_button).performClick();
        assertEquals(View.GONE, messageBar().getVisibility());
    }

    /**
     * The server holds the first request past the app's 60 s read timeout, then serves the
     * sample files: the second attempt asks for the general information again and loads it.
     */
    @Test
    public void aTimeoutOnTheGeneralInformationMovesOnToTheSecondAttempt() throws Exception {
        // Counts requests for busgijoninfo.json across the handler threads.
        AtomicInteger generalRequests = new AtomicInteger();
        // Released by the first request that gets an answer, which tells the test the app has
        // moved on past the held request.
        CountDownLatch nextRequest = new CountDownLatch(1);
        // A cached pool gives each exchange its own thread, so the held request does not block the
        // ones that follow.
        ExecutorService executor = Executors.newCachedThreadPool();
        stopServer();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            Path file = Paths.get("stubs/data" + exchange.getRequestURI().getPath());
            // Only the first request for the general information is held. Every other request is
            // answered from the file under stubs/data at the request's path.
            if (file.endsWith("busgijoninfo.json") && generalRequests.incrementAndGet() == 1) {
                try {
                    nextRequest.await(90, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            } else {
                nextRequest.countDown();
                exchange.sendResponseHeaders(200, Files.size(file));
                Files.copy(file, exchange.getResponseBody());
            }
            // The held exchange is closed without sending any response.
            exchange.close();
        });
        server.start();
        System.setProperty("gijonenbus.server", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            // The test thread waits for the next request before polling for the end of the update.
            nextRequest.await(90, TimeUnit.SECONDS);
            waitUntilUpdated();
        } finally {
            // shutdownNow interrupts any handler still waiting on the latch, so no thread outlives
            // the test.
            executor.shutdownNow();
        }
        // Exactly two requests: the held one and the retry that loaded.
        assertEquals(2, generalRequests.get());
        assertEquals(10, activity.gijonBusData.getBusStops().size());
        assertEquals("Última actualización a las " + GijonBusData.formatDate("10:15:30 2026-12-17"),
                text(R.id.update_time));
    }
}
