package com.seldabex.gijonenbus.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.seldabex.gijonenbus.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import opendata.DataServer;

/**
 * Starts the app under Robolectric as Android starts it (the launcher activity, GijonEnBusApp as
 * application) against the stand-in open-data server on 127.0.0.1, waits until the data has
 * loaded, prints what the screen shows and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        HttpServer server = DataServer.start(new File("stubs/data"), 0);
        System.setProperty("gijonenbus.server", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            for (int i = 0; i < 1200 && activity.updating; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog: " + shadowOf(dialog).getMessage());
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.tool_bar)).getTitle());
            View messageBar = activity.getSupportFragmentManager().findFragmentById(R.id.message_fragment).getView();
            if (messageBar.getVisibility() == View.VISIBLE) {
                System.out.println("Message bar: " + texts(messageBar));
            }
            View list = activity.getSupportFragmentManager().findFragmentById(R.id.stop_list_fragment).getView();
            if (list.getVisibility() == View.VISIBLE) {
                System.out.println("Update time: " + ((TextView) list.findViewById(R.id.update_time)).getText());
                System.out.println("List: " + ((TextView) list.findViewById(R.id.title)).getText()
                        + " " + texts(list.findViewById(R.id.empty_view)));
                ListView listView = list.findViewById(R.id.stop_list);
                for (int i = 0; i < listView.getChildCount(); i++) {
                    System.out.println("  " + texts(listView.getChildAt(i)));
                }
            } else {
                System.out.println("Map shown");
            }
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screen.png");
        } finally {
            server.stop(0);
        }
    }

    /** The texts of a view's visible TextViews, depth first. */
    private static List<String> texts(View view) {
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
