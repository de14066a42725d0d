/*
 * Drives the sliding bottom panel that shows one selected stop: its header, two arrival estimates,
 * a favorite star and two alert icons. onStopSelected stores the stop in currentStop, which the
 * click handlers, onDataRefreshed and onAlertsLoaded read afterwards. Star clicks go to
 * SavedStopsManager. Taps on either bus row open a DialogHelper dialog that either shows the
 * stop's existing alert from StopAlertManager or offers to create one. The constructor registers
 * this object as an alert listener, so alert refreshes reach the icons, and showing a route hides
 * the panel.
 */
package app.transit;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.banner.BusNotification;
import app.banner.Route;
import app.banner.Vehicle;
import app.banner.Stop;
import app.common.AppUtils;
import app.common.DialogHelper;
import listeners.DataListener;

import com.rensatix.android.umn_transit.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.List;

public class BottomPanelController implements DataListener, StopAlertManager.AlertListener {

    private final ImageButton starButton;
    private final View nextBusView;
    private final View secondBusView;
    private final TextView headerText;
    private final TextView eta1Text;
    private final TextView eta2Text;
    private final SlidingUpPanelLayout panel;
    private final View etaHeaderView;
    private final ImageView notification1Image;
    private final ImageView notification2Image;
    private final StopAlertManager alertManager;
    /**
     * Set only by onStopSelected and never cleared here; null until the first stop is chosen.
     */
    private Stop currentStop;

