/*
 * Shows a list of stops that is kept in its own list and sorted with the current comparator before
 * each full refresh. setStops and setSortComparator both go through resort. Rows take their ETA
 * text, favourite state and alert state from the Stop and the StopAlertManager when they are
 * bound. A star tap adds or removes the stop through SavedStopsManager and rebinds that one row.
 * isBusy lets callers check whether the list is in a layout pass or scrolling before they change
 * it.
 */
package app.steps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.banner.BusNotification;
import app.banner.Stop;
import app.transit.SavedStopsManager;
import app.transit.StopAlertManager;
import listeners.ActivityHost;

import com.rensatix.android.umn_transit.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Rows of the stop list: the stop name, its next ETA, a star that saves the stop and an alert icon
 * when a stop alert is set. A tap on a row selects the stop through the host.
 */
public class StopListAdapter extends RecyclerView.Adapter<StopListAdapter.StopViewHolder> {

    /**
     * Filled with a copy of each list given to setStops; the caller's list is never sorted.
     */
    private final List<Stop> stops = new ArrayList<>();
    private Comparator<Stop> sortComparator;
    private final RecyclerView recyclerView;
    private final ActivityHost host;
    private final SavedStopsManager savedStopsManager;
    private final StopAlertManager alertManager;
    private final Context context;

    public StopListAdapter(Comparator<Stop> sortComparator, RecyclerView recyclerView, ActivityHost host,
                           SavedStopsManager savedStopsManager, StopAlertManager alertManager, Context context) {
        this.sortComparator = sortComparator;
        this.recyclerView = recyclerView;
        this.host = host;
        this.savedStopsManager = savedStopsManager;
        this.alertManager = alertManager;
        this.context = context;
    }

    public void setStops(List<Stop> newStops) {
        stops.clear();
        stops.addAll(newStops);
        resort();
    }

    public Comparator<Stop> getSortComparator() {
        return sortComparator;
    }

    public void setSortComparator(Comparator<Stop> comparator) {
        sortComparator = comparator;
        resort();
    }

    public void resort() {
        // Collections.sort is stable, so stops the comparator ranks equal keep their previous
        // order.
        Collections.sort(stops, sortComparator);
        notifyDataSetChanged();
    }

    /**
     * Rows read their alert state from the alert manager, whose cache holds the loaded list.
     */
    public void setAlerts(List<BusNotification> list) {
        notifyDataSetChanged();
    }

    /**
     * Binds every row again, e.g. when a refresh of the ETAs starts.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * True while the list lays out or scrolls, when rows should not be changed under it.
     */
    public boolean isBusy() {
        // RecyclerView raises an error on notify calls made during a layout pass, and a scroll
        // makes rows shift under the user.
        return recyclerView.isComputingLayout() || recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE;
    }

    @Override
    public StopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.stop_list_item, parent, false);
        return new StopViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StopViewHolder holder, int position) {
        final Stop stop = stops.get(position);
        holder.nameText.setText(stop.getStopName());
        holder.etaText.setText(stop.getEtaText(true));
        holder.starButton.setSelected(stop.favorite);
        // The star's selected state and image are both set from favorite on every bind, so
        // recycled rows never show a stale star.
        holder.starButton.setImageResource(stop.favorite ? android.R.drawable.star_big_on : android.R.drawable.star_big_off);
        // INVISIBLE rather than GONE keeps the icon's space, so names and ETAs line up on every
        // row.
        holder.alertImage.setVisibility(alertManager.hasAlert(stop) ? View.VISIBLE : View.INVISIBLE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is set again on each bind and captures the stop bound now, not the
                // one a recycled view showed before.
                host.onStopSelected(stop);
            }
        });
        holder.starButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Branches on favorite as it reads at tap time, so each tap flips between adding
                // and removing.
                if (stop.favorite) {
                    savedStopsManager.removeStop(stop);
                } else {
                    savedStopsManager.addStop(stop);
                }
                // The stop's position is looked up at tap time, since a resort may have moved it
                // since binding.
                notifyItemChanged(stops.indexOf(stop));
            }
        });
    }

    @Override
    public int getItemCount() {
        return stops.size();
    }

    static class StopViewHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView etaText;
        final ImageButton starButton;
        final ImageView alertImage;

        /**
         * The child views are found once per holder and reused on every bind.
         */
        StopViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.stop_row_name);
            etaText = itemView.findViewById(R.id.stop_row_eta);
            starButton = itemView.findViewById(R.id.stop_row_star);
            alertImage = itemView.findViewById(R.id.stop_row_alert);
        }
    }
}
