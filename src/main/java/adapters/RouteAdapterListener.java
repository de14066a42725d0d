package adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.banner.Route;
import app.steps.RouteAdapter;

/**
 * Click listener of one drawer row: a tap selects the row's route.
 */
public class RouteAdapterListener implements View.OnClickListener {

    /**
     * Told which drawer entry was tapped: its position in the list and its route id.
     */
    public interface Callbacks {
        void onRoutePositionChanged(int position);

        void onRouteIdSelected(int routeId);
    }

    private final RouteAdapter adapter;
    private final RecyclerView.ViewHolder holder;
    private final Callbacks callbacks;

    public RouteAdapterListener(RouteAdapter adapter, RecyclerView.ViewHolder holder, Callbacks callbacks) {
        this.adapter = adapter;
        this.holder = holder;
        this.callbacks = callbacks;
    }

    @Override
    public void onClick(View view) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        Route route = adapter.items.get(position);
        callbacks.onRoutePositionChanged(position);
        callbacks.onRouteIdSelected(route.getRouteId());
    }
}
