/*
 * Runs the app through AppTest's helpers and then reports the screen it reaches. start() blocks
 * until the first data load ends. Any dialog that is showing is accepted before settle(), so the
 * text and the picture come from the main screen. The stop-list fragment's visibility decides
 * whether list rows or the word "Map shown" are printed. The decor view is then drawn into a
 * bitmap at its laid-out size and saved as a PNG.
 */
package com.seldabex.gijonenbus.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.seldabex.gijonenbus.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app under Robolectric as Android starts it (the launcher activity, GijonEnBusApp as
 * application) against the stand-in open-data server on 127.0.0.1 (see AppTest), waits until the
 * data has loaded, prints what the screen shows and writes it to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    @Test
    public void showScreen() throws Exception {
        start();
        // Returns null when no AlertDialog has been shown, for example on a start after the
        // welcome has been seen.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getMessage());
            // Pressing the positive button closes the dialog. The settle() that follows lets its
            // dismissal run before anything is read.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        settle();
        System.out.println("Toolbar: " + ((Toolbar) find(R.id.tool_bar)).getTitle());
        if (message() != null) {
            System.out.println("Message bar: " + message());
        }
        View list = activity.getSupportFragmentManager().findFragmentById(R.id.stop_list_fragment).getView();
        if (list.getVisibility() == View.VISIBLE) {
            System.out.println("Update time: " + text(R.id.update_time));
            System.out.println("List: " + texts(find(R.id.title)) + " " + texts(find(R.id.empty_view)));
            ListView listView = find(R.id.stop_list);
            // getChildCount covers only the rows the ListView has laid out, not every adapter
            // item.
            for (int i = 0; i < listView.getChildCount(); i++) {
                List<String> row = texts(listView.getChildAt(i));
                // Rows whose views are all hidden give an empty list and are left out of the
                // output.
                if (!row.isEmpty()) {
                    System.out.println("  " + row);
                }
            }
        } else {
            System.out.println("Map shown");
        }
        View screen = activity.getWindow().getDecorView();
        // createBitmap throws when the width or height is zero, so the window must have been laid
        // out by this point.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream throws when the target folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
