package com.seldabex.gijonenbus.ui;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldabex.gijonenbus.BusArrival;
import com.seldabex.gijonenbus.BusStop;
import com.seldabex.gijonenbus.FavoriteBusStopDataSource;
import com.seldabex.gijonenbus.R;

import java.util.Collections;
import java.util.List;

/**
 * Builds the arrival panel for one bus stop inside a RelativeLayout that already holds the title
 * view. Clicking the title or a row opens the stop's marker through MainActivity. The added button
 * toggles the stop as a favourite.
 */
public class Marquee implements View.OnClickListener{
    /**
     * Shared by every instance so each generated view gets a fresh id for RelativeLayout rules
     * such as BELOW and RIGHT_OF to refer to. It starts at 1 and only grows.
     */
    static int lastId=1;
    RelativeLayout layout;
    BusStop busStop;
    Activity activity;
    ImageButton favoriteButton;
    boolean isFavorite;
    TextView stopTitle;
    View.OnClickListener onClickListener;

    public Marquee(BusStop busStop, RelativeLayout layout, TextView stopTitle, Activity activity)
    {
        this.busStop = busStop;
        this.layout=layout;
        this.stopTitle=stopTitle;
        this.activity = activity;

        // Remove every child except the title
        for (int i=0; i<layout.getChildCount(); i++) {
            if(layout.getChildAt(i).getId()!=stopTitle.getId()) {
                layout.removeViewAt(i);
                i--;
            }
        }

        // With no stop only the title text changes; no rows, button or click listener are added,
        // and visibility is left as it was.
        if (busStop == null) {
            stopTitle.setText("No hay información");
            return;
        }
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity instanceof MainActivity ) {
                    MainActivity mainActivity=(MainActivity) activity;
                    mainActivity.showMarker(busStop);
                }
            }
        };
        createLayout();
    }

    private void createLayout() {
        addTitle();
        addFavoriteButton();
        addRows();
        layout.setVisibility(View.VISIBLE);
    }

    private void addFavoriteButton() {
        favoriteButton = new ImageButton(activity);
        RelativeLayout.LayoutParams relativeLayoutParameters = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeLayoutParameters.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        relativeLayoutParameters.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        favoriteButton.setLayoutParams(relativeLayoutParameters);

        isFavorite = isFavorite();
        int iconId = isFavorite? R.drawable.ic_favorite : R.drawable.ic_not_favorite;
        favoriteButton.setBackgroundResource(iconId);
        layout.addView(favoriteButton);
        favoriteButton.setOnClickListener(this);

    }

    /**
     * Opens and closes the data source for this single query.
     */
    private boolean isFavorite() {
        FavoriteBusStopDataSource favoriteBusStopDataSource=new FavoriteBusStopDataSource(activity);
        favoriteBusStopDataSource.open();
        boolean isFavorite = favoriteBusStopDataSource.isFavorite(busStop.getId());
        favoriteBusStopDataSource.close();
        return isFavorite;
    }

    private void addTitle() {
        stopTitle.setText(busStop.getLongDescription());
        stopTitle.setOnClickListener(onClickListener);
    }

    private void addRows() {
        List<BusArrival> busArrivalList=busStop.getArrivals();

        if (busArrivalList.size() == 0) {
            showNoArrivalsMessage();
            return;

        }
        int nextElementId = stopTitle.getId();
        // Sorts by BusArrival's natural order. Each row sits below the previous row's line code,
        // and the first row sits below the title.
        Collections.sort(busArrivalList);
        for (int i=0; i<busArrivalList.size(); i++) {
            nextElementId = createRow(nextElementId, busArrivalList.get(i));
        }
    }

    private void showNoArrivalsMessage() {
        TextView noArrivalsMessage=new TextView(activity);
        noArrivalsMessage.setText("No hay llegadas próximas");
        noArrivalsMessage.setTextColor(Color.BLACK);
        addTextElement(noArrivalsMessage, stopTitle.getId(), RelativeLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT);
        noArrivalsMessage.setOnClickListener(onClickListener);
    }

    /**
     * All three views of a row hang below the same element. The minutes view must exist before the
     * destination, which is placed between the line code and the minutes by their ids. Returns the
     * line code id as the anchor for the next row.
     */
    private int createRow(int aboveElementId, BusArrival busArrival) {
        TextView lineCode = addLineCode(aboveElementId, busArrival);
        TextView minutes = addMinutes(aboveElementId, busArrival);
        minutes.setTextColor(Color.BLACK);
        addLineDestination(aboveElementId, busArrival, lineCode.getId(), minutes.getId());
        lineCode.setOnClickListener(onClickListener);
        return lineCode.getId();
    }

    private TextView addLineCode(int aboveElementId, BusArrival busArrival) {
        TextView lineCode=new TextView(activity);
        lineCode.setText("" + busArrival.getBusLineCode());

        addTextElement(lineCode, aboveElementId, RelativeLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT);
        lineCode.setGravity(Gravity.CENTER);
        // Arrivals whose line is unknown get white text on red.
        if (busArrival.getBusLine() != null) {
            lineCode.setBackgroundColor(busArrival.getBusLine().getColor());
            lineCode.setTextColor(busArrival.getBusLine().getTextColor());
        }
        else {
            lineCode.setBackgroundColor(Color.RED);
            lineCode.setTextColor(Color.WHITE);
        }
        lineCode.setMinEms(2);

        RelativeLayout.LayoutParams relativeLayoutParameters=(RelativeLayout.LayoutParams) lineCode.getLayoutParams();
        relativeLayoutParameters.setMargins(0, 0, 0, 2);
        lineCode.setLayoutParams(relativeLayoutParameters);
        return lineCode;
    }

    private void addLineDestination(int aboveElementId, BusArrival busArrival, int lineCodeId, int minutesId) {
        TextView lineDestination=new TextView(activity);
        lineDestination.setText(busArrival.destinationAsString());
        lineDestination.setTextColor(Color.BLACK);

        addTextElement(lineDestination, aboveElementId, RelativeLayout.LayoutParams.FILL_PARENT, Gravity.CENTER);
        RelativeLayout.LayoutParams relativeLayoutParameters=(RelativeLayout.LayoutParams) lineDestination.getLayoutParams();
        relativeLayoutParameters.addRule(RelativeLayout.RIGHT_OF, lineCodeId);
        relativeLayoutParameters.addRule(RelativeLayout.LEFT_OF, minutesId);
        lineDestination.setMaxLines(1);
        lineDestination.setEllipsize(TextUtils.TruncateAt.END);
        lineDestination.setPadding(8, 0, 8, 0);
    }

    private TextView addMinutes(int aboveElementId, BusArrival busArrival) {
        TextView minutes=new TextView(activity);
        String minutesText=busArrival.getMinutes()+" min";
        // Zero minutes reads "<1 min" instead of "0 min".
        if(busArrival.getMinutes()==0)
            minutesText="<1 min";
        minutes.setText(minutesText);
        addTextElement(minutes, aboveElementId, RelativeLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
        RelativeLayout.LayoutParams relativeLayoutParameters=(RelativeLayout.LayoutParams) minutes.getLayoutParams();
        relativeLayoutParameters.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        return minutes;
    }

    private void addTextElement(TextView textElement, int aboveElementId, int width, int gravity) {
        RelativeLayout.LayoutParams relativeLayoutParameters=new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayoutParameters.addRule(RelativeLayout.BELOW, aboveElementId);
        textElement.setLayoutParams(relativeLayoutParameters);
        textElement.setId(lastId++);
        textElement.setGravity(gravity);
        layout.addView(textElement);
    }

    @Override
    public void onClick(View v) {
        FavoriteBusStopDataSource favoriteBusStopDataSource = new FavoriteBusStopDataSource(this.activity);
        favoriteBusStopDataSource.open();
        // Toggles from the cached isFavorite, which is read once when the button is created.
        // MainActivity is then told so the open info window is refreshed.
        if(!isFavorite) {
            favoriteBusStopDataSource.addFavorite(busStop.getId());
            favoriteButton.setBackgroundResource(R.drawable.ic_favorite);
            isFavorite=true;
        }
        else {
            favoriteBusStopDataSource.removeFavorite(busStop.getId());
            favoriteButton.setBackgroundResource(R.drawable.ic_not_favorite);
            isFavorite=false;
        }
        if(activity instanceof MainActivity) {
            MainActivity mainActivity=(MainActivity) activity;
            mainActivity.favoriteChanged();
        }
        favoriteBusStopDataSource.close();
    }
}
