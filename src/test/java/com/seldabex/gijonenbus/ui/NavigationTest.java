/*
 * Navigation tests. One walks through the drawer, checks that the next start reopens the last
 * view, and checks how the back button first closes the drawer, then returns to the earlier view,
 * then finishes. The other checks the mail action's intent, and the toast shown when no app can
 * take it. title() settles first, so every title read reflects the switch just made.
 */
package com.seldabex.gijonenbus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.seldabex.gijonenbus.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class NavigationTest extends AppTest {

    @Test
    public void drawerSwitchesViewsThatTheNextStartOpensAndBackWalksBack() {
        start();
        NavigationView navigation = find(R.id.navigation_view);
        DrawerLayout drawer = find(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        navigation.getMenu().performIdentifierAction(R.id.drawer_favourite, 0);
        assertEquals("Paradas favoritas", title());
        assertTrue(menuItem(R.id.drawer_favourite).isChecked());
        // Choosing an item closes the drawer.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        controller.pause().stop().destroy();
        start();
        // A new activity reopens the favourites view that was stored.
        assertEquals("Paradas favoritas", title());
        assertTrue(menuItem(R.id.drawer_favourite).isChecked());
        // The views are looked up again, since the restart made a new activity.
        navigation = find(R.id.navigation_view);
        drawer = find(R.id.drawer_layout);
        navigation.getMenu().performIdentifierAction(R.id.drawer_map, 0);
        assertEquals("Mapa", title());

        // The drawer is opened without animation, and settle() then runs the frames that finish
        // opening it.
        drawer.openDrawer(GravityCompat.START, false);
        settle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        activity.onBackPressed();
        settle();
        // The first back press only closes the drawer and leaves the view on the map.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("Mapa", title());
        activity.onBackPressed();
        // The next back press returns to the favourites view and checks its menu item again.
        assertEquals("Paradas favoritas", title());
        assertTrue(menuItem(R.id.drawer_favourite).isChecked());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // With no earlier view left, back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sendMailStartsAMailToIntentOrToastsWithoutAMailApp() {
        start();
        Menu menu = ((Toolbar) find(R.id.tool_bar)).getMenu();
        menu.performIdentifierAction(R.id.action_send_mail, 0);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mailto data holds the address with its @ percent-encoded, and a subject naming the
        // app.
        assertEquals("mailto:feedback%40mail.example?subject=Sobre Gijón en bus v4.0.8", mail.getDataString());

        // With activity checking on, a started intent that no activity resolves throws, which
        // sends the app down its no-mail-app path.
        shadowOf(activity.getApplication()).checkActivities(true);
        menu.performIdentifierAction(R.id.action_send_mail, 0);
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }

    String title() {
        // Toolbar title changes take effect on the main looper, so the title is read after
        // settle().
        settle();
        return ((Toolbar) find(R.id.tool_bar)).getTitle().toString();
    }
}
