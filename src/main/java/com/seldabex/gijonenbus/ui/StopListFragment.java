/*
 * Fragment that lets the user look up a bus stop by typing its number, and lists either the
 * recently consulted stops or the favourite stops below the search form. The hosting activity
 * passes loaded data to onInformationReady, which keeps the stop map in busStops, fills the
 * autocomplete suggestions and draws the current list. The isFavorites flag chooses which list
 * updateStopList builds, and showFavorites/showSearch flip it while hiding or showing the search
 * controls. Every list is shown through setAnimationAdapter, which wraps it for swipe-in animation
 * and swipe-to-dismiss.
 */
package com.seldabex.gijonenbus.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.seldabex.gijonenbus.BusStop;
import com.seldabex.gijonenbus.FavoriteBusStopDataSource;
import com.seldabex.gijonenbus.GijonBusData;
import com.seldabex.gijonenbus.LastAccessedBusStopManager;
import com.seldabex.gijonenbus.R;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.SwipeDismissAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

public class StopListFragment extends Fragment implements View.OnClickListener
{
	MainActivity			mainActivity;
	View					view;
	ListView				listView;
	/**
	 * Stops keyed by stop number; stays null until onInformationReady runs, and every list builder
	 * returns early while it is null or empty.
	 */
	HashMap<Integer, BusStop>	busStops;
	TextView				emptyView;
	boolean					isFavorites	= false;
	GijonBusData gijonBusData = null;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.stop_list, container, false);
		mainActivity = (MainActivity) getActivity();
		listView = view.findViewById(R.id.stop_list);
		View v = inflater.inflate(R.layout.stop_list_header,
				view.findViewById(R.id.stop_list_header));
		listView.addHeaderView(v);
		emptyView = view.findViewById(R.id.empty_view);
		AutoCompleteTextView busStopText = view.findViewById(R.id.autocomplete_bus_stop);
		// Custom IME action from the keyboard runs the same lookup as the OK button; other actions
		// return false so the default handling still applies.
		busStopText.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == getResources().getInteger(R.integer.action_show))
				{
					onShow();
					return true;
				}
				return false;
			}
		});
		addOnClickListener(R.id.button_busStopInformationOk);
		addOnClickListener(R.id.button_busStopInformationReset);
		// Taps on the header and the update-time text also reach onClick, where views matching
		// neither case only clear the activity's messages.
		v.setOnClickListener(this);
		TextView updateTimeTextView = view.findViewById(R.id.update_time);
		updateTimeTextView.setOnClickListener(this);
		return view;
	}

	private void addOnClickListener(int id)
	{
		Button button = view.findViewById(id);
		button.setOnClickListener(this);
	}

	/**
	 * Builds the autocomplete suggestions from each stop's long description, in the map's
	 * iteration order; with no map it returns a single empty entry so the adapter still has an
	 * array.
	 */
	String[] getBusStopNames()
	{
		if (busStops == null)
		{
			return new String[]{""};
		}
		String[] stopNames = new String[busStops.size()];
		Iterator<BusStop> iter = busStops.values().iterator();
		int counter = 0;
		while (iter.hasNext())
		{
			BusStop current = iter.next();
			stopNames[counter] = current.getLongDescription();
			counter++;
		}
		return stopNames;
	}

	public void onInformationReady(int dataType, GijonBusData gijonBusData)
	{
		this.gijonBusData = gijonBusData;
		// The map is stored before the isAdded check, so data arriving while the fragment is
		// detached is still there for the next list refresh.
		busStops = gijonBusData.getBusStops();
		if (busStops == null || !isAdded())
		{
			return;
		}
		AutoCompleteTextView busStopText = view.findViewById(R.id.autocomplete_bus_stop);
		ArrayAdapter<String> busStopArrayAdapter = new ArrayAdapter<String>(view.getContext(), R.layout.list_item, getBusStopNames());
		busStopText.setAdapter(busStopArrayAdapter);
		TextView updateTimeTextView = view.findViewById(R.id.update_time);
		String updateTimeString = "Última actualización a las " + gijonBusData.getLastUpdateTimeFormated();
		updateTimeTextView.setText(updateTimeString);
		updateStopList();
	}

	private void updateStopList()
	{
		if (isFavorites)
		{
			updateFavoriteBusStops();
		}
		else
		{
			updateLastBusStops();
		}
	}
	
	private void updateFavoriteBusStops()
	{
		if (busStops == null || busStops.size() == 0)
		{
			return;
		}
		// The data source is opened and closed around the single id query, so the connection is
		// not held while the list is built.
		FavoriteBusStopDataSource datasource = new FavoriteBusStopDataSource(mainActivity);
		datasource.open();
		ArrayList<Integer> favoriteIds = datasource.getFavoriteIds();
		datasource.close();
		ArrayList<BusStop> favoriteBusStops = new ArrayList<BusStop>();
		for (Integer favoriteId:favoriteIds)
		{
			try
			{
				// requireNonNull turns a favourite id missing from the current map into an
				// exception, so that id gets its own warning and is skipped while the rest are
				// still listed.
				favoriteBusStops.add(Objects.requireNonNull(busStops.get(favoriteId)));
			}
			catch (Exception e)
			{
				mainActivity.showWarningMessage("Error al intentar mostrar la parada favorita " + favoriteId);
			}
		}
		if (favoriteBusStops.size() == 0)
		{
			emptyView.setText(getString(R.string.empty_favorite_list));
			emptyView.setVisibility(View.VISIBLE);
		}
		else
		{
			emptyView.setVisibility(View.GONE);
		}
		setAnimationAdapter(new FavoriteBusStopListAdapter(mainActivity, favoriteBusStops, mainActivity));
	}

	private void updateLastBusStops()
	{
		if (busStops == null || busStops.size() == 0)
		{
			return;
		}
		int[] lastBusStopsIds = LastAccessedBusStopManager.getLastAccessedBusStops();
		ArrayList<BusStop> lastBusStops = new ArrayList<BusStop>();
		// Ids with no matching stop in the map are dropped without any message, unlike the
		// favourites list.
		for (int i = 0; i < lastBusStopsIds.length; i++)
		{
			BusStop stop = busStops.get(lastBusStopsIds[i]);
			if (stop != null)
			{
				lastBusStops.add(stop);
			}
		}
		if (lastBusStops.size() == 0)
		{
			emptyView.setText(getString(R.string.empty_search_list));
			emptyView.setVisibility(View.VISIBLE);
		}
		else
		{
			emptyView.setVisibility(View.GONE);
		}
		setAnimationAdapter(new LastAccessedBusStopListAdapter(mainActivity, lastBusStops, mainActivity));
	}

	private void setAnimationAdapter(final BusStopListAdapter adapter)
	{
		SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(adapter);
		animationAdapter.setAbsListView(listView);
		// The callback receives positions from highest to lowest, so removing them in that order
		// keeps the remaining indices valid: for positions {5, 2}, removing 5 first leaves item 2
		// where it was.
		OnDismissCallback onDismissCallback =
			new OnDismissCallback() {
				@Override
				public void onDismiss(ViewGroup listView, int[] reverseSortedPositions) {
					for (int position : reverseSortedPositions)
					{
						adapter.remove(position);
					}
				}
			};
		SwipeDismissAdapter swipeDismissAdapter = new SwipeDismissAdapter(animationAdapter, onDismissCallback);
		swipeDismissAdapter.setAbsListView(listView);
		listView.setAdapter(swipeDismissAdapter);
	}
	
	private void resetForm()
	{
		TextView busStopText = view.findViewById(R.id.autocomplete_bus_stop);
		busStopText.setText("");
	}

	@Override
	public void onClick(View v)
	{
		mainActivity.hideMessages();
		switch (v.getId())
		{
		case R.id.button_busStopInformationOk :
			onShow();
			break;
		case R.id.button_busStopInformationReset :
			resetForm();
			break;
		}
	}

	/**
	 * The recent list is refreshed whether or not the lookup worked; the form is cleared only on
	 * success, so a mistyped entry stays for correction.
	 */
	private void onShow()
	{
		BusStop stop = showBusStopInformation();
		updateLastBusStops();
		if (mainActivity.isTablet())
		{
			panToLastBusStopMarker(stop);
		}
		if (stop != null)
		{
			resetForm();
		}
	}
	
	private void panToLastBusStopMarker(BusStop stop)
	{
		if (stop != null && stop.getMarker() != null)
		{
			mainActivity.showMarker(stop);
		}
	}
	
	/**
	 * Only the first whitespace-separated token is read as the stop number, so a suggestion like
	 * "123 Some street" resolves to stop 123; a leading space makes that token empty and the parse
	 * fails.
	 */
	private BusStop showBusStopInformation()
	{
		TextView busStopText = view.findViewById(R.id.autocomplete_bus_stop);
		String busStopName = busStopText.getText().toString();
		String[] splits = busStopName.split("\\s+");
		try
		{
			int busStopNumber = Integer.parseInt(splits[0]);
			// An unknown number yields null from the map, so the next call throws and falls into
			// the catch, which shows the error before the stop can be recorded as last accessed.
			BusStop stop = busStops.get(busStopNumber);
			stop.getArrivalsDescription();
			LastAccessedBusStopManager.updateLastAccessedBusStops(stop.getId(), mainActivity);
			return stop;
		}
		catch (Exception e)
		{
			mainActivity.showErrorMessage("Parada no encontrada");
			return null;
		}
	}

	/**
	 * Redraws whichever list is currently selected.
	 */
	public void lastAccessedBusStopChanged()
	{
		updateStopList();
	}

	public void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		    if (imm != null)
		    {
		    	// The window token comes from the fragment's root view, which onCreateView must
		    	// already have set.
		    	imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		    }
	}

	/**
	 * Returns early when already in favourites mode, so repeated calls do not rebuild the list.
	 */
	public void showFavorites()
	{
		if (isFavorites)
		{
			return;
		}
		isFavorites = true;
		setVisibilitySearchButtons(View.GONE);
		setTitleVisibility(false);
		updateFavoriteBusStops();
	}
	
	private void setTitleVisibility(boolean visible)
	{
		TextView title = view.findViewById(R.id.title);
		if (visible)
		{
			title.setVisibility(View.VISIBLE);
		}
		else
		{
			title.setVisibility(View.GONE);
		}
	}

	/**
	 * Mirror of showFavorites: only acts when leaving favourites mode, restoring the search
	 * controls and title before drawing the recent list.
	 */
	public void showSearch()
	{
		if (!isFavorites)
		{
			return;
		}
		isFavorites = false;
		setVisibilitySearchButtons(View.VISIBLE);
		setTitleVisibility(true);
		setTitle("Últimas paradas consultadas");
		updateLastBusStops();
	}
	
	private void setTitle(String title)
	{
		TextView titleTextView = view.findViewById(R.id.title);
		titleTextView.setText(title);
	}
	
	private void setVisibilitySearchButtons(int visibility)
	{
		AutoCompleteTextView busStopName = view.findViewById(R.id.autocomplete_bus_stop);
		busStopName.setVisibility(visibility);
		Button okButton = view.findViewById(R.id.button_busStopInformationOk);
		okButton.setVisibility(visibility);
		Button resetButton = view.findViewById(R.id.button_busStopInformationReset);
		resetButton.setVisibility(visibility);
	}
}
