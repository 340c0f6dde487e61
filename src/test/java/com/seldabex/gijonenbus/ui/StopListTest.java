/*
 * Robolectric tests of the stop list screen. They cover searching by stop code, the not-found
 * message, the six most recent stops surviving a reload, swipe-to-remove, the favourite toggle and
 * the favourites view. Each test calls start() first, then drives the views with clicks, editor
 * actions and touch events. It reads results back from the list's rows, its adapter and
 * GijonEnBusPreferences. The helpers below call settle() before reading the list, so they see the
 * state left by the last action.
 */
package com.seldabex.gijonenbus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.seldabex.gijonenbus.BusStop;
import com.seldabex.gijonenbus.FavoriteBusStopDataSource;
import com.seldabex.gijonenbus.GijonBusData;
import com.seldabex.gijonenbus.GijonEnBusPreferences;
import com.seldabex.gijonenbus.LastAccessedBusStopManager;
import com.seldabex.gijonenbus.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class StopListTest extends AppTest {

    @Test
    public void searchShowsTheStopFirstWithItsArrivals() {
        start();
        AutoCompleteTextView field = find(R.id.autocomplete_bus_stop);
        field.setText("101");
        find(R.id.button_busStopInformationOk).performClick();
        field.setText("102 PLAZA DEL CARMEN");
        // Searches through the keyboard action given by R.integer.action_show instead of the OK
        // button, with the full "code NAME" text an autocomplete pick would leave.
        field.onEditorAction(activity.getResources().getInteger(R.integer.action_show));

        // A successful search empties the field and stores the stop in slot 0 of the recent stops.
        assertEquals("", field.getText().toString());
        assertEquals(102, new GijonEnBusPreferences(activity).getLastAccessedBusStop(0));
        assertEquals(Arrays.asList("102 PLAZA DEL CARMEN", "1", "1 min", "CABUEÑES", "1", "4 min", "HUMEDAL",
                "10", "3 min", "EL LLANO"), texts(row(0)));
        // Child 2 of a row is the first arrival's line code; child 1 is the favourite button (see
        // favouriteButton).
        TextView lineCode = (TextView) ((ViewGroup) row(0)).getChildAt(2);
        assertEquals(0xFF00ADEF, ((ColorDrawable) lineCode.getBackground()).getColor());
        assertEquals(0xFFFFFFFF, lineCode.getCurrentTextColor());
        // Stop 101, searched first, is now second: the list is newest first.
        assertEquals("101 CALLE URÍA", texts(row(1)).get(0));
    }

    @Test
    public void unknownOrEmptyStopIsNotFoundAndClicksHideTheMessage() {
        start();
        AutoCompleteTextView field = find(R.id.autocomplete_bus_stop);
        // An unknown code and an empty field both give the same message and leave the typed text
        // in place.
        for (String typed : new String[] {"999", ""}) {
            field.setText(typed);
            find(R.id.button_busStopInformationOk).performClick();
            assertEquals("Parada no encontrada", message());
            assertEquals(typed, field.getText().toString());
        }
        assertEquals(activity.getString(R.string.empty_search_list), text(R.id.empty_view));
        field.setText("10");
        // Reset empties the field and also hides the message.
        find(R.id.button_busStopInformationReset).performClick();
        assertEquals("", field.getText().toString());
        assertEquals(null, message());
    }

    @Test
    public void recentStopsKeepSixNewestFirstAcrossRestartsAndSwipeAway() {
        start();
        // Seven searches (100 to 106) against a limit of six, so 100 drops out.
        for (int stop = 100; stop <= 106; stop++) {
            search(stop);
        }
        List<Integer> six = Arrays.asList(106, 105, 104, 103, 102, 101);
        assertEquals(six, rowStops());
        // Resetting the in-memory list to six -1 entries and building a new GijonBusData acts as a
        // restart; the same six rows are expected afterwards.
        LastAccessedBusStopManager.initializeLastAccessedBusStops(new int[] {-1, -1, -1, -1, -1, -1});
        new GijonBusData(activity.getApplicationContext());
        activity.lastAccessedBusStopChanged();
        assertEquals(six, rowStops());

        // Swiping row 1 (stop 105) shifts the older stops up: slot 1 becomes 104 and slot 5
        // becomes -1.
        swipe(1);
        assertEquals(Arrays.asList(106, 104, 103, 102, 101), rowStops());
        assertEquals(104, new GijonEnBusPreferences(activity).getLastAccessedBusStop(1));
        assertEquals(-1, new GijonEnBusPreferences(activity).getLastAccessedBusStop(5));
    }

    @Test
    public void favouriteButtonTogglesAndFavouritesListShowsNewestFirst() {
        start();
        search(102);
        ImageButton favourite = favouriteButton(0);
        // getCreatedFromResId tells which drawable the button's background was loaded from.
        assertEquals(R.drawable.ic_not_favorite, shadowOf(favourite.getBackground()).getCreatedFromResId());
        favourite.performClick();
        assertEquals(R.drawable.ic_favorite, shadowOf(favourite.getBackground()).getCreatedFromResId());
        assertTrue(isFavorite(102));
        favourite.performClick();
        assertEquals(R.drawable.ic_not_favorite, shadowOf(favourite.getBackground()).getCreatedFromResId());
        assertFalse(isFavorite(102));

        // The third click makes 102 a favourite again; 105 is then added after it.
        favourite.performClick();
        search(105);
        favouriteButton(0).performClick();
        // A favourite whose stop is no longer in the data.
        FavoriteBusStopDataSource favourites = new FavoriteBusStopDataSource(activity);
        favourites.open();
        favourites.addFavorite(999);
        favourites.close();
        activity.onNavigationItemSelected(menuItem(R.id.drawer_favourite));
        settle();
        // Favourites come newest first, and 999 is left out with an error message naming it.
        assertEquals(Arrays.asList(105, 102), rowStops());
        assertEquals("Error al intentar mostrar la parada favorita 999", message());
        assertEquals(View.GONE, find(R.id.autocomplete_bus_stop).getVisibility());
        assertEquals(View.GONE, find(R.id.title).getVisibility());

        // In the favourites view a swipe removes the favourite itself, not only its row.
        swipe(0);
        assertFalse(isFavorite(105));
        assertEquals(Arrays.asList(102), rowStops());
        swipe(0);
        // The favourites view stays after a refresh, so its own empty text shows.
        activity.lastAccessedBusStopChanged();
        assertEquals(activity.getString(R.string.empty_favorite_list), text(R.id.empty_view));
    }

    void search(int stop) {
        ((TextView) find(R.id.autocomplete_bus_stop)).setText(String.valueOf(stop));
        find(R.id.button_busStopInformationOk).performClick();
        settle();
    }

    /** A row of the list, after its header. */
    View row(int index) {
        settle();
        ListView list = find(R.id.stop_list);
        // ListView children are only the rows on screen, so the adapter position (headers plus
        // index) is shifted back by the first visible position.
        return list.getChildAt(list.getHeaderViewsCount() + index - list.getFirstVisiblePosition());
    }

    ImageButton favouriteButton(int index) {
        ViewGroup row = (ViewGroup) row(index);
        // Child 1 of a row is the favourite button.
        return (ImageButton) row.getChildAt(1);
    }

    List<Integer> rowStops() {
        settle();
        ListView list = find(R.id.stop_list);
        // The adapter's count includes the header views, so they are left out of both the size and
        // the indices.
        Integer[] stops = new Integer[list.getAdapter().getCount() - list.getHeaderViewsCount()];
        for (int i = 0; i < stops.length; i++) {
            stops[i] = ((BusStop) list.getAdapter().getItem(list.getHeaderViewsCount() + i)).getId();
        }
        return Arrays.asList(stops);
    }

    /** Drags a row to the right across the list, as a finger does. */
    void swipe(int index) {
        ListView list = find(R.id.stop_list);
        View row = row(index);
        // From the middle of the last arrival's destination, which takes no clicks of its own.
        float x = list.getWidth() / 2f;
        // 10 px above the row's bottom, still inside the row.
        float y = row.getBottom() - 10;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of x/10 each carry the finger from mid-width to the right edge; for a 480 px
        // list, x is 240 and the moves run 264, 288 … 480.
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE,
                    x + step * x / 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, list.getWidth(), y, 0));
        settle();
    }
}
