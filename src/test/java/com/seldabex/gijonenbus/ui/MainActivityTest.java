/*
 * Checks the first screen after a start: the application class, the toolbar title, the drawer menu
 * and the welcome dialog. It then shows that a second start in the same test opens no further
 * dialog, because the first start has already shown the welcome.
 */
package com.seldabex.gijonenbus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.seldabex.gijonenbus.GijonEnBusApp;
import com.seldabex.gijonenbus.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest {

    @Test
    public void opensWithToolbarDrawerAndWelcomeOnFirstStartOnly() {
        start();
        // The activity runs under the application class declared for the app, not a default
        // Application.
        assertTrue(activity.getApplication() instanceof GijonEnBusApp);
        Toolbar toolbar = find(R.id.tool_bar);
        assertEquals("Buscar parada", toolbar.getTitle().toString());
        Menu drawer = ((NavigationView) find(R.id.navigation_view)).getMenu();
        // The drawer menu has three items, one of them the map.
        assertEquals(3, drawer.size());
        assertEquals("Mapa", drawer.findItem(R.id.drawer_map).getTitle().toString());
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(welcome.isShowing());
        assertTrue(shadowOf(welcome).getMessage().toString().startsWith("¡Bienvenido a Gijón en Bus!"));

        welcome.dismiss();
        // The activity is destroyed completely, so start() below builds a new one that reads the
        // stored state.
        controller.pause().stop().destroy();
        // The number of dialogs shown so far, counted before the second start.
        int dialogs = ShadowDialog.getShownDialogs().size();
        start();
        // An unchanged count means the second start showed no welcome.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