    public BottomPanelController(final Context context, final SlidingUpPanelLayout bottomPanel, final SavedStopsManager savedStops, final StopAlertManager alertMgr) {
        panel = bottomPanel;
        alertManager = alertMgr;
        // Registering here keeps alert results flowing to this panel for its whole life;
        // addListener ignores a second registration of the same object.
        alertMgr.addListener(this);

        headerText = bottomPanel.findViewById(R.id.bottom_panel_header);
        eta1Text = bottomPanel.findViewById(R.id.eta_bus_1_message);
        eta2Text = bottomPanel.findViewById(R.id.eta_bus_2_message);
        nextBusView = bottomPanel.findViewById(R.id.next_bus_view);
        secondBusView = bottomPanel.findViewById(R.id.second_bus_view);
        etaHeaderView = bottomPanel.findViewById(R.id.eta_header_view);
        starButton = bottomPanel.findViewById(R.id.star_button);
        notification1Image = bottomPanel.findViewById(R.id.notification_1_image);
        notification2Image = bottomPanel.findViewById(R.id.notification_2_image);

        // Setup listeners for saving stops as favorite
        starButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's selected state is flipped first and then decides the action, so it
                // acts as the favorite flag between clicks; onStopSelected resets it from
                // stop.favorite.
                v.setSelected(!v.isSelected());
                if (v.isSelected()) {
                    savedStops.addStop(currentStop);
                } else {
                    savedStops.removeStop(currentStop);
                }
            }
        });
        nextBusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentStop != null) {

                    // An existing alert for this stop and route is shown instead of offering a new
                    // one; the lookup reads the cache last filled by fetchAlerts.
                    BusNotification notification = alertMgr.findAlert(currentStop);
                    if (notification != null) {
                        DialogHelper.showStopNotificationDialog(context, alertMgr, notification);
                    } else {
                        // The final argument is true here and false in the second bus view's
                        // handler; otherwise the two handlers do the same thing.
                        DialogHelper.showCreateNotificationDialog(context, currentStop, alertMgr, true);
                    }
                }
            }
        });
        secondBusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentStop != null) {
                    BusNotification notification = alertMgr.findAlert(currentStop);
                    if (notification != null) {
                        DialogHelper.showStopNotificationDialog(context, alertMgr, notification);
                    } else {
                        DialogHelper.showCreateNotificationDialog(context, currentStop, alertMgr, false);
                    }
                }
            }
        });
    }

    public void hideStopPanel() {
        panel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
    }

    @Override
    public void onDataRefreshed() {
        // Refreshes that arrive before any stop is selected are ignored.
        if (currentStop == null)
            return;
        // Set time estimates
        eta1Text.setText(currentStop.getEtaText(true));
        eta2Text.setText(currentStop.getEtaText(false));
    }

    public void showStopPanel() {
        panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * Updates the bottom panel by altering the panel height and visibility of its view components.
     *
     * @param newState 0 hides the ETA views and their header, 1 hides the second bus view,
     *                 2 shows both bus views and the header.
     */
    public void applyPanelState(Integer newState) {
        // All heights are read before any visibility change, from the last layout pass.
        int panelHeight = panel.getPanelHeight();
        int eta1ViewHeight = nextBusView.getHeight();
        int eta2ViewHeight = eta2Text.getHeight();
        int etaHeaderHeight = etaHeaderView.getHeight();
        // A value outside 0 to 2 matches no case and changes nothing; a null newState throws
        // NullPointerException when it is unboxed for the switch.
        switch (newState) {
        case 0:
            nextBusView.setVisibility(View.GONE);
            secondBusView.setVisibility(View.GONE);
            etaHeaderView.setVisibility(View.GONE);
            // For a 300 px panel with an 80 px next-bus view, 60 px second estimate text and 40 px
            // header, the new height is 120. The second term is the height of eta2Text, not of
            // secondBusView.
            panel.setPanelHeight(panelHeight - eta1ViewHeight - eta2ViewHeight - etaHeaderHeight);
            break;
        case 1:
            secondBusView.setVisibility(View.GONE);
            // Only the second row is hidden; nextBusView and the header keep whatever visibility
            // they had.
            panel.setPanelHeight(panelHeight - eta2ViewHeight);
            break;
        case 2:
            nextBusView.setVisibility(View.VISIBLE);
            secondBusView.setVisibility(View.VISIBLE);
            etaHeaderView.setVisibility(View.VISIBLE);
            // The height is written back unchanged.
            panel.setPanelHeight(panelHeight);
            break;
        }
    }

    /**
     * Shows the given stop's route, name, arrival estimates and favorite state in the panel.
     */
    @Override
    public void onStopSelected(Stop stop, boolean resetPanel) {
        currentStop = stop;

        // The route is looked up by the stop's routeId in the agency data, so a route with short
        // name "A" and a stop named "Main St" gives "A: Main St".
        headerText.setText(AppUtils.getAgency().getRoute(stop.routeId).getShortName() + ": " + stop.getStopName());

        eta1Text.setText(stop.getEtaText(true));
        eta2Text.setText(stop.getEtaText(false));
        starButton.setSelected(stop.favorite);
        // Read from the alert cache at selection time; onAlertsLoaded sets the icons again after
        // each refresh.
        boolean hasAlert = alertManager.hasAlert(stop);
        notification1Image.setSelected(hasAlert);
        notification2Image.setSelected(hasAlert);

        // A hidden panel comes up collapsed for the newly selected stop and an expanded one stays expanded,
        // also when a route just shown has started sliding it away (setPanelState ends a running slide first).
        SlidingUpPanelLayout.PanelState state = panel.getPanelState();
        panel.setPanelState(state == SlidingUpPanelLayout.PanelState.EXPANDED ? state
                : SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    /**
     * Vehicle updates, route hiding, loading, errors and refresh starts need no change to this
     * panel.
     */
    @Override
    public void onBusesUpdated(List<Vehicle> buses) {}

    @Override
    public void onRouteHidden(Route route, int index) {}

    @Override
    public void onLoadEvent(Rider.RouteEvent status) {}

    @Override
    public void onErrorEvent(Rider.RouteEvent status) {}

    @Override
    public void onRefreshStarted() {}

    @Override
    public void onBusesCleared() {}

    @Override
    public void onRouteShown(Route route, int index) {
        // Showing a route hides the stop panel; a later onStopSelected brings it back collapsed.
        hideStopPanel();
    }

    /**
     * Icons are left alone here; createAlertAsync has already started a refresh, and its
     * onAlertsLoaded call sets them.
     */
    @Override
    public void onAlertCreated() {
    }

    @Override
    public void onAlertsLoaded(List<BusNotification> notifications) {
        // Both icons share one state because hasAlert matches stop and route, not a single bus.
        // They are set here and when a stop is selected.
        if (currentStop == null || !alertManager.hasAlert(currentStop)) {
            notification1Image.setSelected(false);
            notification2Image.setSelected(false);
        } else {
            notification1Image.setSelected(true);
            notification2Image.setSelected(true);
        }
    }

    @Override
    public void onAlertDeleted(boolean deleted) {
    }

    @Override
    public void onAlertFailed(StopAlertManager.AlertResult result) {
    }
}
