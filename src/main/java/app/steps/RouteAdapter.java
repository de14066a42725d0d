/*
 * Lists routes in the drawer from its own copy of the route list. One click listener is made per
 * view holder, from the adapter, the holder and the callbacks. The selected row is kept as a
 * position. After items are added or removed, updateSelection works it out again from the Rider's
 * selected route, so the mark follows the route rather than a stale index.
 */
package app.steps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import adapters.RouteAdapterListener;
import app.banner.Route;
import app.transit.Rider;

import com.rensatix.android.umn_transit.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The route drawer: one row per route with its colour and names, the selected row marked. In
 * starred mode every row shows a star.
 */
public class RouteAdapter extends RecyclerView.Adapter<RouteAdapter.ViewHolder> {

    /**
     * A copy of the constructor's list, changed only through removeItem and addItem; the caller's
     * list is unaffected.
     */
    public final List<Route> items;
    private final Context context;
    private final Rider rider;
    private final int layoutId;
    private final RouteAdapterListener.Callbacks callbacks;
    private boolean starredMode;
    /**
     * -1 means no row is selected.
     */
    private int selectedPosition = -1;

    public RouteAdapter(Context context, Rider rider, int layoutId, List<Route> items, boolean starredMode,
                        RouteAdapterListener.Callbacks callbacks) {
        this.context = context;
        this.rider = rider;
        this.layoutId = layoutId;
        this.items = new ArrayList<>(items);
        this.starredMode = starredMode;
        this.callbacks = callbacks;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final View colorView;
        final TextView shortNameText;
        final TextView longNameText;
        final ImageView starImage;

        ViewHolder(View itemView) {
            super(itemView);
            colorView = itemView.findViewById(R.id.route_color);
            shortNameText = itemView.findViewById(R.id.route_short_name);
            longNameText = itemView.findViewById(R.id.route_long_name);
            starImage = itemView.findViewById(R.id.route_star);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // The listener is attached once per holder, not on each bind, and receives the holder
        // rather than a fixed position.
        view.setOnClickListener(new RouteAdapterListener(this, holder, callbacks));
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Route route = items.get(position);
        holder.colorView.setBackgroundColor(route.getColor());
        holder.shortNameText.setText(route.getShortName());
        holder.longNameText.setText(route.getLongName());
        // The "All Routes" entry has the same short and long name; it is shown once.
        holder.longNameText.setVisibility(route.getLongName() == null
                || route.getLongName().equals(route.getShortName()) ? View.GONE : View.VISIBLE);
        holder.starImage.setVisibility(starredMode ? View.VISIBLE : View.GONE);
        // Set on every bind, so a recycled view never keeps another row's activated mark.
        holder.itemView.setActivated(position == selectedPosition);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Does not notify; rows change only when they are bound again.
     */
    public void setStarredMode(boolean starredMode) {
        this.starredMode = starredMode;
    }

    public boolean isShowingFavorites() {
        return starredMode;
    }

    /**
     * @return the position of the route with this id, or -1 if it is not listed
     */
    public int findPosition(int routeId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getRouteId() == routeId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Marks the row at this position as selected; -1 clears the selection.
     */
    public void selectPosition(int position) {
        int old = selectedPosition;
        selectedPosition = position;
        // Only in-range rows are rebound, so -1 or a position past the end is skipped; moving from
        // 1 to 3 rebinds rows 1 and 3.
        if (old >= 0 && old < items.size()) {
            notifyItemChanged(old);
        }
        if (position >= 0 && position < items.size()) {
            notifyItemChanged(position);
        }
    }

    /**
     * Marks the row of the route the Rider shows now, for example after the items changed.
     */
    public void updateSelection() {
        Route selected = rider.getSelectedRoute();
        // A selected route that is not in the list gives -1 and clears the mark.
        selectPosition(selected == null ? -1 : findPosition(selected.getRouteId()));
    }

    public void removeItem(int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        items.remove(position);
        notifyItemRemoved(position);
        // Removal shifts later rows up, so the mark is found again by route id; e.g. selected row
        // 4, remove row 2, the route is now at 3.
        updateSelection();
    }

    public void addItem(Route route) {
        items.add(route);
        // New routes always go at the end.
        notifyItemInserted(items.size() - 1);
        updateSelection();
    }
}
