package app.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The map child fragment: once its view exists, the MapUiManager set before gets its layout
 * callback, so the first camera move waits for layout.
 */
public class MapFragment extends SupportMapFragment {
    private static MapUiManager mapManager;

    public static void setMapManager(MapUiManager manager) {
        mapManager = manager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (mapManager != null && view != null) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(mapManager);
        }
        return view;
    }
}
