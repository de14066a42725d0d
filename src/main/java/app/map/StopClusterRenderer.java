package app.map;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * Draws stops with the stop icon, and the selected stop with the selected icon above the others.
 */
public class StopClusterRenderer extends DefaultClusterRenderer<StopItem> {
    private StopItem selectedItem;

    public StopClusterRenderer(Context context, GoogleMap map, ClusterManager<StopItem> clusterManager) {
        super(context, map, clusterManager);
    }

    public void setSelectedItem(StopItem item) {
        StopItem previous = selectedItem;
        selectedItem = item;
        // Redraw the item that lost the selection.
        Marker previousMarker = previous == null ? null : getMarker(previous);
        if (previousMarker != null) {
            onClusterItemRendered(previous, previousMarker);
        }
    }

    private BitmapDescriptor iconFor(StopItem item) {
        boolean selected = item == selectedItem;
        Bitmap icon = StopItem.getIcon(selected);
        if (icon != null) {
            return BitmapDescriptorFactory.fromBitmap(icon);
        }
        // Without the stop icons the default marker is used, red when selected.
        return BitmapDescriptorFactory.defaultMarker(selected ? BitmapDescriptorFactory.HUE_RED
                : BitmapDescriptorFactory.HUE_AZURE);
    }

    @Override
    protected void onBeforeClusterItemRendered(StopItem item, MarkerOptions markerOptions) {
        markerOptions.icon(iconFor(item)).zIndex(item == selectedItem ? 0.5f : 0f)
                .title(item.getTitle()).snippet(item.getSnippet());
    }

    @Override
    protected void onClusterItemRendered(StopItem item, Marker marker) {
        marker.setIcon(iconFor(item));
        marker.setZIndex(item == selectedItem ? 0.5f : 0f);
        marker.setSnippet(item.getSnippet());
    }

    /**
     * Overridden so MapUiManager, in this package, can redraw cluster markers.
     */
    @Override
    protected void onClusterRendered(Cluster<StopItem> cluster, Marker marker) {
        super.onClusterRendered(cluster, marker);
    }
}
