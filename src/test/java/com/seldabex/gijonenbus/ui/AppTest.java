package com.seldabex.gijonenbus.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.seldabex.gijonenbus.FavoriteBusStopDataSource;
import com.seldabex.gijonenbus.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import opendata.DataServer;

/**
 * Starts the app as Android does, against the stand-in open-data server serving a folder
 * (stubs/data unless a test says otherwise).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();
    HttpServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * Data ages count from times of day, and the app counts "00:" times as a day later: the tests
     * run in a zone where it is about noon now, far from midnight.
     */
    @Before
    public void startServer() throws Exception {
        int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - utcHour)));
        serve(new File("stubs/data"));
    }

    void serve(File folder) throws Exception {
        stopServer();
        server = DataServer.start(folder, 0);
        System.setProperty("gijonenbus.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
        System.clearProperty("gijonenbus.server");
    }

    /**
     * A copy of stubs/data whose update time is the given minutes ago, with busgijoninfo.json
     * replaced by the given text when it isn't null.
     */
    File data(int minutesAgo, String generalInformation) throws Exception {
        Path sample = Paths.get("stubs/data/doc/transporte");
        Path folder = temporary.newFolder().toPath();
        Path files = Files.createDirectories(folder.resolve("doc/transporte"));
        Date time = new Date(System.currentTimeMillis() - minutesAgo * 60000L);
        Files.writeString(files.resolve("busgijontr.json"), Files.readString(sample.resolve("busgijontr.json"))
                .replace("10:15:30", new SimpleDateFormat("HH:mm:ss").format(time))
                .replace("2026-12-17", new SimpleDateFormat("yyyy-MM-dd").format(time)));
        Files.writeString(files.resolve("busgijoninfo.json"), generalInformation != null
                ? generalInformation : Files.readString(sample.resolve("busgijoninfo.json")));
        return folder.toFile();
    }

    /** A copy of stubs/data whose positions and arrivals are the given text. */
    File positions(String busInformation) throws Exception {
        File folder = data(0, null);
        Files.writeString(folder.toPath().resolve("doc/transporte/busgijontr.json"), busInformation);
        return folder;
    }

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitUntilUpdated();
        return activity;
    }

    void waitUntilUpdated() {
        waitFor(() -> !activity.updating);
    }

    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /**
     * Lets the main looper run for two seconds of layouts, animations and posted work, drawing the
     * screen at each frame as a phone does (drawing drives scrolls such as the drawer's).
     */
    void settle() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    View messageBar() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.message_fragment).getView();
    }

    /** The message bar's text, or null when the bar is hidden. */
    String message() {
        if (messageBar().getVisibility() != View.VISIBLE) {
            return null;
        }
        return ((MessageFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.message_fragment)).getMesssage().toString();
    }

    boolean isFavorite(int stop) {
        FavoriteBusStopDataSource favourites = new FavoriteBusStopDataSource(activity);
        favourites.open();
        boolean favourite = favourites.isFavorite(stop);
        favourites.close();
        return favourite;
    }

    MenuItem menuItem(int id) {
        return ((NavigationView) find(R.id.navigation_view)).getMenu().findItem(id);
    }

    <T extends View> T find(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of a view's visible TextViews, depth first. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
